/*
 * Tests drive the simulated quote form through the same scripted runner, with data for bill type
 * parameters, business and line types, an accounting system, units with a conversion, and a
 * customer with contacts and addresses. They cover defaults taken from the bill type and org, the
 * customer cascade into contact, address and settlement currency, confirmations before business or
 * line type changes clear rows, and the pricing chain. In that chain the cost sub rows add up to
 * the row's quote cost, a markup gives the price, and tax gives the price with tax. costed()
 * builds the sub row that most pricing tests start from.
 */
package kd.scmc.sm.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/**
 * The simulated quote (sm_simulatequote): defaults from the bill type, business and line types, customer
 * cascade, and the quote price built from the cost sub rows.
 */
class SimulateQuoteTest {

    /**
     * Bill type 1 maps to default business type 21 and also allows 22. Type 21 lists line types 31
     * (its default) and 32, while type 22 lists only 32. Org 10's accounting system gives base
     * currency 1 and rate table 3. Customer 100 settles in currency 2 and has contact 801 marked
     * invalid. One BOX (8) converts to 12 PCS (7).
     */
    private static final String DATA = """
            "bos_org": [{"id": 10, "number": "O1"}],
            "bos_billtype": [{"id": 1, "number": "SQ01"}],
            "bd_linetype": [{"id": 31, "number": "010"}, {"id": 32, "number": "020"}],
            "bd_biztype": [{"id": 21, "number": "210", "entryentity": [{"id": 1, "linetype": {"entity": "bd_linetype", "id": 31}, "isdefault": true},
                                                                      {"id": 2, "linetype": {"entity": "bd_linetype", "id": 32}}]},
                           {"id": 22, "number": "220", "entryentity": [{"id": 3, "linetype": {"entity": "bd_linetype", "id": 32}, "isdefault": true}]}],
            "sm_billtypeparam": [{"id": 1, "billtype": {"entity": "bos_billtype", "id": 1}, "biztype": {"entity": "bd_biztype", "id": 21},
                                  "biztypes": [{"entity": "bd_biztype", "id": 22}]}],
            "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}, {"id": 2, "number": "USD", "amtprecision": 1}],
            "bd_exratetable": [{"id": 3, "number": "ER"}],
            "bd_accountingsysbase": [{"id": 1, "org": {"entity": "bos_org", "id": 10}, "basecurrency": {"entity": "bd_currency", "id": 1},
                                      "exratetable": {"entity": "bd_exratetable", "id": 3}}],
            "bd_taxrate": [{"id": 1, "number": "T13", "taxrate": 13.0, "activedate": "2020-01-01", "enable": "1"},
                           {"id": 3, "number": "T9", "taxrate": 9.0, "activedate": "2020-01-01", "enable": "1"}],
            "bd_customerlinkman": [{"id": 801, "customerid": 100}, {"id": 802, "customerid": 100}],
            "bd_address": [{"id": 901, "customerid": 100, "invalid": "0", "detailaddress": "1 Main St"},
                           {"id": 902, "customerid": 100, "invalid": "0", "detailaddress": "2 Side St"}],
            "bd_customer": [{"id": 100, "number": "C1", "bizfunction": "1", "settlementcyid": {"entity": "bd_currency", "id": 2},
                             "taxrate": {"entity": "bd_taxrate", "id": 3},
                             "entry_linkman": [{"id": 801, "invalid": true}, {"id": 802, "invalid": false}]}],
            "bd_measureunits": [{"id": 7, "number": "PCS", "precision": 2}, {"id": 8, "number": "BOX", "precision": 0}],
            "bd_measureunitconv": [{"id": 1, "srcunit": {"entity": "bd_measureunits", "id": 8}, "desunit": {"entity": "bd_measureunits", "id": 7},
                                    "numerator": 12.0, "denominator": 1.0}],
            "bd_material": [{"id": 500, "number": "M1", "taxrate": {"entity": "bd_taxrate", "id": 1}, "baseunit": {"entity": "bd_measureunits", "id": 7}},
                            {"id": 501, "number": "R1", "baseunit": {"entity": "bd_measureunits", "id": 7}}],
            "bd_materialsalinfo": [{"id": 600, "masterid": {"entity": "bd_material", "id": 500}, "salesunit": {"entity": "bd_measureunits", "id": 8}},
                                   {"id": 601, "masterid": {"entity": "bd_material", "id": 501}}]
            """;

