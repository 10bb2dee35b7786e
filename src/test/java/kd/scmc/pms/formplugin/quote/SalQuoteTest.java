/*
 * Tests how the sales price-model parameter (salpriceusepricemodel) drives three entities: quote
 * schemes, quote scheme groups and quote strategies. It covers new-bill defaults, the list's
 * preset mode filter, and which copies are refused. Each test builds a fresh runner for one
 * parameter value and opens a form or list on the same fixed data. A record's mode comes from its
 * isnewmode flag, or for a group from its quote entity. The copy rules and notices asserted for
 * both the form and the list are the same.
 */
package kd.scmc.pms.formplugin.quote;

import static kd.scmc.pms.formplugin.PmsData.lastNotice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;

/**
 * Quote schemes, scheme groups and strategies: defaults from the price-model parameter, the list's mode filter, and copy checks.
 */
class SalQuoteTest {

    /**
     * Builds the data with the parameter set to newMode. Scheme 7 and strategy 31 are old-mode
     * records, and scheme 8 and strategy 32 are new-mode ones. Group 21 points at msbd_price and
     * group 22 at msbd_pricetax_expenses, so the copy tests can hit both a match and a mismatch
     * either way.
     */
    private static Runner runner(boolean newMode) {
        return Runner.fromJson("{\"data\": {"
                + "\"msbd_scmparameter\": [{\"id\": 1, \"salpriceusepricemodel\": " + newMode + "}],"
                + "\"bos_entityobject\": [{\"id\": \"msbd_pricetax_expenses\", \"number\": \"msbd_pricetax_expenses\"},"
                + " {\"id\": \"msbd_price\", \"number\": \"msbd_price\"}],"
                + "\"msbd_pricedimension\": [{\"id\": 5, \"number\": \"XSJGWD001\"}],"
                + "\"plat_quotescheme\": [{\"id\": 7, \"number\": \"QS1\", \"isnewmode\": false,"
                + "   \"pricedimension\": {\"entity\": \"msbd_pricedimension\", \"id\": 5}},"
                + "  {\"id\": 8, \"number\": \"QS2\", \"isnewmode\": true,"
                + "   \"quoteentity\": {\"entity\": \"bos_entityobject\", \"id\": \"msbd_pricetax_expenses\"}}],"
                + "\"msbd_quoteschemegroup\": [{\"id\": 21, \"number\": \"G1\","
                + "   \"quoteentity\": {\"entity\": \"bos_entityobject\", \"id\": \"msbd_price\"}},"
                + "  {\"id\": 22, \"number\": \"G2\", \"quoteentity\": {\"entity\": \"bos_entityobject\", \"id\": \"msbd_pricetax_expenses\"}}],"
                + "\"plat_quotestrategy\": [{\"id\": 31, \"number\": \"S1\", \"isnewmode\": false},"
                + "  {\"id\": 32, \"number\": \"S2\", \"isnewmode\": true}]"
                + "}, \"user\": 1, \"org\": 10}");
    }

    @Test
    void newSchemeTakesItsModeFromTheParameter() {
        // With the model on, a new scheme gets the price-tax-expenses entity as its quote entity
        // and is flagged new mode.
        Runner on = runner(true).openForm("plat_quotescheme");
        assertEquals("msbd_pricetax_expenses", ((DynamicObject) on.value("quoteentity")).getPkValue());
        assertEquals(Boolean.TRUE, on.value("isnewmode"));

        // With the model off, no quote entity is set and the price dimension defaults to record 5,
        // the only dimension in the data, numbered XSJGWD001.
        Runner off = runner(false).openForm("plat_quotescheme");
        assertNull(off.value("quoteentity"));
        assertEquals(Boolean.FALSE, off.value("isnewmode"));
        assertEquals(5L, ((DynamicObject) off.value("pricedimension")).getPkValue());
    }

    @Test
    void schemeCopyIsRefusedOnAModeMismatch() {
        // Old-mode scheme 7 under an enabled model: the copy is cancelled and the notice asks to
        // disable the parameter.
        Runner r = runner(true).openForm("plat_quotescheme", 7L).play("{\"op\": \"copy\"}");
        assertTrue(r.view().operations().get(0).cancelled());
        assertEquals("请禁用供应链参数“销售价格启用价格模型”。", lastNotice(r.view()));

        // The reverse mismatch, new-mode scheme 8 with the model off, gets the notice asking to
        // enable it instead.
        r = runner(false).openForm("plat_quotescheme", 8L).play("{\"op\": \"copy\"}");
        assertTrue(r.view().operations().get(0).cancelled());
        assertEquals("请启用供应链参数“销售价格启用价格模型”。", lastNotice(r.view()));

        r = runner(true).openForm("plat_quotescheme", 8L).play("{\"op\": \"copy\"}");
        assertFalse(r.view().operations().get(0).cancelled());
    }

