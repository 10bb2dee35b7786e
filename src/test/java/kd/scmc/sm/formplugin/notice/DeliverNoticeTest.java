/*
 * Drives the delivery notice form through a Runner built from one shared JSON data set plus
 * per-test additions, opening new, stored or copied bills as user 1 in org 10. Each test plays
 * scripted events such as set, addRow, f7 and op, then reads back field values, enabled and
 * visible states, selector candidates and notifications. The helpers reduce picked objects to
 * primary keys, read the newest notification, and sum up the newest selector as either its
 * candidate list or its cancellation message. Expected values are traced from fixture rows such as
 * the org relations, operator groups and material sales info.
 */
package kd.scmc.sm.formplugin.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/**
 * The delivery notice bill (sm_delivernotice): defaults from the user and the delivery org, dependants of the
 * delivery org and operator, selectors, quantity limits, owner types, kit rows and copying.
 */
class DeliverNoticeTest {

    /**
     * The shared fixture is spliced into the body of the "data" object, so it holds bare entity
     * arrays with no outer braces, and every addition must start with a comma. Orgs 10 and 30 are
     * accounting orgs. Relation rows link 11 to 30, 11 to 21 and 10 to 11. Sales info 600 belongs
     * to material 500, has quantity control on, and has a ceiling rate of 10 and a floor rate of
     * 5.
     */
    static final String DATA = """
            "bos_org": [{"id": 10, "number": "S01", "fisaccounting": true}, {"id": 11, "number": "W01"}, {"id": 13, "number": "W02"},
                        {"id": 20, "number": "D01"}, {"id": 21, "number": "D02"}, {"id": 22, "number": "D03"}, {"id": 30, "number": "A01", "fisaccounting": true}],
            "bos_org_biz_relation": [{"id": 1, "fromorg": {"entity": "bos_org", "id": 11}, "toorg": {"entity": "bos_org", "id": 30}, "fromview": "05", "toview": "10"},
                                     {"id": 2, "fromorg": {"entity": "bos_org", "id": 11}, "toorg": {"entity": "bos_org", "id": 21}, "fromview": "15", "toview": "01"},
                                     {"id": 3, "fromorg": {"entity": "bos_org", "id": 10}, "toorg": {"entity": "bos_org", "id": 11}, "fromview": "03", "toview": "05"}],
            "bos_user": [{"id": 1, "number": "u1", "mainorg": {"entity": "bos_org", "id": 20}}, {"id": 2, "number": "u2", "mainorg": {"entity": "bos_org", "id": 22}}],
            "bos_user_perm": [{"id": 1, "user": {"entity": "bos_user", "id": 1}, "org": {"entity": "bos_org", "id": 10}}],
            "bos_billtype": [{"id": 1, "number": "DN01"}],
            "bd_biztype": [{"id": 61, "number": "210", "domain": "1"}, {"id": 62, "number": "230", "domain": "1"}, {"id": 63, "number": "610", "domain": "6"}],
            "bd_operatorgroup": [{"id": 300, "number": "K1", "operatorgrouptype": "KCZ", "enable": "1", "createorg": {"entity": "bos_org", "id": 11}},
                                 {"id": 301, "number": "K2", "operatorgrouptype": "KCZ", "enable": "1", "createorg": {"entity": "bos_org", "id": 10}},
                                 {"id": 302, "number": "X1", "operatorgrouptype": "XSZ", "enable": "1", "createorg": {"entity": "bos_org", "id": 11}},
                                 {"id": 303, "number": "K3", "operatorgrouptype": "KCZ", "enable": "0", "createorg": {"entity": "bos_org", "id": 11}}],
            "bd_operator": [{"id": 3001, "operatorid": {"entity": "bos_user", "id": 1}, "operatorgrpid": 300, "invalid": false},
                            {"id": 3002, "operatorid": {"entity": "bos_user", "id": 2}, "operatorgrpid": 300, "invalid": false},
                            {"id": 3003, "operatorid": {"entity": "bos_user", "id": 1}, "operatorgrpid": 301, "invalid": false},
                            {"id": 3004, "operatorid": {"entity": "bos_user", "id": 2}, "operatorgrpid": 303, "invalid": false}],
            "bd_customer": [{"id": 100, "number": "C1", "bizfunction": "1,2", "consignment": true, "blockedshipment": "0"},
                            {"id": 101, "number": "C2", "bizfunction": "1", "blockedshipment": "1"}, {"id": 102, "number": "C3", "bizfunction": "2", "blockedshipment": "0"}],
            "sm_salepricelist": [{"id": 50, "number": "P1", "status": "C", "org": {"entity": "bos_org", "id": 10}, "applycustomer": "A"},
                                 {"id": 51, "number": "P2", "status": "C", "org": {"entity": "bos_org", "id": 11}, "applycustomer": "A"}],
            "bd_linetype": [{"id": 81, "number": "010"}],
            "bd_warehouse": [{"id": 71, "number": "WH1"}, {"id": 72, "number": "WH2", "createorg": {"entity": "bos_org", "id": 11}}],
            "bd_measureunits": [{"id": 7, "number": "PCS", "precision": 2}],
            "bd_material": [{"id": 500, "number": "M1", "enablevmi": true}, {"id": 501, "number": "M2"}],
            "bd_materialinventoryinfo": [{"id": 1, "masterid": {"entity": "bd_material", "id": 500}, "org": {"entity": "bos_org", "id": 11}, "enablelot": true, "status": "C", "enable": "1"}],
            "bd_materialsalinfo": [{"id": 600, "masterid": {"entity": "bd_material", "id": 500}, "iscontrolqty": true, "dlivrateceiling": 10.0, "dlivratefloor": 5.0},
                                   {"id": 601, "masterid": {"entity": "bd_material", "id": 501}}]
            """;

