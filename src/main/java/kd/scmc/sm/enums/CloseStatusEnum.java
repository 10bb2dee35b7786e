package kd.scmc.sm.enums;

/**
 * Business close status of a bill (field closestatus).
 */
public enum CloseStatusEnum {
    UNCLOSED("A"),
    CLOSED("B");

    private final String value;

    CloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