    /**
     * Same wrapping as in the quotation tests: extra data must begin with a comma.
     */
    private static Runner runner(String moreData) {
        return Runner.fromJson("{\"data\": {" + DATA + moreData + "}, \"user\": 1, \"org\": 10}");
    }

    private static Runner open() {
        return runner("").openForm("sm_simulatequote").play("{\"set\": \"bizdate\", \"value\": \"2024-05-01\"}");
    }

    /** A quote row of material 600 with one cost sub row: 4 × 10 material, 2 h × 5 labour, markup 25%. */
    private static Runner costed() {
        // Material cost is 4 × 10 = 40 and labour is 2 × 5 = 10, so the quote cost is 50. The 25%
        // markup then gives a price of 62.5. The sub entry belongs to row 0, which is clicked
        // first.
        return open().play("""
                [{"set": "material", "row": 0, "value": 600}, {"rowClick": "billentry", "row": 0}, {"addRow": "subentry"},
                 {"set": "submaterial", "row": 0, "value": 501}, {"set": "subqty", "row": 0, "value": 4.0},
                 {"set": "submaterialprice", "row": 0, "value": 10.0}, {"set": "subworkhours", "row": 0, "value": 2.0},
                 {"set": "subworkprice", "row": 0, "value": 5.0}, {"set": "costuprate", "row": 0, "value": 25.0}]
                """);
    }

    private static String lastTip(FormView view) {
        List<FormView.Notice> notices = view.notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    private static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    /**
     * compareTo ignores scale, so "5.0" also matches 5.
     */
    private static void assertDec(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void newBillDefaults() {
        Runner r = runner("").openForm("sm_simulatequote");
        // The currency and rate table come from org 10's accounting system. The business type is
        // bill type 1's default, 21, and the line type is 21's default entry, 31. No confirmation
        // is raised while these defaults fill in.
        assertEquals(1L, pk(r.value("currency")));
        assertEquals(3L, pk(r.value("exratetable")));
        assertEquals(21L, pk(r.value("biztype")));
        assertEquals(31L, pk(r.value("linetype", 0)));
        assertTrue(r.view().confirms().isEmpty());

        r.play("{\"addRow\": \"billentry\"}");
        // A newly added row also takes default line type 31.
        assertEquals(31L, pk(r.value("linetype", 1)));
    }

    @Test
    void bindTimeSetup() {
        Runner r = open();
        // With no customer, the settlement currency falls back to base currency 1. Both tax rates
        // are active on the pinned date.
        assertEquals(1L, pk(r.value("settlecurrency")));
        assertEquals(List.of(1L, 3L), r.play("{\"f7\": \"taxrateid\", \"row\": 0}").view().f7s().get(0).candidates());

        r = runner(",\"sm_simulatequote\": [{\"id\": 1, \"billno\": \"S1\", \"closestatus\": \"B\"}]").openForm("sm_simulatequote", 1L);
        // A stored bill with close status B opens with the customer field locked.
        assertEquals(Boolean.FALSE, r.view().enabled("customer"));
    }

    @Test
    void selectorFilters() {
        Runner r = open().play("""
                [{"f7": "customer"}, {"f7": "linetype", "row": 0}, {"f7": "biztype"}, {"f7": "material", "row": 0},
                 {"f7": "linkman"}, {"set": "customer", "value": 100}, {"f7": "linkman"}, {"f7": "linkaddressf7"},
                 {"set": "material", "row": 0, "value": 600}, {"f7": "unit", "row": 0}]
                """);
        List<FormView.F7> f7s = r.view().f7s();
        assertEquals("[bizfunction like '%1%']", f7s.get(0).filters().toString());
        // The line type candidates are the types listed under business type 21. The business type
        // candidates are bill type 1's default plus its allowed types.
        assertEquals(List.of(31L, 32L), f7s.get(1).candidates());
        assertEquals(List.of(21L, 22L), f7s.get(2).candidates());
        assertFalse(f7s.get(3).cancelled());
        // The contact selector is cancelled until a customer is set. After that only contact 802
        // is offered, because 801 is invalid.
        assertTrue(f7s.get(4).cancelled());
        assertEquals(List.of(802L), f7s.get(5).candidates());
        assertEquals(List.of(901L, 902L), f7s.get(6).candidates());
        // The unit choices for material 600 are its base unit 7 and its sales unit 8.
        assertEquals(List.of(7L, 8L), f7s.get(7).candidates());

        r.play("[{\"set\": \"billtype\", \"value\": null}, {\"f7\": \"customer\"}]");
        // Without a bill type the customer selector is cancelled, and the notice asks for one.
        assertTrue(r.view().f7s().get(8).cancelled());
        assertEquals("请选择单据类型。", lastTip(r.view()));
    }

    @Test
    void businessTypeSwitchAsksFirst() {
        Runner r = open().play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"set\": \"biztype\", \"value\": 22},"
                + " {\"confirm\": \"biztype\", \"result\": \"Cancel\"}]");
        // Cancelling the confirmation restores business type 21 and leaves the row untouched.
        assertEquals(21L, pk(r.value("biztype")));
        assertEquals(600L, pk(r.value("material", 0)));

        r.play("[{\"set\": \"biztype\", \"value\": 22}, {\"confirm\": \"biztype\", \"result\": \"OK\"}]");
        assertEquals(22L, pk(r.value("biztype")));
        // Once confirmed, the entry is cleared down to one empty row with type 22's default line
        // type, 32.
        assertEquals(1, r.model().getEntryRowCount("billentry"));
        assertNull(r.value("material", 0));
        assertEquals(32L, pk(r.value("linetype", 0)));
    }

    @Test
    void lineTypeSwitchAsksFirst() {
        Runner r = open().play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"rowClick\": \"billentry\", \"row\": 0},"
                + " {\"set\": \"linetype\", \"row\": 0, \"value\": null}]");
        // Clearing the line type is reverted to 31 straight away, without asking.
        assertEquals(31L, pk(r.value("linetype", 0)));
        assertTrue(r.view().confirms().isEmpty());

        r.play("[{\"set\": \"linetype\", \"row\": 0, \"value\": 32}, {\"confirm\": \"confirm_linetype\", \"result\": \"No\"}]");
        // Answering No restores 31 and keeps the material.
        assertEquals(31L, pk(r.value("linetype", 0)));
        assertEquals(600L, pk(r.value("material", 0)));

        r.play("[{\"set\": \"linetype\", \"row\": 0, \"value\": 32}, {\"confirm\": \"confirm_linetype\", \"result\": \"Yes\"}]");
        assertEquals(32L, pk(r.value("linetype", 0)));
        // Answering Yes keeps line type 32 and clears the material and unit.
        assertNull(r.value("material", 0));
        assertNull(r.value("unit", 0));
    }

