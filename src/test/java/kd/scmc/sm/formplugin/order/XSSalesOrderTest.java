/*
 * Drives the new sales order change form sm_xssalorder through a Runner loaded from inline JSON.
 * Each test checks how the form reacts to row clicks, toolbar clicks, value changes and
 * confirmations, using field enablement, entry values, notifications and confirm callbacks. Every
 * test calls open, which splices a set of bill entry rows into DATA and appends optional extra
 * records. The test then replays scripted UI events with play. lastTip reads the newest
 * notification, so a refused action can be checked by its message. The kit tests append KIT, which
 * turns on iskitsales for org 10.
 */
package kd.scmc.sm.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/**
 * The new change bill of a sales order (sm_xssalorder) with XSSalesOrderPlugin: configuration and
 * plan guards, change types driving the plans, the receivable plan and the kit rows.
 */
class XSSalesOrderTest {

    /** Rows: 0 changeable with two plans (one added), 1 cancelled, 2 with a purchase join; kit rows come from KIT. */
    private static final String DATA = """
            "bos_org": [{"id": 10, "number": "S01", "fisaccounting": true}],
            "bd_linetype": [{"id": 601, "number": "L1", "storageout": false}, {"id": 602, "number": "L2", "storageout": true}],
            "bd_material": [{"id": 301, "number": "M1", "configproperties": "2"}],
            "bd_materialsalinfo": [{"id": 401, "number": "M1", "masterid": {"entity": "bd_material", "id": 301}}],
            "sm_xssalorder": [{"id": 950, "billno": "XSS-1", "org": {"entity": "bos_org", "id": 10}, "bizdate": "2024-05-01",
               "ispayrate": true, "totalallamount": 2000.0,
               "billentry": [%s],
               "recplanentry": [{"id": 9601, "seq": 1, "recentrychangetype": "A", "r_recadvancerate": 25.0}]}]
            """;

    /**
     * Bill entry rows spliced into DATA's %s. Row 0 has delivery plans with change types A and C,
     * row 1 is B, and row 2 carries a purjoinqty of 1 and a material whose configproperties is
     * set.
     */
    private static final String ROWS = """
            {"id": 9501, "seq": 1, "entrychangetype": "A", "qty": 10.0,
             "orderdeliverentry": [{"id": 95011, "seq": 1, "d_planqty": 6.0, "delentrychangetype": "A"},
                                   {"id": 95012, "seq": 2, "d_planqty": 4.0, "delentrychangetype": "C"}]},
            {"id": 9502, "seq": 2, "entrychangetype": "B", "qty": 5.0, "material": {"entity": "bd_materialsalinfo", "id": 401}},
            {"id": 9503, "seq": 3, "entrychangetype": "A", "qty": 5.0, "purjoinqty": 1.0, "material": {"entity": "bd_materialsalinfo", "id": 401}}
            """;

    /**
     * Starts with a comma because open appends it right after the sm_xssalorder array inside the
     * data object.
     */
    private static final String KIT = """
            ,"sm_appparameter": [{"id": 1, "org": {"entity": "bos_org", "id": 10}, "iskitsales": true}]
            """;

    /**
     * A kit parent (producttype B, kitpid pointing at its own id) at row 0 and its cancelled child
     * (producttype C) at row 1, the child using kittransfermodel A.
     */
    private static final String KIT_ROWS = """
            {"id": 9511, "seq": 1, "entrychangetype": "A", "producttype": "B", "kitpid": 9511, "pricemodel": "B", "qty": 1.0},
            {"id": 9512, "seq": 2, "entrychangetype": "B", "producttype": "C", "kitpid": 9511, "pricemodel": "B",
             "kittransfermodel": "A", "qty": 2.0}
            """;

    /**
     * The leading comma continues the KIT_ROWS list: an added child with kittransfermodel B and
     * line type 602, whose storageout is true.
     */
    private static final String ADDED_KIT_CHILD = """
            ,{"id": 9513, "seq": 3, "entrychangetype": "C", "producttype": "C", "kitpid": 9511, "pricemodel": "B",
              "kittransfermodel": "B", "qty": 1.0, "linetype": {"entity": "bd_linetype", "id": 602}}
            """;

    /**
     * A producttype A row with no kitpid, used to show that deleting a kit parent leaves unrelated
     * rows alone.
     */
    private static final String STANDARD_ROW = """
            ,{"id": 9514, "seq": 3, "entrychangetype": "A", "producttype": "A", "qty": 3.0}
            """;

    /**
     * String.format fills DATA's single %s with rows, and moreData lands after the last table, so
     * a non-empty value must begin with a comma; the form opens on bill 950 for user 1 in org 10.
     */
    private static Runner open(String rows, String moreData) {
        return Runner.fromJson("{\"data\": {" + String.format(DATA, rows) + moreData + "}, \"user\": 1, \"org\": 10}")
                .openForm("sm_xssalorder", 950L);
    }

