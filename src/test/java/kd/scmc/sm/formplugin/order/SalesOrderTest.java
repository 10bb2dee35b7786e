/*
 * Exercises the sales order form in the same way: a Runner built from shared JSON data, a fixed
 * clock and user 1 in org 10 opens a new bill or stored order 5000, plays events, and inspects
 * values, states, selectors, confirmations, shown forms and saved bills. The ORDER template takes
 * extra header fields and a source entity through String.format, so tests can vary the stored
 * order without repeating it. The assertions cover plan generation, receivable amounts, selector
 * filters, operation guards, the forms opened by buttons and operations, and the import path.
 * Decimals are compared by value, and references are reduced to primary keys, with 0 standing for
 * none.
 */
package kd.scmc.sm.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;
import kd.bos.runner.Runner;

/**
 * The sales order (sm_salorder) with SalesOrderPlugin: defaults, selectors, delivery and receivable
 * plans, the operation guards and follow-ups, and the import checks.
 */
class SalesOrderTest {

    /**
     * Sales info 401 points to material 301 and sells in BOX, with 12 PCS per box from the
     * conversion row. It sets a minimum order of 5, a ceiling rate of 10, a floor rate of 5, and
     * day control with 2 advance and 3 delay days. Relation row 1 links inventory org 20 to org
     * 21, and supplier 900 is the only supplier and has VMI on.
     */
    private static final String DATA = """
            "bos_org": [{"id": 10, "number": "S01", "fisaccounting": true}, {"id": 20, "number": "W01"}, {"id": 21, "number": "A01"},
                        {"id": 30, "number": "P01"}],
            "bos_billtype": [{"id": 1, "number": "SO01"}],
            "bd_biztype": [{"id": 71, "number": "220", "domain": "6"}, {"id": 72, "number": "210", "domain": "1"}],
            "bd_currency": [{"id": 1, "number": "CNY", "name": "RMB", "amtprecision": 2}],
            "bd_customer": [{"id": 100, "number": "C1", "name": "Acme", "blockedorder": "0", "bizfunction": "1"},
                            {"id": 101, "number": "C2", "name": "Blocked", "blockedorder": "1", "bizfunction": "1"}],
            "bd_measureunits": [{"id": 501, "number": "PCS", "precision": 2}, {"id": 502, "number": "BOX", "precision": 0}],
            "bd_measureunitconv": [{"id": 1, "srcunit": {"entity": "bd_measureunits", "id": 502},
                                    "desunit": {"entity": "bd_measureunits", "id": 501}, "numerator": 12.0, "denominator": 1.0}],
            "bd_material": [{"id": 301, "number": "M1", "name": "Widget", "configproperties": "2", "baseunit": {"entity": "bd_measureunits", "id": 501}}],
            "bd_materialinventoryinfo": [{"id": 1, "masterid": {"entity": "bd_material", "id": 301}, "org": {"entity": "bos_org", "id": 10}, "enablelot": true, "status": "C", "enable": "1"}],
            "bd_materialsalinfo": [{"id": 401, "masterid": {"entity": "bd_material", "id": 301}, "salesunit": {"entity": "bd_measureunits", "id": 502},
                                    "minorderqty": 5.0, "iscontrolqty": true, "dlivrateceiling": 10.0, "dlivratefloor": 5.0,
                                    "iscontrolday": true, "deliveradvdays": 2, "deliverdelaydays": 3}],
            "bd_linetype": [{"id": 601, "number": "L1", "storageout": false}, {"id": 602, "number": "L2", "storageout": true}],
            "bd_warehouse": [{"id": 801, "number": "WH1"}, {"id": 802, "number": "WH2", "createorg": {"entity": "bos_org", "id": 20}}],
            "bd_configuredcode": [{"id": 77, "number": "CFG77"}], "bd_supplierstatus": [{"id": 1, "number": "ZCGYS"}],
            "bd_supplier": [{"id": 900, "enablevmi": true, "status": "C", "enable": "1", "supplier_status": {"entity": "bd_supplierstatus", "id": 1}}],
            "bd_reccondition": [{"id": 91, "number": "RC1", "entry": [{"itemname": "deposit", "rate": 30.0, "isprepay": true},
                                                                     {"itemname": "balance", "rate": 70.0, "isprepay": false}]}],
            "bos_org_biz_relation": [{"id": 1, "fromorg": {"entity": "bos_org", "id": 20}, "toorg": {"entity": "bos_org", "id": 21},
                                      "fromview": "05", "toview": "10"}]
            """;

