package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Business types and line types of the bills. The bill-type parameter (e.g. sm_billtypeparam) of
 * a form's bill type names the default business type (biztype) and the allowed ones (multi-select
 * biztypes); a business type (bd_biztype) lists its line types in entryentity (linetype,
 * isdefault).
 */
public class BizTypeHelper {

    /**
     * The ids of the business types allowed for the form and bill type; empty when none.
     */
    public static List<Long> getAllBizTypes(String formId, Long billTypeId, String paramFormId) {
        List<Long> bizTypeIds = new ArrayList<>();
        DynamicObject parameter = getParameter(formId, billTypeId, paramFormId);
        if (parameter == null) {
            return bizTypeIds;
        }
        if (parameter.containsProperty("biztypes")) {
            for (DynamicObject bizType : parameter.getDynamicObjectCollection("biztypes")) {
                bizTypeIds.add(bizType.getLong("fbasedataid_id"));
            }
        }
        DynamicObject defaultBizType = parameter.getDynamicObject("biztype");
        if (defaultBizType != null && !bizTypeIds.contains(defaultBizType.getPkValue())) {
            bizTypeIds.add((Long) defaultBizType.getPkValue());
        }
        return bizTypeIds;
    }

    /**
     * The default business type of the form and bill type; null when none.
     */
    public static Long getDefaultBizType(String formId, Long billTypeId, String paramFormId) {
        DynamicObject parameter = getParameter(formId, billTypeId, paramFormId);
        DynamicObject bizType = parameter == null ? null : parameter.getDynamicObject("biztype");
        return bizType == null ? null : (Long) bizType.getPkValue();
    }

    /**
     * The ids of the line types of the business type; empty when none.
     */
    public static List<Long> getAllLineTypes(Long bizTypeId) {
        List<Long> lineTypeIds = new ArrayList<>();
        for (DynamicObject row : getLineTypeRows(bizTypeId)) {
            DynamicObject lineType = row.getDynamicObject("linetype");
            if (lineType != null) {
                lineTypeIds.add((Long) lineType.getPkValue());
            }
        }
        return lineTypeIds;
    }

    /**
     * The default line type of the business type; null when none.
     */
    public static Long getDefaultLineType(Long bizTypeId) {
        for (DynamicObject row : getLineTypeRows(bizTypeId)) {
            DynamicObject lineType = row.getDynamicObject("linetype");
            if (lineType != null && row.getBoolean("isdefault")) {
                return (Long) lineType.getPkValue();
            }
        }
        return null;
    }

    private static DynamicObject getParameter(String formId, Long billTypeId, String paramFormId) {
        if (billTypeId == null) {
            return null;
        }
        return (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
    }

    private static List<DynamicObject> getLineTypeRows(Long bizTypeId) {
        if (bizTypeId == null || bizTypeId == 0L) {
            return new ArrayList<>();
        }
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        if (bizType == null || !bizType.containsProperty("entryentity")) {
            return new ArrayList<>();
        }
        return bizType.getDynamicObjectCollection("entryentity");
    }
}
