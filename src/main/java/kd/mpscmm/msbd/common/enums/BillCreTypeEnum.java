package kd.mpscmm.msbd.common.enums;

/**
 * Creation type of a bill (field billcretype): "0" manual, "1" import, "2" API.
 */
public enum BillCreTypeEnum {

    IMPORTNEW("1");

    private final String value;

    BillCreTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
