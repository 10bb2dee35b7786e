// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty: a property holding rows.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object createDefault() {
        return new DynamicObjectCollection(itemType, null);
    }

    @Override
    public Object convert(Object value) {
        if (value == null) {
            return new DynamicObjectCollection(itemType, null);
        }
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                rows.add((DynamicObject) o);
            }
            return rows;
        }
        throw new IllegalArgumentException("not rows for " + getName() + ": " + value);
    }
}
