// Stand-in for the host platform's kd.bos.servicehelper.botp.ConvertMetaServiceHelper: the link set of a form names its link entries,
// i.e. the entries (or sub-entries) of its metadata whose key ends in "_lk" (e.g. "billentry_lk"); null when it has none.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.property.EntryProp;
import kd.bos.runner.EntityMeta;

public class ConvertMetaServiceHelper {
    public static LinkSetElement loadLinkSet(String formId) {
        List<LinkSetItemElement> items = new ArrayList<>();
        collect(EntityMeta.type(formId), items);
        return items.isEmpty() ? null : new LinkSetElement(items);
    }

    private static void collect(DynamicObjectType type, List<LinkSetItemElement> items) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if (p.getName().endsWith("_lk")) {
                    items.add(new LinkSetItemElement(p.getName()));
                }
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), items);
            }
        }
    }
}
