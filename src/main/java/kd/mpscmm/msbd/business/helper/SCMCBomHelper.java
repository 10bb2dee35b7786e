package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.pojo.SCMCBomEntryData;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;

/**
 * Kit BOMs (msbd_kitbom): header material (the kit's material master), status, enable, createorg;
 * child lines in entryentity with entrymaterial (material master), qtynumerator (child quantity),
 * qtydenominator (per parent quantity), validdate and invaliddate.
 */
public class SCMCBomHelper {

    private static final String KITBOM = "msbd_kitbom";

    /**
     * Expands each BOM into its direct child lines (params: "expandLevel" 1, "expandDate", the date
     * the caller checks the lines' validity against, and "expandOrgId", the org that must be allowed
     * to use the BOM). One result per BOM id, in the order given: FAIL with the reason when the BOM
     * does not exist, is not audited, is disabled or is not available to the org; otherwise SUCCESS
     * with the lines that have a material.
     */
    public static List<SCMCBomExpandData> expandKitBOM(List<Long> bomIds, Map<String, Object> params) {
        List<SCMCBomExpandData> result = new ArrayList<>();
        if (bomIds == null || bomIds.isEmpty()) {
            return result;
        }
        Map<Object, DynamicObject> boms = new HashMap<>();
        for (DynamicObject bom : BusinessDataServiceHelper.load(KITBOM,
                "id,number,status,enable,entryentity.entrymaterial,entryentity.qtynumerator,entryentity.qtydenominator,"
                        + "entryentity.validdate,entryentity.invaliddate",
                new QFilter[]{new QFilter("id", "in", bomIds)})) {
            boms.put(bom.getPkValue(), bom);
        }
        Long orgId = params == null ? null : (Long) params.get("expandOrgId");
        for (Long bomId : bomIds) {
            DynamicObject bom = boms.get(bomId);
            if (bom == null) {
                result.add(fail(bomId, String.format(ResManager.loadKDString("BOM（%1$s）不存在。", "SCMCBomHelper_0",
                        "mpscmm-msbd-business"), bomId)));
                continue;
            }
            String number = bom.getString("number");
            if (!StatusEnum.AUDIT.getValue().equals(bom.getString("status"))) {
                result.add(fail(bomId, String.format(ResManager.loadKDString("BOM编码%1$s未审核。", "SCMCBomHelper_1",
                        "mpscmm-msbd-business"), number)));
                continue;
            }
            if (!EnableStatusEnum.ENABLE.getValue().equals(bom.getString("enable"))) {
                result.add(fail(bomId, String.format(ResManager.loadKDString("BOM编码%1$s已禁用。", "SCMCBomHelper_2",
                        "mpscmm-msbd-business"), number)));
                continue;
            }
            if (orgId != null && !QueryServiceHelper.exists(KITBOM,
                    new QFilter[]{new QFilter("id", "=", bomId), BaseDataServiceHelper.getBaseDataFilter(KITBOM, orgId)})) {
                result.add(fail(bomId, String.format(ResManager.loadKDString("销售组织没有BOM编码%1$s的使用权限。",
                        "SCMCBomHelper_3", "mpscmm-msbd-business"), number)));
                continue;
            }
            List<SCMCBomEntryData> lines = new ArrayList<>();
            DynamicObjectCollection entries = bom.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                DynamicObject material = entry.getDynamicObject("entrymaterial");
                if (material == null) {
                    continue;
                }
                BigDecimal numerator = entry.getBigDecimal("qtynumerator");
                BigDecimal denominator = entry.getBigDecimal("qtydenominator");
                lines.add(new SCMCBomEntryData((Long) material.getPkValue(), material.getString("number"),
                        material.getString("name"), numerator, denominator, entry.getDate("validdate"),
                        entry.getDate("invaliddate")));
            }
            result.add(new SCMCBomExpandData(bomId, SCMCBomExpandData.SUCCESS, null, lines));
        }
        return result;
    }

    private static SCMCBomExpandData fail(Long bomId, String msg) {
        return new SCMCBomExpandData(bomId, SCMCBomExpandData.FAIL, msg, null);
    }
}
