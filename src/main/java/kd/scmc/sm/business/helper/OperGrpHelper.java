package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.sm.enums.EnableStatusEnum;

/**
 * Salespersons (bd_operator: rows of the operator groups, with operatorid, operatorgrpid,
 * opergrptype, invalid) and sales groups (bd_operatorgroup) of the sales bills.
 */
public class OperGrpHelper {

    /**
     * Operator group type of the sales groups.
     */
    private static final String SALES_GROUP_TYPE = "XSZ";

    public static String getOperatorGroupType() {
        return SALES_GROUP_TYPE;
    }

    /**
     * Salesperson list filters: valid operators of the enabled sales groups the org may use; with
     * the sales parameter foperatorgroupisolate on, only groups the user belongs to.
     */
    public static List<QFilter> buildOperatorFilter(long userId, DynamicObject org, ListShowParameter showParameter) {
        Long orgId = (Long) org.getPkValue();
        List<Object> groupIds = getUsableGroupIds(orgId);
        if (Boolean.TRUE.equals(AppParameterHelper.getSmAppParameter(orgId, "foperatorgroupisolate"))) {
            DynamicObjectCollection userRows = QueryServiceHelper.query("bd_operator", "operatorgrpid",
                    new QFilter[]{new QFilter("operatorid", "=", userId), new QFilter("invalid", "=", Boolean.FALSE)});
            List<Object> userGroupIds = new ArrayList<>();
            for (DynamicObject userRow : userRows) {
                userGroupIds.add(userRow.get("operatorgrpid"));
            }
            groupIds.retainAll(userGroupIds);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("opergrptype", "=", SALES_GROUP_TYPE));
        filters.add(new QFilter("invalid", "=", Boolean.FALSE));
        filters.add(new QFilter("operatorgrpid", "in", groupIds));
        return filters;
    }

    /**
     * Sales group list filters: enabled sales groups the org may use; with an operator, only the
     * operator's group.
     */
    public static List<QFilter> buildOperatorGrpFilter(DynamicObject org, DynamicObject operator) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue()));
        filters.add(new QFilter("operatorgrouptype", "=", SALES_GROUP_TYPE));
        filters.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        if (operator != null) {
            filters.add(new QFilter("id", "=", operator.get("operatorgrpid")));
        }
        return filters;
    }

    private static List<Object> getUsableGroupIds(Long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId)
                .and(new QFilter("operatorgrouptype", "=", SALES_GROUP_TYPE))
                .and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        List<Object> groupIds = new ArrayList<>();
        for (DynamicObject group : QueryServiceHelper.query("bd_operatorgroup", "id", new QFilter[]{filter})) {
            groupIds.add(group.get("id"));
        }
        return groupIds;
    }
}
