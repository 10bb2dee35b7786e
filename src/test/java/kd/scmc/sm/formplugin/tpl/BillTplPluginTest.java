/*
 * Drives the sales order form template through a `Runner`, checking how values are worked out and
 * kept consistent. Each case opens a form from the shared `TplData` fixtures, changes fields with
 * `set` or scripted `play` steps, and asserts on model values, the view's enabled state, confirms,
 * notices, shown forms, F7 lists and the stored data. Many steps rely on the state the earlier
 * steps left, so the assertions within a test hold only in the order written. The stored-order
 * cases use the `STORED_ORDER` template, which is filled with a bill status and extra fixture
 * JSON.
 */
package kd.scmc.sm.formplugin.tpl;

import static kd.scmc.sm.formplugin.tpl.TplData.assertDec;
import static kd.scmc.sm.formplugin.tpl.TplData.dec;
import static kd.scmc.sm.formplugin.tpl.TplData.f7;
import static kd.scmc.sm.formplugin.tpl.TplData.lastNotice;
import static kd.scmc.sm.formplugin.tpl.TplData.notices;
import static kd.scmc.sm.formplugin.tpl.TplData.pk;
import static kd.scmc.sm.formplugin.tpl.TplData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * The sales bill template (BillTplPlugin) on the sales order: defaults, row amounts, discounts,
 * whole-bill recalculation, total discount, material fill-in, business/line type switches, F7
 * filters, lots, row terminate, save check, copy and change-type reversal.
 */
class BillTplPluginTest {

    @Test
    void newBillTakesCurrencyBizTypeAndRowDefaults() {
        // Opening with no extra fixture data shows the defaults that come from the shared fixture
        // alone: currency, exchange rate table, business type 210, and for row 0 the sales org and
        // line type 1010. No confirm is raised while the form opens.
        Runner r = TplData.open("sm_salorder", null);
        assertEquals(1L, pk(r.value("currency")));
        assertEquals(1L, pk(r.value("exratetable")));
        assertEquals(210L, pk(r.value("biztype")));
        assertEquals(10L, pk(r.value("salesorg", 0)));
        assertEquals(1010L, pk(r.value("linetype", 0)));
        assertTrue(r.view().confirms().isEmpty());
        // an added row takes the same defaults; the service line type has no stock issue
        r.play("{\"addRow\": \"billentry\"}");
        assertEquals(1010L, pk(r.value("linetype", 1)));
        set(r, "biztype", 212).play("{\"confirm\": \"biztype\", \"result\": \"Yes\"}");
        assertEquals(1020L, pk(r.value("linetype", 0)));
        assertEquals(Boolean.FALSE, r.view().enabled("supplytrans", 0));
        assertEquals(Boolean.FALSE, r.value("supplytrans", 0));
    }

    @Test
    void rowAmountsFollowQtyUnitPriceAndTaxRate() {
        // The fixture row starts at qty 10 and a price with tax of 11.3 at a 13% rate, so price
        // 10, amount 100, tax 13 and a total of 113 follow.
        Runner r = TplData.orderWithRow(null);
        assertDec("10", dec(r, "price", 0));
        assertDec("100", dec(r, "amount", 0));
        assertDec("13", dec(r, "taxamount", 0));
        assertDec("113", dec(r, "amountandtax", 0));
        assertDec("113", dec(r, "totalallamount"));
        // An auxiliary unit of 12 pieces gives 10 / 12 = 0.83 rounded.
        assertDec("0.83", dec(r, "auxqty", 0));
        // 2 boxes of 12
        set(r, "auxqty", 0, 2.0);
        assertDec("24", dec(r, "qty", 0));
        assertDec("24", dec(r, "baseqty", 0));
        // Quantity 24 times 11.3 gives 271.2, and the local currency total follows at the default
        // exchange rate.
        assertDec("271.2", dec(r, "amountandtax", 0));
        assertDec("271.2", dec(r, "curtotalallamount"));
        // 24 boxes are 288 pieces
        set(r, "unit", 0, 2);
        // Switching the row unit to 2 keeps qty at 24 but converts the base quantity to 24 x 12 =
        // 288. The auxiliary quantity then equals the entered 24.
        assertDec("288", dec(r, "baseqty", 0));
        assertDec("24", dec(r, "auxqty", 0));
        // without a tax rate the price equals the price with tax
        set(r, "taxrateid", 0, null);
        assertDec("0", dec(r, "taxrate", 0));
        // With no rate, the price equals the price with tax of 11.3, so the amount stays 271.2 and
        // the bill's total tax drops to 0.
        assertDec("11.3", dec(r, "price", 0));
        assertDec("271.2", dec(r, "amount", 0));
        assertDec("0", dec(r, "totaltaxamount"));
        // a tax-exclusive price gives the price with tax
        set(r, "istax", false);
        set(r, "taxrateid", 0, 13);
        set(r, "price", 0, 20.0);
        // Once the bill is tax-exclusive, the entered price drives the row: 20 x 1.13 = 22.6, 24 x
        // 20 = 480 and 24 x 22.6 = 542.4.
        assertDec("22.6", dec(r, "priceandtax", 0));
        assertDec("480", dec(r, "amount", 0));
        assertDec("542.4", dec(r, "amountandtax", 0));
        // deleting the row clears the totals
        r.play("{\"deleteRow\": \"billentry\", \"rows\": [0]}");
        assertDec("0", dec(r, "totalallamount"));
    }

