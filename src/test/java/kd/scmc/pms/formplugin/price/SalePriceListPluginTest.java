/*
 * Works the sales price list form as a user would, either on stored price list 9001 or on a new
 * bill. The stored list has customer 601 and two price rows. Row 0 is material 301 at 13% with
 * stair bands 0–10 at 100 and 10–20 at 90, floor 80 and ceiling 120. Row 1 is material 302 at 9%.
 * Tests play JSON steps and read back values, picker candidates, control states, notices and the
 * page cache. These checks cover the pickers, price and tax arithmetic, stair pricing rules,
 * apply-mode switches, adjustment from selected rows, and lot enabling.
 */
package kd.scmc.pms.formplugin.price;

import static kd.scmc.pms.formplugin.PmsData.ADJUST_BILL;
import static kd.scmc.pms.formplugin.PmsData.PRICE_LIST;
import static kd.scmc.pms.formplugin.PmsData.lastNotice;
import static kd.scmc.pms.formplugin.PmsData.num;
import static kd.scmc.pms.formplugin.PmsData.pk;
import static kd.scmc.pms.formplugin.PmsData.runner;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/**
 * The sales price list form (sm_salepricelist) as a user works it.
 */
class SalePriceListPluginTest {

    /**
     * The adjustment bill data is loaded too, so the row link and the adjust operation have bill
     * 8001 to refer to.
     */
    private static Runner priceList() {
        return runner(PRICE_LIST, ADJUST_BILL).openForm("sm_salepricelist", 9001L);
    }

    private static BillShowParameter lastShown(Runner r) {
        List<?> shown = r.view().shownForms();
        return (BillShowParameter) shown.get(shown.size() - 1);
    }

    /**
     * Opens the picker of a field on an entry row; the batch tests pass -1 to open a header
     * field's picker.
     */
    private static FormView.F7 f7(Runner r, String field, int row) {
        return r.view().openF7(field, row);
    }

