/*
 * Handles the form events of a bill with a "billentry" grid. It fills the book date from the
 * business date and narrows the stock org, customer and material pickers. It keeps each row's
 * unverified quantities equal to its quantities when rows are added, copied or edited, and clears
 * a row's tax rate when a material change leaves it outside a cached list of allowed rates. It
 * recomputes and repaints the six header totals when a saved bill is bound and after unsubmit or
 * unaudit, then marks those totals as not changed by the user when the form closes. Field edits
 * are handled only for manually created bills, read from the "billcretype" page-cache entry.
 */
package kd.scmc.sm.formplugin.agency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SystemCallParamHelper;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.CommonUtils;

public class SalesAgencyPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener,
    BeforeF7SelectListener {
    public static final String CACHE_ENABLE_LOT = "enable_lot";
    /**
     * Page-cache key whose value is read in changeMaterial as allowed tax rate ids joined and
     * wrapped by underscores, for example "_11_22_".
     */
    public static final String TAXRATE_FILTER = "taxrate_filter";
    /**
     * The six header total fields; doRefreshHeadAmount repaints them and beforeClosed clears their
     * changed flags.
     */
    private static String[] propKeys =
        new String[] {"totalallamount", "totaltaxamount", "totalamount", "curtotalallamount",
            "curtotaltaxamount", "curtotalamount"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each control is looked up and null-checked, so a form layout without one of these fields
        // still opens; the grid gets this as its data-bind listener and the five basedata fields
        // get it as their F7 listener.
        EntryGrid entry = this.getControl("billentry");
        if (entry != null) {
            entry.addDataBindListener(this);
        }
        BasedataEdit stockorg = this.getView().getControl("e_stockorg");
        if (stockorg != null) {
            stockorg.addBeforeF7SelectListener(this);
        }

        BasedataEdit customer = this.getView().getControl("customer");
        if (customer != null) {
            customer.addBeforeF7SelectListener(this);
        }

        BasedataEdit reccustomer = this.getView().getControl("reccustomer");
        if (reccustomer != null) {
            reccustomer.addBeforeF7SelectListener(this);
        }

        BasedataEdit taxrateid = this.getView().getControl("taxrateid");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }

        BasedataEdit material = this.getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
    }

    /**
     *
     * 描述：新增事件，手工创建的单据设置记账日期默认等于业务日期
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取单据创建类型
        String billCreType = this.getPageCache().get("billcretype");
        // Bills that were not created by hand keep whatever book date they arrived with.
        if (!BillImportHelper.isManual(billCreType)) {
            return;
        }
        // 设置记账日期
        setDefaultBookDate();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The trace span is closed by try-with-resources even if the recalculation throws.
        try (TraceSpan traceSpan = Tracer.create("SalesAgencyPlugin", "afterBindData")) {
            // 记账日期等于业务日期时，记账日期不可编辑
            if (SystemCallParamHelper.isBookDateEqBizDate()) {
                this.getView().setEnable(Boolean.FALSE, "bookdate");
            }

            // Totals are recomputed only while the bill status equals the saved value; other
            // statuses show the stored totals unchanged.
            if (StatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))) {
                BillTplHelper.calculateAmount4WholeBill(this.getModel().getDataEntity(true), this.getModel());// 计算整单金额
                // The recalculation writes to the model, so the header total controls are
                // repainted explicitly.
                doRefreshHeadAmount();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();

        // 反提交、反审核后重新计算整单金额
        List<String> listOperatekey =
            new ArrayList<String>(Arrays.asList("unsubmit", "unaudit"));
        // Same recompute-and-repaint step as afterBindData, run only after the operations
        // "unsubmit" and "unaudit".
        if ((listOperatekey.contains(operateKey))) {
            BillTplHelper.calculateAmount4WholeBill(this.getModel().getDataEntity(true), this.getModel());// 计算整单金额
            doRefreshHeadAmount();
        }
    }

    /**
     * F7选择前进行基础资料过滤
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // The cast assumes every picker this listener is registered on opens a list form.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        try (TraceSpan traceSpan = Tracer.create("SalesAgencyPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            switch (fieldKey) {
                case "e_stockorg":
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    // With no header org chosen, a tip is shown and the event is cancelled, so the
                    // stock org list does not open.
                    if (org == null) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择销售组织。", "SalesOrderPlugin_3", "scmc-sm-formplugin", new Object[] {}));
                        e.setCancel(true);
                    }
                    break;
                case "customer":
                    // 按业务职能过滤，且启用代销
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                    QFilter consignment = new QFilter("consignment", "=", Boolean.TRUE);
                    showParameter.getListFilterParameter().getQFilters()
                        .add(bizfunction.and(consignment));
                    break;
                case "material":
                    // 启用代销
                    // 服务属性为指定类型
                    QFilter q = new QFilter("masterid.enableconsign", "=", Boolean.TRUE);
                    q.and(new QFilter("masterid.serviceattribute.fbasedataid_id", "=", 1194029484878120960L));
                    showParameter.getListFilterParameter().getQFilters().add(q);
                    break;
                // Registered fields without a case here, such as "reccustomer" and "taxrateid",
                // open with no extra filter.
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取单据创建类型
        String billcretype = this.getPageCache().get("billcretype");
        // The guards run in order: manual bill only, then the stop flag kept in the page cache,
        // then a real change of the first entry in the change set.
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
            return;
        }
        ChangeData[] valueSet = e.getChangeSet();
        if (!CommonUtils.isRealChanged(valueSet[0])) {
            return;
        }
        try (TraceSpan traceSpan = Tracer.create("SalesAgencyPlugin", "propertyChanged: " + e.getProperty().getName())) {
            Object newValue = valueSet[0].getNewValue();
            // 字段的标识
            String propName = e.getProperty().getName();
            // Only the first ChangeData is used, so the new value and row index come from that
            // entry.
            int rowIndex = valueSet[0].getRowIndex();
            switch (propName) {
                case "qty":
                case "auxqty": // 辅助数量
                    // A quantity change re-evaluates lot enabling for the row and resets its
                    // unverified quantities to the row's current quantities.
                    setLotEnable(rowIndex);
                    setUnEntrustQty(rowIndex);
                    break;
                case "e_stockorg":
                    setLotEnable(rowIndex);
                    break;
                case "unit":
                    setUnEntrustQty(rowIndex);
                    break;
                case "material":
                    changeMaterial(newValue, rowIndex);
                    break;
                //单据日期
                case "bizdate":
                	// Unlike setDefaultBookDate, this overwrites any existing book date with the
                	// new business date.
                	this.getModel().setValue("bookdate", newValue);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        try (TraceSpan traceSpan = Tracer.create("SalesAgencyPlugin", "afterCopyData")) {
            // A copied bill keeps its own book date and gets the business date only when the book
            // date is empty.
            setDefaultBookDate();

            BillModel model = (BillModel) e.getSource();
            DynamicObjectCollection entry = model.getEntryEntity("billentry");

            if (entry == null || entry.isEmpty()) {
                return;
            }
            // Each copied row starts fully unverified; for example qty 10 and baseqty 20 give
            // unverified values of 10 and 20.
            for (DynamicObject row : entry) {
                row.set("entrustunverifyqty", row.getBigDecimal("qty"));
                row.set("entrustunverifybaseqty", row.getBigDecimal("baseqty"));
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        switch (entryName) {
            case "billentry":
                // 设置未核销数量 == 数量
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    // New rows get their unverified quantities from whatever qty and baseqty the
                    // row holds at this point.
                    int rowIndex = rowDataEntity.getRowIndex();
                    setUnEntrustQty(rowIndex);
                }
                break;
            default:
                break;
        }
    }

    private void changeMaterial(Object newValue, int rowIndex) {
        // A cleared material or an empty tax rate on the row leaves the row as it is.
        if (newValue == null) {
            return;
        }
        if (null == getModel().getValue("taxrateid", rowIndex)) {
            return;
        }

        DynamicObject taxrate = (DynamicObject) getModel().getValue("taxrateid", rowIndex);
        String taxrateFilter = this.getPageCache().get(TAXRATE_FILTER);
        // With no cached filter, any tax rate already on the row is kept.
        if (taxrateFilter != null) {
            // 截取首尾的"_"
            taxrateFilter = taxrateFilter.substring(1, taxrateFilter.length() - 1);
            String[] taxrateIds = taxrateFilter.split("_");

            if (taxrateIds == null) {
                return;
            }

            // 当前已选择的税率不在适用的税率列表中时，清空税率
            if (taxrate != null && taxrateIds != null && taxrateIds.length > 0
                && !Arrays.asList(taxrateIds).contains(taxrate.getPkValue().toString())) {
                    // Ids are compared as strings against the rate's primary key; beginInit and
                    // endInit wrap the clearing so it raises no property-changed handling, which
                    // is why both fields are then repainted by hand.
                    getModel().beginInit();
                    getModel().setValue("taxrateid", null, rowIndex);
                    getModel().setValue("taxrate", null, rowIndex);
                    getModel().endInit();
                    getView().updateView("taxrateid", rowIndex);
                    getView().updateView("taxrate", rowIndex);
            }
        }

    }

    /**
     * 设置未核销数量、未核销基本数量分别等于数量、基本数量
     */
    private void setUnEntrustQty(int rowIndex) {
        // Values are read from the model after the triggering change, so they reflect the row's
        // current qty and baseqty.
        this.getModel().setValue("entrustunverifyqty", this.getModel().getValue("qty", rowIndex), rowIndex);
        this.getModel().setValue("entrustunverifybaseqty", this.getModel().getValue("baseqty", rowIndex), rowIndex);
    }

    // 批号启用处理
    private void setLotEnable(int rowIndex) {
        // LotCacheHelper takes a list of rows, so the single edited row is wrapped as a
        // one-element list.
        List<RowDataEntity> rows = new ArrayList<>();
        RowDataEntity rowDataEntity =
            new RowDataEntity(rowIndex, this.getModel().getEntryRowEntity("billentry", rowIndex));
        rows.add(rowDataEntity);
        LotCacheHelper.setLotEnable(rows, this.getView(), this.getPageCache());
    }

    /**
     * Repaints the six header totals only; the values themselves must already be in the model.
     */
    private void doRefreshHeadAmount() {
        this.getView().updateView("totalallamount");
        this.getView().updateView("totaltaxamount");
        this.getView().updateView("totalamount");
        this.getView().updateView("curtotalallamount");
        this.getView().updateView("curtotaltaxamount");
        this.getView().updateView("curtotalamount");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 汇总金额字段的变化不视为业务修改
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        for (String propKey : propKeys) {
            IDataEntityProperty property = properties.get(propKey);
            // Keys absent from this bill's entity type are skipped instead of failing.
            if (property != null) {
                dataEntityState.setBizChanged(property.getOrdinal(), false);
            }
        }
    }

    /**
     * 描述： 设置单据上的记账日期默认为单据的业务日期：if(单据上的【记账日期】== null) { 则【记账日期】= 【业务日期】 }
     */
    private void setDefaultBookDate() {
        IDataModel model = this.getModel();

        // An existing book date is never overwritten here; only a null one takes the business
        // date.
        if (model.getValue("bookdate") == null) {
            model.setValue("bookdate", model.getValue("bizdate"));
        }
    }

}
