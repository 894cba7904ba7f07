/*
 * Reads an int setting from the application meta-data; an unset or non-numeric value gives the
 * default instead.
 */
package com.common.common;

import com.common.common.utils.NumberUtil;

/**
 * Settings that the host app's manifest gives as application {@code <meta-data>}.
 */
public class LocalConfig {
    public static int getInt(String key, int defaultValue) {
        return NumberUtil.parseInt(CommonUtil.getMetaData(CommonUtil.getAppContext(), key), defaultValue);
    }
}
