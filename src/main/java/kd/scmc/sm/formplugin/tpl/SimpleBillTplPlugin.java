/*
 * Form plugin for a simple sales bill with a header and a "billentry" detail grid. It keeps the
 * business type, line types, materials, units, customer contacts, addresses and settlement data
 * consistent with each other. When a bill is created by hand, it fills in the currency, business
 * type, each row's line type and the settlement type. Edits to a field then reset or fill the
 * fields that depend on it, and each lookup list is narrowed by what is already on the bill. Two
 * page-cache entries carry state between calls: the business type in force before a switch is
 * confirmed, and the default line type shared by one batch of new rows.
 */
package kd.scmc.sm.formplugin.tpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * 简单单据模板
 */
public class SimpleBillTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Page-cache key for the business type id in force before a switch. It is written as a string,
     * "0" when there was none, just before the confirm box opens. The Cancel branch of
     * confirmCallBack reads it to put that value back.
     */
    private static final String CACHE_KEY_BIZTYPEID      = "cache_key_biztype_id";

    /**
     * Page-cache key for the default line type id, stored as a string by
     * getDefLineTypeFromPageCache. Every batch of row initialisation removes it afterwards, so the
     * next batch looks it up again for whatever business type is then on the bill.
     */
    private static final String CACHE_KEY_DEF_LINETYPEID = "cache_key_def_linetype_id";

    /**
     * Key of the address lookup field. The same key appears as a literal string elsewhere in this
     * class.
     */
    public static final String LINKADDRESSF7 = "linkaddressf7";

    /**
     * Wires this plugin into the entry toolbar, the click on the address field, and the lookup
     * events of every field that beforeF7Select narrows. Most controls are checked for null first,
     * so forms without them still open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

        // 注册F7监听
        BasedataEdit bizTypeEdit = this.getView().getControl("biztype");
        if (bizTypeEdit != null) {
            bizTypeEdit.addBeforeF7SelectListener(this);
        }

        // Material, material version and unit are registered without a null check, so the form
        // must contain these three controls.
        BasedataEdit materialEdit = this.getView().getControl("material");
        materialEdit.addBeforeF7SelectListener(this);

        BasedataEdit materialversion = this.getView().getControl("materialversion");
        materialversion.addBeforeF7SelectListener(this);

        BasedataEdit unitEdit = this.getView().getControl("unit");
        unitEdit.addBeforeF7SelectListener(this);

        // 收货地址
        if (getView().getControl("address") != null) {
            this.addClickListeners(new String[]{"address"});
        }
        BasedataEdit customer = this.getView().getControl("customer");
        if (customer != null) {
            customer.addBeforeF7SelectListener(this);
        }
        BasedataEdit linkMan = this.getControl("linkman");
        if (linkMan != null) {
            linkMan.addBeforeF7SelectListener(this);
        }
        BasedataEdit linkaddressf7 = this.getControl("linkaddressf7");
        if (linkaddressf7 != null) {
            linkaddressf7.addBeforeF7SelectListener(this);
        }
        BasedataEdit linetype = this.getControl("linetype");
        if (linetype != null) {
            linetype.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Fills defaults on a new bill, but only when the creation mode kept in the page cache counts
     * as manual. Bills produced another way keep the values they arrived with.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 展开统计
        try (TraceSpan span = Tracer.create("SimpleBillTplPlugin", "afterCreateNewData")) {
            //标准单据产生方式才进入该方法
            String billcretype = getPageCache().get("billcretype");

            if (!BillImportHelper.isManual(billcretype)) {
                return;
            }

            // 设置默认币种，默认汇率
            initCurrencyDefaultValue();
            // 加载单据类型参数
            DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
            this.changeBillType(billType);
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                this.initNewDataEntry(i);
            }
            // Drops the cached default line type once all rows share it, so a later business-type
            // change cannot reuse a stale id.
            getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
            // Picks the settlement type from the customer already on the bill, or falls back to
            // the enabled default settlement type when there is none.
            this.cusAndSupSettletype(this.getModel(), "customer");
        }
    }

    /**
     * A bill opened without a customer has its settlement currency locked. customerChanged unlocks
     * it once a customer is chosen.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 展开统计
        try (TraceSpan span = Tracer.create("SimpleBillTplPlugin", "afterBindData")) {
            if (this.getModel().getValue("customer") == null) {
                this.getView().setEnable(Boolean.FALSE, "settlecurrency");
            }
        }
    }

    /**
     * Reacts to field changes only on manually created bills. Each case walks the change set,
     * because one edit such as a paste or a batch fill can touch several rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //标准单据产生方式才进入该方法
        String billcretype = getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // 展开统计
        try (TraceSpan span = Tracer.create("SimpleBillTplPlugin", "propertyChanged: " + e.getProperty().getName())) {
            switch (propName) {
                // Copies the detail address of the picked contact address into the plain address
                // field. The loop returns at the first entry that did not really change, so
                // entries after it are not processed.
                case "linkaddressf7":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            DynamicObject linkaddress = (DynamicObject) valueSet[i].getNewValue();
                            if (linkaddress != null) {
                                this.getModel().setValue("address", linkaddress.getString("detailaddress"));
                            }
                        } else {
                            return;
                        }
                    }
                    break;
                // Clearing a line type that had a value is undone: the old id is written back into
                // the same row. The stop/release calls on the page cache bracket that write. Only
                // the first such row is restored before the loop breaks.
                case "linetype":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            Object oldValue = valueSet[i].getOldValue();
                            Object newValue = valueSet[i].getNewValue();
                            if (oldValue != null && newValue == null) {
                                PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                                this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), valueSet[i].getRowIndex());
                                PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                                break;
                            }
                        }
                    }
                    break;
                // A new material resets its row through changeMaterial. When the changed row is
                // not the grid's current row, for example row 3 filled while row 0 is focused, row
                // 3 also takes row 0's line type.
                case "material":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            int rowIndex = valueSet[i].getRowIndex();
                            this.changeMaterial((DynamicObject) valueSet[i].getNewValue(), rowIndex);
                            if (valueSet[i].getNewValue() != null) {
                                int curRow = this.getModel().getEntryCurrentRowIndex("billentry");
                                if (curRow != rowIndex) {
                                    this.getModel().setValue("linetype", this.getModel().getValue("linetype", curRow), rowIndex);
                                }
                            }
                        }
                    }
                    break;
                case "customer":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            this.customerChanged((DynamicObject) valueSet[i].getNewValue());
                        }
                    }
                    break;
                // Quantity or unit changes recompute the base quantity row by row. The view
                // refresh afterwards covers every row in the change set, including entries that
                // did not really change.
                case "qty":
                case "unit":
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            int rowIndex = valueSet[i].getRowIndex();
                            BillTplHelper.calcQtyAndBaseQty(rowIndex, this.getModel());
                        }
                    }
                    // 刷新数据
                    this.doRefresh(valueSet);
                    break;

                // Only the first change entry is used. The old id is parked in the page cache
                // before asking the user, because the model already holds the new value when the
                // confirm box appears. The property name doubles as the callback id.
                case "biztype":
                    DynamicObject oldValue = (DynamicObject) valueSet[0].getOldValue();
                    DynamicObject newValue = (DynamicObject) valueSet[0].getNewValue();

                    if (!Objects.equals(newValue, oldValue)) {
                        this.getPageCache().put(
                                SimpleBillTplPlugin.CACHE_KEY_BIZTYPEID,
                                String.valueOf(oldValue == null ? Long.valueOf(0L) : oldValue.getPkValue()));
                        // 界面提示确认
                        this.getView().showConfirm(
                                ResManager.loadKDString("“业务类型”切换，将清除当前单据物料明细信息，是否确认切换？", "SimpleBillTplPlugin_7", "scmc-sm-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(propName, this));
                    }
                    break;

            }
        }
    }

    /**
     * Handles the answer to the business-type switch prompt. Yes rebuilds the grid as a single row
     * carrying the new type's default line type. Cancel restores the cached previous business
     * type.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if ("biztype".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 是，清空明细 默认带出业务流程默认值
                this.getModel().deleteEntryData("billentry");
                this.getModel().createNewEntryRow("billentry");
                this.initNewDataEntry(0);
            } else if (event.getResult() == MessageBoxResult.Cancel) {

                String biztypeId = this.getPageCache().get(SimpleBillTplPlugin.CACHE_KEY_BIZTYPEID);

                if (StringUtils.isNotEmpty(biztypeId)) {
                    // The restore sits between beginInit and endInit, so changing the business
                    // type back does not raise a new change event or prompt again. updateView then
                    // redraws the field, which the model change alone does not do here.
                    this.getModel().beginInit();

                    if ("0".equals(biztypeId)) {
                        this.getModel().setValue("biztype", null);
                    } else {
                        this.getModel().setValue("biztype", Long.parseLong(biztypeId));
                    }

                    this.getModel().endInit();
                    this.getView().updateView("biztype");
                }
            }

            // Runs for every answer, so the next row initialisation looks the default line type up
            // again for the business type now on the bill.
            getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
        }
    }

    /**
     * Narrows each lookup list before it opens, based on the bill's current values. A bill type is
     * required for every lookup; without one the lookup is cancelled with a tip. Some cases add to
     * the existing list filters and others replace them, as noted per case.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        DynamicObject org = (DynamicObject) bill.getValue("org");
        // The material is read from the grid's current row. The material case reads the line type
        // from the event's own row instead.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
        this.getView().getFormShowParameter().getFormId();
        DynamicObject billType = (DynamicObject) bill.getValue("billtype");
        if (billType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型。", "BaseBillTplPlugin_4", "scmc-sm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // 展开统计
        try (TraceSpan span = Tracer.create("SimpleBillTplPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            switch (key) {
                case "biztype":
                    List<Long> bizTypes = BizTypeHelper.getAllBizTypes(this.getView().getEntityId(), (Long) billType.getPkValue(),
                            "sm_billtypeparam");
                    // With no allowed business types, the filters are replaced by a single id = 0
                    // condition. Otherwise the allowed ids are appended to whatever filters are
                    // already there.
                    if (bizTypes == null || bizTypes.isEmpty()) {
                        QFilter qFilter = new QFilter("id", "=", 0);
                        List<QFilter> qfList = Collections.singletonList(qFilter);
                        showParameter.getListFilterParameter().setQFilters(qfList);
                    } else {
                        QFilter qFilter = new QFilter("id", "in", bizTypes);
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    }

                    break;
                case "material":
                    // Picking a material needs an organisation, a business type and a line type on
                    // that row, checked in that order. Each failure shows a tip and cancels the
                    // lookup. The helper's filters are appended only when it returns some.
                    if (org != null) {
                        // 业务流程
                        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
                        if (bizType == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "SimpleBillTplPlugin_5", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            return;
                        }
                        DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", e.getRow());
                        if (lineType == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择行类型。", "SimpleBillTplPlugin_6", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            break;
                        }
                        List<QFilter> qf = MaterialHelper.getQFilterByLineType((Long) billType.getPkValue(), (Long) bizType.getPkValue(),
                                (Long) lineType.getPkValue(), true);
                        if (qf != null && qf.size() > 0) {
                            showParameter.getListFilterParameter().getQFilters().addAll(qf);
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "BaseBillTplPlugin_1", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                // Versions are limited to those of the material's master record, so the row's
                // material must have a master.
                case "materialversion":
                    if (material == null || material.getDynamicObject("masterid") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择物料编码。", "BaseBillTplPlugin_2", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    } else {
                        DynamicObject masterMaterial = material.getDynamicObject("masterid");
                        Long masterMaterialId = (Long) masterMaterial.getPkValue();
                        QFilter qFilter = new QFilter("material ", "=", masterMaterialId);
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    }
                    break;
                // Offers the units the helper returns for the master material, starting from the
                // row's base unit, with 0 used when no base unit is set yet. setFilter replaces
                // any list filter instead of adding to it.
                case "unit":
                    if (material == null || material.getDynamicObject("masterid") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择物料编码。", "BaseBillTplPlugin_2", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    } else {
                        DynamicObject masterMaterial = material.getDynamicObject("masterid");
                        DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
                        Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
                        Long masterMaterialId = (Long) masterMaterial.getPkValue();
                        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
                        QFilter qFilter = new QFilter("id", "in", unitIds);
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                    break;

                // Only line types belonging to the chosen business type are offered, so a business
                // type must be picked first.
                case "linetype":
                    DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
                    if (biztype != null) {
                        List<Long> lineTypeId = BizTypeHelper.getAllLineTypes((Long) biztype.getPkValue());
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", lineTypeId));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "SimpleBillTplPlugin_5", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                // With a customer set, the filters are replaced by that customer's addresses whose
                // invalid flag is "0". Without a customer the lookup still opens, unfiltered and
                // not cancelled.
                case "linkaddressf7":
                    DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
                    if (customer != null) {
                        QFilter id1 = new QFilter("customerid", "in", customer.getPkValue().toString());
                        QFilter id2 = new QFilter("invalid", "=", "0");
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(id1, id2));
                    }
                    break;
                // Contacts must belong to the bill's customer and appear among its contact rows
                // that are not flagged invalid. Without a customer the lookup is cancelled and
                // also given a customer id = 0 filter.
                case "linkman":
                    DynamicObject customers = (DynamicObject) this.getModel().getValue("customer");
                    if (customers == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择订货客户。", "BaseBillTplPlugin_3", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    if (customers != null) {
                        DynamicObjectCollection linkman = customers.getDynamicObjectCollection("entry_linkman");
                        List<Long> validLinkmanIds = linkman.stream().filter(a -> !a.getBoolean("invalid")).map(a -> (Long) a.getPkValue()).collect(Collectors.toList());
                        QFilter customerid = new QFilter("customerid", "=", customers.getPkValue());
                        QFilter ids = new QFilter("id", "in", validLinkmanIds);
                        showParameter.getListFilterParameter().setFilter(customerid.and(ids));
                    } else {
                        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("customerid", "=", 0)));
                    }
                    break;
            }
        }
    }

    /**
     * Rows added to the detail grid that have no line type get the business type's default. Rows
     * that already carry one, such as copied rows, keep it.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
                if (CommonUtils.isNull(lineType)) {
                    // 初始化分录信息的行类型
                    this.initNewDataEntry(rowIndex);
                }
            }
            // Clearing the cache after the loop means one default-line-type lookup per batch. Five
            // pasted rows cost one query, and the next batch queries again.
            this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
        }
    }

    /**
     * A null bill type empties the business type. Otherwise the default business type is set only
     * when a bill type parameter exists and the helper returns a default; if not, the current
     * business type stays.
     */
    private void changeBillType(DynamicObject billType) {
        String formid = this.getView().getEntityId();
        if (billType == null) {
            // 清空业务类型
            this.getModel().setValue("biztype", null);
        } else {
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(formid, (Long) billType.getPkValue());
            if (billTypeParam != null) {
                Long biztype = BizTypeHelper.getDefaultBizType(formid, (Long) billType.getPkValue(), "sm_billtypeparam");
                if (biztype != null) {
                    this.getModel().setValue("biztype", biztype);
                }
            }
        }
    }

    /**
     * A click on the address field opens the contact-address lookup, which requires a customer.
     * The pick then flows through beforeF7Select and the linkaddressf7 case of propertyChanged.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if (c.getKey().equalsIgnoreCase("address")) {
            DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
            if (customer == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择订货客户。", "BaseBillTplPlugin_3", "scmc-sm-formplugin", new Object[0]));
                return;
            }
            BasedataEdit linkaddressf7 = this.getControl("linkaddressf7");
            linkaddressf7.click();
        }
    }

    /**
     * Resets every value that depends on the material in the given row, then refills the base unit
     * from the master material and the unit from the material's sales unit. A null material leaves
     * the row cleared. The stop/release pair on the page cache brackets all of these writes.
     */
    private void changeMaterial(DynamicObject material, int rowIndex) {
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        this.getModel().setValue("materialversion", null, rowIndex);
        this.getModel().setValue("unit", null, rowIndex);
        this.getModel().setValue("baseunit", null, rowIndex);
        this.getModel().setValue("qty", null, rowIndex);
        this.getModel().setValue("baseqty", null, rowIndex);
        // The discount type is reset to the NULL entry of DiscountTypeEnum rather than cleared, so
        // the row keeps a defined value.
        this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);

        if (material != null) {
            DynamicObject masterMaterial = material.getDynamicObject("masterid");
            if (masterMaterial != null && masterMaterial.getDynamicObject("baseunit") != null) {
                this.getModel().setValue("baseunit", masterMaterial.getDynamicObject("baseunit").getPkValue(), rowIndex);
            }
            if (material.getDynamicObject("salesunit") != null) {
                this.getModel().setValue("unit", material.getDynamicObject("salesunit").getPkValue(), rowIndex);
            }
        }
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }

    /**
     * 如果存在属性值才设置值
     *
     * @param property  属性名
     * @param valueHandle 属性值获取
     */
    private void setValueIfExists(String property, CustomerPlugin.ValueHandle valueHandle) {
        // Writes nothing when the bill's entity has no field of that name. Referenced objects are
        // stored by primary key and other values as they are. The handle may be called up to three
        // times, so its supplier runs again on each call.
        if (MetaDataHelper.isExistField(this.getModel().getDataEntityType(), property)) {
            if (valueHandle.getValue() != null && valueHandle.getValue() instanceof DynamicObject) {
                this.getModel().setValue(property, ((DynamicObject) valueHandle.getValue()).getPkValue());
            } else {
                this.getModel().setValue(property, valueHandle.getValue());
            }
        }
    }

    /**
     * Sets the settlement type from the role field named by roleType. The role's own settlement
     * type wins; when there is none, or no role, the enabled default type from the cache is used,
     * or null if no default exists. The default is loaded before the role is checked.
     */
    private void cusAndSupSettletype(IDataModel bill, String roleType) {
        // 如果客户的结算方式为空，则取默认值
        QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter isenable = new QFilter("enable", "=", "1");
        QFilter filter = isdefault.and(isenable);
        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[]{filter});
        DynamicObject role = (DynamicObject) bill.getValue(roleType);
        if (role != null) {
            DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
            if (settlementtypeid == null) {
                bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
            } else {
                bill.setValue("settletype", settlementtypeid.getPkValue());
            }
        } else {
            bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
        }
    }

    /**
     * A cleared customer also clears the contact, address, settlement currency, settlement type
     * and exchange rate, and locks the settlement currency. A set customer fills these fields from
     * the customer record.
     */
    private void customerChanged(DynamicObject customer) {
        if (customer == null) {
            this.getModel().setValue("linkman", null);
            this.getModel().setValue("address", null);
            this.getView().setEnable(Boolean.FALSE, "settlecurrency");
            this.getModel().setValue("settlecurrency", null);
            this.getModel().setValue("settletype", null);
            this.getModel().setValue("exchangerate", null);
            return;
        }
        this.getView().setEnable(Boolean.TRUE, "settlecurrency");
        IDataModel model = this.getModel();

        // Contact, address and settlement type are written in init mode, so they raise no change
        // events. That is why they are redrawn with updateView at the end.
        model.beginInit();
        // 联系人
        this.setValueIfExists("linkman", () -> CustomerHelper.getLinkman(customer));
        // 地址
        this.setValueIfExists("address", () -> CustomerHelper.getAddress(customer));
        // 结算方式
        DynamicObject settlementType = customer.getDynamicObject("settlementtypeid");
        // The customer's settlement type is used only if the settlement type records still hold it
        // as enabled. Otherwise the enabled default applies, or null when none exists.
        if (settlementType != null) {
            Long settlementTypeId = (Long) settlementType.getPkValue();
            QFilter isenable = new QFilter("enable", "=", "1");
            QFilter id = new QFilter("id", "=", settlementTypeId);
            DynamicObject enabledSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,",
                    new QFilter[]{id.and(isenable)});
            // The customer's settlement type is not enabled or not found, so the enabled default
            // settlement type is taken.
            if (enabledSettlementType == null) {
                DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",
                        new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE).and(isenable)});
                model.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
            } else {
                model.setValue("settletype", settlementType.getPkValue());
            }
        } else {
            this.cusAndSupSettletype(model, "customer");
        }

        // The settlement currency is written after init mode ends, so its own change handling
        // runs. It is the customer's settlement currency when one is set, and the bill's currency
        // otherwise.
        model.endInit();
        // 结算币种
        if (customer.getDynamicObject("settlementcyid") != null) {
            this.setValueIfExists("settlecurrency", () -> BusinessDataServiceHelper.loadSingleFromCache(customer.getDynamicObject("settlementcyid").getPkValue(),
                    "bd_currency", "id, number, name, amtprecision,priceprecision,sign,isshowsign"));
        } else {
            this.setValueIfExists("settlecurrency", () -> model.getValue("currency"));
        }

        this.getView().updateView("linkman");
        this.getView().updateView("address");
        this.getView().updateView("linkmanphone");
        this.getView().updateView("settletype");
    }

    /**
     * Needs an organisation. Both the currency and the exchange rate table come from the map the
     * helper builds for that organisation, and a null map leaves both as they were. Each field is
     * filled only while it is still empty, so values already on the bill are kept.
     */
    private void initCurrencyDefaultValue() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
            if (map == null) {
                return;
            }
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (currency == null) {
                this.getModel().setValue("currency", map.get("baseCurrencyID"));
            }

            // 设置默认汇率表
            DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
            if (exRateTable == null) {
                this.getModel().setValue("exratetable", map.get("exchangeRateTableID"));
            }
        }
    }

    /**
     * Redraws price, price with tax, quantity, base quantity and base unit in each row named by
     * the change set, after the base quantity has been recalculated.
     */
    private void doRefresh(ChangeData[] valueSet) {
        for (int i = 0; i < valueSet.length; i++) {
            this.getView().updateView("price", valueSet[i].getRowIndex());
            this.getView().updateView("priceandtax", valueSet[i].getRowIndex());
            this.getView().updateView("qty", valueSet[i].getRowIndex());
            this.getView().updateView("baseqty", valueSet[i].getRowIndex());
            this.getView().updateView("baseunit", valueSet[i].getRowIndex());
        }
    }

    /**
     * Sets the row's line type from the current business type's default. It becomes null when no
     * business type is set or no usable default exists.
     */
    private void initNewDataEntry(int rowIndex) {
        // 业务流程
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        // 行类型
        this.getModel().setValue("linetype", this.getDefLineTypeFromPageCache(bizType), rowIndex);
    }

    /**
     * Returns null for a missing business type or one whose primary key is 0. Otherwise the cached
     * id is used when present; if not, the helper is asked. A result such as 2002 is cached as
     * "2002" and reused by later rows, while null or 0 is not cached, so each later row asks
     * again.
     */
    private Long getDefLineTypeFromPageCache(DynamicObject biztype) {
        if (biztype == null || Objects.equals(0L, biztype.getPkValue())) {
            return null;
        }
        String lineTypeIDCache = this.getPageCache().get(CACHE_KEY_DEF_LINETYPEID);

        if (StringUtils.isNotEmpty(lineTypeIDCache)) {
            return Long.valueOf(lineTypeIDCache);
        } else {
            // 设置默认行类型
            Long lineTypeID = BizTypeHelper.getDefaultLineType((Long) biztype.getPkValue());

            if (lineTypeID != null && !Objects.equals(0L, lineTypeID)) {
                this.getPageCache().put(CACHE_KEY_DEF_LINETYPEID, String.valueOf(lineTypeID));
                return lineTypeID;
            } else {
                return null;
            }
        }
    }

    /** 单据操作*/
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "bar_save":
                DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
                if (billtype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型。", "BaseBillTplPlugin_4", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "BaseBillTplPlugin_1", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
        }
    }
}
