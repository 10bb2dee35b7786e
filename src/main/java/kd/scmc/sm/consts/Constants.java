package kd.scmc.sm.consts;

import java.math.BigDecimal;

/**
 * Common numeric constants of the sales bills.
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