    /**
     * The sales parameter text is built from the kit-sales flag alone, so kit tests pass true and
     * the other tests pass false.
     */
    static Runner runner(boolean kitSale, String moreData) {
        return runner("\"iskitsales\": " + kitSale, moreData);
    }

    /** The data above, the sales parameters of org 10 (e.g. "iskitsales": true) and more data; user 1, org 10. */
    static Runner runner(String parameters, String moreData) {
        // The sm_appparameter array for org 10 always sits between the shared data and moreData,
        // so a non-empty moreData must begin with a comma.
        return Runner.fromJson("{\"data\": {" + DATA
                + ",\"sm_appparameter\": [{\"id\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10}, " + parameters + "}]"
                + moreData + "}, \"user\": 1, \"org\": 10}");
    }

    /**
     * Null stays null so that assertNull can check cleared references; otherwise the primary key
     * of the referenced object is returned.
     */
    static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    /**
     * Returns null when no notification was shown, otherwise the text of the newest one.
     */
    static String lastNotice(FormView view) {
        List<FormView.Notice> notices = view.notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    /**
     * A negative row opens the selector of a header field and leaves the row key out of the event;
     * any other row opens the selector of an entry field in that row.
     */
    private static String f7(Runner r, String field, int row) {
        r.play("{\"f7\": \"" + field + "\"" + (row >= 0 ? ", \"row\": " + row : "") + "}");
        List<FormView.F7> f7s = r.view().f7s();
        // The newest recorded selector is the one just opened. A cancelled selector yields
        // "cancelled: " plus the newest notice, so tests can compare the refusal text; otherwise
        // the candidate keys are returned as a list string.
        FormView.F7 f7 = f7s.get(f7s.size() - 1);
        return f7.cancelled() ? "cancelled: " + lastNotice(r.view()) : f7.candidates().toString();
    }

    @Test
    void newBillTakesTheUsersOperatorAndRowDefaults() {
        Runner r = runner(false, "").openForm("sm_delivernotice");
        // delivery org 10: the user's operator row in its enabled inventory group 301
        assertEquals(3003L, pk(r.value("deliveroperator")));
        assertEquals(301L, pk(r.value("invgroup")));
        // Department 20 is the main org of user 1.
        assertEquals(20L, pk(r.value("deliverdept")));
        assertEquals(Boolean.TRUE, r.view().enabled("invgroup"));
        assertEquals(10L, pk(r.value("e_deliverorg", 0)));
        // Org 10 is an accounting org, and a new row takes it both as its delivery org and as its
        // owner, with the organisation owner type.
        assertEquals("bos_org", r.value("ownertype", 0));
        assertEquals(10L, pk(r.value("owner", 0)));
        assertEquals(Boolean.TRUE, r.view().visible("changedeliverpanel"));
        assertEquals(Boolean.FALSE, r.view().visible("adddeliverpanel"));
        assertEquals(Boolean.TRUE, r.view().visible("addrow"));
        // A row added later receives the same delivery org, owner type and owner defaults as the
        // first row.
        r.play("{\"addRow\": \"billentry\"}");
        assertEquals(10L, pk(r.value("e_deliverorg", 1)));
        assertEquals("bos_org", r.value("ownertype", 1));
        assertEquals(10L, pk(r.value("owner", 1)));
    }

    @Test
    void deliverOrgAndOperatorChangesRecomputeTheirDependants() {
        Runner r = runner(false, "").openForm("sm_delivernotice");
        // Row 0 gets sales info 600, whose material 500 is lot-managed in org 11, and row 1 gets
        // 601, which has no inventory info; row 0 also gets warehouse 71, inspection org 13 and
        // qty 1.
        r.play("""
                [{"addRow": "billentry"}, {"set": "material", "row": 0, "value": 600}, {"set": "material", "row": 1, "value": 601},
                 {"set": "warehouse", "row": 0, "value": 71}, {"set": "inspectorg", "row": 0, "value": 13}, {"set": "qty", "row": 0, "value": 1}]""");
        // Each lot state is set opposite to what its row's material implies, so the refresh after
        // the org change is observable.
        r.view().setEnable(Boolean.FALSE, 0, "lotnumber");
        r.view().setEnable(Boolean.TRUE, 1, "lotnumber");
        // Switching to org 11 clears operator, group and department, and locks the group field
        // until an operator is chosen.
        r.play("{\"set\": \"deliverorg\", \"value\": 11}");
        assertNull(r.value("deliveroperator"));
        assertNull(r.value("invgroup"));
        assertNull(r.value("deliverdept"));
        assertEquals(Boolean.FALSE, r.view().enabled("invgroup"));
        assertEquals(11L, pk(r.value("e_deliverorg", 1)));
        // The warehouse is cleared while the inspection org survives; the owner becomes 30, the
        // org linked to 11 by relation row 1.
        assertNull(r.value("warehouse", 0));
        assertEquals(13L, pk(r.value("inspectorg", 0)));
        assertEquals(30L, pk(r.value("owner", 0)));
        // lot fields are refreshed from the rows' materials
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("lotnumber", 1));

        // Operator 3002 belongs to user 2, whose main org 22 becomes the department, and it sits
        // in group 300, which unlocks the group field.
        r.play("{\"set\": \"deliveroperator\", \"value\": 3002}");
        assertEquals(22L, pk(r.value("deliverdept")));
        assertEquals(300L, pk(r.value("invgroup")));
        assertEquals(Boolean.TRUE, r.view().enabled("invgroup"));

        // Clearing the delivery org also clears each row's inspection org and row delivery org.
        r.play("{\"set\": \"deliverorg\", \"value\": null}");
        assertNull(r.value("inspectorg", 0));
        assertNull(r.value("e_deliverorg", 0));
    }

