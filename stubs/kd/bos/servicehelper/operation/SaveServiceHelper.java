// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes records to the in-memory store
// (new records and entry rows get ids on the given objects), and keeps what it wrote, in order, for the runner to print.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class SaveServiceHelper {
    private static final List<DynamicObject> WRITTEN = new ArrayList<>();

    /** The records written so far (Store.reset clears them). */
    public static List<DynamicObject> written() {
        return WRITTEN;
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            update(obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        Store.put(dataEntity);
        WRITTEN.add(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            update(obj);
        }
    }
}