    /** A stored order: one row with material, 10 pcs, a delivery date; total 1000. */
    private static final String ORDER = """
            ,"sm_salorder": [{"id": 5000, "billno": "SO-1", "org": {"entity": "bos_org", "id": 10}, "billtype": {"entity": "bos_billtype", "id": 1},
               "bizdate": "2024-05-01", "customer": {"entity": "bd_customer", "id": 100}, "payingcustomer": {"entity": "bd_customer", "id": 100},
               "settlecurrency": {"entity": "bd_currency", "id": 1}, "totalallamount": 1000.0, "ispayrate": true, %s
               "billentry": [{"id": 5001, "seq": 1, "material": {"entity": "bd_materialsalinfo", "id": 401}, "materialname": "Widget",
                              "unit": {"entity": "bd_measureunits", "id": 501}, "baseunit": {"entity": "bd_measureunits", "id": 501},
                              "qty": 10.0, "baseqty": 10.0, "deliverydate": "2024-06-01", "srcbillentity": "%s"}],
               "recplanentry": [{"id": 5101, "seq": 1, "r_recadvancerate": 100.0, "r_recadvanceamount": 1000.0}]}]
            """;

    /**
     * The data body is DATA followed directly by moreData, so extra arrays must start with a
     * comma; "now" fixes the clock so that date defaults are predictable.
     */
    private static Runner runner(String moreData) {
        return Runner.fromJson("{\"data\": {" + DATA + moreData + "}, \"user\": 1, \"org\": 10, \"now\": \"2024-05-01\"}");
    }

    /**
     * The first placeholder takes header fields, which must end with a comma when not empty; the
     * second takes the source entity of row 5001. Bill 5000 is then opened.
     */
    private static Runner order(String header, String srcEntity, String moreData) {
        return runner(String.format(ORDER, header, srcEntity) + moreData).openForm("sm_salorder", 5000L);
    }

    private static Runner order() {
        return order("", "", "");
    }

