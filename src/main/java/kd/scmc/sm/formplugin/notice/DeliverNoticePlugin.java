/*
 * Drives the entry form of a delivery notice bill: it narrows the lookup lists of header and row
 * fields, fills in defaults when a bill or row is created, and keeps dependent fields consistent
 * as values change. Field edits arrive in propertyChanged, which clears or recomputes related
 * fields such as the delivery quantity bounds, the owner and owner type, and the lot enable state.
 * When KitSalesHelper reports kit sale mode for the page, kit child rows are tied to their parent
 * row through a shared kitpid value. In that mode children copy the parent's delivery defaults,
 * have some columns locked, and get quantities derived from the parent's base quantity. Whether
 * the bill's rows were pulled from a source bill is worked out once and kept in the page cache
 * under the key isdraw.
 */
package kd.scmc.sm.formplugin.notice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.BaseDataHelper;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.IMServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PriceListF7Helper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.enums.EnableStatusEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * The plugin holds no fields of its own apart from one constant. Anything it must keep across
 * events lives in the model or is read through the page cache: the kit sale check, the isdraw
 * flag, and the listener stop flags.
 */
public class DeliverNoticePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridBindDataListener {

    /**
     * Single space used as the empty value when filtering materials by kittransfermodel. Kit
     * parent rows must pick a transfer model other than it, while standard and child rows must
     * pick exactly it.
     */
    private static final String BLANK = " ";

