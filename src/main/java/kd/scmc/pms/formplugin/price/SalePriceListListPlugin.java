/*
 * Replaces the list's default hyperlink on the adjustment bill number column. It reads the
 * adjustbillid stored on the clicked priceentryentity row of sm_salepricelist and opens that
 * sm_salepriceadjust bill read-only in a new main tab. Clicks on any other column keep the default
 * behaviour.
 */
package kd.scmc.pms.formplugin.price;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SalePriceListListPlugin extends AbstractListPlugin {

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		if (StringUtils.equals("adjustbillno", e.getHyperLinkClickEvent().getFieldName())) {
			// 屏蔽列表默认超链接
			e.setCancel(true);
			BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
			// The entry key is used, not the bill key, because the column belongs to
			// priceentryentity; the filter therefore matches that single entry row.
			Object pkId = linkClickEvent.getCurrentRow().getEntryPrimaryKeyValue();
			QFilter q = new QFilter("priceentryentity.id", "=", pkId);

			DynamicObject res = QueryServiceHelper.queryOne("sm_salepricelist", "priceentryentity.adjustbillid, priceentryentity.adjustbillno", new QFilter[] {q});

			// The default link is already cancelled, so when no entry is found the click does
			// nothing.
			if (res != null) {
				// 调整单号为超链接时，点击跳转到该单据
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setPkId(res.get("priceentryentity.adjustbillid"));
				showParameter.setFormId("sm_salepriceadjust");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);
			}

		}

	}

}
