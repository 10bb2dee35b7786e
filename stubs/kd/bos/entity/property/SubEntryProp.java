// Stand-in for the host platform's kd.bos.entity.property.SubEntryProp: an entry under the rows of another entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
