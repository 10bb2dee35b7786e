package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Application parameters of the sales bills.
 */
public class BillParameterHelper {
    private static final String SALORDER = "sm_salorder";

    /**
     * A parameter of the sales order (e.g. "enablexssalorderbill": the new change bill
     * sm_xssalorder is in use). A switch that was never set is off.
     */
    public static Object getSalesOrderParameter(String key) {
        Object value = SystemParamServiceHelper.getBillParameter(SALORDER, key);
        return value == null ? Boolean.FALSE : value;
    }
}
