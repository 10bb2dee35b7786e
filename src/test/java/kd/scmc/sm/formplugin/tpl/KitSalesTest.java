/*
 * Drives the sales order form through a Runner built from JSON fixtures to check kit sales end to
 * end. Every scenario starts from runner, which merges the shared master data in DATA with a
 * kit-sales parameter for org 10 and the stored orders assembled by bill, row, parent, child and
 * standard. kitBill gives the common three-row order: parent K1, its child C1 and a standard row.
 * Tests then play clicks, field sets and confirm answers as JSON events. They read back row types
 * through types, reference keys through pk, and the newest tip or confirm through lastTip and
 * lastConfirm. Imports go through importRows and are checked on the saved or stored bill.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;

/**
 * Kit sales on the sales order: kit parents (B) and children (C) beside standard rows (A), BOM expansion,
 * kit row rules, and the kit checks of the import.
 */
class KitSalesTest {

    // K1 (601): kit with BOM 700 (C1 2:1, C2 1:1), structure not adjustable; K2 (604): kit with BOM 701 (C2 3:2), adjustable.
    // C1 (602) is goods, C2 (603) a service.
    private static final String DATA = """
        "bos_org": [{"id": 10, "number": "O1", "fissale": true}, {"id": 11, "number": "O2", "fissale": true}],
        "bos_user": [{"id": 1, "number": "U1"}],
        "bos_user_perm": [{"id": 1, "user": {"entity": "bos_user", "id": 1}, "org": {"entity": "bos_org", "id": 10}}],
        "bd_biztype": [{"id": 30, "number": "210"}],
        "bd_linetype": [{"id": 40, "number": "010", "storageout": true}, {"id": 41, "number": "020", "storageout": true},
          {"id": 1194150915045641216, "number": "011", "storageout": true}, {"id": 1194153085623127040, "number": "012"}],
        "bd_measureunits": [{"id": 7, "number": "PCS", "precision": 0}],
        "bd_serviceattribute": [{"id": 1001, "number": "1001"}, {"id": 2001, "number": "2001"}],
        "bd_material": [
          {"id": 501, "number": "K1", "name": "Kit", "suite": true, "baseunit": {"entity": "bd_measureunits", "id": 7}},
          {"id": 502, "number": "C1", "name": "Part", "baseunit": {"entity": "bd_measureunits", "id": 7},
           "serviceattribute": [{"entity": "bd_serviceattribute", "id": 1001}]},
          {"id": 503, "number": "C2", "name": "Setup", "baseunit": {"entity": "bd_measureunits", "id": 7},
           "serviceattribute": [{"entity": "bd_serviceattribute", "id": 2001}]},
          {"id": 504, "number": "K2", "name": "Kit2", "suite": true, "baseunit": {"entity": "bd_measureunits", "id": 7}}],
        "bd_materialsalinfo": [
          {"id": 601, "masterid": {"entity": "bd_material", "id": 501}, "salesunit": {"entity": "bd_measureunits", "id": 7},
           "pricemodel": "A", "kitstructctl": "A", "kittransfermodel": "A", "kitreturnmodel": "A", "status": "C", "enable": "1"},
          {"id": 602, "masterid": {"entity": "bd_material", "id": 502}, "salesunit": {"entity": "bd_measureunits", "id": 7},
           "pricemodel": " ", "kitstructctl": " ", "kittransfermodel": " ", "kitreturnmodel": " ", "status": "C", "enable": "1"},
          {"id": 603, "masterid": {"entity": "bd_material", "id": 503}, "salesunit": {"entity": "bd_measureunits", "id": 7},
           "status": "C", "enable": "1"},
          {"id": 604, "masterid": {"entity": "bd_material", "id": 504}, "salesunit": {"entity": "bd_measureunits", "id": 7},
           "pricemodel": "B", "kitstructctl": "B", "kittransfermodel": "B", "kitreturnmodel": "A", "status": "C", "enable": "1"}],
        "msbd_kitbom": [
          {"id": 700, "number": "BOM1", "material": {"entity": "bd_material", "id": 501}, "status": "C", "enable": "1",
           "createorg": {"entity": "bos_org", "id": 10}, "createtime": "2024-01-01",
           "entryentity": [{"entrymaterial": {"entity": "bd_material", "id": 502}, "qtynumerator": 2.0, "qtydenominator": 1.0},
                           {"entrymaterial": {"entity": "bd_material", "id": 503}, "qtynumerator": 1.0, "qtydenominator": 1.0}]},
          {"id": 701, "number": "BOM2", "material": {"entity": "bd_material", "id": 504}, "status": "C", "enable": "1",
           "createorg": {"entity": "bos_org", "id": 10}, "createtime": "2024-01-01",
           "entryentity": [{"entrymaterial": {"entity": "bd_material", "id": 503}, "qtynumerator": 3.0, "qtydenominator": 2.0}]},
          {"id": 702, "number": "BOM3", "material": {"entity": "bd_material", "id": 501}, "status": "C", "enable": "1",
           "createorg": {"entity": "bos_org", "id": 10}, "createtime": "2023-01-01",
           "entryentity": [{"entrymaterial": {"entity": "bd_material", "id": 502}, "qtynumerator": 1.0, "qtydenominator": 1.0}]}]
        """;

