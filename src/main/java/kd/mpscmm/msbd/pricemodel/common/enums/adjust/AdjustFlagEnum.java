package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

/**
 * Adjustment flag of a customer or price row of a price adjustment bill.
 */
public enum AdjustFlagEnum {

    /** Row added on the adjustment bill. */
    NEW("A"),
    /** Row taken over from the price list and kept. */
    RETAIN("B"),
    /** Row taken over from the price list and cancelled. */
    CANCEL("C");

    private final String value;

    AdjustFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
