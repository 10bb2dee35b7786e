package kd.scmc.sm.enums;

/**
 * Owner type of a bill row (field ownertype): the owner's entity id.
 */
public enum OwnerTypeEnum {
    ORG("bos_org"),
    SUPPLIER("bd_supplier");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
