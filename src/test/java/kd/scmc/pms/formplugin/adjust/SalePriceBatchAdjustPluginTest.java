/*
 * Drives the batch adjustment form. An org and currency are preset from the user's org
 * permissions, and the pickers are guarded. Changing the org clears the filters after a confirm.
 * Execute finds the price rows of matching price lists, asks for a confirm, then stores one
 * adjustment bill per list and writes an operation log. Price list 9001 is always loaded; extra
 * entity arrays passed to batch replace the shared ones of the same name.
 */
package kd.scmc.pms.formplugin.adjust;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * The batch adjustment (sm_basebatchadjustment): filters, and adjustment bills generated from the matching price lists.
 */
class SalePriceBatchAdjustPluginTest {

    /** The user is permitted on orgs 11 and 10. */
    private static final String ORG11 = """
        "bos_user_perm": [{"id": 1, "user": {"entity": "bos_user", "id": 1}, "org": {"entity": "bos_org", "id": 11}, "viewtype": "03"},
                          {"id": 2, "user": {"entity": "bos_user", "id": 1}, "org": {"entity": "bos_org", "id": 10}, "viewtype": "03"}]""";

    /**
     * The price list goes first and the extras after it, so a later member with the same entity
     * name replaces an earlier one when the runner merges them.
     */
    private static Runner batch(String... extra) {
        String[] data = new String[extra.length + 1];
        data[0] = PRICE_LIST;
        System.arraycopy(extra, 0, data, 1, extra.length);
        return runner(data).openForm("sm_basebatchadjustment");
    }

    /**
     * Takes the latest confirm; it throws if none was raised.
     */
    private static String lastConfirm(FormView view) {
        return view.confirms().get(view.confirms().size() - 1).message();
    }

    @Test
    void newBatchTakesAPermittedOrgAndItsCurrency() {
        Runner r = batch(ORG11);
        // With permissions on 11 and then 10, the form still picks org 10, and its currency 1.
        assertEquals(10L, pk(r.value("org")));
        assertEquals(1L, pk(r.value("currency")));

        Runner other = batch("\"bos_user_perm\": [{\"id\": 1, \"user\": {\"entity\": \"bos_user\", \"id\": 1}, \"org\": {\"entity\": \"bos_org\", \"id\": 11}}]");
        // With only org 11 permitted, org 11 and its currency 2 are taken.
        assertEquals(11L, pk(other.value("org")));
        assertEquals(2L, pk(other.value("currency")));

        Runner none = batch("\"bos_user_perm\": []");
        // With no permitted org, both fields stay empty.
        assertNull(none.value("org"));
        assertNull(none.value("currency"));
    }

    @Test
    void pickersNeedAnOrgAndOneOfEachPair() {
        Runner r = batch("\"bos_user_perm\": []");
        // The currency picker is cancelled while no org is set.
        assertTrue(r.view().openF7("currency", -1).cancelled());
        assertEquals("请选择销售组织。", lastNotice(r.view()));

        r.play("[{\"set\": \"org\", \"value\": 10}, {\"set\": \"customer\", \"value\": 601}, {\"set\": \"materialgroup\", \"value\": 801}]");
        // Setting the org fills currency 1.
        assertEquals(1L, pk(r.value("currency")));
        // The customer is set, so the customer group picker is refused. Likewise, a material group
        // is set, so the material picker is refused. The customer picker itself still opens.
        assertTrue(r.view().openF7("customergroup", -1).cancelled());
        assertEquals("客户和客户分类不能同时维护值。", lastNotice(r.view()));
        assertTrue(r.view().openF7("material", -1).cancelled());
        assertEquals("物料和物料分类不能同时维护值。", lastNotice(r.view()));
        assertFalse(r.view().openF7("customer", -1).cancelled());
    }

    @Test
    void changingTheOrgClearsTheFiltersOrRestoresIt() {
        Runner r = batch(ORG11).play("[{\"set\": \"customer\", \"value\": 601}, {\"set\": \"org\", \"value\": 11},"
            + " {\"confirm\": \"org\", \"result\": \"Cancel\"}]");
        // Cancelling the confirm puts org 10 back and keeps customer 601.
        assertEquals(10L, pk(r.value("org")));
        assertEquals(601L, pk(r.value("customer")));

        r.play("[{\"set\": \"org\", \"value\": 11}, {\"confirm\": \"org\", \"result\": \"Yes\"}]");
        assertEquals(11L, pk(r.value("org")));
        // Confirming clears the customer filter and switches the currency to org 11's currency 2.
        assertNull(r.value("customer"));
        assertEquals(2L, pk(r.value("currency")));

        r.play("[{\"set\": \"material\", \"value\": 301}, {\"set\": \"org\", \"value\": null}]");
        // Clearing the org empties the material filter and the currency; no confirm step is played
        // here.
        assertNull(r.value("material"));
        assertNull(r.value("currency"));
    }

    @Test
    void executeGeneratesAdjustmentBillsAndLogs() {
        Runner r = batch().play("[{\"set\": \"material\", \"value\": 302}, {\"op\": \"execute\"}]");
        // Filtering on material 302 finds one price row, and the count is shown in the first
        // confirm.
        assertEquals("已找到1行数据，点击“确定”将批量生成基价调整单。", lastConfirm(r.view()));

        // Records the log count first, so that the entry written by execute can be read at that
        // index.
        int logs = LogServiceHelper.logs().size();
        r.play("{\"confirm\": \"execute\", \"result\": \"Yes\"}");
        assertEquals("共1条数据，成功1条，失败0条。", lastConfirm(r.view()));
        List<DynamicObject> bills = Store.all("sm_salepriceadjust");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals(9001L, pk(bill.get("salepricelist")));
        // The generated bill is stored as a saved bill with change mode B, status A and the org of
        // price list 9001.
        assertEquals("B", bill.getString("changemode"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(10L, pk(bill.get("org")));
        assertEquals("B", bill.getDynamicObjectCollection("customerentryentity").get(0).getString("cusadjustflag"));
        // only the row of the chosen material
        DynamicObject row = bill.getDynamicObjectCollection("priceentryentity").get(0);
        // Only the row of material 302 is copied, with its price of 50 and tax rate 32, flagged B.
        assertEquals(1, bill.getDynamicObjectCollection("priceentryentity").size());
        assertEquals(302L, pk(row.get("material")));
        assertEquals("50", num(row.get("adjprice")));
        assertEquals(32L, pk(row.get("adjtaxrateid")));
        assertEquals("B", row.getString("adjustflag"));

        AppLogInfo log = LogServiceHelper.logs().get(logs);
        assertEquals("执行", log.getOpName());
        assertEquals("执行成功", log.getOpDescription());
        assertEquals("sm_basebatchadjustment", log.getBizObjID());
        assertEquals(10L, log.getOrgID());

        // Customer 602 matches no price list, so execute ends on the "nothing found" confirm.
        Runner none = batch().play("[{\"set\": \"customer\", \"value\": 602}, {\"op\": \"execute\"}]");
        assertEquals("未找到需要批量调整的数据。", lastConfirm(none.view()));
    }
}
