// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: entity name and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a property (replacing one of the same name). */
    public void addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            property.setOrdinal(old.getOrdinal());
            properties.set(old.getOrdinal(), property);
        } else {
            property.setOrdinal(properties.size());
            properties.add(property);
        }
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
