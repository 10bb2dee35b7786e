/*
 * Guards the copy operation on the quote scheme group list. Several selected rows are allowed only
 * when they all carry the same primary key. The group's quote type must also agree with the price
 * model switch read from SalPriceHelper.isNewMode; a mismatch in either direction cancels with a
 * tip naming the parameter to change. The checks run inside a trace span, and the base handler is
 * called afterwards even when the operation is cancelled.
 */
package kd.scmc.pms.formplugin.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.SalPriceHelper;

public class SalQuoteSchemeGroupListPlugin extends AbstractListPlugin {
	
	private static final Log log = LogFactory.getLog(SalQuoteSchemeGroupListPlugin.class);
	
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The span is closed by try-with-resources when the checks finish, including the early
		// return.
		try (TraceSpan span = Tracer.create("SalQuoteSchemeGroupListPlugin",
				"beforeDoOperation: " + args.getSource());) {

			if (args.getSource() instanceof FormOperate) {
				String opKey = ((FormOperate) args.getSource()).getOperateKey();

				if ("copy".equals(opKey)) {
					// 选中多条不同数据时不支持批量复制
					BillList billList = this.getControl("billlistap");
					// Each row from index 1 is compared with the first key. For example, keys 5,
					// 5, 7 cancel at index 2, while 5, 5 pass as one record.
					if (billList.getSelectedRows() != null && billList.getSelectedRows().size() > 1) {
						Object firstPrimaryKey = billList.getSelectedRows().get(0).getPrimaryKeyValue();
					    ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
						for (int i = 1; i < listSelectedRows.size(); i++) {
							if(!firstPrimaryKey.equals(listSelectedRows.get(i).getPrimaryKeyValue())){
								args.setCancel(true);
								this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。","DeliverNoticeListPlugin_0", "scmc-sm-formplugin", new Object[0]));
								return;
							}
						}
					}
					// Only the quoteentity field of msbd_quoteschemegroup is loaded for the
					// current row; that field is all the quote type check reads.
					ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
					DynamicObject currRowData = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
						"msbd_quoteschemegroup", "quoteentity");
					// 判断是否启用维度价格模型且当前报价类型不为 含价格、费用、四维度
					if (SalPriceHelper.isNewMode() && !isDimensionMode4calStrategy(currRowData)) {
						this.getView().showTipNotification(ResManager.loadKDString("请禁用供应链参数“销售价格启用价格模型”。",
								"SalQuoteCopyParamValidator_0", "scmc-sm-formplugin", new Object[0]));
						args.setCancel(true);
						// 判断是否未启用维度价格模型且当前报价类型为含价格、费用、四维度
					} else if (!SalPriceHelper.isNewMode() && isDimensionMode4calStrategy(currRowData)) {
						this.getView().showTipNotification(ResManager.loadKDString("请启用供应链参数“销售价格启用价格模型”。",
								"SalQuoteCopyParamValidator_1", "scmc-sm-formplugin", new Object[0]));
						args.setCancel(true);
					}
				}
			}
		}
		super.beforeDoOperation(args);
	}
	
	
	/**
	 * 当前计算策略是否为 含价格、费用、四维度
	 *
	 * @param calStrategy 计算策略数据
	 * @return 是-true
	 */
	private boolean isDimensionMode4calStrategy(DynamicObject  calStrategy) {
		
			
		// Compares the id string of the referenced quote entity; a null reference yields false.
		return calStrategy.getDynamicObject("quoteentity") != null &&
	            "msbd_pricetax_expenses".equals(calStrategy.getDynamicObject("quoteentity").getString("id"));
 
	}
}
