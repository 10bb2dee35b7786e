// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: base of the typed properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private int ordinal;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Object getValueFast(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    /** The value a new data entity holds for this property. */
    public Object createDefault() {
        return null;
    }

    /** Converts a value to this property's type. */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