    /** A runner with kit sales on or off for org 10 and the given stored sales orders (pk 900 on). */
    private static Runner runner(boolean kitSales, String... bills) {
        // Splices DATA into the data object and adds one sm_appparameter for org 10, with
        // iskitsales taken from kitSales. The bills are joined with commas inside the sm_salorder
        // array, so a call without bills stores no order. User 1 has permission on org 10 only,
        // through bos_user_perm.
        return Runner.fromJson("{\"user\": 1, \"org\": 10, \"data\": {" + DATA
                + ", \"sm_appparameter\": [{\"id\": 1, \"org\": {\"entity\": \"bos_org\", \"id\": 10}, \"iskitsales\": " + kitSales + "}]"
                + ", \"sm_salorder\": [" + String.join(",", bills) + "]}}");
    }

    /** A stored sales order of org 10, business type 210, with the given rows. */
    private static String bill(long id, String... rows) {
        // Every bill has org 10, business type 210 (id 30) and billstatus A. The row strings are
        // joined into billentry in argument order, which is the row order the tests index by.
        return "{\"id\": " + id + ", \"billno\": \"SO" + id + "\", \"org\": {\"entity\": \"bos_org\", \"id\": 10},"
                + " \"biztype\": {\"entity\": \"bd_biztype\", \"id\": 30}, \"bizdate\": \"2024-05-01\", \"billstatus\": \"A\","
                + " \"billentry\": [" + String.join(",", rows) + "]}";
    }

    /** A row: product type, material sales info, kitpid, quantity, then extra "field": value pairs as JSON. */
    private static String row(long id, String type, long material, long kitpid, int qty, String extra) {
        // Quantities are whole numbers written as qty.0, so qty and baseqty are equal. Each row
        // gets unit and base unit 7, line type 40, and org 10 as settle org and owner, which is
        // why tests expect 40 and 10 on rows they never set. A non-empty extra is appended after a
        // comma, so it must be bare "field": value pairs without braces.
        return "{\"id\": " + id + ", \"producttype\": \"" + type + "\", \"material\": {\"entity\": \"bd_materialsalinfo\", \"id\": " + material
                + "}, \"kitpid\": " + kitpid + ", \"qty\": " + qty + ".0, \"baseqty\": " + qty + ".0,"
                + " \"unit\": {\"entity\": \"bd_measureunits\", \"id\": 7}, \"baseunit\": {\"entity\": \"bd_measureunits\", \"id\": 7},"
                + " \"linetype\": {\"entity\": \"bd_linetype\", \"id\": 40}, \"entrysettleorg\": {\"entity\": \"bos_org\", \"id\": 10},"
                + " \"ownertype\": \"bos_org\", \"owner\": {\"entity\": \"bos_org\", \"id\": 10}"
                + (extra.isEmpty() ? "" : ", " + extra) + "}";
    }

    private static String parent(long id, long material, int qty, String extra) {
        // A parent is a type B row whose kitpid equals its own id, with kitqty and parentqty 1,
        // pricemodel B and kittransfermodel A. Any extra, such as a bom reference, follows these
        // fields.
        return row(id, "B", material, id, qty, "\"kitqty\": 1.0, \"parentqty\": 1.0, \"pricemodel\": \"B\", \"kittransfermodel\": \"A\""
                + (extra.isEmpty() ? "" : ", " + extra));
    }

    private static String child(long id, long parentId, long material, int qty) {
        // A child is a type C row whose kitpid points at the parent's id. Whatever parent it sits
        // under, it names material master 501 as kitproduct with kitqty 2.
        return row(id, "C", material, parentId, qty, "\"kitqty\": 2.0, \"parentqty\": 1.0, \"pricemodel\": \"B\", \"kittransfermodel\": \"A\","
                + " \"kitproduct\": {\"entity\": \"bd_material\", \"id\": 501}");
    }

