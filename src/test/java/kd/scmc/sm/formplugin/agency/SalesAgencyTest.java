/*
 * Tests the sales agency bill's form logic against fixed data: a consignment customer, a
 * lot-managed material at org 10, and one current and one expired tax rate. The clock is set to
 * 2024-05-02. Runners differ only in the per-org parameter that ties the booking date to the
 * business date. open() gives a new bill dated 2024-05-01 that the tests then edit, while others
 * open or copy stored bill 1000. Values are read back from the model and the view, and decimals
 * are compared by value.
 */
package kd.scmc.sm.formplugin.agency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/**
 * The sales agency bill (sm_salesagency): booking date, whole-bill totals, unverified consignment quantities,
 * lots, selectors and the tax rate of a new material.
 */
class SalesAgencyTest {

    /**
     * Tax rate 1 has no expiry, but rate 2 expired on 2021-01-01, so only rate 1 is valid on 2024
     * dates. Material 500, sold through sales info 600, allows consignment and is lot-managed at
     * org 10, whereas 501 (info 601) is neither. Bill 1000 has one row: 2 pieces at 113 with 13%
     * tax.
     */
    private static final String DATA = """
            "bos_org": [{"id": 10, "number": "O1"}],
            "bos_billtype": [{"id": 1, "number": "AG01"}],
            "bd_linetype": [{"id": 31, "number": "010"}],
            "bd_biztype": [{"id": 21, "number": "230", "entryentity": [{"id": 1, "linetype": {"entity": "bd_linetype", "id": 31}, "isdefault": true}]}],
            "bd_taxrate": [{"id": 1, "number": "T13", "taxrate": 13.0, "activedate": "2020-01-01", "enable": "1"},
                           {"id": 2, "number": "T6", "taxrate": 6.0, "activedate": "2020-01-01", "expdate": "2021-01-01", "enable": "1"}],
            "bd_customer": [{"id": 100, "number": "C1", "bizfunction": "1", "consignment": true}, {"id": 101, "number": "C2", "bizfunction": "1"}],
            "bd_measureunits": [{"id": 7, "number": "PCS", "precision": 0}],
            "bd_material": [{"id": 500, "number": "M1", "enableconsign": true, "taxrate": {"entity": "bd_taxrate", "id": 1},
                             "baseunit": {"entity": "bd_measureunits", "id": 7}},
                            {"id": 501, "number": "M2", "taxrate": {"entity": "bd_taxrate", "id": 2}}],
            "bd_materialinventoryinfo": [{"id": 1, "masterid": {"entity": "bd_material", "id": 500}, "org": {"entity": "bos_org", "id": 10}, "enablelot": true, "status": "C", "enable": "1"}],
            "bd_materialsalinfo": [{"id": 600, "masterid": {"entity": "bd_material", "id": 500}, "salesunit": {"entity": "bd_measureunits", "id": 7}},
                                   {"id": 601, "masterid": {"entity": "bd_material", "id": 501}, "salesunit": {"entity": "bd_measureunits", "id": 7}}],
            "sm_salesagency": [{"id": 1000, "billno": "A1", "org": {"entity": "bos_org", "id": 10}, "billstatus": "A", "istax": true,
                                "bizdate": "2024-05-01", "billentry": [
                                {"id": 1, "seq": 1, "qty": 2.0, "baseqty": 2.0, "priceandtax": 113.0, "taxrate": 13.0,
                                 "entrustunverifyqty": 0.0}]}]
            """;

    /**
     * Only isbookdateeqbizdate varies between runners. "now" fixes today for the dates a new bill
     * gets.
     */
    private static Runner runner(boolean bookDateIsBizDate) {
        return Runner.fromJson("{\"data\": {" + DATA
                + ",\"sm_appparameter\": [{\"id\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"isbookdateeqbizdate\": "
                + bookDateIsBizDate + "}]}, \"user\": 1, \"org\": 10, \"now\": \"2024-05-02\"}");
    }

    private static Runner open() {
        // Setting the business date to 2024-05-01 makes the tax-rate and booking-date checks use
        // that date rather than today.
        return runner(false).openForm("sm_salesagency").play("{\"set\": \"bizdate\", \"value\": \"2024-05-01\"}");
    }

