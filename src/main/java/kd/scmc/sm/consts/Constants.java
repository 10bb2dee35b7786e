package kd.scmc.sm.consts;

import java.math.BigDecimal;

import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * Common numeric constants of the sales bills.
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE_HUNDRED = BigDecimalUtil.HUNDRED;
}
