/*
 * Constant for the appType meta-data value sdk, in the form CommonUtil.getAppType returns it.
 */
package com.common.common;

/**
 * The values of the {@code appType} meta-data.
 */
public final class AppType {
    public static final String SDK = "sdk";
}