    private static String lastTip(FormView view) {
        List<FormView.Notice> notices = view.notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    /**
     * Returns 0 rather than null for an empty reference, so tests check absence with assertNull on
     * the raw value instead.
     */
    private static long pk(Object value) {
        return value == null ? 0L : (Long) ((DynamicObject) value).getPkValue();
    }

    /**
     * compareTo ignores scale, so 10 and 10.00 compare equal; the failure message shows both
     * values.
     */
    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    @Test
    void newManualBillGetsCreationTypeOwnerTypeAndOwner() {
        Runner r = runner("").openForm("sm_salorder");
        // A bill created by hand gets creation type 0, while imported bills get 1.
        assertEquals("0", r.value("billcretype"));
        assertEquals("bos_org", r.value("ownertype", 0));
        // no inventory org yet: the sales org, an accounting org, owns the goods
        assertEquals(10L, pk(r.value("owner", 0)));
    }

    @Test
    void ownerOwnerTypeAndSupplyTransferRules() {
        Runner r = runner("").openForm("sm_salorder");
        // Inventory org 20 is linked to org 21 by relation row 1, so row 0's owner moves to 21.
        r.play("{\"set\": \"e_stockorg\", \"row\": 0, \"value\": 20}");
        assertEquals(21L, pk(r.value("owner", 0)), "owner follows the inventory org's accounting org");
        // Switching to supplier owners clears the owner and forces supply transfer off and locked.
        r.play("{\"set\": \"ownertype\", \"row\": 0, \"value\": \"bd_supplier\"}");
        assertNull(r.value("owner", 0));
        assertEquals(Boolean.FALSE, r.value("supplytrans", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("supplytrans", 0));
        r.play("{\"set\": \"ownertype\", \"row\": 0, \"value\": \"\"}");
        assertEquals("bd_supplier", r.value("ownertype", 0), "an emptied owner type is restored");
        // VMI business type: every row supplier-owned, owner type locked (its number is not 210)
        r.play("{\"set\": \"ownertype\", \"row\": 0, \"value\": \"bos_org\"}");
        // Business type 71 has domain 6 and number 220. Supplier 900, which has VMI on, is the
        // single candidate and can be set as the owner.
        r.play("{\"set\": \"biztype\", \"value\": 71}");
        assertEquals("bd_supplier", r.value("ownertype", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("ownertype", -1));
        assertEquals(List.of(900L), r.view().openF7("owner", 0).candidates(), "the owner picker offers VMI suppliers");
        assertEquals(900L, pk(r.play("{\"set\": \"owner\", \"row\": 0, \"value\": 900}").value("owner", 0)));
        // a line type without storage-out locks supply transfer; turning it on elsewhere empties the purchase org
        r.play("[{\"set\": \"biztype\", \"value\": 72}, {\"set\": \"linetype\", \"row\": 0, \"value\": 601}]");
        assertEquals(Boolean.FALSE, r.view().enabled("supplytrans", 0));
        // Line type 602 allows storage-out, which unlocks supply transfer. Turning transfer on
        // after purchase org 30 was set empties that org.
        r.play("[{\"set\": \"linetype\", \"row\": 0, \"value\": 602}, {\"set\": \"purorg\", \"row\": 0, \"value\": 30},"
                + " {\"set\": \"supplytrans\", \"row\": 0, \"value\": true}]");
        assertEquals(Boolean.TRUE, r.view().enabled("supplytrans", 0));
        assertNull(r.value("purorg", 0));
    }

    @Test
    void viewStateOnLoad() {
        // This order has source entity sm_quotationbill and the enablexssalorderbill bill
        // parameter; the plain order below has neither, and the two show opposite states.
        Runner r = order("", "sm_quotationbill",
                ",\"bos_billparameter\": [{\"id\": 1, \"formid\": \"sm_salorder\", \"key\": \"enablexssalorderbill\", \"value\": true}]");
        FormView view = r.view();
        assertEquals(Boolean.FALSE, view.enabled("customer"), "a bill drawn from a quotation keeps its customer");
        assertEquals(Boolean.TRUE, view.visible("bizchange"));
        assertEquals(Boolean.FALSE, view.visible("bar_change"));
        assertEquals(Boolean.FALSE, view.enabled("r_recadvanceamount", -1), "paying by rate locks the amount");
        Runner plain = order();
        assertEquals(Boolean.TRUE, plain.view().enabled("customer"));
        assertEquals(Boolean.TRUE, plain.view().visible("bar_change"));
        assertEquals(Boolean.FALSE, plain.view().visible("bizchange"));
    }

    @Test
    void selectorFilters() {
        Runner r = runner("").openForm("sm_salorder");
        // Row 0 has no inventory org yet, so the warehouse selector is cancelled with a tip.
        FormView.F7 warehouse = r.view().openF7("warehouse", 0);
        assertTrue(warehouse.cancelled());
        assertEquals("请选择发货组织。", lastTip(r.view()));
        r.play("{\"set\": \"e_stockorg\", \"row\": 0, \"value\": 20}");
        // Warehouse 802 is the only warehouse created by org 20.
        assertEquals(List.of(802L), r.view().openF7("warehouse", 0).candidates());
        assertEquals(List.of(21L), r.view().openF7("owner", 0).candidates(), "owners: the accounting orgs of the inventory org");
        assertEquals(List.of(100L), r.view().openF7("customer", -1).candidates(), "blocked customers are not offered");
        FormView.F7 priceList = r.view().openF7("pricelist", -1);
        assertTrue(priceList.cancelled());
        assertEquals("请选择订货客户。", lastTip(r.view()));
        // The purchase org selector opens even without supply transfer.
        FormView.F7 purOrg = r.view().openF7("purorg", 0);
        assertFalse(purOrg.cancelled());
        assertTrue(purOrg.filters().isEmpty(), "no supply transfer: no purchase org filter");
    }

    @Test
    void generateDeliveryPlans() {
        Runner r = order();
        // Generating plans needs a focused material row. The result is one plan row for the full
        // 10 pcs, with change type A and the row's delivery date.
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"click\": \"gendeliverplan\", \"toolbar\": \"tbmainentry\"}]");
        assertEquals(1, r.model().getEntryRowCount("orderdeliverentry"));
        assertDecimal("10", r.value("d_planqty", 0));
        assertEquals("A", r.value("delentrychangetype", 0));
        assertEquals(r.value("deliverydate", 0), r.value("d_plandeliverydate", 0));
        // plans exist: a Yes/No question, regenerated on Yes from the changed quantity
        r.play("[{\"set\": \"qty\", \"row\": 0, \"value\": 12.0}, {\"click\": \"gendeliverplan\", \"toolbar\": \"tbmainentry\"}]");
        // The question carries callback id gendeliverplan, and the plan keeps 10 until the
        // question is answered.
        assertEquals("gendeliverplan", r.view().confirms().get(r.view().confirms().size() - 1).callBackId());
        assertDecimal("10", r.value("d_planqty", 0));
        // Answering Yes replaces the old plan instead of adding a second row.
        r.play("{\"confirm\": \"gendeliverplan\", \"result\": \"Yes\"}");
        assertEquals(1, r.model().getEntryRowCount("orderdeliverentry"));
        assertDecimal("12", r.value("d_planqty", 0));
        // a row without quantity only gets a message listing it
        r.play("[{\"set\": \"qty\", \"row\": 0, \"value\": 0.0}, {\"click\": \"gendeliverplan\", \"toolbar\": \"tbmainentry\"}]");
        // The detail names row 1 as having an empty material, unit or quantity.
        assertEquals("物料明细第1行的物料编码、计量单位、数量存在空值。", r.view().confirms().get(r.view().confirms().size() - 1).detail());
    }

    @Test
    void deliveryPlanRowGuardsDefaultsAndUnitSync() {
        Runner r = runner("").openForm("sm_salorder");
        // The same list object is read again after the delete, so the test relies on new view ids
        // being appended to it.
        List<String> redrawn = r.view().updatedViews();
        int before = redrawn.size();
        r.play("{\"deleteRow\": \"billentry\", \"rows\": [0]}");
        assertTrue(redrawn.subList(before, redrawn.size()).contains("billentry"), "the entry is refreshed after a row delete");
        // clickItem returns false when the plan toolbar click is refused; after the delete, no
        // material row is focused.
        assertFalse(r.view().clickItem("plan_addrow", "tbdeliverentry"), "no focused material row");
        assertEquals("请选择物料明细分录行。", lastTip(r.view()));
        r = order();
        // The first plan row is set to 4 pcs before the second plan row is created.
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"op\": \"newentry\", \"entry\": \"orderdeliverentry\"},"
                + " {\"set\": \"d_planqty\", \"row\": 0, \"value\": 4.0}, {\"op\": \"newentry\", \"entry\": \"orderdeliverentry\"}]");
        assertDecimal("4", r.value("d_planqty", 0));
        // the new plan row takes what is not yet planned
        assertDecimal("6", r.value("d_planqty", 1));
        // The new plan row also takes the row's unit, 501.
        assertEquals(501L, pk(r.value("d_planunit", 1)));
        // Setting a plan date copies it into the plan delivery date.
        r.play("{\"set\": \"d_plandate\", \"row\": 1, \"value\": \"2024-07-01\"}");
        assertEquals(r.value("d_plandate", 1), r.value("d_plandeliverydate", 1));
        r.play("{\"set\": \"unit\", \"row\": 0, \"value\": 502}");
        assertEquals(502L, pk(r.value("d_planunit", 0)), "plans follow the row's unit");
    }

    @Test
    void receivablePlanAmounts() {
        Runner r = order();
        // A rate of 40 on the total of 1000 gives 400, all of which is still unreceived.
        r.play("{\"set\": \"r_recadvancerate\", \"row\": 0, \"value\": 40.0}");
        assertDecimal("400", r.value("r_recadvanceamount", 0));
        assertDecimal("400", r.value("r_unremainamount", 0));
        // With ispayrate off, an amount of 250 out of 1000 gives a rate of 25, and the amount
        // column unlocks.
        r.play("[{\"set\": \"ispayrate\", \"value\": false}, {\"set\": \"r_recadvanceamount\", \"row\": 0, \"value\": 250.0}]");
        // paying by amount derives the rate
        assertDecimal("25", r.value("r_recadvancerate", 0));
        assertEquals(Boolean.TRUE, r.view().enabled("r_recadvanceamount", -1));
        // a receipt condition rebuilds the plan from its rows (by rate)
        r.play("[{\"set\": \"ispayrate\", \"value\": true}, {\"set\": \"reccondition\", \"value\": 91}]");
        assertEquals(2, r.model().getEntryRowCount("recplanentry"));
        assertDecimal("300", r.value("r_recadvanceamount", 0));
        assertDecimal("700", r.value("r_unremainamount", 1));
        assertEquals(Boolean.TRUE, r.value("r_needrecadvance", 0));
        // Turning r_needrecadvance off clears the related bill number; null and empty both count
        // as cleared.
        r.play("[{\"set\": \"r_relbillno\", \"row\": 0, \"value\": \"AR-1\"}, {\"set\": \"r_needrecadvance\", \"row\": 0, \"value\": false}]");
        assertEquals("", r.value("r_relbillno", 0) == null ? "" : r.value("r_relbillno", 0));
        // a paste of amounts, the first cleared: each row by its own
        r.play("[{\"set\": \"ispayrate\", \"value\": false}, {\"set\": \"r_recadvanceamount\", \"rows\": [0, 1], \"value\": [null, 100.0]}]");
        // Clearing row 0's amount leaves it nothing unreceived, while row 1 keeps its own 100.
        assertDecimal("0", r.value("r_unremainamount", 0));
        assertDecimal("100", r.value("r_unremainamount", 1));
    }

    @Test
    void advanceReceiptMatchingNeedsSettlementOrg() {
        Runner r = order();
        // Row 0 of the receivable plan has no settlement org, so matching stops with a tip and
        // opens no form.
        r.play("{\"op\": \"matchamount\"}");
        assertEquals("请维护收款计划分录行的结算组织后再匹配预收款。", lastTip(r.view()));
        assertTrue(r.view().shownForms().isEmpty());
        // With settlement org 10, the match form opens and receives the customer name, currency
        // name, order date and bill number as custom parameters.
        r.play("[{\"set\": \"r_recsettleorg\", \"row\": 0, \"value\": 10}, {\"op\": \"matchamount\"}]");
        FormShowParameter match = r.view().shownForms().get(0);
        assertEquals("sm_recmatch", match.getFormId());
        assertEquals("Acme", match.getCustomParam("customer"));
        assertEquals("RMB", match.getCustomParam("settlecurrency"));
        assertEquals("2024-05-01", match.getCustomParam("bizdate"));
        assertEquals("SO-1", match.getCustomParam("billno"));
    }

    @Test
    void changeBillCreationNeedsPermission() {
        Runner r = order();
        // User 1 has no permission row for the change bill, so the change operation is cancelled
        // with a tip.
        r.play("{\"op\": \"change\"}");
        assertTrue(r.view().operations().get(0).cancelled());
        assertEquals("无销售订单变更单新增权，请联系管理员。", lastTip(r.view()));
        // A bos_user_perm row for entity sm_xsalorder in org 10, carrying this permission item,
        // lets the operation pass.
        Runner granted = order("", "", ",\"bos_user_perm\": [{\"id\": 1, \"user\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10},"
                + " \"entity\": \"sm_xsalorder\", \"permitem\": \"47156aff000000ac\"}]");
        granted.play("{\"op\": \"change\"}");
        assertFalse(granted.view().operations().get(0).cancelled());
    }

    @Test
    void preInvoicingOpensTheTargetBills() {
        Runner r = order();
        // The onlytax option opens an original bill, saved in Store, that carries the order id,
        // customer and total.
        r.play("{\"op\": \"preinvoicing\", \"option\": {\"PreOriginalParam\": \"onlytax\"}}");
        BillShowParameter original = (BillShowParameter) r.view().shownForms().get(0);
        assertEquals("sim_original_bill", original.getFormId());
        DynamicObject bill = kd.bos.runner.Store.get("sim_original_bill", original.getPkId());
        assertEquals(5000L, bill.getLong("srcbillid"));
        assertEquals(100L, pk(bill.get("customer")));
        assertDecimal("1000", bill.get("totalallamount"));
        // all amounts: the rows are pushed to one financial receivable, which opens
        r.play("{\"op\": \"preinvoicing\", \"option\": {\"PreOriginalParam\": \"allamount\"}}");
        BillShowParameter finar = (BillShowParameter) r.view().shownForms().get(1);
        assertEquals("ar_finarbill", finar.getFormId());
        DynamicObject target = kd.bos.runner.Store.get("ar_finarbill", finar.getPkId());
        // The single order row becomes a single receivable row, and the receivable's org is sales
        // org 10.
        assertEquals(1, target.getDynamicObjectCollection("billentry").size());
        assertEquals(10L, pk(target.get("org")));
    }

    @Test
    void kitExpansionNeedsOrderDate() {
        Runner r = runner("").openForm("sm_salorder");
        // The order date is cleared on the model directly, without a set event, before kit
        // expansion is tried.
        r.model().getDataEntity().set("bizdate", null);
        r.play("{\"op\": \"expandkit\"}");
        assertTrue(r.view().operations().get(0).cancelled());
        assertEquals("请维护“订单日期”字段。", lastTip(r.view()));
    }

    @Test
    void materialCustomerAndTaxFlagReactions() {
        // Price list 90 is added to the data so that it can be picked before the customer changes.
        Runner r = runner(",\"sm_salepricelist\": [{\"id\": 90, \"number\": \"PL1\"}]").openForm("sm_salorder");
        r.play("[{\"set\": \"customer\", \"value\": 100}, {\"set\": \"pricelist\", \"value\": 90},"
                + " {\"set\": \"customer\", \"value\": 101}]");
        assertNull(r.value("pricelist"), "a new customer empties the price list");
        // Material 401 copies day and quantity control from its sales info, namely 2 advance days
        // and a ceiling rate of 10, and empties the purchase org set just before.
        r.play("[{\"set\": \"purorg\", \"row\": 0, \"value\": 30}, {\"set\": \"material\", \"row\": 0, \"value\": 401}]");
        assertEquals(Boolean.TRUE, r.value("iscontrolday", 0));
        assertEquals(2, r.value("deliveradvdays", 0));
        assertEquals(Boolean.TRUE, r.value("iscontrolqty", 0));
        assertDecimal("10", r.value("deliverrateup", 0));
        assertNull(r.value("purorg", 0), "a new material empties the purchase org");
        // Turning day control off sets the advance days to 0.
        r.play("{\"set\": \"iscontrolday\", \"row\": 0, \"value\": false}");
        assertEquals(0, r.value("deliveradvdays", 0));
        // without tax the net price is entered, not the price with tax
        r.play("{\"set\": \"istax\", \"value\": false}");
        assertEquals(Boolean.TRUE, r.view().enabled("price", -1));
        assertEquals(Boolean.FALSE, r.view().enabled("priceandtax", -1));
    }

    @Test
    void deliveryToleranceAndMinimumOrderQuantity() {
        Runner r = runner("").openForm("sm_salorder")
                .play("[{\"set\": \"material\", \"row\": 0, \"value\": 401}, {\"set\": \"unit\", \"row\": 0, \"value\": 501}]");
        // a quantity leaving 0 re-applies the lot state of the row's lot-managed material
        r.view().setEnable(Boolean.FALSE, 0, "lotnumber");
        r.play("{\"set\": \"qty\", \"row\": 0, \"value\": 200.0}");
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0));
        // The upper limit is 200 × 1.1 = 220 and the lower limit is 200 × 0.95 = 190.
        assertDecimal("220", r.value("deliverqtyup", 0));
        assertDecimal("190", r.value("deliverqtydown", 0));
        // 5 boxes of 12 pieces
        assertDecimal("60", r.value("minorderbaseqty", 0));
        // A floor rate of 20 gives 200 × 0.8 = 160.
        r.play("{\"set\": \"deliverratedown\", \"row\": 0, \"value\": 20.0}");
        assertDecimal("160", r.value("deliverqtydown", 0));
        // With control off, the rates become 0 and the limits equal the quantity of 200.
        r.play("{\"set\": \"iscontrolqty\", \"row\": 0, \"value\": false}");
        assertDecimal("0", r.value("deliverrateup", 0));
        assertDecimal("200", r.value("deliverqtyup", 0));
    }

    @Test
    void logisticsInfoOpensNewOrExisting() {
        Runner r = order();
        // No logistics record with the order's id exists, so the form opens in ADDNEW mode with
        // the order id as a custom parameter.
        r.play("{\"click\": \"bar_logistics\"}");
        BillShowParameter fresh = (BillShowParameter) r.view().shownForms().get(0);
        assertEquals("sm_logisticsinfo", fresh.getFormId());
        assertEquals(OperationStatus.ADDNEW, fresh.getStatus());
        assertEquals(Long.valueOf(5000L), fresh.getCustomParam("id"));
        // A sm_logisticsinfo row with id 5000 makes the button open that record in EDIT mode on
        // the same key.
        Runner existing = order("", "", ",\"sm_logisticsinfo\": [{\"id\": 5000, \"number\": \"L1\"}]");
        existing.play("{\"click\": \"bar_logistics\"}");
        BillShowParameter edit = (BillShowParameter) existing.view().shownForms().get(0);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals(5000L, edit.getPkId());
    }

    @Test
    void historicalPriceReportNeedsSelectedMaterial() {
        // With no row focused the report refuses; a focused row without a material gets a second
        // tip.
        Runner r = runner("").openForm("sm_salorder").play("{\"click\": \"historicalpricequery\"}");
        assertEquals("请选择物料明细分录行。", lastTip(r.view()));
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"click\": \"historicalpricequery\"}]");
        assertEquals("物料编码不能为空。", lastTip(r.view()));
        Runner withMaterial = order();
        withMaterial.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"click\": \"historicalpricequery\"}]");
        ReportShowParameter report = (ReportShowParameter) withMaterial.view().shownForms().get(0);
        assertEquals("sal_historicalprice_new", report.getFormId());
        // The report filter holds material master 301, which lies behind sales info 401, as a set.
        assertEquals(Set.of(301L), report.getQueryParam().getFilter().getValue("materialfield"));
    }

    @Test
    void productConfigurationOfAConfiguredPart() {
        // A new bill's row has no material, so configuration stops with a tip.
        Runner r = runner("").openForm("sm_salorder").play("{\"click\": \"selconfig\", \"toolbar\": \"tbmainentry\"}");
        assertEquals("请先维护物料，再进行选配。", lastTip(r.view()));
        r = order();
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"click\": \"selconfig\", \"toolbar\": \"tbmainentry\"}]");
        FormShowParameter config = r.view().shownForms().get(0);
        assertEquals("pdm_productconfig", config.getFormId());
        // The material is passed to the configurator as the master id in string form.
        assertEquals("301", config.getCustomParam("material"));
        // Closing the configurator with configCodeBack 77 writes configured code 77 to the focused
        // row.
        r.play("{\"close\": \"selconfig\", \"data\": {\"configCodeBack\": 77}}");
        assertEquals(77L, pk(r.value("configuredcode", 0)));
    }

    @Test
    void rowTerminateRefusedOnVirtualBill() {
        // isvirtualbill reaches the header through the first placeholder, together with its
        // trailing comma.
        Runner r = order("\"isvirtualbill\": true,", "", "");
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"click\": \"rowterminate\", \"toolbar\": \"tbmainentry\"}]");
        assertEquals("单据“SO-1”为虚单，不允许终止。", lastTip(r.view()));
        // The refusal names the bill number and is shown as an error-kind notification.
        assertEquals("error", r.view().notifications().get(r.view().notifications().size() - 1).kind());
    }

    @Test
    void importChecksAndDefaults() {
        Runner r = runner("");
        // The first import row uses a service bill type with paymode CASH. The second has a date
        // and one entry row with qty 8.
        List<Runner.ImportResult> results = r.importRows("sm_salorder", List.of(
                Map.of("billno", "IMP-1", "paymode", "CASH", "billtype", Map.of("importprop", "number", "number", "sm_SalesOrder_SERV_BT_S")),
                Map.of("billno", "IMP-2", "bizdate", "2024-05-03", "billentry", List.of(Map.of("qty", 8.0)))));
        // The first row is rejected with a message that service orders must use credit sale as the
        // payment mode.
        assertFalse(results.get(0).ok());
        assertTrue(results.get(0).messages().contains("服务类销售订单的付款方式应为赊销。"));
        assertTrue(results.get(1).ok(), String.valueOf(results.get(1)));
        DynamicObject bill = kd.bos.runner.Store.get("sm_salorder", results.get(1).pk());
        // Imported bills get creation type 1.
        assertEquals("1", bill.getString("billcretype"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(bill.getDate("bizdate"), row.getDate("deliverydate"), "no delivery date: the order date");
        // The imported row has no material, and its upper limit equals its quantity of 8.
        assertDecimal("8", row.getBigDecimal("deliverqtyup"));
    }

    @Test
    void kitParentToChildSyncAndLocks() {
        // Kit sales are on for org 10. Row 5202, with type C, shares kitpid 5201 with row 5201,
        // which has type B, and both use transfer model A.
        Runner r = runner(",\"sm_appparameter\": [{\"id\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"iskitsales\": true}],"
                + " \"sm_salorder\": [{\"id\": 5200, \"billno\": \"SO-K\", \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"billentry\": ["
                + " {\"id\": 5201, \"seq\": 1, \"producttype\": \"B\", \"kitpid\": 5201, \"kittransfermodel\": \"A\", \"qty\": 1.0},"
                + " {\"id\": 5202, \"seq\": 2, \"producttype\": \"C\", \"kitpid\": 5201, \"kittransfermodel\": \"A\", \"qty\": 2.0}]}]")
                .openForm("sm_salorder", 5200L);
        assertEquals(Boolean.FALSE, r.view().enabled("deliverydate", 1), "a KIT child takes its delivery columns from the head");
        assertEquals(Boolean.FALSE, r.view().enabled("supplytrans", 1));
        // The date and ceiling rate set on row 0 are copied to row 1.
        r.play("[{\"set\": \"deliverydate\", \"row\": 0, \"value\": \"2024-08-01\"},"
                + " {\"set\": \"deliverrateup\", \"row\": 0, \"value\": 7.0}]");
        assertEquals(r.value("deliverydate", 0), r.value("deliverydate", 1));
        assertDecimal("7", r.value("deliverrateup", 1));
    }
}
