/*
 * Thin wrappers over the Commons Lang string checks, which accept null, plus a helper that makes
 * an MD5 hex digest.
 */
package kd.fi.bcm.fel.common;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(CharSequence str) {
        return org.apache.commons.lang3.StringUtils.isBlank(str);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    /** Hex MD5 digest of the UTF-8 bytes, used as a short cache key. */
    @SuppressWarnings("deprecation")
    public static String stringToMD5(String str) {
        // Guava marks md5 as deprecated, hence the suppression. The text is encoded as UTF-8
        // first, so equal strings always give the same 32-character lowercase hex key.
        return Hashing.md5().hashString(str, StandardCharsets.UTF_8).toString();
    }
}
