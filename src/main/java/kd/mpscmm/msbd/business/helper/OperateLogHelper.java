/*
 * Builds platform app operation log records from plain values and hands a batch of them to the log
 * service in one call.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Business operation logs of the apps.
 */
public class OperateLogHelper {

    public static AppLogInfo buildAppLogInfo(String userId, String appNumber, String entityNumber, Long orgId, Date opTime,
        String opName, String opDescription) {
        AppLogInfo logInfo = new AppLogInfo();
        // A null user id stays null; a non-numeric one makes Long.valueOf throw
        // NumberFormatException.
        logInfo.setUserID(userId == null ? null : Long.valueOf(userId));
        logInfo.setBizAppID(appNumber);
        logInfo.setBizObjID(entityNumber);
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(opTime);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        return logInfo;
    }

    public static void saveAppLog(List<AppLogInfo> logs) {
        LogServiceHelper.addBatchLog(logs);
    }
}