    private static String standard(long id) {
        // A standard row is type A with kitpid 0, sales info 602 (C1) and quantity 1.
        return row(id, "A", 602, 0, 1, "");
    }

    /** Parent K1 (row 0, BOM 700) with child C1 (row 1), a standard row (row 2). */
    private static Runner kitBill() {
        // Order 900 holds parent 9001 of K1 (sales info 601) with quantity 2 and BOM 700, its
        // child 9002 of C1 with quantity 4, and standard row 9003.
        return runner(true, bill(900, parent(9001, 601, 2, "\"bom\": {\"entity\": \"msbd_kitbom\", \"id\": 700}"),
                child(9002, 9001, 602, 4), standard(9003))).openForm("sm_salorder", 900L);
    }

    private static String lastTip(FormView view) {
        // Returns the text of the newest notification, or null when none was shown, so only the
        // last tip of several plays is checked.
        List<FormView.Notice> notices = view.notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    private static String lastConfirm(FormView view) {
        // Returns the callback id of the newest confirm, or null when none was asked. Tests answer
        // a confirm by playing that id with a result.
        List<FormView.Confirm> confirms = view.confirms();
        return confirms.isEmpty() ? null : confirms.get(confirms.size() - 1).callBackId();
    }

    private static long pk(Object value) {
        // Casts the key to Long, so it suits only reference values whose primary key is a Long; a
        // null value throws.
        return (Long) ((DynamicObject) value).getPkValue();
    }

    private static int rows(Runner r) {
        return r.model().getEntryRowCount("billentry");
    }

    private static String types(Runner r) {
        StringBuilder sb = new StringBuilder();
        // Appends the producttype of each billentry row in order, so "BCA" reads as parent, child,
        // standard.
        for (int i = 0; i < rows(r); i++) {
            sb.append(r.value("producttype", i));
        }
        return sb.toString();
    }

    // ---- one test per job ----

    @Test
    void kitColumnsAndButtonsShowOnlyOnKitSales() {
        FormView on = runner(true).openForm("sm_salorder").view();
        // With kit sales on, the plain add-row button is hidden and newchild has no explicit
        // visibility, which reads as null.
        assertEquals(Boolean.FALSE, on.visible("addrow"));
        assertNull(on.visible("newchild"));

        FormView off = runner(false).openForm("sm_salorder").view();
        // With kit sales off, every kit column and button is hidden, while addrow is left without
        // an explicit setting.
        for (String key : new String[] {"producttype", "kitpid", "bom", "newchild", "addrowx", "expandkit"}) {
            assertEquals(Boolean.FALSE, off.visible(key), key);
        }
        assertNull(off.visible("addrow"));
    }

    @Test
    void kitRowsAreLockedWhenTheGridBinds() {
        // parent priced by its children (pricemodel B = CHILD): its price and amount columns lock, its material too
        FormView view = kitBill().view();
        assertEquals(Boolean.FALSE, view.enabled("material", 0));
        assertEquals(Boolean.FALSE, view.enabled("price", 0));
        assertEquals(Boolean.FALSE, view.enabled("amountandtax", 0));
        assertEquals(Boolean.FALSE, view.enabled("qty", 0));
        // The child keeps an editable price, while its settle org and owner are locked to follow
        // the parent.
        assertEquals(Boolean.TRUE, view.enabled("price", 1));
        assertEquals(Boolean.FALSE, view.enabled("entrysettleorg", 1));
        assertEquals(Boolean.FALSE, view.enabled("owner", 1));
    }

    @Test
    void kitF7sAreFiltered() {
        Runner r = kitBill();
        // Parent row 0 is offered only kit materials (601 for K1, 604 for K2), and standard row 2
        // only the non-kit 602 and 603.
        assertEquals(List.of(601L, 604L), r.view().openF7("material", 0).candidates());
        assertEquals(List.of(602L, 603L), r.view().openF7("material", 2).candidates());
        // The BOM list of the K1 parent holds only BOMs whose material is 501, that is 700 and
        // 702; BOM 701 belongs to K2.
        assertEquals(List.of(700L, 702L), r.view().openF7("bom", 0).candidates());
        // child of goods C1: only the child-goods line type
        assertEquals(List.of(1194150915045641216L), r.view().openF7("linetype", 1).candidates());
    }

    @Test
    void newChildAddsAChildBelowTheParentsChildren() {
        // K2 (604) has kitstructctl B, so children may be added. The new child goes after the last
        // existing child 9002 and before standard row 9003, which gives BCCA rather than a row
        // appended at the end.
        Runner r = runner(true, bill(900, parent(9001, 604, 2, ""), child(9002, 9001, 602, 4), standard(9003)))
                .openForm("sm_salorder", 900L)
                .play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"op\": \"newchild\"}]");
        assertEquals("BCCA", types(r));
        assertEquals(9001L, r.value("kitpid", 2));
        // kitproduct takes the parent's material master 504, not the 501 that the child helper
        // wrote into row 9002.
        assertEquals(504L, pk(r.value("kitproduct", 2)));
        assertEquals("B", r.value("pricemodel", 2));
        // Line type and settle org come from the parent row, whose values were set by the row
        // helper.
        assertEquals(40L, pk(r.value("linetype", 2)));
        assertEquals(10L, pk(r.value("entrysettleorg", 2)));
        // The new child's owner is locked like that of any child, and the parent's material stays
        // locked.
        assertEquals(Boolean.FALSE, r.view().enabled("owner", 2));
        assertEquals(Boolean.FALSE, r.view().enabled("material", 0));
    }

