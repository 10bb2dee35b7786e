// Stand-in for the host platform's kd.bos.servicehelper.log.LogServiceHelper: business logs kept in memory (Store.reset clears them).
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    public static void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }

    /** The logs written so far. */
    public static List<AppLogInfo> logs() {
        return LOGS;
    }
}
