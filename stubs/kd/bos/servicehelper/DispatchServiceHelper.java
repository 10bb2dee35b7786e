// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: calls into other apps. Those apps are not here: a call
// answers what a handler registered for "appId.serviceName.methodName" returns (tests register one), else null (no answer).
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();

    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> handler) {
        HANDLERS.put(appId + "." + serviceName + "." + methodName, handler);
    }

    public static void clear() {
        HANDLERS.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> handler = HANDLERS.get(appId + "." + serviceName + "." + methodName);
        return handler == null ? null : handler.apply(params);
    }
}