    @Test
    void expandKitExpandsEachSelectedParentInPlace() {
        // parents at rows 2 and 9: the children of each land right below it, with quantities from the parent's
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Row 2 is K1 with quantity 3 and row 9 is K2 with quantity 4. Neither has a BOM set,
            // so the expansion has to choose one.
            rows.add(i == 2 ? parent(9100 + i, 601, 3, "") : i == 9 ? parent(9100 + i, 604, 4, "") : standard(9100 + i));
        }
        // Both parents are selected together. Each is expanded below itself, and the rows inserted
        // for the first shift the second down.
        Runner r = runner(true, bill(900, rows.toArray(new String[0]))).openForm("sm_salorder", 900L)
                .play("[{\"rowClick\": \"billentry\", \"rows\": [2, 9]}, {\"op\": \"expandkit\"}]");
        // BOM 700 inserts two children after row 2, pushing the original rows 3 to 9 down by two.
        // The K2 parent moves from row 9 to row 11 and gets its single child at row 12, for 13
        // rows in all.
        assertEquals("AABCCAAAAAABC", types(r));
        // Of the two K1 BOMs, 700 is chosen; in DATA its create time is later than that of 702.
        assertEquals(700L, pk(r.value("bom", 2)));
        assertEquals(9102L, r.value("kitpid", 3));
        assertEquals(602L, pk(r.value("material", 3)));
        // A child's quantity is the parent quantity times numerator over denominator: for C1, 3 ×
        // 2 / 1 = 6.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) r.value("qty", 3)));
        // Goods child C1 gets the line type numbered 011 and service child C2 the one numbered
        // 012, both from bd_linetype in DATA.
        assertEquals(1194150915045641216L, pk(r.value("linetype", 3)));
        assertEquals(603L, pk(r.value("material", 4)));
        assertEquals(1194153085623127040L, pk(r.value("linetype", 4)));
        // For C2, 3 × 1 / 1 = 3.
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) r.value("qty", 4)));
        assertEquals(701L, pk(r.value("bom", 11)));
        assertEquals(9109L, r.value("kitpid", 12));
        // For K2's BOM 701, 4 × 3 / 2 = 6, and the child keeps the ratio as kitqty 3 and parentqty
        // 2.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) r.value("qty", 12)));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) r.value("kitqty", 12)));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) r.value("parentqty", 12)));
    }

    @Test
    void deletingAParentAsksAndDeletesItsChildren() {
        Runner r = kitBill().play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"op\": \"deleteentry\", \"entry\": \"billentry\"}]");
        // Deleting parent row 0 first asks the deleteParentRow confirm, and nothing is removed
        // until it is answered.
        assertEquals("deleteParentRow", lastConfirm(r.view()));
        assertEquals(3, rows(r));
        // Yes removes the parent together with its child 9002, leaving only standard row 9003.
        r.play("{\"confirm\": \"deleteParentRow\", \"result\": \"Yes\"}");
        assertEquals("A", types(r));
        assertEquals(9003L, r.model().getEntryRowEntity("billentry", 0).getPkValue());
    }

    @Test
    void aMaterialPickedOnAChildRowJoinsItsKit() {
        // the F7 is opened on child row 1, the picked material lands on the new row 2
        Runner r = runner(true, bill(900, parent(9001, 604, 2, ""), child(9002, 9001, 602, 4))).openForm("sm_salorder", 900L);
        // Opening the material F7 on child row 1 remembers that row, so the material set next on
        // the new row 2 is treated as picked from it.
        r.view().openF7("material", 1);
        r.play("[{\"addRow\": \"billentry\"}, {\"set\": \"material\", \"row\": 2, \"value\": 603}]");
        assertEquals("BCC", types(r));
        // The new row joins kit 9001 with row 1's kitproduct and pricemodel, but with kitqty 1
        // rather than row 1's 2.
        assertEquals(9001L, r.value("kitpid", 2));
        assertEquals(pk(r.value("kitproduct", 1)), pk(r.value("kitproduct", 2)));
        assertEquals("B", r.value("pricemodel", 2));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) r.value("kitqty", 2)));
    }

    @Test
    void productTypeSwitchRules() {
        Runner r = kitBill();
        // A standard row cannot be switched to a child directly: the value falls back to A and a
        // tip is shown.
        r.play("{\"set\": \"producttype\", \"row\": 2, \"value\": \"C\"}");
        assertEquals("A", r.value("producttype", 2));
        assertEquals("不允许直接切换产品类别=“套件子项”，请进行增子行操作。", lastTip(r.view()));
        // A parent that already has a child keeps type B when switched to A.
        r.play("{\"set\": \"producttype\", \"row\": 0, \"value\": \"A\"}");
        assertEquals("B", r.value("producttype", 0));
        assertEquals("已经存在套件子项，不允许切换产品类别。", lastTip(r.view()));
        // Clearing the product type to an empty value is refused in the same way.
        r.play("{\"set\": \"producttype\", \"row\": 0, \"value\": \"\"}");
        assertEquals("B", r.value("producttype", 0));

        // Turning standard row 2 into a parent makes it its own kit, with kitpid equal to the
        // row's primary key, while the bill keeps pk 900.
        r.play("{\"set\": \"producttype\", \"row\": 2, \"value\": \"B\"}");
        long kitpid = (Long) r.value("kitpid", 2);
        assertNotEquals(0L, kitpid);
        assertEquals(kitpid, r.model().getEntryRowEntity("billentry", 2).getPkValue());
        assertEquals("bos_org", r.value("ownertype", 2));
        assertEquals(900L, r.model().getDataEntity().getPkValue());
        // Switched back to standard, the row's kit link resets to 0 and its kit transfer model to
        // an empty string.
        r.play("{\"set\": \"producttype\", \"row\": 2, \"value\": \"A\"}");
        assertEquals(0L, r.value("kitpid", 2));
        assertEquals("", r.value("kittransfermodel", 2));
    }

    @Test
    void theParentsDeliveryFieldsGoToItsChildren() {
        // Settle org, owner and kit transfer model set on parent row 0 are copied to its child row
        // 1 only; standard row 2 keeps org 10.
        Runner r = kitBill().play("[{\"set\": \"entrysettleorg\", \"row\": 0, \"value\": 11},"
                + " {\"set\": \"owner\", \"row\": 0, \"value\": 11}, {\"set\": \"kittransfermodel\", \"row\": 0, \"value\": \"B\"}]");
        assertEquals(11L, pk(r.value("entrysettleorg", 1)));
        assertEquals(11L, pk(r.value("owner", 1)));
        assertEquals("B", r.value("kittransfermodel", 1));
        assertEquals(10L, pk(r.value("entrysettleorg", 2)));
        // The parent's kit transfer model cannot be cleared, so it stays B.
        r.play("{\"set\": \"kittransfermodel\", \"row\": 0, \"value\": \"\"}");
        assertEquals("B", r.value("kittransfermodel", 0));
    }

    @Test
    void aNewParentBomAsksThenDeletesTheOldChildren() {
        // The new BOM is not applied at once: the row keeps 700 while the changeParentBom confirm
        // is pending.
        Runner r = kitBill().play("{\"set\": \"bom\", \"row\": 0, \"value\": 702}");
        assertEquals(700L, pk(r.value("bom", 0)));
        assertEquals("changeParentBom", lastConfirm(r.view()));
        // On Yes, BOM 702 is set and the old child from BOM 700 is deleted. No child of BOM 702 is
        // added, hence BA.
        r.play("{\"confirm\": \"changeParentBom\", \"result\": \"Yes\"}");
        assertEquals(702L, pk(r.value("bom", 0)));
        assertEquals("BA", types(r));
    }

    @Test
    void aKitLineTypeChangeIsConfirmed() {
        // Changing the line type of a parent to 41 asks confirmKitLineType; No restores 40 and
        // keeps the child.
        Runner r = kitBill().play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"set\": \"linetype\", \"row\": 0, \"value\": 41},"
                + " {\"confirm\": \"confirmKitLineType\", \"result\": \"No\"}]");
        assertEquals(40L, pk(r.value("linetype", 0)));
        assertEquals("BCA", types(r));
        // Yes keeps 41, deletes the child and clears the parent's material.
        r.play("[{\"set\": \"linetype\", \"row\": 0, \"value\": 41}, {\"confirm\": \"confirmKitLineType\", \"result\": \"Yes\"}]");
        assertEquals(41L, pk(r.value("linetype", 0)));
        assertEquals("BA", types(r));
        assertNull(r.value("material", 0));
    }

    @Test
    void aCopiedBillGetsNewKitIds() {
        // The stored parent has kitqty 0, so the test can see the copy reset it to 1.
        Runner r = runner(true, bill(900, parent(9001, 601, 2, "\"kitqty\": 0.0"), child(9002, 9001, 602, 4), standard(9003)))
                .openCopy("sm_salorder", 900L);
        // The copied parent gets a kit id other than 9001, equal to its own new primary key. Its
        // child follows that id, and the standard row keeps 0.
        long kitpid = (Long) r.value("kitpid", 0);
        assertNotEquals(9001L, kitpid);
        assertEquals(kitpid, r.model().getEntryRowEntity("billentry", 0).getPkValue());
        assertEquals(kitpid, r.value("kitpid", 1));
        assertEquals(0L, r.value("kitpid", 2));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) r.value("kitqty", 0)));
    }

    @Test
    void theInventoryQueryDropsTheCachedF7Row() {
        Runner r = kitBill();
        r.view().openF7("material", 1);
        // The F7 on row 1 stores the row index as the text "1" under SELECT_MATERIALROW in the
        // page cache, and the inventory query operation removes the entry.
        assertEquals("1", r.view().getPageCache().get("SELECT_MATERIALROW"));
        r.play("{\"op\": \"scmcinvquery\"}");
        assertNull(r.view().getPageCache().get("SELECT_MATERIALROW"));
    }

    @Test
    void anImportGetsItsKitDataAndAmounts() {
        Runner r = runner(true);
        // No order is stored in this runner. The imported bill names org and business type by
        // number, and materials by sales info id.
        List<Runner.ImportResult> results = r.importRows("sm_salorder", List.of(JSON.parseObject("""
            {"org": {"number": "O1"}, "biztype": {"number": "210"}, "billentry": [
              {"producttype": "B", "material": {"id": 601}, "qty": 2.0, "priceandtax": 100.0},
              {"producttype": "C", "material": {"id": 602}, "qty": 4.0, "priceandtax": 10.0},
              {"producttype": "", "material": {"id": 602}, "qty": 1.0, "priceandtax": 5.0}]}
            """)));
        assertTrue(results.get(0).ok(), results.toString());
        DynamicObject saved = r.view().saved().get(0);
        List<DynamicObject> entries = saved.getDynamicObjectCollection("billentry");
        // The imported parent becomes its own kit like a parent typed on the form. The child takes
        // that kit id and K1's master 501 as kitproduct.
        long kitpid = entries.get(0).getLong("kitpid");
        assertEquals(kitpid, entries.get(0).getPkValue());
        assertEquals(kitpid, entries.get(1).getLong("kitpid"));
        assertEquals(501L, entries.get(1).getDynamicObject("kitproduct").getPkValue());
        // The child's pricemodel comes from K1's sales info 601, which is A.
        assertEquals("A", entries.get(1).getString("pricemodel"));
        // The row with an empty product type is saved as standard.
        assertEquals("A", entries.get(2).getString("producttype"));
        // K1 is priced on the parent (A): the child carries no amount of its own
        assertEquals(0, BigDecimal.ZERO.compareTo(entries.get(1).getBigDecimal("amountandtax")));
        // The total is 2 × 100 for the parent plus 1 × 5 for the standard row, which is 205; the
        // child's 4 × 10 is not counted.
        assertEquals(0, new BigDecimal("205").compareTo(saved.getBigDecimal("totalallamount")));

        // the child of a kit shipped in parts keeps its own delivery date, after a kit shipped whole
        results = r.importRows("sm_salorder", List.of(JSON.parseObject("""
            {"org": {"number": "O1"}, "biztype": {"number": "210"}, "billentry": [
              {"producttype": "B", "material": {"id": 601}, "qty": 1.0, "deliverydate": "2024-06-01", "kittransfermodel": "A"},
              {"producttype": "C", "material": {"id": 602}, "qty": 2.0},
              {"producttype": "B", "material": {"id": 604}, "qty": 1.0, "deliverydate": "2024-06-01", "kittransfermodel": "B"},
              {"producttype": "C", "material": {"id": 603}, "qty": 1.0, "deliverydate": "2024-07-01"}]}
            """)));
        // The second bill is read back from Store by the pk of its import result.
        entries = Store.get("sm_salorder", results.get(0).pk()).getDynamicObjectCollection("billentry");
        // K1 has kittransfermodel A, so the child takes the parent's delivery date although none
        // was given on the child's own row.
        assertEquals(entries.get(0).getDate("deliverydate"), entries.get(1).getDate("deliverydate"));
        // K2 has kittransfermodel B, so its child keeps the delivery date given on its own row.
        assertNotEquals(entries.get(2).getDate("deliverydate"), entries.get(3).getDate("deliverydate"));
    }

    // ---- rules and error paths ----

    @Test
    void newChildRules() {
        Runner r = kitBill().play("{\"op\": \"newchild\"}");
        // With no row selected, newchild only shows a tip.
        assertEquals("请选择要执行的数据。", lastTip(r.view()));
        r.play("[{\"rowClick\": \"billentry\", \"row\": 2}, {\"op\": \"newchild\"}]");
        // A standard row is refused, and the tip gives the 1-based row number 3.
        assertEquals("物料明细第3行，产品类别=“套件父项”，才允许增子行。", lastTip(r.view()));
        // K1 with a BOM and a structure that cannot be adjusted
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"op\": \"newchild\"}]");
        // K1 (601) has kitstructctl A and a BOM, so no child is added and the row count stays 3.
        assertTrue(lastTip(r.view()).startsWith("物料明细第1行，Kit（K1），产品类别=“套件父项”"));
        assertEquals(3, rows(r));
        // a later plain add-row is no kit child
        r.play("{\"addRow\": \"billentry\"}");
        // The plain add-row appends a standard row at the end.
        assertEquals("BCAA", types(r));
    }

    @Test
    void expandKitRules() {
        // The rows are a K1 parent with one child, a standard row, and a K2 parent at row 3.
        Runner r = runner(true, bill(900, parent(9001, 601, 2, ""), child(9002, 9001, 602, 1), standard(9003),
                parent(9004, 604, 1, "\"material\": {\"entity\": \"bd_materialsalinfo\", \"id\": 604}"))).openForm("sm_salorder", 900L);
        r.play("[{\"rowClick\": \"billentry\", \"row\": 2}, {\"op\": \"expandkit\"}]");
        // Only parent rows can be expanded, so selecting standard row 2 gives a tip.
        assertEquals("请勾选产品类别为“套件父项”的物料明细行。", lastTip(r.view()));
        // K1 already has a child: asked first; Yes replaces the child by the BOM's (newest BOM 700)
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"op\": \"expandkit\"}]");
        assertEquals("expandKitBomConfirm", lastConfirm(r.view()));
        r.play("{\"confirm\": \"expandKitBomConfirm\", \"result\": \"Yes\"}");
        // Yes removes the existing child and inserts the two children of BOM 700 under row 0, C1
        // then C2. The K2 parent at the end is not touched.
        assertEquals("BCCAB", types(r));
        assertEquals(700L, pk(r.value("bom", 0)));
        assertEquals(602L, pk(r.value("material", 1)));
        assertEquals(603L, pk(r.value("material", 2)));

        // in org 11 no BOM of K2 is found for row 1, and BOM 701 given on row 2 is not for org 11: both reported, no rows added
        Runner off = runner(true, bill(900, parent(9001, 604, 2, ""),
                parent(9002, 604, 2, "\"bom\": {\"entity\": \"msbd_kitbom\", \"id\": 701}"))).openForm("sm_salorder", 900L);
        // Switching the header org to 11 keeps the rows, but every BOM in DATA was created by org
        // 10, so neither K2 parent can be expanded.
        off.play("[{\"set\": \"org\", \"value\": 11}, {\"rowClick\": \"billentry\", \"rows\": [0, 1]}, {\"op\": \"expandkit\"}]");
        // The failures are gathered into one confirm whose detail has one line per failed row, in
        // row order, joined by a line break.
        FormView.Confirm failed = off.view().confirms().get(off.view().confirms().size() - 1);
        assertEquals("展开子项存在失败", failed.message());
        assertEquals("物料明细第1行：Kit2（K2），未获取到可用、已审核的BOM编码，展开子项失败，请维护后重试。\n"
                + "物料明细第2行，展开子项失败：销售组织没有BOM编码BOM2的使用权限。", failed.detail());
        assertEquals("BB", types(off));
    }

    @Test
    void deleteRules() {
        // a child alone under a parent with a BOM whose structure cannot be adjusted is kept
        Runner r = kitBill().play("[{\"rowClick\": \"billentry\", \"row\": 1}, {\"op\": \"deleteentry\", \"entry\": \"billentry\"}]");
        // Deleting child row 1 of K1 is refused with a tip that names the child and its parent,
        // and all three rows stay.
        assertTrue(lastTip(r.view()).startsWith("物料明细第2行：Part（C1），对应套件父项“K1”"), lastTip(r.view()));
        assertEquals(3, rows(r));
        // Cancel keeps everything; a parent without children becomes editable again after its child goes
        r.play("[{\"rowClick\": \"billentry\", \"row\": 0}, {\"op\": \"deleteentry\", \"entry\": \"billentry\"},"
                + " {\"confirm\": \"deleteParentRow\", \"result\": \"Cancel\"}]");
        assertEquals("BCA", types(r));
        // K2 allows its structure to change, so its only child can be deleted, after which the
        // parent's material becomes editable again.
        Runner adj = runner(true, bill(900, parent(9001, 604, 2, ""), child(9002, 9001, 602, 4))).openForm("sm_salorder", 900L)
                .play("[{\"rowClick\": \"billentry\", \"row\": 1}, {\"op\": \"deleteentry\", \"entry\": \"billentry\"}]");
        assertEquals("B", types(adj));
        assertEquals(Boolean.TRUE, adj.view().enabled("material", 0));
    }

    @Test
    void importRejectsBadKitRows() {
        Runner r = runner(true);
        // Each row breaks one kit rule: a child with no parent before it, a non-kit material as a
        // parent, a kit material as a standard row, and K2's BOM 701 on a K1 parent.
        List<Runner.ImportResult> results = r.importRows("sm_salorder", List.of(JSON.parseObject("""
            {"org": {"number": "O1"}, "billentry": [
              {"producttype": "C", "material": {"id": 602}, "qty": 1.0},
              {"producttype": "B", "material": {"id": 602}, "qty": 1.0},
              {"producttype": "A", "material": {"id": 601}, "qty": 1.0},
              {"producttype": "B", "material": {"id": 601}, "bom": {"id": 701}, "qty": 1.0}]}
            """)));
        // The bill fails with all four messages in row order, and nothing is saved.
        assertFalse(results.get(0).ok());
        assertEquals(List.of("Part（C1）是套件子项，找不到对应的套件父项，请维护“父项产品”后重试。",
                "Part（C1）在物料基础资料中套件为“否”，不属于套件父项物料，请修改产品类别或物料基础资料后重试。",
                "Kit（K1）在物料基础资料中套件为“是”，属于套件父项物料，请修改产品类别或物料基础资料后重试。",
                "导入失败，BOM编码必须满足存在、可用、已审核，并且是当前物料编码K1对应的BOM编码。"), results.get(0).messages());
        assertTrue(r.view().saved().isEmpty());
        // a bill without rows
        assertTrue(r.importRows("sm_salorder", List.of(JSON.parseObject("{\"org\": {\"number\": \"O1\"}}"))).get(0).ok());

        // kit sales off: every row is standard
        Runner off = runner(false);
        // With kit sales off, the product type given in the file is replaced by A.
        off.importRows("sm_salorder", List.of(JSON.parseObject(
                "{\"org\": {\"number\": \"O1\"}, \"billentry\": [{\"producttype\": \"B\", \"material\": {\"id\": 601}, \"qty\": 1.0}]}")));
        assertEquals("A", off.view().saved().get(0).getDynamicObjectCollection("billentry").get(0).getString("producttype"));
    }
}
