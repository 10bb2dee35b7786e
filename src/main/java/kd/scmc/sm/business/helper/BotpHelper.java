package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.business.pojo.ReturnResultInfo;

/**
 * Pushes rows of source bills down to a target entity (business flow).
 */
public class BotpHelper {

    /**
     * Makes one target bill per source bill from the given source entry rows (entry row id → bill id) through the conversion
     * service. The targets are written when targetOpKey is "save" or saveTargets is set. Success carries the target ids; a missing
     * source bill fails the push.
     */
    public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> srcEntryIdToBillId, String ruleId,
            String srcEntity, String srcEntryKey, String targetEntity, String targetOpKey, OperateOption option,
            boolean saveTargets) {
        ReturnResultInfo result = new ReturnResultInfo();
        Map<Object, Collection<Object>> billRows = new LinkedHashMap<>();
        for (Map.Entry<Long, Long> row : srcEntryIdToBillId.entrySet()) {
            billRows.computeIfAbsent(row.getValue(), k -> new ArrayList<>()).add(row.getKey());
        }
        List<DynamicObject> targets;
        try {
            targets = ConvertServiceHelper.convert(srcEntity, targetEntity, billRows, srcEntryKey);
        } catch (KDBizException e) {
            result.setMessage(ruleId + ": " + e.getMessage());
            return result;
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
}
