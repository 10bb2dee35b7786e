/*
 * Tests closing and reopening delivery-notice rows from the bill's entry toolbar and from the
 * list. Each test builds notice 700 and sales order 900 through runner, plays row selections and
 * clicks, then reads the stored records back from Store. It checks row and bill close statuses,
 * the quantities written back to the order entry, the reserve service calls and the operation log.
 * The reserve service is replaced by recordReserve, which records calls and can return a failure
 * or throw. The failure cases check that the notice and the order keep their old values.
 */
package kd.scmc.sm.formplugin.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Row close and unclose of delivery notices, from the bill's entry toolbar and from the list: checks, row and
 * bill statuses, the sales order's write-back, the reserve and the log.
 */
class DeliverNoticeRowOPTest {

    /**
     * Notice 700 (audited, open): row 701 drawn from sales order entry 901 (qty 10, 4 delivered on), row 702 with no
     * source, both with the given close status. Order 900's entry: associated 10 (or the given), upper limit 12.
     * More data: other entities (",\"entity\": [..]"), or more notices (",{..}").
     */
    private static Runner runner(String billStatus, String rowStatus, double orderAssociated, boolean kitSale, String moreData) {
        // The format arguments are, in order: the bill status, the status of both rows, the order
        // entry's associated quantities, and a moreData that starts with ",{" as an extra notice.
        // Other moreData goes after the notice array as further entities. Row 701 is drawn from
        // entry 901 with 10 - 4 = 6 not yet delivered. Row 702 has no source, and the rows share
        // kit parent id 1 with product types B and C.
        return DeliverNoticeTest.runner("\"closetoupdate\": true, \"iskitsales\": " + kitSale, """
                ,"sm_salorder": [{"id": 900, "billno": "SO1", "billentry": [{"id": 901, "seq": 1, "material": {"entity": "bd_materialsalinfo", "id": 601},
                  "unit": {"entity": "bd_measureunits", "id": 7}, "baseunit": {"entity": "bd_measureunits", "id": 7},
                  "associatedqty": %3$s, "associatedbaseqty": %3$s, "deliqty": %3$s, "basedeliqty": %3$s, "deliverbaseqtyup": 12.0}]}],
                "sm_delivernotice": [{"id": 700, "billno": "DN1", "org": {"entity": "bos_org", "id": 10}, "bizdate": "2024-01-02",
                  "billstatus": "%1$s", "closestatus": "A", "billentry": [
                  {"id": 701, "seq": 1, "qty": 10.0, "baseqty": 10.0, "associatedqty": 4.0, "associatedbaseqty": 4.0, "rowclosestatus": "%2$s",
                   "producttype": "B", "kittransfermodel": "A", "kitpid": 1, "srcbillid": 900, "srcbillentryid": 901, "srcbillentity": "sm_salorder"},
                  {"id": 702, "seq": 2, "qty": 3.0, "baseqty": 3.0, "rowclosestatus": "%2$s", "producttype": "C", "kittransfermodel": "A", "kitpid": 1}]}%4$s]
                """.formatted(billStatus, rowStatus, orderAssociated, moreData.startsWith(",{") ? moreData : "")
                + (moreData.startsWith(",{") ? "" : moreData));
    }

    /** Records the reserve calls: method and entry ids. */
    private static List<String> recordReserve(Object answer) {
        // The list is shared with both handlers, so it fills as calls happen after this returns.
        List<String> calls = new ArrayList<>();
        for (String method : new String[]{"doReleaseReserveByEntryIds", "unDoReleaseReserveByEntryIds"}) {
            DispatchServiceHelper.register("sbs", "ReserveService", method, args -> {
                calls.add(method + " " + Arrays.asList(args));
                // A RuntimeException answer is thrown to simulate a failing service. Any other
                // answer, such as null or an OperationResult, is returned as the call's result.
                if (answer instanceof RuntimeException) {
                    throw (RuntimeException) answer;
                }
                return answer;
            });
        }
        return calls;
    }

    private static Runner click(Runner r, String item, int... rows) {
        // Arrays.toString yields a JSON array such as [0, 1]. No rows gives [], which is used to
        // test the empty selection.
        return r.play("[{\"rowClick\": \"billentry\", \"rows\": " + Arrays.toString(rows) + "}, {\"click\": \"" + item
                + "\", \"toolbar\": \"tbmainentry\"}]");
    }

    private static DynamicObject notice() {
        // Reads the stored notice rather than the view, so the asserts see what the operation
        // saved.
        return Store.get("sm_delivernotice", 700L);
    }

