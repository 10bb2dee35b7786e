package kd.scmc.sm.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Row operations of the sales bills (row close / unclose, terminate / unterminate): loading the
 * bills, operation names and the operation log.
 */
public class RowOPHelper {

    private static final Map<String, String> OP_NAMES = new HashMap<>();

    static {
        OP_NAMES.put("rowclose", ResManager.loadKDString("行关闭", "RowOPHelper_0", "scmc-sm-business"));
        OP_NAMES.put("rowunclose", ResManager.loadKDString("行反关闭", "RowOPHelper_1", "scmc-sm-business"));
        OP_NAMES.put("rowterminate", ResManager.loadKDString("行终止", "RowOPHelper_2", "scmc-sm-business"));
        OP_NAMES.put("rowunterminate", ResManager.loadKDString("行反终止", "RowOPHelper_3", "scmc-sm-business"));
        OP_NAMES.put("execute", ResManager.loadKDString("执行", "RowOPHelper_4", "scmc-sm-business"));
    }

    /**
     * The stored bills of the entity with those pks; empty when none exists.
     */
    public static DynamicObject[] getBills(Set<Long> pks, String entityId) {
        return BusinessDataServiceHelper.load(entityId, "id,billno,billstatus,closestatus",
                new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * Display name of the operation; the key itself when it has none.
     */
    public static String getOpName(String entityId, String opKey) {
        return OP_NAMES.getOrDefault(opKey, opKey);
    }

    public static OperationResult createOperationResult() {
        return new OperationResult();
    }

    /**
     * Writes one operation-log entry of the sales app: user, org, entity, operation name and
     * message.
     */
    public static void writeLog(OperationResult operationResult, DynamicObject org, String opKey, String msg,
            String entityId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID("sm");
        logInfo.setBizObjID(entityId);
        logInfo.setOrgID(org == null ? null : (Long) org.getPkValue());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setOpName(getOpName(entityId, opKey));
        logInfo.setOpDescription(msg);
        LogServiceHelper.addBatchLog(Collections.singletonList(logInfo));
    }
}