    @Test
    void discountTypesRatesAndGiftRows() {
        Runner r = TplData.orderWithRow(null);
        set(r, "discounttype", 0, "A");
        set(r, "discountrate", 0, 120.0);
        // A rate discount (type A) above 100 is reset to 0 and a range notice is shown instead.
        assertDec("0", dec(r, "discountrate", 0));
        assertTrue(lastNotice(r).contains("0\u2264"), lastNotice(r));
        set(r, "discountrate", 0, 10.0);
        // 10% of 113 is 11.3, leaving 101.7.
        assertDec("11.3", dec(r, "discountamount", 0));
        assertDec("101.7", dec(r, "amountandtax", 0));
        // unit discount: no more than the price with tax
        set(r, "discounttype", 0, "B");
        set(r, "discountrate", 0, 20.0);
        // A unit discount (type B) of 20 is cut back to 10 rather than kept.
        assertDec("10", dec(r, "discountrate", 0));
        set(r, "discountrate", 0, 1.3);
        // A unit discount of 1.3 over qty 10 gives a discount of 13, so 113 - 13 = 100.
        assertDec("13", dec(r, "discountamount", 0));
        assertDec("100", dec(r, "amountandtax", 0));
        // fixed discount: no more than qty x price with tax; the unit discount follows the amount
        set(r, "discounttype", 0, "C");
        // The notice count is taken first, so the test can show that exactly one new notice comes
        // from the refused amount.
        int before = notices(r);
        set(r, "discountamount", 0, 200.0);
        // A fixed discount (type C) of 200 exceeds 10 x 11.3 = 113, so the previous 13 is kept.
        assertDec("13", dec(r, "discountamount", 0));
        assertEquals(before + 1, notices(r));
        set(r, "discountamount", 0, 22.6);
        // For a fixed discount the unit rate is worked back from the amount: 22.6 / 10 = 2.26,
        // leaving 113 - 22.6 = 90.4.
        assertDec("2.26", dec(r, "discountrate", 0));
        assertDec("90.4", dec(r, "amountandtax", 0));
        // a gift row is fully discounted, and back to no discount when it stops being one
        set(r, "ispresent", 0, true);
        // Marking the row a gift forces a 100% rate discount, which zeroes both the row and the
        // bill total.
        assertEquals("A", r.value("discounttype", 0));
        assertDec("100", dec(r, "discountrate", 0));
        assertDec("0", dec(r, "amountandtax", 0));
        assertDec("0", dec(r, "totalallamount"));
        set(r, "ispresent", 0, false);
        // Clearing the gift flag sets the discount type to the literal "NULL" and puts back the
        // full 113.
        assertEquals("NULL", r.value("discounttype", 0));
        assertDec("113", dec(r, "amountandtax", 0));
        // a gift without a price gets no rate
        set(r, "priceandtax", 0, 0.0);
        set(r, "ispresent", 0, true);
        // With a zero price, the gift row gets no discount type and keeps a rate of 0.
        assertEquals("NULL", r.value("discounttype", 0));
        assertDec("0", dec(r, "discountrate", 0));
    }