    @Test
    void adjustmentBillOpensFromTheRowLink() {
        Runner r = priceList().play("{\"link\": \"adjustbillno\", \"row\": 0}");
        BillShowParameter shown = lastShown(r);
        assertEquals("sm_salepriceadjust", shown.getFormId());
        // Row 0's adjustbillid 8001 is the bill opened, view-only, in a new main tab.
        assertEquals(8001L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void pickersNeedAnOrgAndOfferOnlyAllowedUnitsAndTaxRates() {
        Runner r = runner().openForm("sm_salepricelist").play("[{\"addRow\": \"priceentryentity\"}, {\"set\": \"org\", \"value\": null}]");
        // With the org cleared, the unit picker is cancelled with a notice.
        assertTrue(f7(r, "unit", 0).cancelled());
        assertEquals("请选择销售组织。", lastNotice(r.view()));

        r.play("{\"set\": \"org\", \"value\": 10}");
        // With the org set but no material yet, the unit picker is still refused.
        assertTrue(f7(r, "unit", 0).cancelled());
        assertEquals("请选择物料编码。", lastNotice(r.view()));

        r.play("{\"set\": \"material\", \"row\": 0, \"value\": 301}");
        assertEquals(List.of(501L, 502L), f7(r, "unit", 0).candidates());
        // 33 is disabled and 34 expired
        assertEquals(List.of(31L, 32L), f7(r, "taxrateid", 0).candidates());
        // The material picker closes back under the action id "changematerial", the id the
        // multi-pick test closes with.
        assertEquals("changematerial", f7(r, "material", 0).parameter().getCloseCallBack().getActionId());
        assertFalse(f7(r, "customer", 0).cancelled());
    }

    @Test
    void noUsableTaxRateOffersNoneAndLeavesTheFormWorking() {
        // Replaces the tax rates with a single disabled one, so no rate is usable.
        Runner r = runner("\"bd_taxrate\": [{\"id\": 33, \"masterid\": 33, \"taxrate\": 17.0, \"enable\": \"0\", \"status\": \"C\"}]")
            .openForm("sm_salepricelist").play("{\"addRow\": \"priceentryentity\"}");
        assertEquals(List.of(), f7(r, "taxrateid", 0).candidates());

        r.play("[{\"set\": \"material\", \"row\": 0, \"value\": 301}, {\"set\": \"price\", \"row\": 0, \"value\": 10.0}]");
        assertEquals(502L, pk(r.value("unit", 0)));
        assertNull(r.value("taxrateid", 0));
        // No tax rate is set, so the rate counts as 0 and the tax-inclusive price equals the price
        // of 10.
        assertEquals("10", num(r.value("priceandtax", 0)));
    }

    @Test
    void newManualBillTakesTheOrgCurrency() {
        Runner r = runner().openForm("sm_salepricelist");
        assertEquals(1L, pk(r.value("currency")));
    }

    @Test
    void adjustNeedsSelectedRows() {
        // With no price row selected, the adjust operation is cancelled and a notice asks for
        // rows.
        Runner r = priceList().play("{\"op\": \"adjust\"}");
        assertTrue(r.view().operations().get(0).cancelled());
        assertEquals("请勾选需要调价的价格明细。", lastNotice(r.view()));
    }

    @Test
    void adjustMakesANewBillOfTheSelectedRowsAndOpensIt() {
        Runner r = priceList().play("[{\"rowClick\": \"priceentryentity\", \"rows\": [1]}, {\"op\": \"adjust\"}]");
        assertEquals("sm_salepriceadjust", lastShown(r).getFormId());
        // Opens the new bill by the key of the form that was shown, to read what adjust stored.
        r.openForm("sm_salepriceadjust", lastShown(r).getPkId());
        assertEquals("A", r.value("billstatus"));
        assertEquals(9001L, pk(r.value("salepricelist")));
        // Customer 601 is copied from the list. Only selected row 1 (material 302, 54.5
        // tax-inclusive) becomes a price row, flagged B.
        assertEquals(601L, pk(r.value("customer", 0)));
        assertEquals(1, r.model().getEntryRowCount("priceentryentity"));
        assertEquals(302L, pk(r.value("material", 0)));
        assertEquals("54.5", num(r.value("adjpriceandtax", 0)));
        assertEquals("B", r.value("adjustflag", 0));
    }

    @Test
    void bindingLaysOutByModesAndCachesTaxRates() {
        Runner r = priceList();
        FormView view = r.view();
        assertTrue(view.mustInput("material"));
        assertFalse(view.visible("materialgroup"));
        assertTrue(view.visible("customer"));
        assertFalse(view.visible("customergroup"));
        assertTrue(view.mustInput("price"));
        assertFalse(view.mustInput("priceandtax"));
        // Usable tax rates 31 and 32 are cached joined by an underscore and JSON-encoded.
        assertEquals("\"31_32\"", view.getPageCache().get("taxrate_filter"));
        assertEquals("2099-12-31", new SimpleDateFormat("yyyy-MM-dd").format(((DateEdit) view.getControl("expirydate")).getMaxDate()));

        r.play("{\"set\": \"istax\", \"value\": true}");
        // Switching to tax-inclusive moves the required input from price to priceandtax.
        assertTrue(view.mustInput("priceandtax"));
        assertFalse(view.mustInput("price"));
    }

    @Test
    void stairToolsFollowTheClickedRow() {
        Runner r = priceList();
        // The stair tools stay disabled until a price row is clicked. Row 0 uses stair prices,
        // which enables adding stair rows; row 1 does not, which disables deleting them.
        assertFalse(r.view().enabled("staircheck"));
        r.play("{\"rowClick\": \"priceentryentity\", \"row\": 0}");
        assertTrue(r.view().enabled("stairaddrow"));
        r.play("{\"rowClick\": \"priceentryentity\", \"row\": 1}");
        assertFalse(r.view().enabled("stairdeletrow"));
        // After a price row is added from the entry toolbar, the stair check is disabled again.
        r.play("[{\"rowClick\": \"priceentryentity\", \"row\": 0}, {\"click\": \"bar_addrow\", \"toolbar\": \"tb_entry\"}]");
        assertFalse(r.view().enabled("staircheck"));
    }

    @Test
    void newStairRowTakesTheUnitAndThePreviousEnd() {
        Runner r = priceList().play("[{\"rowClick\": \"priceentryentity\", \"row\": 0}, {\"addRow\": \"salstairprice\"}]");
        assertEquals(502L, pk(r.value("unitid", 2)));
        // The new stair row is index 2. It takes the price row's unit 502 and starts at 20, the
        // end of the band before it.
        assertEquals("20", num(r.value("stairqtystart", 2)));
    }

    @Test
    void stairCheckFindsEachFault() {
        Runner r = priceList().play("[{\"rowClick\": \"priceentryentity\", \"row\": 0}, {\"click\": \"staircheck\", \"toolbar\": \"stairtoolbarap\"}]");
        // The stored bands 0–10 and 10–20, priced 100 and 90 within 80–120, pass the check.
        assertEquals("success: 未发现错误。", r.view().notifications().get(0).toString());

        // Each fault is a field, a stair row, a value and the expected error. Row 0 starting at 5
        // breaks the rule that the first band starts at 0. Row 1 starting at 12 no longer meets
        // the previous end of 10. Row 1 ending at 10 does not exceed its start of 10. A price of
        // 70 is under the floor of 80.
        String[][] faults = {
            {"stairqtystart", "0", "5.0", "首行阶梯数量起始值必须为0。"},
            {"stairqtystart", "1", "12.0", "阶梯数量起始值必须等于上一行的截止值。"},
            {"stairqtyend", "1", "10.0", "阶梯数量截止值必须大于起始值。"},
            {"stairprice", "1", "70.0", "阶梯价格必须在最低价与最高价之间。"}};
        for (String[] fault : faults) {
            // A fresh form for each fault keeps the faults from piling up on one bill.
            Runner f = priceList().play("{\"rowClick\": \"priceentryentity\", \"row\": 0}");
            f.play("[{\"set\": \"" + fault[0] + "\", \"row\": " + fault[1] + ", \"value\": " + fault[2] + "},"
                + " {\"click\": \"staircheck\", \"toolbar\": \"stairtoolbarap\"}]");
            assertEquals("error: " + fault[3], f.view().notifications().get(0).toString());
        }

        r.play("[{\"rowClick\": \"priceentryentity\", \"row\": 1}, {\"click\": \"staircheck\", \"toolbar\": \"stairtoolbarap\"}]");
        // Row 1 has no stair rows, so the check needs at least two and reports that.
        assertEquals("阶梯价格分录至少需2行数据。", lastNotice(r.view()));
    }

    @Test
    void stairPricingTurnsOnAndOffPerRowAndOnTheHeader() {
        Runner r = runner().openForm("sm_salepricelist").play("[{\"set\": \"pricelisttype\", \"value\": 701}, {\"addRow\": \"priceentryentity\"},"
            + " {\"set\": \"isstairprice\", \"row\": 0, \"value\": true}]");
        // Turning stair pricing on for a row under type 701 sets the header flag and adds one
        // stair row, which enables the check.
        assertEquals(Boolean.TRUE, r.value("isstair"));
        assertEquals(1, r.model().getEntryRowCount("salstairprice"));
        assertTrue(r.view().enabled("staircheck"));

        r.play("{\"set\": \"isstair\", \"value\": false}");
        // The header flag cannot be turned off while any row still uses stair prices; it stays
        // true.
        assertEquals("所有行均不维护阶梯价格时，允许修改为否。", lastNotice(r.view()));
        assertEquals(Boolean.TRUE, r.value("isstair"));

        r.play("[{\"set\": \"isstairprice\", \"row\": 0, \"value\": false}, {\"confirm\": \"isstairprice\", \"result\": \"No\"}]");
        // Answering No keeps the row's stair flag and its stair row.
        assertEquals(Boolean.TRUE, r.value("isstairprice", 0));
        assertEquals(1, r.model().getEntryRowCount("salstairprice"));

        r.play("[{\"set\": \"isstairprice\", \"row\": 0, \"value\": false}, {\"confirm\": \"isstairprice\", \"result\": \"Yes\"},"
            + " {\"set\": \"isstair\", \"value\": false}, {\"set\": \"pricelisttype\", \"value\": 702}]");
        // Answering Yes removes the stair rows. Only then does the header accept false, and type
        // 702 leaves the check disabled.
        assertEquals(0, r.model().getEntryRowCount("salstairprice"));
        assertEquals(Boolean.FALSE, r.value("isstair"));
        assertFalse(r.view().enabled("staircheck"));
    }

    @Test
    void switchingTheApplyModesAsksBeforeClearingRows() {
        Runner r = runner().openForm("sm_salepricelist").play("{\"set\": \"applycustomer\", \"value\": \"B\"}");
        // Switching to customer mode B adds one empty customer row.
        assertEquals(1, r.model().getEntryRowCount("customerentryentity"));
        assertTrue(r.view().visible("customer"));

        r.play("[{\"set\": \"customer\", \"row\": 0, \"value\": 601}, {\"set\": \"applycustomer\", \"value\": \"C\"},"
            + " {\"confirm\": \"switchApplyCustomer\", \"result\": \"No\"}]");
        // Answering No restores mode B and keeps customer 601.
        assertEquals("B", r.value("applycustomer"));
        assertEquals(601L, pk(r.value("customer", 0)));

        r.play("[{\"set\": \"applycustomer\", \"value\": \"C\"}, {\"confirm\": \"switchApplyCustomer\", \"result\": \"Yes\"}]");
        assertEquals("C", r.value("applycustomer"));
        // Answering Yes switches to C, clears the customer and shows the customer group column.
        assertNull(r.value("customer", 0));
        assertTrue(r.view().visible("customergroup"));

        r.play("[{\"addRow\": \"priceentryentity\"}, {\"set\": \"material\", \"row\": 0, \"value\": 301},"
            + " {\"set\": \"applymaterial\", \"value\": \"B\"}, {\"confirm\": \"switchApplyMaterial\", \"result\": \"Yes\"}]");
        // Switching the material mode keeps the price row but clears its material. It hides the
        // material column and makes the material group required.
        assertEquals(1, r.model().getEntryRowCount("priceentryentity"));
        assertNull(r.value("material", 0));
        assertFalse(r.view().visible("material"));
        assertTrue(r.view().mustInput("materialgroup"));
    }

    @Test
    void priceRowIsFilledFromTheMaterialOrReset() {
        Runner r = runner().openForm("sm_salepricelist").play("[{\"addRow\": \"priceentryentity\"}, {\"set\": \"material\", \"row\": 0, \"value\": 301},"
            + " {\"set\": \"price\", \"row\": 0, \"value\": 10.0}]");
        // Material 301 fills base unit 501, unit 502, unit quantity 1, tax rate 31 at 13%, and
        // enables lots.
        assertEquals(501L, pk(r.value("baseunit", 0)));
        assertEquals(502L, pk(r.value("unit", 0)));
        assertEquals("1", num(r.value("unitpriceqty", 0)));
        assertEquals(31L, pk(r.value("taxrateid", 0)));
        assertEquals("13", num(r.value("taxrate", 0)));
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0));

        // M2's own tax rate is disabled: no tax rate unless the customers share one allowed rate
        r.play("{\"set\": \"material\", \"row\": 0, \"value\": 302}");
        // Changing to 302 resets the price to 0, clears the tax rate and disables lots.
        assertEquals("0", num(r.value("price", 0)));
        assertNull(r.value("taxrateid", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("lotnumber", 0));
        r.play("[{\"set\": \"applycustomer\", \"value\": \"B\"}, {\"set\": \"customer\", \"row\": 0, \"value\": 601},"
            + " {\"set\": \"material\", \"row\": 0, \"value\": 301}, {\"set\": \"material\", \"row\": 0, \"value\": 302}]");
        // With customer 601 as the only customer, its allowed rate 32 is taken for 302.
        assertEquals(32L, pk(r.value("taxrateid", 0)));

        r.play("[{\"set\": \"price\", \"row\": 0, \"value\": 10.0}, {\"set\": \"materialgroup\", \"row\": 0, \"value\": 801}]");
        // Setting a material group resets the price to 0 and clears the tax rate.
        assertEquals("0", num(r.value("price", 0)));
        assertNull(r.value("taxrateid", 0));
    }

    @Test
    void pickedMaterialsFillConsecutiveRows() {
        // The same outcome is expected whether the bosentryserverfiltersort parameter is false or
        // true.
        for (boolean append : new boolean[] {false, true}) {
            Runner r = runner("\"bos_billparameter\": [{\"id\": 1, \"formid\": \"sm_salepricelist\", \"key\": \"bosentryserverfiltersort\", \"value\": "
                + append + "}]").openForm("sm_salepricelist");
            r.play("[{\"addRow\": \"priceentryentity\", \"count\": 2}, {\"rowClick\": \"priceentryentity\", \"row\": 0},"
                + " {\"f7\": \"material\", \"row\": 0}, {\"close\": \"changematerial\", \"rows\": [301, 302]}]");
            // The two picks fill rows 0 and 1 from the clicked row, and the third row stays empty.
            // Row 1 takes 302's unit 501, and row 0 enables lots.
            assertEquals(3, r.model().getEntryRowCount("priceentryentity"));
            assertEquals(301L, pk(r.value("material", 0)));
            assertEquals(302L, pk(r.value("material", 1)));
            assertEquals(501L, pk(r.value("unit", 1)));
            assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0));
            assertNull(r.value("material", 2));
        }
    }

    @Test
    void pricesFollowEachOtherByTheTaxRate() {
        Runner r = runner().openForm("sm_salepricelist").play("[{\"addRow\": \"priceentryentity\"}, {\"set\": \"material\", \"row\": 0, \"value\": 301},"
            + " {\"set\": \"price\", \"row\": 0, \"value\": 100.0}]");
        // 100 at 13% gives 113.
        assertEquals("113", num(r.value("priceandtax", 0)));

        r.play("[{\"set\": \"istax\", \"value\": true}, {\"set\": \"priceandtax\", \"row\": 0, \"value\": 218.0},"
            + " {\"set\": \"taxrateid\", \"row\": 0, \"value\": 32}]");
        assertEquals("9", num(r.value("taxrate", 0)));
        // Tax-inclusive 218 at rate 32 (9%) gives 218 / 1.09 = 200.
        assertEquals("200", num(r.value("price", 0)));

        r.play("{\"set\": \"taxrateid\", \"row\": 0, \"value\": null}");
        // Clearing the rate makes it 0, so the price equals 218.
        assertEquals("218", num(r.value("price", 0)));

        // a paste gives each row its own rate
        r.play("[{\"addRow\": \"priceentryentity\"}, {\"set\": \"material\", \"row\": 1, \"value\": 301},"
            + " {\"set\": \"taxrateid\", \"rows\": [0, 1], \"value\": [31, 32]}]");
        assertEquals("13", num(r.value("taxrate", 0)));
        assertEquals("9", num(r.value("taxrate", 1)));
    }

    @Test
    void stairUnitsFollowTheSalesUnit() {
        Runner r = priceList().play("[{\"rowClick\": \"priceentryentity\", \"row\": 0}, {\"set\": \"unit\", \"row\": 0, \"value\": 501}]");
        // Changing the sales unit copies 501 to both stair rows, and clearing it clears them.
        assertEquals(501L, pk(r.value("unitid", 0)));
        assertEquals(501L, pk(r.value("unitid", 1)));
        r.play("{\"set\": \"unit\", \"row\": 0, \"value\": null}");
        assertNull(r.value("unitid", 1));
    }

    @Test
    void lotNumberIsEditableWhereTheMaterialKeepsLots() {
        // M1 keeps lots in stock org 20 of sales org 10; M2's only record is not audited
        Runner r = priceList().play("{\"addRow\": \"priceentryentity\"}");
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("lotnumber", 1));
        assertEquals(Boolean.FALSE, r.view().enabled("lotnumber", 2));
        // Row 0 allows lots; row 1 and the new row 2 do not. The lot results are cached as a JSON
        // map of string keys to booleans.
        assertEquals("{\"201-10\":true,\"202-10\":false}", r.view().getPageCache().get("enable_lot"));
    }
}
