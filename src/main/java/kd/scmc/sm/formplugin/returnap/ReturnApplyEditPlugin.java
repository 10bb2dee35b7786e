/*
 * Drives the editing form of a sales return application: it narrows the lookup lists of header and
 * entry fields, fills defaults on new entry rows, and reacts to field edits on the "billentry"
 * grid. Owner-type defaults and enablement follow the business type. They are reapplied on create,
 * on row add, after save, and when business type, org or bill type change. With kit sales on, a
 * kit parent row and its child rows share one "kitpid" value and differ by "producttype".
 * Inventory org, transfer model, unit and quantity edits on a parent are pushed to its children.
 * Most programmatic writes are wrapped in the page cache's stop/release property-change guard so
 * that they do not re-enter propertyChanged.
 */
package kd.scmc.sm.formplugin.returnap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.BaseDataHelper;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CustomerHelper;
import kd.scmc.sm.business.helper.IMServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * scmc-sm-formplugin
 * SCMC-销售管理-表单插件
 * 销售退货申请
 *
 */
public class ReturnApplyEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Written to only when the row index carried by the product-type confirm dialog cannot be
     * parsed as an integer.
     */
    private static final Log LOG = LogFactory.getLog(ReturnApplyEditPlugin.class);

    /**
     * Kit return model value used by the material lookup: kit parent rows may pick only materials
     * whose kitreturnmodel differs from this single space, and kit child or standard rows only
     * materials whose kitreturnmodel equals it.
     */
    private static final String BLANK = " ";
    private static final String NEWCHILD_OP = "newchild";
    /**
     * Page-cache key. When it holds a value, that value is parsed as a row index and replaces the
     * grid focus row as the row whose kit link decides how the kit transfer model is set after a
     * material change.
     */
    private static final String SELECT_MATERIALROW = "SELECT_MATERIALROW";
    /**
     * Page-cache key. Any non-empty value makes a material change use the changed row itself as
     * the reference row, and makes setKitDeliverColumnEnable return without touching any field
     * state.
     */
    private static final String EXPANDKITPARENTROW = "expandKitParentRow";
    /**
     * Callback id that ties the confirm dialog for switching a parentless kit child to a standard
     * product to its handling in confirmCallBack; the row index travels with it as the dialog's
     * custom value.
     */
    private static final String CHANGECHILDPRODTYPE = "changeChildProdType";

    /**
     * Subscribes this plugin as the lookup listener of eight fields so that beforeF7Select can
     * filter or cancel their selection lists. Each control is null-checked, so a layout that lacks
     * one of the fields is simply skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit settleOrgEdit = this.getView().getControl("entrysettleorg");
        if (settleOrgEdit != null) {
            settleOrgEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit ownerEdit = this.getView().getControl("owner");
        if (ownerEdit != null) {
            ownerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouseEdit = this.getView().getControl("warehouse");
        if (warehouseEdit != null) {
            warehouseEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit customerEdit = this.getView().getControl("customer");
        if (customerEdit != null) {
            customerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit recustomerEdit = this.getView().getControl("reccustomer");
        if (recustomerEdit != null) {
            recustomerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryinvorg = this.getView().getControl("entryinvorg");
        if (entryinvorg != null) {
            entryinvorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit inspectOrgEdit = this.getView().getControl("inspectorg");
        if (inspectOrgEdit != null) {
            inspectOrgEdit.addBeforeF7SelectListener(this);
        }
        // Registers entryGridBindData on the entry grid. The same registration is also made in
        // beforeBindData and initialize.
        EntryGrid entry = this.getControl("billentry");
        if (entry != null) {
            entry.addDataBindListener(this);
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

    /**
     * Runs each time the entry grid binds rows. Only for kit sales, the bound rows are handed to
     * setKitColumnEnables, which reads each row's own stored transfer model because no model is
     * passed.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        try (TraceSpan tracer = Tracer.create("ReturnApplyEditPlugin", "entryGridBindData")) {
            if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
                //套件设置字段状态
                setKitColumnEnables(e.getRows());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try (TraceSpan tracer = Tracer.create("ReturnApplyEditPlugin", "afterBindData")) {
            // Owner-type enablement is applied before the kit checks, so it holds whether or not
            // kit sales is on.
            setOwnerTypeEnable();
            // A cached "isdraw" string is used when present. Otherwise isDraw() walks the link
            // data; the result is not written back here, so it is computed again on the next call.
            String isDraw = getPageCache().get("isdraw");
            if (isDraw == null) {
                isDraw = String.valueOf(isDraw());
            }
            // For a kit-sale bill pushed from a source bill, the new-child, addrowx and expand-kit
            // buttons are hidden and only the plain add-row button stays visible.
            if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName()) && "true".equals(isDraw)) {
                this.getView().setVisible(false, new String[]{"newchild"});
                this.getView().setVisible(false, new String[]{"addrowx"});
                this.getView().setVisible(true, new String[]{"addrow"});
                this.getView().setVisible(false, new String[]{"expandkit"});
            }
        }
    }

    /**
     * Fills owner defaults on a new bill once the base data is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try (TraceSpan tracer = Tracer.create("ReturnApplyEditPlugin", "afterCreateNewData")) {
            // Imported bills return before super.afterCreateNewData, so neither the framework
            // defaults nor the owner defaults below run for them.
            String importFlag = getPageCache().get("importFlag");
            if ("true".equals(importFlag)) {
                return;
            }
            super.afterCreateNewData(e);
            // 设置默认归属类型相关
            int entryRowCount = getModel().getEntryRowCount("billentry");
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Each existing row gets owner type and, where empty, owner from the header org.
            // setOwnerTypeDefault then writes ownertype on every row again by the same
            // business-type rule.
            for (int i = 0; i < entryRowCount; i++) {
                initOrgDefaultValue(i, org);
            }
            setOwnerTypeDefault();
        }
    }

    /**
     * Applies row defaults only to rows added to "billentry"; rows of other entries are ignored.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        try (TraceSpan tracer = Tracer.create("ReturnApplyEditPlugin", "afterAddRow: " + entryName)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if ("billentry".equals(entryName)) {
                // Collects the new row indexes so the kit handling below can treat them as one
                // batch after the owner defaults are set.
                List<Integer> rowIndexList = new ArrayList<>(8);
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    rowIndexList.add(rowIndex);
                    initOrgDefaultValue(rowIndex, org);
                }
                //套件设置相关字段状态
                if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
                    // Enablement runs first, then setKitDeliverColumnDefault copies settle org,
                    // inventory org, owner type and owner from each new kit child's parent row;
                    // non-child rows are left as they are.
                    setKitColumnEnable(rowIndexList);
                    setKitDeliverColumnDefault(rowIndexList);
                }
            }
        }
    }


    /**
     * Framework initialization hook that registers the entry grid bind listener at the earliest
     * stage.
     */
    public void initialize() {
        EntryGrid entry = this.getControl("billentry");
        if (entry != null) {
            entry.addDataBindListener(this);
        }

    }

    /**
     * After a row is removed, the whole entry grid is redrawn so that the remaining rows show
     * their current values and states.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.getView().updateView("billentry");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "expandkit" operation is checked here; every other operation passes through
        // unchanged.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        try (TraceSpan tracer = Tracer.create("ReturnApplyEditPlugin", "beforeDoOperation: " + key)) {
            switch (key) {
                case "expandkit": {
                    Date bizDate  = (Date) getModel().getValue("bizdate");
                    // Kit expansion is cancelled when the header business date is empty, and a tip
                    // asks the user to maintain the application date.
                    if (bizDate == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请维护“申请日期”字段。",
                                "ReturnApplyEditPlugin_2", "scmc-sm-formplugin", new Object[]{}));
                        args.setCancel(true);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After the save operation, owner-type enablement is reapplied from the business type; no
        // other operation key is handled.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "save":
                // 根据业务类型修改“归属类型”状态
                setOwnerTypeEnable();
                break;
        }
    }

    /**
     * 基础资料过滤
     *
     * @param e
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The eight field keys listed first can be muted as a group: when the page cache's
        // "beforeF7Select" stop flag is set, the method returns before any filter is built.
        // Warehouse, inspection org and inventory org are never muted this way.
        String fieldKey = e.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (fieldKey) {
            case "entrysettleorg":
            case "customer":
            case "material":
            case "owner":
            case "project":
            case "taxrateid":
            case "dept":
            case "operator":
                boolean stopListener = PluginConnectControllHelper.isStopListener(getPageCache(),
                        "beforeF7Select");
                if (stopListener) {
                    return;
                }
                break;
            default:
                break;
        }
        try (TraceSpan tracer = Tracer.create("ReturnApplyEditPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            switch (fieldKey) {
                case "warehouse":
                    // A warehouse needs the row's inventory org. Without it the lookup is
                    // cancelled with a tip; with it the list is limited to the ids returned by the
                    // inventory service's getAllWarehouseIDs for the org's number.
                    DynamicObject entryinvOrg = (DynamicObject) getModel().getValue("entryinvorg", e.getRow());
                    if (entryinvOrg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。",
                                "ReturnApplyEditPlugin_0", "scmc-sm-formplugin", new Object[]{}));
                        e.setCancel(true);
                    } else {
                        Long[] allWhs = (Long[]) IMServiceHelper.invokeBizService("InvService", "getAllWarehouseIDs",
                                new Object[]{entryinvOrg.getString("number")});
                        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
                    }
                    break;
                // Inspection org also needs the row's inventory org. Single-select is set even
                // when the lookup is cancelled, since the line runs in both branches.
                case "inspectorg": {
                    DynamicObject invOrg = (DynamicObject) getModel().getValue("entryinvorg", e.getRow());
                    if (invOrg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。",
                                "ReturnApplyEditPlugin_0", "scmc-sm-formplugin", new Object[]{}));
                        e.setCancel(true);
                    }
                    showParameter.setMultiSelect(false);
                } break;
                case "material": {
                    // A business type whose domain is "6" limits materials to those whose master
                    // record has enablevmi set to true.
                    DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
                    // 供应商寄售仓
                    if (bizType != null && "6".equals(bizType.getString("domain"))) {
                        QFilter q1 = new QFilter("masterid.enablevmi", "=", Boolean.TRUE);
                        showParameter.getListFilterParameter().setFilter(q1);
                    }
                    //销售套件相关
                    if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
                        // The row is taken from the grid's current entry row, not from the event
                        // row, to read its product type.
                        int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
                        String productType = (String) getModel().getValue("producttype", rowIndex);
                        // Kit parent rows keep only materials with a non-blank kit return model;
                        // kit child and standard rows keep only materials whose model is blank.
                        // Any other product type adds no kit filter.
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            QFilter suiteFilter = new QFilter("kitreturnmodel", "!=", BLANK);
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)
                                || ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                            QFilter suiteFilter = new QFilter("kitreturnmodel", "=", BLANK);
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        }
                    }
                    break;
                }
                case "customer": {
                    // Customers are limited to those whose bizfunction text contains the character
                    // "1" anywhere.
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction);
                    break;
                }
                case "owner": {
                    // When the owner type is "bos_org", the owner must come from orgs tied to the
                    // row's inventory org, so a missing inventory org cancels the lookup with a
                    // tip and returns.
                    if ("bos_org".equals(getModel().getValue("ownertype", e.getRow()))) {
                        DynamicObject entryinvorg = (DynamicObject) getModel().getValue("entryinvorg", e.getRow());
                        if (entryinvorg == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。",
                                    "ReturnApplyEditPlugin_0", "scmc-sm-formplugin", new Object[]{}));
                            e.setCancel(true);
                            return;
                        }
                        // 账簿组织
                        List<Long> ownerArray = SalesOrgHelper.getAccountOrgRange((Long) entryinvorg.getPkValue());
                        // A null or empty account-org range falls back to every org flagged as
                        // accounting; otherwise only the returned org ids are listed.
                        if (ownerArray == null || ownerArray.size() == 0) {
                            // 没有匹配到账簿组织时，按核算组织过滤
                            QFilter ownerFilter = new QFilter("fisaccounting", "=", Boolean.TRUE);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        } else {
                            QFilter ownerFilter = new QFilter("id", "in", ownerArray);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        }
                    } else if (OwnerTypeEnum.SUPPLIER.getValue().equals(getModel().getValue("ownertype", e.getRow()))) {
                        // vmi供应商过滤
                        QFilter q1 = new QFilter("enablevmi", "=", Boolean.TRUE);
                        // Together with the vmi flag these filters require status "C", enable "1",
                        // supplier status number "ZCGYS", and the base-data filter that
                        // BaseDataHelper builds for suppliers from the header org.
                        QFilter q2 = new QFilter("status", "=", "C");
                        QFilter q3 = new QFilter("enable", "=", "1");
                        QFilter q4 = new QFilter("supplier_status.number", "=", "ZCGYS");
                        QFilter q5 = BaseDataHelper.getBaseDataFilterByOrg(OwnerTypeEnum.SUPPLIER.getValue(),
                                (Long) org.getPkValue(), false);
                        // The five supplier filters replace the lookup's whole filter list rather
                        // than being added to it.
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(q1, q2, q3, q4, q5));
                    }
                    break;
                }
                case "entryinvorg": {
                    // The inventory-org lookup is cancelled with a tip while the header sales org
                    // is empty.
                    if (org == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。",
                                "ReturnApplyEditPlugin_1", "scmc-sm-formplugin", new Object[]{}));
                        e.setCancel(true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reacts to edits only for manually created bills, outside of import, and while no stop flag
     * is set in the page cache. Writes made under that flag therefore never reach the switch
     * below.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String billcretype = getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        String importFlag = getPageCache().get("importFlag");
        if ("true".equals(importFlag)) {
            return;
        }
        if (PropertyChangeHelper.isStopPropertyChange(getPageCache())) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        try (TraceSpan tracer = Tracer.create("ReturnApplyEditPlugin", "propertyChanged: " + e.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Only the first entry of the change set is tested here. If it holds no real change,
            // the whole event is ignored; the branches below test each entry again where needed.
            if (!CommonUtils.isRealChanged(changeSet[0])) {
                return;
            }
            switch (fieldKey) {
                case "biztype":
                case "org":
                case "billtype": {
                    // 根据业务类型修改“归属类型”相关状态
                    setOwnerTypeDefault();
                    // Ownertype is reset on every row from the business type first, and then its
                    // enablement is reapplied, so a business type outside "2101"/"2102" ends with
                    // the new default locked.
                    setOwnerTypeEnable();
                    break;
                }
                case "ownertype": {
                    // Clearing the owner type is undone by writing the old value back under the
                    // guard. Any non-empty new value clears the row's owner, so a stale owner of
                    // the other kind cannot remain.
                    for (int i = 0; i < changeSet.length; i++) {
                        if (changeSet[i].getNewValue() == null || "".equals(changeSet[i].getNewValue())) {
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            getModel().setValue("ownertype", changeSet[i].getOldValue(),
                                    changeSet[i].getRowIndex());
                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                        } else {
                            // 归属类型修改时，清空归属
                            getModel().setValue("owner", null, changeSet[i].getRowIndex());
                        }
                    }
                    break;
                }
                // For each row whose inventory org really changed, this branch clears dependent
                // fields, recalculates the owner, gathers the row for lot enablement and, for a
                // kit parent, pushes the new org to its children.
                case "entryinvorg": {
                    List<RowDataEntity> rows = new ArrayList<>();
                    for (int i = 0; i < changeSet.length; i++) {
                        if (!CommonUtils.isRealChanged(changeSet[i])) {
                            continue;
                        }
                        int rowIndex = changeSet[i].getRowIndex();
                        DynamicObject entryInvOrg = (DynamicObject) getModel().getValue("entryinvorg", rowIndex);
                        // The inspection org is cleared only when the inventory org was cleared; a
                        // changed but non-empty org keeps it.
                        if (entryInvOrg == null) {
                            getModel().setValue("inspectorg", null, rowIndex);
                        }
                        // The warehouse is always cleared because its lookup list is built from
                        // the inventory org.
                        getModel().setValue("warehouse", null, rowIndex);
                        // 库存组织变化时，设置归属
                        SalesOrgHelper.setOwner(changeSet[i].getRowIndex(), this.getModel(), org,
                                entryInvOrg, this.getPageCache());

                        // The row entity is read after the owner update, so lot enablement sees
                        // the row's current values.
                        RowDataEntity rowDataEntity = new RowDataEntity(changeSet[i].getRowIndex(),
                                getModel().getEntryRowEntity("billentry", rowIndex));
                        rows.add(rowDataEntity);
                        //套件父项库存组织同步到子项
                        if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
                            // Example: parent row 2 with kitpid 5 whose children are rows 3 and 4;
                            // both children receive row 2's new inventory org via
                            // setKitDeliverColumnValue.
                            int parentRowIndex = changeSet[i].getRowIndex();
                            String productType = (String) getModel().getValue("producttype", parentRowIndex);
                            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                //套件字段默认值
                                setKitDeliverColumnValue(childIndexList, parentRowIndex, "entryinvorg");
                            }
                        }
                    }
                    //设置批号是否可用
                    LotCacheHelper.setLotEnable(rows, this.getView(), getPageCache());
                    break;
                }
                case "unit": {
                    // Every entry in the change set is passed on without a real-change test.
                    // calcChildRowQty acts only on kit parent rows, so a unit edit on a child or
                    // standard row changes nothing.
                    for (int i = 0; i < changeSet.length; i++) {
                        int rowIndex = changeSet[i].getRowIndex();
                        //套件计算子项成员数量
                        if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
                            calcChildRowQty(rowIndex);
                        }
                    }
                    break;
                }
                case "qty":
                case "auxqty": {
                    // Rows are collected only when the quantity crosses zero, since only then can
                    // lot enablement change. Example: 0→5 is collected through the old-zero test,
                    // 5→0 through the new-zero test, and 5→3 is not collected.
                    List<RowDataEntity> qtyRows = new ArrayList<>();
                    for (int i = 0; i < changeSet.length; i++) {
                        if (!CommonUtils.isRealChanged(changeSet[i])) {
                            continue;
                        }
                        int row = changeSet[i].getRowIndex();
                        // Null values on either side are treated as zero, so clearing a quantity
                        // counts as a change to zero.
                        BigDecimal newQty = (BigDecimal) changeSet[i].getNewValue();
                        BigDecimal oldQty = (BigDecimal) changeSet[i].getOldValue();
                        if (newQty == null) {
                            newQty = BigDecimal.ZERO;
                        }
                        if (oldQty == null) {
                            oldQty = BigDecimal.ZERO;
                        }
                        // 数量变为零或由零变为非零时，重新设置批号状态
                        if (BigDecimal.ZERO.compareTo(newQty) == 0) {
                            RowDataEntity rowDataEntity = new RowDataEntity(row,
                                    getModel().getEntryRowEntity("billentry", row));
                            qtyRows.add(rowDataEntity);
                        } else if (BigDecimal.ZERO.compareTo(oldQty) == 0) {
                            RowDataEntity rowDataEntity = new RowDataEntity(row,
                                    getModel().getEntryRowEntity("billentry", row));
                            qtyRows.add(rowDataEntity);
                        }
                        //套件计算子项成员数量
                        if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
                            // The child recalculation runs for each real change, whether or not
                            // the quantity crossed zero.
                            calcChildRowQty(row);
                        }
                    }
                    //设置批号是否可用
                    LotCacheHelper.setLotEnable(qtyRows, this.getView(), getPageCache());
                    break;
                }
                case "material": {
                    for (int i = 0; i < changeSet.length; i++) {
                        ChangeData changeData = changeSet[i];

                        // 更换物料同时更新套件转换模式值
                        if (changeSet[i].getNewValue() != null) {
                            // With a non-null new material, the row's kit transfer model is set
                            // before any kit field state is handled.
                            DynamicObject material = (DynamicObject) changeSet[i].getNewValue();
                            final int row = changeData.getRowIndex();
                            AbstractGrid entry = this.getControl("billentry");
                            // The reference row starts as the grid focus row. A SELECT_MATERIALROW
                            // value overrides it, and an EXPANDKITPARENTROW value overrides both
                            // with the changed row itself.
                            int foucsRow = entry.getEntryState().getFocusRow();
                            //除套件子项、取消套件勾选的物料外，所有套件转换模式与其同行物料一致。
                            if(StringUtils.isNotEmpty(getPageCache().get(SELECT_MATERIALROW))){
                                foucsRow = Integer.parseInt(getPageCache().get(SELECT_MATERIALROW));
                            }
                            //操作分录行
                            if(StringUtils.isNotEmpty(getPageCache().get(EXPANDKITPARENTROW))){
                                foucsRow = row;
                            }
                            // The reference row's kit link and product type decide whether the
                            // model is copied from that row or taken from the new material.
                            Long pID = (Long) getModel().getValue("kitpid", foucsRow);
                            String productType = (String) getModel().getValue("producttype", foucsRow);
                            // The transfer-model write is guarded so that it does not start the
                            // kittransfermodel branch for this row.
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            // A reference row linked to a kit (kitpid neither null nor 0) that is
                            // not a kit parent lends its transfer model to the changed row.
                            // Example: focus row 2, a child with kitpid 7, and changed row 4 → row
                            // 4 takes row 2's model. When both are the same row, nothing is
                            // written.
                            if ( pID != null && !Long.valueOf("0").equals(pID)
                                    && !ProductTypeEnum.KITPARENT.getValue().equals(productType)){
                                if (foucsRow != row) {
                                    String kitTransferModel = (String) getModel().getValue("kittransfermodel", foucsRow);
                                    getModel().setValue("kittransfermodel", kitTransferModel, row);
                                }
                            } else if (material != null) {
                                // Otherwise the material's own kit return model becomes the row's
                                // transfer model, but only if the material has a master record.
                                DynamicObject masterMaterial = material.getDynamicObject("masterid");
                                if (masterMaterial != null) {
                                    // 物料的套件退货模式转为单据层套件转换模式
                                    getModel().setValue("kittransfermodel",
                                            material.getString("kitreturnmodel"), row);
                                }
                            }
                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                        }
                        // Field states and the child defaults copied from the parent are refreshed
                        // only for real material changes, one row at a time.
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIndex = changeSet[i].getRowIndex();
                            //套件设置相关字段状态
                            if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
                                setOneKitColumnEnable(rowIndex);
                                setKitDeliverColumnDefault(Collections.singletonList(rowIndex));
                            }
                        }
                    }
                    break;
                }
                case "kittransfermodel": {
                    // Only rows whose product type is kit parent pass a new model down; edits on
                    // child or standard rows have no effect here.
                    if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
                        for (int i = 0; i < changeSet.length; i++) {
                            if (!CommonUtils.isRealChanged(changeSet[i])) {
                                continue;
                            }
                            int parentRowIndex = changeSet[i].getRowIndex();
                            String productType = (String) getModel().getValue("producttype", parentRowIndex);
                            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                // A cleared model is passed on as null. In that case each child's
                                // enablement falls back to its own stored kittransfermodel.
                                String kitTransferModel  = null;
                                if (changeSet[i].getNewValue() != null) {
                                    kitTransferModel = changeSet[i].getNewValue().toString();
                                }
                                // Children's field states follow the parent's new model first.
                                // Then their settle org, inventory org, owner type and owner are
                                // copied from the parent row.
                                setChildDeliverColumnEnable(childIndexList, kitTransferModel);
                                setKitDeliverColumnDefault(childIndexList, parentRowIndex);
                            }
                        }
                    }
                    break;
                }
                case "customer": {
                    // Only the first change is read, and a cleared customer leaves the receiving
                    // fields as they are.
                    DynamicObject customer = (DynamicObject) changeSet[0].getNewValue();
                    if (customer != null) {
                        // 收货客户相关字段赋值
                        DynamicObject reccustomer = customer.getDynamicObject("delivercustomerid");
                        // When the customer has no delivery customer, the customer itself supplies
                        // the receiving customer, linkman and address. Otherwise the delivery
                        // customer supplies all three.
                        if (reccustomer == null) {
                            this.getModel().setValue("reccustomer", customer.getPkValue());
                            this.getModel().setValue("reclinkman", CustomerHelper.getLinkman(customer));
                            this.getModel().setValue("receiveaddress", CustomerHelper.getAddress(customer));
                        } else {
                            this.getModel().setValue("reccustomer", reccustomer.getPkValue());
                            this.getModel().setValue("reclinkman", CustomerHelper.getLinkman(reccustomer));
                            this.getModel().setValue("receiveaddress", CustomerHelper.getAddress(reccustomer));
                        }
                    }
                    break;
                }
                case "producttype": {
                    // Product-type rules apply only to kit-sale bills that were pushed from a
                    // source bill.
                    if (!KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
                        break;
                    }
                    String isDraw = getPageCache().get("isdraw");
                    if (isDraw == null) {
                        isDraw = String.valueOf(isDraw());
                    }
                    if (!"true".equals(isDraw)) {
                        // A non-pushed bill leaves propertyChanged at once; nothing follows the
                        // switch, so this acts like the break above.
                        return;
                    }
                    for (int i = 0; i < changeSet.length; i++) {
                        if (!CommonUtils.isRealChanged(changeSet[i])) {
                            continue;
                        }
                        // Each real change goes through these checks in order: the old type must
                        // be kit child, the new type may not be kit parent, and the row may not
                        // have a parent row. Otherwise the row is reverted and a tip is shown.
                        int rowIndex = changeSet[i].getRowIndex();
                        //不允许修改子项产品类别
                        String oldProductType = (String) changeSet[i].getOldValue();
                        String newProductType = (String) changeSet[i].getNewValue();
                        // An empty new type is skipped without being reverted.
                        if (StringUtils.isEmpty(newProductType)) {
                            continue;
                        }
                        //1.非‘套件子项’不允许切换产品类别
                        if (!ProductTypeEnum.KITCHILD.getValue().equals(oldProductType)) {
                            // The old value is written back under the guard so that this rollback
                            // does not come back through the same branch.
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            getModel().setValue("producttype", oldProductType, rowIndex);
                            this.getView().showTipNotification(ResManager.loadKDString("非“套件子项”不允许切换产品类别。", "ReturnApplyEditPlugin_3",
                                    "scmc-sm-formplugin", new Object[]{}));
                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                        }else {
                            //3.'套件子项'切换成'套件父项'，不允许；（报错提示：“套件子项”不允许切换成“套件父项”。）
                            if (ProductTypeEnum.KITPARENT.getValue().equals(newProductType)) {
                                PropertyChangeHelper.stopPropertyChange(getPageCache());
                                getModel().setValue("producttype", oldProductType, rowIndex);
                                this.getView().showTipNotification(ResManager.loadKDString("“套件子项”不允许切换成“套件父项”。", "ReturnApplyEditPlugin_4",
                                        "scmc-sm-formplugin", new Object[]{}));
                                PropertyChangeHelper.releasePropertyChange(getPageCache());
                            } else {
                                //2.'套件子项'切换产品类别前需要向上查询是否有‘套件父项’；如果有，不允许切换产品类别
                                DynamicObject parentEntry = getParentEntry(rowIndex);
                                // A child row whose kitpid matches an existing parent row stays a
                                // kit child.
                                if (parentEntry != null) {
                                    PropertyChangeHelper.stopPropertyChange(getPageCache());
                                    getModel().setValue("producttype", oldProductType, rowIndex);
                                    this.getView().showTipNotification(ResManager.loadKDString("“套件子项”存在父项，不允许切换产品类别。", "ReturnApplyEditPlugin_5",
                                            "scmc-sm-formplugin", new Object[]{}));
                                    PropertyChangeHelper.releasePropertyChange(getPageCache());
                                } else {
                                    //4.‘套件子项’无父项时，先还原产品类别，确认后再切换为标准产品
                                    PropertyChangeHelper.stopPropertyChange(getPageCache());
                                    // A parentless child is reverted first. The real switch to a
                                    // standard product happens only if the user confirms, in
                                    // confirmCallBack.
                                    getModel().setValue("producttype", oldProductType, rowIndex);
                                    PropertyChangeHelper.releasePropertyChange(getPageCache());
                                    // The row index is passed as the dialog's custom value, so the
                                    // callback knows which row to convert.
                                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGECHILDPRODTYPE, this);
                                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                                    String msg = ResManager.loadKDString("产品类别切换后，将按照标准产品流程退货，并且不允许再调整成子项产品，确定切换？",
                                            "ReturnApplyEditPlugin_6", "scmc-sm-formplugin", new Object[]{});
                                    this.getView()
                                            .showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, null,
                                                    Integer.toString(rowIndex));
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Dialog results are handled only while kit sales is on; other bills ignore every
        // callback.
        if (!KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
            return;
        }
        String backId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (backId){
            case CHANGECHILDPRODTYPE:
                if (MessageBoxResult.Yes.equals(result)) {
                    //套件发货拆分行、子项成员数量折算率、标准产品数量   清空
                    String rowIndexString = event.getCustomVaule();
                    // On confirmation, the row named by the custom value becomes a standard
                    // product and its kit product, kit link, kit quantities, transfer model and
                    // pricing mode are cleared.
                    if (rowIndexString != null && StringUtils.isNotBlank(rowIndexString)) {
                        try {
                            int rowIndex = Integer.parseInt(rowIndexString);
                            // All writes run under the guard, so setting producttype here does not
                            // run the product-type checks again.
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            getModel().setValue("producttype", ProductTypeEnum.STANDARD.getValue(), rowIndex);
                            getModel().setValue("kitproduct", null, rowIndex);
                            // Setting kitpid to 0 marks the row as unlinked, which the
                            // material-change branch treats as not belonging to a kit.
                            getModel().setValue("kitpid", 0L, rowIndex);
                            getModel().setValue("kitqty", BigDecimal.ZERO, rowIndex);
                            getModel().setValue("parentqty", BigDecimal.ZERO, rowIndex);
                            getModel().setValue("kittransfermodel", null, rowIndex);
                            //切换为标准产品 清空定调价模式
                            getModel().setValue("pricemodel", null, rowIndex);
                            // The guard is released before the grid refresh; a parse failure skips
                            // every write and is only logged.
                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                            //切换产品类型后更新该单据体
                            getView().updateView("billentry");
                        } catch (NumberFormatException e) {
                            LOG.info("CHANGECHILDPRODTYPE NumberFormatException" + e.getMessage());
                        }
                    }
                }
                break;
            default:
        }
    }

    /**
     * Domain "6" sets the row's owner type to supplier and leaves the owner untouched. Any other
     * or empty business type sets it to org, and SalesOrgHelper fills the owner from the header
     * org and the row's inventory org only when the owner is empty.
     */
    private void initOrgDefaultValue(int rowIndex, DynamicObject org) {
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        if (bizType != null && "6".equals(bizType.getString("domain"))) {
            getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), rowIndex);
        } else {
            getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), rowIndex);
            // 设置归属
            if (getModel().getValue("owner", rowIndex) == null) {
                SalesOrgHelper.setOwner(rowIndex, this.getModel(), org,
                        (DynamicObject) getModel().getValue("entryinvorg", rowIndex), this.getPageCache());
            }
        }
    }

    /**
     * 归属类型状态维护
     */
    private void setOwnerTypeEnable() {
        // Column index -1 applies the state to ownertype on every row. The column stays editable
        // only when the business type is empty or its number is "2101" or "2102".
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        if (bizType != null && !"2101".equals(bizType.getString("number"))
                && !"2102".equals(bizType.getString("number"))) {
            this.getView().setEnable(false, -1, new String[] { "ownertype" });
        } else {
            this.getView().setEnable(true, -1, new String[] { "ownertype" });
        }
    }

    /**
     * Rewrites ownertype on every row from the business type: supplier for domain "6", org
     * otherwise, including when the business type is empty.
     */
    private void setOwnerTypeDefault() {
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        if (bizType != null && "6".equals(bizType.getString("domain"))) {
            int entryRowCount = getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), i);
            }

        } else {
            int entryRowCount = getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), i);
            }
        }
    }

    /**
     * 套件字段状态维护
     * @param currencyRows
     */
    private void setKitColumnEnables(List<RowDataEntity> currencyRows) {
        // Empty or null row lists return at once. Each row reads its own stored transfer model
        // because null is passed.
        if (currencyRows == null || currencyRows.size() == 0) {
            return;
        }
        for (RowDataEntity row : currencyRows) {
            int rowIndex = row.getRowIndex();
            //套件相关字段状态维护(产品类别父项和标准产品保持初始化状态即可)
            setKitDeliverColumnEnable(rowIndex, null);
        }
    }

    /**
     * Same as setKitColumnEnables, but for plain row indexes such as those from afterAddRow.
     */
    private void setKitColumnEnable(List<Integer> rows) {
        if (rows == null || rows.size() == 0) {
            return;
        }
        for (int rowIndex : rows) {
            //套件相关字段状态维护(产品类别父项和标准产品保持初始化状态即可)
            setKitDeliverColumnEnable(rowIndex, null);
        }
    }

    /**
     * Single-row form used after a material change.
     */
    private void setOneKitColumnEnable(int rowIndex){
        //套件相关字段状态维护(产品类别父项和标准产品保持初始化状态即可)
        setKitDeliverColumnEnable(rowIndex, null);
    }

    /**
     * Passes the parent's transfer model explicitly, so children follow the parent's new value
     * rather than what is stored on their own rows.
     */
    private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel){
        if (childEntryList == null || childEntryList.size() == 0) {
            return;
        }
        for (Integer childEntryIndex : childEntryList) {
            //套件相关字段状态维护(套件子项)
            setKitDeliverColumnEnable(childEntryIndex, transferModel);
        }
    }

    /**
     * Copies settle org, inventory org, owner type and owner from the given parent row to each
     * listed row, without checking the listed rows' product types.
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex){
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }
        //套件子项字段默认取父项值
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (int childRowIndex : childIndexList) {
            setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
        }
    }

    /**
     * Looks up each kit child's parent by kitpid and copies the four default fields from it. Rows
     * of any other product type are skipped.
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList){
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }
        //套件子项字段默认取父项值
        Map<Long, DynamicObject> parentMap = new HashMap<>();
        // Parents are cached by kitpid. Example: rows 3 and 4 both with kitpid 9 → one scan for
        // row 3, and row 4 reuses the result. A kitpid with no parent is stored as null and
        // scanned again for each row.
        for (int childRowIndex : childIndexList) {
            //该套件子项产品类型必须是子项产品 才符合默认赋值逻辑
            String productType = (String) getModel().getValue("producttype", childRowIndex);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                //查询子项对应的父项
                Long pID = (Long) getModel().getValue("kitpid", childRowIndex);
                DynamicObject parentEntry = parentMap.get(pID);
                if (parentEntry == null) {
                    parentEntry = getParentEntry(childRowIndex);
                    parentMap.put(pID, parentEntry);
                }
                if (parentEntry != null) {
                    setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
                }
            }
        }
    }

    /**
     * Copies the parent row's values as they stand, including nulls, in the order settle org,
     * inventory org, owner type, owner.
     */
    private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
        getModel().setValue("entrysettleorg", parentEntry.get("entrysettleorg"), childRowIndex);
        getModel().setValue("entryinvorg", parentEntry.get("entryinvorg"), childRowIndex);
        getModel().setValue("ownertype", parentEntry.get("ownertype"), childRowIndex);
        getModel().setValue("owner", parentEntry.get("owner"), childRowIndex);
    }

    /**
     * Sets per-row field states for kit children; kit parents and standard products keep their
     * initial states. While a kit parent row is being expanded, the method returns before changing
     * anything.
     */
    private void setKitDeliverColumnEnable(int rowIndex, String transfermodel){
        //套件相关字段状态维护(产品类别父项和标准产品保持初始化状态即可)
        String productType = (String) getModel().getValue("producttype", rowIndex);
        //是关联下推
        String isDraw = getPageCache().get("isdraw");
        if (isDraw == null) {
            isDraw = String.valueOf(isDraw());
        }
        //展开套件过程中不处理
        if (!StringUtils.isEmpty(getPageCache().get(EXPANDKITPARENTROW))) {
            return;
        }
        // For non-pushed bills, a child whose parent has a BOM and a material whose kitstructctl
        // is NONADJ gets quantity, auxiliary quantity, unit and material locked. Otherwise
        // auxiliary quantity is opened only when the row has an auxiliary unit.
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && !"true".equals(isDraw)) {
            DynamicObject parentRow = getParentEntry(rowIndex);
            if (parentRow != null) {
                DynamicObject kitBom = parentRow.getDynamicObject("bom");
                DynamicObject material = parentRow.getDynamicObject("material");
                if (kitBom != null && material != null && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
                    getView().setEnable(false, rowIndex, new String[]{"qty"});
                    getView().setEnable(false, rowIndex, new String[]{"auxqty"});
                    getView().setEnable(false, rowIndex, new String[]{"unit"});
                    getView().setEnable(false, rowIndex, new String[]{"material"});
                }else{
                    DynamicObject auxUnit = (DynamicObject) getModel().getValue("auxunit", rowIndex);
                    // 只有存在副单位时才可以做修改
                    if (auxUnit != null) {
                        getView().setEnable(true, rowIndex, new String[] { "auxqty" });
                    }
                }
            }
        }
        //可变化套件子项套件转换模式如果是套件内转换，则套件交付后库存组织禁用，默认继承父项库存组织、结算组织、货主类型；
        // 如果是套件外转换，则库存组织启用
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            // A null model means the row's own stored transfer model is used.
            if (transfermodel == null) {
                transfermodel = (String) getModel().getValue("kittransfermodel", rowIndex);
            }
            // KIT locks the child's inventory org and NONKIT opens it. Any other value leaves the
            // current state unchanged.
            if (KitTransferModelEnum.KIT.getValue().equals(transfermodel)) {
                getView().setEnable(false, rowIndex, new String[]{"entryinvorg"});
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) {
                getView().setEnable(true, rowIndex, new String[]{"entryinvorg"});
            }
        }
    }

    /**
     * Copies a single named field from the parent row to each listed child row.
     */
    private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column){
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }
        //子项字段取父项对应字段值
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (int childRowIndex : childIndexList) {
            getModel().setValue(column, parentEntry.get(column), childRowIndex);
        }
    }

    private DynamicObject getParentEntry(int childRowIndex) {
        // Scans every entry row of the bill in stored order and returns the first kit parent whose
        // kitpid equals the given row's kitpid, or null when none matches.
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        //先查找该子项对应的父项
        Long pID = (Long) getModel().getValue("kitpid", childRowIndex);
        DynamicObject parentEntry = null;
        for (DynamicObject entry : entrys) {
            Long entryPid = entry.getLong("kitpid");
            String productType = entry.getString("producttype");
            // Called on a kit parent row, this returns that parent row itself, since it matches
            // its own kitpid.
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue() == pID.longValue()) {
                parentEntry = entry;
                break;
            }
        }
        return parentEntry;
    }

    /**
     * Returns, in ascending order, the indexes of all kit child rows whose kitpid equals the
     * parent row's kitpid; an empty list means the parent has no children.
     */
    private List<Integer> getAllChildEntry(int parentRowIndex) {
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        Long parentPid = parentEntry.getLong("kitpid");
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = getModel().getEntryRowCount("billentry");
        for (int i = 0; i< rowCount; i++) {
            Long pID = (Long) getModel().getValue("kitpid", i);
            String productType = (String) getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
                childEntryList.add(i);
            }
        }
        return childEntryList;
    }

    /**
     * 是否关联下推的单据，用源单id判定
     *
     * @return
     */
    private boolean isDraw() {
        // Loads the link settings for this form's entity id. With no link items, the bill counts
        // as not pushed.
        String formId = this.getView().getEntityId();
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(formId);
        if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
            return false;
        }
        // The bill is parsed into an extended data set so that rows of each link entity key can be
        // looked up.
        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        DynamicObject billObj = getModel().getDataEntity();
        dataSet.Parse(new DynamicObject[] { billObj }, (MainEntityType) billObj.getDataEntityType());
        // Any link row in any link entity with a source bill id other than null or 0 marks the
        // bill as pushed, and the search stops at the first such row.
        for (LinkSetItemElement linkEntry : linkSet.getItems()) {
            ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
            if (rows != null && rows.length > 0) {
                for (ExtendedDataEntity row : rows) {
                    if (haveSourceBillId(row.getDataEntity())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean haveSourceBillId(DynamicObject linkRow) {
        LinkEntryType linkType = (LinkEntryType) linkRow.getDataEntityType();
        // The source bill id is read through the property that the link entry type names for it.
        Long sBillId = (Long) linkType.getSBillIdProp().getValueFast(linkRow);
        if (sBillId == null || sBillId == 0L) {
            return false;
        }
        return true;
    }

    /**
     * 当单位、数量有变化时，重新计算套件子项行的数量
     * @param parentRowIndex
     */
    private void calcChildRowQty(Integer parentRowIndex){
        // Recomputes child quantities from a kit parent row. It also checks kit sales itself, so
        // callers that skip that check are still limited to kit bills.
        String isDraw = getPageCache().get("isdraw");
        if (isDraw == null) {
            isDraw = String.valueOf(isDraw());
        }
        if (KitSalesHelper.isKitSale(this.getPageCache(),getModel().getDataEntityType().getName())) {
            String productType = (String) getModel().getValue("producttype", parentRowIndex);
            String transferModel = (String) getModel().getValue("kittransfermodel", parentRowIndex);
            DynamicObject kitBom = (DynamicObject) getModel().getValue("bom", parentRowIndex);
            DynamicObject parentMaterial = (DynamicObject) getModel().getValue("material", parentRowIndex);
            // Children are recomputed when the row is a kit parent and either the bill is pushed
            // with transfer model KIT, or it is not pushed, the parent has a BOM, and its
            // material's kitstructctl is NONADJ.
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && ((KitTransferModelEnum.KIT.getValue().equals(transferModel) && "true".equals(isDraw))
                    || (!"true".equals(isDraw) && kitBom != null && parentMaterial != null && KitStructCtlEnum.NONADJ.getValue().equals(parentMaterial.getString("kitstructctl"))))) {
                //根据 “标准产品基本数量”的平分折算计算“标准产品数量”
                List<Integer> allChildIndexList = getAllChildEntry(parentRowIndex);
                for (Integer childRowIndex: allChildIndexList) {
                    // The parent's base quantity is read again for each child, so every child uses
                    // the same value.
                    BigDecimal parentBaseQty = (BigDecimal) getModel().getValue("baseqty", parentRowIndex);
                    BigDecimal kitQty = (BigDecimal) getModel().getValue("kitqty", childRowIndex);
                    BigDecimal parentQty = (BigDecimal) getModel().getValue("parentqty", childRowIndex);
                    DynamicObject baseUnit = (DynamicObject) getModel().getValue("baseunit", childRowIndex);
                    DynamicObject material = (DynamicObject) getModel().getValue("material", childRowIndex);
                    DynamicObject unit = (DynamicObject) getModel().getValue("unit", childRowIndex);
                    // A child is skipped when the parent base quantity or the child's parent
                    // quantity is null or zero, or when kit quantity, unit, base unit or material
                    // is missing; a zero divisor never reaches the division.
                    if (parentBaseQty != null && parentBaseQty.compareTo(BigDecimal.ZERO) != 0 && parentQty != null && parentQty.compareTo(BigDecimal.ZERO) != 0 && kitQty != null && unit != null && baseUnit != null && material != null) {
                        DynamicObject masterMaterial = material.getDynamicObject("masterid");
                        int precision = KitSalesHelper.getUnitPrecision(baseUnit);
                        RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);
                        // Base quantity = parent base qty × kit qty ÷ parent qty, rounded with the
                        // child base unit's precision and rounding mode. Example: 10 × 3 ÷ 2 with
                        // precision 2 gives 15.00.
                        BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
                        // The base quantity is converted to the child's own unit through its
                        // master material before being written as the child quantity.
                        BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
                        getModel().setValue("qty", qty, childRowIndex);
                    }
                }
            }
        }
    }

}
