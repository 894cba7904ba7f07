/*
 * Turns JSON text into Base64 of its UTF-8 bytes, and signs it as the MD5 digest of those same
 * bytes.
 */
package com.common.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * The statistics protocol's encoding of the JSON that it sends, and its signature.
 */
public class EncodeUtil {
    public static String encode(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes.
     */
    public static String sign(String json) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(json.getBytes(StandardCharsets.UTF_8))) {
            // A Byte argument prints as unsigned, so -1 gives ff, and the 16 digest bytes always
            // give 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
