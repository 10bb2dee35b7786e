/*
 * Tests drive the sales return application form through a JSON-configured Runner. Each test builds
 * an in-memory data set from the shared DATA fragment and opens either a blank bill or a stored
 * kit bill. It then replays user actions such as set, addRow, f7, op, confirm and deleteRow
 * through play, and reads field values, column states, selector records and notices back from the
 * view. runner adds a per-test sm_appparameter row that switches kit sales on or off, open gives a
 * blank bill with kit sales off, and kitBill loads a three-row kit bill. lastTip and pk turn
 * notices and reference values into plain values that asserts can compare.
 */
package kd.scmc.sm.formplugin.returnap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/**
 * The sales return application (sm_returnapply): owners, inventory orgs, selectors, the receiving customer and
 * the kit rows of new and drawn bills.
 */
class ReturnApplyTest {

    /**
     * DATA is the body of a JSON object without its braces, so runner can append more entity
     * arrays after it with a leading comma. Orgs 11 and 13 have biz relations (fromview 05 to
     * toview 10) to orgs 12 and 14, which the owner tests expect as default owners. Customer 100
     * names 101 as its delivery customer, and 101 has linkman 802 and valid address 901. Material
     * 500 has lot info in org 10, and its sales info 600 carries kit models "A".
     */
    private static final String DATA = """
            "bos_org": [{"id": 10, "number": "O1"}, {"id": 11, "number": "INV1"}, {"id": 12, "number": "ACC1", "fisaccounting": true},
                        {"id": 13, "number": "INV2"}, {"id": 14, "number": "ACC2", "fisaccounting": true}],
            "bos_org_biz_relation": [{"id": 1, "fromorg": {"entity": "bos_org", "id": 11}, "toorg": {"entity": "bos_org", "id": 12}, "fromview": "05", "toview": "10"},
                                     {"id": 2, "fromorg": {"entity": "bos_org", "id": 13}, "toorg": {"entity": "bos_org", "id": 14}, "fromview": "05", "toview": "10"}],
            "bos_billtype": [{"id": 1, "number": "RA01"}],
            "bd_biztype": [{"id": 21, "number": "2101", "domain": "1"}, {"id": 22, "number": "2201", "domain": "6"}],
            "bd_warehouse": [{"id": 71, "number": "W1"}, {"id": 72, "number": "W2", "createorg": {"entity": "bos_org", "id": 11}}],
            "bd_customerlinkman": [{"id": 802, "customerid": 101}],
            "bd_address": [{"id": 901, "customerid": 101, "invalid": "0", "detailaddress": "2 Dock Rd"}],
            "bd_customer": [{"id": 101, "number": "C2", "bizfunction": "1", "entry_linkman": [{"id": 802, "invalid": false}]},
                            {"id": 100, "number": "C1", "bizfunction": "1", "delivercustomerid": {"entity": "bd_customer", "id": 101}}],
            "bd_measureunits": [{"id": 7, "number": "PCS", "precision": 0}],
            "bd_material": [{"id": 500, "number": "K1"}, {"id": 501, "number": "P1"}],
            "bd_materialinventoryinfo": [{"id": 1, "masterid": {"entity": "bd_material", "id": 500}, "org": {"entity": "bos_org", "id": 10}, "enablelot": true, "status": "C", "enable": "1"}],
            "bd_materialsalinfo": [{"id": 600, "masterid": {"entity": "bd_material", "id": 500}, "kitreturnmodel": "A", "kitstructctl": "A"},
                                   {"id": 601, "masterid": {"entity": "bd_material", "id": 501}, "kitreturnmodel": " "}],
            "msbd_kitbom": [{"id": 5, "number": "BOM5"}]
            """;

    /**
     * moreData is concatenated straight after the sm_appparameter array, so it must be empty or
     * begin with a comma. For example, runner(true, "") ends with "iskitsales": true}]} followed
     * by the session part with user 1 and org 10.
     */
    private static Runner runner(boolean kitSale, String moreData) {
        return Runner.fromJson("{\"data\": {" + DATA
                + ",\"sm_appparameter\": [{\"id\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"iskitsales\": " + kitSale + "}]"
                + moreData + "}, \"user\": 1, \"org\": 10}");
    }

    private static Runner open() {
        // Kit sales off and no stored bill, so the form opens a new bill with org 10 as the
        // session default.
        return runner(false, "").openForm("sm_returnapply");
    }

