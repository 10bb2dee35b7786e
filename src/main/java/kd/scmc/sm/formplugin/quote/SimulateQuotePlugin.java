/*
 * Drives a quote bill form whose main entry "billentry" holds quoted materials and whose child
 * entry "subentry" holds cost rows for the focused main row. When a bill is created by hand, it
 * fills currencies, a default business type and a default line type for each row. While the user
 * edits, F7 hooks narrow each pick list, and change handlers cascade: material fills units,
 * quantity and tax rate and then reprices, sub-row edits recompute sub amounts, and business-type
 * or line-type switches ask for confirmation. State that must survive between requests lives in
 * the page cache: the previous business type and line type for undo, the default line type, the
 * amounts captured before a delete, and the tax-rate ids in effect on the business date. Writes
 * made by the code itself are wrapped in stopPropertyChange/releasePropertyChange or
 * beginInit/endInit, so they do not re-enter propertyChanged and start the cascade again.
 */
package kd.scmc.sm.formplugin.quote;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.BillTypeParameterHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.business.helper.CustomerHelper;
import kd.scmc.sm.business.helper.MaterialHelper;
import kd.scmc.sm.business.helper.MetaDataHelper;
import kd.scmc.sm.business.helper.OperationBizStatusHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SimulateQuoteHelper;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.formplugin.tpl.CustomerPlugin;
import kd.scmc.sm.util.CommonUtils;

/**
 * Implements the row-click, F7 and grid-bind listener interfaces so it can register itself on the
 * grids and base-data fields. Toolbar clicks and confirm results reach it through the
 * AbstractBillPlugIn callbacks beforeItemClick and confirmCallBack.
 */