    private static String lastTip(FormView view) {
        List<FormView.Notice> notices = view.notifications();
        // Returns null when the view shows no notification, so it can serve as an assertion
        // message.
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    private static void assertDec(String expected, Object actual) {
        // Compares with compareTo, so 226 and 226.00 count as equal, which equals() on BigDecimal
        // would reject.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void bookingDateFollowsTheBusinessDate() {
        Runner fresh = runner(false).openForm("sm_salesagency"); // dated today, with the tax rates of today
        assertEquals("2024-05-02", String.format("%tF", fresh.value("bookdate")));
        // Rate 2 expired before 2024-05-02, so rate 1 is the only candidate.
        assertEquals(List.of(1L), fresh.view().openF7("taxrateid", 0).candidates());
        Runner r = open();
        // Even with the parameter off, the booking date follows changes to the business date. The
        // view sets no enable state for it, so enabled returns null.
        assertEquals(r.value("bizdate"), r.value("bookdate"));
        r.play("{\"set\": \"bizdate\", \"value\": \"2024-06-03\"}");
        assertEquals(r.value("bizdate"), r.value("bookdate"));
        assertNull(r.view().enabled("bookdate"));

        // With the parameter on, a copy takes the booking date from the business date and locks
        // the field.
        Runner copy = runner(true).openCopy("sm_salesagency", 1000L);
        assertEquals(copy.value("bizdate"), copy.value("bookdate"));
        assertEquals(Boolean.FALSE, copy.view().enabled("bookdate"));
    }

    @Test
    void wholeBillTotalsOnOpenAndAfterUnaudit() {
        Runner r = runner(false).openForm("sm_salesagency", 1000L);
        // Totals are derived from the one row: 2 × 113 = 226 with tax, 226 / 1.13 = 200 without,
        // and 26 of tax.
        assertDec("226", r.value("totalallamount"));
        assertDec("200", r.value("totalamount"));
        assertDec("26", r.value("totaltaxamount"));

        // Setting the model directly fires no change event, so 339 (3 × 113) can only come from
        // the totals being recomputed on unaudit.
        r.model().getEntryRowEntity("billentry", 0).set("qty", new BigDecimal("3"));
        r.play("{\"op\": \"unaudit\"}");
        assertDec("339", r.value("totalallamount"));
    }

    @Test
    void unverifiedConsignmentQuantityFollowsTheQuantity() {
        Runner r = open().play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"set\": \"qty\", \"row\": 0, \"value\": 5}]");
        // Both the unverified quantity and its base copy take the new quantity, 5, since sales and
        // base unit are the same piece unit.
        assertDec("5", r.value("entrustunverifyqty", 0));
        assertDec("5", r.value("entrustunverifybaseqty", 0));

        Runner copy = runner(false).openCopy("sm_salesagency", 1000L);
        // The stored unverified quantity is 0, but the copy resets it to the row's quantity of 2.
        assertDec("2", copy.value("entrustunverifyqty", 0));
    }

    @Test
    void lotEditabilityFollowsTheMaterial() {
        Runner r = open().play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"addRow\": \"billentry\"},"
                + " {\"set\": \"material\", \"row\": 1, \"value\": 601}]");
        // quantity and inventory org changes re-apply the lot state of each row's material
        r.view().setEnable(Boolean.FALSE, 0, "lotnumber");
        // The lot states are first forced to the opposite of what each material needs, so the
        // asserts can only pass if the events re-apply them.
        r.view().setEnable(Boolean.TRUE, 1, "lotnumber");
        r.play("[{\"set\": \"qty\", \"row\": 0, \"value\": 5}, {\"set\": \"e_stockorg\", \"row\": 1, \"value\": 10}]");
        // Material 500 is lot-managed at org 10, so row 0 becomes editable, while row 1's material
        // 501 is locked.
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("lotnumber", 1));
    }

    @Test
    void selectorFilters() {
        Runner r = open().play("[{\"f7\": \"customer\"}, {\"set\": \"biztype\", \"value\": 21}, {\"f7\": \"material\", \"row\": 0},"
                + " {\"set\": \"org\", \"value\": null}, {\"f7\": \"e_stockorg\", \"row\": 0}]");
        // The selectors are opened in the order customer, material, stock org, which sets the
        // indexes below.
        List<FormView.F7> f7s = r.view().f7s();
        // Only customer 100 is a consignment customer, so customer 101 is filtered out.
        assertEquals(List.of(100L), f7s.get(0).candidates());
        assertTrue(f7s.get(1).filters().toString().contains("masterid.enableconsign = true"), f7s.get(1).filters().toString());
        // With the sales org cleared, the stock-org selector is cancelled and the user is asked to
        // pick a sales org.
        assertTrue(f7s.get(2).cancelled());
        assertTrue(r.view().notifications().stream().anyMatch(n -> "请选择销售组织。".equals(n.text())), lastTip(r.view()));
    }

    @Test
    void materialChangeDropsATaxRateNotValidOnTheDate() {
        Runner r = open().play("{\"set\": \"material\", \"row\": 0, \"value\": 600}");
        // Material 500 carries rate 1, which is valid on the bill date.
        assertEquals(1L, ((DynamicObject) r.value("taxrateid", 0)).getPkValue());
        r.play("{\"set\": \"material\", \"row\": 0, \"value\": 601}");
        // Material 501 carries rate 2, expired before 2024-05-01, so the row's tax rate is cleared
        // rather than set.
        assertNull(r.value("taxrateid", 0));
    }
}