    @Test
    void customerFillsContactAddressAndSettlementCurrency() {
        Runner r = open().play("{\"set\": \"customer\", \"value\": 100}");
        // The customer brings in its valid contact 802, its first address text and its settlement
        // currency 2.
        assertEquals(802L, pk(r.value("linkman")));
        assertEquals("1 Main St", r.value("address"));
        assertEquals(2L, pk(r.value("settlecurrency")));

        r.play("[{\"set\": \"linkaddressf7\", \"value\": 902}, {\"button\": \"address\"}]");
        assertEquals("2 Side St", r.value("address"));
        // The address button opens the address selector. The address text follows the chosen
        // address 902.
        assertEquals("linkaddressf7", r.view().f7s().get(0).field());

        r.play("{\"set\": \"customer\", \"value\": null}");
        assertNull(r.value("linkman"));
        // Clearing the customer empties the contact, sets the address to an empty string and puts
        // the currency back to base currency 1. The button then asks for a customer.
        assertEquals("", r.value("address"));
        assertEquals(1L, pk(r.value("settlecurrency")));
        r.play("{\"button\": \"address\"}");
        assertEquals("请选择订货客户。", lastTip(r.view()));
    }

    @Test
    void materialChangeResetsTheRow() {
        Runner r = open().play("[{\"set\": \"customer\", \"value\": 100}, {\"set\": \"material\", \"row\": 0, \"value\": 600}]");
        assertEquals(8L, pk(r.value("unit", 0)));
        assertEquals(7L, pk(r.value("baseunit", 0)));
        assertDec("1", r.value("qty", 0));
        // The row takes sales unit BOX with quantity 1. The base quantity is 1 × 12 / 1 = 12 PCS.
        // The tax rate is master rate 1.
        assertDec("12", r.value("baseqty", 0));
        assertEquals(1L, pk(r.value("taxrateid", 0)));

        // a row that is not the current one takes the current row's line type; no master rate: the customer's
        r.play("[{\"addRow\": \"billentry\"}, {\"rowClick\": \"billentry\", \"row\": 0}, {\"set\": \"linetype\", \"row\": 1, \"value\": 32},"
                + " {\"set\": \"material\", \"row\": 1, \"value\": 601}]");
        assertEquals(31L, pk(r.value("linetype", 1)));
        // Material 501 has no master rate, so row 1 takes the customer's rate 3.
        assertEquals(3L, pk(r.value("taxrateid", 1)));
    }

