/*
 * Tests drive the sales quotation form through a scripted runner built on a fixed JSON data set,
 * and assert the field values, enabled flags, selector candidates and filters, client calls and
 * the last notice it leaves. Each test starts from runner(), usually through open() or kitBill(),
 * then sends JSON events to play() in the order given and reads the model and view afterwards.
 * open() pins the quote date to 2024-05-01 so the date-dependent tax rate checks have a fixed
 * answer. Tests that compare against earlier selector or notice entries rely on those lists
 * keeping every event in order.
 */
package kd.scmc.sm.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;

/**
 * The sales quotation (sm_quotationbill): defaults, selector filters, price and discount rules, product
 * configuration and the kit rows.
 */
class QuotationBillTest {

    /**
     * Shared records without outer braces. The text ends with no trailing comma, so any extra data
     * passed to runner() must begin with a comma. Tax rate 2 expires at the start of 2021.
     * Material 500 has configuration property "2" while 501 has "1". Sales info 600, 601 and 602
     * point to materials 500, 501 and 502.
     */
    private static final String DATA = """
            "bos_org": [{"id": 10, "number": "O1"}],
            "bos_billtype": [{"id": 1, "number": "QT01"}],
            "bd_taxrate": [{"id": 1, "number": "T13", "taxrate": 13.0, "activedate": "2020-01-01", "enable": "1"},
                           {"id": 2, "number": "T6", "taxrate": 6.0, "activedate": "2020-01-01", "expdate": "2021-01-01", "enable": "1"},
                           {"id": 3, "number": "T9", "taxrate": 9.0, "activedate": "2020-01-01", "enable": "1"}],
            "bd_currency": [{"id": 1, "number": "CNY", "priceprecision": 6, "amtprecision": 2}],
            "bd_customer": [{"id": 100, "number": "C1", "bizfunction": "1", "taxrate": {"entity": "bd_taxrate", "id": 3}}],
            "bd_measureunits": [{"id": 7, "number": "PCS", "precision": 2}, {"id": 8, "number": "KG", "precision": 1}],
            "bd_material": [{"id": 500, "number": "M1", "configproperties": "2", "taxrate": {"entity": "bd_taxrate", "id": 1}},
                            {"id": 501, "number": "M2", "configproperties": "1"},
                            {"id": 502, "number": "M3", "taxrate": {"entity": "bd_taxrate", "id": 2}}],
            "bd_materialsalinfo": [{"id": 600, "masterid": {"entity": "bd_material", "id": 500}},
                                   {"id": 601, "masterid": {"entity": "bd_material", "id": 501}},
                                   {"id": 602, "masterid": {"entity": "bd_material", "id": 502}, "kitstructctl": "A"}],
            "bd_configuredcode": [{"id": 77, "number": "CFG77"}], "bd_project": [{"id": 50, "number": "P1"}],
            "sm_salepricelist": [{"id": 90, "number": "PL1"}],
            "bd_operator": [{"id": 40, "number": "OP1", "invalid": true}]
            """;

    /**
     * Wraps DATA and moreData in a single "data" object and runs as user 1 in org 10. An empty
     * string gives the base data set unchanged.
     */
    private static Runner runner(String moreData) {
        return Runner.fromJson("{\"data\": {" + DATA + moreData + "}, \"user\": 1, \"org\": 10}");
    }

    /**
     * Sets the quote date right after opening, so the tax rate validity checks and the defaulting
     * that reads the date use 2024-05-01.
     */
    private static Runner open() {
        return runner("").openForm("sm_quotationbill").play("{\"set\": \"bizdate\", \"value\": \"2024-05-01\"}");
    }

    /**
     * Returns the text of the newest notice, or null when none was raised. An earlier notice
     * therefore cannot satisfy an assertion that a later event was expected to produce.
     */
    private static String lastTip(FormView view) {
        List<FormView.Notice> notices = view.notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    /**
     * Reduces a base data value to its primary key and returns null for an empty reference, so
     * assertions can compare plain ids.
     */
    private static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    private static BigDecimal dec(Object value) {
        return (BigDecimal) value;
    }

    /**
     * Compares with compareTo, so a difference in scale alone still passes: "5" equals 5.00.
     */
    private static void assertDec(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(dec(actual)), expected + " <> " + actual);
    }

