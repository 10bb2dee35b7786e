package kd.mpscmm.msbd.common.enums;

/**
 * Structure control of a kit (material field kitstructctl); a single space marks a non-kit material.
 */
public enum KitStructCtlEnum {
    NONADJ("A");

    private final String value;

    KitStructCtlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
