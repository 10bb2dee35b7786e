// Stand-in for the host platform's kd.bos.entity.property.MulBasedataProp: multi-select base data, rows holding "fbasedataid".
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new FieldProp("id", "long"));
        type.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Rows are kept; a list (or array) of records or pks becomes rows holding them. */
    @Override
    public Object convert(Object value) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), null);
            for (Object o : (Collection<?>) value) {
                if (o instanceof DynamicObject && ((DynamicObject) o).getDataEntityType() == getDynamicCollectionItemPropertyType()) {
                    rows.add((DynamicObject) o);
                } else {
                    rows.addNew().set("fbasedataid", o);
                }
            }
            return rows;
        }
        return super.convert(value);
    }
}
