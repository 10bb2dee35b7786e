/*
 * Exercises the simple bill template on a new quotation opened through TplData, whose fixtures
 * supply the customers, materials, units and types referred to by id. Tests set fields with set,
 * which returns the runner so a confirm can be chained, and read values with pk and dec. f7 gives
 * an F7's candidates as a bracketed id list, or the text cancelled in the cases asserted; header
 * fields are queried with row -1.
 */
package kd.scmc.sm.formplugin.tpl;

import static kd.scmc.sm.formplugin.tpl.TplData.dec;
import static kd.scmc.sm.formplugin.tpl.TplData.f7;
import static kd.scmc.sm.formplugin.tpl.TplData.lastNotice;
import static kd.scmc.sm.formplugin.tpl.TplData.pk;
import static kd.scmc.sm.formplugin.tpl.TplData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

/**
 * The simple sales bill template (SimpleBillTplPlugin) on the quotation.
 */
class SimpleBillTplPluginTest {

    private static Runner quotation() {
        // Opens a new quotation with TplData's fixtures and no extra data.
        return TplData.open("sm_quotationbill", null);
    }

    @Test
    void newQuotationDefaultsAndCustomerFillIn() {
        Runner r = quotation();
        // A new quotation starts with currency 1, rate table 1, line type 1010 on its first row
        // and settlement type 70, with the settlement currency locked.
        assertEquals(1L, pk(r.value("currency")));
        assertEquals(1L, pk(r.value("exratetable")));
        assertEquals(1010L, pk(r.value("linetype", 0)));
        assertEquals(70L, pk(r.value("settletype")));
        assertEquals(Boolean.FALSE, r.view().enabled("settlecurrency"));
        set(r, "customer", 101);
        // The guard keeps pk from failing when no contact is filled in.
        assertEquals(81L, r.value("linkman") == null ? null : pk(r.value("linkman")));
        assertEquals("Addr A", r.value("address"));
        // Customer 101 brings settlement type 71 and its own settlement currency 2, which unlocks
        // the field.
        assertEquals(71L, pk(r.value("settletype")));
        assertEquals(2L, pk(r.value("settlecurrency")));
        assertEquals(Boolean.TRUE, r.view().enabled("settlecurrency"));
        // a customer without a settlement currency takes the bill's
        set(r, "customer", 102);
        assertEquals(1L, pk(r.value("settlecurrency")));
        assertEquals("Addr B", r.value("address"));
        set(r, "customer", null);
        // Clearing the customer empties contact, settlement type and currency and locks the
        // currency again. The address becomes an empty string, not null.
        assertNull(r.value("linkman"));
        assertEquals("", r.value("address"));
        assertNull(r.value("settletype"));
        assertNull(r.value("settlecurrency"));
        assertEquals(Boolean.FALSE, r.view().enabled("settlecurrency"));
    }

    @Test
    void aCustomerWithADisabledSettlementTypeGetsTheDefault() {
        // Type 71, which customer 101 carries, is disabled here, so the default type 70 is filled
        // in instead.
        Runner r = TplData.open("sm_quotationbill", "{\"bd_settlementtype\": [{\"id\": 70, \"isdefault\": true, \"enable\": \"1\"},"
                + " {\"id\": 71, \"enable\": \"0\"}]}");
        set(r, "customer", 101);
        assertEquals(70L, pk(r.value("settletype")));
    }

    @Test
    void materialResetAndQuantityConversion() {
        Runner r = quotation();
        set(r, "material", 0, 600);
        assertEquals(1L, pk(r.value("unit", 0)));
        assertEquals(1L, pk(r.value("baseunit", 0)));
        // Material 600 sets the row to unit 1 and leaves the discount type as the text NULL.
        assertEquals("NULL", r.value("discounttype", 0));
        // boxes of 12, quantity rounded to the box precision
        set(r, "unit", 0, 2);
        set(r, "qty", 0, 1.234);
        // 1.234 is cut to 1.23, and the base quantity 1.23 × 12 = 14.76 is stored as 15.
        assertEquals(0, new BigDecimal("1.23").compareTo(dec(r, "qty", 0)));
        assertEquals(0, new BigDecimal("15").compareTo(dec(r, "baseqty", 0)));
        // a new material clears the row
        set(r, "material", 0, 601);
        // Switching to material 601 clears the quantity to 0 and sets the unit back to 1.
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(r, "qty", 0)));
        assertEquals(1L, pk(r.value("unit", 0)));
        // a line type cannot be cleared; a row filled while another is focused takes that row's line type
        set(r, "linetype", 0, null);
        assertEquals(1010L, pk(r.value("linetype", 0)));
        r.play("{\"addRow\": \"billentry\"}");
        // The new row receives line type 1010.
        assertEquals(1010L, pk(r.value("linetype", 1)));
        set(r, "linetype", 1, 1020);
        r.play("{\"rowClick\": \"billentry\", \"row\": 1}");
        set(r, "material", 0, 600);
        // Row 1 is focused with line type 1020, so the material filled on row 0 brings 1020 to row
        // 0.
        assertEquals(1020L, pk(r.value("linetype", 0)));
    }

    @Test
    void businessTypeSwitchAndF7Filters() {
        Runner r = quotation();
        set(r, "billtype", 2);
        // After bill type 2, the F7s offer only business type 210, line types 1010 and 1020, and
        // material 600. The material version F7 is refused until a material is chosen.
        assertEquals("[210]", f7(r, "biztype", -1));
        assertEquals("[1010, 1020]", f7(r, "linetype", 0));
        assertEquals("[600]", f7(r, "material", 0));
        assertEquals("cancelled", f7(r, "materialversion", 0));
        set(r, "material", 0, 600);
        // Material 600 offers version 700 and units 1 and 2.
        assertEquals("[700]", f7(r, "materialversion", 0));
        assertEquals("[1, 2]", f7(r, "unit", 0));
        set(r, "customer", 101);
        assertEquals("[81]", f7(r, "linkman", -1));
        assertEquals("[91]", f7(r, "linkaddressf7", -1));
        set(r, "linkaddressf7", 91);
        // Picking address 91 copies its text into address.
        assertEquals("Addr A", r.value("address"));
        set(r, "biztype", 212);
        // Cancelling the biztype confirm keeps 210 and the row's material.
        r.play("{\"confirm\": \"biztype\", \"result\": \"Cancel\"}");
        assertEquals(210L, pk(r.value("biztype")));
        assertEquals(600L, pk(r.value("material", 0)));
        set(r, "biztype", 212).play("{\"confirm\": \"biztype\", \"result\": \"Yes\"}");
        // Accepting switches to 212, clears the material and limits the line types to 1020.
        assertNull(r.value("material", 0));
        assertEquals(1020L, pk(r.value("linetype", 0)));
        assertEquals("[1020]", f7(r, "linetype", 0));
        // every F7 needs a bill type, and the save needs the org
        set(r, "org", null);
        // Without an org the save click is cancelled, as recorded in the runner's output.
        r.play("{\"click\": \"bar_save\"}");
        assertTrue(r.output().contains("click bar_save cancelled"));
        set(r, "billtype", null);
        // Without a bill type, the F7s are refused too.
        assertEquals("cancelled", f7(r, "unit", 0));
        r.play("{\"click\": \"bar_save\"}");
        // The save then reports through a notice, read with lastNotice.
        assertTrue(lastNotice(r).contains("\u5355\u636e\u7c7b\u578b"), lastNotice(r));
    }
}
