package kd.scmc.pms.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Look-ups shared by the price list and the price adjustment forms.
 */
public class PriceTplHelper {

    /**
     * Ids, as text, of the enabled, audited tax rates valid at the given time (now when null): a
     * rate's "activedate" and "expdate", where set, must enclose it.
     */
    public static List<String> getTaxRateFilter(Date bizTime) {
        Date time = bizTime == null ? TimeServiceHelper.now() : bizTime;
        QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue())
            .and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        DynamicObject[] taxRates = BusinessDataServiceHelper.load("bd_taxrate", "id,activedate,expdate", new QFilter[] {filter});
        List<String> taxRateIds = new ArrayList<>(taxRates.length);
        for (DynamicObject taxRate : taxRates) {
            Date from = taxRate.containsProperty("activedate") ? taxRate.getDate("activedate") : null;
            Date to = taxRate.containsProperty("expdate") ? taxRate.getDate("expdate") : null;
            if ((from == null || !from.after(time)) && (to == null || !to.before(time))) {
                taxRateIds.add(String.valueOf(taxRate.getPkValue()));
            }
        }
        return taxRateIds;
    }
}