    /** A stored kit quotation: a parent priced by its children, with a BOM and a non-adjustable structure, and one child. */
    private static Runner kitBill(boolean kitSale) {
        // The kitSale flag becomes the org's iskitsales parameter. Row 1 is the kit parent:
        // product type B, price model B, transfer model A, BOM 5 and quantity 2. Row 2 is its
        // child, with kit quantity 3 per parent quantity 1 and quantity 6. Both rows share kitpid
        // 900.
        return runner(",\"sm_appparameter\": [{\"id\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"iskitsales\": " + kitSale + "}],"
                + """
                "msbd_kitbom": [{"id": 5, "number": "BOM5"}],
                "sm_quotationbill": [{"id": 1000, "billno": "Q1", "org": {"entity": "bos_org", "id": 10}, "billstatus": "A",
                  "closestatus": "A", "bizdate": "2024-05-01", "istax": true, "billentry": [
                  {"id": 1, "seq": 1, "producttype": "B", "kitpid": 900, "pricemodel": "B", "kittransfermodel": "A",
                   "bom": {"entity": "msbd_kitbom", "id": 5}, "material": {"entity": "bd_materialsalinfo", "id": 602},
                   "unit": {"entity": "bd_measureunits", "id": 7}, "baseunit": {"entity": "bd_measureunits", "id": 7},
                   "qty": 2.0, "baseqty": 2.0, "delivdays": 5},
                  {"id": 2, "seq": 2, "producttype": "C", "kitpid": 900, "pricemodel": "B", "kittransfermodel": "A",
                   "material": {"entity": "bd_materialsalinfo", "id": 601}, "unit": {"entity": "bd_measureunits", "id": 7},
                   "baseunit": {"entity": "bd_measureunits", "id": 7}, "kitqty": 3.0, "parentqty": 1.0, "qty": 6.0, "baseqty": 6.0}]}]
                """).openForm("sm_quotationbill", 1000L);
    }

