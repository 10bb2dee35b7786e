/*
 * Backs a dialog in which the user enters a total discount amount for the calling bill. On
 * creation it copies the caller's currency into the form and shows a fixed notice about clearing
 * line discounts and allocating the total by line amount. On the btnok operation it validates the
 * amount; if it is valid, it returns the amount to the parent under the key discountamount and
 * closes.
 */
package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TotalDiscountAmountPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);
        // The caller passes the currency id as the custom parameter currency, and the value is set
        // as given.
        Object currencyId = this.getView().getFormShowParameter().getCustomParam("currency");
        this.getModel().setValue("currency", currencyId);
        String tipMsg = ResManager.loadKDString("注意：“确定”后将清除明细行已有“折扣方式”、“单位折扣(率)”、“折扣额”，并按价税合计的比例对总折扣额进行分摊。",
                "TotalDiscountAmountPlugin_2", "scmc-sm-formplugin", new Object[0]);
        this.getModel().setValue("textareafield", tipMsg);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // When validation fails, the dialog is not closed and nothing is returned; only the tip is
        // shown.
        if (BTNOK.equals(operateKey) && this.isCheckAmtRules()) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("discountamount", this.getModel().getValue("discountamount"));
            // 约定返回值
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        }
    }

    /**
     * Accepts only amounts in (0, 9999999999999]. Null and zero fail the first check with an
     * enter-amount tip, so zero never reaches the range check. Values such as -5 or 10000000000000
     * fail the second check.
     */
    public boolean isCheckAmtRules() {
        BigDecimal discountAmt = (BigDecimal) this.getModel().getValue("discountamount");
        if (discountAmt == null || discountAmt.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入总折扣额。", "TotalDiscountAmountPlugin_0", "scmc-sm-formplugin",
                    new Object[0]));
            return false;
        }
        if (discountAmt.compareTo(BigDecimal.ZERO) < 0 || discountAmt.compareTo(new BigDecimal(9999999999999d)) > 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("“总折扣额”的值超出限定范围[0,9999999999999]。", "TotalDiscountAmountPlugin_1",
                            "scmc-sm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
