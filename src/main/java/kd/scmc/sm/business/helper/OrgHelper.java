package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Organisation look-ups of the sales bills.
 */
public class OrgHelper {

    /**
     * The orgs of view toViewType that the org of view fromViewType reaches (e.g. the departments
     * of a sales org), the org itself included when asked; a list the caller may add to.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> orgIds = new ArrayList<>();
        List<Long> toOrgIds = OrgUnitServiceHelper.getAllToOrg(fromViewType, toViewType, orgId);
        if (toOrgIds != null) {
            orgIds.addAll(toOrgIds);
        }
        if (includeSelf && !orgIds.contains(orgId)) {
            orgIds.add(orgId);
        }
        return orgIds;
    }

    /**
     * Ids of the orgs of the view type (e.g. "03" sales) the current user may use for the entity;
     * empty when there are none.
     */
    public static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
        return kd.scmc.pms.business.helper.OrgHelper.getHasPermissionOrg(entityName, orgViewType);
    }

    /**
     * 1 when the user holds the permission item on the form in the (sales) org, else 0.
     */
    public static int checkPermission(long userId, Long orgId, String appId, String formId, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, orgId, "03", appId, formId, permItemId);
    }

    /**
     * The default org of view toViewType (e.g. "06" quality inspection) related to the org through
     * the org business relations (bos_org_biz_relation): the first relation from the org
     * (direction "toorg") or to it (otherwise); fromViewType narrows the relations when not empty.
     *
     * @return the related org id, 0 when there is none
     */
    public static long getDefaultOrgRelation(String fromViewType, String toViewType, Long orgId, String direction) {
        if (orgId == null) {
            return 0L;
        }
        boolean toOrg = "toorg".equals(direction);
        QFilter filter = new QFilter(toOrg ? "fromorg" : "toorg", "=", orgId);
        filter.and(new QFilter(toOrg ? "toview" : "fromview", "=", toViewType));
        if (fromViewType != null && !fromViewType.isEmpty()) {
            filter.and(new QFilter(toOrg ? "fromview" : "toview", "=", fromViewType));
        }
        DynamicObject relation = QueryServiceHelper.queryOne("bos_org_biz_relation", "fromorg,toorg",
                new QFilter[]{filter});
        if (relation == null) {
            return 0L;
        }
        return relation.getLong(toOrg ? "toorg" : "fromorg");
    }
}