    @Test
    void schemeGroupDefaultsAndCopyCheck() {
        // A group's mode is carried by its quote entity: the new-mode default is
        // msbd_pricetax_expenses, and old mode leaves it empty.
        Runner r = runner(true).openForm("msbd_quoteschemegroup");
        assertEquals("msbd_pricetax_expenses", ((DynamicObject) r.value("quoteentity")).getPkValue());
        assertNull(runner(false).openForm("msbd_quoteschemegroup").value("quoteentity"));

        // Group 22 uses the new-mode entity, so copying it with the model off is refused.
        r = runner(false).openForm("msbd_quoteschemegroup", 22L).play("{\"op\": \"copy\"}");
        assertTrue(r.view().operations().get(0).cancelled());
        assertEquals("请启用供应链参数“销售价格启用价格模型”。", lastNotice(r.view()));
    }

    @Test
    void strategyDefaultsAndCopyCheck() {
        assertEquals(Boolean.TRUE, runner(true).openForm("plat_quotestrategy").value("isnewmode"));
        assertEquals(Boolean.FALSE, runner(false).openForm("plat_quotestrategy").value("isnewmode"));

        // Strategy 31 is old mode, so copying it under the enabled model is cancelled, while the
        // matching strategy 32 copies.
        Runner r = runner(true).openForm("plat_quotestrategy", 31L).play("{\"op\": \"copy\"}");
        assertTrue(r.view().operations().get(0).cancelled());
        r = runner(true).openForm("plat_quotestrategy", 32L).play("{\"op\": \"copy\"}");
        assertFalse(r.view().operations().get(0).cancelled());
    }

    @Test
    void schemeListPresetsTheModeFilterUntilASearch() {
        Runner r = runner(true).openList("plat_quotescheme");
        // The isnewmode filter column is preset to "1" in new mode, so only scheme 8 is listed at
        // first.
        assertEquals(List.of("1"), r.list().filterColumns().stream().filter(c -> "isnewmode".equals(c.getFieldName()))
                .findFirst().get().getDefaultValues());
        assertEquals(List.of(8L), r.list().rows().stream().map(DynamicObject::getPkValue).toList());

        // An explicit search with an empty filter drops the preset, and both schemes show.
        r.play("{\"filter\": {}}");
        assertEquals(2, r.list().rows().size());

        // With the model off the preset keeps old-mode rows only, here scheme 7.
        r = runner(false).openList("plat_quotescheme");
        assertEquals(List.of(7L), r.list().rows().stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void strategyListDropsTheThirdColumnAndPresetsTheModeFilter() {
        Runner r = runner(false).openList("plat_quotestrategy");
        // Exactly number, name and isnewmode remain as filter columns. The mode column is
        // therefore at index 2, which the new-mode check reads.
        assertEquals(List.of("number", "name", "isnewmode"),
                r.list().filterColumns().stream().map(c -> c.getFieldName()).toList());
        assertEquals(List.of(31L), r.list().rows().stream().map(DynamicObject::getPkValue).toList());
        assertEquals(List.of("1"), runner(true).openList("plat_quotestrategy").list().filterColumns().get(2).getDefaultValues());
    }

    @Test
    void listCopyRefusesMixedSelectionsAndModeMismatches() {
        // Selecting two rows is refused as a batch copy before any mode check.
        Runner r = runner(true).openList("plat_quotescheme").play("[{\"select\": [7, 8]}, {\"op\": \"copy\"}]");
        assertEquals("不支持批量复制，请重新选择数据。", lastNotice(r.list()));
        r.play("[{\"select\": [7]}, {\"op\": \"copy\"}]");
        assertEquals("请禁用供应链参数“销售价格启用价格模型”。", lastNotice(r.list()));
        // Index 2 is the third copy played on this list, the one for matching scheme 8.
        r.play("[{\"select\": [8]}, {\"op\": \"copy\"}]");
        assertFalse(r.list().operations().get(2).cancelled());

        // A two-row selection on the strategy list is cancelled at the first operation, whatever
        // the modes.
        r = runner(false).openList("plat_quotestrategy").play("[{\"select\": [31, 32]}, {\"op\": \"copy\"}]");
        assertTrue(r.list().operations().get(0).cancelled());
        assertEquals("不支持批量复制，请重新选择数据。", lastNotice(r.list()));
        r.play("[{\"select\": [32]}, {\"op\": \"copy\"}]");
        assertEquals("请启用供应链参数“销售价格启用价格模型”。", lastNotice(r.list()));

        r = runner(true).openList("msbd_quoteschemegroup").play("[{\"select\": [21, 22]}, {\"op\": \"copy\"}]");
        assertEquals("不支持批量复制，请重新选择数据。", lastNotice(r.list()));
        // Group 21 uses msbd_price, so it counts as old mode and is refused under the enabled
        // model.
        r.play("[{\"select\": [21]}, {\"op\": \"copy\"}]");
        assertEquals("请禁用供应链参数“销售价格启用价格模型”。", lastNotice(r.list()));
        r.play("[{\"select\": [22]}, {\"op\": \"copy\"}]");
        assertFalse(r.list().operations().get(2).cancelled());
    }
}