    private static String rowStatus(int row) {
        return notice().getDynamicObjectCollection("billentry").get(row).getString("rowclosestatus");
    }

    private static BigDecimal order(String field) {
        return Store.get("sm_salorder", 900L).getDynamicObjectCollection("billentry").get(0).getBigDecimal(field);
    }

    @Test
    void rowCloseFromTheBillReturnsQuantityToTheOrderAndClosesTheBillWithItsLastRow() {
        Runner r = runner("C", "A", 10.0, false, "").openForm("sm_delivernotice", 700L);
        List<String> reserve = recordReserve(null);
        // Only row 701 is closed. Row 702 stays open, and so does the bill.
        click(r, "rowclose", 0);
        assertEquals("行关闭操作成功。", DeliverNoticeTest.lastNotice(r.view()));
        assertEquals("B", rowStatus(0));
        assertEquals("A", rowStatus(1));
        assertEquals("A", notice().getString("closestatus"));
        assertEquals("B", r.value("rowclosestatus", 0));
        // 10 - 4 not yet delivered goes back to the order entry
        assertEquals(0, new BigDecimal("4").compareTo(order("associatedbaseqty")));
        assertEquals(0, new BigDecimal("4").compareTo(order("deliqty")));
        // The reserve release gets the entity, the "rowclose" key and the ids of the closed rows.
        assertEquals(List.of("doReleaseReserveByEntryIds [sm_delivernotice, rowclose, [701]]"), reserve);
        assertEquals("编号“DN1”，“行关闭”成功。", LogServiceHelper.logs().get(0).getOpDescription());

        // Closing the last open row closes the whole bill and records the closer and close date.
        click(r, "rowclose", 1);
        assertEquals("B", notice().getString("closestatus"));
        assertEquals(1L, notice().getDynamicObject("closer").getPkValue());
        assertNotNull(notice().getDate("closedate"));
    }

    @Test
    void rowCloseChecksAndRollback() {
        String saleOut = ",\"im_saloutbill\": [{\"id\": 1, \"billstatus\": \"B\", \"billentry\": [{\"id\": 2, \"srcbillentity\": \"sm_delivernotice\", \"srcbillid\": 700}]}]";
        // The sale-out bill has status B and comes from notice 700, so the close is blocked.
        Runner r = runner("C", "A", 10.0, false, saleOut).openForm("sm_delivernotice", 700L);
        click(r, "rowclose", 0);
        assertEquals("下游单据存在“保存”或“提交”状态，无法进行行关闭。", DeliverNoticeTest.lastNotice(r.view()));
        r = runner("B", "A", 10.0, false, "").openForm("sm_delivernotice", 700L);
        // With no rows selected, the missing-selection notice comes before the bill-status check.
        click(r, "rowclose");
        assertEquals("请选择分录行。", DeliverNoticeTest.lastNotice(r.view()));
        click(r, "rowclose", 0);
        assertEquals("单据状态必须为“已审核”才能进行操作。", DeliverNoticeTest.lastNotice(r.view()));
        // an already closed row: nothing to close
        r = runner("C", "B", 10.0, false, "").openForm("sm_delivernotice", 700L);
        click(r, "rowclose", 0);
        assertEquals("选中的分录行不可关闭。", DeliverNoticeTest.lastNotice(r.view()));
        // a deleted bill
        r = runner("C", "A", 10.0, false, "").openForm("sm_delivernotice", 700L);
        // Removing the stored bill after it has been opened makes the close find no data.
        Store.remove("sm_delivernotice", 700L);
        click(r, "rowclose", 0);
        assertEquals("数据不存在，可能已被删除。", DeliverNoticeTest.lastNotice(r.view()));

        // a failing reserve release rolls the bill and the order back
        r = runner("C", "A", 10.0, false, "").openForm("sm_delivernotice", 700L);
        // Once the release throws, the row status and the order's associated quantity of 10 are
        // back to their values before the close.
        recordReserve(new KDBizException("reserve locked"));
        click(r, "rowclose", 0);
        assertTrue(r.output().stream().anyMatch(l -> l.contains("行关闭失败:reserve locked")));
        assertEquals("A", rowStatus(0));
        assertEquals(0, BigDecimal.TEN.compareTo(order("associatedbaseqty")));
    }

