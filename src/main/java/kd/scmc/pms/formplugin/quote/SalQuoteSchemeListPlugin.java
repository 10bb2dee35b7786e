/*
 * Filters the quote scheme list by the isnewmode flag and guards the copy operation. During filter
 * setup, the code gives the first isnewmode column that has no defaults a default of "1" or "0",
 * taken from SalPriceHelper.isNewMode(). It stores the same value in the page cache under HASINIT,
 * unless the page was opened with schemeList_isFrom_strategyF7 equal to "1". setFilter turns that
 * cached value into an isnewmode condition, and a search click removes it so later queries follow
 * the user's own choices. Before a copy, the code rejects selections that span several records and
 * records whose mode disagrees with the current setting.
 */
package kd.scmc.pms.formplugin.quote;

import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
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
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.scmc.sm.business.helper.SalPriceHelper;

public class SalQuoteSchemeListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(SalQuoteSchemeListPlugin.class);
    /**
     * Page-cache key holding "1" or "0" while the automatically chosen isnewmode filter still
     * applies; when it is absent, setFilter adds nothing.
     */
    private static final String ISINIT_KEY = "HASINIT";

    @Override
    public void registerListener(EventObject e) {

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //查看是否从策略单过来
        if("1".equals(this.getView().getFormShowParameter().getCustomParams().get("schemeList_isFrom_strategyF7"))){
            return;
        }
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = filterColumns.iterator();
        FilterColumn filterColumn;
        // Advances to the first isnewmode column whose defaults are null or empty and passes over
        // one that already has defaults; if none qualifies, the method returns without touching
        // the cache.
        do {
            if (!iterator.hasNext()) {
                return;
            }
            filterColumn = iterator.next();
        } while(!"isnewmode".equals(filterColumn.getFieldName()) || filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() != 0);
        if(SalPriceHelper.isNewMode()){
            filterColumn.setDefaultValues(Collections.singletonList("1"));
            this.getPageCache().put(ISINIT_KEY, "1");
        }
        else{
            filterColumn.setDefaultValues(Collections.singletonList("0"));
            getPageCache().put(ISINIT_KEY, "0");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Dropping the key stops setFilter from forcing the initial isnewmode condition on this
        // and every later query.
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

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        try (TraceSpan s = Tracer.create(SalQuoteSchemeListPlugin.class.getSimpleName(),"beforeDoOperation: " + args.getSource())) {
            Object source = args.getSource();
            if (source instanceof FormOperate) {
                FormOperate formOperate = ((FormOperate)source);
                String opKey = formOperate.getOperateKey();
                if ("copy".equals(opKey)) {
                    BillList billList = this.getControl("billlistap");
                    // Several selected rows may share one primary key, so only distinct keys block
                    // the copy: keys [7, 7] pass, while keys [7, 9] cancel with a tip.
                    if (billList.getSelectedRows() != null && billList.getSelectedRows().size() > 1) {
                        Object firstPrimaryKey = billList.getSelectedRows().get(0).getPrimaryKeyValue();
                        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
                        for (int i = 1; i < listSelectedRows.size(); i++) {
                            if (!firstPrimaryKey.equals(listSelectedRows.get(i).getPrimaryKeyValue())) {
                                args.setCancel(true);
                                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                                        "DeliverNoticeListPlugin_0", "scmc-sm-formplugin", new Object[0]));
                                // Returning here leaves the method before the super call at its
                                // end.
                                return;
                            }
                        }
                    }
                    ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
                    String selecties = new StringBuilder("quoteentity").append(',').append("isnewmode").toString();
                    // Loads only the quoteentity and isnewmode fields of the current row's scheme,
                    // which are then handed to QuoteHelper.isDimensionMode.
                    DynamicObject currRowData = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
                            "plat_quotescheme", selecties);
                    // A disagreement in either direction between the record's mode and
                    // SalPriceHelper.isNewMode() cancels the copy; matching modes let it go on.
                    if (SalPriceHelper.isNewMode() && !QuoteHelper.isDimensionMode(currRowData)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请禁用供应链参数“销售价格启用价格模型”。",
                                "SalQuoteCopyParamValidator_0", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else if (!SalPriceHelper.isNewMode() && QuoteHelper.isDimensionMode(currRowData)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请启用供应链参数“销售价格启用价格模型”。",
                                "SalQuoteCopyParamValidator_1", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }
        super.beforeDoOperation(args);
    }

}
