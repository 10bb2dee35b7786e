package kd.scmc.pms.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Currency look-ups of the price forms.
 */
public class CurrencyHelper {

    /**
     * The base currency of the org's accounting set-up (as the sales bills find it), or null.
     */
    public static DynamicObject getCurrency(Long orgId) {
        if (orgId == null) {
            return null;
        }
        Map<String, Long> info = kd.scmc.sm.business.helper.CurrencyHelper.getCurrencyAndExRateTable(orgId);
        Long currencyId = info == null ? null : info.get("baseCurrencyID");
        if (currencyId == null || currencyId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
    }
}
