/*
 * Stamps each new quote strategy's isnewmode with the current SalPriceHelper.isNewMode() value,
 * and compares that stored flag with the setting again before a copy. A mismatch, such as a
 * strategy saved with true while the setting now returns false, shows a tip and cancels the copy.
 */
package kd.scmc.pms.formplugin.quote;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scmc.sm.business.helper.SalPriceHelper;

public class SalQuoteStrategyPlugin extends AbstractBasePlugIn {
    public SalQuoteStrategyPlugin() {
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (SalPriceHelper.isNewMode()) {
            this.getModel().setValue("isnewmode", true);
        } else {
            this.getModel().setValue("isnewmode", false);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes the operation source is an AbstractOperate; super runs first, so any
        // cancel below is set after the base handling.
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        if ("copy".equals(key)) {
            if (SalPriceHelper.isNewMode() && !this.isDimensionMode()) {
                this.getView().showTipNotification(ResManager.loadKDString("请禁用供应链参数“销售价格启用价格模型”。", "SalQuoteCopyParamValidator_0", "scmc-sm-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (!SalPriceHelper.isNewMode() && this.isDimensionMode()) {
                this.getView().showTipNotification(ResManager.loadKDString("请启用供应链参数“销售价格启用价格模型”。", "SalQuoteCopyParamValidator_1", "scmc-sm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    private boolean isDimensionMode() {
        // Boolean.TRUE.equals treats a null isnewmode as false.
        return Boolean.TRUE.equals(this.getModel().getValue("isnewmode"));
    }
}
