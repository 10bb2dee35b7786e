package kd.mpscmm.msbd.common.enums;

/**
 * Price model of a kit (fields pricemodel of the material sales info and of the bill row): priced on the parent or on the children.
 */
public enum PriceModelEnum {
    PARENT("A"),
    CHILD("B");

    private final String value;

    PriceModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
