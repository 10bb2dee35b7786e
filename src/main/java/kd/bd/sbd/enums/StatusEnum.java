package kd.bd.sbd.enums;

/**
 * Data status of base data (field status): "C" = audited.
 */
public enum StatusEnum {

    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
