/*
 * Tests amount entry on sales orders: with inputamount on, the tax-inclusive total is typed in and
 * the price, net amount and discount are derived back from it. Header changes, discounts and
 * currency switches then keep the entered total. TplData helpers build an order with one 10 × 11.3
 * row, set fields through change events and read decimals; the tests assert column states, derived
 * values, notices and whether operations were cancelled. The file also covers the confirm that
 * deletes stored pricing processes when the switch is turned on, and the sm_discountamount
 * dialog's checks and returned data.
 */
package kd.scmc.sm.formplugin.tpl;

import static kd.scmc.sm.formplugin.tpl.TplData.assertDec;
import static kd.scmc.sm.formplugin.tpl.TplData.dec;
import static kd.scmc.sm.formplugin.tpl.TplData.lastNotice;
import static kd.scmc.sm.formplugin.tpl.TplData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;

/**
 * Amount entry with price back-calculation (BackCalculationPlugin), the pricing switch
 * (BillPricePlugin) and the total discount dialog (TotalDiscountAmountPlugin).
 */
class BackCalculationPluginTest {

    /** A sales order with the 10 x 11.3 row and amount entry switched on. */
    private static Runner amountEntry() {
        return set(TplData.orderWithRow(null), "inputamount", true);
    }

    /**
     * Reads the newest recorded operation, so each check sees the outcome of the operation just
     * played.
     */
    private static boolean lastCancelled(Runner r) {
        return r.view().operations().get(r.view().operations().size() - 1).cancelled();
    }

    @Test
    void enteredAmountDrivesThePrice() {
        // Before the switch the price column is editable and the amount locked; turning
        // inputamount on reverses this and writes "1" to the page cache.
        Runner r = TplData.orderWithRow(null);
        assertEquals(Boolean.TRUE, r.view().enabled("priceandtax", -1));
        assertEquals(Boolean.FALSE, r.view().enabled("amountandtax", -1));
        set(r, "inputamount", true);
        assertEquals(Boolean.TRUE, r.view().enabled("amountandtax", -1));
        assertEquals(Boolean.FALSE, r.view().enabled("priceandtax", -1));
        assertEquals("1", r.view().getPageCache().get("inputamount"));
        set(r, "amountandtax", 0, 226.0);
        assertDec("22.6", dec(r, "priceandtax", 0));
        assertDec("20", dec(r, "price", 0));
        assertDec("200", dec(r, "amount", 0));
        assertDec("226", dec(r, "totalallamount"));
        assertDec("200", dec(r, "curtotalamount"));
        // negative totals are refused
        set(r, "amountandtax", 0, -1.0);
        // A negative total is refused: the row goes back to 226 and the notice names row 1.
        assertDec("226", dec(r, "amountandtax", 0));
        assertEquals("物料分录第1行的价税合计不能小于0。", lastNotice(r));
        // quantity and unit keep the total
        set(r, "qty", 0, 20.0);
        // A new quantity keeps the total, so 226 / 20 = 11.3 per unit.
        assertDec("11.3", dec(r, "priceandtax", 0));
        set(r, "unit", 0, 2);
        // Unit 2 turns 20 units into base quantity 240, and the price stays 11.3 because the total
        // and qty are unchanged.
        assertDec("240", dec(r, "baseqty", 0));
        assertDec("11.3", dec(r, "priceandtax", 0));
        // a 20 % discount raises the gross price
        set(r, "discounttype", 0, "A");
        set(r, "discountrate", 0, 20.0);
        // With rate 20, the discounted unit price 11.3 is 80 % of the gross price, so the gross
        // price is 11.3 / 0.8 = 14.125; the discount is 20 × 14.125 × 0.2 = 56.5, and the total
        // stays 226.
        assertDec("14.125", dec(r, "priceandtax", 0));
        assertDec("56.5", dec(r, "discountamount", 0));
        assertDec("226", dec(r, "amountandtax", 0));
        // a 100 % rate cannot be back-calculated
        set(r, "discountrate", 0, 100.0);
        // Rate 100 would divide by zero in that back-calculation and 120 is out of range, so both
        // are refused and the rate goes back to 20.
        assertDec("20", dec(r, "discountrate", 0));
        assertEquals("折扣方式为“折扣率(%)”时，单位折扣(率)为100，无法反算价格，请修改。", lastNotice(r));
        set(r, "discountrate", 0, 120.0);
        assertDec("20", dec(r, "discountrate", 0));
        assertEquals("折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)<100。", lastNotice(r));
        // a fixed discount amount gives the unit discount
        set(r, "discounttype", 0, "C");
        set(r, "discountamount", 0, 20.0);
        // Type "C" with a discount amount of 20 over 20 units gives a unit discount of 1, stored
        // in discountrate, and a gross price of 11.3 + 1 = 12.3.
        assertDec("12.3", dec(r, "priceandtax", 0));
        assertDec("1", dec(r, "discountrate", 0));
        // the tax rate splits the same total anew
        set(r, "taxrateid", 0, null);
        // Without a tax rate, the whole 226 becomes the net amount and the tax total is 0.
        assertDec("226", dec(r, "amount", 0));
        assertDec("0", dec(r, "totaltaxamount"));
    }

