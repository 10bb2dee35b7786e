package kd.scmc.sm.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sm.enums.EnableStatusEnum;

/**
 * Sales data control: which materials a sales organisation may sell (to a customer) and which
 * customers it may sell to. The rules are records of sm_saledatactrl (org, ctrltype "material" or
 * "customer", material, customer, enable). An organisation without rules of a kind is not
 * restricted in that kind (null filter).
 */
public class SaleDataCtrlHelper {
    private static final String CTRL_ENTITY = "sm_saledatactrl";

    /**
     * Materials (sales info rows, by their master material) the bill's organisation may sell; a
     * rule with a customer only applies to that customer.
     */
    public static QFilter getAllowMaterialQFilter(DynamicObject bill) {
        DynamicObject customer = bill == null ? null : bill.getDynamicObject("customer");
        QFilter customerFilter = QFilter.isNull("customer");
        if (customer != null) {
            customerFilter.or(new QFilter("customer", "=", customer.getPkValue()));
        }
        QFilter ruleFilter = orgRules(bill, "material", customerFilter);
        return ruleFilter == null ? null : new QFilter("masterid", "in", ids(ruleFilter, "material.id"));
    }

    /**
     * Customers the bill's organisation may sell to.
     */
    public static QFilter getAllowCustomerQFilter(DynamicObject bill) {
        QFilter ruleFilter = orgRules(bill, "customer", null);
        return ruleFilter == null ? null : new QFilter("id", "in", ids(ruleFilter, "customer.id"));
    }

    private static QFilter orgRules(DynamicObject bill, String ctrlType, QFilter extra) {
        DynamicObject org = bill == null ? null : bill.getDynamicObject("org");
        if (org == null) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", org.getPkValue());
        filter.and(new QFilter("ctrltype", "=", ctrlType));
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        if (extra != null) {
            filter.and(extra);
        }
        return QueryServiceHelper.exists(CTRL_ENTITY, new QFilter[]{filter}) ? filter : null;
    }

    private static Set<Object> ids(QFilter ruleFilter, String field) {
        DynamicObjectCollection rows = QueryServiceHelper.query(CTRL_ENTITY, field, new QFilter[]{ruleFilter});
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            if (row.get(field) != null) {
                ids.add(row.get(field));
            }
        }
        return ids;
    }
}
