package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Change models (msbd_changemodel): per change bill entity (field billentity), the fields a change
 * may alter, rows of entryentity with entitykey (the entry, or the bill id for header fields) and
 * fieldkey.
 */
public class ChangeModelHelper {

    private static final String CHANGEMODEL = "msbd_changemodel";

    /**
     * The fields of the entry that the bill's change model does not let a change alter: every field
     * of the entry (except id and seq) not listed as changeable. Empty when the entry does not exist.
     */
    public static String[] getUnEnableProperty(IDataEntityType dt, String entryKey) {
        return getEntryFields(dt, entryKey, false);
    }

    /**
     * The fields of the entry that the bill's change model lets a change alter (the listed ones the
     * entry has, except id and seq). Empty when the entry does not exist.
     */
    public static String[] getEnableProperty(IDataEntityType dt, String entryKey) {
        return getEntryFields(dt, entryKey, true);
    }

    private static String[] getEntryFields(IDataEntityType dt, String entryKey, boolean changeable) {
        List<String> fields = new ArrayList<>();
        IDataEntityProperty entry = ((DynamicObjectType) dt).getProperty(entryKey);
        if (!(entry instanceof DynamicCollectionProperty)) {
            return new String[0];
        }
        Set<String> changeableFields = getChangeableFields(dt.getName(), entryKey);
        for (IDataEntityProperty prop : ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType().getProperties()) {
            String name = prop.getName();
            if (!"id".equals(name) && !"seq".equals(name) && changeableFields.contains(name) == changeable) {
                fields.add(name);
            }
        }
        return fields.toArray(new String[0]);
    }

    private static Set<String> getChangeableFields(String billEntity, String entityKey) {
        Set<String> fields = new HashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(CHANGEMODEL, "entryentity.entitykey,entryentity.fieldkey",
                new QFilter[]{new QFilter("billentity", "=", billEntity)});
        for (DynamicObject row : rows) {
            if (entityKey.equals(row.getString("entryentity.entitykey"))) {
                fields.add(row.getString("entryentity.fieldkey"));
            }
        }
        return fields;
    }
}
