package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Creation type of a sales bill (page cache and header field billcretype): blank or "0" for a bill
 * made by hand, "1" for an import, "2" for the API. Also the look-ups of imported and API rows.
 */
public class BillImportHelper {

    private static final String BILLCRETYPE_MANUAL = "0";
    private static final String IMPORT_PROP = "importprop";

    /**
     * Whether the bill was made by hand (no creation type stamped, or the manual one).
     */
    public static boolean isManual(String billCreType) {
        return billCreType == null || billCreType.trim().isEmpty() || BILLCRETYPE_MANUAL.equals(billCreType);
    }

    public static boolean isImport(String billCreType) {
        return kd.scmc.pms.business.helper.BillImportHelper.isImport(billCreType);
    }

    public static boolean isApi(String billCreType) {
        return kd.scmc.pms.business.helper.BillImportHelper.isApi(billCreType);
    }

    /**
     * Normalises the source value of a base-data field in place: map.get("importprop") names the
     * identifying key, map.get(thatKey) holds its value. null for a value that names no record.
     */
    public static Map<?, ?> format4ImportAndApi(Object fieldValue) {
        return kd.scmc.pms.business.helper.BillImportHelper.format4ImportAndApi(fieldValue);
    }

    /**
     * The record of entityName named by the source row's field (its import property and value),
     * also meeting the given filters and, for base data (bd_*), usable by the row's org. The whole
     * record is loaded (number included) and kept in the cache for the rest of the import. null
     * when the field is absent or no record matches.
     */
    public static DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String fieldKey, String entityName,
            String selectFields, QFilter[] filters, Map<String, Object> cache) {
        Map<?, ?> fieldMap = format4ImportAndApi(sourceData.get(fieldKey));
        Object value = fieldMap == null ? null : fieldMap.get(fieldMap.get(IMPORT_PROP));
        if (value == null) {
            return null;
        }
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter((String) fieldMap.get(IMPORT_PROP), "=", value));
        if (filters != null) {
            for (QFilter filter : filters) {
                qFilters.add(filter);
            }
        }
        if (entityName.startsWith("bd_")) {
            DynamicObject org = getBaseDataFromCache(sourceData, "org", "bos_org", "id", null, cache);
            if (org != null) {
                qFilters.add(getBaseDataOrgFilterFromCache(org, fieldKey, entityName, cache));
            }
        }
        String key = "basedata_" + entityName + "_" + qFilters;
        DynamicObject record = (DynamicObject) cache.get(key);
        if (record == null) {
            Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache(entityName,
                    selectFields + ",number", qFilters.toArray(new QFilter[0]));
            if (records.isEmpty()) {
                return null;
            }
            record = records.values().iterator().next();
            cache.put(key, record);
        }
        return record;
    }

    /**
     * The filter of the records of entityName the org may use, kept in the cache per entity and org.
     */
    public static QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String fieldKey, String entityName,
            Map<String, Object> cache) {
        String key = "orgfilter_" + entityName + "_" + org.getPkValue();
        QFilter filter = (QFilter) cache.get(key);
        if (filter == null) {
            filter = BaseDataServiceHelper.getBaseDataFilter(entityName, (Long) org.getPkValue());
            cache.put(key, filter);
        }
        return filter;
    }

    /**
     * Base and auxiliary quantities of one billentry row from its quantity and unit.
     */
    public static void calcBaseQtyAndAuxQty(DynamicObject row) {
        DynamicObject bill = (DynamicObject) row.getParent();
        BillTplHelper.calcBaseQtyAndAuxQty(bill, bill.getDynamicObjectCollection("billentry").indexOf(row));
    }
}
