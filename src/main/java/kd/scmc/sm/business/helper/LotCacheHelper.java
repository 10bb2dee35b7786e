package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sm.enums.EnableStatusEnum;
import kd.scmc.sm.enums.StatusEnum;

/**
 * Lot fields of the billentry rows: editable when the row's material is lot-managed for the
 * bill's sales org (an audited, enabled inventory info bd_materialinventoryinfo with enablelot in
 * an inventory org of the sales org or in the sales org itself) and the row's quantity is not 0.
 * A row without a material is locked. The flags are kept in the page cache by material and org.
 */
public class LotCacheHelper {

    private static final String ENABLE_LOT = "enable_lot";
    private static final String[] LOT_FIELDS = {"lot", "lotnumber"};

    public static void setLotEnable(List<RowDataEntity> rows, IFormView view, IPageCache pageCache) {
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        Map<String, Boolean> lotCache = new HashMap<>();
        String lotCacheStr = pageCache.get(ENABLE_LOT);
        if (StringUtils.isNotEmpty(lotCacheStr)) {
            lotCache = SerializationUtils.fromJsonString(lotCacheStr, Map.class);
        }
        // 缓存中没有的物料主数据id
        Set<Long> materialSets = new HashSet<>();
        for (RowDataEntity row : rows) {
            DynamicObject master = getMaster(row);
            if (master != null && org != null && !lotCache.containsKey(getLotCacheKey(master.getPkValue(), org.getPkValue()))) {
                materialSets.add((Long) master.getPkValue());
            }
        }
        if (!materialSets.isEmpty()) {
            getLotCache(materialSets, org, lotCache);
        }
        for (RowDataEntity row : rows) {
            DynamicObject master = getMaster(row);
            boolean enable = master != null && org != null
                    && BigDecimal.ZERO.compareTo(row.getDataEntity().getBigDecimal("qty")) != 0
                    && Boolean.TRUE.equals(lotCache.get(getLotCacheKey(master.getPkValue(), org.getPkValue())));
            view.setEnable(enable, row.getRowIndex(), LOT_FIELDS);
        }
        pageCache.put(ENABLE_LOT, SerializationUtils.toJsonString(lotCache));
    }

    private static DynamicObject getMaster(RowDataEntity row) {
        DynamicObject material = row.getDataEntity().getDynamicObject("material");
        return material == null ? null : material.getDynamicObject("masterid");
    }

    /**
     * For example, material 100 and org 200 give 100-200.
     */
    private static String getLotCacheKey(Object materialID, Object salOrgID) {
        return materialID + "-" + salOrgID;
    }

    /**
     * Marks each material false, then true when lots are enabled in any of the sales org's
     * inventory orgs ("03" sales → "05" inventory) or in the sales org itself.
     */
    private static void getLotCache(Set<Long> materialSets, DynamicObject org, Map<String, Boolean> lotCache) {
        List<Long> invOrgs = OrgHelper.getAllToOrg("03", "05", (Long) org.getPkValue(), true);
        QFilter materialFilter = new QFilter("masterid.id", "in", materialSets);
        QFilter orgFilter = new QFilter("org.id", "in", invOrgs);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                "enablelot,masterid", new QFilter[]{orgFilter, materialFilter, statusFilter, enableFilter});
        materialSets.forEach(m -> lotCache.put(getLotCacheKey(m, org.getPkValue()), Boolean.FALSE));
        for (DynamicObject materialInvInfo : result.values()) {
            if (materialInvInfo.getBoolean("enablelot")) {
                lotCache.put(getLotCacheKey(materialInvInfo.getDynamicObject("masterid").getPkValue(), org.getPkValue()), Boolean.TRUE);
            }
        }
    }
}
