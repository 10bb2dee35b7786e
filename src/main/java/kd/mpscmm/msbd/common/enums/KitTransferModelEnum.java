package kd.mpscmm.msbd.common.enums;

/**
 * Transfer model of a kit (field kittransfermodel): shipped as a whole kit or per item; a single space marks a non-kit material.
 */
public enum KitTransferModelEnum {
    KIT("A"),
    NONKIT("B");

    private final String value;

    KitTransferModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
