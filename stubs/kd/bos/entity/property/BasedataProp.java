// Stand-in for the host platform's kd.bos.entity.property.BasedataProp: a reference to a base-data (or bill) record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.runner.EntityMeta;
import kd.bos.runner.Store;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType(DynamicObject dataEntity) {
        return EntityMeta.type(baseEntityId);
    }

    /** A record is kept as given; a pk loads that record from the store (null when there is none). */
    @Override
    public Object convert(Object value) {
        return load(baseEntityId, value);
    }

    static Object load(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (FieldProp.toStr(value).trim().isEmpty() || "0".equals(FieldProp.toStr(value))) {
            return null;
        }
        return Store.get(entity, value);
    }
}
