package kd.scmc.sm.consts;

import java.util.Arrays;
import java.util.List;

/**
 * Entity ids of the sales-management bills that carry a billentry material grid.
 */
public class SMEntityConst {

    private static final List<String> SM_ENTITY_LIST = Arrays.asList("sm_salorder", "sm_xsalorder", "sm_xssalorder",
            "sm_delivernotice", "sm_returnapply", "sm_salesagency", "sm_quotationbill");

    public static List<String> getSMEntityList() {
        return SM_ENTITY_LIST;
    }
}
