/*
 * Reads the sdkAppId and afid application meta-data, null when unset. Because they take the
 * context as an argument, these work before CommonUtil.setAppContext has run.
 */
package com.common.common.utils;

import android.content.Context;

import com.common.common.CommonUtil;

/**
 * Ids that the host app's manifest sets as application {@code <meta-data>}.
 */
public class AppIdUtil {
    public static String getSdkAppId(Context context) {
        return CommonUtil.getMetaData(context, "sdkAppId");
    }

    public static String getAfid(Context context) {
        return CommonUtil.getMetaData(context, "afid");
    }
}