    @Test
    void quotePriceFromCostMarkupAndTax() {
        Runner r = costed();
        assertDec("50", r.value("quotecost", 0));
        // The price is 50 × 1.25 = 62.5, and the price with tax is 62.5 × 1.13 = 70.625.
        assertDec("62.5", r.value("price", 0));
        assertDec("70.625", r.value("priceandtax", 0));

        r.play("{\"set\": \"taxrateid\", \"row\": 0, \"value\": 3}");
        // At 9% the price with tax is 62.5 × 1.09 = 68.125.
        assertDec("68.125", r.value("priceandtax", 0));
    }

    @Test
    void quantityAndUnitGiveTheBaseQuantity() {
        Runner r = open().play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"set\": \"qty\", \"row\": 0, \"value\": 3.0}]");
        // Three BOX at 12 PCS each give 36. Switching to the base unit PCS gives 3.
        assertDec("36", r.value("baseqty", 0));
        r.play("{\"set\": \"unit\", \"row\": 0, \"value\": 7}");
        assertDec("3", r.value("baseqty", 0));
    }

    @Test
    void settlementCurrencyChangeRecalculates() {
        Runner r = costed().play("[{\"set\": \"submaterialprice\", \"row\": 0, \"value\": 1.26}]");
        // In currency 1, with 2 decimals, the material cost is 4 × 1.26 = 5.04.
        assertDec("5.04", r.value("materialcost", 0));
        r.play("{\"set\": \"settlecurrency\", \"value\": 2}");
        assertDec("5.0", r.value("submaterialamount", 0));
        // Currency 2 has one decimal place, so 5.04 becomes 5.0 on both the sub row and the row.
        // The quote cost is 5.0 + labour 10 = 15.
        assertDec("5.0", r.value("materialcost", 0));
        assertDec("15", r.value("quotecost", 0));
    }

    @Test
    void costSubRowsAndRowTotals() {
        Runner r = costed();
        assertDec("40", r.value("materialcost", 0));
        assertDec("10", r.value("laborcost", 0));
        // The sub base quantity equals the sub quantity of 4, since material 501 uses PCS as its
        // base unit.
        assertDec("4", r.value("subbaseqty", 0));

        r.play("""
                [{"addRow": "subentry"}, {"set": "subqty", "row": 1, "value": 2.0}, {"set": "subprocessprice", "row": 1, "value": 10.0},
                 {"set": "subworkhours", "row": 1, "value": 1.0}, {"set": "submanufactureprice", "row": 1, "value": 3.0},
                 {"set": "subpieceworkprice", "row": 1, "value": 1.0}]
                """);
        assertDec("20", r.value("processcost", 0));
        assertDec("3", r.value("manufacturecost", 0));
        assertDec("2", r.value("pieceworkamount", 0));
        // Sub row 1 adds process 2 × 10 = 20, manufacture 1 × 3 = 3 and piecework 2 × 1 = 2. The
        // quote cost becomes 50 + 20 + 3 + 2 = 75.
        assertDec("75", r.value("quotecost", 0));

        r.play("{\"deleteRow\": \"subentry\", \"rows\": [1]}");
        assertDec("0", r.value("processcost", 0));
        // Deleting that sub row takes the totals back to 50 and the price back to 62.5.
        assertDec("50", r.value("quotecost", 0));
        assertDec("62.5", r.value("price", 0));
    }

    @Test
    void saveNeedsBillTypeAndOrg() {
        Runner r = open().play("{\"set\": \"org\", \"value\": null}");
        // Save is refused without an org, with a notice asking for a quote organization.
        assertFalse(r.view().clickItem("bar_save", null));
        assertEquals("请选择报价组织。", lastTip(r.view()));
        r.play("{\"set\": \"billtype\", \"value\": null}");
        // With the bill type also cleared, the bill type notice comes last.
        assertFalse(r.view().clickItem("bar_save", null));
        assertEquals("请选择单据类型。", lastTip(r.view()));
    }
}
