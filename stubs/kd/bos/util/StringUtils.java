// Stand-in for the host platform's kd.bos.util.StringUtils: whitespace-only text counts as empty.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return isBlank(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