    @Test
    void headerChangesRecalculateTheWholeBill() {
        Runner r = TplData.orderWithRow(null);
        set(r, "exchangerate", 7.0);
        // A direct quote multiplies: 113 x 7 = 791 for the row and 100 x 7 = 700 for the
        // tax-exclusive total.
        assertDec("791", dec(r, "curamountandtax", 0));
        assertDec("700", dec(r, "curtotalamount"));
        // an indirect quote divides
        set(r, "exchangetype", "B");
        // An indirect quote divides instead: 113 / 7 = 16.14.
        assertDec("16.14", dec(r, "curamountandtax", 0));
        // a unit discount above the tax-exclusive price keeps the bill tax-inclusive
        set(r, "discounttype", 0, "B");
        set(r, "discountrate", 0, 11.0);
        set(r, "istax", false);
        // A unit discount of 11 exceeds the tax-exclusive price of 10, so the switch to
        // tax-exclusive is refused. The notice names row 1 and the unit discount field.
        assertEquals(Boolean.TRUE, r.value("istax"));
        assertEquals("\u201c\u542b\u7a0e\u201d\u5207\u6362\u4e3a\u201c\u5426\u201d\u65f6\uff0c\u7269\u6599\u660e\u7ec6\u7b2c1\u884c"
                + "\u201c\u5355\u4f4d\u6298\u6263(\u7387)\u201d\u4e0d\u80fd\u5927\u4e8e\u201c\u5355\u4ef7\u201d\uff0c\u8bf7\u4fee\u6539\u3002", lastNotice(r));
        set(r, "discountrate", 0, 1.0);
        set(r, "istax", false);
        assertEquals(Boolean.FALSE, r.value("istax"));
        // With a unit discount of 1 the switch goes through: amount 10 x (10 - 1) = 90 and with
        // tax 90 x 1.13 = 101.7.
        assertDec("10", dec(r, "price", 0));
        assertDec("90", dec(r, "amount", 0));
        assertDec("101.7", dec(r, "amountandtax", 0));
        // the settlement currency rounds to one decimal
        set(r, "price", 0, 10.01);
        // 10 x (10.01 - 1) = 90.1.
        assertDec("90.1", dec(r, "amount", 0));
        set(r, "settlecurrency", 2);
        assertDec("90.1", dec(r, "amount", 0));
        // Settlement currency 2 rounds to one decimal, so 90.1 x 1.13 = 101.813 becomes 101.8. The
        // discount rate column's client precision is set to 2 at the same time.
        assertDec("101.8", dec(r, "amountandtax", 0));
        assertTrue(r.view().clientCalls().contains("billentry.setColEditorProp[discountrate, sc, 2]"));
    }

    @Test
    void totalDiscountIsSpreadThroughTheDialog() {
        Runner r = TplData.open("sm_salorder", null);
        // On a new bill with no settlement currency, the total-discount operation is cancelled
        // with a notice. Once the currency is set, a second run still refuses, with a different
        // notice.
        r.play("{\"op\": \"discountamount\"}");
        assertTrue(r.view().operations().get(0).cancelled());
        assertEquals("\u8bf7\u5f55\u5165\u7ed3\u7b97\u5e01\u3002", lastNotice(r));
        set(r, "settlecurrency", 1);
        r.play("{\"op\": \"discountamount\"}");
        assertTrue(lastNotice(r).contains("\u4e0d\u5141\u8bb8"), lastNotice(r));

        r = TplData.orderWithRow(null);
        // A second row of 20 at 11.3 adds 226, so the bill totals 113 + 226 = 339 before the
        // dialog opens.
        r.play("[{\"addRow\": \"billentry\"}, {\"set\": \"material\", \"row\": 1, \"value\": 600},"
                + "{\"set\": \"qty\", \"row\": 1, \"value\": 20.0}, {\"set\": \"priceandtax\", \"row\": 1, \"value\": 11.3},"
                + "{\"op\": \"discountamount\"}]");
        List<FormShowParameter> shown = r.view().shownForms();
        assertEquals("sm_discountamount", shown.get(0).getFormId());
        // The dialog receives the settlement currency id as a custom parameter.
        assertEquals(1L, shown.get(0).getCustomParams().get("currency"));
        // more than the bill is refused
        r.play("{\"close\": \"sm_discountamount\", \"data\": {\"discountamount\": 400.0}}");
        // 400 exceeds the bill total of 339, so no row gets a discount and a notice is shown.
        assertDec("0", dec(r, "discountamount", 0));
        assertTrue(lastNotice(r).contains("\u603b\u6298\u6263\u989d"), lastNotice(r));
        // 10 over 113 and 226: 3.33 and the rest 6.67
        r.play("[{\"op\": \"discountamount\"}, {\"close\": \"sm_discountamount\", \"data\": {\"discountamount\": 10.0}}]");
        assertEquals("C", r.value("discounttype", 0));
        // The 10 is shared in proportion to each row's amount, with the last row taking the rest:
        // 10 x 113 / 339 = 3.33, then 10 - 3.33 = 6.67. The rows become fixed discounts, and the
        // bill total drops to 339 - 10 = 329.
        assertDec("3.33", dec(r, "discountamount", 0));
        assertDec("6.67", dec(r, "discountamount", 1));
        assertDec("109.67", dec(r, "amountandtax", 0));
        assertDec("329", dec(r, "totalallamount"));
    }

