/*
 * Passes online-parameter lookups on to AppConfigHelper; a key the download never wrote reads as
 * an empty string.
 */
package statistics;

import com.common.common.AppConfigHelper;

/**
 * The online parameters that AppConfigHelper reads.
 */
class OnlineConfig {
    static class OnlineParams {
        static String getString(String key) {
            return AppConfigHelper.getOnlineConfigParams(key);
        }
    }
}