    @Test
    void rowUncloseFromTheBillTakesQuantityAgainWithinTheOrdersLimit() {
        Runner r = runner("C", "B", 4.0, false, "").openForm("sm_delivernotice", 700L);
        List<String> reserve = recordReserve(null);
        click(r, "rowunclose", 0);
        assertEquals("行反关闭操作成功。", DeliverNoticeTest.lastNotice(r.view()));
        assertEquals("A", rowStatus(0));
        assertEquals("B", rowStatus(1));
        // Reopening takes the 6 undelivered units again, so the order goes from 4 to 10.
        assertEquals(0, BigDecimal.TEN.compareTo(order("associatedbaseqty")));
        assertEquals(0, BigDecimal.TEN.compareTo(order("basedeliqty")));
        // The reopen uses the same "rowclose" key as the release it undoes.
        assertEquals(List.of("unDoReleaseReserveByEntryIds [sm_delivernotice, rowclose, [701]]"), reserve);
        assertEquals("编号“DN1”，“行反关闭”成功。", LogServiceHelper.logs().get(0).getOpDescription());
    }

    @Test
    void aHandMadeRowSelectedAfterADrawnOneKeepsTheOrderWriteBack() {
        Runner r = runner("C", "A", 10.0, false, "").openForm("sm_delivernotice", 700L);
        // Selecting the source-less row 702 after row 701 must not stop 701's write-back: the
        // order ends at 4 after the close and at 10 after the reopen.
        click(r, "rowclose", 0, 1);
        assertEquals(0, new BigDecimal("4").compareTo(order("associatedbaseqty")));
        r = runner("C", "B", 4.0, false, "").openForm("sm_delivernotice", 700L);
        click(r, "rowunclose", 0, 1);
        assertEquals(0, BigDecimal.TEN.compareTo(order("associatedbaseqty")));
    }

    @Test
    void rowsDrawnFromOneOrderEntryAddUpInTheWriteBack() {
        String split = """
                ,{"id": 710, "billno": "DN2", "org": {"entity": "bos_org", "id": 10}, "billstatus": "C", "closestatus": "A", "billentry": [
                  {"id": 711, "seq": 1, "qty": 6.0, "baseqty": 6.0, "associatedqty": 4.0, "associatedbaseqty": 4.0, "rowclosestatus": "%s",
                   "srcbillid": 900, "srcbillentryid": 901, "srcbillentity": "sm_salorder"},
                  {"id": 712, "seq": 2, "qty": 3.0, "baseqty": 3.0, "rowclosestatus": "%1$s", "srcbillid": 900, "srcbillentryid": 901,
                   "srcbillentity": "sm_salorder"}]}""";
        // Notice 710 has two rows from entry 901. Row 711 has 6 - 4 = 2 undelivered and row 712
        // has all 3, so 10 - (2 + 3) = 5 returns to the order.
        Runner r = runner("C", "A", 10.0, false, split.formatted("A")).openForm("sm_delivernotice", 710L);
        click(r, "rowclose", 0, 1);
        // 2 + 3 not yet delivered go back
        assertEquals(0, new BigDecimal("5").compareTo(order("associatedbaseqty")));
        assertEquals(0, new BigDecimal("5").compareTo(order("deliqty")));
        // Reopening both rows from 5 adds the same 5 back, giving 10.
        r = runner("C", "B", 5.0, false, split.formatted("B")).openForm("sm_delivernotice", 710L);
        click(r, "rowunclose", 0, 1);
        assertEquals(0, BigDecimal.TEN.compareTo(order("associatedbaseqty")));
        // and from the list
        runner("C", "A", 10.0, false, split.formatted("A")).openList("sm_delivernotice")
            .play("[{\"select\": [[710, 711], [710, 712]]}, {\"click\": \"rowclose\"}]");
        assertEquals(0, new BigDecimal("5").compareTo(order("associatedbaseqty")));
    }