    /**
     *
     * 重写registerListener方法，为需要的字段注册处理控件值变化事件
     * @param e
     *
     */
    @Override
    public void registerListener(EventObject e)
    {
        // Each lookup control is null-checked, so a control missing from the layout is skipped
        // instead of failing. Every control found gets this plugin as its before-F7 listener,
        // which is why all their list filters are built in beforeF7Select.
        super.registerListener(e);
        BasedataEdit settleOrgEdit = this.getView().getControl("entrysettleorg");
        if (settleOrgEdit != null) {
            settleOrgEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouseEdit = this.getView().getControl("warehouse");
        if (warehouseEdit != null) {
            warehouseEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit ownerEdit = this.getView().getControl("owner");
        if(ownerEdit != null) {
            ownerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialEdit = this.getView().getControl("material");
        if(materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit invgroupEdit = this.getView().getControl("invgroup");
        if(invgroupEdit != null) {
            invgroupEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit deliveroperatorEdit = this.getView().getControl("deliveroperator");
        if(deliveroperatorEdit != null) {
            deliveroperatorEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit customer = this.getView().getControl("customer");
        if(customer != null) {
            customer.addBeforeF7SelectListener(this);
        }
        BasedataEdit reccustomer = this.getView().getControl("reccustomer");
        if(reccustomer != null) {
            reccustomer.addBeforeF7SelectListener(this);
        }
        BasedataEdit deliverdept = this.getView().getControl("deliverdept");
        if(deliverdept != null) {
            deliverdept.addBeforeF7SelectListener(this);
        }
        BasedataEdit deliverorg = this.getView().getControl("deliverorg");
        if(deliverorg != null) {
            deliverorg.addBeforeF7SelectListener(this);
        }
        // The entry grid also gets a data bind listener so entryGridBindData can apply kit column
        // states when rows are bound; beforeBindData registers the same listener again.
        EntryGrid entry = this.getControl("billentry");
        if(entry != null){
            entry.addDataBindListener(this);
        }
        // 价目表
        BasedataEdit priceList = this.getView().getControl("pricelist");
        if (priceList != null) {
            priceList.addBeforeF7SelectListener(this);
        }
        // 检验组织
        BasedataEdit inspectOrgEdit = this.getView().getControl("inspectorg");
        if (inspectOrgEdit != null) {
            inspectOrgEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 数据绑定至界面之前的处理
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The panels are toggled before binding, so the form opens with the add or change variant
        // that matches whether deliverorg already has a value.
        try(TraceSpan ts = Tracer.create("DeliverNoticePlugin", "beforeBindData")){
            //控制组织面板状态
            setUIDeliverOrgStatus();
            EntryGrid entryGrid = this.getView().getControl("billentry");
            if (entryGrid != null) {
                entryGrid.addDataBindListener(this);
            }
        }
    }

    /**
     * 数据绑定至界面之后的处理
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try(TraceSpan ts = Tracer.create("DeliverNoticePlugin", "afterBindData")){
            // Owner type editability depends on the header business type, so it is applied once
            // data is bound; the addrow control is then forced visible.
            setOwnerTypeEnable();
        }
        this.getView().setVisible(true, "addrow");
    }

    public void entryGridBindData(EntryGridBindDataEvent e) {
        try(TraceSpan ts = Tracer.create("DeliverNoticePlugin", "entryGridBindData")){
            // Applies only in kit sale mode. Each bound row goes through setKitColumnEnables,
            // which changes kit child rows and leaves every other row untouched.
            if (KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())){
                setKitColumnEnables(e.getRows());
            }
        }
    }

    /**
     * 操作执行之前，在界面操作事件响应后，执行操作事件之前（执行操作事件的方法类），校验服务、执行插件类之前。
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Outside kit sale mode there is nothing to check, so the method returns before any
        // tracing or copy validation.
        if(!KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())){
            return;
        }
        try(TraceSpan ts = Tracer.create("DeliverNoticePlugin", "beforeDoOperation: " + args.getSource())){
            if (args.getSource() instanceof FormOperate) {
                FormOperate formOperate = (FormOperate) args.getSource();
                String opKey = formOperate.getOperateKey();
                if ("copy".equals(opKey)) {
                    // For the copy operation every row is scanned. The first row whose producttype
                    // is not the standard value cancels the whole operation and shows one tip, and
                    // the loop then stops. A bill whose rows are all standard, or that has no
                    // rows, is copied normally.
                    DynamicObject currRowData = getModel().getDataEntity(true);
                    DynamicObjectCollection entry = currRowData.getDynamicObjectCollection("billentry");
                    if (entry != null && entry.size() > 0) {
                        for (DynamicObject entryInfo : entry) {
                            String productType = entryInfo.getString("producttype");
                            if (ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                                continue;
                            }

                            //物料的产品类型不是普通的时候,不允许整单复制
                            args.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("物料明细中存在套件物料，不允许整单复制。", "DeliverNoticeListPlugin_1", "scmc-sm-formplugin", new Object[0]));

                            break;
                        }
                    }
                }
            }
        }
        super.beforeDoOperation(args);
    }

    /**
     * F7选择前设置过滤条件
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each lookup gets filters built from the current header values. When a header field it
        // requires is empty, the lookup is cancelled with a tip instead of being filtered.
        try(TraceSpan ts = Tracer.create("DeliverNoticePlugin", "beforeF7Select: " + e.getProperty().getName())){
            String fieldKey = e.getProperty().getName();
            IDataModel bill = this.getModel();
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

            // Row-level lookups work on the current row of billentry; the producttype and
            // ownertype checks below read this row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject deliverOrg = (DynamicObject) bill.getValue("deliverorg");
            DynamicObject bizType  = (DynamicObject) this.getModel().getValue("biztype");

            //不执行过滤放到后面
            switch (fieldKey) {
                case "material":
                case "dept":
                case "operator":
                case "customer":
                case "entrysettleorg":
                case "owner":
                case "project":
                case "taxrateid":
                    // For the listed keys the page cache can switch this handler off; when it
                    // reports stopped, the method returns and no filter is set. The first switch
                    // has no break, so every listed key goes through the same check, and all other
                    // keys skip it.
                    boolean stopListener = PluginConnectControllHelper.isStopListener(this.getPageCache(), "beforeF7Select");
                    if (stopListener) {
                        return;
                    }
            }

            switch (fieldKey) {
                case "warehouse":
                    if(deliverOrg == null){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // The warehouse list is limited to the ids the inventory service returns for
                    // the delivery organization's number.
                    Long[] allWhs = (Long[]) IMServiceHelper.invokeBizService("InvService", "getAllWarehouseIDs", new Object[]{deliverOrg.getString("number")});//获取发货组织下的所有仓库
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
                    break;
                case "material":
                    // 业务类型业务域为6时, 物料过滤启用VMI为是
                    if (bizType != null && "6".equals(bizType.getString("domain"))) {
                        QFilter q1 = new QFilter("masterid.enablevmi", "=", Boolean.TRUE);
                        showParameter.getListFilterParameter().setFilter(q1);
                    }

                    // In kit sale mode the material list depends on the current row's product
                    // type. A kit parent row may only pick materials that have a transfer model,
                    // and standard or child rows only materials without one. Any other product
                    // type adds no kit filter.
                    if (KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())) {
                        String productType = (String) this.getModel().getValue("producttype", rowIndex);
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            //（当行）套件物料：产品类型 = 套件父件，过滤套件转化 != 空、
                            QFilter suiteFilter = new QFilter("kittransfermodel", "!=", BLANK);
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType) || ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                            //（当行）套件物料：产品类型 IN（普通物料、套件子件），过滤套件转化 = 空
                            QFilter suiteFilter = new QFilter("kittransfermodel", "=", BLANK);
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        }
                    }
                    break;
                case "owner":
                    // Owner choices depend on the row's owner type. For an organization owner, the
                    // accounting organizations in range of the delivery organization are offered.
                    // If that range is null or empty, every organization flagged as accounting is
                    // offered instead.
                    if(OwnerTypeEnum.ORG.getValue().equals(bill.getValue("ownertype", rowIndex))) {
                        if(deliverOrg == null){
                            this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            break;
                        }

                        List<Long> ownerArray = SalesOrgHelper.getAccountOrgRange((Long) deliverOrg.getPkValue());
                        if (ownerArray == null || ownerArray.size() == 0) {
                            QFilter ownerFilter = new QFilter("fisaccounting", "=", Boolean.TRUE);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        } else {
                            QFilter ownerFilter = new QFilter("id", "in", ownerArray);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        }
                    } else if (OwnerTypeEnum.SUPPLIER.getValue().equals(bill.getValue("ownertype", rowIndex))) {
                        // 供应商启用VMI = 是 and  使用状态 = 可用（字段） and 禁用状态 = 否 and 我方供应商 = 是 and 该销售组织下有履行关系的供应商
                        QFilter q1 = new QFilter("enablevmi", "=", Boolean.TRUE);
                        QFilter q2 = new QFilter("status", "=", "C");
                        QFilter q3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                        QFilter q4 = new QFilter("supplier_status.number", "=", "ZCGYS");
                        QFilter q5 = BaseDataHelper.getBaseDataFilterByOrg(OwnerTypeEnum.SUPPLIER.getValue(), (Long) org.getPkValue(), false);
                        // setQFilters passes exactly these five supplier conditions as the
                        // lookup's filter list, whereas the customer, material, dept and
                        // reccustomer branches append to the existing list.
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(q1, q2, q3, q4, q5));
                    }
                    break;
                //库存组
                case "invgroup":
                    if(deliverOrg == null){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Inventory-type operator groups visible to the delivery organization are
                    // loaded from cache, and the keys of the returned map are used as their ids.
                    // Those ids become the only allowed invgroup values. No enable condition is
                    // added here, unlike in the deliveroperator branch.
                    QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long)deliverOrg.getPkValue());
                    QFilter qFilter02 = new QFilter("operatorgrouptype", "=",OperatorGrpTypeEnum.INVENTORYGRP.getValue());
                    Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]{qFilter01,qFilter02});
                    List<Long> operatorGrps = new ArrayList<>(map.size());
                    map.forEach((key, value) -> operatorGrps.add((Long) key));
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", operatorGrps));
                    break;
                //发货员
                case "deliveroperator":
                    if(deliverOrg == null){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Works in two steps. It first finds the enabled inventory-type groups of the
                    // delivery organization, then the operators whose operatorgrpid is one of
                    // those group ids, and those operator ids form the filter.
                    QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long)deliverOrg.getPkValue());
                    QFilter qFilter2 = new QFilter("operatorgrouptype", "=",OperatorGrpTypeEnum.INVENTORYGRP.getValue());
                    QFilter qFilter3 = new QFilter("enable","=", EnableStatusEnum.ENABLE.getValue());
                    Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]{qFilter1,qFilter2,qFilter3});
                    QFilter qFilter11 = new QFilter("operatorgrpid","in", maps.keySet());
                    Map<Object,DynamicObject> mapOperators = BusinessDataServiceHelper.loadFromCache("bd_operator",new QFilter[]{qFilter11});
                    List<Long> operators = new ArrayList<>(mapOperators.size());
                    mapOperators.forEach((key, value) -> operators.add((Long) key));
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", operators));
                    break;
                //订货客户
                case "customer":
                    // Only customers whose bizfunction contains the character 1 are offered. When
                    // the business type number is 230, the filter is AND-ed with a consignment
                    // requirement.
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                    QFilter customerFilter = bizfunction;
                    if (bizType != null && "230".equals(bizType.getString("number"))) {
                        QFilter consignment = new QFilter("consignment", "=", Boolean.TRUE);
                        customerFilter = customerFilter.and(consignment);
                    }
                    showParameter.getListFilterParameter().getQFilters().add(customerFilter);
                    break;
                //收货客户
                case "reccustomer":
                    //收发货阻塞=0
                    QFilter blockedshipment =new QFilter("blockedshipment","=","0");
                    showParameter.getListFilterParameter().getQFilters().add(blockedshipment);
                    break;
                //发货组织
                case "deliverorg":
                    // The delivery organization lookup only requires a sales organization to be
                    // set and adds no filter of its own.
                    if(org == null){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "DeliverNoticePlugin_3", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                //发货部门
                case "deliverdept":
                    if(deliverOrg == null){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Department ids come from OrgHelper.getAllToOrg for the delivery
                    // organization. When the header operator has a user, that user's main
                    // organization is appended, so it is selectable as well.
                    List<Long> deliverDeptIDs = OrgHelper.getAllToOrg("15", "01", (Long) deliverOrg.getPkValue(), true);

                    //如果单据头发货员不为空,加发货员部门在过滤条件里面
                    DynamicObject deliverOperator = (DynamicObject) this.getModel().getValue("deliveroperator");
                    if(deliverOperator != null){
                        DynamicObject user = deliverOperator.getDynamicObject("operatorid");
                        if(user != null){
                            Long userID = (Long) user.getPkValue();
                            Long deptID = UserServiceHelper.getUserMainOrgId(userID);
                            deliverDeptIDs.add(deptID);
                        }
                    }
                    QFilter deliverDeptFilter = new QFilter("id", "in", deliverDeptIDs);
                    showParameter.getListFilterParameter().getQFilters().add(deliverDeptFilter);
                    break;
                case "inspectorg":
                    // The inspection organization lookup is blocked only when no delivery
                    // organization is set; otherwise no filter is added.
                    if (deliverOrg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "DeliverNoticePlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                case "pricelist":
                    DynamicObject customer =  (DynamicObject)this.getModel().getValue("customer");
                    if (customer==null){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择订货客户。", "DeliverNoticePlugin_6", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Once a customer is present, the price list filter is built by
                    // PriceListF7Helper from the whole bill entity.
                    showParameter.getListFilterParameter().setFilter(PriceListF7Helper.getPriceListFilter(this.getModel().getDataEntity(true)));
                    break;
                default:
            }
        }
    }

    /**
     * 新建单据后响应.
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters. Header defaults for operator, department and inventory group come
        // first. Each existing row then receives the delivery organization and owner, and
        // setOwnerTypeDefault finally sets ownertype on every row again from the business type.
        try(TraceSpan ts = Tracer.create("DeliverNoticePlugin", "afterCreateNewData")){
            this.initDeliverOrgDefaultValue();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            //单据体赋值默认值
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for(int i = 0;i < entryRowCount;i++){
                //发货组织
                initNewDataEntry(i,org);
            }
            setOwnerTypeDefault();
        }
    }

    /**
     * 复制单据后响应
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        try(TraceSpan ts = Tracer.create("DeliverNoticePlugin", "afterCopyData")){
            // A copied bill keeps its order quantities, but the invqty and invbaseqty of every row
            // are reset to zero.
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for(int i = 0;i < entryRowCount;i++){
                this.getModel().setValue("invqty", BigDecimal.ZERO,i);
                this.getModel().setValue("invbaseqty", BigDecimal.ZERO,i);
            }
        }
    }

    /**
     * 添加行后响应
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only rows added to billentry are initialized; rows added to any other entry pass through
        // unchanged. The row indexes are collected so the kit steps below run on the same rows.
        String entryName = e.getEntryProp().getName();
        try(TraceSpan ts = Tracer.create("DeliverNoticePlugin", "afterAddRow: " + entryName)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if ("billentry".equals(entryName)) {
                List<Integer> rowIndexList = new ArrayList<Integer>(8);
                for(RowDataEntity rowDataEntity:rowDataEntities){
                    int rowIndex = rowDataEntity.getRowIndex();
                    rowIndexList.add(rowIndex);
                    initNewDataEntry(rowIndex,org);
                }

                // In kit mode the new rows first get their column states. Rows that are kit
                // children then copy the parent's four delivery defaults.
                if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                    // 新增套件物料行时，置套件列表达式值
                    setKitColumnEnable(rowIndexList);
                    setKitDeliverColumnDefault(rowIndexList);
                }
            }
        }
    }

    /**
     * 字段值改变响应事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The row count is read before the switch; the delivery organization branch walks every
        // row up to this count.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        try(TraceSpan ts = Tracer.create("DeliverNoticePlugin", "propertyChanged: " + e.getProperty().getName())){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Only the first change entry decides whether any handling runs. For batch changes the
            // later entries are handled in the loops below, and some of those loops check
            // isRealChanged again for each entry.
            if (CommonUtils.isRealChanged(changeSet[0])) {
                switch (fieldKey) {
                    //发货组织
                    case "deliverorg":
                        Object newValue= changeSet[0].getNewValue();
                        //重新锁批号
                        List<RowDataEntity> rows = new ArrayList<>(entryRowCount);
                        DynamicObject deliverorg = (DynamicObject)changeSet[0].getNewValue();
                        //库存组、发货员
                        this.getModel().setValue("invgroup",null);
                        this.getModel().setValue("deliveroperator",null);
                        for(int i = 0;i < entryRowCount ; i++){
                            // For each row the inspection organization is cleared only when the
                            // delivery organization itself was cleared. The row's e_deliverorg
                            // copy is updated, and the warehouse is cleared because warehouses are
                            // limited per organization. The owner is then recomputed from the
                            // sales organization and the new delivery organization.
                            if(deliverorg == null){
                                this.getModel().setValue("inspectorg",null,i);
                            }
                            this.getModel().setValue("e_deliverorg",newValue,i);
                            this.getModel().setValue("warehouse",null,i);
                            SalesOrgHelper.setOwner(i,this.getModel(),org,(DynamicObject) this.getModel().getValue("deliverorg"),this.getPageCache());
                            RowDataEntity rowDataEntity = new RowDataEntity(i,getModel().getEntryRowEntity("billentry", i));
                            rows.add(rowDataEntity);
                        }
                        LotCacheHelper.setLotEnable(rows,this.getView(),this.getPageCache());
                        break;
                    //控制数量
                    case "iscontrolqty":
                        // Rates are first set from the material, or zeroed, by changeIsControlQty.
                        // Then, in kit mode, each changed kit parent row pushes its new
                        // iscontrolqty value to all of its children.
                        changeIsControlQty(changeSet);
                        if (KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())) {
                            for(int i=0;i<changeSet.length;i++){
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                // 套件父件
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)){
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList,parentRowIndex,"iscontrolqty");
                                }
                            }
                        }
                        break;
                    //物料
                    case "material":
                        for (int i = 0; i < changeSet.length; i++) {
                            int row = changeSet[i].getRowIndex();
                            // The four bounds were computed for the previous material, so they are
                            // cleared for every changed row.
                            this.getModel().setValue("deliverqtydown", null, row);
                            this.getModel().setValue("deliverqtyup", null, row);
                            this.getModel().setValue("deliverbaseqtydown", null, row);
                            this.getModel().setValue("deliverbaseqtyup", null, row);
                            //控制数量
                            if(changeSet[i].getNewValue() != null){
                                DynamicObject material = (DynamicObject) changeSet[i].getNewValue();
                                // 控制数量值=物料的控制数量
                                boolean isControlQty = material.getBoolean("iscontrolqty");
                                this.getModel().setValue("iscontrolqty", isControlQty, row);
                                //发货上限%&发货下限%
                                if(isControlQty){
                                    BigDecimal delieveRateUp = material.getBigDecimal("dlivrateceiling");
                                    BigDecimal delieveRateDown = material.getBigDecimal("dlivratefloor");
                                    this.getModel().setValue("deliverrateup", delieveRateUp , row);
                                    this.getModel().setValue("deliverratedown", delieveRateDown , row);
                                }
                            }

                            if (KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())) {
                                // In kit mode the row's column states are refreshed. If the row is
                                // a kit child, its delivery fields are copied from the parent.
                                setOneKitColumnEnable(row);
                                // 套件子件的默认值取值自套件父件
                                setKitDeliverColumnDefault(Collections.singletonList(row));
                            }
                        }

                        break;
                    //数量
                    case "qty":
                    //辅助数量
                    case "auxqty":
                        //重新锁批号
                        List<RowDataEntity> lotRows = new ArrayList<>();

                        for (int i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int row = changeSet[i].getRowIndex();
                                // Bounds are recomputed for every row whose quantity really
                                // changed, whatever the direction of the change.
                                deliverUpAndDown(row);

                                BigDecimal newQty = (BigDecimal) changeSet[i].getNewValue();
                                BigDecimal oldQty = (BigDecimal) changeSet[i].getOldValue();
                                // Null quantities count as zero. A row is queued for lot
                                // re-evaluation only when its quantity moves to or from zero. For
                                // example, 0 to 5 queues it and 5 to 0 queues it, but 5 to 8 does
                                // not.
                                if (newQty == null) {
                                    newQty = BigDecimal.ZERO;
                                }
                                if (oldQty == null) {
                                    oldQty = BigDecimal.ZERO;
                                }
                                if (BigDecimal.ZERO.compareTo(newQty) == 0) {
                                    //从没锁定变成锁定
                                    RowDataEntity rowDataEntity = new RowDataEntity(row, getModel().getEntryRowEntity("billentry", row));
                                    lotRows.add(rowDataEntity);
                                } else if (BigDecimal.ZERO.compareTo(oldQty) == 0) {
                                    //从锁定变成不锁定
                                    RowDataEntity rowDataEntity = new RowDataEntity(row, getModel().getEntryRowEntity("billentry", row));
                                    lotRows.add(rowDataEntity);
                                }

                                if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                                    // Child quantities are recalculated from the parent's new base
                                    // quantity only for a kit parent using the KIT transfer model;
                                    // calcChildRowQty ignores every other row.
                                    calcChildRowQty(row);
                                }

                            }

                        }
                        // Called once for all the queued rows, even when the list is empty.
                        LotCacheHelper.setLotEnable(lotRows, this.getView(), this.getPageCache());
                        break;
                    //单据类型、交易类型、组织变更后,重设单据体的指定货主类型及其可编辑状态
                    case "billtype":
                    case "biztype":
                    case "org":
                         // Owner type defaults are reset on every row, and the column editability
                         // is re-applied for the new header values.
                         setOwnerTypeDefault();
                         setOwnerTypeEnable();
                         break;
                    //指定货主类型
                    case "ownertype":
                        //批量处理
                        for (int i = 0; i < changeSet.length; i++) {
                            // An owner type with a value clears the row's owner, because the owner
                            // list depends on the type. An empty or null owner type is reverted to
                            // the old value.
                            if(changeSet[i].getNewValue() != null && !"".equals(changeSet[i].getNewValue()))
                            {
                                //指定货主类型改变清空指定货主
                                this.getModel().setValue("owner",null,changeSet[i].getRowIndex());
                            }else {
                                //指定货主类型不允许为空
                                PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                                // The revert is bracketed by stopPropertyChange and
                                // releasePropertyChange on the page cache; the two calls must stay
                                // paired.
                                this.getModel().setValue("ownertype", changeSet[i].getOldValue(), changeSet[i].getRowIndex());
                                PropertyChangeHelper.releasePropertyChange(this.getPageCache());

                            }
                        }
                        break;
                    case "unit":
                        for (int i = 0; i < changeSet.length; i++) {
                            int row = changeSet[i].getRowIndex();
                            // A unit change alters the quantities, so the bounds and the kit child
                            // quantities are recomputed just as for a qty change.
                            deliverUpAndDown(row);
                            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                                calcChildRowQty(row);
                            }
                        }
                        break;
                    case "deliverrateup":
                    case "deliverratedown":
                        for (int i = 0; i < changeSet.length; i++) {
                            int row = changeSet[i].getRowIndex();
                            // The bounds use the rates, so they are recomputed. On a kit parent
                            // the changed rate field is also copied to every child.
                            deliverUpAndDown(row);
                            if(KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)){
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList,parentRowIndex,fieldKey);
                                }
                            }
                        }
                        break;

                    // 发货员改变：设置默认值
                    case "deliveroperator":
                        // deliveroperator is a header field, so only the first change entry's new
                        // value is used.
                        changeOperator((DynamicObject) changeSet[0].getNewValue());
                        break;
                    // 客户改变时，需清空整单的价目表
                    case "customer":
                        // Price lists are filtered by customer, so the header price list is
                        // cleared when the customer changes.
                        this.getModel().setValue("pricelist", null);
                        break;

                    // 套件转化
                    case "kittransfermodel":

                        // When a parent's transfer model changes, each child's delivery date
                        // editability follows the parent's new model. The parent's four delivery
                        // defaults are then copied to the children again.
                        if (KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())) {
                            for (int i = 0; i < changeSet.length; i++) {
                                if(CommonUtils.isRealChanged(changeSet[i])){
                                    int parentRowIndex = changeSet[i].getRowIndex();
                                    String productType = (String) this.getModel().getValue("producttype", parentRowIndex);
                                    // 套件父件
                                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                        List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                        String kitTransferModel = changeSet[i].getNewValue()==null?null:changeSet[i].getNewValue().toString();
                                        setChildDeliverColumnEnable(childIndexList, kitTransferModel);
                                        setKitDeliverColumnDefault(childIndexList, parentRowIndex);
                                    }
                                }
                            }
                        }
                        break;
                    // 要求发货日期
                    case "deliverydate1":
                        // A new required delivery date on a kit parent overwrites the date on
                        // every one of its child rows.
                        if(KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())) {
                            for (int i=0;i<changeSet.length;i++) {
                                if(CommonUtils.isRealChanged(changeSet[i])){
                                    int parentRowIndex = changeSet[i].getRowIndex();
                                    String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)){
                                        List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                        setKitDeliverColumnValue(childIndexList,parentRowIndex,"deliverydate1");
                                    }
                                }
                            }
                        }
                        break;
                    default:
                }
            }
        }
    }

    /**
     * 保存操作之后的处理
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // After save only the owner type column state is re-applied; every other operation does
        // nothing here.
        switch (operateKey) {
            case "save":
                setOwnerTypeEnable();
                break;
            default:
                break;
        }
    }


    /**
     * @Method:     changeIsControlQty
     * @Descripte:  控制数量改变处理函数
     * @Parameter:  [changeSet]
     * @Return:     void
     */
    private void changeIsControlQty(ChangeData[] changeSet) {
        // Only Boolean new values are handled. Turning control on copies the material's rate
        // ceiling and floor into deliverrateup and deliverratedown, provided the row has a
        // material. Turning it off sets both rates to zero, which makes deliverUpAndDown give
        // bounds equal to the quantity.
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            IDataModel model = this.getModel();
            if(newValue instanceof Boolean){
                boolean isControlQty = (boolean)newValue;
                if(isControlQty){
                    DynamicObject material =  (DynamicObject)model.getValue("material", rowIndex);
                    if(material != null){
                        BigDecimal  receiveRateUp = material.getBigDecimal("dlivrateceiling");
                        BigDecimal  receiveRateDown = material.getBigDecimal("dlivratefloor");
                        model.setValue("deliverrateup", receiveRateUp,rowIndex);
                        model.setValue("deliverratedown", receiveRateDown,rowIndex);
                    }
                }else {
                    model.setValue("deliverrateup", BigDecimal.ZERO,rowIndex);
                    model.setValue("deliverratedown", BigDecimal.ZERO,rowIndex);
                }
            }
        }
    }

    /**
     * 根据发货组织初始化发货员、部门、库存组的默认值
     */
    private void initDeliverOrgDefaultValue(){
        IDataModel model = this.getModel();

        //获取订货组织、交易类型
        DynamicObject org =  (DynamicObject)model.getValue("org");
        DynamicObject billType =  (DynamicObject)model.getValue("billtype");

        // Nothing is filled unless org and billtype are set and deliverorg has a nonzero id.
        if(org == null || billType == null ){
            return;
        }

        DynamicObject deliverOrgObj =  (DynamicObject)model.getValue("deliverorg");
        Long deliverOrg = deliverOrgObj == null ? null : (Long) deliverOrgObj.getPkValue();
        if(deliverOrg == null || deliverOrg == 0L){
            return;
        }

        //获取当前用户登录Id
        long userID = UserServiceHelper.getCurrentUserId();

        //发货员、部门、库存组获取
        String operatorGrpType = OperatorGrpTypeEnum.INVENTORYGRP.getValue();
        QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", deliverOrg);
        QFilter qFilter02 = new QFilter("operatorgrouptype", "=",operatorGrpType);
        QFilter qFilter03 = new QFilter("enable","=", EnableStatusEnum.ENABLE.getValue());
        // If the delivery organization has no enabled inventory-type group, the method returns and
        // leaves the operator, department and inventory group as they were.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]{qFilter01, qFilter02, qFilter03});
        if(map.size() == 0){
            //如果库存组不存在，那么发货员、部门、库存组字段均不赋值
            return;
        }
        QFilter qFilter11 = new QFilter("operatorgrpid", "in", map.keySet());

        QFilter qFilter12 = new QFilter("operatorid", "=",userID);
        QFilter qFilter13 = new QFilter("invalid", "=", Boolean.FALSE);
        // The current user's operator record is searched for among those groups, skipping records
        // marked invalid.
        DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator", "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
                new QFilter[]{qFilter11, qFilter12,qFilter13});

        // When a record is found, the operator id, the user's main organization as department and
        // the operator's group are written, and invgroup becomes editable. Otherwise all three
        // fields are cleared and invgroup is locked.
        if(!CommonUtils.isNull(operator)){
            //发货员
            this.getModel().setValue("deliveroperator", Long.valueOf(operator.getLong("id")));
            //部门
            Long deptId = UserServiceHelper.getUserMainOrgId(userID);
            this.getModel().setValue("deliverdept", deptId);
            //库存组
            this.getModel().setValue("invgroup", Long.valueOf(operator.getLong("operatorgrpid")));
            this.getView().setEnable(true, "invgroup");
        }else{
            //发货员
            this.getModel().setValue("deliveroperator", null);
            //部门
            this.getModel().setValue("deliverdept", null);
            //库存组
            this.getModel().setValue("invgroup", null);
            this.getView().setEnable(false, "invgroup");
        }
    }

    /**
     * 根据发货组织是否有值切换新增发货组织、修改发货组织面板的显示
     */
    private void setUIDeliverOrgStatus(){
        IDataModel model = this.getModel();
        // Exactly one of the two panels is visible: the change panel when deliverorg has a value,
        // the add panel when it is empty.
        if(model.getValue("deliverorg") != null){
            //修改发货组织
            this.getView().setVisible(false, "adddeliverpanel");
            this.getView().setVisible(true, "changedeliverpanel");
        }else{
            //新增发货组织
            this.getView().setVisible(true, "adddeliverpanel");
            this.getView().setVisible(false, "changedeliverpanel");
        }
    }

    /**
     * 初始化单据体的默认值
     * @param rowIndex 行序号
     * @param org 组织
     */
    private void initNewDataEntry(int rowIndex,DynamicObject org){
        //发货组织
        Object deliverOrg= this.getModel().getValue("deliverorg");
        // Copies the header delivery organization, which may be null, into the row's e_deliverorg.
        this.getModel().setValue("e_deliverorg",deliverOrg,rowIndex);
        //指定货主及其类型
        DynamicObject bizType  = (DynamicObject) this.getModel().getValue("biztype");
        // Business type domain 6 gives supplier ownership and leaves owner untouched. Any other
        // business type, or none, gives organization ownership, and owner is filled through
        // SalesOrgHelper only when the row has none yet.
        if(bizType!=null&&"6".equals(bizType.getString("domain"))) {
            this.getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), rowIndex);
        }else {
            this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), rowIndex);
            if(this.getModel().getValue("owner", rowIndex) == null){
                SalesOrgHelper.setOwner(rowIndex,this.getModel(),org,(DynamicObject) this.getModel().getValue("deliverorg"),this.getPageCache());
            }
        }

    }

    /**
     * Derives the four delivery bound fields of one row from qty and baseqty. Three cases are
     * checked in order. A missing or non-positive quantity sets all bounds to zero. A row with a
     * nonzero source bill id or entry id, on a bill where isDraw is true, gets bounds equal to its
     * quantities. Every other row is scaled by its rates.
     */
    private void deliverUpAndDown(int row){
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", row);
        BigDecimal baseQty = (BigDecimal) this.getModel().getValue("baseqty", row);

        //单据是否是引入的
        Object sourceBillID = this.getModel().getValue("srcbillid", row);
        Object sourceBillEntryID = this.getModel().getValue("srcbillentryid", row);

        if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
            //数量为空或不大于0时，上下限数量均置0
            this.getModel().setValue("deliverqtyup", BigDecimal.ZERO, row);
            this.getModel().setValue("deliverbaseqtyup", BigDecimal.ZERO, row);
            this.getModel().setValue("deliverqtydown", BigDecimal.ZERO, row);
            this.getModel().setValue("deliverbaseqtydown", BigDecimal.ZERO, row);
        } else if (((sourceBillID != null && !Long.valueOf("0").equals(sourceBillID))
                ||(sourceBillEntryID != null && !Long.valueOf("0").equals(sourceBillEntryID)))
                && isDraw())
        {
            //引入数量恒相等
            this.getModel().setValue("deliverqtydown", qty, row);
            this.getModel().setValue("deliverqtyup", qty, row);
            this.getModel().setValue("deliverbaseqtydown", baseQty, row);
            this.getModel().setValue("deliverbaseqtyup", baseQty, row);
        } else {
            //按比例计算（手工录入和复制）
            BigDecimal deliverrateup = (BigDecimal) this.getModel().getValue("deliverrateup", row);
            BigDecimal deliverratedown = (BigDecimal) this.getModel().getValue("deliverratedown", row);
            // Example: qty 100, baseqty 200, rate up 10 and rate down 5 give upper bounds of 110
            // and 220 and lower bounds of 95 and 190. Dividing by 100 always yields an exact
            // decimal, so no scale or rounding mode is needed.
            BigDecimal deliverqtyup = qty.multiply(new BigDecimal(100).add(deliverrateup)).divide(new BigDecimal(100));
            BigDecimal deliverbaseqtyup = baseQty.multiply(new BigDecimal(100).add(deliverrateup)).divide(new BigDecimal(100));
            BigDecimal deliverqtydown = qty.multiply(new BigDecimal(100).subtract(deliverratedown)).divide(new BigDecimal(100));
            BigDecimal deliverbaseqtydown = baseQty.multiply(new BigDecimal(100).subtract(deliverratedown)).divide(new BigDecimal(100));
            this.getModel().setValue("deliverqtyup", deliverqtyup, row);
            this.getModel().setValue("deliverbaseqtyup", deliverbaseqtyup, row);
            this.getModel().setValue("deliverqtydown", deliverqtydown, row);
            this.getModel().setValue("deliverbaseqtydown", deliverbaseqtydown, row);
        }
    }




