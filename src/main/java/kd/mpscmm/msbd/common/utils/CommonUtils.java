package kd.mpscmm.msbd.common.utils;

import kd.bd.sbd.utils.StringUtils;

/**
 * Null checks shared by the apps.
 */
public class CommonUtils {

    /**
     * True when the text is null or blank.
     */
    public static boolean isNull(String s) {
        return StringUtils.isBlank(s);
    }
}
