/*
 * Drives the sales quotation form: it narrows lookup lists, keeps net and tax-inclusive unit
 * prices in step, checks discounts, opens product configuration, and keeps kit parent and child
 * rows aligned. queryTaxrate stores the ids of tax rates valid on the quote date in the page cache
 * under TAXRATE_FILTER. It runs after data binding and whenever the quote date changes.
 * beforeF7Select and changeMaterial read that cached list, so it must exist before either runs. A
 * stop flag in the page cache, set through PropertyChangeHelper, makes propertyChanged ignore the
 * setValue calls that changeMaterial and revertEntryValue make while the flag is set.
 */
package kd.scmc.sm.formplugin.quote;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.OperationBizStatusHelper;
import kd.scmc.sm.business.helper.PriceListF7Helper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.consts.SimpleBillTplEntryConst;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.MaterialConfigPropertiesEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;
import kd.scmc.sm.util.QFBuilder;

/**
 * Description 销售报价单表单插件
 */
public class QuotationBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener ,EntryGridBindDataListener {

    /**
     * Page cache key for the underscore-joined ids of the tax rates that are enabled and valid on
     * the quote date; queryTaxrate writes it, and the tax rate lookup and changeMaterial read it.
     */
    public static final String TAXRATE_FILTER = "taxrate_filter";
    /**
     * Header field that receives a default expiry date of one month after today, on new bills and
     * on copied bills.
     */
    public static final String EXPIRYDATE = "expirydate";
    /**
     * Toolbar item key for configuration selection, also used as the close-callback action id so
     * closedCallBack can tell that returned data came from the configuration form.
     */
    public static final String SELCONFIG = "selconfig";
    /**
     * Page cache key; while its cached value is non-empty, setKitDeliverColumnEnable returns
     * without changing any column.
     */
    private static final String EXPANDKITPARENTROW = "expandKitParentRow";
    /**
     * Registers this plugin as the lookup listener for each header field it filters and as the
     * click listener for the toolbar. Each control is null-checked so a layout without that field
     * still loads. The department, operator and project lookups have no case in beforeF7Select, so
     * for them only the organisation check applies.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = this.getControl("billentry");
        if(entry!=null)
            entry.addDataBindListener(this);
        //客户
        BasedataEdit customer = this.getView().getControl("customer");
        if(customer != null){
            customer.addBeforeF7SelectListener(this);
        }
        //税率
        BasedataEdit taxrateid = this.getView().getControl("taxrateid");
        if(taxrateid != null){
            taxrateid.addBeforeF7SelectListener(this);
        }
        // 销售部门
        BasedataEdit dept = this.getView().getControl("dept");
        if (dept != null){
            dept.addBeforeF7SelectListener(this);
        }
        // 销售负责人
        BasedataEdit operator = this.getView().getControl("operator");
        if (operator != null){
            operator.addBeforeF7SelectListener(this);
        }
        // 项目编号
        BasedataEdit project = this.getView().getControl("project");
        if (project != null){
            project.addBeforeF7SelectListener(this);
        }
        // 价目表
        BasedataEdit priceList = this.getView().getControl("pricelist");
        if (priceList != null){
            priceList.addBeforeF7SelectListener(this);
        }

        //配置编码
        BasedataEdit configuredcode = this.getView().getControl("configuredcode");
        if (configuredcode != null) {
            configuredcode.addBeforeF7SelectListener(this);
        }
        // 工具条
        Toolbar tbmainentry = this.getView().getControl("advcontoolbarap");
        if (tbmainentry != null) {
            tbmainentry.addItemClickListener(this);
        }
    }

    /**
     * New bills start with the default expiry date.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setExpirydate();
    }

    /**
     * Business status sets field and button enablement first; then the valid tax rate list is
     * cached so later lookups and material changes can filter against it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //按业务状态控制界面编辑和按钮可用性
        OperationBizStatusHelper.setEnableByBizStatus(this.getView());
        queryTaxrate();
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        EntryGrid entryGrid = this.getControl("billentry");
        if(entryGrid!=null){
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Runs whenever grid rows are bound, so must-input marks, kit column locks for the bound rows,
     * and the discount rate decimal places are reapplied after every refresh.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        Boolean istax = (Boolean) this.getModel().getValue("istax");
        setPriceMustInput(istax);
        setKitColumnEnables(entryGridBindDataEvent.getRows());
        setDiscountRateScale(this.getModel().getValue("settlecurrency"));
    }

    /**
     * The trace span is closed by try-with-resources on every path. Only the kit expansion
     * operation is checked: it is cancelled with a tip when the quote date is empty.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        try(TraceSpan preDoOperation = Tracer.create(QuotationBillPlugin.class.getSimpleName(), "beforeDoOperation: "+ key)) {
            switch (key) {
                case "expandkit":
                    Date bizDate = (Date) this.getModel().getValue("bizdate");
                    if (null == bizDate){
                        this.getView().showTipNotification(ResManager.loadKDString("请维护“报价日期”字段。", "QuotationBillPlugin_10", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Business close and reopen change the bill status, so enablement is recomputed from the new
     * status right after those two operations.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //业务关闭、反关闭控制界面编辑和按钮
        if ("bizclose".equals(e.getOperateKey()) || "bizunclose".equals(e.getOperateKey())) {
            OperationBizStatusHelper.setEnableByBizStatus(this.getView());
        }
    }

    /**
     * Every lookup registered here needs a sales organisation first; without one the lookup is
     * cancelled and nothing below runs.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if(org == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。","QuotationBillPlugin_5", "scmc-sm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        switch(fieldKey){
            case "customer":
                // This filter is appended to the list's existing filters, while the tax rate and
                // price list cases replace the filter outright.
                QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                showParameter.getListFilterParameter().getQFilters().add(bizfunction);
                break;
            case "taxrateid":
				String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
				// Removes the quote characters that the JSON serialisation in queryTaxrate adds
				// around the joined ids, leaving the bare underscore-separated list.
				taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                // With at least one valid rate, the lookup is limited to those ids; empty pieces
                // from splitting are skipped rather than parsed as numbers.
                if(StringUtils.isNotEmpty(taxrate_filter)) {
                	String[] taxrateIds = taxrate_filter.split("_");
                    List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);
                    for(String id : taxrateIds) {
                    	if(id != null && !"".equals(id)) {
                    		taxrateIdList.add(Long.valueOf(id));
                    	}
                    }
                    QFilter filter = new QFilter("id", "in", taxrateIdList);
                    showParameter.getListFilterParameter().setFilter(filter);
                }
                else {
                	// The condition 1=-1 is never true, so when no rate is valid on the quote date
                	// the lookup shows an empty list.
                	QFilter filter = QFilter.of("1=-1");
                	showParameter.getListFilterParameter().setFilter(filter);
                }
                break;
            case "pricelist":
                // Price lists depend on the customer, so the lookup is cancelled until one is
                // chosen; the filter itself is built from the whole bill data by
                // PriceListF7Helper.
                DynamicObject customer = (DynamicObject)this.getModel().getValue("customer");
                if(customer == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择订货客户。","QuotationBillPlugin_6", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                showParameter.getListFilterParameter().setFilter(PriceListF7Helper.getPriceListFilter(this.getModel().getDataEntity(true)));
                break;
            case "configuredcode":
                //获取当前选中行
                int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                //物料
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
                 if (material != null && material.getDynamicObject("masterid") != null) {
                    QFilter qFilter = new QFilter("material", "=", material.getDynamicObject("masterid").getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
        }
    }

    /**
     * For kit sales, each row added to the main grid gets its kit column locks applied, and its
     * delivery days taken from its kit parent when it is a child row.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
            String entryName = e.getEntryProp().getName();
            if ("billentry".equals(entryName)) {
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                List<Integer> rowIndexs = new ArrayList<>(rowDataEntities.length);
                for (int i = 0; i < rowDataEntities.length; i++) {
                    RowDataEntity rowDataEntity = rowDataEntities[i];
                    rowIndexs.add(rowDataEntity.getRowIndex());
                }
                //添加的行是否可以编辑
                setKitColumnEnable(rowIndexs);
                //子项的交货天数默认取对应父项的值
                setKitDeliverColumnDefault(rowIndexs);
            }
        }
    }

    /**
     * Registers the grid data-bind listener as the form initialises, so entryGridBindData handles
     * the first binding.
     */
    @Override
    public void initialize(){
        EntryGrid entry = this.getControl("billentry");
        if(entry!=null)
            entry.addDataBindListener(this);
    }

