package kd.scmc.sm.enums;

/**
 * Enable status of base data (field enable).
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
