/*
 * Drives the price group form and the lists of price lists, price adjustments and price service
 * registrations through a Runner built from inline JSON. Each test takes a fresh runner, so stored
 * records and the notices and forms shown never carry over between tests. Links and operations are
 * played as JSON steps. Each test then checks the BillShowParameter of the last form opened, the
 * list rows and filters, or the notices raised.
 */
package kd.scmc.pms.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;

/**
 * Price groups and the lists of price lists, price adjustments and price service registrations.
 */
class PriceListsAndGroupsTest {

    /**
     * The data holds two orgs. Adjustment 50 belongs to org 10 and points at price list 40, whose
     * single price row links back to it. Adjustment 51 belongs to org 11. Registration 60 is
     * disabled and 61 is enabled.
     */
    private static Runner runner() {
        return Runner.fromJson("{\"data\": {"
                + "\"bos_org\": [{\"id\": 10, \"number\": \"O10\", \"name\": \"Sales east\"}, {\"id\": 11, \"number\": \"O11\", \"name\": \"West\"}],"
                + "\"sm_salepricegroup\": [{\"id\": 1, \"number\": \"G01\"}, {\"id\": 2, \"number\": \"G02\","
                + "   \"parent\": {\"entity\": \"sm_salepricegroup\", \"id\": 1}}],"
                + "\"sm_salepricelist\": [{\"id\": 40, \"number\": \"PL1\", \"org\": {\"entity\": \"bos_org\", \"id\": 10},"
                + "   \"priceentryentity\": [{\"id\": 401, \"adjustbillid\": 50, \"adjustbillno\": \"ADJ1\"}]}],"
                + "\"sm_salepriceadjust\": [{\"id\": 50, \"billno\": \"ADJ1\", \"org\": {\"entity\": \"bos_org\", \"id\": 10},"
                + "   \"salepricelist\": {\"entity\": \"sm_salepricelist\", \"id\": 40}},"
                + "  {\"id\": 51, \"billno\": \"ADJ2\", \"org\": {\"entity\": \"bos_org\", \"id\": 11}}],"
                + "\"pms_priceserviceregister\": [{\"id\": 60, \"number\": \"R1\", \"enable\": false},"
                + "  {\"id\": 61, \"number\": \"R2\", \"enable\": true}]"
                + "}, \"user\": 1}");
    }

    /**
     * Takes the most recently shown form. It throws if nothing was shown, so call it only after a
     * step expected to open one.
     */
    private static BillShowParameter lastShown(Runner r) {
        return (BillShowParameter) r.view().shownForms().get(r.view().shownForms().size() - 1);
    }

    @Test
    void newPriceGroupStartsUnderTheParentSelectedBefore() {
        Runner r = runner().openForm("sm_salepricegroup").play("[{\"set\": \"number\", \"value\": \"G03\"},"
                + " {\"set\": \"parent\", \"value\": 2}, {\"op\": \"new\"}]");
        // After "new", the number typed earlier is blank but the parent chosen before, group 2, is
        // carried into the fresh group.
        assertEquals("", r.value("number"));
        assertEquals(2L, ((DynamicObject) r.value("parent")).getPkValue());
    }

    @Test
    void priceListLinkOpensTheRowsAdjustmentBill() {
        Runner r = runner().openList("sm_salepricelist").play("{\"link\": \"adjustbillno\", \"row\": 0}");
        BillShowParameter shown = lastShown(r);
        assertEquals("sm_salepriceadjust", shown.getFormId());
        assertEquals(50L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());

        // the price row is gone by the time of the click: nothing opens
        r = runner().openList("sm_salepricelist");
        // The removal comes after the list is opened but before the click, so the link handler has
        // to reload the price list rather than use the row already on screen.
        Store.remove("sm_salepricelist", 40L);
        r.play("{\"link\": \"adjustbillno\", \"row\": 0}");
        assertTrue(r.view().shownForms().isEmpty());
    }

    @Test
    void adjustmentListPresetsTheOrgAndLinksToThePriceList() {
        Runner r = runner().openList("sm_salepriceadjust", Map.of("org", 10L));
        // The org passed as an open parameter (10L) becomes the default of the second filter
        // column, as the string "10". The rows then hold only adjustment 50, because 51 belongs to
        // org 11.
        assertEquals(List.of("10"), r.list().filterColumns().get(1).getDefaultValues());
        assertEquals(List.of(50L), r.list().rows().stream().map(DynamicObject::getPkValue).toList());

        r.play("{\"link\": \"salepricelist_name\", \"row\": 0}");
        BillShowParameter shown = lastShown(r);
        assertEquals("sm_salepricelist", shown.getFormId());
        assertEquals(40L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    @Test
    void modifyOpensOneDisabledRegistrationAndRefreshesTheList() {
        Runner r = runner().openList("pms_priceserviceregister").play("[{\"select\": [60]}, {\"op\": \"modify\"}]");
        BillShowParameter shown = lastShown(r);
        assertEquals(60L, shown.getPkId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The custom parameter key is read exactly as the plugin sets it.
        assertEquals(Boolean.TRUE, shown.getCustomParams().get("mofify"));
        r.play("{\"close\": \"modify\"}");
        // Closing the modal modify form refreshes the list exactly once.
        assertEquals(1, r.list().billList().getRefreshCount());

        // Registration 61 is enabled, so modify is refused with the first notice. Selecting 60 and
        // 61 together then gives the second notice.
        r.play("[{\"select\": [61]}, {\"op\": \"modify\"}]");
        assertEquals("使用状态必须为“禁用”才能变更。", r.list().notifications().get(0).text());
        r.play("[{\"select\": [60, 61]}, {\"op\": \"modify\"}]");
        assertEquals("每次只能更改一条记录。", r.list().notifications().get(1).text());
        // Both refusals open nothing: the only shown form is still the one from the first modify.
        assertEquals(1, r.list().shownForms().size());
    }
}
