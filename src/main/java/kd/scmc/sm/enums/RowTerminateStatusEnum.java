package kd.scmc.sm.enums;

/**
 * Terminate status of a bill row (field rowterminatestatus).
 */
public enum RowTerminateStatusEnum {
    UNROWTERMINATE("A"),
    ROWTERMINATE("B");

    private final String value;

    RowTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