    @Test
    void expiryDateOnNewAndCopyAndInvalidOperatorDroppedOnCopy() {
        // The expected expiry date is one month after today, at the start of the day in the system
        // time zone. This is what a new bill defaults to.
        Date inAMonth = Date.from(LocalDate.now().plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals(inAMonth, runner("").openForm("sm_quotationbill").value("expirydate"));

        // The copied bill has a 2020 expiry date and an invalid operator 40. The copy should get
        // the new one-month expiry date and drop the operator.
        Runner copy = runner("," + """
                "sm_quotationbill": [{"id": 1001, "billno": "Q2", "expirydate": "2020-01-01", "org": {"entity": "bos_org", "id": 10},
                  "operator": {"entity": "bd_operator", "id": 40}, "operatorgroup": null}]
                """).openCopy("sm_quotationbill", 1001L);
        assertEquals(inAMonth, copy.value("expirydate"));
        assertNull(copy.value("operator"));
    }

    @Test
    void businessClosedBillIsLocked() {
        Runner r = runner("," + """
                "sm_quotationbill": [{"id": 1002, "billno": "Q3", "org": {"entity": "bos_org", "id": 10}, "closestatus": "B"}]
                """).openForm("sm_quotationbill", 1002L);
        // Close status B locks both the header customer field and the whole entry grid.
        assertEquals(Boolean.FALSE, r.view().enabled("customer"));
        assertEquals(Boolean.FALSE, r.view().enabled("billentry"));
        r.play("{\"op\": \"bizunclose\"}");
        // The unclose operation writes status A to the stored bill, which the test reads straight
        // from Store. The customer field is then editable again.
        assertEquals("A", Store.get("sm_quotationbill", 1002L).getString("closestatus"));
        assertEquals(Boolean.TRUE, r.view().enabled("customer"));
    }

    @Test
    void taxRateSelectorOffersTheRatesValidOnTheQuoteDate() {
        // On 2024-05-01 rate 2 has expired, which leaves rates 1 and 3.
        Runner r = open().play("{\"f7\": \"taxrateid\", \"row\": 0}");
        assertEquals(List.of(1L, 3L), r.view().f7s().get(0).candidates());

        // rate 6% expired in 2021: on a 2020 date all three are valid; before 2020 none is
        r.play("[{\"set\": \"bizdate\", \"value\": \"2020-06-01\"}, {\"f7\": \"taxrateid\", \"row\": 0},"
                + " {\"set\": \"bizdate\", \"value\": \"2019-01-01\"}, {\"f7\": \"taxrateid\", \"row\": 0}]");
        // Each selector opening adds one entry to f7s(), so index 1 is the 2020 opening and index
        // 2 is the 2019 one. No rate is active before 2020.
        assertEquals(List.of(1L, 2L, 3L), r.view().f7s().get(1).candidates());
        assertEquals(List.of(), r.view().f7s().get(2).candidates());
    }

    @Test
    void otherSelectorFilters() {
        // With no org the customer selector is cancelled and the user is asked to choose a sales
        // organization.
        Runner r = runner("").openForm("sm_quotationbill").play("[{\"set\": \"org\", \"value\": null}, {\"f7\": \"customer\"}]");
        assertTrue(r.view().f7s().get(0).cancelled());
        assertEquals("请选择销售组织。", lastTip(r.view()));

        r = open().play("[{\"f7\": \"customer\"}, {\"f7\": \"pricelist\"}]");
        // The customer selector only offers customers whose business function contains "1". The
        // price list selector is cancelled until a customer is set.
        assertEquals("[bizfunction like '%1%']", r.view().f7s().get(0).filters().toString());
        assertTrue(r.view().f7s().get(1).cancelled());
        assertEquals("请选择订货客户。", lastTip(r.view()));

        r.play("[{\"set\": \"customer\", \"value\": 100}, {\"f7\": \"pricelist\"},"
                + " {\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"rowClick\": \"billentry\", \"row\": 0},"
                + " {\"f7\": \"configuredcode\", \"row\": 0}]");
        // Once customer 100 is set the price list selector opens. The configured code selector
        // filters on material 500, the master behind sales info 600, not on the sales info id.
        assertFalse(r.view().f7s().get(2).cancelled());
        assertEquals("[material = 500]", r.view().f7s().get(3).filters().toString());
    }

    @Test
    void materialChangeResetsTheRowAndDefaultsTheTax() {
        Runner r = open().play("[{\"set\": \"customer\", \"value\": 100}, {\"set\": \"material\", \"row\": 0, \"value\": 600},"
                + " {\"set\": \"priceandtax\", \"row\": 0, \"value\": 113.0}, {\"set\": \"delivdays\", \"row\": 0, \"value\": 4},"
                + " {\"set\": \"project\", \"row\": 0, \"value\": 50}]");
        // The project is read from the entry row itself to confirm it was stored before the
        // material change below resets it.
        assertEquals(50L, pk(r.model().getEntryRowEntity("billentry", 0).get("project")));
        // Master material 500 carries rate 1 (13%), which wins over the customer's rate 3.
        assertEquals(1L, pk(r.value("taxrateid", 0)));
        assertDec("13", r.value("taxrate", 0));

        // no master rate: the customer's; then a master rate not valid on the date is dropped
        r.play("{\"set\": \"material\", \"row\": 0, \"value\": 601}");
        // Material 601 has no master rate, so the customer's rate 3 fills in. The price with tax,
        // delivery days and project are cleared.
        assertEquals(3L, pk(r.value("taxrateid", 0)));
        assertDec("0", r.value("priceandtax", 0));
        assertEquals(0, r.value("delivdays", 0));
        assertNull(r.value("project", 0));
        r.play("{\"set\": \"material\", \"row\": 0, \"value\": 602}");
        // Material 602's master rate 2 expired in 2021 and is invalid on the quote date. The rate
        // ends up empty rather than falling back to the customer's.
        assertNull(r.value("taxrateid", 0));
    }

    @Test
    void priceAndPriceWithTaxFollowEachOther() {
        Runner r = open().play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"set\": \"priceandtax\", \"row\": 0, \"value\": 226.0}]");
        // At 13% tax, a price with tax of 226 gives a price of 226 / 1.13 = 200.
        assertDec("200", r.value("price", 0));

        r.play("[{\"set\": \"istax\", \"value\": false}, {\"set\": \"price\", \"row\": 0, \"value\": 50.0},"
                + " {\"set\": \"taxrateid\", \"row\": 0, \"value\": 3}]");
        // With tax not included the price leads. Changing the rate to 3 (9%) makes the price with
        // tax 50 × 1.09 = 54.5 and the tax rate field 9.
        assertDec("54.5", r.value("priceandtax", 0));
        assertDec("9", r.value("taxrate", 0));
    }

    @Test
    void discountChecksRevertTheEdit() {
        Runner r = open().play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"set\": \"priceandtax\", \"row\": 0, \"value\": 113.0},"
                + " {\"set\": \"discounttype\", \"row\": 0, \"value\": \"A\"}, {\"set\": \"discountrate\", \"row\": 0, \"value\": 10.0},"
                + " {\"set\": \"discountrate\", \"row\": 0, \"value\": 120.0}]");
        // Under type A (rate in percent) a rate of 120 is refused and the previous 10 is restored.
        assertDec("10", r.value("discountrate", 0));
        assertTrue(lastTip(r.view()).startsWith("折扣方式为“折扣率(%)”时"));

