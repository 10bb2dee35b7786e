/*
 * Works the sales price adjustment bill 8001 as a user would, on the shared price data. Each test
 * opens the stored bill and plays steps: row adds, field sets, toolbar clicks and the batch adjust
 * dialog. It then reads back field values, flags, control states and notices. The stored bill has
 * one customer row and two price rows: row 0 is material 301 at tax rate 31, row 1 is material 302
 * at 32. Any added row takes the next index.
 */
package kd.scmc.pms.formplugin.adjust;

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

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

/**
 * The sales price adjustment bill (sm_salepriceadjust) as a user works it.
 */
class SalePriceAdjustPluginTest {

    /**
     * Price list 9001 must be loaded along with the bill, because the bill's salepricelist points
     * at it.
     */
    private static Runner adjustBill() {
        return runner(PRICE_LIST, ADJUST_BILL).openForm("sm_salepriceadjust", 8001L);
    }

    @Test
    void newRowsAreFlaggedNew() {
        Runner r = adjustBill().play("[{\"addRow\": \"customerentryentity\"}, {\"addRow\": \"priceentryentity\"}]");
        // Added rows land after the stored ones, at customer index 1 and price index 2. They are
        // flagged A, while the stored price row 0 keeps B.
        assertEquals("A", r.value("cusadjustflag", 1));
        assertEquals("A", r.value("adjustflag", 2));
        assertEquals("B", r.value("adjustflag", 0));
    }

    @Test
    void bindingLaysOutByModesAndCachesTaxRates() {
        Runner r = adjustBill();
        assertTrue(r.view().mustInput("material"));
        assertFalse(r.view().visible("materialgroup"));
        assertTrue(r.view().visible("customer"));
        assertTrue(r.view().mustInput("adjprice"));
        assertFalse(r.view().mustInput("adjpriceandtax"));
        // The cache holds the usable tax-rate ids joined by an underscore and stored JSON-encoded,
        // hence the quotes.
        assertEquals("\"31_32\"", r.view().getPageCache().get("taxrate_filter"));
    }

    @Test
    void taxRateAndUnitPickersAreLimited() {
        Runner r = adjustBill().play("{\"addRow\": \"priceentryentity\"}");
        assertEquals(List.of(31L, 32L), r.view().openF7("adjtaxrateid", 0).candidates());
        assertEquals(List.of(501L, 502L), r.view().openF7("unit", 0).candidates());
        // Row 2 has no material yet, so the unit picker is cancelled and a notice asks for
        // material first.
        assertTrue(r.view().openF7("unit", 2).cancelled());
        assertEquals("请选择物料信息。", lastNotice(r.view()));
    }

    @Test
    void adjustedPricesFollowTheTaxRate() {
        Runner r = adjustBill().play("[{\"set\": \"adjprice\", \"row\": 0, \"value\": 200.0}, {\"set\": \"adjtaxrateid\", \"row\": 1, \"value\": 31}]");
        // 200 at 13% gives 200 × 1.13 = 226. Row 1 at rate 31 becomes 13%, so 50 × 1.13 = 56.5.
        assertEquals("226", num(r.value("adjpriceandtax", 0)));
        assertEquals("13", num(r.value("taxrate", 1)));
        assertEquals("56.5", num(r.value("adjpriceandtax", 1)));

        r.play("[{\"set\": \"istax\", \"value\": true}, {\"set\": \"adjpriceandtax\", \"row\": 0, \"value\": 339.0},"
            + " {\"set\": \"adjtaxrateid\", \"row\": 0, \"value\": null}]");
        // With tax included and the tax rate cleared, the rate counts as 0, so the price without
        // tax equals the 339 entered.
        assertEquals("339", num(r.value("adjprice", 0)));
        assertEquals("0", num(r.value("taxrate", 0)));

        // a paste gives each row its own rate
        r.play("{\"set\": \"adjtaxrateid\", \"rows\": [0, 1], \"value\": [31, 32]}");
        assertEquals("13", num(r.value("taxrate", 0)));
        assertEquals("9", num(r.value("taxrate", 1)));
        // Row 0 is back at 13%, and since istax is true the price is derived from the
        // tax-inclusive value: 339 / 1.13 = 300.
        assertEquals("300", num(r.value("adjprice", 0)));
    }