    @Test
    void headerChangesKeepTheEnteredTotals() {
        // After exchange rate 2, the test expects the local-currency row and header totals at 226.
        Runner r = amountEntry();
        set(r, "exchangerate", 2.0);
        assertDec("226", dec(r, "curamountandtax", 0));
        assertDec("226", dec(r, "curtotalallamount"));
        // tax-exclusive: the amount becomes the entered total
        set(r, "istax", false);
        assertEquals(Boolean.TRUE, r.view().enabled("amount", -1));
        assertDec("100", dec(r, "amount", 0));
        assertDec("10", dec(r, "price", 0));
        set(r, "amount", 0, 150.0);
        assertDec("15", dec(r, "price", 0));
        assertDec("169.5", dec(r, "amountandtax", 0));
        assertDec("150", dec(r, "totalamount"));
        // the settlement currency rounds to one decimal
        set(r, "amount", 0, 100.04);
        set(r, "settlecurrency", 2);
        assertDec("100", dec(r, "amount", 0));
        assertDec("10", dec(r, "price", 0));
        // a 100 % rate row blocks the switches
        set(r, "discounttype", 0, "A");
        // The 100 % rate is written on the entry row directly, so no change event rejects it;
        // afterwards the tax switch stays false and the settlement currency stays 2.
        r.model().getEntryRowEntity("billentry", 0).set("discountrate", new BigDecimal(100));
        set(r, "istax", true);
        assertEquals(Boolean.FALSE, r.value("istax"));
        set(r, "settlecurrency", 1);
        assertEquals(2L, TplData.pk(r.value("settlecurrency")));
    }

    @Test
    void inventoryQueryQuoteAndTotalDiscountUnderAmountEntry() {
        // While amount entry is on, the inventory query and quote operations are cancelled.
        Runner r = amountEntry();
        r.play("{\"op\": \"scmcinvquery\"}");
        assertTrue(lastCancelled(r));
        r.play("{\"op\": \"quoteop\"}");
        assertTrue(lastCancelled(r));
        set(r, "settlecurrency", null);
        // Without a settlement currency the total discount operation is cancelled; with currency 1
        // it opens the dialog and passes that currency in the custom params.
        r.play("{\"op\": \"discountamount\"}");
        assertTrue(lastCancelled(r));
        set(r, "settlecurrency", 1);
        r.play("{\"op\": \"discountamount\"}");
        assertEquals(1L, r.view().shownForms().get(0).getCustomParams().get("currency"));
        // A negative amount returned from the dialog is refused with a notice, and the row's
        // discount type stays "NULL".
        r.play("{\"close\": \"sm_discountamount\", \"data\": {\"discountamount\": -5.0}}");
        assertEquals("总折扣额必须为正数。", lastNotice(r));
        assertEquals("NULL", r.value("discounttype", 0));
        // the discount goes into the price, the entered total stays
        r.play("[{\"op\": \"discountamount\"}, {\"dialog\": \"sm_discountamount\"}, {\"set\": \"discountamount\", \"value\": 10.0},"
                + " {\"op\": \"btnok\"}]");
        assertEquals("C", r.value("discounttype", 0));
        assertDec("10", dec(r, "discountamount", 0));
        assertDec("12.3", dec(r, "priceandtax", 0));
        assertDec("113", dec(r, "amountandtax", 0));
        // with the switch off the inventory query goes ahead
        set(r, "inputamount", false);
        r.play("{\"op\": \"scmcinvquery\"}");
        assertFalse(lastCancelled(r));
    }

