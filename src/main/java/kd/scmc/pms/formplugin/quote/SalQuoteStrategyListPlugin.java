/*
 * Filters the quote strategy list by the isnewmode flag and guards the copy operation, driven by a
 * page-cache entry. filterContainerInit drops one common filter column and gives the first
 * isnewmode column without defaults a default of "1" or "0" from SalPriceHelper.isNewMode(). It
 * stores that value under HASINIT, and setFilter turns it into an isnewmode condition until a
 * search click removes it. No custom parameter is checked before the defaults are set, and the
 * copy check reads the stored isnewmode flag directly.
 */
package kd.scmc.pms.formplugin.quote;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.SalPriceHelper;

public class SalQuoteStrategyListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(SalQuoteStrategyListPlugin.class);
    /**
     * Holds "1" or "0" while the initial isnewmode filter applies and is removed once the user
     * searches.
     */
    private static final String ISINIT_KEY = "HASINIT";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        // Removes the column at index 2 and shifts the later columns down; the list needs at least
        // three common filter columns, or List.remove throws IndexOutOfBoundsException.
        filterColumns.remove(2);
        for(FilterColumn filterColumn:filterColumns){
            // Only a column with no defaults yet receives one, so an existing default is kept and
            // nothing is cached for it; break stops at the first match.
            if("isnewmode".equals(filterColumn.getFieldName())&&(filterColumn.getDefaultValues() == null || filterColumn.getDefaultValues().size() == 0)){
                if(SalPriceHelper.isNewMode()){
                    filterColumn.setDefaultValues(Collections.singletonList("1"));
                    this.getPageCache().put(ISINIT_KEY, "1");
                }
                else{
                    filterColumn.setDefaultValues(Collections.singletonList("0"));
                    getPageCache().put(ISINIT_KEY, "0");
                }
                break;
            }
            else{
                continue;
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Clearing the key means setFilter adds no isnewmode condition from now on.
        this.getPageCache().remove(ISINIT_KEY);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if("1".equals(this.getPageCache().get(ISINIT_KEY))){
            e.getQFilters().add(new QFilter("isnewmode", "=", true));
        }
        else if("0".equals(this.getPageCache().get(ISINIT_KEY))){
            e.getQFilters().add(new QFilter("isnewmode", "=", false));
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try (TraceSpan s = Tracer.create(SalQuoteStrategyListPlugin.class.getSimpleName(), "beforeDoOperation: " + args.getSource())) {
            Object source = args.getSource();
            if (source instanceof FormOperate) {
                FormOperate formOperate = ((FormOperate)source);
                String opKey = formOperate.getOperateKey();
                if ("copy".equals(opKey)) {
                    BillList billList = this.getControl("billlistap");
                    // The copy is refused when the selected rows carry more than one distinct
                    // primary key; rows repeating one key, such as [5, 5], pass.
                    if (billList.getSelectedRows() != null && billList.getSelectedRows().size() > 1) {
                        Object firstPrimaryKey = billList.getSelectedRows().get(0).getPrimaryKeyValue();
                        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
                        for (int i = 1; i < listSelectedRows.size(); i++) {
                            if (!firstPrimaryKey.equals(listSelectedRows.get(i).getPrimaryKeyValue())) {
                                args.setCancel(true);
                                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                                        "DeliverNoticeListPlugin_0", "scmc-sm-formplugin", new Object[0]));
                                return;
                            }
                        }
                    }
                    ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
                    // Only isnewmode is loaded, since that single field decides the record's mode
                    // in isDimensionMode.
                    DynamicObject currRowData = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "plat_quotestrategy", "isnewmode");
                    // A mismatch in either direction cancels the copy: isNewMode() true with a
                    // stored false, for example, shows the tip asking to disable the parameter.
                    if (SalPriceHelper.isNewMode() && !this.isDimensionMode(currRowData)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请禁用供应链参数“销售价格启用价格模型”。",
                                "SalQuoteCopyParamValidator_0", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else if (!SalPriceHelper.isNewMode() && this.isDimensionMode(currRowData)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请启用供应链参数“销售价格启用价格模型”。",
                                "SalQuoteCopyParamValidator_1", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }
        super.beforeDoOperation(args);
    }

    private boolean isDimensionMode(DynamicObject quoteBill) {
        // Returns the saved isnewmode boolean, which the copy check compares with the current
        // setting.
        return quoteBill.getBoolean("isnewmode");
    }

}
