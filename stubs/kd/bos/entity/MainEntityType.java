// Stand-in for the host platform's kd.bos.entity.MainEntityType: the type of a form's main entity (header, entries, sub-entries).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private String appId;

    public MainEntityType(String name) {
        super(name);
        int i = name.indexOf('_');
        this.appId = i > 0 ? name.substring(0, i) : name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Finds a property by name in the header, the entries or the sub-entries (an entry by its key too). */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof EntryProp) {
                p = find(((DynamicCollectionProperty) q).getDynamicCollectionItemPropertyType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
