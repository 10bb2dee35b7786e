package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Material list filters of the sales bills.
 */
public class MaterialHelper {

    /**
     * Filters the line type puts on the material list: the material master's service attribute
     * must be one the line type allows (bd_linetype.serviceattribute); none when it allows all.
     *
     * @param isSalInfo true when the list is the material sales info (paths through masterid)
     */
    public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId,
            boolean isSalInfo) {
        List<QFilter> filters = new ArrayList<>();
        if (lineTypeId == null) {
            return filters;
        }
        DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
        if (lineType == null || !lineType.containsProperty("serviceattribute")) {
            return filters;
        }
        List<Object> attributeIds = new ArrayList<>();
        for (DynamicObject attribute : lineType.getDynamicObjectCollection("serviceattribute")) {
            attributeIds.add(attribute.get("fbasedataid_id"));
        }
        if (!attributeIds.isEmpty()) {
            String path = isSalInfo ? "masterid.serviceattribute.fbasedataid" : "serviceattribute.fbasedataid";
            filters.add(new QFilter(path, "in", attributeIds));
        }
        return filters;
    }
}
