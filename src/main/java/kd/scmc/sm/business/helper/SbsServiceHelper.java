package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls into the supply-chain base application (cloud "scmc", app "sbs"), e.g. the reserve
 * service.
 */
public class SbsServiceHelper {

    /**
     * Runs a service of the supply-chain base application, e.g. ("ReserveService",
     * "doReleaseReserveByEntryIds", entity, operation, JSON array of entry ids) to release the
     * reserve of those rows, or "unDoReleaseReserveByEntryIds" to restore it (an OperationResult).
     */
    public static Object invokeBizService(String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService("scmc", "sbs", serviceName, methodName, params);
    }
}
