package kd.mpscmm.msbd.common.utils;

/**
 * Null checks shared by the apps.
 */
public class CommonUtils {

    /**
     * True when the text is null or blank.
     */
    public static boolean isNull(String s) {
        return s == null || s.trim().isEmpty();
    }
}
