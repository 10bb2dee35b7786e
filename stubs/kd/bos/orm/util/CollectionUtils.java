// Stand-in for the host platform's kd.bos.orm.util.CollectionUtils.
package kd.bos.orm.util;

import java.util.Set;

public class CollectionUtils {
    public static boolean isEmpty(Set<?> set) {
        return set == null || set.isEmpty();
    }
}
