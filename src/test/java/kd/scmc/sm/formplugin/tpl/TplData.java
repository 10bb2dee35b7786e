package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/**
 * Data of the sales-bill template tests (tpl/sales.json: an org with its accounting set-up, bill
 * types with their business types and line types, two materials with unit conversions, customers,
 * salespersons) and small helpers to play steps and read the results.
 */
final class TplData {

    private TplData() {
    }

    /**
     * A runner on the shared data; extra is a JSON object of entity lists that replace or add
     * entities.
     */
    static Runner runner(String extra) {
        JSONObject script;
        try (InputStream in = TplData.class.getResourceAsStream("/tpl/sales.json")) {
            script = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (extra != null) {
            script.getJSONObject("data").putAll(JSON.parseObject(extra));
        }
        return Runner.fromJson(script.toJSONString());
    }

    /** A new bill of the form on the shared data. */
    static Runner open(String formId, String extra) {
        return runner(extra).openForm(formId);
    }

    /** A new sales order with settlement currency CNY, rate 1 and row 0 holding 10 Widgets at 11.3 with tax. */
    static Runner orderWithRow(String extra) {
        return open("sm_salorder", extra).play("[{\"set\": \"settlecurrency\", \"value\": 1}, {\"set\": \"exchangerate\", \"value\": 1.0},"
                + "{\"set\": \"material\", \"row\": 0, \"value\": 600}, {\"set\": \"qty\", \"row\": 0, \"value\": 10.0},"
                + "{\"set\": \"priceandtax\", \"row\": 0, \"value\": 11.3}]");
    }

    static Runner set(Runner r, String field, Object value) {
        return r.play("{\"set\": \"" + field + "\", \"value\": " + JSON.toJSONString(value) + "}");
    }

    static Runner set(Runner r, String field, int row, Object value) {
        return r.play("{\"set\": \"" + field + "\", \"row\": " + row + ", \"value\": " + JSON.toJSONString(value) + "}");
    }

    static BigDecimal dec(Runner r, String field, int row) {
        return (BigDecimal) r.value(field, row);
    }

    static BigDecimal dec(Runner r, String field) {
        return (BigDecimal) r.value(field);
    }

    static void assertDec(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    static Object pk(Object value) {
        return value == null ? null : ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
    }

    /** Text of the last notification, "" when none was shown. */
    static String lastNotice(Runner r) {
        List<FormView.Notice> notices = r.view().notifications();
        return notices.isEmpty() ? "" : notices.get(notices.size() - 1).text();
    }

    static int notices(Runner r) {
        return r.view().notifications().size();
    }

    /** Opens the F7 of the field (row -1 on the header): the pks it offers, or "cancelled". */
    static String f7(Runner r, String field, int row) {
        r.play("{\"f7\": \"" + field + "\", \"row\": " + row + "}");
        List<FormView.F7> f7s = r.view().f7s();
        FormView.F7 last = f7s.get(f7s.size() - 1);
        return last.cancelled() ? "cancelled" : last.candidates().toString();
    }
}
