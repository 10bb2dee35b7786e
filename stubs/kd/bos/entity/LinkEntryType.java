// Stand-in for the host platform's kd.bos.entity.LinkEntryType: the row type of a link entry (e.g. "billentry_lk") tying a row to its source.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LinkEntryType extends DynamicObjectType {
    public LinkEntryType(String name) {
        super(name);
    }

    /** The source bill id property, "sbillid" (or "<key>_sbillid"). */
    public IDataEntityProperty getSBillIdProp() {
        IDataEntityProperty p = getProperties().get("sbillid");
        return p != null ? p : getProperties().get(getName() + "_sbillid");
    }
}
