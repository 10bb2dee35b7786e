package kd.mpscmm.msbd.pricemodel.business.pojo.adjust;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One batch adjustment chosen in the batch adjustment dialog: the price field to change, how, and
 * by what value.
 */
public class PriceBatchAdjustInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Adds value percent to the current price. */
    public static final String TYPE_PERCENT = "percent";
    /** Adds value to the current price. */
    public static final String TYPE_AMOUNT = "amount";
    /** Replaces the current price with value. */
    public static final String TYPE_FIXED = "fixed";

    private final String field;
    private final String adjustType;
    private final BigDecimal value;

    public PriceBatchAdjustInfo(String field, String adjustType, BigDecimal value) {
        this.field = field;
        this.adjustType = adjustType;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public BigDecimal getValue() {
        return value;
    }
}
