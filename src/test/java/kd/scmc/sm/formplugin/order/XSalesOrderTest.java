/*
 * Drives the old sales order change form sm_xsalorder through a Runner built from inline JSON. The
 * tests check which fields are open and which toolbar actions are refused, and with which tip.
 * They also check how change types A, B and C move on bill rows, delivery plans and receivable
 * plans. open always loads bill 900 with two rows and two receivable plans, appending any extra
 * tables passed in. Each test then replays UI events with play and inspects the model, enablement,
 * notifications, confirms, redrawn views or shown forms.
 */
package kd.scmc.sm.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/**
 * The old change bill of a sales order (sm_xsalorder) with XSalesOrderPlugin: locked to its allowed
 * fields, rows modified, cancelled or added, and its toolbar guards.
 */
class XSalesOrderTest {

    /** Row 0: changeable with a plan; row 1: already delivered from (associated quantity). */
    private static final String DATA = """
            "bos_org": [{"id": 10, "number": "S01", "fisaccounting": true}],
            "bos_billtype": [{"id": 2, "number": "sm_XSalesOrder_STD_BT_S"}],
            "bd_linetype": [{"id": 601, "number": "L1", "storageout": false}, {"id": 602, "number": "L2", "storageout": true}],
            "bd_materialsalinfo": [{"id": 401, "number": "M1"}],
            "sm_xsalorder": [{"id": 900, "billno": "XSO-1", "org": {"entity": "bos_org", "id": 10}, "billtype": {"entity": "bos_billtype", "id": 2},
               "bizdate": "2024-05-01", "srcid": 5000, "version": "2", "ispayrate": true,
               "billentry": [
                 {"id": 9001, "seq": 1, "entrychangetype": "A", "qty": 10.0,
                  "orderdeliverentry": [{"id": 90011, "seq": 1, "d_planqty": 10.0, "delentrychangetype": "A"}]},
                 {"id": 9002, "seq": 2, "entrychangetype": "A", "qty": 5.0, "associatedqty": 2.0}],
               "recplanentry": [{"id": 9101, "seq": 1, "recentrychangetype": "A", "r_recadvancerate": 30.0},
                                {"id": 9102, "seq": 2, "recentrychangetype": "A", "r_recamount": 100.0}]}]
            """;

    /**
     * moreData is appended after the sm_xsalorder array inside the data object, so a non-empty
     * value must begin with a comma, as the log record does.
     */
    private static Runner open(String moreData) {
        return Runner.fromJson("{\"data\": {" + DATA + moreData + "}, \"user\": 1, \"org\": 10}").openForm("sm_xsalorder", 900L);
    }