    @Test
    void selectorsAreFilteredByDeliverOrgCustomerAndBizType() {
        Runner r = runner(false, "").openForm("sm_delivernotice");
        // With no delivery org, every org-dependent selector refuses to open and shows a message;
        // the price list selector refuses for want of an ordering customer.
        r.play("{\"set\": \"deliverorg\", \"value\": null}");
        assertEquals("cancelled: 请选择发货组织。", f7(r, "warehouse", 0));
        assertEquals("cancelled: 请选择发货组织。", f7(r, "invgroup", -1));
        assertEquals("cancelled: 请选择发货组织。", f7(r, "deliverdept", -1));
        assertEquals("cancelled: 请选择发货组织。", f7(r, "inspectorg", 0));
        assertEquals("cancelled: 请选择订货客户。", f7(r, "pricelist", -1));

        // Delivery org 11 and operator 3002 are set before the candidate lists are read.
        r.play("[{\"set\": \"deliverorg\", \"value\": 11}, {\"set\": \"deliveroperator\", \"value\": 3002}]");
        // Warehouse 72 is the only warehouse created by org 11.
        assertEquals("[72]", f7(r, "warehouse", 0));
        // Groups 300 and 303 are the KCZ-type groups created by org 11; 303 is offered even though
        // its enable flag is 0.
        assertEquals("[300, 303]", f7(r, "invgroup", -1));
        // The operators offered are the two rows in group 300.
        assertEquals("[3001, 3002]", f7(r, "deliveroperator", -1));
        assertEquals("[11, 21, 22]", f7(r, "deliverdept", -1));
        assertEquals("[30]", f7(r, "owner", 0));
        // Ordering customers are those whose bizfunction includes 1, and receiving customers those
        // whose bizfunction includes 2; the blocked-shipment flag on 101 does not drop it from the
        // list.
        assertEquals("[100, 101]", f7(r, "customer", -1));
        assertEquals("[100, 102]", f7(r, "reccustomer", -1));
        // Business type 62 narrows the list to customer 100, which is the only consignment
        // customer in the data.
        r.play("{\"set\": \"biztype\", \"value\": 62}");
        assertEquals("[100]", f7(r, "customer", -1));
        r.play("{\"set\": \"customer\", \"value\": 100}");
        // For customer 100, only price list 50, which belongs to sales org 10, is offered.
        assertEquals("[50]", f7(r, "pricelist", -1));
        // VMI business type: VMI materials, supplier owners
        r.play("[{\"set\": \"biztype\", \"value\": 63}, {\"set\": \"ownertype\", \"row\": 0, \"value\": \"bd_supplier\"},"
                + " {\"set\": \"linetype\", \"row\": 0, \"value\": 81}]");
        // Under business type 63, only sales info 600, whose material 500 has VMI enabled, is
        // offered as a material.
        assertEquals("[600]", f7(r, "material", 0));
        // The supplier-owner selector is checked through its filter text because the fixture holds
        // no suppliers to list.
        f7(r, "owner", 0);
        assertTrue(r.view().f7s().get(r.view().f7s().size() - 1).filters().toString().contains("supplier_status.number = 'ZCGYS'"));

        // a delivery org without an accounting org offers the accounting orgs
        r.play("{\"set\": \"deliverorg\", \"value\": 13}");
        r.play("{\"set\": \"ownertype\", \"row\": 0, \"value\": \"bos_org\"}");
        // Org 13 has no relation row, so both accounting orgs in the data, 10 and 30, are offered
        // as owners.
        assertEquals("[10, 30]", f7(r, "owner", 0));
        // Once the sales org is cleared, even the delivery org selector refuses to open.
        r.play("{\"set\": \"org\", \"value\": null}");
        assertEquals("cancelled: 请选择销售组织。", f7(r, "deliverorg", -1));
    }