    /**
     * 删除分录后，刷新分录
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.getView().updateView("billentry");
    }

    /**
     * Copies keep the sales operator only if a record with that id and invalid=false is still
     * found. Otherwise both the operator and the operator group are cleared. The expiry date is
     * then reset to one month from today.
     */
    @Override
    public void afterCopyData(EventObject e) {
        BillModel model = (BillModel)e.getSource();
        if(model.getValue("operator") != null) {
            //销售负责人
            DynamicObject operator = (DynamicObject) model.getValue("operator");
            QFBuilder qf = new QFBuilder();
            qf.add("id", "=", operator.getPkValue());
            qf.and("invalid", "=", Boolean.FALSE);
            operator = BusinessDataServiceHelper.loadSingleFromCache("bd_operator", qf.toArray());
            if (operator == null) {//清空销售负责人和销售组
                model.setValue("operator", null);
                model.setValue("operatorgroup", null);
            }
        }
        setExpirydate();
    }

    /**
     * Checks run in order for configuration selection, and each failure cancels the click so
     * itemClick does not open the form. A focused row is required, no more than one row may be
     * selected, a material must be present, and the material master's configuration property must
     * equal CONFIG. An event that arrives already cancelled is left as it is.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch(itemKey){
            case SELCONFIG://选配
                if(e.isCancel()){
                    break;
                }
                AbstractGrid billentry = this.getControl("billentry");
                int focusEntryRow = billentry.getEntryState().getFocusRow();
                if(focusEntryRow == -1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。","QuotationBillPlugin_7", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                int[] selectrows = ((EntryGrid) billentry).getSelectRows();
                if(selectrows!=null&&selectrows.length>1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。","QuotationBillPlugin_7", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                //物料
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", focusEntryRow);
                if(material==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护物料，再进行选配。","QuotationBillPlugin_8", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                if(!MaterialConfigPropertiesEnum.CONFIG.getValue().equals(material.getDynamicObject("masterid").getString("configproperties"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择配置属性为“配置件”的物料，再进行选配。","QuotationBillPlugin_9", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reached only when beforeItemClick did not cancel, so the focused row is known to hold a
     * configurable material.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey(); // 操作标识
        switch(itemKey){
            case SELCONFIG://选配
                this.showProductConfigForm();
                break;
            default:
                break;
        }
    }

    /**
     * Returns at once while the stop flag is set, which keeps the writes made by changeMaterial
     * and revertEntryValue from re-entering here. Most cases loop over every row in the change set
     * and act only on rows where CommonUtils.isRealChanged reports a real change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
            return;
        }
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        switch(propName){
            // The discount is checked first; on failure changeDiscountInfo has already restored
            // the old price, so the price is not recalculated.
            case "price":
            case "priceandtax":
                for (int i=0;i<valueSet.length;i++){
                    if(CommonUtils.isRealChanged(valueSet[i])){
                        int rowIndex = valueSet[i].getRowIndex();
                        // 校验折扣，不允许当前值改成大于单价的值
                        boolean passCheck = this.changeDiscountInfo(rowIndex, valueSet[i], propName);
                        if(passCheck) {
                            this.calculatePrice(rowIndex);
                        }
                    }
                }
                break;
            // The row's tax rate percentage is copied from the selected tax rate record, or set to
            // 0 when the rate is cleared, and both prices are then recalculated with it.
            case "taxrateid":
                for (int i=0;i<valueSet.length;i++){
                    if(CommonUtils.isRealChanged(valueSet[i])){
                        int rowIndex = valueSet[i].getRowIndex();
                        DynamicObject taxRateID=(DynamicObject)valueSet[i].getNewValue();
                        if(taxRateID!=null)
                            this.getModel().setValue("taxrate", taxRateID.get("taxrate"),rowIndex);
                        else
                            this.getModel().setValue("taxrate", 0,rowIndex);
                        this.calculatePrice(rowIndex);
                    }
                }
                break;
            // A negative value is reset to zero with a tip. For a kit parent, the new value is
            // then copied to every child row of that kit.
            case "delivdays":
                for (int i=0;i<valueSet.length;i++){
                    if(CommonUtils.isRealChanged(valueSet[i])){
                        int rowIndex = valueSet[i].getRowIndex();
                        int delivdays = (int)valueSet[i].getNewValue();
                        if (delivdays < 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("交货天数不能为负数。", "QuotationBillPlugin_1", "scmc-sm-formplugin", new Object[0]));
                            this.getModel().setValue("delivdays", BigDecimal.ZERO, rowIndex);
                        }
                        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                            int parentRowIndex=valueSet[i].getRowIndex();
                            String productType=(String)this.getModel().getValue("producttype",parentRowIndex);
                            if(ProductTypeEnum.KITPARENT.getValue().equals(productType)){
                                List<Integer> childIndexList=this.getAllChildEntry(parentRowIndex);
                                this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "delivdays");
                            }
                        }
                    }
                }
                break;
            case "discounttype":
            // A change of discount type or rate only triggers the discount check; prices are not
            // recalculated here.
            case "discountrate":
                for (int i=0;i<valueSet.length;i++){
                    // 折扣方式变更之后，处理折扣率
                    if(CommonUtils.isRealChanged(valueSet[i])){
                        int rowIndex = valueSet[i].getRowIndex();
                        // 校验折扣，不允许当前值改成大于单价的值
                        this.changeDiscountInfo(rowIndex, valueSet[i], propName);
                    }
                }

                break;
            // Resets the row and fills the default tax rate. For kit sales it then relocks the
            // row's columns and, for a child row, copies delivery days from its parent.
            case "material":
                for(int i=0;i<valueSet.length;i++){
                    if(CommonUtils.isRealChanged(valueSet[i])){
                        int rowIndex = valueSet[i].getRowIndex();
                        this.changeMaterial((DynamicObject)valueSet[i].getNewValue(), rowIndex);
                        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                            //套件本身的行, 编辑列颜色控制
                            this.setOneKitColumnEnable(rowIndex);
                            //子项的交货天数默认取对应父项的值
                            this.setKitDeliverColumnDefault(Collections.singletonList(rowIndex));
                        }
                    }
                }
                break;
            // A new quote date changes which tax rates are valid, so the cached list is rebuilt;
            // rates already on rows are not rechecked here.
            case "bizdate":
                for(int i=0;i<valueSet.length;i++){
                    if(CommonUtils.isRealChanged(valueSet[i])){
                        this.queryTaxrate();
                    }
                }
                break;
            // For kit sales, calcChildRowQty recomputes child quantities, and it acts only when
            // the changed row is a kit parent.
            case "qty":
            case "auxqty":
                for(int i=0;i<valueSet.length;i++){
                    if(CommonUtils.isRealChanged(valueSet[i])){
                        int row=valueSet[i].getRowIndex();
                        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                            this.calcChildRowQty(row);
                        }
                    }
                }
                break;
            // Rounds the quantity to the new unit's precision using the unit's rounding mode; for
            // example, precision 2 turns 12.3 into 12.30.
            case "unit":
                for(int i=0;i<valueSet.length;i++){
                    if(CommonUtils.isRealChanged(valueSet[i])){
                        int rowIndex = valueSet[i].getRowIndex();
                        DynamicObject unit=(DynamicObject)valueSet[i].getNewValue();
                        if(valueSet[i].getNewValue()!=null){
                            //单位不为空时，小数位数按照单位精度处理。
                            int precision= unit.getInt("precision");
                            int precisionaccount = BillTplHelper.getRoundMode(unit);
                            BigDecimal qty =(BigDecimal)this.getModel().getValue("qty",rowIndex);
                            qty = qty.setScale(precision,precisionaccount);
                            this.getModel().setValue("qty", qty, rowIndex);
                            this.getView().updateView("qty", rowIndex);
                        }
                        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                            this.calcChildRowQty(rowIndex);
                        }
                    }
                }
                break;

            // The tax-inclusive flag is a header field, so only the first change entry is read. If
            // switching to net pricing fails the discount check, the flag is set back to true
            // instead of moving the mandatory price field.
            case "istax":

                // 被过滤了变化，不用处理
                if(!CommonUtils.isRealChanged(valueSet[0])){
                    return;
                }
                Boolean istax=(Boolean)valueSet[0].getNewValue();
                boolean passCheck = this.checkDiscount(istax);
                if(passCheck) {
                    this.setPriceMustInput((Boolean) valueSet[0].getNewValue());
                }
                else {
                    this.getModel().setValue("istax", Boolean.TRUE);
                }
                break;
            // The discount rate's decimal places follow the new settlement currency's price
            // precision.
            case "settlecurrency":
                this.setDiscountRateScale(valueSet[0].getNewValue());
                break;
            // The price list filter depends on the customer, so a customer change clears the
            // chosen price list.
            case "customer":
                this.getModel().setValue("pricelist", null);
                break;
            // For a kit parent, its child rows' delivery-day locks are reapplied using the new
            // transfer model, and the parent's delivery days are copied down to the children.
            case "kittransfermodel":
                if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            int parentRowIndex = valueSet[i].getRowIndex();
                            String productType = (String) this.getModel().getValue("producttype", parentRowIndex);
                            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                //物料调拨模式变更，子项的交货天数应联动
                                String kitTransferModel = valueSet[i].getNewValue() == null ? null : valueSet[i].getNewValue().toString();
                                this.setChildDeliverColumnEnable(childIndexList, kitTransferModel);
                                this.setKitDeliverColumnDefault(childIndexList, parentRowIndex);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Makes exactly one unit price mandatory: the tax-inclusive price when istax is true, the net
     * price otherwise. calculatePrice derives the other price from it.
     */
    private void setPriceMustInput(Boolean istax) {
        AmountEdit priceAndTaxControl = this.getView().getControl("priceandtax");
        AmountEdit priceControl = this.getView().getControl("price");
        if (istax) {
            priceAndTaxControl.setMustInput(true);
            priceControl.setMustInput(false);
        } else {
            priceAndTaxControl.setMustInput(false);
            priceControl.setMustInput(true);
        }
    }