    /**
     * Takes the last notification because earlier plays may already have left tips; returns null
     * when none were shown.
     */
    private static String lastTip(FormView view) {
        List<FormView.Notice> notices = view.notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    @Test
    void configurationSelectionGuard() {
        Runner r = open(ROWS, "");
        // Row 1 is cancelled (B), so selecting a configuration is refused with the cancelled-row
        // tip.
        r.play("{\"rowClick\": \"billentry\", \"row\": 1}");
        assertFalse(r.view().clickItem("selconfig", "tbmainentry"));
        assertEquals("取消行不允许选配。", lastTip(r.view()));
        // Row 2 is not cancelled but has purjoinqty 1, which hits the rule that all linked
        // quantities must be zero before the configuration number may change.
        r.play("{\"rowClick\": \"billentry\", \"row\": 2}");
        assertFalse(r.view().clickItem("selconfig", "tbmainentry"));
        assertEquals("关联数量/关联应收数量/关联确认数量/关联采购数量/已调拨申请数量/已退库数量等于0时，才允许变更配置号。", lastTip(r.view()));
    }

    @Test
    void deliveryPlanModifyGuard() {
        Runner r = open(ROWS, "");
        r.play("{\"rowClick\": \"billentry\", \"row\": 1}");
        // Modifying a delivery plan row is refused while the selected bill row is cancelled.
        assertFalse(r.view().clickItem("plan_modifyrow", "tbdeliverentry"));
        assertEquals("当前物料明细的变更方式为“取消”，不允许执行当前操作。", lastTip(r.view()));
    }

    @Test
    void lineTypeChangeOnNewRows() {
        Runner r = open(ROWS, "");
        // The added row becomes index 3 after the three loaded rows; switching from 602 to 601
        // once a material is set raises confirm_linetype, and Yes clears the material and sets
        // supplytrans to false.
        r.play("[{\"addRow\": \"billentry\"}, {\"set\": \"linetype\", \"row\": 3, \"value\": 602},"
                + " {\"set\": \"material\", \"row\": 3, \"value\": 401},"
                + " {\"set\": \"linetype\", \"row\": 3, \"value\": 601}, {\"confirm\": \"confirm_linetype\", \"result\": \"Yes\"}]");
        assertNull(r.value("material", 3));
        assertEquals(Boolean.FALSE, r.value("supplytrans", 3));
        // Row 0 was loaded, not added, so the change raises no confirm and only supplytrans gets
        // locked.
        r.play("{\"set\": \"linetype\", \"row\": 0, \"value\": 601}");
        assertEquals(Boolean.FALSE, r.view().enabled("supplytrans", 0), "existing rows only lock supply transfer");
    }

    @Test
    void changeTypeDrivesThePlans() {
        Runner r = open(ROWS, "");
        // Cancelling row 0 drops its added (C) plan and marks the remaining plan B, leaving one
        // plan; the row click shows that row's plans.
        r.play("{\"set\": \"entrychangetype\", \"row\": 0, \"value\": \"B\"}");
        r.play("{\"rowClick\": \"billentry\", \"row\": 0}");
        assertEquals(1, r.model().getEntryRowCount("orderdeliverentry"), "the added plan is dropped");
        assertEquals("B", r.value("delentrychangetype", 0));
        // Restoring A on the row carries its plan back to A.
        r.play("{\"set\": \"entrychangetype\", \"row\": 0, \"value\": \"A\"}");
        assertEquals("A", r.value("delentrychangetype", 0));
    }

    @Test
    void receivablePlanRecalculation() {
        Runner r = open(ROWS, "");
        // Worked: r_recadvancerate 25 of totalallamount 2000 gives 2000 × 25 / 100 = 500, written
        // both as the advance amount and as the unreceived remainder.
        r.play("{\"click\": \"rec_modifyrow\", \"toolbar\": \"advcontoolbarap2\"}");
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) r.value("r_recadvanceamount", 0)));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) r.value("r_unremainamount", 0)));
    }

    @Test
    void kitModifyRowReopensCancelledChildren() {
        // Modifying the kit parent at row 0 brings its cancelled child at row 1 back to A.
        Runner r = open(KIT_ROWS, KIT);
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"click\": \"modifyrow\", \"toolbar\": \"tbmainentry\"}]");
        assertEquals("A", r.value("entrychangetype", 1));
    }

    @Test
    void kitDeleteKeepsCancelledChildrenAndOtherRows() {
        // parent (changed), its cancelled child, a standard row: deleting the parent asks first
        Runner r = open(KIT_ROWS + STANDARD_ROW, KIT);
        // Deleting the parent first asks through deleteParentRow and leaves all three rows in
        // place until answered.
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"op\": \"deleteentry\", \"entry\": \"billentry\"}]");
        assertEquals("deleteParentRow", r.view().confirms().get(r.view().confirms().size() - 1).callBackId());
        assertEquals(3, r.model().getEntryRowCount("billentry"));
        // After Yes only the parent goes: cancelled child 9512 moves up to index 0, still marked
        // B, and standard row 9514 follows at index 1.
        r.play("{\"confirm\": \"deleteParentRow\", \"result\": \"Yes\"}");
        assertEquals(2, r.model().getEntryRowCount("billentry"));
        assertEquals(9512L, r.model().getEntryRowEntity("billentry", 0).getPkValue());
        assertEquals("B", r.value("entrychangetype", 0));
        assertEquals(9514L, r.model().getEntryRowEntity("billentry", 1).getPkValue());
    }

    @Test
    void kitColumnLocksAndSupplyTransfer() {
        FormView view = open(KIT_ROWS + ADDED_KIT_CHILD, KIT).view();
        // children priced on their own: a cancelled one stays locked, an added one is open
        assertEquals(Boolean.FALSE, view.enabled("price", 1));
        assertEquals(Boolean.TRUE, view.enabled("price", 2));
        // the child of a KIT transfer takes the head's delivery columns, an added non-KIT one keeps its own
        assertEquals(Boolean.FALSE, view.enabled("deliverydate", 1));
        assertEquals(Boolean.TRUE, view.enabled("deliverydate", 2));
        // Supply transfer is locked on the cancelled child as well.
        assertEquals(Boolean.FALSE, view.enabled("supplytrans", 1));
        // a child's line type that allows storage-out does not open it
        assertEquals(Boolean.FALSE, view.enabled("supplytrans", 2));
        // A row click runs the row-selection handling again, and supplytrans must still stay
        // locked afterwards.
        view.rowClick("billentry", new int[] {2}, false, null);
        assertEquals(Boolean.FALSE, view.enabled("supplytrans", 2));
    }
}
