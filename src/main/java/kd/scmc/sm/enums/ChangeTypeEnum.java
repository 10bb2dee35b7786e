package kd.scmc.sm.enums;

/**
 * Change type of a change-bill row (field entrychangetype).
 */
public enum ChangeTypeEnum {
    UPDATE("A"),
    CANCEL("B"),
    ADDNEW("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
