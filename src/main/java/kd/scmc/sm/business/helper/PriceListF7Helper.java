package kd.scmc.sm.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scmc.sm.enums.StatusEnum;

/**
 * Choice of a price list (sm_salepricelist) on a sales bill.
 */
public class PriceListF7Helper {

    /**
     * Audited price lists of the bill's sales organisation, in its settlement currency when one is
     * set, not expired at the order date, and meant for every customer ("A"), for the bill's
     * customer ("B") or for its customer group ("C").
     */
    public static QFilter getPriceListFilter(DynamicObject bill) {
        QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null) {
            filter.and(new QFilter("org", "=", org.getPkValue()));
        }
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        if (currency != null) {
            filter.and(new QFilter("currency", "=", currency.getPkValue()));
        }
        Date bizDate = bill.getDate("bizdate");
        if (bizDate != null) {
            filter.and(QFilter.isNull("expirydate").or(new QFilter("expirydate", ">=", bizDate)));
        }
        DynamicObject customer = bill.getDynamicObject("customer");
        QFilter customerFilter = new QFilter("applycustomer", "=", "A");
        if (customer != null) {
            customerFilter.or(new QFilter("applycustomer", "=", "B")
                    .and(new QFilter("customerentryentity.customer", "=", customer.getPkValue())));
            DynamicObject group = customer.getDynamicObject("group");
            if (group != null) {
                customerFilter.or(new QFilter("applycustomer", "=", "C")
                        .and(new QFilter("customerentryentity.customergroup", "=", group.getPkValue())));
            }
        }
        return filter.and(customerFilter);
    }
}
