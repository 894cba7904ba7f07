/*
 * Reads device ids through the system services of the application context. Every method except
 * getOaid, and getMacAddress when given a context, needs CommonUtil.setAppContext to have run
 * first. A SecurityException from the platform becomes an empty string.
 */
package com.common.common.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.common.common.CommonUtil;

/**
 * Device ids as Android gives them to the app; an id that the platform refuses is "".
 */
public class DevicesUtils {
    /**
     * The IMEI when it is preferred and given, else the Android id.
     */
    public static String getDeviceId(boolean preferImei) {
        // When preferImei is false, the IMEI and its permission check are skipped.
        String imei = preferImei ? getImei() : "";
        // isEmpty covers both null and the empty string, so a refused IMEI falls back to the
        // Android id.
        return TextUtils.isEmpty(imei) ? getAndroidId() : imei;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(CommonUtil.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImei() {
        try {
            // Without the phone-state permission, the platform throws SecurityException here.
            return telephony().getImei();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getImsi() {
        try {
            return telephony().getSubscriberId();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getSerialNumber() {
        try {
            // Also needs the phone-state permission; without it, the caught exception gives an
            // empty string.
            return Build.getSerial();
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The Wi-Fi MAC address; a null context means the application context.
     */
    public static String getMacAddress(Context context) {
        Context c = context != null ? context : CommonUtil.getAppContext();
        // Asking the application context for WIFI_SERVICE keeps the WifiManager from holding on to
        // a passed activity.
        WifiManager wifi = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            return wifi.getConnectionInfo().getMacAddress();
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * No OAID provider is bundled, so there is no OAID.
     */
    public static String getOaid() {
        return null;
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) CommonUtil.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
