// Stand-in for the host platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper, answering from the store:
// - getBaseDataFilter(entity, orgId): "id in" the records visible to the org: those whose createorg, org or useorg (where the record has
//   such fields) is the org, and those that have none of them set.
// - getAssistMUListResult(materialId, baseUnitId, type): the units the material converts to from the base unit, from "bd_measureunitconv"
//   rows {material (none: any material), srcunit, desunit: bd_measureunits, numerator, denominator} (the fields the app's helpers read),
//   either direction, the base unit included.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class BaseDataServiceHelper {
    private static final String[] ORG_FIELDS = {"createorg", "org", "useorg"};

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : Store.all(entityName)) {
            boolean hasOrg = false;
            boolean match = false;
            for (String f : ORG_FIELDS) {
                if (obj.containsProperty(f) && obj.get(f) != null) {
                    hasOrg = true;
                    match |= orgId != null && FieldProp.toLong(obj.get(f)) == orgId;
                }
            }
            if (!hasOrg || match) {
                ids.add(obj.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String type) {
        List<Long> ids = new ArrayList<>();
        if (baseUnitId != null && baseUnitId != 0L) {
            ids.add(baseUnitId);
        }
        for (DynamicObject conv : Store.all("bd_measureunitconv")) {
            long material = FieldProp.toLong(conv.get("material"));
            if (material != 0L && (materialId == null || material != materialId)) {
                continue;
            }
            long src = FieldProp.toLong(conv.get("srcunit"));
            long des = FieldProp.toLong(conv.get("desunit"));
            long unit = baseUnitId == null || baseUnitId == 0L ? des : src == baseUnitId ? des : des == baseUnitId ? src : 0L;
            if (unit != 0L && !ids.contains(unit)) {
                ids.add(unit);
            }
        }
        return ids;
    }
}
