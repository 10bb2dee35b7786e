// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: calls into other apps. Those apps are not here: a call
// answers what a handler registered for "appId.serviceName.methodName" returns (tests register one to play a failure), else the small
// working replacement below for the calls the code makes, from the store, else null (no answer):
// - im InvService.getAllWarehouseIDs(orgNumber): the ids of the warehouses (bd_warehouse) whose createorg has that number.
// - ar AutoGenerateOriginalService.getOriginalIds(srcBillIds, srcEntity): stores an original invoice bill (sim_original_bill) for
//   each source bill, from its org, customer, settlement currency and amounts; answers {"success": true, "originalIds": their ids}.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();
    private static final Map<String, Function<Object[], Object>> SERVICES = Map.of(
            "im.InvService.getAllWarehouseIDs", DispatchServiceHelper::warehouseIds,
            "ar.AutoGenerateOriginalService.getOriginalIds", DispatchServiceHelper::originalIds);

    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> handler) {
        HANDLERS.put(appId + "." + serviceName + "." + methodName, handler);
    }

    public static void clear() {
        HANDLERS.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = appId + "." + serviceName + "." + methodName;
        Function<Object[], Object> handler = HANDLERS.getOrDefault(key, SERVICES.get(key));
        return handler == null ? null : handler.apply(params);
    }

    private static Object warehouseIds(Object[] params) {
        List<Long> ids = new ArrayList<>();
        QFilter ofOrg = new QFilter("createorg.number", "=", params[0]);
        for (DynamicObject wh : BusinessDataServiceHelper.load("bd_warehouse", "id", new QFilter[]{ofOrg})) {
            ids.add((Long) wh.getPkValue());
        }
        return ids.toArray(new Long[0]);
    }

    private static Object originalIds(Object[] params) {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter ofIds = new QFilter("id", "in", params[0]);
        for (DynamicObject src : BusinessDataServiceHelper.load((String) params[1], "id", new QFilter[]{ofIds})) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            for (String f : new String[]{"org", "customer", "settlecurrency", "totalamount", "totaltaxamount", "totalallamount"}) {
                bill.set(f, src.get(f));
            }
            bill.set("srcbilltype", params[1]);
            bill.set("srcbillid", src.getPkValue());
            bill.set("srcbillno", src.get("billno"));
            SaveServiceHelper.save(new DynamicObject[]{bill});
            ids.add((Long) bill.getPkValue());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("originalIds", ids);
        return result;
    }
}
