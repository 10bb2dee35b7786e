/*
 * Controls the "modify" operation on the pms_priceserviceregister list. Exactly one row may be
 * selected, and the record must have enable set to false; it then opens in a modal edit form.
 * closedCallBack matches the "modify" action id given to that form and refreshes the list once the
 * form closes.
 */
package kd.scmc.pms.formplugin.pricecontrol;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SalPriceServiceRegisterListPlugin extends AbstractListPlugin {

	private static String DT = "pms_priceserviceregister";

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate op = (FormOperate) args.getSource();
		if ("modify".equals(op.getOperateKey())) {
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// With no selection the method falls through, so the operation is neither cancelled
			// nor followed by a form. Two or more rows are cancelled with a tip.
			if (selectedRows != null && selectedRows.size() > 0) {
				if (selectedRows.size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("每次只能更改一条记录。","SalPriceServiceRegisterListPlugin_0", "scmc-sm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				ListSelectedRow listSelectedRow = selectedRows.get(0);
				if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {
					// 状态校验
					QFilter idFilter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
					QFilter enableFilter = new QFilter("enable", "=", Boolean.FALSE);
					// The query is true only when a record with this id exists and is disabled; a
					// missing or enabled record cancels the operation.
					if (!QueryServiceHelper.exists(DT, new QFilter[] { idFilter, enableFilter })) {
						this.getView().showTipNotification(ResManager.loadKDString("使用状态必须为“禁用”才能变更。","SalPriceServiceRegisterListPlugin_1", "scmc-sm-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					BillShowParameter param = new BillShowParameter();
					param.setFormId(DT);
					// The custom parameter key is spelled "mofify"; any form code reading it must
					// use exactly that spelling.
					param.getCustomParams().put("mofify", Boolean.TRUE);
					param.getOpenStyle().setShowType(ShowType.Modal);
					param.setPkId(listSelectedRow.getPrimaryKeyValue());
					param.setBillStatus(BillOperationStatus.EDIT);

					// The action id "modify" is what closedCallBack checks before refreshing the
					// list.
					CloseCallBack closeCallBack = new CloseCallBack(this, "modify");
					param.setCloseCallBack(closeCallBack);

					this.getView().showForm(param);
				}
			}
		}
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("modify".equals(closedCallBackEvent.getActionId())) {
			BillList billList = this.getView().getControl("billlistap");
			billList.refresh();
		}
	}
}