    /** A stored kit return: parent (BOM, non-adjustable, transfer model KIT) and one child; drawn when sbillid is not 0. */
    private static Runner kitBill(long sourceBillId) {
        // The text block is a format string: sourceBillId fills the %d in row 1's billentry_lk, so
        // 0 gives an unlinked bill and 5000 a bill drawn from a source. Rows 1 and 2 share kitpid
        // 900 as parent B and child C, and the child's qty 6 equals parent qty 2 times kitqty 3
        // divided by parentqty 1. Row 3 is a child whose kitpid 901 matches no parent row in the
        // bill.
        return runner(true, ",\"sm_returnapply\": [{\"id\": 1000, \"billno\": \"R1\", \"org\": {\"entity\": \"bos_org\", \"id\": 10},"
                + " \"billstatus\": \"A\", \"closestatus\": \"A\", \"bizdate\": \"2024-05-01\", \"billentry\": [" + """
                  {"id": 1, "seq": 1, "producttype": "B", "kitpid": 900, "kittransfermodel": "A", "bom": {"entity": "msbd_kitbom", "id": 5},
                   "material": {"entity": "bd_materialsalinfo", "id": 600}, "unit": {"entity": "bd_measureunits", "id": 7},
                   "baseunit": {"entity": "bd_measureunits", "id": 7}, "qty": 2.0, "baseqty": 2.0, "ownertype": "bos_org",
                   "entryinvorg": {"entity": "bos_org", "id": 11}, "owner": {"entity": "bos_org", "id": 12},
                   "billentry_lk": [{"id": 11, "sbillid": %d, "sid": 1}]},
                  {"id": 2, "seq": 2, "producttype": "C", "kitpid": 900, "kittransfermodel": "A",
                   "material": {"entity": "bd_materialsalinfo", "id": 601}, "unit": {"entity": "bd_measureunits", "id": 7},
                   "baseunit": {"entity": "bd_measureunits", "id": 7}, "kitqty": 3.0, "parentqty": 1.0, "qty": 6.0, "ownertype": "bos_org"},
                  {"id": 3, "seq": 3, "producttype": "C", "kitpid": 901, "material": {"entity": "bd_materialsalinfo", "id": 601}}]}]
                """.formatted(sourceBillId)).openForm("sm_returnapply", 1000L);
    }

    /**
     * Returns only the newest notification's text, or null when none was shown, so each assert
     * checks the message from the last action played.
     */
    private static String lastTip(FormView view) {
        List<FormView.Notice> notices = view.notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    /**
     * Reference fields hold DynamicObject values, and comparing their primary keys lets asserts
     * use plain Long ids; a null reference stays null.
     */
    private static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void ownerTypeAndOwnerDefaultsAndLocks() {
        // Setting inventory org 11 picks owner type bos_org and, through the relation from 11 to
        // 12, owner 12; row -1 asks for the state of the whole column.
        Runner r = open().play("{\"set\": \"entryinvorg\", \"row\": 0, \"value\": 11}");
        assertEquals("bos_org", r.value("ownertype", 0));
        assertEquals(12L, pk(r.value("owner", 0)));
        assertEquals(Boolean.TRUE, r.view().enabled("ownertype", -1));

        // Biz type 22 switches both the existing row and a row added afterwards to supplier
        // owners, and locks the ownertype column.
        r.play("[{\"set\": \"biztype\", \"value\": 22}, {\"addRow\": \"billentry\"}]");
        assertEquals("bd_supplier", r.value("ownertype", 0));
        assertEquals("bd_supplier", r.value("ownertype", 1));
        assertEquals(Boolean.FALSE, r.view().enabled("ownertype", -1));
    }

    @Test
    void ownerTypeEdits() {
        // Clearing the owner type does not leave the row empty: bos_org comes back and owner 12 is
        // filled again from org 11.
        Runner r = open().play("[{\"set\": \"entryinvorg\", \"row\": 0, \"value\": 11}, {\"set\": \"ownertype\", \"row\": 0, \"value\": null}]");
        assertEquals("bos_org", r.value("ownertype", 0));
        assertEquals(12L, pk(r.value("owner", 0)));

        // Switching to a supplier owner type clears the org owner that no longer fits the type.
        r.play("{\"set\": \"ownertype\", \"row\": 0, \"value\": \"bd_supplier\"}");
        assertNull(r.value("owner", 0));
    }

    @Test
    void inventoryOrgChange() {
        // Row 0 gets material 600, qty 1, inventory org 11, warehouse 71 and inspection org 11,
        // and then its inventory org changes to 13.
        Runner r = open().play("[{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"set\": \"qty\", \"row\": 0, \"value\": 1.0},"
                + " {\"set\": \"entryinvorg\", \"row\": 0, \"value\": 11},"
                + " {\"set\": \"warehouse\", \"row\": 0, \"value\": 71}, {\"set\": \"inspectorg\", \"row\": 0, \"value\": 11},"
                + " {\"set\": \"entryinvorg\", \"row\": 0, \"value\": 13}]");
        // The change from 11 to 13 clears the warehouse but keeps inspection org 11, takes owner
        // 14 through the 13 to 14 relation, and leaves lotnumber enabled on the row.
        assertNull(r.value("warehouse", 0));
        assertEquals(11L, pk(r.value("inspectorg", 0)));
        assertEquals(14L, pk(r.value("owner", 0)));
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0));

