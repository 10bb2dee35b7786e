package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls into the inventory application (cloud "scmc", app "im").
 */
public class IMServiceHelper {

    /**
     * Runs a service of the inventory application, e.g. ("InvService", "getAllWarehouseIDs",
     * delivery organisation number) → Long[] of that organisation's warehouses.
     */
    public static Object invokeBizService(String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService("scmc", "im", serviceName, methodName, params);
    }
}