    @Test
    void quantityLimitsFollowMaterialControlFlagQtyAndRates() {
        Runner r = runner(false, "").openForm("sm_delivernotice");
        // Unit and base unit 7, with precision 2, are set before any quantity, so the first limits
        // are computed at qty 20.
        r.play("""
                [{"set": "material", "row": 0, "value": 600}, {"set": "unit", "row": 0, "value": 7},
                 {"set": "baseunit", "row": 0, "value": 7}]""");
        // The lot field is disabled by hand so that the re-enable caused by the quantity change is
        // observable.
        r.view().setEnable(Boolean.FALSE, 0, "lotnumber");
        r.play("{\"set\": \"qty\", \"row\": 0, \"value\": 20}");
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0), "a quantity leaving 0 refreshes the lot fields");
        assertEquals(Boolean.TRUE, r.value("iscontrolqty", 0));
        // The upper limit is 20 × (1 + 10%) = 22 and the lower base limit is 20 × (1 − 5%) = 19,
        // using the ceiling and floor rates of sales info 600.
        assertEquals(0, new BigDecimal("22").compareTo((BigDecimal) r.value("deliverqtyup", 0)));
        assertEquals(0, new BigDecimal("19").compareTo((BigDecimal) r.value("deliverbaseqtydown", 0)));
        // A floor rate of 50 gives 20 × (1 − 50%) = 10.
        r.play("{\"set\": \"deliverratedown\", \"row\": 0, \"value\": 50.0}");
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) r.value("deliverqtydown", 0)));
        // control off: rates 0, limits = qty
        r.play("{\"set\": \"iscontrolqty\", \"row\": 0, \"value\": false}");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) r.value("deliverrateup", 0)));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) r.value("deliverqtyup", 0)));
        // A quantity of 0 zeroes the base limits as well.
        r.play("{\"set\": \"qty\", \"row\": 0, \"value\": 0}");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) r.value("deliverbaseqtyup", 0)));
        assertEquals(Boolean.FALSE, r.view().enabled("lotnumber", 0), "lot-managed in the sales org's inventory org, locked at quantity 0");
        // a new material clears the limits and takes its own control flag
        r.play("[{\"set\": \"qty\", \"row\": 0, \"value\": 5}, {\"set\": \"material\", \"row\": 0, \"value\": 601}]");
        // Sales info 601 carries no control flag, so control turns off and the upper limit is
        // reset to 0 even though qty is still 5.
        assertEquals(Boolean.FALSE, r.value("iscontrolqty", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) r.value("deliverqtyup", 0)));
    }

    @Test
    void drawnRowKeepsLimitsAtItsQuantity() {
        // Row 701 has srcbillid, srcbillentryid and a billentry_lk row pointing to source entry
        // 901. Raising qty to 8 leaves both limits at 8 even though control is on with a 10 rate.
        Runner r = runner(false, """
                ,"sm_delivernotice": [{"id": 700, "billno": "DN1", "org": {"entity": "bos_org", "id": 10}, "billstatus": "A", "closestatus": "A",
                  "billentry": [{"id": 701, "seq": 1, "material": {"entity": "bd_materialsalinfo", "id": 600}, "unit": {"entity": "bd_measureunits", "id": 7},
                   "baseunit": {"entity": "bd_measureunits", "id": 7}, "qty": 4.0, "baseqty": 4.0, "iscontrolqty": true, "deliverrateup": 10.0,
                   "srcbillid": 900, "srcbillentryid": 901, "billentry_lk": [{"id": 7011, "sbillid": 900, "sid": 901}]}]}]""")
                .openForm("sm_delivernotice", 700L);
        r.play("{\"set\": \"qty\", \"row\": 0, \"value\": 8}");
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) r.value("deliverqtyup", 0)));
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) r.value("deliverbaseqtydown", 0)));
    }

    @Test
    void ownerTypeFollowsBizTypeAndCustomerClearsPriceList() {
        Runner r = runner(false, "").openForm("sm_delivernotice");
        // Business type 63 switches row 0 to supplier owners and locks the owner type column;
        // business type 61 restores organisation owners and unlocks the column.
        r.play("[{\"set\": \"biztype\", \"value\": 63}]");
        assertEquals("bd_supplier", r.value("ownertype", 0));
        assertEquals(Boolean.FALSE, r.view().enabled("ownertype", -1));
        r.play("[{\"set\": \"biztype\", \"value\": 61}]");
        assertEquals("bos_org", r.value("ownertype", 0));
        assertEquals(Boolean.TRUE, r.view().enabled("ownertype", -1));
        // a new owner type clears the owner; an emptied one is put back
        r.play("{\"set\": \"ownertype\", \"row\": 0, \"value\": \"bd_supplier\"}");
        assertNull(r.value("owner", 0));
        r.play("{\"set\": \"ownertype\", \"row\": 0, \"value\": \"\"}");
        assertEquals("bd_supplier", r.value("ownertype", 0));

        // Changing the customer from 100 to 101 empties the price list that was picked for 100.
        r.play("[{\"set\": \"customer\", \"value\": 100}, {\"set\": \"pricelist\", \"value\": 50}, {\"set\": \"customer\", \"value\": 101}]");
        assertNull(r.value("pricelist"));
    }

    /**
     * This is a stored bill template whose %s fills row 701's product type; the kit test passes B
     * and the copy test passes A. Row 702 has product type C, kitqty 2 and parentqty 1. Both rows
     * share kitpid 1 and kit transfer model A, and row 701 has an invqty of 5.
     */
    private static final String KIT_BILL = """
            ,"sm_delivernotice": [{"id": 700, "billno": "DN1", "org": {"entity": "bos_org", "id": 10}, "billtype": {"entity": "bos_billtype", "id": 1},
              "deliverorg": {"entity": "bos_org", "id": 10}, "billstatus": "A", "closestatus": "A", "billentry": [
              {"id": 701, "seq": 1, "material": {"entity": "bd_materialsalinfo", "id": 601}, "unit": {"entity": "bd_measureunits", "id": 7},
               "baseunit": {"entity": "bd_measureunits", "id": 7}, "qty": 1.0, "baseqty": 1.0, "producttype": "%s", "kittransfermodel": "A", "kitpid": 1, "invqty": 5.0},
              {"id": 702, "seq": 2, "material": {"entity": "bd_materialsalinfo", "id": 601}, "unit": {"entity": "bd_measureunits", "id": 7},
               "baseunit": {"entity": "bd_measureunits", "id": 7}, "qty": 2.0, "baseqty": 2.0, "producttype": "C", "kittransfermodel": "A",
               "kitpid": 1, "kitqty": 2.0, "parentqty": 1.0}]}]""";

    @Test
    void kitChildrenFollowTheirParentAndBlockCopy() {
        // With kit sales on, row 702's delivery date and control flag are locked on load.
        Runner r = runner(true, KIT_BILL.formatted("B")).openForm("sm_delivernotice", 700L);
        assertEquals(Boolean.FALSE, r.view().enabled("deliverydate1", 1));
        assertEquals(Boolean.FALSE, r.view().enabled("iscontrolqty", 1));
        r.play("""
                [{"set": "qty", "row": 0, "value": 3}, {"set": "deliverydate1", "row": 0, "value": "2024-03-01"},
                 {"set": "iscontrolqty", "row": 0, "value": true}, {"set": "deliverrateup", "row": 0, "value": 10.0}]""");
        // The child gets the parent quantity 3 × kitqty 2 = 6. It takes the parent's date, control
        // flag and 10 rate, so its upper limit is 6 × 1.1 = 6.6.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) r.value("qty", 1)));
        assertEquals(r.value("deliverydate1", 0), r.value("deliverydate1", 1));
        assertEquals(Boolean.TRUE, r.value("iscontrolqty", 1));
        assertEquals(0, new BigDecimal("6.6").compareTo((BigDecimal) r.value("deliverqtyup", 1)));
        // children of a non-kit transfer model keep their own date
        r.play("{\"set\": \"kittransfermodel\", \"row\": 0, \"value\": \"B\"}");
        assertEquals(Boolean.TRUE, r.view().enabled("deliverydate1", 1));

        // Copying a bill that holds kit rows is cancelled and shows a notice that forbids
        // whole-bill copy.
        r.play("{\"op\": \"copy\"}");
        assertTrue(r.view().operations().get(r.view().operations().size() - 1).cancelled());
        assertEquals("物料明细中存在套件物料，不允许整单复制。", lastNotice(r.view()));
    }

    @Test
    void copyZeroesInventoryQuantities() {
        // With product type A and kit sales off, opening the copy raises no cancelled operation,
        // and row 0's invqty of 5 becomes 0.
        Runner r = runner(false, KIT_BILL.formatted("A")).openCopy("sm_delivernotice", 700L);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) r.value("invqty", 0)));
        assertFalse(r.view().operations().stream().anyMatch(o -> o.cancelled()));
    }
}
