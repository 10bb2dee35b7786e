package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * Questions about an entity's metadata.
 */
public class MetaDataHelper {

    /**
     * Whether the entity has a header property of that name.
     */
    public static boolean isExistField(IDataEntityType dataEntityType, String fieldKey) {
        return ((DynamicObjectType) dataEntityType).getProperties().get(fieldKey) != null;
    }

    /**
     * Keys of the entry's own fields (not its sub-entries); the entry is looked up in the header and
     * in the entries' sub-entries. Empty when the entity has no such entry.
     */
    public static String[] getAllPropertyName4Entry(IDataEntityType dataEntityType, String entryKey) {
        DynamicObjectType entryType = findEntryType((DynamicObjectType) dataEntityType, entryKey);
        return entryType == null ? new String[0] : fieldNames(entryType);
    }

    /**
     * Keys of the header fields (entries left out).
     */
    public static String[] getAllPropertyNameNoEntry(IDataEntityType dataEntityType) {
        return fieldNames((DynamicObjectType) dataEntityType);
    }

    private static DynamicObjectType findEntryType(DynamicObjectType type, String entryKey) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                if (entryKey.equals(prop.getName())) {
                    return itemType;
                }
                DynamicObjectType found = findEntryType(itemType, entryKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String[] fieldNames(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof EntryProp) && !"id".equals(prop.getName())) {
                names.add(prop.getName());
            }
        }
        return names.toArray(new String[0]);
    }
}
