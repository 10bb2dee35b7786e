package kd.bd.sbd.enums;

/**
 * Use status of base data (field enable): "1" = enabled.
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
