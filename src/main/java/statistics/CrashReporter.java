/*
 * Logs a reported throwable at error level under the tag COM-CrashReporter, with the message first
 * and the stack trace after.
 */
package statistics;

import android.util.Log;

/**
 * No crash-report service is bundled: a reported throwable goes to the log with its stack trace.
 */
class CrashReporter {
    static void report(Throwable throwable) {
        Log.e("COM-CrashReporter", throwable.getMessage(), throwable);
    }
}
