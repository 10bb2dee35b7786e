/*
 * On the quote scheme group form, new records default the quote type to msbd_pricetax_expenses
 * while the price model switch is on. On copy, the operation is cancelled with a tip when the
 * switch and the form's current quote type disagree. This is the same pairing the list plugin
 * checks for a selected row.
 */
package kd.scmc.pms.formplugin.quote;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scmc.sm.business.helper.SalPriceHelper;

public class SalQuoteSchemeGroupPlugin extends AbstractBasePlugIn {

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 判断是否启用最新维度模型
		if (SalPriceHelper.isNewMode()) {
			this.getModel().setValue("quoteentity", "msbd_pricetax_expenses");
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 当前操作
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		// 复制场景配置项校验
		if ("copy".equals(key)) {
			// 判断是否启用价格模型与当前报价类型是否匹配
			if (SalPriceHelper.isNewMode() && !isDimensionMode()) {
				this.getView().showTipNotification(ResManager.loadKDString("请禁用供应链参数“销售价格启用价格模型”。",
						"SalQuoteCopyParamValidator_0", "scmc-sm-formplugin", new Object[0]));
				args.setCancel(true);
			} else if (!SalPriceHelper.isNewMode() && isDimensionMode()) {
				this.getView().showTipNotification(ResManager.loadKDString("请启用供应链参数“销售价格启用价格模型”。",
						"SalQuoteCopyParamValidator_1", "scmc-sm-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	/**
	 * 当前报价类型是否为 含价格、费用、四维度
	 *
	 * @return 是-true
	 */
	private boolean isDimensionMode() {
		// Reads the quote type from the form's own model and compares its number; an empty field
		// yields false.
		if (this.getModel().getValue("quoteentity") != null && "msbd_pricetax_expenses"
				.equals(((DynamicObject) this.getModel().getValue("quoteentity")).getString("number"))) {
			return true;
		}
		return false;
	}
}
