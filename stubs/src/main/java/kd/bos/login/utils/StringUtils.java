// Stand-in for the host platform's kd.bos.login.utils.StringUtils: string checks.
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
