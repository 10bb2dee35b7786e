// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes records to the in-memory store
// (new records and entry rows get ids on the given objects).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.put(obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        Store.put(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.put(obj);
        }
    }
}
