package kd.scmc.pms.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.BillCreTypeEnum;

/**
 * Creation type of price lists made by import or API, kept in the page cache "billcretype".
 * Codes: "0" manual, "1" import, "2" API (the same codes as the sales bills).
 */
public class BillImportHelper {

    private static final String BILLCRETYPE = "billcretype";
    private static final String IMPORT = BillCreTypeEnum.IMPORTNEW.getValue();
    private static final String API = "2";
    private static final String IMPORT_PROP = "importprop";

    /**
     * Caches the creation type of an import batch: the first non-blank "billcretype" of the
     * source rows, or the import code when none is given.
     */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
        String billCreType = IMPORT;
        for (Map<String, Object> sourceData : sourceDataList) {
            Object value = sourceData.get(BILLCRETYPE);
            if (value != null && StringUtils.isNotEmpty(value.toString().trim())) {
                billCreType = value.toString().trim();
                break;
            }
        }
        pageCache.put(BILLCRETYPE, billCreType);
    }

    public static boolean isImport(String billcretype) {
        return IMPORT.equals(billcretype);
    }

    public static boolean isApi(String billcretype) {
        return API.equals(billcretype);
    }

    /**
     * Normalises the source value of a base-data field in place, so that map.get("importprop")
     * names the identifying key and map.get(thatKey) its value. A map without importprop gets
     * "id", else "number", else "name". Returns null for null, a non-map value, or a map without
     * any of these keys.
     */
    public static Map<?, ?> format4ImportAndApi(Object fieldValue) {
        if (!(fieldValue instanceof Map)) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) fieldValue;
        if (map.get(IMPORT_PROP) == null) {
            String importProp = null;
            for (String key : new String[] {"id", "number", "name"}) {
                if (map.get(key) != null) {
                    importProp = key;
                    break;
                }
            }
            if (importProp == null) {
                return null;
            }
            map.put(IMPORT_PROP, importProp);
        }
        return map;
    }
}