    @Test
    void materialFillsTheRowAndCopiesTheLineType() {
        // The extra inventory record turns on lot control for material 500 in org 10, which is
        // what enables the lot field on the row.
        Runner r = TplData.orderWithRow("{\"bd_materialinventoryinfo\": [{\"id\": 1, \"masterid\": {\"entity\": \"bd_material\", \"id\": 500},"
                + " \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"enablelot\": true, \"status\": \"C\", \"enable\": \"1\"}]}");
        assertEquals("Widget", r.value("materialname", 0));
        assertEquals(500L, pk(r.value("materialmasterid", 0)));
        assertEquals(1L, pk(r.value("baseunit", 0)));
        assertEquals(2L, pk(r.value("auxunit", 0)));
        assertEquals(13L, pk(r.value("taxrateid", 0)));
        assertEquals(Boolean.TRUE, r.view().enabled("lot", 0));
        // a blank name is put back
        set(r, "materialname", 0, " ");
        assertEquals("Widget", r.value("materialname", 0));
        // a new material clears quantities and prices; the service material has no lots
        r.play("{\"addRow\": \"billentry\"}");
        set(r, "linetype", 1, 1020);
        // Answering No leaves row 1 on its earlier line type. The row click then makes row 1 the
        // current row before row 0's material is changed.
        r.play("{\"confirm\": \"confirm_linetype\", \"result\": \"No\"}");
        r.play("{\"rowClick\": \"billentry\", \"row\": 1}");
        set(r, "material", 0, 601);
        assertDec("0", dec(r, "qty", 0));
        assertDec("0", dec(r, "priceandtax", 0));
        assertNull(r.value("taxrateid", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("lot", 0));
        assertEquals(1010L, pk(r.value("linetype", 0)));
        assertDec("0", dec(r, "totalallamount"));
    }

    @Test
    void businessTypeAndBillTypeSwitch() {
        Runner r = TplData.orderWithRow(null);
        set(r, "biztype", 212);
        assertEquals("biztype", r.view().confirms().get(0).callBackId());
        // Cancelling the business type confirm puts back type 210 and leaves the row material
        // untouched.
        r.play("{\"confirm\": \"biztype\", \"result\": \"Cancel\"}");
        assertEquals(210L, pk(r.value("biztype")));
        assertEquals(600L, pk(r.value("material", 0)));
        set(r, "biztype", 212).play("{\"confirm\": \"biztype\", \"result\": \"Yes\"}");
        // Answering Yes clears the rows down to one blank row with line type 1020 and a zero
        // total.
        assertEquals(1, r.model().getEntryRowCount("billentry"));
        assertNull(r.value("material", 0));
        assertEquals(1020L, pk(r.value("linetype", 0)));
        assertDec("0", dec(r, "totalallamount"));
        // a bill type without parameters clears the business type silently and rebuilds the rows
        r.play("{\"addRow\": \"billentry\"}");
        set(r, "billtype", 2);
        // Both confirms come from the earlier business type changes, so the bill type switch asked
        // nothing. It reset the type to 210 and cut the rows back to one.
        assertEquals(2, r.view().confirms().size());
        assertEquals(210L, pk(r.value("biztype")));
        assertEquals(1, r.model().getEntryRowCount("billentry"));

        // two bills asking at once keep their own owners
        FormView first = r.view();
        // The owner type is read from the first form before a second form opens. The test then
        // checks that answering the first form's confirm restores this value rather than one
        // belonging to the other form.
        Object owner = first.getModel().getValue("ownertype", 0);
        assertNotNull(owner);
        set(r, "biztype", 212);
        set(r.openForm("sm_salorder"), "biztype", 212).play("{\"confirm\": \"biztype\", \"result\": \"Cancel\"}");
        first.answerConfirm("biztype", MessageBoxResult.Cancel);
        assertEquals(owner, first.getModel().getValue("ownertype", 0));
    }

    @Test
    void lineTypeSwitchAsksBeforeClearingTheMaterial() {
        Runner r = TplData.orderWithRow(null);
        set(r, "linetype", 0, 1020);
        // The confirm carries the row index as its custom value.
        assertEquals("0", r.view().confirms().get(0).customValue());
        r.play("{\"confirm\": \"confirm_linetype\", \"result\": \"No\"}");
        // No keeps the old line type and the material.
        assertEquals(1010L, pk(r.value("linetype", 0)));
        assertEquals(600L, pk(r.value("material", 0)));
        set(r, "linetype", 0, 1020).play("{\"confirm\": \"confirm_linetype\", \"result\": \"Yes\"}");
        assertNull(r.value("material", 0));
        assertEquals(Boolean.FALSE, r.value("supplytrans", 0));
        // a line type cannot be cleared
        set(r, "linetype", 0, null);
        // Setting the line type to null is undone, and the previous 1020 is kept.
        assertEquals(1020L, pk(r.value("linetype", 0)));
        // rows from a source bill keep their material
        set(r, "material", 0, 600);
        set(r, "srcbillid", 0, 77L);
        set(r, "linetype", 0, 1010);
        // The count stays at the two confirms raised earlier, so a row with a source bill switches
        // without asking and keeps its material.
        assertEquals(2, r.view().confirms().size());
        assertEquals(600L, pk(r.value("material", 0)));
        assertEquals(Boolean.TRUE, r.view().enabled("supplytrans", 0));
    }

    @Test
    void f7FiltersFollowBillTypeBizTypeLineTypeAndDate() {
        Runner r = TplData.orderWithRow(null);
        // `f7` lists the ids offered by a lookup, with -1 meaning a header field. It returns
        // "cancelled" when the lookup is refused.
        assertEquals("[210, 212]", f7(r, "biztype", -1));
        assertEquals("[1010, 1020]", f7(r, "linetype", 0));
        assertEquals("[600]", f7(r, "material", 0));
        assertEquals("[1, 2]", f7(r, "unit", 0));
        assertEquals("[700]", f7(r, "materialversion", 0));
        assertEquals("[300]", f7(r, "lot", 0));
        // only the rates valid on the business date
        set(r, "bizdate", "2026-03-01");
        // The later business date leaves only rate 13. The earlier date adds rate 6, and no date
        // applies no date filter at all.
        assertEquals("[13]", f7(r, "taxrateid", 0));
        set(r, "bizdate", "2025-06-01");
        assertEquals("[13, 6]", f7(r, "taxrateid", 0));
        set(r, "bizdate", null);
        assertEquals("[13, 6]", f7(r, "taxrateid", 0));
        set(r, "linetype", 0, 1020).play("{\"confirm\": \"confirm_linetype\", \"result\": \"Yes\"}");
        // After the line type switch the material list changes, so the line type filters
        // materials.
        assertEquals("[601]", f7(r, "material", 0));
        set(r, "biztype", null);
        // Clearing the business type, then the org, refuses the material lookup.
        assertEquals("cancelled", f7(r, "material", 0));
        set(r, "org", null);
        assertEquals("cancelled", f7(r, "material", 0));
        set(r, "billtype", null);
        // Without a bill type, even a header lookup is refused, with a notice about it.
        assertEquals("cancelled", f7(r, "dept", -1));
        assertTrue(lastNotice(r).contains("\u5355\u636e\u7c7b\u578b"), lastNotice(r));
    }

    @Test
    void lotAndWarehouseHandling() {
        // The lot master file parameter is on here, which makes the lot button open a lot lookup.
        Runner r = TplData.orderWithRow("{\"sm_appparameter\": [{\"id\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"uselotmainfile\": true}]}");
        set(r, "lot", 0, 300);
        // Choosing a lot fills its number. Typing a different number clears the lot link.
        assertEquals("L001", r.value("lotnumber", 0));
        set(r, "lotnumber", 0, "X9");
        assertNull(r.value("lot", 0));
        set(r, "warehouse", 0, 400);
        assertEquals("[401]", f7(r, "location", 0));
        set(r, "location", 0, 401);
        set(r, "warehouse", 0, null);
        // The location list depends on the warehouse, so clearing the warehouse also clears the
        // location.
        assertNull(r.value("location", 0));
        r.play("{\"button\": \"lotnumber\"}");
        assertEquals("lot", r.view().f7s().get(r.view().f7s().size() - 1).field());

        r = TplData.orderWithRow(null);
        r.play("{\"button\": \"lotnumber\"}");
        // With the parameter off, the lot button opens no lookup and shows a notice instead.
        assertTrue(r.view().f7s().isEmpty());
        assertTrue(lastNotice(r).contains("\u6279\u53f7\u4e3b\u6863"), lastNotice(r));
    }

    /**
     * Stored order 900 with two rows. Row 901 is open, and row 902 is row-closed (B). The first
     * placeholder is the bill status and the second appends more fixture entries after the order
     * list.
     */
    private static final String STORED_ORDER = "{\"sm_salorder\": [{\"id\": 900, \"billno\": \"SO900\", \"billstatus\": \"%s\","
            + " \"closestatus\": \"A\", \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"billtype\": {\"entity\": \"bos_billtype\", \"id\": 1},"
            + " \"istax\": true, \"operator\": {\"entity\": \"bd_operator\", \"id\": 50},"
            + " \"billentry\": [{\"id\": 901, \"seq\": 1, \"material\": {\"entity\": \"bd_materialsalinfo\", \"id\": 600}, \"qty\": 2.0,"
            + "   \"amountandtax\": 20.0, \"curamountandtax\": 20.0, \"rowclosestatus\": \"A\", \"rowterminatestatus\": \"A\"},"
            + "  {\"id\": 902, \"seq\": 2, \"material\": {\"entity\": \"bd_materialsalinfo\", \"id\": 600}, \"qty\": 1.0,"
            + "   \"amountandtax\": 10.0, \"curamountandtax\": 10.0, \"rowclosestatus\": \"B\", \"rowterminatestatus\": \"A\"}]}]%s}";

    @Test
    void rowTerminateAndUnterminateSaveAndLog() {
        // Status C opens an audited bill. Both rows are selected before the terminate click.
        Runner r = TplData.runner(String.format(STORED_ORDER, "C", "")).openForm("sm_salorder", 900L);
        r.play("[{\"rowClick\": \"billentry\", \"rows\": [0, 1]}, {\"click\": \"rowterminate\", \"toolbar\": \"tbmainentry\"}]");
        // Only the open row is terminated, and the change is saved straight to the store, leaving
        // the model unchanged.
        assertEquals("B", r.value("rowterminatestatus", 0));
        assertEquals("A", r.value("rowterminatestatus", 1));
        DynamicObject stored = Store.get("sm_salorder", 900L);
        assertEquals("B", stored.getDynamicObjectCollection("billentry").get(0).getString("rowterminatestatus"));
        assertFalse(r.model().isDataChanged());
        List<AppLogInfo> logs = LogServiceHelper.logs();
        // The latest log entry is tied to the sales order, org 10 and bill number SO900.
        AppLogInfo log = logs.get(logs.size() - 1);
        assertEquals("sm_salorder", log.getBizObjID());
        assertEquals(10L, log.getOrgID());
        assertTrue(log.getOpDescription().contains("SO900"), log.getOpDescription());
        // nothing left to terminate: a tip, and a failure log entry all the same
        int logged = logs.size();
        // A second terminate with nothing left to do still adds exactly one log entry, described
        // as a failure, and shows a tip.
        r.play("{\"click\": \"rowterminate\", \"toolbar\": \"tbmainentry\"}");
        assertEquals(logged + 1, LogServiceHelper.logs().size());
        assertTrue(logs.get(logged).getOpDescription().endsWith("\u5931\u8d25\u3002"), logs.get(logged).getOpDescription());
        assertEquals("\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u9700\u8981\u7ec8\u6b62\u7684\u884c\u3002", lastNotice(r));
        // no permission to unterminate
        r.play("{\"click\": \"rowunterminate\", \"toolbar\": \"tbmainentry\"}");
        // Unterminate is refused for lack of permission, and the row stays terminated.
        assertEquals("B", r.value("rowterminatestatus", 0));
        assertTrue(lastNotice(r).contains("\u6743\u9650"), lastNotice(r));

        // the bill must be audited, and rows selected
        r = TplData.runner(String.format(STORED_ORDER, "B", "")).openForm("sm_salorder", 900L);
        r.play("[{\"rowClick\": \"billentry\", \"rows\": [0]}, {\"click\": \"rowterminate\", \"toolbar\": \"tbmainentry\"}]");
        // Status B is not audited, so nothing is terminated.
        assertEquals("A", r.value("rowterminatestatus", 0));
        // a bill deleted meanwhile
        Store.remove("sm_salorder", 900L);
        // After the stored bill is removed, terminate gives a notice instead of acting.
        r.play("{\"click\": \"rowterminate\", \"toolbar\": \"tbmainentry\"}");
        assertTrue(lastNotice(r).contains("\u5220\u9664"), lastNotice(r));
    }

    @Test
    void businessClosedBillIsLockedUntilOpenedAgain() {
        // Turning the closestatus to B is the only change from the audited template.
        String closed = String.format(STORED_ORDER, "C", "").replace("\"closestatus\": \"A\"", "\"closestatus\": \"B\"");
        Runner r = TplData.runner(closed).openForm("sm_salorder", 900L);
        assertEquals("Widget", r.value("materialname", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("bizdate"));
        assertEquals(Boolean.FALSE, r.view().enabled("billentry"));
        assertEquals(Boolean.FALSE, r.view().enabled("amountandtax", -1));
        // Resetting the status before running the open operation unlocks the header and the entry
        // again.
        r.model().setValue("closestatus", "A");
        r.play("{\"op\": \"bizunclose\"}");
        assertEquals(Boolean.TRUE, r.view().enabled("bizdate"));
        assertEquals(Boolean.TRUE, r.view().enabled("billentry"));
    }

    @Test
    void saveNeedsBillTypeAndOrg() {
        Runner r = TplData.open("sm_salorder", null);
        set(r, "org", null);
        // Clicking save returns false while the sales org is missing, and then again while the
        // bill type is missing, each with its own notice.
        assertFalse(r.view().clickItem("bar_save", null));
        assertTrue(lastNotice(r).contains("\u9500\u552e\u7ec4\u7ec7"), lastNotice(r));
        set(r, "billtype", null);
        assertFalse(r.view().clickItem("bar_save", null));
        assertTrue(lastNotice(r).contains("\u5355\u636e\u7c7b\u578b"), lastNotice(r));
    }

    @Test
    void copyDropsAnInvalidSalespersonAndResumsLocalTotals() {
        String invalid = ",\"bd_operator\": [{\"id\": 50, \"operatorid\": {\"entity\": \"bos_user\", \"id\": 1}, \"operatorgrpid\": 40, \"invalid\": true}]";
        // Copying takes salesperson 50 off the bill because the extra fixture row marks it
        // invalid. The local total is summed again from the rows: 20 + 10 = 30.
        Runner r = TplData.runner(String.format(STORED_ORDER, "C", invalid)).openCopy("sm_salorder", 900L);
        assertNull(r.value("operator"));
        assertDec("30", dec(r, "curtotalallamount"));
        // Without the invalid row, the copy keeps salesperson 50.
        r = TplData.runner(String.format(STORED_ORDER, "C", "")).openCopy("sm_salorder", 900L);
        assertEquals(50L, pk(r.value("operator")));
    }

    @Test
    void cancellingAChangedRowTakesItsAmountsOffTheTotals() {
        Runner r = TplData.orderWithRow(null);
        set(r, "entrychangetype", 0, "A");
        set(r, "entrychangetype", 0, "B");
        // Change type B takes the row's amounts out of the bill totals, and switching back to A
        // adds 113 and tax 13 back.
        assertDec("0", dec(r, "totalallamount"));
        assertDec("0", dec(r, "curtotalamount"));
        set(r, "entrychangetype", 0, "A");
        assertDec("113", dec(r, "totalallamount"));
        assertDec("13", dec(r, "totaltaxamount"));
    }
}
