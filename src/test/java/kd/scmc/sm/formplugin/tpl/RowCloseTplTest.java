/*
 * Checks the row unclose button of the sales order entry toolbar against stored order 1000 of org
 * 10. open builds the order from compact colon-separated row specs and opens it in the form.
 * unclose selects rows, clicks the button and returns the last notice. storedStatuses reads each
 * row's close status from Store, so tests see what was saved rather than what the form shows.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Row unclose of sales orders (RowCloseTplPlugin, item rowunclose of the entry toolbar): pre-checks, reopened
 * rows (whole kits), the save and the operation log.
 */
class RowCloseTplTest {

    /**
     * A row template filled with id, close status, terminate status, product type and kitpid,
     * while quantity and kittransfermodel are fixed.
     */
    private static final String ROW = "{\"id\": %d, \"qty\": 1.0, \"rowclosestatus\": \"%s\", \"rowterminatestatus\": \"%s\","
            + " \"producttype\": \"%s\", \"kitpid\": %d, \"kittransfermodel\": \"A\"}";

    /** A stored order (billstatus, closestatus) of rows "id:closestatus:terminatestatus:producttype:kitpid". */
    private static Runner open(boolean kitSale, String billStatus, String closeStatus, String... rows) {
        List<String> entries = new ArrayList<>();
        for (String row : rows) {
            // Each spec splits on ':' into five fields; for example, "12:B:A:C:11" gives row 12,
            // closed, not terminated, a child of kit 11.
            String[] f = row.split(":");
            entries.add(String.format(ROW, Long.parseLong(f[0]), f[1], f[2], f[3], Long.parseLong(f[4])));
        }
        return Runner.fromJson("{\"data\": {"
                + "\"bos_org\": [{\"id\": 10, \"number\": \"S01\"}],"
                + "\"bos_user_perm\": [{\"id\": 1, \"user\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10}}],"
                + "\"sm_appparameter\": [{\"id\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"iskitsales\": " + kitSale + "}],"
                + "\"sm_salorder\": [{\"id\": 1000, \"billno\": \"SO1\", \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"billstatus\": \""
                + billStatus + "\", \"closestatus\": \"" + closeStatus + "\", \"billentry\": [" + String.join(",", entries) + "]}]"
                + "}, \"user\": 1, \"org\": 10}").openForm("sm_salorder", 1000L);
    }

    private static String unclose(Runner r, String rows) {
        // With rows null the current selection is left as it is. Tests use this both for an empty
        // selection and to repeat the previous one.
        if (rows != null) {
            r.play("{\"rowClick\": \"billentry\", \"rows\": " + rows + "}");
        }
        r.play("{\"click\": \"rowunclose\", \"toolbar\": \"tbmainentry\"}");
        List<FormView.Notice> notices = r.view().notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    private static String storedStatuses() {
        StringBuilder sb = new StringBuilder();
        // Reads the order from Store rather than the form model, so only saved statuses count.
        for (DynamicObject row : Store.get("sm_salorder", 1000L).getDynamicObjectCollection("billentry")) {
            sb.append(row.getString("rowclosestatus"));
        }
        return sb.toString();
    }

    @Test
    void uncloseReopensClosedRowsSavesAndLogs() {
        // Row 1 is closed, row 2 already open, and row 3 closed and terminated.
        Runner r = open(false, "C", "A", "1:B:A:A:0", "2:A:A:A:0", "3:B:B:A:0");
        assertEquals("行反关闭操作成功。", unclose(r, "[0, 1, 2]"));
        // the terminated closed row stays closed
        assertEquals("AAB", storedStatuses());
        // After the save, the model is no longer marked as changed.
        assertEquals(false, r.model().isDataChanged());
        AppLogInfo log = LogServiceHelper.logs().get(0);
        assertEquals("行反关闭", log.getOpName());
        assertEquals("编号“SO1”，“行反关闭”成功。", log.getOpDescription());
        assertEquals(10L, log.getOrgID());
        assertEquals("sm_salorder", log.getBizObjID());

        // A second run on the same, still selected rows finds nothing left to reopen and writes a
        // second log entry.
        assertEquals("选中的分录行中没有可反关闭的行。", unclose(r, null));
        assertEquals("编号“SO1”，“行反关闭”失败。", LogServiceHelper.logs().get(1).getOpDescription());
    }

    @Test
    void uncloseNeedsAStoredAuditedOpenBillAndSelectedRows() {
        // Each pre-check is tried alone: no selection, a bill not audited (billstatus B), a closed
        // bill (closestatus B), and an order removed from Store after the form opened.
        assertEquals("请选择分录行。", unclose(open(false, "C", "A", "1:B:A:A:0"), null));
        assertEquals("单据状态必须为“已审核”，才能操作。", unclose(open(false, "B", "A", "1:B:A:A:0"), "[0]"));
        assertEquals("单据关闭状态为“正常”才能操作。", unclose(open(false, "C", "B", "1:B:A:A:0"), "[0]"));
        Runner r = open(false, "C", "A", "1:B:A:A:0");
        Store.remove("sm_salorder", 1000L);
        assertEquals("数据不存在，可能已被删除。", unclose(r, "[0]"));
        // None of these failures writes a log entry, and the form still shows row 0 as closed.
        assertTrue(LogServiceHelper.logs().isEmpty());
        assertEquals("B", r.value("rowclosestatus", 0));
    }

    @Test
    void kitRowsAreReopenedAsWholeKitsOnly() {
        // kit 11: parent and two children, all closed; kit 21: its child is terminated
        String[] rows = {"11:B:A:B:11", "12:B:A:C:11", "13:B:A:C:11", "21:B:A:B:21", "22:B:B:C:21", "31:B:A:A:0"};
        Runner r = open(true, "C", "A", rows);
        // Selecting only child 12 reopens all of kit 11 (rows 11, 12 and 13), while kit 21 and
        // standard row 31 stay closed.
        assertEquals("行反关闭操作成功。", unclose(r, "[1]"));
        assertEquals("AAABBB", storedStatuses());
        // Kit 21 has a terminated child, so none of its rows is reopened, not even the parent.
        assertEquals("选中的分录行中没有可反关闭的行。", unclose(r, "[3]"));
        assertEquals("AAABBB", storedStatuses());
        // without kit sales each selected row stands alone
        r = open(false, "C", "A", rows);
        // Without kit sales, rows 12 and 21 are reopened on their own, giving B A B A B B.
        unclose(r, "[1, 3]");
        assertEquals("BABABB", storedStatuses());
    }
}
