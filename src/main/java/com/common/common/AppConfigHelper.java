/*
 * Reads the online parameters from their SharedPreferences file, and reads the first-run record.
 * The record is written on first access, so the time and install version always belong to the
 * first call ever made.
 */
package com.common.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Online parameters, as the online-config download keeps them in the SharedPreferences file
 * {@link #ONLINE_CONFIG}, and what the app's first run recorded.
 */
public class AppConfigHelper {
    public static final String ONLINE_CONFIG = "online_config";
    private static final String FIRST_RUN = "first_run";

    /**
     * The online parameter of that name, or "" when the download gave none.
     */
    public static String getOnlineConfigParams(String key) {
        // Needs CommonUtil.setAppContext to have run first; before that, getAppContext is null and
        // this call throws NullPointerException.
        return CommonUtil.getAppContext().getSharedPreferences(ONLINE_CONFIG, Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getAdzConfigAppId() {
        return CommonUtil.getMetaData(CommonUtil.getAppContext(), "adzAppId");
    }

    /**
     * The time of the first run in seconds, like a bean's tstamp.
     */
    public static long getFirstPlayTime(Context context) {
        return getFirstRun(context).getLong("time", 0L);
    }

    /**
     * The versionName of the first run.
     */
    public static String getInstallVersion(Context context) {
        return getFirstRun(context).getString("version", null);
    }

    /**
     * The first call records the current time and versionName; later calls read them back.
     */
    private static SharedPreferences getFirstRun(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FIRST_RUN, Context.MODE_PRIVATE);
        // Only time is checked, because one commit writes both keys together.
        if (!prefs.contains("time")) {
            // Stores seconds, for example 1234567890123 ms becomes 1234567890. commit is
            // synchronous, so the return below already reads the new values.
            prefs.edit().putLong("time", System.currentTimeMillis() / 1000L)
                    .putString("version", CommonUtil.getVersionName(context)).commit();
        }
        return prefs;
    }
}
