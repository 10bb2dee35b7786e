package kd.scmc.sm.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Kit sales constants: the row fields a kit child takes from its parent, and the sales bill types
 * that allow standard products only.
 */
public class BizKitConst {

    /** Delivery and settlement fields a child takes from a parent shipped as a whole kit. */
    private static final List<String> SYC_KIT_PARENT_FIELDS_SUITE = Collections.unmodifiableList(Arrays.asList(
            "entrysettleorg", "e_stockorg", "deliverydate", "iscontrolday", "deliveradvdays", "deliverdelaydays"));

    /** Quantity control, supply and owner fields every child takes from its parent. */
    private static final List<String> SYC_KIT_PARENT_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "iscontrolqty", "deliverratedown", "deliverrateup", "supplytrans", "purorg", "supplier", "ownertype", "owner"));

    /** Bill type numbers of expense sales, consignment agency sales and VMI sales. */
    private static final List<String> NOT_SUPPORT_BILL_TYPE = Collections.unmodifiableList(Arrays.asList(
            "sm_SalesOrder_Fee_BT_S", "sm_SalesOrder_Agency_BT_S", "sm_SalesOrder_VMI_BT_S"));

    public static List<String> getSycKitParentFields_suite() {
        return SYC_KIT_PARENT_FIELDS_SUITE;
    }

    public static List<String> getSycKitParentFields() {
        return SYC_KIT_PARENT_FIELDS;
    }

    public static List<String> getNotSupportBillType() {
        return NOT_SUPPORT_BILL_TYPE;
    }
}
