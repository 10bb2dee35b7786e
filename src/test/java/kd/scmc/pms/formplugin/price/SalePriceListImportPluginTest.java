/*
 * Imports price list rows through Runner.importRows. It checks the creation type left in the page
 * cache, the rejection of rows whose sales org is outside the user's permission, and the fields a
 * stored imported bill gets filled with. Each test starts from the shared data without a stored
 * price list.
 */
package kd.scmc.pms.formplugin.price;

import static kd.scmc.pms.formplugin.PmsData.num;
import static kd.scmc.pms.formplugin.PmsData.pk;
import static kd.scmc.pms.formplugin.PmsData.runner;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;

/**
 * Price lists created by import or API: creation type, org permission, completion.
 */
class SalePriceListImportPluginTest {

    private static List<Runner.ImportResult> importRows(Runner r, String rowsJson) {
        // Fastjson parses the JSON into a JSONArray of JSONObjects. The double cast treats it as a
        // list of maps without a copy, leaving the check unchecked.
        return r.importRows("sm_salepricelist", (List<Map<String, Object>>) (Object) JSON.parseArray(rowsJson));
    }

    @Test
    void importRecordsTheCreationType() {
        Runner r = runner();
        importRows(r, "[{\"number\": \"I1\", \"org\": {\"number\": \"O10\"}, \"applymaterial\": \"A\", \"applycustomer\": \"A\"}]");
        // An import whose row names an org leaves creation type "1" in the page cache.
        assertEquals("1", r.view().getPageCache().get("billcretype"));

        Runner api = runner();
        importRows(api, "[{\"number\": \"I1\", \"applymaterial\": \"A\"}, {\"number\": \"I2\", \"billcretype\": \"2\", \"applymaterial\": \"A\"}]");
        // Once a row carries billcretype "2", the cache ends at "2".
        assertEquals("2", api.view().getPageCache().get("billcretype"));
    }

    @Test
    void rowsOfOrgsOutsideThePermissionAreRejected() {
        // API rows may name the org without importprop, or by its id
        for (String org : new String[] {"{\"number\": \"O11\", \"importprop\": \"number\"}", "{\"number\": \"O11\"}", "{\"id\": 11}"}) {
            List<Runner.ImportResult> results = importRows(runner(), "[{\"number\": \"I1\", \"org\": {\"number\": \"O10\"}, \"applymaterial\": \"A\"},"
                + " {\"number\": \"I2\", \"org\": " + org + ", \"applymaterial\": \"A\"}]");
            // The permitted org-10 row passes in every case; only the org-11 row fails.
            assertTrue(results.get(0).ok());
            // The message quotes the org as the row named it: the id 11 when given by id,
            // otherwise the number O11.
            assertEquals(List.of("销售组织“" + (org.contains("id") ? "11" : "O11") + "”不在用户权限范围内。"), results.get(1).messages());
        }
    }

    @Test
    void importedBillIsCompletedAsTheFormWouldFillIt() {
        Runner r = runner();
        List<Runner.ImportResult> results = importRows(r, "[{\"number\": \"I1\", \"org\": {\"number\": \"O10\", \"importprop\": \"number\"},"
            + " \"istax\": true, \"applymaterial\": \"A\", \"applycustomer\": \"A\","
            + " \"priceentryentity\": [{\"material\": {\"number\": \"M1\"}, \"taxrateid\": {\"number\": \"VAT13\"}, \"priceandtax\": 113.0,"
            + "   \"salstairprice\": [{\"stairqtystart\": 0, \"stairqtyend\": 5.0}]}]}]");
        // Reads the stored bill by the key the import reports, so the completed values are checked
        // as saved.
        DynamicObject bill = Store.get("sm_salepricelist", results.get(0).pk());
        assertEquals("1", bill.getString("billcretype"));
        assertEquals(1L, pk(bill.get("currency")));
        DynamicObject row = bill.getDynamicObjectCollection("priceentryentity").get(0);
        assertEquals(501L, pk(row.get("baseunit")));
        assertEquals(502L, pk(row.get("unit")));
        assertEquals("1", num(row.get("unitpriceqty")));
        assertEquals("13", num(row.get("taxrate")));
        // Material M1 fills base unit 501, sales unit 502 and unit price quantity 1. With istax
        // true, the price comes from 113 / 1.13 = 100. The stair row takes the sales unit 502.
        assertEquals("100", num(row.get("price")));
        assertEquals(502L, pk(row.getDynamicObjectCollection("salstairprice").get(0).get("unitid")));
    }
}
