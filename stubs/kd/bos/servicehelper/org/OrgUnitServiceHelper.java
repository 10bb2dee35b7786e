// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper, answering from the store's org business relations:
// entity "bos_org_biz_relation", rows {fromorg: bos_org, toorg: bos_org, fromview: "03", toview: "05"} (view types as the callers pass:
// "03" sales, "05" inventory).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.runner.Store;

public class OrgUnitServiceHelper {
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject rel : Store.all("bos_org_biz_relation")) {
            long to = FieldProp.toLong(rel.get("toorg"));
            if (orgId != null && FieldProp.toLong(rel.get("fromorg")) == orgId && fromViewType.equals(rel.getString("fromview"))
                    && toViewType.equals(rel.getString("toview")) && !ids.contains(to)) {
                ids.add(to);
            }
        }
        return ids;
    }
}
