package kd.bd.sbd.enums;

/**
 * Type of an operator group (bd_operatorgroup.operatorgrouptype). The sales group is filtered with the
 * literal "XSZ" elsewhere; the inventory group code follows the same naming.
 */
public enum OperatorGrpTypeEnum {

    INVENTORYGRP("KCZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
