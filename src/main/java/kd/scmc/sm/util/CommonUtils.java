package kd.scmc.sm.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * Small checks shared by the sales-bill plug-ins.
 */
public class CommonUtils {

    /**
     * Whether a property change really changed the value: base data compare by pk, decimals by
     * value, and null equals an empty string.
     */
    public static boolean isRealChanged(ChangeData changeData) {
        return !isSameValue(changeData.getOldValue(), changeData.getNewValue());
    }

    private static boolean isSameValue(Object oldValue, Object newValue) {
        if (isNull(oldValue) && isNull(newValue)) {
            return true;
        }
        if (oldValue == null || newValue == null) {
            return false;
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }
        return oldValue.equals(newValue);
    }

    /**
     * True for null, a blank string and an empty collection, map or array.
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj instanceof Object[]) {
            return ((Object[]) obj).length == 0;
        }
        return false;
    }
}
