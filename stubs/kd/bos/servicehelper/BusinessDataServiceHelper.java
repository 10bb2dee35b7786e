// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: whole records from the in-memory store with their
// references resolved (the select string is not needed: whole records carry every field).
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.EntityMeta;
import kd.bos.runner.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMeta.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // Filters on entry fields test only each bill's first entry row here, whereas the platform
        // loads a bill when any of its entry rows matches.
        return QueryEngine.records(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return QueryEngine.byPk(QueryEngine.records(entityName, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return QueryEngine.byPk(QueryEngine.records(entityName, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return QueryEngine.byPk(QueryEngine.records(entityName, filters, orderBy));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(QueryEngine.records(entityName, filters, null));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(QueryEngine.records(entityName, filters, null));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return first(QueryEngine.records(entityName, filters, null));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return first(QueryEngine.records(entityName, filters, null));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.get(entityName, pk);
    }

    private static DynamicObject first(List<DynamicObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