    /**
     * Returns the newest tip, since earlier actions in the same test may have left others, or null
     * when none exist.
     */
    private static String lastTip(FormView view) {
        List<FormView.Notice> notices = view.notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    @Test
    void lockedToItsAllowedFields() {
        FormView view = open("").view();
        // The head field customer is locked while reason stays open, and material is locked on row
        // 0.
        assertEquals(Boolean.FALSE, view.enabled("customer"));
        assertEquals(Boolean.TRUE, view.enabled("reason"));
        assertEquals(Boolean.FALSE, view.enabled("material", 0));
        // Passes when qty is enabled or has no explicit state; only an explicit false fails.
        assertFalse(Boolean.FALSE.equals(view.enabled("qty", 0)));
        assertEquals(Boolean.FALSE, view.enabled("r_recadvanceamount", 0), "paying by rate: only the rate is changed");
        assertEquals(Boolean.TRUE, view.enabled("r_recadvancerate", 0));
    }

    @Test
    void modifyOperationsReopenRows() {
        Runner r = open("");
        // With no row selected, modify_entry only shows the select-a-row tip.
        r.play("{\"op\": \"modify_entry\"}");
        assertEquals("请选择一行进行操作。", lastTip(r.view()));
        // Deleting loaded row 0 cancels it; selecting it and running modify_entry restores A on
        // the row and its plan, reopens qty and disables modify_entry again.
        r.play("[{\"deleteRow\": \"billentry\", \"rows\": [0]}, {\"rowClick\": \"billentry\", \"row\": 0}, {\"op\": \"modify_entry\"}]");
        assertEquals("A", r.value("entrychangetype", 0));
        assertEquals("A", r.value("delentrychangetype", 0), "the row's cancelled plans come back");
        assertEquals(Boolean.TRUE, r.view().enabled("qty", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("modify_entry"));
    }

    @Test
    void deletingAnExistingRowCancelsIt() {
        Runner r = open("");
        // A loaded row is not removed: the count stays 2, the row and its plan become B, and qty
        // locks.
        r.play("{\"deleteRow\": \"billentry\", \"rows\": [0]}");
        assertEquals(2, r.model().getEntryRowCount("billentry"));
        assertEquals("B", r.value("entrychangetype", 0));
        assertEquals("B", r.value("delentrychangetype", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("qty", 0));
        // Row 1 has associatedqty 2, so deletion is refused with a tip naming row 2, and the row
        // stays A.
        r.play("{\"deleteRow\": \"billentry\", \"rows\": [1]}");
        assertEquals("第2行物料明细已发生业务，无法删除。", lastTip(r.view()));
        assertEquals("A", r.value("entrychangetype", 1));
        // The second receivable plan, holding an r_recamount of 100, is refused the same way,
        // while the first becomes B.
        r.play("{\"deleteRow\": \"recplanentry\", \"rows\": [1]}");
        assertEquals("第2行收款计划已发生业务，无法删除。", lastTip(r.view()));
        r.play("{\"deleteRow\": \"recplanentry\", \"rows\": [0]}");
        assertEquals("B", r.value("recentrychangetype", 0));
        // Selecting two rows at once is refused, so neither row is touched.
        r.play("{\"deleteRow\": \"billentry\", \"rows\": [0, 1]}");
        assertEquals(2, r.model().getEntryRowCount("billentry"), "several rows at once are refused");
    }

    @Test
    void newRowsAreMarkedAddNewAndDeletedForReal() {
        Runner r = open("");
        // The new row is index 2, marked C, with material open.
        r.play("{\"addRow\": \"billentry\"}");
        assertEquals("C", r.value("entrychangetype", 2));
        assertEquals(Boolean.TRUE, r.view().enabled("material", 2));
        r.play("{\"addRow\": \"recplanentry\"}");
        assertEquals("C", r.value("recentrychangetype", 2));
        // An added (C) row is really removed, bringing the count back to 2.
        r.play("{\"deleteRow\": \"billentry\", \"rows\": [2]}");
        assertEquals(2, r.model().getEntryRowCount("billentry"));
    }

    @Test
    void buttonStateOnRowClick() {
        Runner r = open("");
        // On a cancelled row, modify_entry is enabled and deleterow is disabled, and the row's
        // delivery plan quantity locks.
        r.play("[{\"deleteRow\": \"billentry\", \"rows\": [0]}, {\"rowClick\": \"billentry\", \"row\": 0}]");
        assertEquals(Boolean.TRUE, r.view().enabled("modify_entry"));
        assertEquals(Boolean.FALSE, r.view().enabled("deleterow"));
        assertEquals(Boolean.FALSE, r.view().enabled("d_planqty", 0), "plans of a cancelled row are locked");
        // On an unchanged A row the states flip: modify_entry is off and plan_addrow is available.
        r.play("{\"rowClick\": \"billentry\", \"row\": 1}");
        assertEquals(Boolean.FALSE, r.view().enabled("modify_entry"));
        assertEquals(Boolean.TRUE, r.view().enabled("plan_addrow"));
    }

    @Test
    void lineTypeChangeOnNewRowsAsksFirst() {
        Runner r = open("");
        // Switching linetype from 602 to 601 once material is set raises confirm_linetype instead
        // of applying at once.
        r.play("[{\"addRow\": \"billentry\"}, {\"set\": \"linetype\", \"row\": 2, \"value\": 602},"
                + " {\"set\": \"material\", \"row\": 2, \"value\": 401}, {\"set\": \"linetype\", \"row\": 2, \"value\": 601}]");
        assertEquals("confirm_linetype", r.view().confirms().get(r.view().confirms().size() - 1).callBackId());
        // No keeps the row on line type 602.
        r.play("{\"confirm\": \"confirm_linetype\", \"result\": \"No\"}");
        assertEquals(602L, ((kd.bos.dataentity.entity.DynamicObject) r.value("linetype", 2)).getPkValue());
        r.play("[{\"set\": \"linetype\", \"row\": 2, \"value\": 601}, {\"confirm\": \"confirm_linetype\", \"result\": \"Yes\"}]");
        assertEquals(null, r.value("material", 2), "Yes clears the row's material");
        // an existing row only follows the line type's storage-out for supply transfer
        r.play("{\"set\": \"linetype\", \"row\": 0, \"value\": 601}");
        assertEquals(Boolean.FALSE, r.view().enabled("supplytrans", 0));
    }

    @Test
    void noFixedDiscountAmount() {
        Runner r = open("");
        // Discount type C is refused on this form with a tip pointing to the new change bill, and
        // the field resets to the string NULL.
        r.play("{\"set\": \"discounttype\", \"row\": 0, \"value\": \"C\"}");
        assertEquals("旧变更不支持折扣方式为“折扣额”，请切换到新变更。", lastTip(r.view()));
        assertEquals("NULL", r.value("discounttype", 0));
    }

    @Test
    void toolbarGuards() {
        Runner r = open("");
        // The change detail button is refused with the no-permission tip.
        assertFalse(r.view().clickItem("bar_changedetail", null));
        assertEquals("无操作权限。", lastTip(r.view()));
        // bizdate is cleared directly on the model between beginInit and endInit; save is then
        // refused asking for the change bill date.
        r.model().beginInit();
        r.model().setValue("bizdate", null);
        r.model().endInit();
        assertFalse(r.view().clickItem("bar_save", null));
        assertEquals("请选择变更单日期。", lastTip(r.view()));
        // Refresh succeeds while the bill is stored; after Store.remove drops bill 900 it fails
        // with the data-not-found tip.
        assertTrue(r.view().clickItem("bar_refresh", null));
        kd.bos.runner.Store.remove("sm_xsalorder", 900L);
        assertFalse(r.view().clickItem("bar_refresh", null));
        assertEquals("数据不存在，可能已被删除。", lastTip(r.view()));
    }

    @Test
    void afterUnauditTheViewRefreshesAndChangeDetailOpensTheLog() {
        // The log record ties back to this bill: srcbillid 5000 equals srcid, xbillid is 900 and
        // srcbillversion "2" equals version; its xmdjson_tag is what change detail is expected to
        // pass on.
        Runner r = open(",\"sm_xsalorderlog\": [{\"id\": 1, \"srcbillid\": 5000, \"xbillid\": 900, \"srcbillversion\": \"2\","
                + " \"xmdjson_tag\": \"{diff}\"}]");
        List<String> redrawn = r.view().updatedViews();
        // Counting first lets the check look only at views updated by the unaudit.
        int before = redrawn.size();
        r.play("{\"op\": \"unaudit\"}");
        assertTrue(redrawn.subList(before, redrawn.size()).contains("sm_xsalorder"), redrawn.toString());
        // changedetail opens sm_mdlogshow as the first shown form, passing the log's xmdjson_tag
        // as the mdlog custom parameter.
        r.play("{\"op\": \"changedetail\"}");
        FormShowParameter log = r.view().shownForms().get(0);
        assertEquals("sm_mdlogshow", log.getFormId());
        assertEquals("{diff}", log.getCustomParam("mdlog"));
    }
}
