/*
 * Tests the import of sales orders through Runner.importRows. DATA seeds orgs, permissions, bill
 * types, customers, linkmen, operators, currencies and exchange rates. row builds one source row
 * as a map from a good template with field overrides, and importRows runs a batch with user 1, org
 * 10 and a fixed current date. One test checks all the values filled into a good bill, one feeds a
 * bad header per row and expects each to fail with its own message and nothing stored, and one
 * shows that a batch with creation type "2" checks only org and operator and fills no defaults.
 */
package kd.scmc.sm.formplugin.tpl;

import static kd.scmc.sm.formplugin.tpl.TplData.assertDec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;

/**
 * Import of sales orders (BillTplImportPlugin on sm_salorder): the batch's creation type, the header
 * checks of each source row, and the defaults filled after import.
 */
class BillTplImportTest {

    /**
     * Org 10 sells and relates to accounting org 20, org 11 has fissale false, and org 12 sells
     * but user 1 has no permission row for it. Customer 100 names 101 as its receiving customer,
     * itself as settlement and paying customer, and currency 2. Phone 135 matches one linkman of
     * 100, 136 two, and 137 only a linkman of 101. Table 7 has two rates for the same currency
     * pair, 7.1 and 9.9, and only 7.1 is in effect on the batch's current date. Unit 2 converts to
     * unit 1 at 12 to 1.
     */
    static final String DATA = """
            "bos_formmeta": [{"id": "sm_salorder"}, {"id": "sm_delivernotice"}],
            "bos_user": [{"id": 1, "number": "u1"}, {"id": 2, "number": "u2"}],
            "bos_org": [{"id": 10, "number": "S01", "fissale": true}, {"id": 11, "number": "S02", "fissale": false},
                        {"id": 12, "number": "S03", "fissale": true}, {"id": 20, "number": "A01", "fisaccounting": true}],
            "bos_user_perm": [{"id": 1, "user": 1, "org": {"entity": "bos_org", "id": 10}, "viewtype": "03"},
                              {"id": 2, "user": 1, "org": {"entity": "bos_org", "id": 11}, "viewtype": "03"}],
            "bos_org_biz_relation": [{"id": 1, "fromorg": {"entity": "bos_org", "id": 10}, "toorg": {"entity": "bos_org", "id": 20},
                                      "fromview": "05", "toview": "10"}],
            "bos_billtype": [{"id": 1, "number": "SO_STD", "billformid": {"entity": "bos_formmeta", "id": "sm_salorder"}},
                             {"id": 2, "number": "DN_STD", "billformid": {"entity": "bos_formmeta", "id": "sm_delivernotice"}},
                             {"id": 3, "number": "sm_SalesOrder_Agency_BT_S", "billformid": {"entity": "bos_formmeta", "id": "sm_salorder"}}],
            "sm_billtypeparam": [{"id": 1, "billtype": {"entity": "bos_billtype", "id": 1}, "biztype": {"entity": "bd_biztype", "id": 210}}],
            "bd_linetype": [{"id": 1010, "number": "010"}],
            "bd_biztype": [{"id": 210, "number": "210", "entryentity": [{"linetype": {"entity": "bd_linetype", "id": 1010}, "isdefault": true}]}],
            "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}, {"id": 2, "number": "USD", "amtprecision": 2}],
            "bd_exratetable": [{"id": 7, "number": "ER01"}],
            "bd_accountingsysbase": [{"id": 1, "org": {"entity": "bos_org", "id": 10}, "basecurrency": {"entity": "bd_currency", "id": 1},
                                      "exratetable": {"entity": "bd_exratetable", "id": 7}}],
            "bd_exrate": [{"id": 1, "exratetable": {"entity": "bd_exratetable", "id": 7}, "orgcur": {"entity": "bd_currency", "id": 2},
                           "cur": {"entity": "bd_currency", "id": 1}, "quotetype": "A", "excval": 7.1, "effectdate": "2024-01-01"},
                          {"id": 2, "exratetable": {"entity": "bd_exratetable", "id": 7}, "orgcur": {"entity": "bd_currency", "id": 2},
                           "cur": {"entity": "bd_currency", "id": 1}, "quotetype": "A", "excval": 9.9, "effectdate": "2024-06-01"}],
            "bd_customer": [{"id": 100, "number": "C001", "bizfunction": "1,2,3", "createorg": {"entity": "bos_org", "id": 10}, "consignment": false,
                             "delivercustomerid": {"entity": "bd_customer", "id": 101}, "invoicecustomerid": {"entity": "bd_customer", "id": 100},
                             "paymentcustomerid": {"entity": "bd_customer", "id": 100}, "settlementcyid": {"entity": "bd_currency", "id": 2}},
                            {"id": 101, "number": "C002", "bizfunction": "4", "createorg": {"entity": "bos_org", "id": 10}},
                            {"id": 102, "number": "C003", "bizfunction": "2", "createorg": {"entity": "bos_org", "id": 10}},
                            {"id": 103, "number": "C004", "bizfunction": "1", "createorg": {"entity": "bos_org", "id": 12}},
                            {"id": 104, "number": "C005", "bizfunction": "2", "createorg": {"entity": "bos_org", "id": 10}}],
            "bd_customerlinkman": [{"id": 500, "customerid": {"entity": "bd_customer", "id": 100}, "phone": "135"},
                                   {"id": 501, "customerid": {"entity": "bd_customer", "id": 100}, "phone": "136"},
                                   {"id": 502, "customerid": {"entity": "bd_customer", "id": 100}, "phone": "136"},
                                   {"id": 503, "customerid": {"entity": "bd_customer", "id": 101}, "phone": "137"}],
            "bd_operatorgroup": [{"id": 300, "number": "G01", "operatorgrouptype": "XSZ", "enable": "1", "createorg": {"entity": "bos_org", "id": 10},
                                  "entryentity": [{"id": 3001, "operator": {"entity": "bos_user", "id": 1}, "operatornumber": "OP1", "invalid": false}]},
                                 {"id": 301, "number": "G02", "operatorgrouptype": "XSZ", "enable": "1", "createorg": {"entity": "bos_org", "id": 10},
                                  "entryentity": [{"id": 3011, "operator": {"entity": "bos_user", "id": 2}, "operatornumber": "OP2", "invalid": false}]}],
            "bd_operator": [{"id": 3001, "operatorid": {"entity": "bos_user", "id": 1}, "operatorgrpid": 300, "opergrptype": "XSZ", "invalid": false},
                            {"id": 3011, "operatorid": {"entity": "bos_user", "id": 2}, "operatorgrpid": 301, "opergrptype": "XSZ", "invalid": false}],
            "bd_measureunits": [{"id": 1, "number": "pcs", "precision": 0}, {"id": 2, "number": "box", "precision": 2}],
            "bd_measureunitconv": [{"id": 1, "material": {"entity": "bd_material", "id": 900}, "srcunit": {"entity": "bd_measureunits", "id": 2},
                                    "desunit": {"entity": "bd_measureunits", "id": 1}, "numerator": 12, "denominator": 1}],
            "bd_material": [{"id": 900, "number": "M01", "name": "Widget", "baseunit": {"entity": "bd_measureunits", "id": 1},
                             "isdisposable": false, "isuseauxpty": false, "configproperties": "1"}],
            "bd_materialsalinfo": [{"id": 950, "number": "M01", "masterid": {"entity": "bd_material", "id": 900},
                                    "salesunit": {"entity": "bd_measureunits", "id": 2}}],
            "bd_taxrate": [{"id": 5, "number": "V13", "taxrate": 13.0}]
            """;