        // Only clearing the inventory org empties the inspection org.
        r.play("{\"set\": \"entryinvorg\", \"row\": 0, \"value\": null}");
        assertNull(r.value("inspectorg", 0));
    }

    @Test
    void selectorFilters() {
        // The f7 actions are recorded in play order, so index 0 is the warehouse before any
        // inventory org and index 8 is the owner after the sales org is cleared.
        Runner r = runner(false, "");
        r.openForm("sm_returnapply").play("""
                [{"f7": "warehouse", "row": 0}, {"set": "entryinvorg", "row": 0, "value": 11}, {"f7": "warehouse", "row": 0},
                 {"f7": "inspectorg", "row": 0}, {"f7": "owner", "row": 0}, {"f7": "customer"},
                 {"set": "biztype", "value": 22}, {"f7": "material", "row": 0}, {"f7": "owner", "row": 0},
                 {"set": "org", "value": null}, {"f7": "entryinvorg", "row": 0}, {"f7": "owner", "row": 0}]
                """);
        List<FormView.F7> f7s = r.view().f7s();
        assertTrue(f7s.get(0).cancelled());
        // With inventory org 11 set, only warehouse 72 (created by org 11) is offered; warehouse
        // 71 has no createorg.
        assertEquals(List.of(72L), f7s.get(1).candidates());
        assertFalse(((ListShowParameter) f7s.get(2).parameter()).isMultiSelect());
        // The owner selector for inventory org 11 offers only 12, the org reached through the biz
        // relation.
        assertEquals(List.of(12L), f7s.get(3).candidates());
        assertEquals("[bizfunction like '%1%']", f7s.get(4).filters().toString());
        // Indexes 5 and 6 come after biz type 22, so the material and owner selectors carry
        // supplier-side filters.
        assertTrue(f7s.get(5).filters().toString().contains("masterid.enablevmi = true"));
        assertTrue(f7s.get(6).filters().toString().contains("supplier_status.number = 'ZCGYS'"));
        assertTrue(f7s.get(7).cancelled());
        // a supplier owner needs the sales org too: the template stops the later listeners
        assertTrue(f7s.get(8).cancelled());
        assertEquals("请选择销售组织。", lastTip(r.view()));
    }

    @Test
    void quantityChangesRefreshLotsAndKitChildren() {
        // On the unlinked kit bill, parent qty 2 becomes 4, and child row 1 is recomputed as 4 ×
        // kitqty 3 / parentqty 1 = 12; compareTo ignores the scale of the BigDecimal.
        Runner r = kitBill(0L).play("{\"set\": \"qty\", \"row\": 0, \"value\": 4.0}");
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) r.value("qty", 1)));

        // a quantity leaving 0 re-applies the lot state of the row's lot-managed material
        r.play("{\"set\": \"qty\", \"row\": 0, \"value\": 0.0}");
        // Disabling lotnumber by hand after the zero step means the assert below can only pass if
        // the quantity change turns it on again.
        r.view().setEnable(Boolean.FALSE, 0, "lotnumber");
        r.play("{\"set\": \"qty\", \"row\": 0, \"value\": 3.0}");
        assertEquals(Boolean.TRUE, r.view().enabled("lotnumber", 0));
    }

    @Test
    void customerGivesTheReceivingCustomerContactAndAddress() {
        // Ordering customer 100 gives receiving customer 101, then 101's linkman 802 and the
        // detail text of its valid address 901.
        Runner r = open().play("{\"set\": \"customer\", \"value\": 100}");
        assertEquals(101L, pk(r.value("reccustomer")));
        assertEquals(802L, pk(r.value("reclinkman")));
        assertEquals("2 Dock Rd", r.value("receiveaddress"));

        // Choosing 101 and then clearing the customer leaves the receiving customer at 101, so
        // clearing does not wipe it.
        r.play("[{\"set\": \"customer\", \"value\": 101}, {\"set\": \"customer\", \"value\": null}]");
        assertEquals(101L, pk(r.value("reccustomer")));
    }

    @Test
    void kitTransferModelComesFromTheMaterial() {
        // With kit sales on, choosing material 600 fills the row's transfer model with "A", the
        // same value as that material's kit settings.
        Runner r = runner(true, "").openForm("sm_returnapply").play("{\"set\": \"material\", \"row\": 0, \"value\": 600}");
        assertEquals("A", r.value("kittransfermodel", 0));
    }

    @Test
    void kitColumnStates() {
        // On the unlinked kit bill, child row 1 has qty, material and inventory org locked while
        // transfer model "A" applies.
        FormView view = kitBill(0L).view();
        assertEquals(Boolean.FALSE, view.enabled("qty", 1));
        assertEquals(Boolean.FALSE, view.enabled("material", 1));
        assertEquals(Boolean.FALSE, view.enabled("entryinvorg", 1));
    }

    @Test
    void kitChildrenTakeTheParentsOrgAndOwner() {
        // Transfer model "B" on the parent copies its inventory org 11 and owner 12 onto child row
        // 1 and unlocks the child's inventory org column.
        Runner r = kitBill(0L).play("{\"set\": \"kittransfermodel\", \"row\": 0, \"value\": \"B\"}");
        assertEquals(11L, pk(r.value("entryinvorg", 1)));
        assertEquals(12L, pk(r.value("owner", 1)));
        assertEquals(Boolean.TRUE, r.view().enabled("entryinvorg", 1));

        // A later change of the parent's inventory org to 13 is pushed to the child as well.
        r.play("{\"set\": \"entryinvorg\", \"row\": 0, \"value\": 13}");
        assertEquals(13L, pk(r.value("entryinvorg", 1)));
    }

    @Test
    void toolbarOfDrawnKitBills() {
        // A bill drawn from source 5000 hides newchild and expandkit but shows addrow, while the
        // unlinked kit bill hides addrow.
        FormView drawn = kitBill(5000L).view();
        assertEquals(Boolean.FALSE, drawn.visible("newchild"));
        assertEquals(Boolean.FALSE, drawn.visible("expandkit"));
        assertEquals(Boolean.TRUE, drawn.visible("addrow"));
        assertEquals(Boolean.FALSE, kitBill(0L).view().visible("addrow"));
    }

    @Test
    void productTypeRulesOnDrawnKitBills() {
        // Row 0 is a kit parent, so the change to "A" is refused, the value goes back to "B" and a
        // notice explains why.
        Runner r = kitBill(5000L).play("{\"set\": \"producttype\", \"row\": 0, \"value\": \"A\"}");
        assertEquals("B", r.value("producttype", 0));
        assertEquals("非“套件子项”不允许切换产品类别。", lastTip(r.view()));

        // Row 1 has parent 900 in the bill, so it can become neither a parent "B" nor a standard
        // "A", and it stays "C".
        r.play("{\"set\": \"producttype\", \"row\": 1, \"value\": \"B\"}");
        assertEquals("“套件子项”不允许切换成“套件父项”。", lastTip(r.view()));
        r.play("{\"set\": \"producttype\", \"row\": 1, \"value\": \"A\"}");
        assertEquals("“套件子项”存在父项，不允许切换产品类别。", lastTip(r.view()));
        assertEquals("C", r.value("producttype", 1));

        // a child without a parent becomes a standard product after the confirm
        r.play("[{\"set\": \"producttype\", \"row\": 2, \"value\": \"A\"}, {\"confirm\": \"changeChildProdType\", \"result\": \"OK\"}]");
        assertEquals("A", r.value("producttype", 2));
        assertEquals(0L, r.value("kitpid", 2));
    }

    @Test
    void kitExpansionNeedsADate() {
        Runner r = open();
        // bizdate is cleared on the data entity directly, so no change event fires; the row click
        // selects row 0 before the expandkit operation, which is then cancelled with a notice.
        r.model().getDataEntity().set("bizdate", null);
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"op\": \"expandkit\"}]");
        assertTrue(r.view().operations().get(0).cancelled());
        assertEquals("请维护“申请日期”字段。", lastTip(r.view()));
    }

    @Test
    void entryIsRedrawnAfterARowDelete() {
        // addRow leaves two rows, and the number of redraws so far is noted so that only redraws
        // after the delete are checked.
        Runner r = open().play("{\"addRow\": \"billentry\"}");
        List<String> redrawn = r.view().updatedViews();
        int before = redrawn.size();
        // Deleting row index 1 leaves one row, and billentry must appear among the redraws after
        // that point.
        r.play("{\"deleteRow\": \"billentry\", \"rows\": [1]}");
        assertEquals(1, r.model().getEntryRowCount("billentry"));
        assertTrue(redrawn.subList(before, redrawn.size()).contains("billentry"), redrawn.toString());
    }
}
