package kd.scmc.pms.utils;

import java.util.Collection;

/**
 * Small checks shared by the price plug-ins.
 */
public class CommonUtils {

    /**
     * True when the collection is null or has no elements.
     */
    public static boolean isNull(Collection<?> list) {
        return kd.scmc.sm.util.CommonUtils.isNull(list);
    }
}