    /**
     * The first call computes the flag through getIsDraw and stores it as the string true or false
     * under isdraw in the page cache. Later calls parse the cached string, so the link check runs
     * once per page cache.
     */
    private boolean isDraw(){
        String isDrawCache = this.getPageCache().get("isdraw");
        if (StringUtils.isNotEmpty(isDrawCache)) {
            return Boolean.parseBoolean(isDrawCache);
        }else{
            boolean isDraw = getIsDraw();
            this.getPageCache().put("isdraw", String.valueOf(isDraw));
            return isDraw;
        }
    }

    private boolean getIsDraw(){
        String formId = this.getView().getEntityId();
        // A form with no link set, or with a link set that has no items, counts as not drawn.
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(formId);
        if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
            return false;
        }
        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        DynamicObject billObj = this.getModel().getDataEntity();
        // Parsing the bill lets rows be found by the entity key that each link item names. The
        // first row holding a nonzero source bill id makes the result true; if no row in any item
        // has one, the result is false.
        dataSet.Parse(new DynamicObject[]{billObj},(MainEntityType)billObj.getDataEntityType());
        for (LinkSetItemElement linkEntry : linkSet.getItems()) {
            ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
            if (rows == null || rows.length <= 0) {
                continue;
            }
            for (ExtendedDataEntity row : rows) {
                if (haveSourceBillId(row.getDataEntity())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean haveSourceBillId(DynamicObject linkRow){
        // The source bill id property comes from the row's link entry type, so the same check
        // works for each link entry shape; a null or zero id counts as no source.
        LinkEntryType linkType = (LinkEntryType)linkRow.getDataEntityType();
        Long sBillId = (Long)linkType.getSBillIdProp().getValueFast(linkRow);
        if (sBillId == null || sBillId == 0L) {
            return false;
        }
        return true;
    }

    /**
     * Does the same defaulting as initDeliverOrgDefaultValue, but for a chosen operator. The
     * operator's id, its user's main organization and its group are written, and invgroup becomes
     * editable. The department is left as it was when the operator has no user. A null operator
     * clears all three fields and locks invgroup.
     */
    private void changeOperator(DynamicObject operator){
        if(!CommonUtils.isNull(operator)){
            //发货员
            this.getModel().setValue("deliveroperator", Long.valueOf(operator.getLong("id")));
            //部门
            DynamicObject user = operator.getDynamicObject("operatorid");
            if(user != null){
                Long userID = (Long) user.getPkValue();
                Long deptID = UserServiceHelper.getUserMainOrgId(userID);
                this.getModel().setValue("deliverdept", deptID);
            }
            //库存组
            this.getModel().setValue("invgroup", Long.valueOf(operator.getLong("operatorgrpid")));
            this.getView().setEnable(true, "invgroup");
        }else{
            //发货员
            this.getModel().setValue("deliveroperator", null);
            //部门
            this.getModel().setValue("deliverdept", null);
            //库存组
            this.getModel().setValue("invgroup", null);
            this.getView().setEnable(false, "invgroup");
        }
    }
    /**
     * 控制指定货主类型列的状态
     */
    private void setOwnerTypeEnable(){
        // The row index -1 applies the state to the whole ownertype column. Business type number
        // 210, or no business type, leaves the column editable; any other number locks it.
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if(bizType != null && !"210".equals(bizType.getString("number"))){
            this.getView().setEnable(false,-1, "ownertype");
        }else{
            this.getView().setEnable(true,-1, "ownertype");
        }
    }

    /**
     * Follows the same rule as initNewDataEntry: domain 6 sets supplier on every row, and anything
     * else sets organization. Owner values are not touched here.
     */
    private void setOwnerTypeDefault(){
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if(bizType!=null&&"6".equals(bizType.getString("domain"))) {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for(int i=0;i<entryRowCount;i++){
                this.getModel().setValue("ownertype",OwnerTypeEnum.SUPPLIER.getValue(),i);
            }
        }else {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for(int i=0;i<entryRowCount;i++){
                this.getModel().setValue("ownertype",OwnerTypeEnum.ORG.getValue(),i);
            }
        }

    }

    /**
     * 设置套件列状态
     * @param rows
     */
    private void setKitColumnEnables(List<RowDataEntity> rows) {
        // Null or empty input does nothing. For each row the transfer model is read from the row
        // itself, because null is passed on.
        if (rows == null || rows.size() == 0)
            return;

        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            setKitDeliverColumnEnable(rowIndex,null);
        }
    }

    /**
     * 设置一行套件列状态
     * @param rowIndex
     */
    private void setOneKitColumnEnable(int rowIndex) {
        setKitDeliverColumnEnable(rowIndex,null);
    }

    /**
     * 设置套件列状态
     * @param rows
     */
    private void setKitColumnEnable(List<Integer> rows) {
        // Index-based counterpart of setKitColumnEnables, used for newly added rows.
        if (rows == null || rows.size() == 0)
            return;

        for (int rowIndex : rows) {
            setKitDeliverColumnEnable(rowIndex,null);
        }
    }

    /**
     * 设置套件列是否可编辑
     * @param rowIndex
     */
    private void setKitDeliverColumnEnable(int rowIndex,String transfermodel) {
        // Only kit child rows are changed. The transfer model comes from the argument, or from the
        // row when the argument is null. KIT locks the delivery date, NONKIT unlocks it, and any
        // other value leaves its state as it was. Either way the control flag and both rate
        // columns are locked for every child.
        String productType = (String)this.getModel().getValue("producttype", rowIndex);
        // 仅处理套件子件
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            if(transfermodel == null){
                transfermodel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
            }
            // 套件子件（仅当父件：套件转化  = 拣货）：要求发货日期字段值将被父件覆写 -->要求发货日期字段状态  = 禁用
            if(KitTransferModelEnum.KIT.getValue().equals(transfermodel)){
                this.getView().setEnable(false, rowIndex, "deliverydate1");
                // 套件子件（仅当父件：套件转化  = 非拣货）： 要求发货日期字段值默认 = 父行要求发货日期， 且可编辑，不跟随父件变化。 -->要求发货日期字段状态  = 可用
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) {
                this.getView().setEnable(true, rowIndex, "deliverydate1");

            }

            // 套件子件：控制数量，发货上限(%)，发货下限(%)字段状态  = 禁用
            this.getView().setEnable(false, rowIndex, "iscontrolqty","deliverratedown","deliverrateup");
        }
    }

    /**
     * 将套件父件行的默认选中赋予子件
     * @param childIndexList
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList) {
        // Parent rows are found by kitpid and kept in a map, so children of one parent share a
        // single search. A parent that is not found is searched for again for the next child with
        // the same kitpid, and those children keep their values. Rows that are not kit children
        // are skipped.
        if (childIndexList== null || childIndexList.size() == 0)
            return;
        Map<Long, DynamicObject> parentMap = new HashMap<>();
        for (int childRowIndex:childIndexList ) {
            String productType = (String)this.getModel().getValue("producttype", childRowIndex);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                Long pID = (Long)this.getModel().getValue("kitpid",childRowIndex);
                DynamicObject parentEntry = parentMap.get(pID);
                if(parentEntry==null){
                    parentEntry=getParentEntry(childRowIndex);
                    parentMap.put(pID,parentEntry);
                }
                if(parentEntry!=null){
                    setKitDeliverOneColumnDefault(childRowIndex,parentEntry);
                }
            }
        }
    }

    /**
     * 设置子件套件列是否可编辑
     * @param childEntryList
     */
    private void setChildDeliverColumnEnable(List<Integer> childEntryList,String transferModel) {
        // The parent's new transfer model is passed down, so children are judged by it rather than
        // by their own stored value.
        if (childEntryList== null || childEntryList.size() == 0)
            return;

        for (Integer childEntryIndex : childEntryList) {
            setKitDeliverColumnEnable(childEntryIndex,transferModel);
        }
    }

    /**
     * 将套件父件行的列值覆写给其子件
     * @param childIndexList 所有子件行
     * @param parentRowIndex 父件行
     * @param column         列标识
     */
    private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column) {
        if (childIndexList== null || childIndexList.size() == 0)
            return;
        // The parent value is read once and written to each child. The same column name is used
        // for reading and writing, so the column must exist on both rows.
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry",parentRowIndex);
        for (int childRowIndex:childIndexList) {
            this.getModel().setValue(column, parentEntry.get(column), childRowIndex);

        }
    }

