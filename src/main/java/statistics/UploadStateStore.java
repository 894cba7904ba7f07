/*
 * Stamps, in epoch milliseconds, when an upload stage starts and when it succeeds, in the
 * upload_state preferences file.
 */
package statistics;

import android.content.Context;

import com.common.common.CommonUtil;

/**
 * Records in SharedPreferences when each upload stage last started and last succeeded.
 */
class UploadStateStore {
    static class UploadStage {
        static final String EVENT_STAT = "event_stat";

        static void onStart(String stage) {
            record(stage + ".start");
        }

        static void onSuccess(String stage) {
            record(stage + ".success");
        }

        private static void record(String key) {
            // The keys are the stage plus .start or .success, for example event_stat.success.
            // apply updates memory at once and writes the file later.
            CommonUtil.getAppContext().getSharedPreferences("upload_state", Context.MODE_PRIVATE).edit()
                    .putLong(key, System.currentTimeMillis()).apply();
        }
    }
}
