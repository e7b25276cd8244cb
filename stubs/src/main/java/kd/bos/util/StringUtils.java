// Stand-in for the host platform's kd.bos.util.StringUtils: null-safe string helpers.
package kd.bos.util;

public class StringUtils {
    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNull(String s) {
        return isBlank(s);
    }

    public static String getStringValue(Object o) {
        return o == null ? "" : o.toString();
    }
}