    /** A source row: a good sales order header with a sold row and a gift row; pairs (field, JSON value or null) override it. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> row(String... overrides) {
        // The template has a sold row of 2 at 113 with tax rate V13 and org S01, and a gift row
        // flagged ispresent.
        Map<String, Object> row = JSON.parseObject("""
                {"billno": "IMP", "org": {"importprop": "number", "number": "S01"},
                 "billtype": {"importprop": "number", "number": "SO_STD"},
                 "customer": {"importprop": "number", "number": "C001"}, "linkman": {"importprop": "phone", "phone": "135"},
                 "operator": {"importprop": "operatornumber", "operatornumber": "OP1"},
                 "billentry": [{"material": {"number": "M01"}, "qty": 2, "priceandtax": 113.0, "taxrateid": {"number": "V13"},
                                "e_stockorg": {"number": "S01"}, "ownertype": "bos_org"},
                               {"material": {"number": "M01"}, "qty": 1, "priceandtax": 50.0, "ispresent": true}]}
                """);
        // Overrides come in (field, JSON text) pairs, so their count must be even; each value is
        // parsed as JSON and replaces the key, and a null value puts null in the map.
        for (int i = 0; i < overrides.length; i += 2) {
            row.put(overrides[i], overrides[i + 1] == null ? null : JSON.parse(overrides[i + 1]));
        }
        return row;
    }

    static List<Runner.ImportResult> importRows(List<Map<String, Object>> rows) {
        // Each call builds its Runner from DATA with the current date fixed, so exchange rate
        // effective dates resolve the same way on every run.
        Runner r = Runner.fromJson("{\"data\": {" + DATA + "}, \"user\": 1, \"org\": 10, \"now\": \"2024-05-06\"}");
        return r.importRows("sm_salorder", rows);
    }

    static Object pk(DynamicObject obj, String field) {
        DynamicObject ref = obj.getDynamicObject(field);
        return ref == null ? null : ref.getPkValue();
    }

    @Test
    void importFillsHeaderRowsAndAmounts() {
        // One good row with no creation type is stored with type "1" and status "A".
        List<Runner.ImportResult> results = importRows(List.of(row()));
        assertTrue(results.get(0).ok(), results.toString());
        DynamicObject bill = Store.get("sm_salorder", results.get(0).pk());
        assertEquals("1", bill.getString("billcretype"));
        assertEquals("A", bill.getString("billstatus"));
        // The biz type comes from bill type 1's parameter, currency 1 and rate table 7 from org
        // 10's accounting base, and settlement currency 2 from customer 100; 7.1 is the rate in
        // effect, and the rate date equals the bill date.
        assertEquals(210L, pk(bill, "biztype"));
        assertEquals(1L, pk(bill, "currency"));
        assertEquals(7L, pk(bill, "exratetable"));
        assertEquals(2L, pk(bill, "settlecurrency"));
        assertEquals("A", bill.getString("exchangetype"));
        assertDec("7.1", bill.get("exchangerate"));
        assertEquals(bill.getDate("bizdate"), bill.getDate("exratedate"));
        // ids resolved from the source row and the ordering customer's partner customers
        assertEquals(101L, pk(bill, "reccustomer"));
        assertEquals(100L, pk(bill, "settlecustomer"));
        assertEquals(100L, pk(bill, "payingcustomer"));
        assertEquals(500L, pk(bill, "linkman"));
        assertEquals(3001L, pk(bill, "operator"));
        assertEquals(300L, pk(bill, "operatorgroup"));

        // The sold row gets biz type 210's default line type 1010, the sales unit 2, base quantity
        // 2 × 12 = 24 and owner 20 through the relation from org 10. Its amount is 226 / 1.13 =
        // 200, and its local amount is 200 × 7.1 = 1420.
        DynamicObject sold = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(1010L, pk(sold, "linetype"));
        assertEquals("Widget", sold.getString("materialname"));
        assertEquals(2L, pk(sold, "unit"));
        assertDec("24", sold.get("baseqty"));
        assertEquals(20L, pk(sold, "owner"));
        assertDec("13", sold.get("taxrate"));
        assertDec("200", sold.get("amount"));
        assertDec("226", sold.get("amountandtax"));
        assertDec("1420", sold.get("curamount"));
        // The gift row gets discount type "A" at rate 100, so its total is 0 and the bill total is
        // the sold row's 226.
        DynamicObject gift = bill.getDynamicObjectCollection("billentry").get(1);
        assertEquals("A", gift.getString("discounttype"));
        assertDec("100", gift.get("discountrate"));
        assertDec("0", gift.get("amountandtax"));
        assertDec("226", bill.get("totalallamount"));
    }

    @Test
    void importRefusesEachBadHeaderWithItsMessage() {
        // Each case holds the expected message, the field to override and its JSON value, and
        // gives one row with that single override.
        String[][] cases = {
            {"销售组织“S02”无销售职能。", "org", "{\"importprop\": \"number\", \"number\": \"S02\"}"},
            {"销售组织“S03”不在用户权限范围内。", "org", "{\"importprop\": \"number\", \"number\": \"S03\"}"},
            {"单据类型“DN_STD”不是“sm_salorder”可用或已审核状态的单据类型。", "billtype", "{\"importprop\": \"number\", \"number\": \"DN_STD\"}"},
            {"订货客户“C001”不是可寄售客户，不允许导入。", "billtype", "{\"importprop\": \"number\", \"number\": \"sm_SalesOrder_Agency_BT_S\"}"},
            {"订货客户“C404”未分配给销售组织“S01”。", "customer", "{\"importprop\": \"number\", \"number\": \"C404\"}"},
            {"订货客户“C004”未分配给销售组织“S01”。", "customer", "{\"importprop\": \"number\", \"number\": \"C004\"}"},
            {"订货客户“C003”没有销售职能，不允许导入。", "customer", "{\"importprop\": \"number\", \"number\": \"C003\"}"},
            {"收货客户“C003”没有收货职能，不允许导入。", "reccustomer", "{\"importprop\": \"number\", \"number\": \"C003\"}"},
            {"结算客户“C404”未分配给销售组织“S01”。", "settlecustomer", "{\"importprop\": \"number\", \"number\": \"C404\"}"},
            {"付款客户“C005”没有付款职能，不允许导入。", "payingcustomer", "{\"importprop\": \"number\", \"number\": \"C005\"}"},
            {"订货客户“C001”下联系人电话“136”重复。", "linkman", "{\"importprop\": \"phone\", \"phone\": \"136\"}"},
            {"订货客户“C001”下联系人电话“137”不存在。", "linkman", "{\"importprop\": \"phone\", \"phone\": \"137\"}"},
            {"销售组织“S01”下未找到匹配的销售组或销售员。", "operator", "{\"importprop\": \"operatornumber\", \"operatornumber\": \"OP9\"}"},
        };
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] c : cases) {
            rows.add(row(c[1], c[2]));
        }
        // the operator must be in the group given with it
        rows.add(row("operatorgroup", "{\"importprop\": \"number\", \"number\": \"G02\"}"));
        List<Runner.ImportResult> results = importRows(rows);
        // Results are checked in row order, and each message must appear among that row's
        // messages.
        for (int i = 0; i < cases.length; i++) {
            assertFalse(results.get(i).ok(), cases[i][0]);
            assertTrue(results.get(i).messages().contains(cases[i][0]), results.get(i).toString());
        }
        assertEquals(List.of("销售组织“S01”下未找到匹配的销售组或销售员。"), results.get(cases.length).messages());
        // Every row in this batch fails, so no sales order is stored.
        assertTrue(Store.all("sm_salorder").isEmpty());
    }

    @Test
    void apiBatchChecksOrgAndOperatorOnlyAndFillsNothing() {
        // the first row carrying a creation type decides the batch: "2" (API)
        List<Runner.ImportResult> results = importRows(List.of(
                row("billtype", "{\"importprop\": \"number\", \"number\": \"DN_STD\"}", "customer", "{\"number\": \"C003\"}",
                    "operatorgroup", "{\"number\": \"G02\"}", "operator", "{\"importprop\": \"operatornumber\", \"operatornumber\": \"OP2\"}"),
                row("billcretype", "\"2\"", "operator", "{\"importprop\": \"operatornumber\", \"operatornumber\": \"OP9\"}"),
                row("billcretype", "\"1\"", "org", "{\"importprop\": \"number\", \"number\": \"S02\"}")));
        // Row 0 imports even with bill type DN_STD, customer C003 and operator OP2 in group G02,
        // because row 1's creation type "2" decides the batch. Row 1 still fails its operator
        // check, and row 2 fails on org S02 even though it carries "1".
        assertTrue(results.get(0).ok(), results.toString());
        assertEquals(List.of("销售组织“S01”下未找到匹配的销售组或销售员。"), results.get(1).messages());
        assertEquals(List.of("销售组织“S02”无销售职能。"), results.get(2).messages());
        // The stored bill keeps the given customer 102 and operator 3011, but the biz type and
        // receiving customer stay empty because nothing is filled in this mode.
        DynamicObject bill = Store.get("sm_salorder", results.get(0).pk());
        assertEquals(102L, pk(bill, "customer"));
        assertEquals(3011L, pk(bill, "operator"));
        assertEquals(null, pk(bill, "biztype"));
        assertEquals(null, pk(bill, "reccustomer"));
    }
}