    /**
     * 将父件行的默认值赋予所有子件
     * @param childIndexList
     * @param parentRowIndex
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {
        if (childIndexList== null || childIndexList.size() == 0)
            return;
        // Unlike the list-only overload, the parent is given by row index and the children's
        // product type is not checked again.
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry",parentRowIndex);
        for (int childRowIndex:childIndexList) {
            setKitDeliverOneColumnDefault(childRowIndex,parentEntry);
        }
    }

    /**
     * 将父件行的默认值赋予一个子件
     * @param childRowIndex 子件行
     * @param parentEntry   父件行
     */
    private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
        // 要求发货日期 = 父件实体
        this.getModel().setValue("deliverydate1",parentEntry.get("deliverydate1"),childRowIndex);
        // 控制数量 = 父件实体
        this.getModel().setValue("iscontrolqty",parentEntry.get("iscontrolqty"),childRowIndex);
        // 发货下限% = 父件实体
        this.getModel().setValue("deliverratedown",parentEntry.get("deliverratedown"),childRowIndex);
        // 发货上限%  = 父件实体
        this.getModel().setValue("deliverrateup",parentEntry.get("deliverrateup"),childRowIndex);
    }

    /**
     * 根据子件行查找其父件
     * @param childRowIndex
     * @return
     */
    private DynamicObject getParentEntry(int childRowIndex){
        // Scans all rows for the first kit parent whose kitpid equals the child's kitpid, and
        // returns null when there is none.
        DynamicObjectCollection entrys =this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        Long pID = (Long)this.getModel().getValue("kitpid",childRowIndex);
        DynamicObject parentEntry=null;
        for(DynamicObject entry:entrys){
            Long entryPid = entry.getLong("kitpid");
            String productType = entry.getString("producttype");
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue()==pID.longValue()) {
                parentEntry=entry;
                break;
            }
        }
        return parentEntry;
    }


    /**
     * Collects, in row order, the indexes of kit child rows whose kitpid equals the parent's. The
     * parent row itself is never included, because its product type is not child.
     */
    private List<Integer> getAllChildEntry(int parentRowIndex) {
        DynamicObject parentEntry =getModel().getEntryRowEntity("billentry",parentRowIndex);
        Long parentPid = parentEntry.getLong("kitpid");
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i=0;i<rowCount;i++) {
            Long pID = (Long)this.getModel().getValue("kitpid",i);
            String productType = (String)this.getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue()==pID.longValue()) {
                childEntryList.add(i);
            }
        }

        return childEntryList;
    }

    /**
     * 自动计算子件数量
     * @param parentRowIndex
     */
    private void calcChildRowQty(Integer parentRowIndex) {
        // 套件自动计算
        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
            // 当行.产品类型 = 套件父件、套件转化 = 套件
            String productType = (String) this.getModel().getValue("producttype", parentRowIndex);
            // Only a kit parent using the KIT transfer model drives child quantities; the children
            // of NONKIT parents keep the quantities already entered.
            String transferModel = (String) this.getModel().getValue("kittransfermodel", parentRowIndex);
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
                List<Integer> allChildIndexList = getAllChildEntry(parentRowIndex);
                for (Integer childRowIndex : allChildIndexList) {
                    BigDecimal parentBaseQty = (BigDecimal) this.getModel().getValue("baseqty", parentRowIndex);
                    BigDecimal kitQty = (BigDecimal) this.getModel().getValue("kitqty", childRowIndex);
                    BigDecimal parentQty = (BigDecimal) this.getModel().getValue("parentqty", childRowIndex);
                    DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", childRowIndex);
                    DynamicObject material = (DynamicObject) this.getModel().getValue("material", childRowIndex);
                    DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", childRowIndex);

                    // A child is skipped unchanged if any input it needs is missing, or if the
                    // parent's base quantity or the child's parentqty is zero, since parentqty is
                    // the divisor.
                    if (parentBaseQty == null || parentBaseQty.compareTo(BigDecimal.ZERO) == 0 || parentQty == null || parentQty.compareTo(BigDecimal.ZERO) == 0 || kitQty == null || unit == null || baseUnit == null || material == null) {
                        continue;
                    }
                    DynamicObject masterMaterial = material.getDynamicObject("masterid");
                    int precision = KitSalesHelper.getUnitPrecision(baseUnit);
                    RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);
                    // 子件基本数量= 当行.基本数量*子件.组成数量/父件.数量
                    BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
                    // 子件.数量 = 子件.基本数量 转换为 子件.单位
                    BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
                    // Example: a parent baseqty of 10, with child kitqty 2 and parentqty 1, gives
                    // a child base quantity of 20, rounded with the base unit's precision and
                    // mode. That amount is converted to the child's own unit and written as its
                    // qty.
                    this.getModel().setValue("qty", qty, childRowIndex);

                }
            }
        }
    }
}