    @Test
    void pricingSwitchDeletesPricingProcesses() {
        // Stored order 900 has two pricing processes, and a third belongs to bill 5 and must
        // survive.
        String data = "{\"sm_salorder\": [{\"id\": 900, \"org\": {\"entity\": \"bos_org\", \"id\": 10},"
                + " \"billtype\": {\"entity\": \"bos_billtype\", \"id\": 1}, \"istax\": true}],"
                + " \"msbd_pricingprocess\": [{\"id\": 7, \"billid\": 900}, {\"id\": 8, \"billid\": 900}, {\"id\": 9, \"billid\": 5}]}";
        Runner r = TplData.runner(data).openForm("sm_salorder", 900L);
        set(r, "inputamount", true);
        // Turning the switch on asks for confirmation: Cancel reverts inputamount and keeps all
        // three processes, while Yes deletes only the two of bill 900.
        assertEquals("_delete_pricing_process_", r.view().confirms().get(0).callBackId());
        r.play("{\"confirm\": \"_delete_pricing_process_\", \"result\": \"Cancel\"}");
        assertEquals(Boolean.FALSE, r.value("inputamount"));
        assertEquals(3, Store.all("msbd_pricingprocess").size());
        set(r, "inputamount", true).play("{\"confirm\": \"_delete_pricing_process_\", \"result\": \"Yes\"}");
        assertEquals(1, Store.all("msbd_pricingprocess").size());
        // Viewing pricing is cancelled while amount entry is on and goes ahead once it is off.
        r.play("{\"op\": \"viewpricing\"}");
        assertTrue(lastCancelled(r));
        set(r, "inputamount", false);
        r.play("{\"op\": \"viewpricing\"}");
        assertFalse(lastCancelled(r));
    }

    @Test
    void discountDialogChecksAndReturnsTheAmount() {
        // The dialog is opened on its own with currency 2 in its params, which the dialog copies
        // into its currency field.
        Map<String, Object> params = new HashMap<>();
        params.put("currency", 2L);
        Runner r = TplData.runner(null).openForm("sm_discountamount", null, params);
        assertEquals(2L, TplData.pk(r.value("currency")));
        assertTrue(((String) r.value("textareafield")).contains("\u5206\u644a"));
        // OK without an amount keeps the dialog open with a notice; an oversized amount also keeps
        // it open and returns nothing, and 12.5 closes it and returns that amount in a map.
        r.play("{\"op\": \"btnok\"}");
        assertFalse(r.view().isClosed());
        assertTrue(lastNotice(r).contains("\u603b\u6298\u6263\u989d"), lastNotice(r));
        set(r, "discountamount", 99999999999999.0);
        r.play("{\"op\": \"btnok\"}");
        assertFalse(r.view().isClosed());
        assertNull(r.view().returnedData());
        set(r, "discountamount", 12.5);
        r.play("{\"op\": \"btnok\"}");
        FormView view = r.view();
        assertTrue(view.isClosed());
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) ((Map<?, ?>) view.returnedData()).get("discountamount")));
    }
}
