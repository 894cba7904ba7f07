/*
 * Holds the application context in a static field that setAppContext sets and every other getter
 * here reads. The meta-data getters turn any stored type into text. They give null when the key is
 * absent or when the whole meta-data Bundle is absent.
 */
package com.common.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * The application context that StatisticsAgent.init hands on, logging, and the values that the
 * host app's manifest sets as application {@code <meta-data>}.
 */
public class CommonUtil {
    /**
     * Null until setAppContext runs; the getters that use it throw NullPointerException before
     * then.
     */
    private static Context appContext;

    public static void setAppContext(Context context) {
        // Keeping the application context rather than the given one stops this static field from
        // holding on to a passed activity.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logW(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * A new key at each call, so that no two events share a bean.
     */
    public static String getEventKey() {
        return UUID.randomUUID().toString();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppType() {
        return getMetaData(appContext, "appType");
    }

    public static String getAppId() {
        return getMetaData(appContext, "appId");
    }

    public static String getChannel() {
        return getMetaData(appContext, "channel");
    }

    public static String getOriginalChannel() {
        return getMetaData(appContext, "originalChannel");
    }

    /**
     * The application {@code <meta-data>} value of that name as text, or null when it is not set.
     */
    public static String getMetaData(Context context, String key) {
        Bundle metaData = context.getApplicationInfo().metaData;
        // Bundle.get returns the value in its stored type, so an int such as isAccumulatedDuration
        // 0 comes back as the text 0.
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
