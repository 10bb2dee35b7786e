package kd.scmc.sm.enums;

/**
 * Bill status (field billstatus) and base-data status (field status).
 */
public enum StatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