        // unit discount above the price with tax: the discount is reverted, then a price below the discount is reverted
        r.play("[{\"set\": \"discounttype\", \"row\": 0, \"value\": \"B\"}, {\"set\": \"discountrate\", \"row\": 0, \"value\": 200.0}]");
        // Under type B (unit discount amount) a discount of 200 exceeds the price with tax of 113,
        // so it is refused and stays 10.
        assertDec("10", r.value("discountrate", 0));
        assertEquals("折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。", lastTip(r.view()));
        r.play("{\"set\": \"priceandtax\", \"row\": 0, \"value\": 5.0}");
        // Lowering the price with tax to 5 would put it below the unit discount of 10, so the edit
        // is reverted to 113.
        assertDec("113", r.value("priceandtax", 0));

        // no discount type: the rate is forced to 0
        r.play("{\"set\": \"discounttype\", \"row\": 0, \"value\": \"NULL\"}");
        assertDec("0", r.value("discountrate", 0));
    }

    @Test
    void taxIncludedSwitchAndRequiredPriceColumn() {
        Runner r = open();
        // With tax included by default, the price with tax column is required and the price column
        // is not.
        assertEquals(Boolean.TRUE, r.view().mustInput("priceandtax"));
        assertEquals(Boolean.FALSE, r.view().mustInput("price"));

        r.play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"set\": \"priceandtax\", \"row\": 0, \"value\": 11.3},"
                + " {\"set\": \"discounttype\", \"row\": 0, \"value\": \"B\"}, {\"set\": \"discountrate\", \"row\": 0, \"value\": 11.0},"
                + " {\"set\": \"istax\", \"value\": false}]");
        // The price with tax of 11.3 at 13% gives a price of 10. A unit discount of 11 is above
        // that, so switching tax off is refused. The notice names row 1.
        assertEquals(Boolean.TRUE, r.value("istax"));
        assertEquals("“含税”切换为“否”时，物料明细第1行“单位折扣(率)”不能大于“单价”，请修改。", lastTip(r.view()));

        r.play("[{\"set\": \"discountrate\", \"row\": 0, \"value\": 1.0}, {\"set\": \"istax\", \"value\": false}]");
        // After the discount drops to 1 the switch succeeds, and the price column becomes the
        // required one.
        assertEquals(Boolean.FALSE, r.value("istax"));
        assertEquals(Boolean.TRUE, r.view().mustInput("price"));
    }

    @Test
    void discountRateScaleFollowsTheSettlementCurrency() {
        Runner r = open().play("{\"set\": \"settlecurrency\", \"value\": 1}");
        List<String> calls = r.view().clientCalls();
        // The first client call sets the discount rate scale to 4. The last call sets it to 6,
        // which equals the price precision of currency 1.
        assertEquals("billentry.setColEditorProp[discountrate, sc, 4]", calls.get(0));
        assertEquals("billentry.setColEditorProp[discountrate, sc, 6]", calls.get(calls.size() - 1));
    }

    @Test
    void customerChangeClearsThePriceList() {
        Runner r = open().play("[{\"set\": \"customer\", \"value\": 100}, {\"set\": \"pricelist\", \"value\": 90},"
                + " {\"set\": \"customer\", \"value\": null}]");
        // Clearing the customer also clears the price list chosen for it.
        assertNull(r.value("pricelist"));
    }

    @Test
    void negativeDeliveryDaysAreRefused() {
        Runner r = open().play("[{\"set\": \"delivdays\", \"row\": 0, \"value\": 3}, {\"set\": \"delivdays\", \"row\": 0, \"value\": -2}]");
        // The value ends at 0, not at the earlier 3, and a notice explains that delivery days
        // cannot be negative.
        assertEquals(0, r.value("delivdays", 0));
        assertEquals("交货天数不能为负数。", lastTip(r.view()));
    }

    @Test
    void productConfigurationOfAConfiguredMaterialWritesTheCodeBack() {
        // With no material on the row, product configuration stops with a notice before any form
        // is opened.
        Runner r = open().play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"click\": \"selconfig\", \"toolbar\": \"advcontoolbarap\"}]");
        assertEquals("请先维护物料，再进行选配。", lastTip(r.view()));
        r.play("[{\"set\": \"material\", \"row\": 0, \"value\": 601}, {\"click\": \"selconfig\", \"toolbar\": \"advcontoolbarap\"}]");
        // Material 501 has configuration property "1", so it is rejected and no configuration form
        // is shown.
        assertEquals("请选择配置属性为“配置件”的物料，再进行选配。", lastTip(r.view()));
        assertTrue(r.view().shownForms().isEmpty());

        r.play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"click\": \"selconfig\", \"toolbar\": \"advcontoolbarap\"}]");
        FormShowParameter shown = r.view().shownForms().get(0);
        assertEquals("pdm_productconfig", shown.getFormId());
        Map<String, Object> params = shown.getCustomParams();
        // The configuration form gets the master material id as a string, issale "2", and a
        // configuration code of 0L because the row has none yet.
        assertEquals("500", params.get("material"));
        assertEquals("2", params.get("issale"));
        assertEquals(0L, params.get("configcode"));

        // Closing the configuration form with configCodeBack 77 writes configured code 77 back
        // into the row.
        r.play("{\"close\": \"selconfig\", \"data\": {\"configCodeBack\": 77}}");
        assertEquals(77L, pk(r.value("configuredcode", 0)));
    }

    @Test
    void kitExpansionNeedsADate() {
        Runner r = runner("").openForm("sm_quotationbill");
        // The date is cleared on the data entity directly instead of through play(), and the
        // operation is expected to stop on the missing quote date.
        r.model().getDataEntity().set("bizdate", null);
        r.play("{\"op\": \"expandkit\"}");
        assertTrue(r.view().operations().get(0).cancelled());
        // The check looks at all notices, not only the last one, because the cancelled operation
        // may add others.
        assertTrue(r.view().notifications().stream().anyMatch(n -> "请维护“报价日期”字段。".equals(n.text())));
    }

    @Test
    void kitRowsAreLockedByPriceModelAndStructure() {
        FormView view = kitBill(true).view();
        // The parent with price model B takes its price from its children, so only the child's
        // price is editable. The child's quantity, material and delivery days stay locked under
        // transfer model A.
        assertEquals(Boolean.FALSE, view.enabled("price", 0));
        assertEquals(Boolean.TRUE, view.enabled("price", 1));
        assertEquals(Boolean.FALSE, view.enabled("qty", 1));
        assertEquals(Boolean.FALSE, view.enabled("material", 1));
        assertEquals(Boolean.FALSE, view.enabled("delivdays", 1));
    }

    @Test
    void kitChildrenTakeTheParentsDeliveryDays() {
        Runner r = kitBill(true).play("{\"set\": \"delivdays\", \"row\": 0, \"value\": 8}");
        // With kit sales on, the parent's new delivery days of 8 are copied to its child.
        assertEquals(8, r.value("delivdays", 1));

        r.play("[{\"set\": \"delivdays\", \"row\": 1, \"value\": 2}, {\"set\": \"kittransfermodel\", \"row\": 0, \"value\": \"B\"}]");
        // The child's own edit to 2 does not hold under transfer model A, so it keeps 8. Switching
        // the parent to model B then unlocks the child's delivery days.
        assertEquals(8, r.value("delivdays", 1));
        assertEquals(Boolean.TRUE, r.view().enabled("delivdays", 1));

        // outside kit sales the parent's days stay its own
        r = kitBill(false).play("{\"set\": \"delivdays\", \"row\": 0, \"value\": 8}");
        // With kit sales off, the child keeps its stored value, which reads as 0 because none was
        // stored.
        assertEquals(0, r.value("delivdays", 1));
    }

    @Test
    void unitPrecisionAndKitChildQuantities() {
        Runner r = kitBill(true).play("{\"set\": \"qty\", \"row\": 0, \"value\": 4.0}");
        // The child's quantity follows the parent: 4 × kit quantity 3 / parent quantity 1 = 12.
        assertDec("12", r.value("qty", 1));

        r.play("[{\"set\": \"qty\", \"row\": 1, \"value\": 2.35}, {\"set\": \"unit\", \"row\": 1, \"value\": 8}]");
        // Unit 8 has a precision of 1, so the child's 2.35 becomes 2.4 when the unit changes.
        assertDec("2.4", r.value("qty", 1));
    }

    @Test
    void entryIsRedrawnAfterARowDelete() {
        // Adding a row gives two rows. The size of the redraw list at this point marks the redraws
        // that happened before the delete.
        Runner r = open().play("{\"addRow\": \"billentry\"}");
        List<String> redrawn = r.view().updatedViews();
        int before = redrawn.size();
        r.play("{\"deleteRow\": \"billentry\", \"rows\": [0]}");
        assertEquals(1, r.model().getEntryRowCount("billentry"));
        // Only redraws after the mark are checked, so the grid must be redrawn as a result of the
        // delete itself.
        assertTrue(redrawn.subList(before, redrawn.size()).contains("billentry"), redrawn.toString());
    }
}
