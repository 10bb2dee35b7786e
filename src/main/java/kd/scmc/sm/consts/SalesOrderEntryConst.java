package kd.scmc.sm.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Field keys of the sales order's material entry (billentry).
 */
public class SalesOrderEntryConst {
    /**
     * Quantities that downstream bills have already taken from a row (associated, purchase,
     * confirmation, transfer application and returned). A row with any of them above zero is in
     * use.
     */
    private static final List<String> JOIN_QTY_FIELDS = Collections.unmodifiableList(
            Arrays.asList("associatedqty", "purjoinqty", "cfmjoinqty", "transapplyqty", "backqty"));

    public static List<String> getJoinQtyFields() {
        return JOIN_QTY_FIELDS;
    }
}
