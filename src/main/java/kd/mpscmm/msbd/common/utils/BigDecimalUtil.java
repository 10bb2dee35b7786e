package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

/**
 * Decimal helpers.
 */
public class BigDecimalUtil {

    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * True for null and for a value equal to zero.
     */
    public static boolean isZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Blank: null or zero.
     */
    public static boolean isBlank(BigDecimal value) {
        return isZero(value);
    }

    public static boolean isNotBlank(BigDecimal value) {
        return !isBlank(value);
    }

    /**
     * The factor 1 + percent / 100, e.g. 1.13 for a tax rate of 13.
     */
    public static BigDecimal onePlusPercent(BigDecimal percent) {
        return BigDecimal.ONE.add(percent.divide(HUNDRED));
    }
}
