package kd.scmc.sm.enums;

/**
 * Discount type of a bill row (field discounttype).
 */
public enum DiscountTypeEnum {
    NULL("NULL"),
    DISRATE("A"),
    UNITDIS("B"),
    FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
