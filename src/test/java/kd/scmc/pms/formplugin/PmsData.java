package kd.scmc.pms.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/**
 * Small data of the price tests: orgs 10 (the user's, permitted) and 11, units 501/502, tax rates 31 (13%) and 32 (9%) usable,
 * 33 disabled and 34 expired, materials 301 (M1, tax 31, lots on) and 302 (M2, tax 33, lots off), customer 601 (tax 32), price list
 * types 701 (stair) and 702, and the stored price list 9001 and adjustment bill 8001 below.
 */
public final class PmsData {

    /** Price list 9001 of org 10: customer 601; row 0 M1 13% with two stair bands, row 1 M2 9%. */
    public static final String PRICE_LIST = """
        "sm_salepricelist": [{"id": 9001, "number": "PL1", "org": {"entity": "bos_org", "id": 10}, "currency": {"entity": "bd_currency", "id": 1},
          "applymaterial": "A", "applycustomer": "B", "istax": false, "isstair": true, "createtime": "2024-01-01",
          "customerentryentity": [{"id": 9101, "customer": {"entity": "bd_customer", "id": 601}}],
          "priceentryentity": [
            {"id": 9201, "material": {"entity": "bd_materialsalinfo", "id": 301}, "unit": {"entity": "bd_measureunits", "id": 502},
             "taxrateid": {"entity": "bd_taxrate", "id": 31}, "taxrate": 13.0, "price": 100.0, "priceandtax": 113.0, "isstairprice": true,
             "pricefloor": 80.0, "priceceiling": 120.0, "adjustbillid": 8001, "adjustbillno": "TJ1",
             "salstairprice": [{"unitid": {"entity": "bd_measureunits", "id": 502}, "stairqtystart": 0, "stairqtyend": 10.0, "stairprice": 100.0},
                               {"unitid": {"entity": "bd_measureunits", "id": 502}, "stairqtystart": 10.0, "stairqtyend": 20.0, "stairprice": 90.0}]},
            {"id": 9202, "material": {"entity": "bd_materialsalinfo", "id": 302}, "unit": {"entity": "bd_measureunits", "id": 501},
             "taxrateid": {"entity": "bd_taxrate", "id": 32}, "taxrate": 9.0, "price": 50.0, "priceandtax": 54.5}]}]""";

    /** Adjustment bill 8001 of price list 9001: customer 601 kept (B); price rows M1 100/113 at 13%, M2 50/54.5 at 9%, kept. */
    public static final String ADJUST_BILL = """
        "sm_salepriceadjust": [{"id": 8001, "billno": "TJ1", "org": {"entity": "bos_org", "id": 10}, "salepricelist": {"entity": "sm_salepricelist", "id": 9001},
          "applymaterial": "A", "applycustomer": "B", "istax": false, "createtime": "2024-01-01",
          "customerentryentity": [{"id": 8101, "customer": {"entity": "bd_customer", "id": 601}, "cusadjustflag": "B"}],
          "priceentryentity": [
            {"id": 8201, "material": {"entity": "bd_materialsalinfo", "id": 301}, "baseunit": {"entity": "bd_measureunits", "id": 501},
             "adjtaxrateid": {"entity": "bd_taxrate", "id": 31},
             "taxrate": 13.0, "adjprice": 100.0, "adjpriceandtax": 113.0, "adjustflag": "B"},
            {"id": 8202, "material": {"entity": "bd_materialsalinfo", "id": 302}, "adjtaxrateid": {"entity": "bd_taxrate", "id": 32},
             "taxrate": 9.0, "adjprice": 50.0, "adjpriceandtax": 54.5, "adjustflag": "B"}]}]""";

    private PmsData() {
    }

    /** A runner on the shared data plus the given entities (JSON members "entity": [records], replacing shared ones), user 1, org 10. */
    public static Runner runner(String... extraData) {
        JSONObject data = JSON.parseObject(resource("pms/pms-data.json"));
        for (String extra : extraData) {
            data.putAll(JSON.parseObject("{" + extra + "}"));
        }
        JSONObject script = new JSONObject();
        script.put("data", data);
        script.put("user", 1);
        script.put("org", 10);
        return Runner.fromJson(script.toJSONString());
    }

    public static String lastNotice(FormView view) {
        List<FormView.Notice> notices = view.notifications();
        return notices.isEmpty() ? null : notices.get(notices.size() - 1).text();
    }

    public static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    /** A decimal as plain text without trailing zeros (113.00 gives 113), null for null. */
    public static String num(Object value) {
        return value == null ? null : ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    private static String resource(String name) {
        try (InputStream in = PmsData.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
