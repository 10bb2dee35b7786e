/*
 * Tests the defaults a delivery notice receives when it is converted from sales order 900. The
 * shared delivery-notice data is combined with this file's order, billtype mapping, org relation
 * and delivery patterns. convert builds a runner for a given user and order business type,
 * converts the order and returns the first target bill. Each assert then checks one derived field
 * on that bill or its first row.
 */
package kd.scmc.sm.formplugin.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;

/**
 * A delivery notice converted from a sales order (Bill2DeliverNoticeDefValueConvertPlugin): business type,
 * operator, group and department, delivery pattern, row limits and inspection org, customer defaults, amounts.
 */
class Bill2DeliverNoticeConvertTest {

    /**
     * The leading comma lets this text follow DeliverNoticeTest.DATA inside one JSON object. %s is
     * the order's business type, and the relation from org 10 to org 13 is where the inspection
     * org comes from.
     */
    private static final String DATA = """
            ,"bos_org_biz_relation": [{"id": 9, "fromorg": {"entity": "bos_org", "id": 10}, "toorg": {"entity": "bos_org", "id": 13}, "fromview": "05", "toview": "06"}],
            "sm_billtypeparam": [{"id": 1, "billtype": {"entity": "bos_billtype", "id": 1}, "formid": "sm_delivernotice", "biztype": {"entity": "bd_biztype", "id": 61}}],
            "bd_deliverpattern": [{"id": 1, "number": "express"}, {"id": 2, "number": "deliver"}],
            "sm_salorder": [{"id": 900, "billno": "SO1", "org": {"entity": "bos_org", "id": 10}, "customer": {"entity": "bd_customer", "id": 100},
              "biztype": %s, "istax": true, "exchangerate": 2.0,
              "billentry": [{"id": 901, "seq": 1, "qty": 4.0, "priceandtax": 11.3, "taxrate": 13.0}]}]
            """;

    private static DynamicObject convert(long user, String bizType) {
        // The user is set per call, so operator, group and department defaults can be checked for
        // different users.
        Runner r = Runner.fromJson("{\"data\": {" + DeliverNoticeTest.DATA + DATA.formatted(bizType) + "}, \"user\": " + user + ", \"org\": 10}");
        List<DynamicObject> targets = r.convert("sm_salorder", "sm_delivernotice", List.of(900L));
        return targets.get(0);
    }

    @Test
    void convertedNoticeGetsItsDefaults() {
        DynamicObject bill = convert(1L, "null");
        // The order has no business type, so the notice takes 61 from the billtype parameter for
        // sm_delivernotice.
        assertEquals(61L, bill.getDynamicObject("biztype").getPkValue());
        assertEquals(3003L, bill.getDynamicObject("deliveroperator").getPkValue());
        assertEquals(301L, bill.getDynamicObject("invgroup").getPkValue());
        assertEquals(20L, bill.getDynamicObject("deliverdept").getPkValue());
        assertEquals("deliver", bill.getDynamicObject("deliverpattern").getString("number"));
        assertEquals(Boolean.TRUE, bill.get("ispush"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        // The delivery limits are both set to the row quantity, 4.
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("deliverqtyup")));
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("deliverqtydown")));
        assertEquals(13L, row.getDynamicObject("inspectorg").getPkValue());
        assertEquals(100L, bill.getDynamicObject("reccustomer").getPkValue());
        // 4 × 11.3 = 45.2 with tax, and 45.2 / 1.13 = 40 without.
        assertEquals(0, new BigDecimal("45.2").compareTo(row.getBigDecimal("amountandtax")));
        assertEquals(0, new BigDecimal("40").compareTo(row.getBigDecimal("amount")));
        // The local-currency total is 45.2 × exchange rate 2 = 90.4.
        assertEquals(0, new BigDecimal("90.4").compareTo(bill.getBigDecimal("curtotalallamount")));
    }

    @Test
    void mappedBizTypeStaysAndAUserWithoutOperatorClearsTheOperatorFields() {
        // When the order maps business type 62, it is kept. For user 2 the operator, group and
        // department all come out null.
        DynamicObject bill = convert(2L, "{\"entity\": \"bd_biztype\", \"id\": 62}");
        assertEquals(62L, bill.getDynamicObject("biztype").getPkValue());
        assertNull(bill.getDynamicObject("deliveroperator"));
        assertNull(bill.getDynamicObject("invgroup"));
        assertNull(bill.getDynamicObject("deliverdept"));
    }
}
