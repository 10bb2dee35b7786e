/*
 * Blank check: null, empty or only trimmable whitespace counts as blank.
 */
package kd.bd.sbd.utils;

/**
 * String checks.
 */
public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
