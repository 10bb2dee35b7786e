/*
 * Checks how the sales order fills, clears and filters the customer roles and the salesperson
 * fields. Each test opens a fresh sales order through `TplData`, optionally with `ISOLATE`, which
 * turns on operator-group isolation for org 10. The test then changes a header field with `set`
 * and asserts on the cascaded values, the enabled state and the F7 lists. The steps within a test
 * build on each other, so their order matters.
 */
package kd.scmc.sm.formplugin.tpl;

import static kd.scmc.sm.formplugin.tpl.TplData.f7;
import static kd.scmc.sm.formplugin.tpl.TplData.lastNotice;
import static kd.scmc.sm.formplugin.tpl.TplData.pk;
import static kd.scmc.sm.formplugin.tpl.TplData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.runner.Runner;

/**
 * Customer roles (CustomerPlugin) and the salesperson (BillBizInfoPlugin) on the sales order.
 */
class CustomerAndSalespersonTest {

    /**
     * Extra fixture JSON that switches on operator-group isolation for org 10.
     */
    private static final String ISOLATE = "{\"sm_appparameter\": [{\"id\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10},"
            + " \"foperatorgroupisolate\": true}]}";

    @Test
    void orderCustomerFillsAndClearsTheOtherRoles() {
        Runner r = TplData.open("sm_salorder", null);
        // Before any customer is chosen, the default settlement type 70 applies and the contact
        // and receiving customer lookups are refused.
        assertEquals(70L, pk(r.value("settletype")));
        assertEquals("cancelled", f7(r, "linkman", -1));
        assertEquals("cancelled", f7(r, "reccustomer", -1));
        set(r, "customer", 101);
        assertEquals(81L, pk(r.value("linkman")));
        assertEquals("Addr A", r.value("address"));
        assertEquals(102L, pk(r.value("reccustomer")));
        assertEquals(83L, pk(r.value("reclinkman")));
        assertEquals("Addr B", r.value("receiveaddress"));
        assertEquals(101L, pk(r.value("payingcustomer")));
        assertEquals(102L, pk(r.value("settlecustomer")));
        assertEquals(71L, pk(r.value("settletype")));
        assertEquals(2L, pk(r.value("settlecurrency")));
        assertEquals(Boolean.TRUE, r.view().enabled("settlecurrency"));
        // the role lists: valid contacts of the customer, customers with the role's function
        assertEquals("[81]", f7(r, "linkman", -1));
        assertEquals("[83]", f7(r, "reclinkman", -1));
        assertEquals("[101, 102]", f7(r, "settlecustomer", -1));
        assertEquals("[101]", f7(r, "payingcustomer", -1));
        assertEquals("[92]", f7(r, "deliveraddressf7", -1));
        // receiving customer change
        set(r, "reccustomer", 101);
        assertEquals(81L, pk(r.value("reclinkman")));
        assertEquals("Addr A", r.value("receiveaddress"));
        set(r, "deliveraddressf7", 92);
        assertEquals("Addr B", r.value("receiveaddress"));
        set(r, "reccustomer", null);
        assertNull(r.value("reclinkman"));
        assertEquals("", r.value("receiveaddress"));
        assertEquals("cancelled", f7(r, "reclinkman", -1));
        // clearing the order customer clears every role
        set(r, "customer", null);
        for (String field : new String[]{"linkman", "reccustomer", "settlecustomer", "payingcustomer", "settlecurrency", "settletype"}) {
            assertNull(r.value(field), field);
        }
        assertEquals("", r.value("address"));
        assertEquals(Boolean.FALSE, r.view().enabled("settlecurrency"));
        // a customer without a settlement type gets the default one
        set(r, "customer", 102);
        // Customer 102 has no settlement type of its own, so the default 70 returns.
        assertEquals(70L, pk(r.value("settletype")));
    }

    @Test
    void salespersonDefaultsFiltersAndCascade() {
        // The current user's salesperson 50 brings group 40, department 31 and phone 139.
        Runner r = TplData.open("sm_salorder", ISOLATE);
        assertEquals(50L, pk(r.value("operator")));
        assertEquals(40L, pk(r.value("operatorgroup")));
        assertEquals(31L, pk(r.value("dept")));
        assertEquals("139", ((Label) r.view().getControl("operatorphone")).getText());
        // with isolation only the user's own group; the departments of the org
        assertEquals("[50]", f7(r, "operator", -1));
        assertEquals("[40]", f7(r, "operatorgroup", -1));
        assertEquals("[31, 32]", f7(r, "dept", -1));
        set(r, "operator", 51);
        assertEquals(41L, pk(r.value("operatorgroup")));
        assertEquals(32L, pk(r.value("dept")));
        assertEquals("138", ((Label) r.view().getControl("operatorphone")).getText());
        set(r, "operatorgroup", null);
        assertNull(r.value("operator"));
        assertNull(r.value("dept"));
        set(r, "operator", 50);
        set(r, "operator", null);
        assertNull(r.value("operatorgroup"));
        assertEquals(Boolean.FALSE, r.view().enabled("operatorgroup"));
        // without isolation every sales group of the org
        r = TplData.open("sm_salorder", null);
        // The isolation filter is off, so the salesperson list offers both 50 and 51.
        assertEquals("[50, 51]", f7(r, "operator", -1));
    }

    @Test
    void groupIsolationNeedsASalespersonOnSaveSubmitAndAudit() {
        Runner r = TplData.open("sm_salorder", ISOLATE);
        set(r, "operatorgroup", null);
        for (String op : new String[]{"save", "submit", "audit"}) {
            // Each of the three operations is cancelled while no salesperson is set, each with the
            // same notice.
            r.play("{\"op\": \"" + op + "\"}");
            assertTrue(r.view().operations().get(r.view().operations().size() - 1).cancelled(), op);
            assertTrue(lastNotice(r).contains("\u9500\u552e\u5458"), lastNotice(r));
        }
        // the check is off without the parameter
        r = TplData.open("sm_salorder", null);
        set(r, "operatorgroup", null);
        // Without the parameter, saving shows no salesperson notice.
        r.play("{\"op\": \"save\"}");
        assertFalse(lastNotice(r).contains("\u9500\u552e\u5458"), lastNotice(r));
    }
}
