/*
 * Keeps the "inputamount" switch and the bill's msbd_pricingprocess records from contradicting
 * each other. The viewpricing operation is refused while the switch is on. Turning the switch on
 * for a saved bill that has pricing process rows opens a confirm box and caches the ids of those
 * rows in the page cache. confirmCallBack then deletes those rows when the user accepts, or turns
 * the switch back off otherwise.
 */
package kd.scmc.sm.formplugin.tpl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 单据定价过程插件
 *
 */
public class BillPricePlugin extends AbstractBillPlugIn {

	private static final String VIEWPRICING = "viewpricing";
	private static final String DELETEPRICINGPROCESS = "_delete_pricing_process_";
	private static final String PRICINGPROCESSIDLIST = "_pricing_process_id_list_";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate formOperate = (FormOperate) e.getSource();
		String operateKey = formOperate.getOperateKey();
		IDataModel model = this.getModel();
		// The check applies only to forms that actually contain the inputamount control.
		if (VIEWPRICING.equals(operateKey) && this.getControl("inputamount") != null) {
			Boolean inputAmount = (Boolean) model.getValue("inputamount");
			if (inputAmount == Boolean.TRUE) {
				this.getView().showTipNotification(ResManager.loadKDString("请把“录入金额”开关置为“否”，再查看定价过程。",
						"BillPricePlugin_1", "scmc-sm-formplugin", new Object[0]));
				e.setCancel(true);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.beforePropertyChanged(e);
		String changeField = e.getProperty().getName();
		// 录入金额
		if (!"inputamount".equals(changeField)) {
			return;
		}
		// 开关切换为是
		if (Boolean.TRUE.equals((e.getChangeSet()[0].getNewValue()))) {
			// 定价过程集合
			DynamicObject[] pricingProcessList = getPricingProcessList();
			// A null result from an unsaved bill and an empty result both skip the prompt, so the
			// switch simply stays on.
			if (pricingProcessList != null && pricingProcessList.length > 0) {
				// 弹出询问框
				this.getView()
						.showConfirm(
								ResManager.loadKDString("切换“录入金额”开关置为“是”将删除现有定价过程，是否确认？",
										"BillPricePlugin_2", "scmc-sm-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, ConfirmTypes.Wait,
								new ConfirmCallBackListener(DELETEPRICINGPROCESS, this));
				// The ids are cached as the list's string form, for example [101, 102], which is
				// also a JSON array that confirmCallBack parses back into Long values.
				getPageCache().put(PRICINGPROCESSIDLIST,
						String.valueOf(Arrays.stream(pricingProcessList).map(row -> (Long) row.getPkValue())
								.collect(Collectors.toList())));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		IPageCache pageCache = getPageCache();
		if (StringUtils.equals(DELETEPRICINGPROCESS, callBackId)) {
			// On any other result the switch is set back to false; the property change this fires
			// exits early because only a true value proceeds.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// 删除定价过程
				String pricingProcessIdListStr = pageCache.get(PRICINGPROCESSIDLIST);
				List<Long> pricingProcessIdList = SerializationUtils.fromJsonStringToList(pricingProcessIdListStr,
						Long.class);
				QFilter qFilter = new QFilter("id", "in", pricingProcessIdList);
				DeleteServiceHelper.delete("msbd_pricingprocess", qFilter.toArray());
			} else {
				// 取消修改开关的值
				getModel().setValue("inputamount", Boolean.FALSE);
			}
		}
	}

	/**
	 * Returns null when the bill id is null or 0 (not saved). Otherwise it returns every msbd_pricingprocess
	 * row with this billid, loading only id.
	 */
	private DynamicObject[] getPricingProcessList() {
		DynamicObject bill = getModel().getDataEntity(true);
		Long id = (Long) bill.getPkValue();
		if (id == null || id.equals(0L)) {
			return null;
		}
		QFilter qFilter = new QFilter("billid", "=", id);
		return BusinessDataServiceHelper.load("msbd_pricingprocess", "id", qFilter.toArray());
	}

}