    @Test
    void priceRowIsFilledFromTheMaterialOrReset() {
        Runner r = adjustBill().play("[{\"addRow\": \"priceentryentity\"}, {\"set\": \"material\", \"row\": 2, \"value\": 301}]");
        // Material 301 fills base unit 501, sales unit 502 and its own tax rate 31, and enables
        // the lot number.
        assertEquals(501L, pk(r.value("baseunit", 2)));
        assertEquals(502L, pk(r.value("unit", 2)));
        assertEquals(31L, pk(r.value("adjtaxrateid", 2)));
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 2));

        // M2's own rate is disabled; the only customer's allowed rate 32 is taken
        r.play("{\"set\": \"material\", \"row\": 2, \"value\": 302}");
        assertEquals(32L, pk(r.value("adjtaxrateid", 2)));
        assertEquals("9", num(r.value("taxrate", 2)));

        r.play("{\"set\": \"materialgroup\", \"row\": 0, \"value\": 801}");
        // Switching row 0 to a material group resets the price to 0 and clears the tax rate.
        assertEquals("0", num(r.value("adjprice", 0)));
        assertNull(r.value("adjtaxrateid", 0));
    }

    @Test
    void customerRowsAreCancelledOrRetainedFromTheToolbar() {
        Runner r = adjustBill().play("{\"click\": \"cancel\", \"toolbar\": \"advcontoolbarap\"}");
        // With no customer row selected, cancel only raises a notice.
        assertEquals("请选择需要操作的行。", lastNotice(r.view()));

        r.play("[{\"addRow\": \"customerentryentity\"}, {\"rowClick\": \"customerentryentity\", \"rows\": [0, 1]},"
            + " {\"click\": \"cancel\", \"toolbar\": \"advcontoolbarap\"}]");
        // The new row 1 (A) and the stored row 0 (B) were both selected. Cancel deletes the new
        // row and marks the stored one C, so one row is left.
        assertEquals(1, r.model().getEntryRowCount("customerentryentity"));
        assertEquals("C", r.value("cusadjustflag", 0));

        r.play("[{\"rowClick\": \"customerentryentity\", \"rows\": [0]}, {\"click\": \"retain\", \"toolbar\": \"advcontoolbarap\"}]");
        // Retain sets the cancelled row back to B.
        assertEquals("B", r.value("cusadjustflag", 0));
    }

    /**
     * Clicks batch adjust on the price entry toolbar, then moves the steps that follow into the
     * dialog that opens.
     */
    private static final String BATCH_DIALOG = "{\"click\": \"batchadjust\", \"toolbar\": \"tb_entry\"}, {\"dialog\": \"batchadjust\"}";

    @Test
    void batchAdjustmentOfAllRowsThroughTheDialog() {
        Runner r = adjustBill().play("[" + BATCH_DIALOG + ", {\"set\": \"adjustvalue\", \"value\": 10.0}, {\"op\": \"btnok\"}]");
        // After OK the runner is back on the adjustment bill.
        assertEquals("sm_salepriceadjust", r.view().getEntityId());
        // By the ratios the default mode is a percentage: 10 gives 100 → 110 and 50 → 55, and 110
        // × 1.13 = 124.3 at row 0's 13%.
        assertEquals("110", num(r.value("adjprice", 0)));
        assertEquals("124.3", num(r.value("adjpriceandtax", 0)));
        assertEquals("55", num(r.value("adjprice", 1)));

        // A new bill has no price rows, so batch adjust raises a notice and opens no dialog.
        Runner empty = runner().openForm("sm_salepriceadjust").play("{\"click\": \"batchadjust\", \"toolbar\": \"tb_entry\"}");
        assertEquals("调整明细为空，请检查。", lastNotice(empty.view()));
        assertTrue(empty.view().shownForms().isEmpty());
    }

    @Test
    void batchAdjustmentOfTheSelectedRowsThroughTheDialog() {
        Runner r = adjustBill().play("[{\"rowClick\": \"priceentryentity\", \"rows\": [1]}, " + BATCH_DIALOG
            + ", {\"set\": \"adjustfield\", \"value\": \"adjpriceandtax\"}, {\"set\": \"adjusttype\", \"value\": \"amount\"}"
            + ", {\"set\": \"adjustvalue\", \"value\": 5.45}, {\"set\": \"radiogroup\", \"value\": \"SELECTED\"}, {\"op\": \"btnok\"}]");
        // An amount of 5.45 is added to the tax-inclusive price of selected row 1 only: 54.5 +
        // 5.45 = 59.95, and the price is derived back as 59.95 / 1.09 = 55. Row 0 stays at 100.
        assertEquals("59.95", num(r.value("adjpriceandtax", 1)));
        assertEquals("55", num(r.value("adjprice", 1)));
        assertEquals("100", num(r.value("adjprice", 0)));
    }

    @Test
    void lotNumberIsEditableWhereTheMaterialKeepsLots() {
        Runner r = adjustBill().play("{\"addRow\": \"priceentryentity\"}");
        // Row 0 (material 301) allows lots. Row 1 (302) and the empty new row 2 do not.
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("lotnumber", 1));
        assertEquals(Boolean.FALSE, r.view().enabled("lotnumber", 2));
    }
}
