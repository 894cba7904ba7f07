/*
 * Lenient int parsing: text such as 5.0, or a number with spaces, is not an int for
 * Integer.parseInt and gives the default.
 */
package com.common.common.utils;

public class NumberUtil {
    /**
     * The number, or the default for null or text that is not an int.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
