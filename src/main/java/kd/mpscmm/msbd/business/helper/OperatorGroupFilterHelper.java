package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pms.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.AppParameterHelper;

/**
 * Operator-group isolation of bill lists: where the app parameter switches it on for an org, the
 * user sees that org's bills only when they carry one of the user's groups or operator rows.
 */
public class OperatorGroupFilterHelper {

    /**
     * The list filter of the isolation: bills of the orgs (null: the orgs the user may see for the
     * entity in the view type) whose parameter appParamKey is on are kept only when groupField is one
     * of the user's valid groups of type operGrpType or operatorField one of the user's operator rows
     * (bd_operator); bills of other orgs are all kept. Never null.
     */
    public static QFilter getQFilterForShare(String appId, String entityId, String appParamKey, String operGrpType,
            String viewType, Long userId, List<Long> orgIds, String groupField, String operatorField) {
        List<Long> orgs = orgIds == null ? OrgHelper.getHasPermissionOrg(entityId, viewType) : orgIds;
        List<Long> isolatedOrgs = new ArrayList<>();
        for (Long orgId : orgs) {
            if (Boolean.TRUE.equals(AppParameterHelper.getSmAppParameter(orgId, appParamKey))) {
                isolatedOrgs.add(orgId);
            }
        }
        if (isolatedOrgs.isEmpty()) {
            return QFilter.of("1=1");
        }
        List<Object> groupIds = new ArrayList<>();
        List<Object> operatorIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_operator", "id,operatorgrpid",
                new QFilter[]{new QFilter("operatorid", "=", userId), new QFilter("opergrptype", "=", operGrpType),
                    new QFilter("invalid", "=", Boolean.FALSE)})) {
            operatorIds.add(row.get("id"));
            groupIds.add(row.get("operatorgrpid"));
        }
        QFilter ownRows = new QFilter(groupField, "in", groupIds).or(new QFilter(operatorField, "in", operatorIds));
        return new QFilter("org", "not in", isolatedOrgs).or(new QFilter("org", "in", isolatedOrgs).and(ownRows));
    }
}
