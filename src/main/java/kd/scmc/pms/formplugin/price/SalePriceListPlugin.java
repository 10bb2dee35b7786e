/*
 * Form plugin for a sales price list bill: it narrows the choices in the F7 selectors, keeps the
 * price detail rows, the stair price rows and the customer rows consistent as fields change, and
 * switches field visibility and required flags by header settings. Most work starts in
 * propertyChanged, which sends each changed field to a helper and is skipped while the page cache
 * flag STOP is set, so the helpers' own setValue calls do not cascade. The page cache carries
 * state between requests: the allowed tax rate ids, old header values awaiting a confirm answer,
 * and a JSON map of lot enable flags. Confirm dialogs return through confirmCallBack, and the
 * multi-select material picker returns through closedCallBack.
 */
package kd.scmc.pms.formplugin.price;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pms.business.helper.CurrencyHelper;
import kd.scmc.pms.business.helper.PriceTplHelper;
import kd.scmc.pms.business.helper.SalesStairPriceHelper;
import kd.scmc.sm.business.helper.BillImportHelper;

/**
 * <strong>销售价目表-表单插件</strong>
 */
public class SalePriceListPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,
                                                           EntryGridBindDataListener, RowClickEventListener, HyperLinkClickListener {

    /**
     * Page cache key holding the allowed tax rate ids, written by queryTaxrate and read by the tax
     * rate F7 filter and by the default tax rate logic after a material change.
     */
    public static final String TAXRATE_FILTER = "taxrate_filter";

    /**
     * Page cache key for the JSON map from "materialId-orgId" keys to lot enable flags, kept
     * across requests so each material is looked up only once.
     */
    public static final String ENABLE_LOT         = "enable_lot";
    /**
     * Page cache flag set only while closedCallBack fills several material rows at once, so
     * propertyChanged skips its per-row lot enable update and one batched update runs afterwards.
     */
    public static final String ENABLE_LOT_MANAGE  = "enable_lot_manage";
    /**
     * Callback id of the confirm dialog shown when the applicable material mode changes while
     * price rows exist.
     */
    private static final String SWITCHAPPLYMATERIA = "switchApplyMaterial";
    // 标识是否需要切换--适用客户
    private static final String SWITCHAPPLYCUSTOMER = "switchApplyCustomer";
    /**
     * Used as the toolbar item key, the price row field name and the confirm callback id; the
     * isstairprice branches in itemClick, propertyChanged and confirmCallBack all rely on this one
     * value.
     */
    private static final String ISSTAIRPRICE = "isstairprice";
    /**
     * Option variable name; it is set on an option in confirmCallBack, and that option is not
     * passed to any call shown here.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    /**
     * Wires this plugin to the F7 selectors for material, unit, tax rate and customer, to both
     * toolbars, and to row clicks and hyperlinks on the price grid. The two toolbars are used
     * without a null check, so the form must contain them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit materialEdit = getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        // 销售价格表 -销售单位 BasedataEdit添加单击事件
        BasedataEdit unit = this.getView().getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
        // 销售价格表 -税率 BasedataEdit添加单击事件
        BasedataEdit taxrateid = this.getView().getControl("taxrateid");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }

        BasedataEdit customerEdit = this.getView().getControl("customer");
        if (customerEdit != null) {
            customerEdit.addBeforeF7SelectListener(this);
        }

        // 阶梯价格按钮点击事件
        this.addItemClickListeners(new String[] { ISSTAIRPRICE });
        // The stair toolbar sends staircheck, and itemClick handles both this toolbar and
        // tb_entry.
        Toolbar check =  this.getView().getControl("stairtoolbarap");
        check.addItemClickListener(this);

        // 物料分录选中行事件
        EntryGrid priceEntryEntity = this.getView().getControl("priceentryentity");
        if(priceEntryEntity != null){
            priceEntryEntity.addRowClickListener(this);
        }
        // tb_entry clicks reach itemClick, where bar_addrow disables the stair toolbar until a
        // stair row is chosen.
        Toolbar entry = this.getView().getControl("tb_entry");
        entry.addItemClickListener(this);
        // 物料分录超链接事件
        EntryGrid entryGrid = this.getView().getControl("priceentryentity");
        entryGrid.addHyperClickListener(this);
    }



    /**
     * Opens the price adjustment bill linked to the current price row, read only, in a new main
     * tab. The bill id comes from the hidden adjustbillid field of the current row, not from the
     * clicked cell's value.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ("adjustbillno".equals(e.getFieldName())) {
            int row = getModel().getEntryCurrentRowIndex("priceentryentity");
            Object adjustbillid = this.getModel().getValue("adjustbillid", row);
            BillShowParameter fsp = new BillShowParameter();
            fsp.setFormId("sm_salepriceadjust");
            fsp.setPkId(adjustbillid);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setStatus(OperationStatus.VIEW);
            this.getView().showForm(fsp);
        }
    }

    /**
     * Sets the list filter or callback for each selector before it opens. A sales org is required
     * for every selector; without one, a tip is shown and selection is cancelled.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // All row-level lookups below use the current row of the price grid, which is the row
        // being edited.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("priceentryentity");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(org == null){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9500\u552e\u7ec4\u7ec7\u3002", "SalePriceListPlugin_0", "scmc-sm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // unit limits choices to the material's assist units, taxrateid to the cached allowed
        // rates, and material only attaches a close callback so that picking several materials can
        // fill several rows.
        switch (key) {
            // 销售单位更改列表方式
            case "unit":
                // 获取物料编码
                DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
                if(material == null){
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7269\u6599\u7f16\u7801\u3002", "SalePriceListPlugin_1", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                // 获取物料主数据id
                DynamicObject masterMaterial = material.getDynamicObject("masterid");
                // 获取基本单位
                DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
                // 获取基本单位id
                Long srcmuId = baseUnit == null ? 0L : (Long) baseUnit.getPkValue();
                // 获取物料主数据id
                Long masterMaterialId = (Long) masterMaterial.getPkValue();

                // 辅助计量
                // 调用业务单位接口,获取单位列表
                List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
                // The unit list comes from the material's master record and the row's base unit;
                // with no base unit, 0 is passed as the source unit id. The returned ids become an
                // "id in" filter on the unit list.
                QFilter qFilter = new QFilter("id", "in", unitIds);
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;

            // 税率
            case "taxrateid":
                // The cached value is the JSON form of the joined ids, so its first and last
                // characters are dropped before splitting. Example: ids 101 and 102 are stored
                // from "101_102" and split back to [101, 102].
                String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
                taxrate_filter = taxrate_filter == null ? "" : taxrate_filter.substring(1, taxrate_filter.length() - 1);
                // 增加过滤条件
                if(StringUtils.isNotEmpty(taxrate_filter)) {
                    // Empty pieces are skipped before Long.valueOf, so a doubled or trailing
                    // separator does not cause a parse error.
                    String[] taxrateIds = taxrate_filter.split("_");
                    List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);
                    for (String id : taxrateIds) {
                        if (id == null || "".equals(id)) {
                            continue;
                        }
                        taxrateIdList.add(Long.valueOf(id));
                    }
                    QFilter filter = new QFilter("id", "in", taxrateIdList);
                    showParameter.getListFilterParameter().setFilter(filter);

                } else {
                    // 没有可用税率时不显示任何数据
                    QFilter filter = QFilter.of("1=-1");
                    // 1=-1 is never true, so the list shows no rows when no allowed tax rate was
                    // cached.
                    showParameter.getListFilterParameter().setFilter(filter);
                }
                break;
            // The callback id changematerial is matched in closedCallBack, which spreads the
            // selected materials over the focus row and new rows below it.
            case "material":
                // 物料选择关闭后回调处理多选
                CloseCallBack closeCallBack = new CloseCallBack(this, "changematerial");
                showParameter.setCloseCallBack(closeCallBack);
                break;
            default:
                break;
        }
    }

    /**
     * [新增数据后触发事件]
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults only apply to bills created by hand; BillImportHelper.isManual decides this
        // from the cached creation type.
        String billcretype = this.getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(org == null){
            return;
        }
        // The org's currency is filled in only when the currency is still empty, so a value
        // already set is never overwritten.
        if (this.getModel().getValue("currency") == null) {
            DynamicObject currency = CurrencyHelper.getCurrency((Long) org.getPkValue());
            if (currency != null) {
                this.getModel().setValue("currency", currency.getPkValue());
            }
        }
    }

    /**
     * [操作前触发]
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // For the adjust operation, the selected price rows are passed to the server side as a
        // comma list in the operation option variable selectRows, for example rows 0, 2 and 5
        // become "0,2,5". With no selection, a tip is shown and the operation is cancelled.
        super.beforeDoOperation(e);
        if(e.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate)e.getSource();
            String key = operate.getOperateKey();
            if ("adjust".equals(key)) {
                // 保存选中的行号
                EntryGrid entryGrid = this.getControl("priceentryentity");
                int[] rows = entryGrid.getSelectRows();
                if (rows.length > 0) {
                    // The first index starts the builder so that a comma appears only between
                    // items.
                    StringBuilder rowStr = new StringBuilder(String.valueOf(rows[0]));
                    for (int i = 1; i < rows.length; i++) {
                        rowStr.append(',').append(String.valueOf(rows[i]));
                    }
                    operate.getOption().setVariableValue("selectRows", rowStr.toString());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u52fe\u9009\u9700\u8981\u8c03\u4ef7\u7684\u4ef7\u683c\u660e\u7ec6\u3002", "SalesPricePlugin_5", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * After adjust, the operation may put the id of the new adjustment bill in the option variable
     * adjustBillId; when it is present and not blank, that bill is opened in a new tab in its
     * default status.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if(e.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate)e.getSource();
            String key = operate.getOperateKey();
            if ("adjust".equals(key)) {
                if (operate.getOption().getVariables().containsKey("adjustBillId")) {
                    String pkId = operate.getOption().getVariableValue("adjustBillId");
                    if (!StringUtils.isBlank(pkId)) {
                        BillShowParameter fsp = new BillShowParameter();
                        fsp.setFormId("sm_salepriceadjust");
                        fsp.setPkId(pkId);
                        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(fsp);
                    }
                }
            }
        }
    }

    /**
     * [加载数据前触发事件]
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Runs before data is shown: caps the expiry date, registers the grid bind listener, and
        // starts with the stair toolbar disabled until a stair row is chosen.
        super.beforeBindData(e);
        // 失效日期最大值限制
        DateEdit fieldEdit = this.getView().getControl("expirydate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Parsed with a ParsePosition, so no checked exception needs handling; the fixed literal
        // always parses.
        Date d = sdf.parse("2099-12-31", new ParsePosition(0));
        if (fieldEdit != null) {
            fieldEdit.setMaxDate(d);
        }
        // 物料分录绑定数据监听器
        EntryGrid entryGrid = this.getView().getControl("priceentryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
        // Starts disabled; entryRowClick and afterAddRow enable it only for rows whose
        // isstairprice is true.
        updataStairToolBarap(false);
    }

    /**
     * Applies the loaded header settings to the layout and loads the allowed tax rates.
     * applyMaterial and applyCustomer are dereferenced with toString, so both fields must have a
     * value when data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据适用物料进行字段显示
        Object applyMaterial = this.getModel().getValue("applymaterial");
        // 根据适用客户进行字段显示
        Object applyCustomer = this.getModel().getValue("applycustomer");
        setMaterialVisible(applyMaterial.toString());
        setCustomerVisible(applyCustomer.toString());
        Boolean istax = (Boolean)this.getModel().getValue("istax");
        setPriceMustInput(istax);
        // Must run before any tax rate F7 or material change that reads TAXRATE_FILTER.
        this.queryTaxrate();


    }

    /**
     * [分录行点击  触发事件]
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row means no row is selected, so the stair toolbar is disabled.
        int row = evt.getRow();
        if(row < 0){
            updataStairToolBarap(false);
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection priceentryentitys=model.getEntryEntity("priceentryentity");
        DynamicObject priceentryentity=priceentryentitys.get(row);
        // The stair toolbar follows the clicked row's isstairprice flag, so stair rows can be
        // edited only under a price row that uses stair pricing.
        updataStairToolBarap((Boolean) priceentryentity.get(ISSTAIRPRICE));


    }

    /**
     * [分录绑定数据]
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Applies the lot number edit rules to every row being bound, which covers data loaded
        // from storage.
        this.setLotEnable(e.getRows());
    }

    /**
     * [新增分录行事件]
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New stair rows take defaults from their parent price row; a new price row sets the stair
        // toolbar from its own isstairprice flag.
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String keyName=e.getEntryProp().getName();
        IDataModel model=this.getModel();
        switch (keyName){
            // 阶梯价格-新增
            case "salstairprice" :
                for(RowDataEntity rowDataEntity:rowDataEntities){
                    // The stair entry collection's parent is the current price row, so each stair
                    // row's unit is copied from that row's sales unit.
                    DynamicObject unit =((DynamicObject) model.getEntryEntity("salstairprice").getParent()).getDynamicObject("unit");
                    int rowIndex = rowDataEntity.getRowIndex();
                    if(unit != null){
                        // 阶梯单位取价格明细行的销售单位
                        model.setValue("unitid", unit, rowIndex);
                    }
                    // 首行阶梯数量起始值为0
                    if(rowIndex == 0) {
                        model.setValue("stairqtystart", BigDecimal.ZERO,0);
                    }
                    // 阶梯数量起始值取上一行的截止值
                    if(rowIndex !=0){
                        // Each stair range starts where the previous one ended. Example: if row 0
                        // covers 0 to 10, a new row 1 starts at 10.
                        model.setValue("stairqtystart", model.getValue("stairqtyend",rowIndex-1),rowIndex);
                    }
                }
                model.updateCache();
                break;
            // The current row index is used as the added row, assuming the framework moves the
            // focus to the new row before this event.
            case "priceentryentity":
                DynamicObjectCollection priceEntryEntities=model.getEntryEntity("priceentryentity");
                int row = this.getModel().getEntryCurrentRowIndex("priceentryentity");
                DynamicObject priceEntryEntity =priceEntryEntities.get(row);
                if(priceEntryEntity.getBoolean(ISSTAIRPRICE)){
                    updataStairToolBarap(true);
                }else{
                    updataStairToolBarap(false);
                    // A price row without stair pricing must not keep stair rows, so the stair
                    // entry of the now-current row is cleared and its lot edit state is set.
                    this.getModel().deleteEntryData("salstairprice");
                    this.setLotEnable(Arrays.asList(rowDataEntities));
                }

                break;
            default:
                break;
        }
    }


    /**
     * [逻辑删除时触发]
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After a price row is removed, the stair toolbar follows the row that is now current, or
        // is disabled when no rows are left.
        String keyName =e.getEntryProp().getName();
        IDataModel model=this.getModel();
        switch (keyName){
            case "priceentryentity":
                DynamicObjectCollection priceentryentitys=model.getEntryEntity("priceentryentity");
                if(priceentryentitys.size()==0) {
                    updataStairToolBarap(false);
                    return;
                }else{
                    int row = this.getModel().getEntryCurrentRowIndex("priceentryentity");
                    DynamicObject priceentryentity=priceentryentitys.get(row);
                    updataStairToolBarap((Boolean) priceentryentity.get(ISSTAIRPRICE));
                }

                break;
            default:
                break;
        }
    }


    /**
     * [阶梯价格工具事件]
     */
    private void updataStairToolBarap(Boolean flag){
        // Enables or disables the four stair toolbar items together: check, add, insert and
        // delete.
        this.getView().setEnable(flag, new String[]{"staircheck", "stairaddrow", "stairinsertrow", "stairdeletrow"});
    }

    /**
     * [检查阶梯价格]
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        // Before the stair check runs, at least two stair rows are required, because a single
        // range has nothing to compare against; otherwise the click is cancelled with a tip.
        String itemKey = e.getItemKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection purStairPrices = (DynamicObjectCollection)model.getValue("salstairprice");

        switch (itemKey){
            case "staircheck":
                if(purStairPrices.size()<=1){
                    this.getView().showTipNotification(ResManager.loadKDString("\u9636\u68af\u4ef7\u683c\u5206\u5f55\u81f3\u5c11\u97002\u884c\u6570\u636e\u3002","SalePriceListPlugin_2","scmc-sm-formplugin",new Object[0]));
                    e.setCancel(true);
                    break;
                }
            default:break;
        }
    }

    /**
     * [工具栏点击触发]
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        // Handles clicks from the bar and both registered toolbars by item key.
        super.itemClick(e);
        String itemKey= e.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        switch (itemKey) {
            // 阶梯价格切换
            case "isstairprice":
                // Switching stair pricing asks for confirmation first; the answer is handled in
                // confirmCallBack under the isstairprice id.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(ISSTAIRPRICE, this);
                view.showConfirm(ResManager.loadKDString("\u5207\u6362\u4f1a\u6e05\u7a7a\u9636\u68af\u4ef7\u683c\u6570\u636e\uff0c\u662f\u5426\u786e\u8ba4\u5207\u6362\uff1f", "SalePriceListPlugin_3", "scmc-sm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNoCancel, confirmCallBackListener);
                break;
            case "staircheck":
                // The stair entry's parent is the current price row; its price floor and ceiling
                // are passed with the stair rows to SalesStairPriceHelper, which returns 0 when it
                // finds no error and otherwise a code that getDetailMsg turns into a message.
                DynamicObject priceEntryEntity = (DynamicObject)((DynamicObjectCollection)model.getValue("salstairprice")).getParent();
                BigDecimal minPrice = priceEntryEntity.getBigDecimal("pricefloor");
                BigDecimal maxPrice = priceEntryEntity.getBigDecimal("priceceiling");
                DynamicObjectCollection salesStairPrices = (DynamicObjectCollection)model.getValue("salstairprice");
                // The stair view is refreshed after the check, whatever its result.
                int checkStairPrice = SalesStairPriceHelper.getCheckStairPrice(minPrice,maxPrice,salesStairPrices);
                view.updateView("salstairprice");
                if(checkStairPrice!=0){
                    String msg = SalesStairPriceHelper.getDetailMsg(checkStairPrice);
                    view.showErrorNotification(msg);
                }else{
                    view.showSuccessNotification(ResManager.loadKDString("\u672a\u53d1\u73b0\u9519\u8bef\u3002","SalePriceListPlugin_5","scmc-sm-formplugin",new Object[0]));
                }
                break;
            // A new price row starts with the stair toolbar disabled until that row is clicked.
            case "bar_addrow":
                updataStairToolBarap(false);
                break;
            default:
                break;
        }
    }


    /**
     * [值更改时触发]
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes are handled only for bills created by hand, and not at all while STOP is set,
        // which the material and material group helpers set while they clear fields in bulk.
        String billcretype = this.getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        if ("STOP".equals(this.getPageCache().get("STOP"))) {
            return;
        }
        super.propertyChanged(e);

        String propName=e.getProperty().getName();
        ChangeData[] valueSet=e.getChangeSet();
        // Only the first change entry is read here, except in the taxrateid and price branches,
        // which loop over every changed row.
        Object newValue=valueSet[0].getNewValue();
        Object oldValue=e.getChangeSet()[0].getOldValue();
        int row = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        DynamicObjectCollection salStairPrices = (DynamicObjectCollection) model.getValue("salstairprice");
        DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();

        // Each case delegates to a helper; the unit and pricelisttype cases can return early and
        // skip the rest.
        switch (propName){
            case "applymaterial":// 适用物料
                // 暂时保存切换前的值，用于取消操作后回显
                this.getPageCache().put("applyMaterialOldValue", oldValue.toString());
                applyMaterialChange(newValue);
                break;
            case "applycustomer":
                this.getPageCache().put("applyCustomerOldValue", oldValue.toString());
                applyCustomerChange((String)oldValue,(String)newValue);
                break;
            case "istax": // 表头是否含税
                applyIsTaxChanged((Boolean)newValue);
                break;
            // 物料
            case "material":
                // 物料编码更改
                applyMaterialNoChange((DynamicObject)newValue,row,salStairPrices);
                // When a single row changes, its lot edit state is updated here; when several rows
                // are filled from the picker, closedCallBack updates them together.
                if(this.getPageCache().get(ENABLE_LOT_MANAGE) == null){
                    // 非批量选择物料时单独设置该行批号可编辑性
                    RowDataEntity rowDataEntity = new RowDataEntity(row,this.getModel().getEntryRowEntity("priceentryentity", row));
                    setLotEnable(Collections.singletonList(rowDataEntity));
                }
                // Clearing the material also clears the unit of every stair row, changed on the
                // data objects directly and then refreshed in one updateView.
                if(newValue==null){
                    DynamicObjectCollection stairPriceEntities = model.getEntryEntity("salstairprice");
                    for(DynamicObject stairPriceEntity:stairPriceEntities){
                        stairPriceEntity.set("unitid",null);
                    }
                    this.getView().updateView("salstairprice");
                }
                break;
            case "materialgroup":
                // Group mode resets the row's price fields in the same way as a material change,
                // but without looking up units or tax rates.
                applyMaterialGroupNoChange((DynamicObject)newValue,row);
                break;
            // 税率
            case "taxrateid":
                // 税率更改
                for (ChangeData data:valueSet) {
                    // Each changed row gets its numeric tax rate first, because calculatePrice
                    // reads taxrate from the model.
                    int rowIndex = data.getRowIndex();
                    changeTaxRateID(data.getNewValue(), rowIndex);
                    calculatePrice(rowIndex);
                }
            	break;
            // 不含税价格 、含税价格更改
            case "price":
            case "priceandtax":
                // Whichever price was edited, calculatePrice recomputes the other one from the
                // header istax flag, not from the field that changed.
                for (ChangeData changeData:valueSet) {
                    int rowIndex = changeData.getRowIndex();
                    calculatePrice(rowIndex);
                }
                break;
            // 销售单位更改
            case "unit":
                DynamicObject unit = dataEntity.getDynamicObject("unit");
                // Stair rows follow the sales unit: cleared when the unit is cleared, set to it
                // otherwise, with nothing to do when there are no stair rows.
                if(salStairPrices.size()==0) {
                    return;
                }else if(unit == null){
                    // 销售单位清空时同步清空阶梯单位
                    for(int i=0;i<salStairPrices.size();i++) {
                        model.setValue("unitid", null, i);
                    }
                }else{
                    for(int i=0;i<salStairPrices.size();i++) {
                        model.setValue("unitid", unit, i);
                    }
                }
                break;
            // A price list type with stair pricing turns the header isstair on; a type without it
            // leaves an isstair that is already true as it is, so this branch never switches the
            // flag off.
            case "pricelisttype":
                DynamicObject priceListType = dataEntity.getDynamicObject("pricelisttype");
                if(priceListType == null){
                    return;
                }
                if(priceListType.getBoolean("isstair")){
                    model.setValue("isstair",true);
                } else {
                    // The cast to boolean unboxes, so isstair must not be null here.
                    if((boolean)model.getValue("isstair")) {
                        return;
                    }
                    model.setValue("isstair",false);
                }
                break;
            case "isstair":
                // Header stair flag: see isStairChange for when turning it off is refused.
                isStairChange((Boolean) newValue);
                break;
            // The row stair flag passes its own field name as the confirm callback id, which
            // equals ISSTAIRPRICE in confirmCallBack.
            case ISSTAIRPRICE:

                this.isStairPriceChange((Boolean) newValue,salStairPrices,propName);
                break;
            default:break;
        }


    }


    /**
     * [更改是否阶梯价格选项时触发]
     */
    private void isStairChange(Boolean newValue) {
        // Turning the header flag on disables the stair toolbar, which is enabled again per row
        // when a stair row is chosen.
        if(newValue != null && newValue){
            updataStairToolBarap(false);
        }
        // The header flag may be turned off only when no price row uses stair pricing; if one
        // does, a tip is shown, the flag is set back to true and the toolbar is enabled.
        if(newValue != null &&!newValue){
            DynamicObjectCollection priceEntryEntities = this.getModel().getEntryEntity("priceentryentity");
            boolean isError = false;
            // Stops at the first stair row found; isstairprice is unboxed, so each row must hold a
            // value.
            for (DynamicObject priceEntryEntity : priceEntryEntities) {
                Boolean isStairPrice = (Boolean)priceEntryEntity.get(ISSTAIRPRICE);
                if (isStairPrice) {
                    isError = true;
                    break;
                }
            }
            if (isError) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6240\u6709\u884c\u5747\u4e0d\u7ef4\u62a4\u9636\u68af\u4ef7\u683c\u65f6\uff0c\u5141\u8bb8\u4fee\u6539\u4e3a\u5426\u3002", "SalePriceListPlugin_6", "scmc-sm-formplugin", new Object[0]));
                this.getModel().setValue("isstair", true);
                updataStairToolBarap(true);
                return;
            }
            updataStairToolBarap(false);
        }

    }

    /**
     * [更改启用阶梯价格选项时触发]
     */
    private void isStairPriceChange(Boolean newValue,DynamicObjectCollection salStairPrices,String propName) {
        // Turning stair pricing on ensures there is at least one stair row to edit; turning it off
        // asks before the existing stair rows are cleared.
        if(newValue != null && newValue){
            updataStairToolBarap(true);
            if(salStairPrices.size()==0){
                // Inserted at index 1; with an empty entry this gives one row, and afterAddRow
                // gives it the parent unit and a start of 0.
                this.getModel().insertEntryRow("salstairprice",1);
                this.getView().updateView("salstairprice");
            }
        }else{
            updataStairToolBarap(false);
            // With no stair rows, turning the flag off needs no confirmation.
            if(salStairPrices.size()!=0){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(propName, this);
                String confirmTip = ResManager.loadKDString("\u5207\u6362\u4f1a\u6e05\u7a7a\u9636\u68af\u4ef7\u683c\u6570\u636e\uff0c\u662f\u5426\u786e\u8ba4\u5207\u6362\uff1f","SalePriceListPlugin_3","scmc-sm-formplugin",new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    /**
     * 税率更改
     * @param newValue
     * @param rowIndex
     */
    private void changeTaxRateID(Object newValue, int rowIndex) {
        // Copies the numeric rate from the selected tax rate record; any other value, including
        // null, sets the rate to 0.
        IDataModel model = this.getModel();
        if (newValue instanceof DynamicObject) {
            DynamicObject taxRateID = (DynamicObject) newValue;
            model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", 0, rowIndex);
        }
    }

    /**
     * 物料分组更改
     * @param material
     * @param row
     */
    private void applyMaterialGroupNoChange(DynamicObject material,int row) {
        // STOP makes propertyChanged ignore the changes made by the clears below, so clearing
        // taxrateid or a price does not run calculatePrice. It is reset to null at the end, and
        // propertyChanged then compares "STOP" with the cached value, which no longer matches.
        this.getPageCache().put("STOP", "STOP");
        this.getModel().setValue("taxrate", null, row);
        this.getModel().setValue("price", null, row);
        this.getModel().setValue("unitpriceqty", null, row);
        this.getModel().setValue("pricefloor", null, row);
        this.getModel().setValue("priceceiling", null, row);
        this.getModel().setValue("taxrateid", null, row);
        this.getModel().setValue("priceandtax", null, row);
        this.getPageCache().put("STOP", null);
    }

    /**
     * 物料编码改变
     * @param material
     * @param row
     */
    private void applyMaterialNoChange(DynamicObject material,int row,DynamicObjectCollection salStairPrices) {
        // Clears every field that depends on the material under STOP, then refills the base unit,
        // sales unit, pricing quantity and default tax rate from the new material; only the
        // clearing runs when the material is null.
        this.getPageCache().put("STOP", "STOP");
        this.getModel().setValue("taxrate", null, row);
        this.getModel().setValue("auxpty", null, row);
        this.getModel().setValue("price", null, row);
        this.getModel().setValue("unitpriceqty", null, row);
        this.getModel().setValue("baseunit", null, row);
        this.getModel().setValue("pricefloor", null, row);
        this.getModel().setValue("priceceiling", null, row);
        this.getModel().setValue("lotnumber", null, row);
        this.getModel().setValue("taxrateid", null, row);
        this.getModel().setValue("priceandtax", null, row);
        this.getModel().setValue("unit", null,row);
        if (material != null) {
            DynamicObject masterMaterial = material.getDynamicObject("masterid");
            // The base unit comes from the master record; masterid is read without a null check,
            // so the material must have a master record.
            if (masterMaterial.getDynamicObject("baseunit") != null) {
                this.getModel().setValue("baseunit", masterMaterial.getDynamicObject("baseunit").getPkValue(), row);
            }

            // The sales unit is copied to the row and also to every stair row, since stair rows
            // use the unit of their price row.
            if (material.getDynamicObject("salesunit") != null) {
                this.getModel().setValue("unit", material.getDynamicObject("salesunit").getPkValue(), row);
                if(salStairPrices.size() != 0){
                    for(int i = 0; i < salStairPrices.size(); i++) {
                        this.getModel().setValue("unitid", material.getDynamicObject("salesunit").getPkValue(), i);
                    }
                }
            }
            // 将计价数量设为1
            this.getModel().setValue("unitpriceqty", 1,row);

            // 判断物料的税率是否在可用税率范围内
            String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
            taxrate_filter = taxrate_filter == null ? "" : taxrate_filter.substring(1, taxrate_filter.length() - 1);
            // split always returns at least one element, so this check passes even when nothing
            // was cached; the array then holds only an empty string, which never equals an id
            // string, so the material rate is not applied.
            String[] taxrateIds = taxrate_filter.split("_");
            if (taxrateIds.length > 0) {
                // The id compared is the tax rate's masterid, not its own id. Example: a master id
                // of 101 matches when "101" is in the cached list; then the rate value is loaded
                // from bd_taxrate and both fields are set.
                DynamicObject taxRate = (DynamicObject)material.get("masterid.taxrate");
                Long taxRateId = Long.valueOf("0");
                if (taxRate != null) {
                    taxRateId = taxRate.getLong("masterid");
                }
                if (Arrays.asList(taxrateIds).contains(taxRateId.toString())) {
                    DynamicObject taxrate =
                    BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate", new QFilter[] { new QFilter("id", "=", taxRateId) });
                    this.getModel().setValue("taxrate", taxrate.getBigDecimal("taxrate"), row);
                    this.getModel().setValue("taxrateid", taxRateId, row);
                } else {
                    // 如果物料的税率不在可用范围内，则查询适用客户的税率是否在范围内
                    String applycustomer = (String)this.getModel().getValue("applycustomer");
                    // Fallback only for applycustomer mode B, where the customer rows list
                    // individual customers.
                    if ("B".equals(applycustomer)) {
                        DynamicObjectCollection customers = this.getModel().getEntryEntity("customerentryentity");
                        // 客户税率Id集合
                        Set<Long> customerTaxRateIds = new HashSet<>();
                        for(DynamicObject customer:customers) {
                            DynamicObject c =  (DynamicObject) customer.get("customer");
                            if(c!=null){
                                Long id = (Long)c.get("taxrate.id");
                                // Ids of 0 and ids outside the allowed list are ignored; the set
                                // removes duplicates.
                                if (id != null && !Long.valueOf("0").equals(id)&& Arrays.asList(taxrateIds).contains(id.toString())) {
                                    customerTaxRateIds.add(id);
                                }
                            }
                        }
                        // 如果获取到唯一一个客户税率则将其设置为默认值
                        if(customerTaxRateIds.size() == 1){
                            // A default is taken only when all listed customers agree. Example:
                            // customers with rates 7 and 7 leave one id, which is used; rates 7
                            // and 8 leave two, so no tax rate is filled.
                            taxRateId = customerTaxRateIds.iterator().next();
                            this.getModel().setValue("taxrateid",taxRateId,row);
                            DynamicObject customerTaxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate", new QFilter[] { new QFilter("id", "=", taxRateId) });
                            this.getModel().setValue("taxrate", customerTaxrate.get("taxrate"), row);
                        }
                    }
                }
            }
        }
        // Ends the STOP period so user edits are handled again.
        this.getPageCache().put("STOP", null);
    }

    /**
     * [更改是否含税设置不含税价格、含税价格是否必填]
     * @param newValue
     */
    private void applyIsTaxChanged(Boolean newValue) {
        // Only refreshes the required flags; existing prices are not recalculated when istax
        // changes.
        setPriceMustInput(newValue);
    }

    /**
     * [设置不含税价格、含税价格是否必填]
     */
    private void setPriceMustInput(Boolean istax) {
        // With istax, the price including tax is required and the price without tax is optional;
        // otherwise the reverse. istax is unboxed, so it must not be null.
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
     * [设置适用物料及物料分组字段是否必填显示]
     * @param newValue
     */
    private void applyMaterialChange(Object newValue) {
        // 清空分录数据
        DynamicObjectCollection priceEntry = this.getModel().getEntryEntity("priceentryentity");
        // With existing price rows, the switch waits for confirmation, because confirming clears
        // them; with none, the layout switches at once and a blank row is added.
        if (priceEntry != null && priceEntry.size() > 0) {
            ConfirmCallBackListener confirmCallBack =
                new ConfirmCallBackListener(SWITCHAPPLYMATERIA, this);
            getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u9002\u7528\u7269\u6599\u65b9\u5f0f\u540e\uff0c\u4ef7\u683c\u660e\u7ec6\u6570\u636e\u5c06\u88ab\u6e05\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\u4fee\u6539\uff1f",
                    "SalePriceListPlugin_7", "scmc-sm-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, confirmCallBack);
        } else {
            // The model already holds the new value at this point; only the layout and a fresh row
            // are added.
            setMaterialVisible((String)newValue);
            this.getModel().createNewEntryRow("priceentryentity");
        }
    }

    /**
     * [设置适用客户及客户分组字段显示及是否必填]
     * @param newValue
     */
    private void applyCustomerChange(String oldValue,String newValue) {
        // 清空客户分录数据
        DynamicObjectCollection customerEntry =
            this.getModel().getEntryEntity("customerentryentity");
        // Same pattern as applyMaterialChange for the customer entry; oldValue is not used here,
        // because the old value is already in the page cache.
        if (customerEntry != null && customerEntry.size() > 0) {
            ConfirmCallBackListener confirmCallBack =
                    new ConfirmCallBackListener(SWITCHAPPLYCUSTOMER, this);
            getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u9002\u7528\u5ba2\u6237\u65b9\u5f0f\u540e\uff0c\u5ba2\u6237\u660e\u7ec6\u6570\u636e\u5c06\u88ab\u6e05\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\u4fee\u6539\uff1f",
                    "SalePriceListPlugin_8", "scmc-sm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBack);
        } else {
            setCustomerVisible(newValue);
            this.getModel().createNewEntryRow("customerentryentity");
        }
    }



    /**
     *
     * [弹窗选择后触发]
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Handles the answer of each confirm dialog, matched by callback id.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();

        switch (key) {
            case SWITCHAPPLYMATERIA:
                // The model already holds the new mode; it is read back here and applied only if
                // the user confirms.
                String newValue = getModel().getValue("applymaterial").toString();
                // 确认切换--->显示设置
                if ("Yes".equals(evt.getResultValue())) {
                    setMaterialVisible(newValue);
                    // 删除物料分录数据
                    this.getModel().deleteEntryData("priceentryentity");
                    this.getModel().deleteEntryData("salstairprice");
                    // 添加一行物料分录
                    getModel().createNewEntryRow("priceentryentity");
                } else {
                    // 获取当前切换前的值
                    String value = this.getPageCache().get("applyMaterialOldValue");
                    // On any answer other than Yes, the old value is restored by writing the data
                    // entity directly rather than through setValue, followed by a view refresh.
                    getModel().getDataEntity().set("applymaterial",value);
                    this.getView().updateView("applymaterial");
                }
                break;
            case SWITCHAPPLYCUSTOMER:
                // Confirming clears all customer rows and adds one blank row for the new mode;
                // otherwise the old mode is restored from the page cache.
                String cusNewValue = this.getModel().getValue("applycustomer").toString();
                if ("Yes".equals(evt.getResultValue())) {
                    setCustomerVisible(cusNewValue);
                    this.getModel().deleteEntryData("customerentryentity");
                    // 添加一行客户明细
                    this.getModel().createNewEntryRow("customerentryentity");
                }else {
                    // 获取当前切换前的值
                    String value = this.getPageCache().get("applyCustomerOldValue");
                    getModel().getDataEntity().set("applycustomer",value);
                    this.getView().updateView("applycustomer");
                }
                break;
            case ISSTAIRPRICE:
                // Yes turns the row flag off and deletes all stair rows; any other answer,
                // including Cancel from the YesNoCancel dialog, sets the flag back to true.
                if(evt.getResult()==MessageBoxResult.Yes) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                    this.getModel().setValue(ISSTAIRPRICE, false);
                    this.getModel().deleteEntryData("salstairprice");
                }else{
                    this.getModel().setValue(ISSTAIRPRICE, true);
                }
                break;
            default:break;
        }
    }


    /**
     * [弹窗关闭事件]
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the changematerial picker only when it returns data; closing it without a
        // selection changes nothing.
        super.closedCallBack(closedCallBackEvent);
        Object result = closedCallBackEvent.getReturnData();
        if(result != null && "changematerial".equals(closedCallBackEvent.getActionId())) {
            // Set before the material rows are changed so that propertyChanged skips the per-row
            // lot update; removed at the end of this block.
            this.getPageCache().put(ENABLE_LOT_MANAGE, "1");
            ListSelectedRowCollection rowColl = (ListSelectedRowCollection)result;
            AbstractGrid entry = this.getControl("priceentryentity");
            // The picker's rows fill the grid from the focus row downward. Example: three
            // materials picked with focus on row 2 fill rows 2, 3 and 4.
            int foucsRow = entry.getEntryState().getFocusRow();
            ListSelectedRow selectRow = rowColl.get(0);
            // The first selection replaces the material in the focus row itself.
            this.getModel().setValue("material", selectRow.getPrimaryKeyValue(), foucsRow);
            if (rowColl.size() > 1) {
                // 根据分录服务端过滤排序参数决定插入空行的方式
                Boolean entryCorssPage = (Boolean) SystemParamServiceHelper.getBillParameter("sm_salepricelist", "bosentryserverfiltersort");
                // The bill parameter bosentryserverfiltersort picks the insert method:
                // appendEntryRow when it is true, otherwise a batch insert of empty rows right
                // after the focus row. It is unboxed, so the parameter must be present.
                if(entryCorssPage){
                    this.getModel().appendEntryRow("priceentryentity",foucsRow,rowColl.size() - 1);
                }else{
                    EntryProp entryProp = (EntryProp)this.getModel().getProperty("priceentryentity");
                    DynamicObjectCollection addNews = new DynamicObjectCollection();
                    for (int i = 1; i < rowColl.size(); i++) {
                        DynamicObject newInsertObj = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                        addNews.add(newInsertObj);
                    }
                    this.getModel().batchInsertEntryRow(entryProp, foucsRow + 1, addNews);
                }

                // Each further material is set in the row just created for it, which triggers
                // applyMaterialNoChange for that row.
                for (int i = 1; i < rowColl.size(); i++) {
                    selectRow = rowColl.get(i);
                    this.getModel().setValue("material", selectRow.getPrimaryKeyValue(), foucsRow + i);
                }
            }
            // All filled rows, the focus row included, get their lot edit state in one batch so
            // the lot lookup can run once.
            List<RowDataEntity> rows = new ArrayList<RowDataEntity>(rowColl.size());
            for (int i = 0; i < rowColl.size(); i++) {
                RowDataEntity rowDataEntity = new RowDataEntity(foucsRow + i, this.getModel().getEntryRowEntity("priceentryentity", foucsRow + i));
                rows.add(rowDataEntity);
            }
            this.setLotEnable(rows);
            this.getPageCache().remove(ENABLE_LOT_MANAGE);
        }
    }


    /**
     * [适用物料发生更改，设置控件显示或隐藏]
     */
    private void setMaterialVisible(String newValue) {
        // Mode A (by material) shows and requires the material and unit columns and hides the
        // group columns; mode B (by material group) does the reverse and also hides the base unit
        // and pricing quantity. Any other value changes nothing.
        BasedataEdit materialControl = this.getView().getControl("material");
        BasedataEdit materialGroupControl = this.getView().getControl("materialgroup");
        BasedataEdit unitControl = this.getView().getControl("unit");
        // 按物料价格
        if (newValue != null && "A".equals(newValue)) {
            materialControl.setMustInput(true);
            unitControl.setMustInput(true);
            materialGroupControl.setMustInput(false);
            // 隐藏物料分组
            getView().setVisible(Boolean.FALSE, new String[] { "materialgroup" });
            getView().setVisible(Boolean.FALSE, new String[] { "materialgroupname" });
            // 显示物料
            getView().setVisible(Boolean.TRUE, new String[] { "material" });
            getView().setVisible(Boolean.TRUE, new String[] { "materialname" });
            getView().setVisible(Boolean.TRUE, new String[] { "model" });
            getView().setVisible(Boolean.TRUE, new String[] { "auxpty" });
            getView().setVisible(Boolean.TRUE, new String[] { "lotnumber" });
            getView().setVisible(Boolean.TRUE, new String[] { "unit" });
            getView().setVisible(Boolean.TRUE, new String[] { "qtyfrom" });
            getView().setVisible(Boolean.TRUE, new String[] { "qtyto" });
            getView().setVisible(Boolean.TRUE, new String[] { "unitpriceqty" });
        }
        // 按物料分组价格
        if (newValue != null && "B".equals(newValue)) {
            materialGroupControl.setMustInput(true);
            unitControl.setMustInput(false);
            materialControl.setMustInput(false);
            // 隐藏物料及字段
            getView().setVisible(Boolean.FALSE, new String[] {"material"});
            getView().setVisible(Boolean.FALSE, new String[] {"materialname"});
            getView().setVisible(Boolean.FALSE, new String[] {"model"});
            getView().setVisible(Boolean.FALSE, new String[] {"auxpty"});
            getView().setVisible(Boolean.FALSE, new String[] {"lotnumber"});
            getView().setVisible(Boolean.FALSE, new String[] {"unit"});
            getView().setVisible(Boolean.FALSE, new String[] {"qtyfrom"});
            getView().setVisible(Boolean.FALSE, new String[] {"qtyto"});
            getView().setVisible(Boolean.FALSE, new String[] {"baseunit"});
            // 显示物料分组
            getView().setVisible(Boolean.TRUE, new String[] {"materialgroup"});
            getView().setVisible(Boolean.TRUE, new String[] {"materialgroupname"});
            // 按物料分组时计价数量不维护
            getView().setVisible(Boolean.FALSE, new String[] {"unitpriceqty"});
        }

    }


    /**
     * [适用客户发生更改，设置控件显示或隐藏]
     */
    private void setCustomerVisible(String newValue) {
        // Mode B shows single customer columns and mode C shows customer group columns; both show
        // the customer entry. Other values change nothing.
        if (newValue != null && "B".equals(newValue)) {
            getView().setVisible(Boolean.TRUE, new String[] {"cus_entry"});
            getView().setVisible(Boolean.TRUE, new String[] {"customer"});
            getView().setVisible(Boolean.TRUE, new String[] {"customername"});
            getView().setVisible(Boolean.FALSE, new String[] {"customergroup"});
            getView().setVisible(Boolean.FALSE, new String[] {"customergroupname"});
        }
        if (newValue != null && "C".equals(newValue)) {
            getView().setVisible(Boolean.FALSE, new String[] {"customer"});
            getView().setVisible(Boolean.FALSE, new String[] {"customername"});
            getView().setVisible(Boolean.TRUE, new String[] {"customergroup"});
            getView().setVisible(Boolean.TRUE, new String[] {"customergroupname"});
            getView().setVisible(Boolean.TRUE, new String[] {"cus_entry"});
        }
    }

    /**
     * 计算不含税价格和含税价格
     * 根据rowIndex 取
     * 不含税价格
     * 含税价格
     * 税率
     * @param rowIndex
     */
    private void calculatePrice(int rowIndex) {
        // Recomputes one price of the row from the other using the row tax rate, in the direction
        // set by the header istax flag. Nothing is computed when the tax rate is null.
        int precision =10;
        BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
        BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
        BigDecimal taxRate = (BigDecimal)this.getModel().getValue("taxrate", rowIndex);
        if (taxRate == null) {
            return;
        }
        // The rate is stored as a percentage; dividing by 100 always terminates, so no scale is
        // needed. Example: 13 becomes 0.13.
        taxRate = taxRate.divide(BigDecimalUtil.HUNDRED);

        Boolean istax = (Boolean)this.getModel().getValue("istax");
        if(istax){
            if (priceAndTax != null) {
                //当输入【含税价格】时，系统计算【不含税价格】=【含税价格】/（1+【税率】），
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), precision, BigDecimal.ROUND_HALF_UP);
                // The division uses a scale of 10 with half-up rounding. Example: 113 with a rate
                // of 13 gives 113 / 1.13 = 100.0000000000.
                this.getModel().setValue("price", price, rowIndex);
            }
        }else{
            if (price != null) {
                //当输入【不含税价格】时，系统计算【含税价格】=【不含税价格】*（1+【税率】）
                priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                // Multiplication needs no rounding. Example: 100 with a rate of 13 gives 100 ×
                // 1.13 = 113.00.
                this.getModel().setValue("priceandtax", priceAndTax, rowIndex);
            }
        }
    }



    /**
     * [根据创建时间查询可用税率]
     */
    private void queryTaxrate() {

        // The allowed tax rates depend on the bill's creation time and are returned by
        // PriceTplHelper as id strings.
        Date bizTime = (Date)this.getModel().getValue("createtime");

        List<String> taxratelist = PriceTplHelper.getTaxRateFilter(bizTime);
        if (taxratelist.size() > 0) {


            // The ids are joined with "_" and stored as JSON; the readers strip the wrapping
            // characters and split on "_" again. When the list is empty, nothing is written, and
            // the tax rate F7 then shows no rows unless an earlier value is still cached.
            this.getPageCache().put(TAXRATE_FILTER, SerializationUtils.toJsonString(String.join("_", taxratelist)));

        }
    }

    /**
     * [设置启用物料批号]
     * @param priceRows
     */
    private void setLotEnable(List<RowDataEntity> priceRows) {
        // Decides per row whether lot number can be edited, from whether the material has lot
        // management in the sales org's inventory orgs. Nothing happens with no rows or no sales
        // org.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(priceRows.size() == 0 || org == null) {
            return;
        }
        // 缓存物料和销售组织组合对应的批号启用标识
        Map<String, Boolean> lotCache = new HashMap<>();
        // The JSON map kept from earlier calls is reused, so materials looked up before do not
        // cause another query.
        String lotCacheStr = this.getPageCache().get(ENABLE_LOT);
        if(StringUtils.isNotEmpty(lotCacheStr)) {
            lotCache = SerializationUtils.fromJsonString(lotCacheStr, Map.class);
        }
        // 保存缓存中不存在的物料主数据id
        Set<Long> materialSets = new HashSet<>();
        // First pass: collect master ids of materials without a cached flag; rows whose material
        // has no master record only produce a tip that names the row's seq.
        for (RowDataEntity row : priceRows) {
            DynamicObject entryInfo = row.getDataEntity();
            if(entryInfo.getDynamicObject("material") != null) {
                // 获取行物料信息
                DynamicObject material = entryInfo.getDynamicObject("material").getDynamicObject("masterid");
                if (material != null) {
                    Long materialID = (Long) material.getPkValue();
                    // 判断是否存在组合key，不存在则需要进行查询批号标识
                    if(!lotCache.containsKey(getLotCacheKey(materialID, org.getPkValue()))){
                        materialSets.add(materialID);
                    }
                }else{
                    // 物料主数据不存在时提示
                    int seq = entryInfo.getInt("seq");
                    String message = String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u7269\u6599\u4e3b\u6570\u636e\u4e0d\u5b58\u5728\uff0c\u8bf7\u786e\u8ba4\u6570\u636e\u5b8c\u6574\u6027\u3002", "SalePriceListPlugin_9", "scmc-sm-formplugin", new Object[0]), seq);
                    this.getView().showTipNotification(message);
                }
            }
        }
        // 根据缺失组合key查询批号标识
        if(materialSets.size() > 0) {
            // The inventory orgs searched are those that OrgUnitServiceHelper.getAllToOrg returns
            // for the sales org, plus the sales org itself.
            List<Long> invOrgs = OrgUnitServiceHelper.getAllToOrg("03", "05", (Long) org.getPkValue());
            invOrgs.add((Long) org.getPkValue());
            this.getLotCache(materialSets, invOrgs, lotCache);
        }
        // Second pass: lot number is disabled only when the cached flag is explicitly false or the
        // row has no material; it is enabled when the flag is true or missing.
        for (RowDataEntity row : priceRows) {
            int rowIndex = row.getRowIndex();
            DynamicObject entryInfo = row.getDataEntity();
            if(entryInfo.getDynamicObject("material") != null) {
                // 获取行物料信息,销售组织信息
                DynamicObject material = entryInfo.getDynamicObject("material").getDynamicObject("masterid");
                if (material != null && org != null) {
                    Boolean enablelot = lotCache.get(getLotCacheKey(material.getPkValue(), org.getPkValue()));
                    if (enablelot != null && enablelot == false) {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"lotnumber"});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"lotnumber"});
                    }
                }
            }else{
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"lotnumber"});
            }
        }
        // The updated map is written back so the next call, such as a single row change, reuses
        // the results.
        this.getPageCache().put(ENABLE_LOT, SerializationUtils.toJsonString(lotCache));
    }

    /**
     * Builds the cache key as master material id, a hyphen, then sales org id; for example 1001
     * and 200 give "1001-200".
     */
    private String getLotCacheKey(Object materialID, Object salOrgID) {
        return new StringBuilder(String.valueOf(materialID)).append("-")
            .append(new StringBuilder(String.valueOf(salOrgID))).toString();
    }

    /**
     * Loads audited, enabled inventory records of the given materials in the given orgs and
     * records in lotCache, under the sales org key, whether any of them has lot management on.
     */
    private void getLotCache(Set<Long> materialSets, List<Long> invOrgs, Map<String,Boolean> lotCache) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter materialFilter = new QFilter("masterid.id", "in", materialSets);
        QFilter orgFilter = new QFilter("org.id", "in", invOrgs);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // Only enablelot and masterid are loaded; several records of one material across orgs all
        // lead to the same master id.
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "enablelot,masterid", new QFilter[]{orgFilter, materialFilter,statusFilter, enableFilter});
        Set<Long> materialIDs = new HashSet<>();
        Set<Map.Entry<Object, DynamicObject>> entrySet = result.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entrySet) {
            DynamicObject materialInvInfo = entry.getValue();
            Boolean enableLot = materialInvInfo.getBoolean("enablelot");
            // A material counts as lot managed if at least one of its inventory records in these
            // orgs has enablelot set.
            if(enableLot) {
                materialIDs.add((Long)materialInvInfo.getDynamicObject("masterid").getPkValue());
            }
        }
        // Every requested material is first set to false, so materials without any matching record
        // are cached as not lot managed and are not queried again.
        materialSets.forEach(m->{
            String cacheKey = getLotCacheKey(m, org.getPkValue());
            lotCache.put(cacheKey, Boolean.FALSE);
        });
        // Written after the false defaults, so a material with any lot managed record ends up
        // true.
        materialIDs.forEach(m->{
            String cacheKey = getLotCacheKey(m, org.getPkValue());
            lotCache.put(cacheKey, Boolean.TRUE);
        });
    }
}