    @Test
    void rowUncloseChecksLimitAndReserveFailure() {
        // 8 associated + 6 back > upper limit 12
        Runner r = runner("C", "B", 8.0, false, "").openForm("sm_delivernotice", 700L);
        click(r, "rowunclose", 0);
        assertEquals("上游销售订单分录未发生数量无法满足回退要求，不能进行行反关闭。", DeliverNoticeTest.lastNotice(r.view()));
        assertEquals("B", rowStatus(0));
        assertEquals(0, new BigDecimal("8").compareTo(order("associatedbaseqty")));
        // Row 702 has no source order, so the limit does not apply and it reopens.
        click(r, "rowunclose", 1);
        assertEquals("行反关闭操作成功。", DeliverNoticeTest.lastNotice(r.view()));

        r = runner("C", "B", 4.0, false, "").openForm("sm_delivernotice", 700L);
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        failed.setMessage("no stock");
        // A reserve result with success false is shown with its message, and the row and the
        // order's quantity of 4 are kept.
        recordReserve(failed);
        click(r, "rowunclose", 0);
        assertEquals("行反关闭失败。no stock", DeliverNoticeTest.lastNotice(r.view()));
        assertEquals("B", rowStatus(0));
        assertEquals(0, new BigDecimal("4").compareTo(order("associatedbaseqty")));

        // The row is still open, so there is nothing to reopen.
        r = runner("C", "A", 4.0, false, "").openForm("sm_delivernotice", 700L);
        click(r, "rowunclose", 0);
        assertEquals("选中的分录行中没有可反关闭的行。", DeliverNoticeTest.lastNotice(r.view()));
        r = runner("A", "B", 4.0, false, "").openForm("sm_delivernotice", 700L);
        click(r, "rowunclose", 0);
        assertEquals("单据状态必须为“已审核”，才能操作。", DeliverNoticeTest.lastNotice(r.view()));
    }

    /**
     * Notice 710 is not audited, so the list's close fails for it alone. Its single row has no
     * source.
     */
    private static final String SECOND_BILL = """
            ,{"id": 710, "billno": "DN2", "org": {"entity": "bos_org", "id": 10}, "bizdate": "2024-01-05",
              "billstatus": "A", "closestatus": "A", "billentry": [{"id": 711, "seq": 1, "qty": 1.0, "rowclosestatus": "A"}]}""";

    @Test
    void listClosesAndReopensTheSelectedRows() {
        Runner r = runner("C", "A", 10.0, false, SECOND_BILL).openList("sm_delivernotice");
        // The list is sorted by business date, then bill number, both newest first.
        assertEquals("bizdate desc,billno desc", r.list().orderBy());
        List<String> reserve = recordReserve(null);
        r.play("[{\"select\": [[700, 701], [710, 711]]}, {\"click\": \"rowclose\"}]");
        assertEquals("B", rowStatus(0));
        assertEquals("A", rowStatus(1));
        assertEquals(0, new BigDecimal("4").compareTo(order("associatedbaseqty")));
        assertEquals("A", Store.get("sm_delivernotice", 710L).getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus"));
        // The summary counts one success and one failure, and names the failed bill with its
        // reason.
        assertEquals("“行关闭”成功1张，失败1张。 / 编号“DN2”：单据状态必须为“已审核”才能进行操作。", DeliverNoticeTest.lastNotice(r.view()));
        assertEquals("[DN1]:“行关闭”成功1张，失败1张。", LogServiceHelper.logs().get(0).getOpDescription());

        r.play("[{\"select\": [[700, 701]]}, {\"click\": \"rowunclose\"}]");
        assertEquals("“行反关闭”成功1张，失败0张。", DeliverNoticeTest.lastNotice(r.view()));
        assertEquals("A", rowStatus(0));
        assertEquals(0, BigDecimal.TEN.compareTo(order("associatedbaseqty")));
        // Two calls: the release for 701 and its undo. Bill 710 fails before it reaches the
        // reserve.
        assertEquals(2, reserve.size());

        r.play("[{\"select\": []}, {\"click\": \"rowclose\"}]");
        assertEquals("请选择要执行的数据。", DeliverNoticeTest.lastNotice(r.view()));
    }

    @Test
    void listRulesKitWideningLimitAndWholeBillClose() {
        // a kit child selected alone closes with its parent; the bill closes with its last row
        Runner r = runner("C", "A", 10.0, true, "").openList("sm_delivernotice");
        // With kit sales on, selecting only row 702 closes row 701 as well. Both are now closed,
        // so the bill closes too.
        r.play("[{\"select\": [[700, 702]]}, {\"click\": \"rowclose\"}]");
        assertEquals("B", rowStatus(0));
        assertEquals("B", rowStatus(1));
        assertEquals("B", notice().getString("closestatus"));
        assertEquals(1L, notice().getDynamicObject("closer").getPkValue());

        // unclose over the order's upper limit fails and leaves everything as it was
        r = runner("C", "B", 8.0, false, "").openList("sm_delivernotice");
        r.play("[{\"select\": [[700, 701]]}, {\"click\": \"rowunclose\"}]");
        assertTrue(DeliverNoticeTest.lastNotice(r.view()).contains("销售订单“SO1”第1行"));
        assertEquals("B", rowStatus(0));
        assertEquals(0, new BigDecimal("8").compareTo(order("associatedbaseqty")));
    }
}
