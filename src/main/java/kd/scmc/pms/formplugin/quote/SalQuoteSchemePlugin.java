/*
 * Seeds new quote schemes according to SalPriceHelper.isNewMode() and blocks copying a scheme
 * whose mode disagrees with that setting. afterCreateNewData writes quoteentity and isnewmode,
 * plus a price dimension outside new mode. isDimensionMode later reads quoteentity back, so both
 * places must keep using the same entity number.
 */
package kd.scmc.pms.formplugin.quote;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.business.helper.SalPriceHelper;

public class SalQuoteSchemePlugin extends AbstractBasePlugIn {
    public SalQuoteSchemePlugin() {
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (SalPriceHelper.isNewMode()) {
            this.getModel().setValue("quoteentity", "msbd_pricetax_expenses");
            this.getModel().setValue("isnewmode", true);
        } else {
            // Outside new mode, the scheme starts with the price dimension numbered XSJGWD001 and
            // an empty quoteentity, which makes isDimensionMode return false.
            DynamicObject materialDimension = BusinessDataServiceHelper.loadSingle("msbd_pricedimension", new QFilter[]{new QFilter("number", "=", "XSJGWD001")});
            this.getModel().setValue("pricedimension", materialDimension);
            this.getModel().setValue("quoteentity", null);
            this.getModel().setValue("isnewmode", false);
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation source reaching this form is an AbstractOperate.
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
        // A scheme counts as dimension mode when its quoteentity is set and numbered
        // msbd_pricetax_expenses; a null quoteentity returns false before the cast is reached.
        return this.getModel().getValue("quoteentity") != null && "msbd_pricetax_expenses".equals(((DynamicObject)this.getModel().getValue("quoteentity")).getString("number"));
    }
}
