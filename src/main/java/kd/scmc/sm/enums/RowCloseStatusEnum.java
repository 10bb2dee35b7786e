package kd.scmc.sm.enums;

/**
 * Close status of a bill row (field rowclosestatus).
 */
public enum RowCloseStatusEnum {
    UNROWCLOSE("A"),
    ROWCLOSE("B");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
