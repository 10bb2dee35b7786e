// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes matching records from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.bos.servicehelper.QueryEngine;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : QueryEngine.records(entityName, filters, null)) {
            if (Store.remove(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