    /**
     * Loads enabled tax rates whose active date is on or before the quote date and whose expiry is
     * after it or empty. Their ids are joined with underscores and stored in the page cache as a
     * JSON string.
     */
    private void queryTaxrate() {
        Date bizTime=(Date)this.getModel().getValue("bizdate");
        // 生效日期晚于业务日期的排除
        QFilter q1 = new QFilter("activedate", "<=", bizTime);
        // 失效日期不晚于业务日期的排除，失效日期为空的保留
        QFilter q2 = new QFilter("expdate", ">", bizTime);
        QFilter q3 = q2.or(QFilter.isNull("expdate"));
        q1.and(q3).and(new QFilter("enable", "=", "1"));

        Map<Object, DynamicObject> bdTaxrate = BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id", new QFilter[] { q1 });
        List taxratelist = new ArrayList(bdTaxrate.size());
        Iterator<Map.Entry<Object, DynamicObject>> iterator = bdTaxrate.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> next = iterator.next();
            Object pkValue = next.getValue().getPkValue();
            String id = pkValue.toString();
            taxratelist.add(id);
        }
        String list=String.join("_", taxratelist);
        // The ids are joined with underscores and stored as a JSON string. For example, ids
        // 101 and 205 become "101_205" wrapped in quotes, and readers strip the quotes and
        // split on "_". When no rate matches, the empty string is stored.
        this.getPageCache().put(TAXRATE_FILTER, SerializationUtils.toJsonString(list));
    }
    /**
     * The stop flag is raised first so each reset below does not fire propertyChanged, and it is
     * released at the end. Price, discount, tax, delivery days, project and configuration code are
     * cleared. The tax rate then comes from the material master, or from the customer when the
     * master has none. Prices are not recalculated here.
     */
    private void changeMaterial(DynamicObject newValue,int rowIndex) {
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        this.getModel().setValue("price", null,rowIndex);
        this.getModel().setValue("priceandtax", null,rowIndex);
        this.getModel().setValue("discountrate", null,rowIndex);
        this.getModel().setValue("taxrateid", null,rowIndex);
        this.getModel().setValue("taxrate", null,rowIndex);
        this.getModel().setValue("delivdays", 0,rowIndex);
        this.getModel().setValue("project", null,rowIndex);
        this.getModel().setValue("configuredcode", null,rowIndex);
        if(newValue!=null){
            //物料不为空
            DynamicObject masterMaterial = (DynamicObject)newValue.get("masterid");
            if(masterMaterial!=null&&masterMaterial.getDynamicObject("taxrate")!=null)
            {
                this.getModel().setValue("taxrateid", masterMaterial.getDynamicObject("taxrate").getPkValue(),rowIndex);
                DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate", new QFilter[] { new QFilter("id", "=", masterMaterial.getDynamicObject("taxrate").getPkValue()) });
                this.getModel().setValue("taxrate", taxrate.getBigDecimal("taxrate"),rowIndex);
            }
            else
            {
                // 物料对应的基本信息没有维护税率，默认客户的销售税率
                DynamicObject customer=(DynamicObject)this.getModel().getValue("customer");
                if(customer!=null&&customer.getDynamicObject("taxrate")!=null) {
                    this.getModel().setValue("taxrateid", customer.getDynamicObject("taxrate").getPkValue(),rowIndex);
                    DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate", new QFilter[] { new QFilter("id", "=", customer.getDynamicObject("taxrate").getPkValue()) });
                    this.getModel().setValue("taxrate", taxrate.getBigDecimal("taxrate") ,rowIndex);
                }
            }
            // 税率不在业务日期的可用范围内，则清空
            if (newValue != null && this.getModel().getValue("taxrateid", rowIndex) != null) {
                DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrateid", rowIndex);
                String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
                taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                String[] taxrateIds = taxrate_filter.split("_");
                if (taxrateIds.length > 0 && !Arrays.asList(taxrateIds)
                        .contains(taxrate.getPkValue().toString())) {
                    this.getModel().beginInit();
                    this.getModel().setValue("taxrateid", null,rowIndex);
                    this.getModel().setValue("taxrate", null,rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("taxrateid", rowIndex);
                    this.getView().updateView("taxrate", rowIndex);

                }
            }
        }
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());

    }

    /**
     * Checks the row's discount against its discount type and returns whether it passed. Type NULL
     * sets the rate to 0 and passes. Type DISRATE fails above 100, so 120 is rejected. Type
     * UNITDIS fails when the amount exceeds the tax-inclusive price (istax true) or the net price;
     * a discount of 15 on a price of 12 fails. On failure, the field that just changed, propName,
     * gets its old value back, so it may be the price rather than the discount.
     */
    private boolean changeDiscountInfo(int rowIndex,ChangeData changeData, String propName) {
        String discountType = (String)this.getModel().getValue("discounttype", rowIndex);
        if(DiscountTypeEnum.NULL.getValue().equals(discountType)){
            // 折扣方式为无时，折扣率置为0
            this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
        }
        else if(DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // 折扣方式为折扣率时，折扣率不能大于100, 否则报错
            BigDecimal discountRate = (BigDecimal) this.getModel().getValue("discountrate", rowIndex);
            if(discountRate != null && discountRate.compareTo(Constants.ONE_HUNDRED) > 0) {
                this.revertEntryValue(changeData, rowIndex, propName);
                this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。", "QuotationBillPlugin_2", "scmc-sm-formplugin", new Object[0]));
                return false;
            }
        }
        else if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            // 折扣方式为单位折扣时，折扣率要针对不同的税类给出不同的提示
            BigDecimal discountAmount = (BigDecimal)this.getModel().getValue("discountrate", rowIndex);
            boolean isTax = (Boolean) this.getModel().getValue("istax");
            // 含税
            if(isTax) {
                BigDecimal priceAndTax = (BigDecimal)this.getModel().getValue("priceandtax", rowIndex);
                if(discountAmount.compareTo(priceAndTax) > 0) {
                    this.revertEntryValue(changeData, rowIndex, propName);
                    this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。", "QuotationBillPlugin_3", "scmc-sm-formplugin", new Object[0]));
                    return false;
                }
            } else { // 未含税
                BigDecimal price = (BigDecimal)this.getModel().getValue("price", rowIndex);
                if(discountAmount.compareTo(price) > 0) {
                    this.revertEntryValue(changeData, rowIndex, propName);
                    this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于单价。", "QuotationBillPlugin_4", "scmc-sm-formplugin", new Object[0]));
                    return false;
                }
            }

        }

        return true;
    }


    /**
     * Restores the field's previous value with the stop flag raised, so the restore does not run
     * the same check again.
     */
    private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());

    }

    /**
     * The percentage rate is scaled to a fraction first, so 13 becomes 0.13. In net-price mode the
     * tax-inclusive price is price × (1 + rate), unrounded, so 100 gives 113.00. Both fields are
     * then refreshed on the client.
     */
    private void calculatePrice(int rowIndex) {
        BigDecimal price = (BigDecimal)this.getModel().getValue("price", rowIndex);
        BigDecimal priceAndTax = (BigDecimal)this.getModel().getValue("priceandtax", rowIndex);
        BigDecimal taxRate = (BigDecimal)this.getModel().getValue("taxrate", rowIndex);
        taxRate = taxRate.divide(Constants.ONE_HUNDRED);
        Boolean istax=(Boolean)this.getModel().getValue("istax");
        this.getModel().beginInit();
        //含税开始以含税金额为基准倒算出单价
        if(istax) {
            // Tax-inclusive mode derives the net price from the gross one with 10 decimals and
            // half-up rounding, e.g. 113 / 1.13 = 100.0000000000.
            price=priceAndTax.divide(BigDecimal.ONE.add(taxRate),10,RoundingMode.HALF_UP);
            this.getModel().setValue("price", price,rowIndex);
        }else{//不含税开始计算含税金额
            priceAndTax=price.multiply(BigDecimal.ONE.add(taxRate));
            this.getModel().setValue("priceandtax", priceAndTax,rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView("price", rowIndex);
        this.getView().updateView("priceandtax", rowIndex);
    }

    /**
     * 默认失效日期
     */
    private void setExpirydate() {
        // Uses the server's current date; when the next month is shorter, plusMonths clamps the
        // result to that month's last day.
        LocalDate expirydate = LocalDate.now().plusMonths(1);
        this.getModel().setValue(EXPIRYDATE, expirydate);
    }

    /**
     * 含税切换为否时，单位折扣(率)不能大于单价。
     * 如果校验不通过，返回false，校验通过，返回true
     */
    private boolean checkDiscount(Boolean isTax) {
        // Only a switch to net pricing is checked. Every row with type UNITDIS whose discount
        // exceeds its net price fails. The failing rows' sequence numbers are joined with "、" into
        // one tip, so failures on rows 2 and 5 show "2、5".
        Boolean checkResult = Boolean.TRUE;
        if(!isTax){
            //当前数据包
			DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
            List<String> errorMsgList = new ArrayList<>(8);
            for(DynamicObject entry : entrys){
                String discountType = entry.getString("discounttype");//折扣方式
                if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)){
                    //折扣率
                    BigDecimal dicountRate = entry.getBigDecimal("discountrate");
                    //单价
                    BigDecimal price = entry.getBigDecimal("price");
                    if(dicountRate.compareTo(price) > 0){
                        checkResult = Boolean.FALSE;
                        errorMsgList.add(entry.getString("seq"));
                    }
                }
            }
            if(!checkResult && errorMsgList.size() > 0){
                String errorRows = errorMsgList.stream().map(String::valueOf)
						.collect(Collectors.joining("、"));
                this.getView().showTipNotification(String.format(
						ResManager.loadKDString(
								"“含税”切换为“否”时，物料明细第%1$s行“单位折扣(率)”不能大于“单价”，请修改。",
								"BillTplPlugin_28", "scmc-sm-formplugin", new Object[0]),
						errorRows));
            }
        }
        return checkResult;
    }

    /**
     * 选配打开产品配置表单
     */
    private void showProductConfigForm() {
        // 获取选配行的信息
        AbstractGrid billentry = this.getControl("billentry");
        // Opens nothing when no row has focus.
        int focusEntryRow = billentry.getEntryState().getFocusRow();
        if (-1 == focusEntryRow) {
            return;
        }
        IDataModel model = this.getModel();
        // Opens the product configuration form as a 1000×780 modal. It passes the material master
        // id as a string ("" when absent), the quote date, and the current configuration code id
        // (0 when absent), plus a fixed org of 0 and an issale value of "2". The close callback is
        // keyed with SELCONFIG.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pdm_productconfig");

        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("780");
        param.getOpenStyle().setInlineStyleCss(style);

        Map<String, Object> customParams = new HashMap<String, Object>();
        //物料
        DynamicObject materialsalinfo = (DynamicObject) model.getValue("material", focusEntryRow);
        DynamicObject material = null != materialsalinfo ? materialsalinfo.getDynamicObject("masterid") : null;
        String materialid = null == material ? "" : material.getPkValue()+"";
        //业务日期
        Object datetime = model.getValue("bizdate");
        //配置编码
        DynamicObject configuredcode = (DynamicObject) model.getValue("configuredcode", focusEntryRow);
        long configcodeid = null == configuredcode ? 0L : (long)configuredcode.getPkValue();
        customParams.put("org", 0L);
        customParams.put("material", materialid);
        customParams.put("datetime", datetime);
        customParams.put("configcode", configcodeid);
        customParams.put("issale", "2");
        param.setCustomParams(customParams);
        param.setCloseCallBack(new CloseCallBack(this, SELCONFIG));
        this.getView().showForm(param);
    }

    /**
     * When the configuration form returns data, its configCodeBack id is written to the
     * configuration code of the row focused at close time; a close with no return data changes
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if(e.getReturnData() != null) {
            if(SELCONFIG.equals(actionId)) {
                HashMap<String, Long> returnData = (HashMap<String, Long>) e.getReturnData();
                Long configCode = returnData.get("configCodeBack");
                AbstractGrid billentry = this.getControl("billentry");
                int focusEntryRow = billentry.getEntryState().getFocusRow();
                this.getModel().setValue("configuredcode", configCode, focusEntryRow);
            }
        }
    }

	/**
	 * Passing null as the price model and the transfer model makes each helper read them from the
	 * row itself.
	 */
	private void setKitColumnEnables(List<RowDataEntity> currencyRows) {
        if (currencyRows == null || currencyRows.size() == 0) {
            return;
        }
        for (RowDataEntity row : currencyRows) {
            int rowIndex = row.getRowIndex();
            this.setKitPriceColumnEnable(rowIndex, null);
            this.setKitDeliverColumnEnable(rowIndex, null);
        }
    }

    /**
     * Reapplies the kit price and delivery locks for one row, reading its own models.
     */
    private void setOneKitColumnEnable(int rowIndex) {
        this.setKitPriceColumnEnable(rowIndex, null);
        this.setKitDeliverColumnEnable(rowIndex, null);
    }

	/**
	 * Same as setKitColumnEnables but driven by row indexes, as collected in afterAddRow.
	 */
	private void setKitColumnEnable(List<Integer> rows) {
        if (rows == null || rows.size() == 0) {
            return;
        }
        for (int rowIndex : rows) {
            this.setKitPriceColumnEnable(rowIndex, null);
            this.setKitDeliverColumnEnable(rowIndex, null);
        }
    }

	/**
	 * Applies the given transfer model to each child row's delivery-day lock instead of the value
	 * still stored on the row.
	 */
	private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel) {
        if (childEntryList == null || childEntryList.size() == 0) {
            return;
        }
        for (int childEntryIndex : childEntryList) {
            this.setKitDeliverColumnEnable(childEntryIndex, transferModel);
        }
    }

	/**
	 * Only kit child rows are touched. Each child's parent is found by its kitpid and cached per
	 * kitpid, so siblings reuse one lookup. The parent's delivery days are then copied to the
	 * child, and a child with no parent found is left unchanged.
	 */
	private void setKitDeliverColumnDefault(List<Integer> childIndexList) {
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }

		Map<Long, DynamicObject> parentMap = new HashMap<>();
        for (int childRowIndex : childIndexList) {
            String productType = (String) this.getModel().getValue("producttype", childRowIndex);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
				Long pID = (Long) this.getModel().getValue("kitpid", childRowIndex);
				DynamicObject parentEntry = parentMap.get(pID);
				if (parentEntry == null) {
					parentEntry = this.getParentEntry(childRowIndex);
					parentMap.put(pID, parentEntry);
				}
				if (parentEntry != null) {
					this.setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
                }
            }
        }
    }

	/**
	 * Parent and child rows share the same kitpid; this returns the first KITPARENT row with the
	 * child's kitpid, or null when there is none.
	 */
	private DynamicObject getParentEntry(int childRowIndex) {
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("billentry");
		Long pID = (Long) this.getModel().getValue("kitpid", childRowIndex);
		DynamicObject parentEntry = null;
		for (DynamicObject entry : entrys) {
			Long entryPid = entry.getLong("kitpid");
			String productType = entry.getString("producttype");
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid == (long)pID) {
				parentEntry = entry;
				break;
			}
		}
		return parentEntry;
	}

	/**
	 * Copies the given parent row's delivery days to each listed child, without checking the
	 * child's product type.
	 */
	private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }

		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (int childRowIndex : childIndexList) {
            this.setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
        }
    }

	private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
		this.getModel().setValue("delivdays", parentEntry.get("delivdays"), childRowIndex);
    }

	/**
	 * Locks or unlocks the kit amount and price fields on one row. A kit parent is locked when its
	 * price model is CHILD. A kit child is locked when its model is PARENT; the model is read from
	 * the row when null is passed. Rows of other product types are not touched.
	 */
	private void setKitPriceColumnEnable(int rowIndex, String priceModel) {
		Set<String> enableColumn = new HashSet<>();
        enableColumn.addAll(Arrays.asList(SimpleBillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
		String productType = (String) this.getModel().getValue("producttype", rowIndex);
        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
			DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", rowIndex);
			priceModel = parentEntry.getString("pricemodel");
            if (PriceModelEnum.CHILD.getValue().equals(priceModel)) {
                for (String column : enableColumn) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, column);
                }
            } else {
                for (String column : enableColumn) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, column);
                }
            }
        } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            if (priceModel == null) {
                priceModel = (String) this.getModel().getValue("pricemodel", rowIndex);
            }

            if (PriceModelEnum.PARENT.getValue().equals(priceModel)) {
                for (String column : enableColumn) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, column);
                }
            } else {
                for (String column : enableColumn) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, column);
                }
            }
        }

    }

	/**
	 * Copies the named column's value from the parent row to each listed child row.
	 */
	private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column) {
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }

		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (int childRowIndex : childIndexList) {
            this.getModel().setValue(column, parentEntry.get(column), childRowIndex);
        }
    }

	/**
	 * For kit child rows, quantity, unit and material are locked when the parent has a BOM and the
	 * parent material's kitstructctl is NONADJ. Delivery days are locked under transfer model KIT
	 * and unlocked under NONKIT; any other model leaves that field unchanged.
	 */
	private void setKitDeliverColumnEnable(int rowIndex, String transfermodel) {
		String productType = (String) this.getModel().getValue("producttype", rowIndex);
        if(!StringUtils.isEmpty(this.getPageCache().get(EXPANDKITPARENTROW))){
            return;
        }
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            //父项
            DynamicObject parentRow = this.getParentEntry(rowIndex);
            if(parentRow!=null){
                DynamicObject kitBom = parentRow.getDynamicObject("bom");
                DynamicObject material = parentRow.getDynamicObject("material");
                if(kitBom!=null&&material!=null&&KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "qty");
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "unit");
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "material");
                }
            }
        }
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            if (transfermodel == null) {
                transfermodel = (String) this.getModel().getValue("kittransfermodel", rowIndex);
            }
            if (KitTransferModelEnum.KIT.getValue().equals(transfermodel)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "delivdays");
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "delivdays");
            }
        }
    }

	/**
	 * Scans every row and returns, in row order, the indexes of KITCHILD rows whose kitpid equals
	 * the parent's.
	 */
	private List<Integer> getAllChildEntry(int parentRowIndex) {
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		Long parentPid = parentEntry.getLong("kitpid");
		List<Integer> childEntryList = new ArrayList<>();
		int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
			Long pID = (Long) this.getModel().getValue("kitpid", i);
			String productType = (String) this.getModel().getValue("producttype", i);
			if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid == (long)pID) {
                childEntryList.add(i);
            }
        }
        return childEntryList;
    }

    /**
     * 计算子项套件数量
     *
     * 子项的基本单位数量 = （父项物料基本单位数量 * 子项分录上的【套件数量】）/ 子项分录上的【父项数量】
     *
     * @param parentRowIndex 父项的分录行号
     */
    private void calcChildRowQty(Integer parentRowIndex) {
        // Acts only for a kit parent that has a BOM and whose material's kitstructctl is NONADJ.
        // For example, parent base quantity 10, kit quantity 3 and parent quantity 2 give 10 × 3 /
        // 2 = 15 base units. These are rounded to the base unit's precision and mode, then
        // converted to the child's unit.
        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {

            String productType = (String) this.getModel().getValue("producttype", parentRowIndex);

            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                //检查套件结构控制
                DynamicObject kitBom = (DynamicObject) this.getModel().getValue("bom", parentRowIndex);
                DynamicObject parentMaterial = (DynamicObject) this.getModel().getValue("material", parentRowIndex);
                if (kitBom != null && parentMaterial != null && KitStructCtlEnum.NONADJ.getValue().equals(parentMaterial.getString("kitstructctl"))) {
                    List<Integer> allChildIndexList = this.getAllChildEntry(parentRowIndex);
                    for (Integer childRowIndex : allChildIndexList) {
                        BigDecimal parentBaseQty = (BigDecimal) this.getModel().getValue("baseqty", parentRowIndex);
                        BigDecimal kitQty = (BigDecimal) this.getModel().getValue("kitqty", childRowIndex);
                        BigDecimal parentQty = (BigDecimal) this.getModel().getValue("parentqty", childRowIndex);
                        DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", childRowIndex);
                        DynamicObject material = (DynamicObject) this.getModel().getValue("material", childRowIndex);
                        DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", childRowIndex);
                        // A child is skipped when any input is missing or when the parent base
                        // quantity or the parent quantity is zero, which also keeps the division
                        // from dividing by zero.
                        if (parentBaseQty != null && BigDecimal.ZERO.compareTo(parentBaseQty) != 0 && parentQty != null && BigDecimal.ZERO.compareTo(parentQty) != 0 && kitQty != null && unit != null && baseUnit != null && material != null) {
                            DynamicObject masterMaterial = material.getDynamicObject("masterid");
                            int precision = KitSalesHelper.getUnitPrecision(baseUnit);
                            RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);
                            //(父项的基本单位数量*子项的套件数量)/子项的父项数量
                            BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
                            BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
                            this.getModel().setValue("qty", qty, childRowIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * 折扣率的精度，按结算币别的单价精度处理
     *
     * @param newValue 结算币别
     */
	private void setDiscountRateScale(Object newValue) {
		// 未取到结算币别时默认4位精度
		int priceRecision = 4;
		// Without a settlement currency the precision stays at 4. The chosen value is sent to the
		// client as the discountrate column's sc editor property, so a currency with price
		// precision 2 shows two decimals.
		if (newValue instanceof DynamicObject) {
			DynamicObject settleCurrency = (DynamicObject) newValue;
			priceRecision = settleCurrency.getInt("priceprecision");
		}

		ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod("billentry", "setColEditorProp",
				new Object[]{"discountrate", "sc", priceRecision});
	}
}
