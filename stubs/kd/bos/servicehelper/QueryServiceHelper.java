// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: flat rows keyed by the select fields as written.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryEngine.query(entityName, selectFields, filters, null);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryEngine.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        // As in records, entry-field filters read only each bill's first entry row here.
        return !QueryEngine.records(entityName, filters, null).isEmpty();
    }
}
