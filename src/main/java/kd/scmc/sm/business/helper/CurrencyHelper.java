package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Currency set-up of the sales bills. An org's base currency and exchange-rate table come from
 * its accounting set-up (bd_accountingsysbase: org, basecurrency, exratetable).
 */
public class CurrencyHelper {

    /**
     * Header exchangetype of a direct quote: local amount = settlement amount × rate.
     */
    public static final String EXCHANGETYPE_DIRECT = "A";

    /**
     * Header exchangetype of an indirect quote: local amount = settlement amount ÷ rate.
     */
    public static final String EXCHANGETYPE_INDIRECT = "B";

    /**
     * The org's base currency ("baseCurrencyID") and exchange-rate table ("exchangeRateTableID");
     * null when the org has no accounting set-up.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject setup = BusinessDataServiceHelper.loadSingleFromCache("bd_accountingsysbase",
                "org,basecurrency,exratetable", new QFilter[]{new QFilter("org", "=", orgId)});
        if (setup == null) {
            return null;
        }
        Map<String, Long> result = new HashMap<>();
        DynamicObject baseCurrency = setup.getDynamicObject("basecurrency");
        DynamicObject exRateTable = setup.getDynamicObject("exratetable");
        result.put("baseCurrencyID", baseCurrency == null ? null : (Long) baseCurrency.getPkValue());
        result.put("exchangeRateTableID", exRateTable == null ? null : (Long) exRateTable.getPkValue());
        return result;
    }

    /**
     * The quote type (EXCHANGETYPE_DIRECT / _INDIRECT) of the rate from the settlement currency to
     * the local currency in the table at the date; direct for equal currencies, null without a rate.
     */
    public static String getExchangeType(Long settleCurrencyId, Long currencyId, Long exRateTableId, Date date) {
        if (settleCurrencyId != null && settleCurrencyId.equals(currencyId)) {
            return EXCHANGETYPE_DIRECT;
        }
        DynamicObject rate = getRateRow(settleCurrencyId, currencyId, exRateTableId, date);
        return rate == null ? null : getQuoteType(rate);
    }

    /**
     * The rate from the settlement currency to the local currency in the table at the date, for the
     * quote type (the reciprocal when the table quotes the other way; as quoted when null); 1 for
     * equal currencies, null without a rate.
     */
    public static BigDecimal getExRate(Long settleCurrencyId, Long currencyId, Long exRateTableId, Date date,
            String exchangeType) {
        if (settleCurrencyId != null && settleCurrencyId.equals(currencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = getRateRow(settleCurrencyId, currencyId, exRateTableId, date);
        if (rate == null) {
            return null;
        }
        BigDecimal value = rate.getBigDecimal("excval");
        if (exchangeType == null || exchangeType.equals(getQuoteType(rate)) || value.signum() == 0) {
            return value;
        }
        return BigDecimal.ONE.divide(value, 10, RoundingMode.HALF_UP);
    }

    /**
     * The quote type of a rate row; direct when the row names none.
     */
    private static String getQuoteType(DynamicObject rate) {
        String quoteType = rate.getString("quotetype");
        return quoteType == null || quoteType.isEmpty() ? EXCHANGETYPE_DIRECT : quoteType;
    }

    /**
     * The latest rate row (bd_exrate: exratetable, orgcur, cur, quotetype, excval, effectdate) of the
     * table from orgcur to cur in effect at the date.
     */
    private static DynamicObject getRateRow(Long settleCurrencyId, Long currencyId, Long exRateTableId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and(new QFilter("orgcur", "=", settleCurrencyId))
                .and(new QFilter("cur", "=", currencyId)).and(new QFilter("effectdate", "<=", date));
        Map<Object, DynamicObject> rates = BusinessDataServiceHelper.loadFromCache("bd_exrate",
                "exratetable,orgcur,cur,quotetype,excval,effectdate", new QFilter[]{filter}, "effectdate desc");
        return rates.isEmpty() ? null : rates.values().iterator().next();
    }
}