public class SimulateQuotePlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
        EntryGridBindDataListener {
    /**
     * Page-cache key for the default line type id, stored as a string. getDefLineTypeFromPageCache
     * fills it, and each batch of row initialisation removes it afterwards, because the key is not
     * tied to a particular business type.
     */
    private static final String CACHE_KEY_DEF_LINETYPEID = "SimulateQuotePlugin_def_linetype";
    /**
     * Page-cache key for the JSON map of header amounts that beforeDeleteRow computes for the
     * focused main row and afterDeleteRow writes back once the sub rows are gone.
     */
    private static final String CACHE_SUMAMOUNT = "SimulateQuotePlugin_sumAmount";
    /**
     * Public page-cache key holding the JSON-serialised, underscore-joined ids of tax rates in
     * effect on the business date. queryTaxRate writes it; the taxrateid F7 filter and
     * changeMaterial read it.
     */
    public static final String TAXRATE_FILTER = "taxrate_filter";
    /**
     * Page-cache key for the business type id that was in place before a switch, as a string, with
     * "0" when the field was empty; the Cancel branch of confirmCallBack uses it to put the old
     * value back.
     */
    private static final String CACHE_KEY_BIZTYPEID = "cache_key_biztype_id";
    /**
     * Callback id that routes the line-type switch confirmation to the second branch of
     * confirmCallBack.
     */
    private static final String CONFIRM_LINETYPE = "confirm_linetype";
    /**
     * Page-cache key for the line type id a row had before a switch, or null, so a refused switch
     * can be undone.
     */
    private static final String CACHE_LINETYPE = "cache_linetype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from both toolbars are routed to beforeItemClick, which guards saving and
        // adding sub rows.
        Toolbar entityToolbar = this.getView().getControl("entrytoolbar");
        if (entityToolbar != null) {
            entityToolbar.addItemClickListener(this);
        }
        Toolbar detailToolbar = this.getView().getControl("detailtoolbar");
        if (detailToolbar != null) {
            detailToolbar.addItemClickListener(this);
        }

        // F7字段监听
        BasedataEdit bizTypeEdit = this.getView().getControl("biztype");
        if (bizTypeEdit != null) {
            bizTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit customer = this.getView().getControl("customer");
        if (customer != null) {
            customer.addBeforeF7SelectListener(this);
        }
        BasedataEdit linkMan = this.getControl("linkman");
        if (linkMan != null) {
            linkMan.addBeforeF7SelectListener(this);
        }
        // The address field gets a plain click listener rather than an F7 hook; click() turns that
        // click into opening the linkaddressf7 picker.
        if (this.getView().getControl("address") != null) {
            this.addClickListeners(new String[] { "address" });
        }
        BasedataEdit linkaddressf7 = this.getControl("linkaddressf7");
        if (linkaddressf7 != null) {
            linkaddressf7.addBeforeF7SelectListener(this);
        }
        // Row clicks and data binding on the main entry come back to this plugin; the sub entry
        // below is wired the same way.
        EntryGrid entry = this.getControl("billentry");
        if (entry != null) {
            entry.addRowClickListener(this);
            entry.addDataBindListener(this);
        }

        BasedataEdit linetype = this.getControl("linetype");
        if (linetype != null) {
            linetype.addBeforeF7SelectListener(this);
        }

        BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit unitEdit = this.getView().getControl("unit");
        if (unitEdit != null) {
            unitEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit taxrateEdit = this.getView().getControl("taxrateid");
        if (taxrateEdit != null) {
            taxrateEdit.addBeforeF7SelectListener(this);
        }

        EntryGrid subEntry = this.getControl("subentry");
        // 子单据体的监听事件监听
        if (subEntry != null) {
            subEntry.addRowClickListener(this);
            subEntry.addDataBindListener(this);
        }
        BasedataEdit subMaterialEdit = this.getView().getControl("submaterial");
        if (subMaterialEdit != null) {
            subMaterialEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit subUnitEdit = this.getView().getControl("subunit");
        if (subUnitEdit != null) {
            subUnitEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try (TraceSpan span = Tracer.create("SimulateQuotePlugin", "afterCreateNewData")) {
            // 1.判断是否导入点击新增，如果导入进来的直接退出
            String billCreType = this.getPageCache().get("billcretype");
            // A bill created by import keeps its imported values; none of the defaults below are
            // applied.
            if (!BillImportHelper.isManual(billCreType)) {
                return;
            }
            // 2.加载组织的默认币别和汇率表币别到单据头默认值
            initCurrencyDefaultValue();
            // 3.改单据类型，默认业务类型
            DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
            // Derives the default business type from the bill type that the new bill already
            // carries.
            changeBillType(billType);
            // 4.初始化单据体行数据的行类型
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            // Gives every pre-created row the default line type of the business type chosen just
            // above; the first row caches the lookup and the others reuse it.
            for (int i = 0; i < entryRowCount; i++) {
                initNewDataEntry(i);
            }

            // Drops the cached default line type so a later business-type change cannot pick up
            // this business type's default.
            this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
        }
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
        try (TraceSpan span = Tracer.create("SimulateQuotePlugin", "afterBindData")) {
            // 处理单据状态
            OperationBizStatusHelper.setEnableByBizStatus(this.getView());
            // 设置报价币别
            if (this.getModel().getValue("customer") == null) {
                DynamicObject quoteCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                // Fills the quote currency from the header currency only when it is still empty;
                // an existing value is never replaced here.
                if (quoteCurrency == null && currency != null)
                    this.getModel().setValue("settlecurrency", currency.getPkValue());
            }
            // 查找当前日期适用的税率信息
            queryTaxRate();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject org = null;
        DynamicObject billType = (DynamicObject) bill.getValue("billtype");
        // A bill type is required for every picker except the contact and contact-address pickers,
        // which depend only on the customer.
        if (billType == null && !"linkman".equals(key) && !"linkaddressf7".equals(key)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择单据类型。", "SimulateQuotePlugin_1", "scmc-sm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        AbstractGrid entry = this.getControl("billentry");
        // A grid with no focused row is treated as if row 0 were focused.
        int entryFocusRow = entry.getEntryState().getFocusRow();
        if (entryFocusRow == -1)
            entryFocusRow = 0;
        try (TraceSpan span = Tracer.create("SimulateQuotePlugin", "beforeF7Select: " + e.getProperty().getName())) {
            switch (key) {
                case "customer":
                    org = (DynamicObject) bill.getValue("org");
                    if (org == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择报价组织。", "SimulateQuotePlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    // Appends a condition on bizfunction to the customer list's existing filters
                    // rather than replacing them.
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction);
                    break;
                case "linkman":
                    DynamicObject customers = (DynamicObject) this.getModel().getValue("customer");
                    if (customers == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择订货客户。", "SimulateQuotePlugin_2", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    // Collects ids of the customer's contact rows that are not flagged invalid;
                    // the filter then requires both this customer and one of those ids, and
                    // setFilter replaces any earlier filter.
                    DynamicObjectCollection linkman = customers.getDynamicObjectCollection("entry_linkman");
                    List<Long> validIds = linkman.stream().filter(row -> !row.getBoolean("invalid"))
                            .map(row -> (Long)row.getPkValue()).collect(Collectors.toList());
                    QFilter customerid = new QFilter("customerid", "=", customers.getPkValue());
                    QFilter ids = new QFilter("id", "in", validIds);
                    showParameter.getListFilterParameter().setFilter(customerid.and(ids));
                    break;
                case "linkaddressf7":
                    DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
                    if (customer != null) {
                        // Restricts addresses to the chosen customer and to rows whose invalid
                        // flag is "0"; setQFilters replaces the list filters, and with no customer
                        // the picker opens unfiltered.
                        QFilter customerFilter = new QFilter("customerid", "in", customer.getPkValue().toString());
                        QFilter validFilter = new QFilter("invalid", "=", "0");
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(customerFilter, validFilter));
                    }
                    break;
                case "linetype":
                    DynamicObject biztype = (DynamicObject)getModel().getValue("biztype");
                    if (biztype != null) {
                        // Only line types that BizTypeHelper lists for the chosen business type
                        // can be picked.
                        List<Long> lineTypeId = BizTypeHelper.getAllLineTypes((Long)biztype.getPkValue());
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", lineTypeId));
                    } else {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择业务类型。", "SimulateQuotePlugin_3", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    break;
                case "material":
                    org = (DynamicObject) bill.getValue("org");
                    if (org == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择报价组织。", "SimulateQuotePlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
                    if (bizType == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择业务类型。", "SimulateQuotePlugin_3", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    // Uses the row the F7 event belongs to, so the line type checked is that of
                    // the row being edited.
                    DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", e.getRow());
                    if (lineType == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择行类型。", "SimulateQuotePlugin_4", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    if (billType == null)
                        return;
                    // The material filter depends on bill type, business type and line type
                    // together; it is added only when the helper returns at least one condition.
                    List<QFilter> qf = MaterialHelper.getQFilterByLineType((Long)billType.getPkValue(),
                            (Long)bizType.getPkValue(), (Long)lineType.getPkValue(), true);
                    if (qf != null && qf.size() > 0)
                        showParameter.getListFilterParameter().getQFilters().addAll(qf);
                    break;
                case "unit": {
                    // Reads the material from the entry's current row; units are looked up from
                    // the master material (masterid), not the material record itself.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                    DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
                    if (material == null || material.getDynamicObject("masterid") == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择物料编码。", "SimulateQuotePlugin_5", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    DynamicObject masterMaterial = material.getDynamicObject("masterid");
                    DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
                    // An empty base unit is passed as id 0 to the unit lookup.
                    Long srcmuId = (baseUnit == null) ? Long.valueOf(0L) : (Long)baseUnit.getPkValue();
                    Long masterMaterialId = (Long)masterMaterial.getPkValue();
                    // The pick list is limited to the unit ids returned by getAssistMUListResult
                    // for this master material and source unit.
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    break;
                }
                case "taxrateid":
                    org = (DynamicObject) bill.getValue("org");
                    if (org == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择报价组织。", "SimulateQuotePlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    String taxRateFilter = this.getPageCache().get(TAXRATE_FILTER);
                    // The cached value is a JSON string, so its first and last characters are the
                    // quotes: for example "\"11_12\"" becomes 11_12, which then splits into ids 11
                    // and 12.
                    taxRateFilter = taxRateFilter.substring(1, taxRateFilter.length() - 1);
                    if (StringUtils.isNotEmpty(taxRateFilter)) {
                        String[] taxRateIds = taxRateFilter.split("_");
                        List<Long> taxRateIdList = new ArrayList<>(taxRateIds.length);
                        // Skips empty pieces so separators with nothing between them do not reach
                        // Long.valueOf.
                        for (String id : taxRateIds) {
                            if (id != null && !"".equals(id)) {
                                taxRateIdList.add(Long.valueOf(id));
                            }
                        }
                        QFilter filter = new QFilter("id", "in", taxRateIdList);
                        showParameter.getListFilterParameter().setFilter(filter);
                    } else {
                        // When no tax rate is in effect, the condition 1=-1 is never true, so the
                        // picker shows no rows.
                        QFilter filter = QFilter.of("1=-1", new Object[0]);
                        showParameter.getListFilterParameter().setFilter(filter);
                    }
                    break;
                case "biztype": {
                    if (billType == null)
                        return;
                    // Allowed business types come from the bill type parameters of this entity and
                    // bill type.
                    List<Long> bizTypes = BizTypeHelper.getAllBizTypes(this.getView().getEntityId(),
                            (Long)billType.getPkValue(), "sm_billtypeparam");
                    if (bizTypes != null && !bizTypes.isEmpty()) {
                        QFilter qFilter = new QFilter("id", "in", bizTypes);
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                        // The break sits inside the branch, so the fallback below runs only when
                        // no business type is configured.
                        break;
                    }
                    // Replaces all list filters with a single condition on id 0.
                    QFilter filter = new QFilter("id", "=", Integer.valueOf(0));
                    List<QFilter> qfList = Collections.singletonList(filter);
                    showParameter.getListFilterParameter().setQFilters(qfList);
                    break;
                }
                case "submaterial":
                    org = (DynamicObject) bill.getValue("org");
                    if (org == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择报价组织。", "SimulateQuotePlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    if (entryFocusRow == -1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择报价物料分录行。", "SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    break;

                case "subunit": {
                    if (entryFocusRow == -1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择报价物料分录行。", "SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    // The sub unit list is keyed on the sub row's own material id and sub base
                    // unit, read from the sub entry's current row.
                    int subRowIndex = this.getModel().getEntryCurrentRowIndex("subentry");
                    DynamicObject subMaterial = (DynamicObject) bill.getValue("submaterial", subRowIndex);
                    if (subMaterial == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择物料编码。", "SimulateQuotePlugin_5", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    DynamicObject baseUnit = (DynamicObject) bill.getValue("subbaseunit", subRowIndex);
                    Long srcmuId = (baseUnit == null) ? Long.valueOf(0L) : (Long)baseUnit.getPkValue();
                    Long subMaterialId = (Long)subMaterial.getPkValue();
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(subMaterialId, srcmuId, "1");
                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    break;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String billcretype = this.getPageCache().get("billcretype");
        // Imported bills are filled in bulk, so no cascade runs for them.
        if (!BillImportHelper.isManual(billcretype))
            return;
        // The stop flag is raised by stopPropertyChange around the plugin's own writes and lowered
        // by releasePropertyChange; while it is up, every change event is ignored here.
        if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache()))
            return;
        AbstractGrid entry = this.getControl("billentry");
        // Sub-entry handlers attribute their amounts to this main row, falling back to row 0 when
        // nothing has focus.
        int entryFocusRow = entry.getEntryState().getFocusRow();
        if (entryFocusRow == -1)
            entryFocusRow = 0;
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        try (TraceSpan span = Tracer.create("SimulateQuotePlugin", "propertyChanged: " + e.getProperty().getName())) {
            switch (propName) {
                case "bizdate":
                    for (int i = 0; i < valueSet.length; i++) {
                        // Each real date change reloads the tax rates in effect, so the taxrateid
                        // picker and the material check see the new list.
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            queryTaxRate();
                        }
                    }
                    break;
                case "biztype":
                    // Only the first change entry is examined for the header business type.
                    DynamicObject oldValue = (DynamicObject) valueSet[0].getOldValue();
                    DynamicObject newValue = (DynamicObject) valueSet[0].getNewValue();
                    if (!Objects.equals(newValue, oldValue)) {
                        // The new business type is already in the model at this point; the old id,
                        // or "0" when it was empty, is stored first so the Cancel branch of
                        // confirmCallBack can restore it. The callback id is the property name,
                        // "biztype".
                        getPageCache().put(CACHE_KEY_BIZTYPEID, String.valueOf((oldValue == null) ? Long.valueOf(0L) : oldValue.getPkValue()));
                        this.getView().showConfirm(
                                ResManager.loadKDString("“业务类型”切换，将清除当前单据报价物料信息，是否确认切换？", "SimulateQuotePlugin_7",
                                        "scmc-sm-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(propName, this));
                    }
                    break;
                case "customer":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            // Refills contact, address and quote currency from the new customer,
                            // or clears them when the customer is removed.
                            customerChanged((DynamicObject)valueSet[i].getNewValue());
                        }
                    }
                    break;
                case "linkaddressf7":
                    for (int i = 0; i < valueSet.length; i++) {
                        // The first unchanged entry ends the whole handler, not just this loop.
                        if (!CommonUtils.isRealChanged(valueSet[i])) {
                            return;
                        }
                        DynamicObject linkaddress = (DynamicObject) valueSet[i].getNewValue();
                        if (linkaddress != null)
                            this.getModel().setValue("address",  linkaddress.getString("detailaddress"));
                    }
                    break;
                case "settlecurrency":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (!CommonUtils.isRealChanged(valueSet[i])) {
                            return;
                        }
                        // A real change of quote currency recalculates amounts on all entry rows
                        // once per changed entry, and the whole view is refreshed afterwards.
                        SimulateQuoteHelper.calcAllEntityAmount(this.getModel());
                    }
                    this.getView().updateView();
                    break;
                case "material":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            int rowIndex = valueSet[i].getRowIndex();
                            // changeMaterial resets and refills the row's unit, quantity and tax
                            // fields and reprices it.
                            changeMaterial((DynamicObject)valueSet[i].getNewValue(), rowIndex);
                            if (valueSet[i].getNewValue() != null) {
                                // 获取最新的操作行，
                                int curRow = this.getModel().getEntryCurrentRowIndex("billentry");
                                if (curRow != rowIndex) {
                                    PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                                    getModel().setValue("linetype", getModel().getValue("linetype", curRow), rowIndex);
                                    PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                                }
                            }
                        }
                    }
                    break;
                case "taxrateid":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            int rowIndex = valueSet[i].getRowIndex();
                            DynamicObject taxRateID = (DynamicObject) valueSet[i].getNewValue();
                            if (taxRateID != null) {
                                // The numeric rate is taken from the picked tax-rate record;
                                // clearing the pick sets the rate to 0, and the row is repriced in
                                // both cases.
                                this.getModel().setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
                            } else {
                                this.getModel().setValue("taxrate", Integer.valueOf(0), rowIndex);
                            }
                            this.calculatePrice(rowIndex);
                        }
                    }
                    break;
                case "costuprate":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            int rowIndex = valueSet[i].getRowIndex();
                            // A new markup only changes the quote prices, so repricing the row is
                            // enough.
                            this.calculatePrice(rowIndex);
                        }
                    }
                    break;
                case "qty":
                case "unit":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            int rowIndex = valueSet[i].getRowIndex();
                            // Recomputes base quantity from quantity and unit for each really
                            // changed row; doRefresh then redraws every row in the change set.
                            BillTplHelper.calcQtyAndBaseQty(rowIndex, getModel());
                        }
                    }
                    doRefresh(valueSet);
                    break;
                case "linetype":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            // Passes old and new values because changeLineType decides between
                            // undoing a clear and asking to confirm a switch.
                            changeLineType(valueSet[i].getOldValue(), valueSet[i].getNewValue(), valueSet[i].getRowIndex());
                        }
                    }
                    break;
                // 子单据体系列字段
                case "submaterial":
                    if (entryFocusRow == -1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择报价物料分录行。", "SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
                        return;
                    } else {
                        for (int i = 0; i < valueSet.length; i++) {
                            if (CommonUtils.isRealChanged(valueSet[i])) {
                                int rowIndex = valueSet[i].getRowIndex();
                                ChangeData changeData = valueSet[i];
                                DynamicObject dataEntity = changeData.getDataEntity();
                                // Resets the sub row's units from the new material, then
                                // recomputes that sub row's amounts under the focused main row.
                                changeSubMaterial(entryFocusRow, dataEntity, (DynamicObject)valueSet[i].getNewValue(), rowIndex);
                                SimulateQuoteHelper.calcSubAmount(entryFocusRow, rowIndex, this.getModel());
                            }
                        }
                    }
                    break;
                case "subqty":
                case "subunit":
                    if (entryFocusRow == -1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择报价物料分录行。", "SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
                        return;
                    } else {
                        for (int i = 0; i < valueSet.length; i++) {
                            if (CommonUtils.isRealChanged(valueSet[i])) {
                                int rowIndex = valueSet[i].getRowIndex();
                                // Base quantity is recomputed before the amounts, because the
                                // amount calculation runs on the updated quantities.
                                SimulateQuoteHelper.calcSubQtyAndBaseQty(rowIndex, getModel());
                                // 计算当前子行的金额
                                SimulateQuoteHelper.calcSubAmount(entryFocusRow, rowIndex, this.getModel());
                            }
                        }
                    }
                    doRefreshSub(valueSet);
                    break;
                // 用于刷新行汇总金额
                case "submaterialprice":
                case "subprocessprice":
                case "subworkhours":
                case "subworkprice":
                case "submanufactureprice":
                case "subpieceworkprice":
                    if (entryFocusRow == -1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择报价物料分录行。", "SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
                        break;
                    } else {
                        for (int i = 0; i < valueSet.length; i++) {
                            if (CommonUtils.isRealChanged(valueSet[i])) {
                                int rowIndex = valueSet[i].getRowIndex();
                                // Any of these price or hour fields changing recomputes the sub
                                // row's amounts under the focused main row.
                                SimulateQuoteHelper.calcSubAmount(entryFocusRow, rowIndex, this.getModel());
                            }
                        }
                    }
                    break;
            }
        }
    }

    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
        // A line type is never left empty by clearing it: the old value is written straight back
        // with the cascade suppressed, so no confirmation appears.
        if (oldValue != null && newValue == null) {
            PropertyChangeHelper.stopPropertyChange(this.getPageCache());
            this.getModel().setValue("linetype", ((DynamicObject)oldValue).getPkValue(), rowIndex);
            PropertyChangeHelper.releasePropertyChange(this.getPageCache());
        } else {
            // Any other real change, including setting a line type on an empty row, asks whether
            // to clear the row's material; the outcome is handled in the CONFIRM_LINETYPE branch
            // of confirmCallBack.
            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "SimulateQuotePlugin_8", "scmc-sm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
            // Keeps the previous line type id, or null when there was none, so a No answer can
            // restore it.
            this.getView().getPageCache().put(CACHE_LINETYPE, (oldValue == null) ? null : ((DynamicObject)oldValue).getPkValue().toString());
        }
    }

    // 客户地址点击事件
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // Clicking the address field requires a customer and then opens the linkaddressf7 picker,
        // whose list beforeF7Select limits to that customer and whose pick propertyChanged copies
        // into address.
        if (c.getKey().equalsIgnoreCase("address")) {
            DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
            if (customer == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择订货客户。", "SimulateQuotePlugin_2", "scmc-sm-formplugin", new Object[0]));
                return;
            }
            BasedataEdit linkAddressF7 = getControl("linkaddressf7");
            linkAddressF7.click();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case "bizclose":
            case "bizunclose":
                OperationBizStatusHelper.setEnableByBizStatus(this.getView());
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if ("subentry".equals(e.getEntryProp().getName())) {
            AbstractGrid entry = this.getControl("billentry");
            int entryFocusRow = entry.getEntryState().getFocusRow();
            if (entryFocusRow == -1)
                entryFocusRow = 0;
            Map<String, BigDecimal> sumAmount = SimulateQuoteHelper.getHeadAmount(entryFocusRow, getModel(), e.getRowIndexs());
            getPageCache().put(CACHE_SUMAMOUNT, SerializationUtils.toJsonString(sumAmount));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if ("subentry".equals(e.getEntryProp().getName())) {
            String sumAmount = getPageCache().get(CACHE_SUMAMOUNT);
            Map<String, BigDecimal> amountMap;
            // Writes back only a non-empty map parsed from the cache; otherwise the main row keeps
            // its amounts and the cache entry stays.
            if (sumAmount != null && !"".equals(sumAmount) && (amountMap = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(sumAmount, HashMap.class)) != null &&
                    amountMap.size() > 0) {
                AbstractGrid entry = this.getControl("billentry");
                int entryFocusRow = entry.getEntryState().getFocusRow();
                if (entryFocusRow == -1)
                    entryFocusRow = 0;
                // Copies the eight captured amounts into the focused main row, which is resolved
                // again here with the same -1-to-0 fallback.
                this.getModel().setValue("materialcost", amountMap.get("materialcost"), entryFocusRow);
                this.getModel().setValue("processcost", amountMap.get("processcost"), entryFocusRow);
                this.getModel().setValue("manufacturecost", amountMap.get("manufacturecost"), entryFocusRow);
                this.getModel().setValue("laborcost", amountMap.get("laborcost"), entryFocusRow);
                this.getModel().setValue("pieceworkamount", amountMap.get("pieceworkamount"), entryFocusRow);
                this.getModel().setValue("quotecost", amountMap.get("quotecost"), entryFocusRow);
                this.getModel().setValue("price", amountMap.get("price"), entryFocusRow);
                this.getModel().setValue("priceandtax", amountMap.get("priceandtax"), entryFocusRow);
                // Removes the captured amounts so a later delete cannot reuse them.
                getPageCache().remove(CACHE_SUMAMOUNT);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // New main rows that arrive without a line type get the business type's default; rows that
        // already carry one are left alone.
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
                if (CommonUtils.isNull(lineType)) {
                    initNewDataEntry(rowIndex);
                }
            }
            // Cleared after the loop so a single default-line-type lookup serves the whole batch
            // of new rows.
            this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
        } else if ("subentry".equals(entryName)) {
            AbstractGrid entry = this.getControl("billentry");
            int entryFocusRow = entry.getEntryState().getFocusRow();
            if (entryFocusRow == -1)
                entryFocusRow = 0;
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                // 计算当前行的金额
                this.getModel().setValue("submaterialamount", null, rowIndex);
                this.getModel().setValue("subprocessamount", null, rowIndex);
                this.getModel().setValue("sublaborcost", null, rowIndex);
                this.getModel().setValue("submanufacturecost", null, rowIndex);
                this.getModel().setValue("subpieceworkamount", null, rowIndex);
                SimulateQuoteHelper.calcSubAmount(entryFocusRow, rowIndex, this.getModel());
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
            // Saving is blocked until both a bill type and a quote organisation are set.
            case "bar_save":
                DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
                if (billType == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择单据类型。", "SimulateQuotePlugin_1", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择报价组织。", "SimulateQuotePlugin_0", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "addsubrow":
                // Here the raw focus row is checked, so with no focused main row the add is
                // cancelled rather than falling back to row 0.
                AbstractGrid entry = this.getControl("billentry");
                int focusRow = entry.getEntryState().getFocusRow();
                if (focusRow == -1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择报价物料分录行。", "SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Yes wipes both entries and creates one fresh main row with the new business type's
        // default line type. Cancel restores the stored business type inside beginInit/endInit, so
        // the restore does not trigger another confirmation.
        if ("biztype".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("billentry");
                this.getModel().deleteEntryData("subentry");
                this.getModel().createNewEntryRow("billentry");
                initNewDataEntry(0);
            } else if (event.getResult() == MessageBoxResult.Cancel) {
                String bizTypeId = getPageCache().get(CACHE_KEY_BIZTYPEID);
                if (StringUtils.isNotEmpty(bizTypeId)) {
                    getModel().beginInit();
                    // "0" is the marker stored when the business type had been empty, so it
                    // restores an empty field.
                    if ("0".equals(bizTypeId)) {
                        getModel().setValue("biztype", null);
                    } else {
                        this.getModel().setValue("biztype", Long.valueOf(Long.parseLong(bizTypeId)));
                    }
                    getModel().endInit();
                    this.getView().updateView("biztype");
                }
            }
            // Runs for every answer so the next default-line-type lookup uses whichever business
            // type is now in place.
            this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
        } else if (kd.bos.dataentity.utils.StringUtils.equals(CONFIRM_LINETYPE, event.getCallBackId())) {
            // Acts on the entry's current row at the time of the answer, not a row saved when the
            // dialog opened.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
            if (event.getResult() == MessageBoxResult.Yes) {
                // Clearing the material is a normal write, so its change event runs changeMaterial
                // and resets the row's dependent fields.
                this.getModel().setValue("material", null, rowIndex);
            } else {
                String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
                // Restores the saved line type, or empties it when none was saved, in init mode so
                // changeLineType is not triggered again; the cell is then redrawn and the saved id
                // dropped.
                this.getModel().beginInit();
                this.getModel().setValue("linetype", (lineTypeId == null) ? null : Long.valueOf(Long.parseLong(lineTypeId)), rowIndex);
                this.getModel().endInit();
                this.getView().updateView("linetype", rowIndex);
                this.getView().getPageCache().remove(CACHE_LINETYPE);
            }
        }
    }

    /**
     * 物料反写字段
     * @param material 物料
     * @param rowIndex 行号
     */
    private void changeMaterial(DynamicObject material, int rowIndex) {
        // All resets and refills run with the cascade suppressed, so the unit, qty and taxrateid
        // handlers do not fire in between; the price is computed once at the end, after release.
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());

        // 先清空单位、基本单位、基本数量、报价、含税报价、税率，数量重置为1
        getModel().setValue("unit", null, rowIndex);
        getModel().setValue("baseunit", null, rowIndex);
        getModel().setValue("qty", BigDecimal.ONE, rowIndex);
        getModel().setValue("baseqty", null, rowIndex);
        getModel().setValue("price", null, rowIndex);
        getModel().setValue("priceandtax", null, rowIndex);
        getModel().setValue("taxrateid", null, rowIndex);
        getModel().setValue("taxrate", null, rowIndex);
        // 物料基本信息
        if (material != null) {
            // Base unit comes from the master material, while the quote unit comes from the
            // material's salesunit.
            DynamicObject masterMaterial = material.getDynamicObject("masterid");
            if (masterMaterial != null && masterMaterial.getDynamicObject("baseunit") != null)
                getModel().setValue("baseunit", masterMaterial.getDynamicObject("baseunit").getPkValue(), rowIndex);
            if (material.getDynamicObject("salesunit") != null)
                getModel().setValue("unit", material.getDynamicObject("salesunit").getPkValue(), rowIndex);

            BigDecimal qty = BigDecimal.ONE;
            DynamicObject unit = (DynamicObject) getModel().getValue("unit", rowIndex);
            DynamicObject baseUnit = (DynamicObject) getModel().getValue("baseunit", rowIndex);

            // Quantity 1 is rescaled to the unit's precision with BillTplHelper's rounding mode,
            // so precision 2 gives 1.00, and base quantity is converted from it into the base
            // unit; without both units quantity stays at the plain 1 set above.
            if (unit != null && baseUnit != null) {
                int precision = unit.getInt("precision");
                int precisionaccount = BillTplHelper.getRoundMode(unit);
                qty = qty.setScale(precision, precisionaccount);
                getModel().setValue("qty", qty, rowIndex);

                BigDecimal baseQty = BigDecimal.ZERO;
                // A zero quantity keeps base quantity at 0 instead of calling the conversion.
                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                    baseQty = BillTplHelper.getDesQtyConv(masterMaterial, unit, qty, baseUnit);
                }
                getModel().setValue("baseqty", baseQty, rowIndex);
            }
            // 带出物料上的税率
            if (masterMaterial != null && masterMaterial.getDynamicObject("taxrate") != null) {
                this.getModel().setValue("taxrateid", masterMaterial.getDynamicObject("taxrate").getPkValue(), rowIndex);
                // The numeric rate is read from bd_taxrate so taxrate matches the id just set in
                // taxrateid.
                DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
                        new QFilter[] { new QFilter("id", "=", masterMaterial.getDynamicObject("taxrate").getPkValue()) });
                getModel().setValue("taxrate", taxrate.getBigDecimal("taxrate"), rowIndex);
            } else {
                DynamicObject customer = (DynamicObject) getModel().getValue("customer");
                // 带出客户上的税率
                if (customer != null && customer.getDynamicObject("taxrate") != null) {
                    this.getModel().setValue("taxrateid", customer.getDynamicObject("taxrate").getPkValue(), rowIndex);

                    DynamicObject customerTaxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
                            new QFilter[] { new QFilter("id", "=", customer.getDynamicObject("taxrate").getPkValue()) });
                    getModel().setValue("taxrate", customerTaxrate.getBigDecimal("taxrate"), rowIndex);
                }
            }
            // 检查数据中的税率信息是否适用，不适用那么需要清空
            if (getModel().getValue("taxrateid", rowIndex) != null) {
                DynamicObject taxrate = (DynamicObject) getModel().getValue("taxrateid", rowIndex);
                String taxrate_filter = getPageCache().get(TAXRATE_FILTER);
                // Strips the JSON quotes and splits on "_"; a rate id not in the in-effect list is
                // cleared together with its numeric rate, so a cached list of 11_12 and a material
                // rate of 13 leaves both fields empty.
                taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                String[] taxrateIds = taxrate_filter.split("_");
                if (taxrateIds.length > 0 && !Arrays.asList(taxrateIds).contains(taxrate.getPkValue().toString())) {
                    getModel().setValue("taxrateid", null, rowIndex);
                    getModel().setValue("taxrate", null, rowIndex);
                }
            }
        }
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
        // Repricing runs after release, using whatever tax rate survived the check above.
        this.calculatePrice(rowIndex);
    }

    /**
     * 子分录物料字段反向填充
     * @param subRowData 选择的数据
     * @param rowIndex 分录行号
     */
    private void changeSubMaterial(int parentFocusRow, DynamicObject subRowData, DynamicObject material, int rowIndex) {
        // Resets the sub row's units and quantities with the cascade suppressed so the subunit and
        // subqty handlers do not fire; the denominator restarts at 1. The material's own base unit
        // becomes both the sub base unit and the sub unit, and the caller computes amounts
        // afterwards.
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        // 初始化单位，分子、分母、基本数量、基本单位、辅助数量等字段的数据
        getModel().setValue("subunit", null, rowIndex);
        getModel().setValue("subbaseunit", null, rowIndex);
        getModel().setValue("subqtynumerator", null, rowIndex);
        getModel().setValue("subqtydenominator", BigDecimal.ONE, rowIndex);
        getModel().setValue("subqty", null, rowIndex);
        getModel().setValue("subbaseqty", null, rowIndex);
        // 物料基本信息
        if (material != null && material.getDynamicObject("baseunit") != null) {
            getModel().setValue("subbaseunit", material.getDynamicObject("baseunit").getPkValue(), rowIndex);
            getModel().setValue("subunit", material.getDynamicObject("baseunit").getPkValue(), rowIndex);
        }
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }

    /**
     * 客户字段改变，需要反向填充联系人、联系人地址、报价币别
     * @param customer 客户
     */
    private void customerChanged(DynamicObject customer) {
        // Contact and address are written in init mode and then redrawn explicitly through
        // updateView. The quote currency is written outside that block, so its change reaches
        // propertyChanged, where a real change recalculates all entry amounts.
        IDataModel model = this.getModel();
        if (customer == null) {
            // Removing the customer clears contact and address and falls back to the header
            // currency for quoting.
            this.getModel().setValue("linkman", null);
            this.getModel().setValue("address", null);
            setValueIfExists("settlecurrency", () -> model.getValue("currency"));
        } else {
            model.beginInit();
            setValueIfExists("linkman", () -> CustomerHelper.getLinkman(customer));
            setValueIfExists("address", () -> CustomerHelper.getAddress(customer));
            model.endInit();
            // The customer's settlement currency is preferred; without one, the header currency is
            // used.
            if (customer.getDynamicObject("settlementcyid") != null) {
                setValueIfExists("settlecurrency",
                        () -> BusinessDataServiceHelper.loadSingleFromCache(
                                customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency",
                                "id, number, name, amtprecision,priceprecision,sign,isshowsign"));
            } else {
                setValueIfExists("settlecurrency", () -> model.getValue("currency"));
            }
            this.getView().updateView("linkman");
            this.getView().updateView("address");
            this.getView().updateView("linkmanphone");
        }
    }

    private void setValueIfExists(String property, CustomerPlugin.ValueHandle handle) {
        // Writes only if the field is defined on the bill, so the same logic works for layouts
        // without it. A DynamicObject is reduced to its primary key before writing. The handle is
        // evaluated up to three times per call, so a handle that loads data loads it again each
        // time.
        if (MetaDataHelper.isExistField(this.getModel().getDataEntityType(), property)) {
            if (handle.getValue() != null && handle.getValue() instanceof DynamicObject) {
                this.getModel().setValue(property, ((DynamicObject)handle.getValue()).getPkValue());
            } else {
                this.getModel().setValue(property, handle.getValue());
            }
        }
    }

    private void doRefresh(ChangeData[] valueSet) {
        // Redraws price, tax-inclusive price, quantity, base quantity and base unit for every row
        // in the change set, whether or not that row really changed.
        for (int i = 0; i < valueSet.length; i++) {
            getView().updateView("price", valueSet[i].getRowIndex());
            getView().updateView("priceandtax", valueSet[i].getRowIndex());
            getView().updateView("qty", valueSet[i].getRowIndex());
            getView().updateView("baseqty", valueSet[i].getRowIndex());
            getView().updateView("baseunit", valueSet[i].getRowIndex());
        }
    }

    private void doRefreshSub(ChangeData[] valueSet) {
        // Sub-entry counterpart of doRefresh, redrawing the numerator, denominator, quantity and
        // unit cells of each changed sub row.
        for (int i = 0; i < valueSet.length; i++) {
            getView().updateView("subqtynumerator", valueSet[i].getRowIndex());
            getView().updateView("subqtydenominator", valueSet[i].getRowIndex());
            getView().updateView("subqty", valueSet[i].getRowIndex());
            getView().updateView("subunit", valueSet[i].getRowIndex());
            getView().updateView("subbaseqty", valueSet[i].getRowIndex());
            getView().updateView("subbaseunit", valueSet[i].getRowIndex());
        }
    }

    /**
     * 初始化单据体一行数据的初始化
     * @param rowIndex 行号
     */
    private void initNewDataEntry(int rowIndex) {
        // The default line type is written with the cascade suppressed so changeLineType does not
        // ask for confirmation about the initial value; the row gets null when there is no
        // business type or no default.
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        getModel().setValue("linetype", getDefLineTypeFromPageCache(bizType), rowIndex);
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }

    /**
     * 获取默认行类型
     * @param biztype 业务类型
     * @return 默认行类型
     */
    private Long getDefLineTypeFromPageCache(DynamicObject biztype) {
        // An empty business type or id 0 yields no default. A cached id is returned without a
        // lookup; otherwise BizTypeHelper is asked, and a null or 0 answer is returned as null
        // without being cached.
        if (biztype == null || Objects.equals(Long.valueOf(0L), biztype.getPkValue()))
            return null;
        String lineTypeIDCache = this.getPageCache().get(CACHE_KEY_DEF_LINETYPEID);
        if (StringUtils.isNotEmpty(lineTypeIDCache))
            return Long.valueOf(lineTypeIDCache);
        Long lineTypeID = BizTypeHelper.getDefaultLineType((Long)biztype.getPkValue());
        if (lineTypeID == null || Objects.equals(Long.valueOf(0L), lineTypeID))
            return null;
        // Caches the id for the rest of the batch; callers remove the entry afterwards because the
        // cache does not record which business type it belongs to.
        getPageCache().put(CACHE_KEY_DEF_LINETYPEID, String.valueOf(lineTypeID));
        return lineTypeID;
    }

    private void initCurrencyDefaultValue() {
        // Default currency and exchange-rate table come from the bill's organisation and fill only
        // fields that are still empty; no organisation or no result from CurrencyHelper leaves
        // both fields as they are.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long)org.getPkValue());
            if (map == null) {
                return;
            }
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (currency == null) {
                this.getModel().setValue("currency", map.get("baseCurrencyID"));
            }
            DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
            if (exRateTable == null) {
                this.getModel().setValue("exratetable", map.get("exchangeRateTableID"));
            }
        }
    }

    private void changeBillType(DynamicObject billType) {
        // In this class it is called from afterCreateNewData. No bill type clears the business
        // type, and a default business type is set only when the bill type has a parameter record
        // and BizTypeHelper returns a default; otherwise the current value stays.
        String formid = this.getView().getEntityId();
        if (billType == null) {
            this.getModel().setValue("biztype", null);
        } else {
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(formid, (Long)billType.getPkValue());
            if (billTypeParam != null) {
                Long biztype = BizTypeHelper.getDefaultBizType(formid, (Long)billType.getPkValue(), "sm_billtypeparam");
                if (biztype != null) {
                    this.getModel().setValue("biztype", biztype);
                }
            }
        }
    }

    /**
     * 重新计算报价成本、含税报价成本
     * @param rowIndex 行号
     */
    private void calculatePrice(int rowIndex) {
        // 1.取税率
        BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", rowIndex);
        // Tax rate and markup are stored as percentages: 13 becomes 0.13. Dividing by 100 always
        // gives a terminating decimal, so no scale or rounding is required. An empty tax rate counts as 0.
        taxRate = taxRate == null ? BigDecimal.ZERO : taxRate.divide(Constants.ONE_HUNDRED);
        // 2.取行金额
        BigDecimal quotecost = (BigDecimal) getModel().getValue("quotecost", rowIndex);
        // 3.取利润率
        BigDecimal costuprate = (BigDecimal) getModel().getValue("costuprate", rowIndex);
        // Markup goes through the same percentage division as the tax rate above.
        costuprate = costuprate.divide(Constants.ONE_HUNDRED);
        // 4.取数量
        BigDecimal qty = (BigDecimal) getModel().getValue("qty", rowIndex);
        // Zero or negative quantities are priced as 1, so division by zero cannot occur: quotecost
        // 200 with markup 25 and qty 0 gives price 250.
        if (BigDecimal.ZERO.compareTo(qty) >= 0)
            qty = BigDecimal.ONE;
        // 5.报价成本计算方式：（行金额*（1+利润率））/数量，含税报价成本再乘以（1+税率）
        getModel().beginInit();
        // price = quotecost × (1 + markup) / qty, at 10 decimals rounded half up.
        // With quotecost 200, markup 25, tax 13 and qty 4: price = 62.5 and priceandtax = 70.625.
        BigDecimal price = quotecost.multiply(BigDecimal.ONE.add(costuprate)).divide(qty, 10, RoundingMode.HALF_UP);
        BigDecimal priceAndTax = quotecost.multiply(BigDecimal.ONE.add(costuprate)).multiply(BigDecimal.ONE.add(taxRate)).divide(qty, 10, RoundingMode.HALF_UP);
        getModel().setValue("price", price, rowIndex);
        getModel().setValue("priceandtax", priceAndTax, rowIndex);
        getModel().endInit();
        getView().updateView("price", rowIndex);
        getView().updateView("priceandtax", rowIndex);
    }

    /**
     * 获取当前日期下生效的税率信息
     */
    private void queryTaxRate() {
        // Builds the in-effect conditions from the bill's business date: active date on or before
        // it, expiry after it or unset, and the enabled flag; the result feeds the TAXRATE_FILTER
        // cache entry.
        Date bizTime = (Date)getModel().getValue("bizdate");
        QFilter q1 = new QFilter("activedate", "<=", bizTime);
        QFilter q2 = new QFilter("expdate", ">", bizTime);
        QFilter q3 = q2.or(QFilter.isNull("expdate"));
        q1.and(q3).and(new QFilter("enable", "=", "1"));
        // Loads matching tax rates from the cache keyed by primary key; only their ids are used.
        Map<Object, DynamicObject> bdTaxRate = BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id",
                new QFilter[] { q1 });
        // Ids are kept as strings so they can be joined directly and later compared with the
        // string form of a record's primary key in changeMaterial.
        List taxRateList = new ArrayList<>(bdTaxRate.size());
        for(Iterator<Map.Entry<Object, DynamicObject>> iterator = bdTaxRate.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Object, DynamicObject> next = iterator.next();
            Object pkValue = next.getValue().getPkValue();
            taxRateList.add(pkValue.toString());
        }
        // The ids are joined with "_" and then JSON-serialised. Ids 11 and 12 are stored as
        // the quoted string "11_12". When no rate is in effect, the empty string is stored.
        getPageCache().put(TAXRATE_FILTER, SerializationUtils.toJsonString(String.join("_", taxRateList)));
    }
}
