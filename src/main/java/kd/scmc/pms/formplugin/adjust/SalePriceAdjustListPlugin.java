/*
 * Adds two behaviours to the sale price adjustment list. When the list is opened with an "org"
 * custom parameter, that value becomes the default of the common filter on org name. Clicking the
 * sale price list name opens the linked sale price list in view mode instead of the default
 * hyperlink handling.
 */
package kd.scmc.pms.formplugin.adjust;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SalePriceAdjustListPlugin extends AbstractListPlugin {
	private static final String ORGNAME = "org.name";

	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		Object orgIg = this.getView().getFormShowParameter().getCustomParam("org");
		
		// Without the parameter the filter columns keep their own defaults.
		if(orgIg == null){
			return;
		}
		
		List<FilterColumn> filterColumnList = e.getCommonFilterColumns();
		for(FilterColumn cloum : filterColumnList){
			if(ORGNAME.equals(cloum.getFieldName())){
				// The parameter is turned into text with String.valueOf and applied only to the
				// column filtering on org name.
				cloum.setDefaultValue(String.valueOf(orgIg));
			}
		}
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		if(StringUtils.equals("salepricelist_name", e.getHyperLinkClickEvent().getFieldName())){
			// Cancelling the default handling means only the price list form below opens.
			e.setCancel(true);
			BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent)e.getHyperLinkClickEvent();
			Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
			QFilter q = new QFilter("id","=",pkId);
			
			// Reads the price list reference from the adjustment row that was clicked; if that row
			// is not found, nothing opens.
			DynamicObject res = QueryServiceHelper.queryOne("sm_salepriceadjust", "salepricelist", new QFilter[] {q});
			if(res!=null) {
			
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(res.get("salepricelist"));
			showParameter.setFormId("sm_salepricelist");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// The price list opens read-only in a new main tab.
			showParameter.setStatus(OperationStatus.VIEW);
			
			this.getView().showForm(showParameter);
			}
		}
	}
	
	

}
