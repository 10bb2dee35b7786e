package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.business.pojo.ReturnResultInfo;

/**
 * Pushes rows of source bills down to a target entity (business flow).
 */
public class BotpHelper {

    /**
     * Makes one target bill per source bill from the given source entry rows (entry row id → bill
     * id): same-named header fields, and the chosen rows copied into the target's entry of the same
     * key with their same-named fields. The targets are written when targetOpKey is "save" or
     * saveTargets is set. Success carries the target ids; a missing source bill fails the push.
     */
    public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> srcEntryIdToBillId, String ruleId,
            String srcEntity, String srcEntryKey, String targetEntity, String targetOpKey, OperateOption option,
            boolean saveTargets) {
        ReturnResultInfo result = new ReturnResultInfo();
        Map<Long, List<Long>> billRows = new LinkedHashMap<>();
        for (Map.Entry<Long, Long> row : srcEntryIdToBillId.entrySet()) {
            billRows.computeIfAbsent(row.getValue(), k -> new ArrayList<>()).add(row.getKey());
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> bill : billRows.entrySet()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(bill.getKey(), srcEntity, "id");
            if (source == null) {
                result.setMessage(String.format("%s %s: source bill %s does not exist", ruleId, srcEntity, bill.getKey()));
                return result;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            copyFields(source, target);
            IDataEntityProperty entry = target.getDataEntityType().getProperty(srcEntryKey);
            if (entry instanceof EntryProp) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(srcEntryKey);
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(srcEntryKey)) {
                    if (bill.getValue().contains(sourceRow.getPkValue())) {
                        copyFields(sourceRow, targetRows.addNew());
                    }
                }
            }
            targets.add(target);
        }
        if (saveTargets || "save".equals(targetOpKey)) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        }
        List<Object> targetIds = new ArrayList<>();
        for (DynamicObject target : targets) {
            targetIds.add(target.getPkValue());
        }
        result.setSuccess(true);
        result.setSuccessList(targetIds);
        return result;
    }

    private static void copyFields(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty prop : target.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if (!(prop instanceof EntryProp) && !"id".equals(name) && !"billno".equals(name) && !"billstatus".equals(name)
                    && source.getDataEntityType().getProperty(name) != null) {
                target.set(name, source.get(name));
            }
        }
    }
}
