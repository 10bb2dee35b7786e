/*
 * Drives which fields and toolbar buttons are editable on a sales order change bill, keyed on each
 * row's change type (new, update or cancel) in three grids: the material entry "billentry", its
 * sub-entry delivery plan "orderdeliverentry", and the receipt plan "recplanentry". Existing rows
 * start locked. The modify operations mark the selected rows UPDATE and unlock a fixed list of
 * fields. Deleting an existing row marks it CANCEL and locks it; only rows added in this change
 * are really removed. For kit sales, parent and child rows share a kitpid, and
 * setKitPriceColumnEnable re-locks price, quantity and delivery columns by price model and
 * transfer model after every other enable step. Flags in the page cache carry state between
 * events, such as suppressing rebinding during kit deletes, allowing multi-row kit deletes, and
 * holding the old line type until a confirm dialog is answered.
 */
package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.MetaDataHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.consts.BillTplEntryConst;
import kd.scmc.sm.consts.SalesOrderEntryConst;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * Listens to row clicks on all three grids, toolbar clicks, and data binding of the material grid.
 * The other overridden form and model events (bind, add, delete, property change, operation,
 * confirm) reach it through the bill plugin base class.
 */
public class XSalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, ClickListener, EntryGridBindDataListener {

    /**
     * These keys serve both as toolbar item keys passed to setEnable and as operation keys
     * compared in beforeDoOperation. They toggle in pairs: while a row is open for change, its
     * modify key is disabled and its delete keys enabled. After a row is cancelled, the pair is
     * reversed.
     */
    public static final String BTN_MODIFY_ENTRY = "modify_entry";
    public static final String BTN_MODIFY_PAY = "modify_rec";
    public static final String BTN_MODIFY_TERM = "modify_clause";
    public static final String BTN_MODIFY_DELIVER = "modify_deliver";
    public static final String BTN_DELETEROW_ENTRY = "deleterow";
    public static final String BTN_DELETEROW_PAY = "rec_deleteentry";
    public static final String REC_DELETEROW = "rec_deleterow";
    public static final String BTN_DELETEROW_TERM = "cond_deleteentry";
    public static final String BTN_DELETEROW_DELIVER = "plan_deleteentry";
    public static final String PLAN_DELETEROW = "plan_deleterow";
    public static final String BTN_SEELOG = "seelog";
    public static final String BTN_PLAN_ADDROW = "plan_addrow";
    public static final String BAR_CHANGEDETAIL = "bar_changedetail";
    public static final String BAR_REFRESH = "bar_refresh";


    /**
     * Callback id for the line-type confirm on an ordinary new row. The old line type's primary
     * key is kept as a string under CACHE_LINETYPE until the answer arrives, because the dialog is
     * answered in a later request.
     */
    private static final String CONFIRM_LINETYPE = "confirm_linetype";
    private static final String CACHE_LINETYPE = "cache_linetype";
    /**
     * Page-cache flag set to "true" only while confirmCallBack deletes a kit parent's child rows.
     * beforeDeleteRow compares it with "true" exactly to allow a multi-row delete and take its kit
     * branch; it is put back to "false" afterward, not removed.
     */
    private static final String ISCONFIRMDELETEKITROW = "isConfirmDeleteKitRow";
    /**
     * Callback id for line-type confirms on kit parent or child rows. The answer is matched to the
     * current billentry row, not to a row index passed with the dialog.
     */
    private static final String CONFIRM_KITLINETYPE = "confirmXKitLineType";
    private static final String CACHE_KITLINETYPE = "cacheXKitLineType";

    /**
     * pagecache缓存字段标记是否在展开处理行事件中
     */
    private static final String EXPANDKITPARENTROW = "expandKitParentRow";

    /**
     * pagecache缓存字段标记是否正在删除套件行
     */
    private static final String EXPANDKITBEFOREDELETE = "expandKitBeforeDelete";

    /**
     * Header fields re-enabled after entryGridBindData disables every non-entry property, so only
     * these stay editable on the header.
     */
    private static final String[] ENABLE_FIELDS = new String[]{"biztime", "reason", "comment", "receiveaddress",
            "reclinkman", "bizdate", "operator", "dept", "linkman", "address"};

    /**
     * Material-entry fields left editable on rows marked UPDATE. Every other billentry property is
     * computed as the difference and locked.
     */
    private static final String[] ENABLE_BILLENTRY_FIELDS = new String[]{"qty", "auxqty", "price", "taxrate", "priceandtax",
            "remark", "iscontrolqty", "deliverratedown", "deliverrateup", "deliverqtydown", "deliverqtyup", "supplier"};

    //只录入金额时物料分录可编辑的字段
    private static final String[] BACK_ENABLE_BILLENTRY_FIELDS = new String[]{"qty", "auxqty", "taxrateid", "discountrate", "discounttype",
            "amount", "amountandtax", "iscontrolqty", "deliverratedown", "deliverrateup", "deliverqtydown", "deliverqtyup", "remark", "supplier"};

    /**
     * Delivery-plan fields that stay editable on UPDATE rows. Both afterBindData and the
     * modify_deliver operation subtract this list from all delivery-plan properties to get the
     * fields to lock.
     */
    private static final String[] ENABLE_DELIVERENTRY_FIELDS = new String[]{"d_plandeliverydate", "d_planqty", "d_remark", "d_plandate"};

    /**
     * Receipt-plan editable fields when the header flag ispayrate is true, so advance rate is
     * editable. PAY_AMOUNT_FIELDS below swaps the rate for an advance amount when it is false.
     */
    private static final String[] PAY_RATE_FIELDS = new String[]{"r_itemname", "r_duedate", "r_recadvancerate"};

    private static final String[] PAY_AMOUNT_FIELDS = new String[]{"r_itemname", "r_duedate", "r_recadvanceamount"};
    /**
     * Delivery columns of a kit child row whose transfer model is NONKIT. They are unlocked unless
     * the row is cancelled. Under the KIT transfer model the same names are locked instead.
     */
    private static final String[] deliverColumns = new String[]{"e_stockorg","deliverydate","iscontrolday","deliveradvdays","deliverdelaydays"};








    /**
     * All three grid lookups are null-checked, so a form layout without one of these grids just
     * skips its listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("billentry");
        if (entryGrid != null) {

            entryGrid.addRowClickListener(this);
            entryGrid.addDataBindListener(this);
        }

        EntryGrid recEntryGrid = getView().getControl("recplanentry");
        if (recEntryGrid != null) {
            recEntryGrid.addRowClickListener(this);
        }

        EntryGrid deliverEntryGrid = getView().getControl("orderdeliverentry");
        if (deliverEntryGrid != null) {
            deliverEntryGrid.addRowClickListener(this);
        }
        this.addItemClickListeners("advcontoolbarap2");
    }


    /**
     * The billentry bind listener is added here, in registerListener and in beforeBindData, each
     * time only if the grid exists.
     */
    @Override
    public void initialize() {
        EntryGrid entry = this.getControl("billentry");
        if (entry!=null) {
            entry.addDataBindListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        EntryGrid entryGrid = getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

    }


    /**
     * 按钮操作前事件监听注册
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        // Permission is checked before any item-specific rule. checkPermission only restricts the
        // change-detail item, so every other item passes straight to the switch below.
        String itemKey = e.getItemKey();
        boolean checkPermission = checkPermission(itemKey);
        //无权限
        if (!checkPermission) {
            getView().showErrorNotification(ResManager.loadKDString("无操作权限。", "XSalesOrderPlugin_6", "scmc-sm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        switch (itemKey) {
            case "bar_save":
                // Saving needs the change-bill date. An empty date cancels the click before the
                // save operation starts.
                Date bizdate = (Date) getModel().getValue("bizdate");
                if (bizdate == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择变更单日期。", "XSalesOrderPlugin_7", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;

            case "bar_refresh":
            case "bar_changedetail":
                // Refresh and change-detail first reload the bill by its own id through
                // RowOPHelper. An empty result means the record no longer exists, so the click is
                // cancelled with an error instead of refreshing stale data.
                Long pk = (Long) getModel().getValue("id");
                Set<Long> pkSet = new HashSet<>();
                pkSet.add(pk);

                DynamicObject[] bills = RowOPHelper.getBills(pkSet, getView().getEntityId());
                if (bills.length == 0) {
                    String tips = ResManager.loadKDString("数据不存在，可能已被删除。", "DeliverNoticeRowClosePlugin_9", "scmc-sm-formplugin", new Object[0]);
                    this.getView().showErrorNotification(tips);
                    e.setCancel(true);
                    return;
                }
                break;

        }


    }

    /**
     * 按钮操作触发事件监听
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // After modify_rec, receipt plan amounts are recalculated from the view and then the
        // unremaining amount is adjusted on the model, in that order. Other item keys do nothing
        // here.
        switch (itemKey) {
            case "modify_rec":
                //修改收款计划按钮点击之后，调整行的收款计划的金额信息
                SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
            default:
                break;
        }
    }

    /**
     * 检查权限
     *
     * @return
     */
    private boolean checkPermission(String itemKey) {
        // Only BAR_CHANGEDETAIL needs a permission lookup; every other key returns true.
        boolean hasPer = true;
        switch (itemKey) {
            //变更详情操作，满足权限才可变更
            case BAR_CHANGEDETAIL:
                hasPer = getUserPermission("01RKP4/KBG34");
                break;
            default:
                break;
        }
        return hasPer;
    }

    private boolean getUserPermission(String permissionId) {
        // Checks the fixed permission id against the current user, the header org, this form's
        // entity id and the entity's app id. OrgHelper returns an int, and only the value 1 counts
        // as granted.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String formId=this.getView().getEntityId();
        String appId = getModel().getDataEntityType().getAppId();
        int checkPermission = OrgHelper.checkPermission(userId,(Long)org.getPkValue(), appId, formId, permissionId);
        return 1==checkPermission;
    }

    /**
     * Runs when billentry rows are bound to the grid. It locks header fields outside
     * ENABLE_FIELDS, then per row locks UPDATE rows down to their editable list and cancelled rows
     * entirely, leaving ADDNEW rows alone. Kit locks are reapplied last.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        //是否在展开行中
        if(StringUtils.isNotEmpty(getPageCache().get(EXPANDKITPARENTROW))
        || StringUtils.isNotEmpty(getPageCache().get(EXPANDKITBEFOREDELETE))){
            return;
        }
        // Nothing is done while either kit flag is set, so rows being expanded or deleted inside
        // beforeDeleteRow are not re-enabled mid-operation.
        try(TraceSpan span = Tracer.create(XSalesOrderPlugin.class.getSimpleName(),
                "entryGridBindData")) {
            // Disabling all header properties must come before re-enabling ENABLE_FIELDS; in the
            // other order every header field would end locked.
            IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
            //设置非分录字段为不可编辑
            getView().setEnable(Boolean.FALSE, MetaDataHelper.getAllPropertyNameNoEntry(dt));
            getView().setEnable(Boolean.TRUE, this.getEnableField());
            //设置分录整行为不可编辑 未录入项除外
            final String[] billEntry1 = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
            // The fields to lock are all billentry properties minus the editable list. For
            // example, {material, unit, qty, price} minus {qty, price, …} leaves {material, unit}
            // locked.
            String[] billEntry2 = this.getEntryEnableField();
            //billEntry1 - billEntry2
            String[] billEntry3 = getDifferentFromString(billEntry1, billEntry2);
            for (RowDataEntity row : e.getRows()) {
                int i = row.getRowIndex();
                //是否只输入金额
                final Boolean inputMount = (Boolean) getModel().getValue("inputamount");
                // inputamount is a header value, so when it is true every UPDATE row uses the
                // amount-entry list. Once billEntry3 is replaced, later rows keep the same
                // replacement.
                if(ChangeTypeEnum.UPDATE.getValue().equals(getModel().getValue("entrychangetype",i))){
                    //只录入金额时，使用对应的可编辑字段
                    if(inputMount){
                        String[] billEntry4 = BACK_ENABLE_BILLENTRY_FIELDS;
                        billEntry3 = getDifferentFromString(billEntry1, billEntry4);
                    }
                    getView().setEnable(Boolean.FALSE, i, billEntry3);
                }else if(ChangeTypeEnum.CANCEL.getValue().equals(getModel().getValue("entrychangetype",i))){
                    getView().setEnable(Boolean.FALSE, i, billEntry1);
                }
                // Kit rules run after the change-type locks so they can lock price columns or
                // unlock them again on each bound row.
                setKitPriceColumnEnable(row.getRowIndex());
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Empty rows are cleared first so the row counts used below cover only rows that hold
        // data.
        super.afterBindData(e);
        try(TraceSpan span = Tracer.create(XSalesOrderPlugin.class.getSimpleName(),
                "afterBindData")) {
            this.getModel().clearNoDataRow();
            this.getModel().forceClearNoDataRow();
            IDataEntityType dt = getModel().getDataEntity().getDataEntityType();

            //设置收款计划整行为不可编辑未录入项除外
            int recEntryCount = getModel().getEntryRowCount("recplanentry");
            // Receipt-plan rows follow the same scheme as material rows: UPDATE rows lock all but
            // the editable list, and cancelled rows lock everything. ispayrate is read through
            // toString and parseBoolean, so only the text "true" selects the rate list.
            final String[] payEntry1 = MetaDataHelper.getAllPropertyName4Entry(dt, "recplanentry");
            final String[] payEntry2 = this.getEnablePayEntryField(Boolean.parseBoolean(getModel().getValue("ispayrate").toString()));//收款计划可编辑项
            final String[] payEntry3 = getDifferentFromString(payEntry1, payEntry2);
            for (int i = 0; i < recEntryCount; i++) {
                String changeType = (String) getModel().getValue("recentrychangetype", i);
                if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                    getView().setEnable(Boolean.FALSE, i, payEntry3);
                } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                    getView().setEnable(Boolean.FALSE, i, payEntry1);
                }
            }

            //设置订单发货计划整行为不可编辑未录入项除外
            int deliverEntryCount = getModel().getEntryRowCount("orderdeliverentry");
            // Delivery-plan rows get the same treatment using ENABLE_DELIVERENTRY_FIELDS. ADDNEW
            // rows in both loops keep whatever state the grid gave them.
            final String[] deliverEntry1 = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
            final String[] deliverEntry2 = ENABLE_DELIVERENTRY_FIELDS;
            final String[] deliverEntry3 = getDifferentFromString(deliverEntry1, deliverEntry2);
            for (int i = 0; i < deliverEntryCount; i++) {
                String changeType = (String) getModel().getValue("delentrychangetype", i);
                if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                    getView().setEnable(Boolean.FALSE, i, deliverEntry3);
                } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                    getView().setEnable(Boolean.FALSE, i, deliverEntry1);
                }
            }
            // getUnVisibleField returns an empty array, so this call hides no field as written.
            getView().setVisible(Boolean.FALSE, this.getUnVisibleField());
            //只录入金额时，按是否含税切换金额字段的可编辑状态
            if (!"1".equals(getPageCache().get("inputamount")) && (Boolean) getModel().getValue("inputamount")) {
                // Applies only when the page cache "inputamount" is not "1" and the header
                // inputamount is true. A tax-inclusive bill then lets users edit amountandtax and
                // locks amount; otherwise the reverse. Row index -1 is passed instead of a single
                // row.
                Boolean istax = (Boolean) getModel().getValue("istax");
                if (istax) {
                    getView().setEnable(Boolean.TRUE, -1, "amountandtax");
                    getView().setEnable(Boolean.FALSE, -1, "amount");
                } else {
                    getView().setEnable(Boolean.FALSE, -1, "amountandtax");
                    getView().setEnable(Boolean.TRUE, -1, "amount");
                }
            }

            //按套件行控制价格等字段的编辑状态
            int rowCount = getModel().getEntryRowCount("billentry");
            // Kit locks run last on every row so price and delivery columns controlled by the kit
            // override the earlier enable calls.
            for(int i=0;i<rowCount;i++){
                setKitPriceColumnEnable(i);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Reacts only to entity operations. After unaudit the whole view is refreshed. After
        // changedetail the change log row is looked up and shown in a modal form.
        if(afterDoOperationEventArgs.getSource() instanceof EntityOperate) {
            try(TraceSpan span = Tracer.create(XSalesOrderPlugin.class.getSimpleName(),
                    "beforeDoOperation: "+((EntityOperate) afterDoOperationEventArgs.getSource()).getOperateKey());) {
                if ("unaudit".equals(((EntityOperate) afterDoOperationEventArgs.getSource()).getOperateKey())) {
                    getView().updateView();
                }

                if ("changedetail".equals(((EntityOperate) afterDoOperationEventArgs.getSource()).getOperateKey())) {
                    IDataModel bill = this.getModel();
                    // The log record of sm_xsalorderlog is matched on three filters at once: the
                    // source bill id, this change bill's id, and the source bill version.
                    Long srcBillID = (Long) bill.getValue("srcid");
                    String version = (String) bill.getValue("version");

                    QFilter qFilter1 = new QFilter("srcbillid", "=", srcBillID);
                    QFilter qFilter2 = new QFilter("xbillid", "=", bill.getValue("id"));
                    QFilter qFilter3 = new QFilter("srcbillversion", "=", version);

                    DynamicObject xSalOrderBillLog = BusinessDataServiceHelper.loadSingleFromCache("sm_xsalorderlog",
                            new QFilter[]{qFilter1, qFilter2, qFilter3});
                    String xMDJson = (String) xSalOrderBillLog.get("xmdjson_tag");

                    // The log's xmdjson_tag text is handed to the sm_mdlogshow form as the custom
                    // parameter "mdlog", shown modally with an empty caption.
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("sm_mdlogshow");
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    fsp.setCaption("");
                    fsp.setCustomParam("mdlog", xMDJson);
                    this.getView().showForm(fsp);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles the three modify operations. Each needs at least one selected row, marks the
        // selected rows UPDATE, locks every field of those rows outside the editable list,
        // re-enables the list, and flips the modify and delete buttons. An empty selection cancels
        // and returns before super is called.
        if(args.getSource() instanceof EntityOperate) {
            IDataModel bill = this.getModel();
            IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
            try(TraceSpan span = Tracer.create(XSalesOrderPlugin.class.getSimpleName(),
                    "beforeDoOperation: "+((EntityOperate) args.getSource()).getOperateKey())) {
                if (BTN_MODIFY_ENTRY.equals(((EntityOperate) args.getSource()).getOperateKey())) {//物料修改

                    EntryGrid entryGrid = this.getView().getControl("billentry");
                    // Selection indexes come from the grid control, not the model, so they reflect
                    // what the user highlighted.
                    int[] rows = entryGrid.getSelectRows();
                    if (rows.length == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "XSalesOrderPlugin_8", "scmc-sm-formplugin", new Object[0]), 3000);
                        args.setCancel(true);
                        return;
                    }
                    //套件正常销售单据的展开的整棵树也需修改整个树的单据
                    if(KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())){
                        // For kit sales, related rows that are already cancelled join the change.
                        // A selected parent pulls in its cancelled children, and a selected child
                        // pulls in its cancelled parent. Example: parent at row 2 with children at
                        // rows 3 and 4, where row 4 is cancelled; selecting row 2 gives {2, 4}.
                        Set<Integer> needChangeRows = new HashSet<Integer>(8);
                        // A HashSet removes duplicates when several selected rows pull in the same
                        // related row. The rebuilt rows array is in hash order, not grid order.
                        for(int rowIndex:rows) {
                            needChangeRows.add(rowIndex);
                            String productType = (String) getModel().getValue("producttype", rowIndex);
                            if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                //获取所有子件行，已作废的子件行一并修改
                                List<Integer> childIndexList = getAllChildEntry(rowIndex);
                                for(Integer childRowIndex : childIndexList) {
                                    String changeType = (String) getModel().getValue("entrychangetype", childRowIndex);
                                    if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                        //加入到数组集合当中
                                        needChangeRows.add(childRowIndex);
                                    }
                                }
                            }else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                // getParentRowIndex returns null when no parent row with the same
                                // kitpid exists, so an orphan child adds nothing.
                                Integer parentRowIndex = getParentRowIndex(rowIndex);
                                if(parentRowIndex != null) {
                                    String changeType = (String) getModel().getValue("entrychangetype", parentRowIndex);
                                    if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                        //加入到数组集合当中
                                        needChangeRows.add(parentRowIndex);
                                    }
                                }
                            }
                        }
                        // The set holds at least the selected rows, so rows is always replaced by
                        // the expanded list here.
                        if(needChangeRows!=null && !needChangeRows.isEmpty()) {
                            Integer[] temp = needChangeRows.toArray(new Integer[0]);
                            rows = new int[temp.length];
                            for (int i = 0; i < temp.length; i++) {
                                rows[i] = temp[i];
                            }
                        }
                    }

                    //修改物料时，其关联的发货计划行状态也一并变更
                    for (int i = 0; i < rows.length; i++) {
                        // The row's delivery plans are read from the data entity. Any plan that
                        // was cancelled is set back to UPDATE and fully enabled, so reopening a
                        // material row also reopens its plans.
                        bill.setValue("entrychangetype", ChangeTypeEnum.UPDATE.getValue(), rows[i]);
                        //改成了改物料，其关联的订单发货计划行状态也要变化
                        DynamicObject parent = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry").get(rows[i]);
                        // The plan's seq is 1-based, while setEnable takes a 0-based row, hence
                        // seq - 1. Example: seq 3 enables row 2 of the sub-grid.
                        DynamicObjectCollection delivers = parent.getDynamicObjectCollection("orderdeliverentry");
                        final String[] deliverEntry = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
                        if (delivers != null && delivers.size() > 0) {
                            for (int j = 0; j < delivers.size(); j++) {
                                DynamicObject deliver = delivers.get(j);
                                int seq = deliver.getInt("seq");
                                if (ChangeTypeEnum.CANCEL.getValue().equals(deliver.getString("delentrychangetype"))) {
                                    deliver.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                                    this.getView().setEnable(Boolean.TRUE, seq - 1, deliverEntry);
                                }
                            }
                            this.getView().setEnable(Boolean.TRUE, new String[]{BTN_PLAN_ADDROW});
                            // The plan change types were written straight onto the DynamicObject,
                            // bypassing the model, so the sub-grid must be refreshed to show them.
                            this.getView().updateView("orderdeliverentry"); //强制update数据
                        }
                    }
                    //设置分录整行为不可编辑未录入项除外
                    final String[] billEntry1 = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
                    // billEntry2 is the list that gets enabled and billEntry3 the list that gets
                    // locked.
                    String[] billEntry2 = ENABLE_BILLENTRY_FIELDS;
                    String[] billEntry3 = getDifferentFromString(billEntry1, billEntry2);
                    Boolean inputMount = (Boolean) getModel().getValue("inputamount");
                    // The amount-entry lists are used only when the header inputamount is true and
                    // the page cache "inputamount" is "1". This condition is stricter than the one
                    // in entryGridBindData and afterAddRow.
                    if(inputMount && "1".equals(getPageCache().get("inputamount"))){
                        //只录入金额时，使用对应的可编辑字段
                        String[] billEntry4 = BACK_ENABLE_BILLENTRY_FIELDS;
                        billEntry3 = getDifferentFromString(billEntry1, billEntry4);
                        billEntry2 = billEntry4;
                    }
                    // Locking before enabling means a field named in both lists ends up editable.
                    for (int i = 0; i < rows.length; i++) {
                        this.getView().setEnable(Boolean.FALSE, rows[i], billEntry3);
                        this.getView().setEnable(Boolean.TRUE, rows[i], billEntry2);
                    }
                    //套件正常销售处理
                    if(KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())){
                        // Kit locks are reapplied after the blanket enable, so kit-controlled
                        // price and delivery columns go back to locked.
                        setKitRowEnable(rows);
                    }

                    //删除行打开
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_ENTRY});
                    //取消修改
                    this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_ENTRY});
                    //发货计划新增行可编辑
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_PLAN_ADDROW});

                } else if (BTN_MODIFY_PAY.equals(((EntityOperate) args.getSource()).getOperateKey())) {//收款计划修改

                    // Receipt-plan modify: selected rows become UPDATE and get the rate or amount
                    // field list according to ispayrate.
                    EntryGrid entryGrid = this.getView().getControl("recplanentry");
                    int[] rows = entryGrid.getSelectRows();
                    if (rows.length == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "XSalesOrderPlugin_8", "scmc-sm-formplugin", new Object[0]), 3000);
                        args.setCancel(true);
                        return;
                    }
                    for (int i = 0; i < rows.length; i++) {
                        bill.setValue("recentrychangetype", ChangeTypeEnum.UPDATE.getValue(), rows[i]);
                    }
                    final String[] payEntry1 = MetaDataHelper.getAllPropertyName4Entry(dt, "recplanentry");
                    // The same ispayrate rule as afterBindData keeps the editable set consistent
                    // between reload and modify.
                    final String[] payEntry2 = this.getEnablePayEntryField(Boolean.parseBoolean(getModel().getValue("ispayrate").toString()));
                    final String[] payEntry3 = getDifferentFromString(payEntry1, payEntry2);
                    for (int i = 0; i < rows.length; i++) {
                        this.getView().setEnable(Boolean.FALSE, rows[i], payEntry3);
                        this.getView().setEnable(Boolean.TRUE, rows[i], payEntry2);
                    }
                    // Both delete keys of the receipt plan open and its modify key closes until a
                    // cancelled row is clicked again.
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_PAY});
                    this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_PAY});
                    this.getView().setEnable(Boolean.TRUE, new String[]{REC_DELETEROW});

                } else if (BTN_MODIFY_DELIVER.equals(((EntityOperate) args.getSource()).getOperateKey())) {//发货计划修改
                    //确认进行修改

                    EntryGrid entryGrid = this.getView().getControl("orderdeliverentry");
                    // Delivery-plan modify works the same way with the fixed
                    // ENABLE_DELIVERENTRY_FIELDS list.
                    int[] rows = entryGrid.getSelectRows();
                    if (rows.length == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "XSalesOrderPlugin_8", "scmc-sm-formplugin", new Object[0]), 3000);
                        args.setCancel(true);
                        return;
                    } else {
                        for (int i = 0; i < rows.length; i++) {
                            bill.setValue("delentrychangetype", ChangeTypeEnum.UPDATE.getValue(), rows[i]);
                        }
                        final String[] deliverEntry1 = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
                        final String[] deliverEntry2 = ENABLE_DELIVERENTRY_FIELDS;
                        final String[] deliverEntry3 = getDifferentFromString(deliverEntry1, deliverEntry2);
                        for (int i = 0; i < rows.length; i++) {
                            this.getView().setEnable(Boolean.FALSE, rows[i], deliverEntry3);
                            this.getView().setEnable(Boolean.TRUE, rows[i], deliverEntry2);
                        }
                        this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_DELIVER});
                        this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_DELIVER});
                        this.getView().setEnable(Boolean.TRUE, new String[]{PLAN_DELETEROW});
                    }
                }
            }
        }
        // The base handler runs after this plugin's changes, and is skipped when an empty
        // selection returned early above.
        super.beforeDoOperation(args);
    }



    //删除行处理：已有的行按作废(CANCEL)处理，只有新增行才真正删除


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Existing rows are turned into CANCEL rows and the platform delete is cancelled. Only
        // ADDNEW rows are let through or removed here, so previously saved data is never
        // physically deleted.
        super.beforeDeleteRow(e);
        IDataModel bill = this.getModel();
        String entryName = e.getEntryProp().getName();
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        // rows lists every row the user asked to delete. Apart from the kit branch, only the first
        // index is examined.
        int[] rows = e.getRowIndexs();
        // The bill type is read once because the join-quantity check below treats one specific
        // bill type number differently.
        DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
        // 分录删除行限制：除确认删除套件子件外，不允许批量删除
        if((!KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName()) || !"true".equals(getPageCache().get(ISCONFIRMDELETEKITROW)))
                && rows.length > 1 ){
            // Any multi-row delete is cancelled unless it is a kit sale with ISCONFIRMDELETEKITROW
            // set to "true".
            e.setCancel(true);
        }
        // Also stops when the base handler or the check above already cancelled the event.
        if(e.isCancel()){
            e.setCancel(true);
            return;
        }
        try (TraceSpan span = Tracer.create(XSalesOrderPlugin.class.getSimpleName(), "beforeDeleteRow: " + entryName)) {
            // Material rows take the kit branch only during the confirmed kit-child delete from
            // confirmCallBack; every other delete goes to the single-row branch.
            if ("billentry".equals(entryName)) {
                if(KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())
                        && "true".equals(getPageCache().get(ISCONFIRMDELETEKITROW))){
                    // Each row is handled by its change type. An UPDATE row with no downstream
                    // quantity becomes CANCEL. An ADDNEW row is queued for real removal. Any other
                    // row, for example one already cancelled, is left as is. Except when every row
                    // is ADDNEW, the platform delete is cancelled.
                    List<Integer> needRealDelete = new ArrayList<>(8);
                    boolean isDelete = false;
                    boolean isShowTipMsg = false;
                    for(int deleteRowIndex:rows){
                        if(ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("entrychangetype", deleteRowIndex))){
                            boolean check = true;
                            // A row is blocked if any join-quantity field from
                            // SalesOrderEntryConst is above zero, or, for the one bill type, if
                            // arjoinqty is above zero. A blocked row stays UPDATE.
                            for (int s = 0; s < SalesOrderEntryConst.getJoinQtyFields().size(); s++) {
                                //校验行动作
                                String field = SalesOrderEntryConst.getJoinQtyFields().get(s);
                                if ( ((BigDecimal) getModel().getValue(field, deleteRowIndex)).doubleValue() > 0
                                        || (billtype.get("number").equals("sm_XSalesOrder_SERV_BT_S")
                                        && (((BigDecimal) getModel().getValue("arjoinqty", deleteRowIndex)).doubleValue() > 0))) {
                                    // The tip is shown once per delete even if several rows are
                                    // blocked. It names the first one, 1-based. Example: blocked
                                    // rows 3 and 5 show "row 4".
                                    if(!isShowTipMsg) {
                                        getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行物料明细已发生业务，无法删除。",
                                                "XSalesOrderPlugin_2", "scmc-sm-formplugin", new Object[0]), deleteRowIndex + 1));
                                        isShowTipMsg = true;
                                    }
                                    check = false;
                                    break;
                                }
                            }
                            // A cleared UPDATE row becomes CANCEL with all its fields locked. Its
                            // delivery plans are not touched in this branch.
                            if (check) {
                                getModel().setValue("entrychangetype", ChangeTypeEnum.CANCEL.getValue(), deleteRowIndex);
                                getView().setEnable(Boolean.FALSE, new String[]{"deleterow"});
                                getView().setEnable(Boolean.TRUE, new String[]{"modify_entry"});
                                final String[] billEntry1 = MetaDataHelper.getAllPropertyName4Entry(getModel().getDataEntity().getDataEntityType(), "billentry");
                                //设置该行整行不可编辑
                                getView().setEnable(Boolean.FALSE, deleteRowIndex, billEntry1);
                            }
                            // Cancelling the event stops the platform from deleting any of the
                            // rows, including queued ADDNEW ones. That is why those are deleted
                            // explicitly below.
                            e.setCancel(true);
                            isDelete = true;
                        }else if(ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("entrychangetype", deleteRowIndex))){
                            // New rows hold no saved data, so they are the only ones really
                            // removed.
                            needRealDelete.add(deleteRowIndex);
                        }else{
                            // Rows already cancelled, or with any other change type, cannot be
                            // deleted again; the event is cancelled.
                            e.setCancel(true);
                            isDelete = true;
                        }

                    }
                    // The manual delete is needed only when the event was cancelled and some rows
                    // are ADDNEW. If every row was ADDNEW, the event stays open and the platform
                    // deletes them itself.
                    if(isDelete && !needRealDelete.isEmpty()){
                        Integer[] temp = needRealDelete.toArray(new Integer[0]);
                        int[] needDeleteRows = new int[temp.length];
                        for (int i = 0; i < temp.length; i++) {
                            needDeleteRows[i] = temp[i];
                        }
                        // The flag makes entryGridBindData and setKitPriceColumnEnable skip their
                        // work during the nested delete. It is removed right after, and
                        // afterDeleteRow removes it too.
                        getPageCache().put(EXPANDKITBEFOREDELETE, "true");
                        getModel().deleteEntryRows("billentry", needDeleteRows);
                        getPageCache().remove(EXPANDKITBEFOREDELETE);
                    }else {
                        // When nothing is removed manually, kit locks are refreshed on all rows so
                        // newly cancelled rows lock and the rest keep their kit rules.
                        int rowCount = getModel().getEntryRowCount("billentry");
                        for (int i = 0; i < rowCount; i++) {
                            setKitPriceColumnEnable(i);
                        }
                    }
                } else {
                    // A kit parent row cannot be deleted on its own here. It is only removed
                    // through the line-type confirm path.
                    String productType = (String) getModel().getValue("producttype",e.getRowIndexs()[0]);
                    if(ProductTypeEnum.KITPARENT.getValue().equals(productType)){
                        e.setCancel(true);
                        return;
                    }

                    // An UPDATE row is checked for downstream business the same way as in the kit
                    // branch. If it is clear, it becomes CANCEL and its delivery plans follow it.
                    if (ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("entrychangetype", e.getRowIndexs()[0]))) {
                        boolean check = true;
                        for (int s = 0; s < SalesOrderEntryConst.getJoinQtyFields().size(); s++) {
                            //校验行动作
                            String field = SalesOrderEntryConst.getJoinQtyFields().get(s);
                            if ( ((BigDecimal) getModel().getValue(field, e.getRowIndexs()[0])).doubleValue() > 0
                                    || (billtype.get("number").equals("sm_XSalesOrder_SERV_BT_S")
                                    && (((BigDecimal) getModel().getValue("arjoinqty", e.getRowIndexs()[0])).doubleValue() > 0))) {
                                getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行物料明细已发生业务，无法删除。",
                                        "XSalesOrderPlugin_2", "scmc-sm-formplugin", new Object[0]), e.getRowIndexs()[0] + 1));
                                check = false;
                                break;
                            }
                        }
                        if (check) {
                            getModel().setValue("entrychangetype", ChangeTypeEnum.CANCEL.getValue(), e.getRowIndexs()[0]);

                            //关联修改订单发货计划行的状态 若该行是修改或作废则改为作废并置灰 若该行是新增，则直接删除该行
                            DynamicObject parent = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry").get(e.getRowIndexs()[0]);
                            // Plans already UPDATE or CANCEL become CANCEL and are locked. ADDNEW
                            // plans are removed from the collection because they were never saved.
                            DynamicObjectCollection delivers = parent.getDynamicObjectCollection("orderdeliverentry");
                            final String[] deliverEntry = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
                            if (delivers != null && delivers.size() > 0) {
                                int i = 0;
                                // After a removal the index steps back so the next plan is not
                                // skipped. Example: plans [A new, B updated]: i=0 removes A, --i
                                // gives -1, the loop's ++ returns to 0, which is now B.
                                for (; i < delivers.size(); i++) {
                                    DynamicObject deliver = delivers.get(i);
                                    int seq = deliver.getInt("seq");
                                    if (ChangeTypeEnum.UPDATE.getValue().equals(deliver.getString("delentrychangetype"))
                                            || ChangeTypeEnum.CANCEL.getValue().equals(deliver.getString("delentrychangetype"))) {
                                        //已是修改或已是作废，则将重置为CANCEL并将全部可编辑字段置灰
                                        deliver.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                                        this.getView().setEnable(Boolean.FALSE, seq - 1, deliverEntry);
                                    } else if (ChangeTypeEnum.ADDNEW.getValue().equals(deliver.getString("delentrychangetype"))) {
                                        //新增行则删除该分录
                                        delivers.remove(deliver);
                                        --i; //已删除一行，i--
                                    }
                                }
                                // Adding plans is closed because the parent material row is now
                                // cancelled.
                                this.getView().setEnable(Boolean.FALSE, new String[]{BTN_PLAN_ADDROW});
                                this.getView().updateView("orderdeliverentry"); //强制update数据
                            }
                            getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_ENTRY});
                            getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_ENTRY});
                            final String[] billEntry1 = MetaDataHelper.getAllPropertyName4Entry(getModel().getDataEntity().getDataEntityType(), "billentry");
                            //设置该行整行不可编辑
                            getView().setEnable(Boolean.FALSE, e.getRowIndexs()[0], billEntry1);
                        }
                        // The event is cancelled whether or not the row could be cancelled, so a
                        // saved material row never leaves the grid.
                        e.setCancel(true);
                        return;
                    } else if (!ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("entrychangetype", e.getRowIndexs()[0]))) {
                        // ADDNEW rows fall through and are deleted normally; any other non-UPDATE
                        // row is kept.
                        e.setCancel(true);
                    }
                }

            } else if ("recplanentry".equals(entryName)) {

                // Receipt plan rows: an UPDATE row that has a received amount or a remaining
                // amount above zero stays UPDATE with a tip. Otherwise it becomes CANCEL and every
                // selected row is fully locked. The platform delete is always cancelled for UPDATE
                // rows.
                if (ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("recentrychangetype", e.getRowIndexs()[0]))) {
                    BigDecimal recamount = (BigDecimal) this.getModel().getValue("r_recamount", e.getRowIndexs()[0]);
                    BigDecimal remainamount = (BigDecimal) this.getModel().getValue("r_remainamount", e.getRowIndexs()[0]);

                    if (recamount.doubleValue() > 0 || remainamount.doubleValue() > 0) {  //已收款金额或剩余金额大于0时不能删除
                        bill.setValue("recentrychangetype", ChangeTypeEnum.UPDATE.getValue(), e.getRowIndexs()[0]);
                        getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行收款计划已发生业务，无法删除。", "XSalesOrderPlugin_3", "scmc-sm-formplugin", new Object[0]), e.getRowIndexs()[0] + 1));
                    } else {
                        bill.setValue("recentrychangetype", ChangeTypeEnum.CANCEL.getValue(), e.getRowIndexs()[0]);
                        getView().setEnable(Boolean.TRUE, e.getRowIndexs()[0], "recentrychangetype");
                        //设置该行后面的字段都不可编辑
                        getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_PAY});
                        getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_PAY});


                        final String[] recEntry = MetaDataHelper.getAllPropertyName4Entry(dt, "recplanentry");
                        for (int i = 0; i < rows.length; i++) {
                            this.getView().setEnable(Boolean.FALSE, rows[i], recEntry);
                        }
                        this.getView().setEnable(Boolean.FALSE, new String[]{REC_DELETEROW});

                    }
                    e.setCancel(true);
                } else if (ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("recentrychangetype", e.getRowIndexs()[0]))) {
                    // A new receipt-plan row is really deleted. Its change-type cell is only
                    // locked before the delete proceeds.
                    getView().setEnable(Boolean.FALSE, e.getRowIndexs()[0], "recentrychangetype");
                } else {
                    e.setCancel(true);
                }


            } else if ("orderdeliverentry".equals(entryName)) {
                // Delivery plan rows: an actual delivered quantity above zero blocks cancelling.
                // Otherwise the row becomes CANCEL, gets locked, and its modify button reopens.
                if (ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("delentrychangetype", e.getRowIndexs()[0]))) {
                    BigDecimal actqty = (BigDecimal) this.getModel().getValue("d_actqty", e.getRowIndexs()[0]);

                    if (actqty.doubleValue() > 0) {
                        bill.setValue("delentrychangetype", ChangeTypeEnum.UPDATE.getValue(), e.getRowIndexs()[0]);
                        getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行发货计划已发生业务，无法删除。", "XSalesOrderPlugin_4", "scmc-sm-formplugin", new Object[0]), e.getRowIndexs()[0] + 1));
                    } else {
                        bill.setValue("delentrychangetype", ChangeTypeEnum.CANCEL.getValue(), e.getRowIndexs()[0]);
                        getView().setEnable(Boolean.TRUE, e.getRowIndexs()[0], "delentrychangetype");
                        //设置该行后面的字段都不可编辑
                        getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_DELIVER});
                        getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_DELIVER});
                        getView().setEnable(Boolean.FALSE, new String[]{PLAN_DELETEROW});
                        final String[] deliverEntry = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
                        for (int i = 0; i < rows.length; i++) {
                            this.getView().setEnable(Boolean.FALSE, rows[i], deliverEntry);
                        }

                    }
                    e.setCancel(true);
                } else if (ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("delentrychangetype", e.getRowIndexs()[0]))) {
                    // New delivery-plan rows are really deleted; other non-UPDATE rows are kept by
                    // cancelling the event.
                    getView().setEnable(Boolean.FALSE, e.getRowIndexs()[0], "delentrychangetype");
                } else {
                    e.setCancel(true);
                }
            }
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The kit-delete flag is cleared here as well, so later binds are not suppressed if a
        // delete path left it set. The material grid is then refreshed.
        getPageCache().remove(EXPANDKITBEFOREDELETE);
        getView().updateView("billentry");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //手工创建订单才需要处理字段变化的情况
        String billcretype = getPageCache().get("billcretype");
        // Field changes are handled only for bills created manually, as judged by the page-cache
        // "billcretype" value. They are skipped while PropertyChangeHelper's stop flag is set,
        // such as during an internal restore.
        if(!BillImportHelper.isManual(billcretype)){
            return;
        }
        //是否禁用字段处理变化事件
        if(PropertyChangeHelper.isStopPropertyChange(getPageCache())){
            return;
        }
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (fieldKey){
            //行类型处理
            case "linetype":
                // Each changed row is handled separately. A change whose old and new values
                // CommonUtils considers equal is ignored.
                for(int i= 0;i<changeSet.length;i++){
                    //是真正变化了才处理
                    if (CommonUtils.isRealChanged(changeSet [i]))
                    {
                        changeLineType(changeSet[i].getOldValue(), changeSet[i].getNewValue(), changeSet[i].getRowIndex());
                    }
                }
                break;
            //折扣方式处理，不支持折扣额时还原为旧值
            case "discounttype":
                for(int i= 0;i<changeSet.length;i++){
                    //是真正变化了才处理
                    if (CommonUtils.isRealChanged(changeSet [i]))
                    {
                        // The fixed-amount discount type is refused in this change flow. The row's
                        // discount type is set back to its old value and a tip is shown.
                        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(changeSet [i].getNewValue()))
                        {
                            getView().showTipNotification(ResManager.loadKDString("旧变更不支持折扣方式为“折扣额”，请切换到新变更。",
                                    "XSalesOrderPlugin_9", "scmc-sm-formplugin", new Object[0]));

                            getModel().setValue("discounttype", changeSet [i].getOldValue(), changeSet[i].getRowIndex());
                        }
                    }
                }
                break;
            default:
                break;
        }



    }

    /**
     * 更改行联动处理
     * @param oldValue
     * @param newValue
     * @param rowIndex
     */
    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
        //当原行类型不为空，而新行类型为空时，不允许修改
        if(oldValue != null && newValue == null) {
            // Clearing a row's line type is not allowed. The old primary key is written back with
            // the stop flag set so propertyChanged ignores this write, and the flag is released
            // afterward.
            PropertyChangeHelper.stopPropertyChange(getPageCache());
            getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
            PropertyChangeHelper.releasePropertyChange(getPageCache());
        }else if(ChangeTypeEnum.ADDNEW.getValue().equals(getModel().getValue("entrychangetype", rowIndex))){
            //套件销售时，套件头行和子件行需分别确认
            if(KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                // Only rows added in this change get a confirm. Kit parent and child rows use
                // CONFIRM_KITLINETYPE, with the parent's message warning that its children are
                // deleted too.
                String productType = (String) getModel().getValue("producttype", rowIndex);
                if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                    //需要联动子件数据的删除
                    String msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息并联动删除对应套件子项物料，是否切换？","XSalesOrderPlugin_11", "scmc-sm-formplugin", new Object[0]);
                    // The dialog is answered in a later request, so the old line type is cached
                    // for a possible "No".
                    ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_KITLINETYPE, this);
                    getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
                    //当前行需临时保存旧行类型-
                    getView().getPageCache().put(CACHE_KITLINETYPE, oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
                    return;
                }else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)){
                    //父件有BOM且物料套件结构不可调整时，不做处理
                    DynamicObject parentRow = getParentEntry(rowIndex);
                    // A child of a parent that has a BOM and a NONADJ kit structure gets no
                    // dialog. The new line type stays and the row's material is kept.
                    if (parentRow != null) {
                        DynamicObject kitBom = parentRow.getDynamicObject("bom");
                        DynamicObject material = parentRow.getDynamicObject("material");
                        if (kitBom != null && material != null
                                && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
                            return;
                        }
                    }

                    //只清除自身即可
                    String msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？","XSalesOrderPlugin_10", "scmc-sm-formplugin", new Object[0]);
                    // A child row's confirm clears only that row's material, unlike the parent
                    // case.
                    ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_KITLINETYPE, this);
                    getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
                    //当前行需临时保存旧行类型-
                    getView().getPageCache().put(CACHE_KITLINETYPE, oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
                    return;
                }
            }
            //普通行弹出切换确认
            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
            // The row index is sent as the dialog's custom value so the callback can find the row.
            // The old primary key is cached as a string, or null when there was none.
            this.getView().showConfirm(null, ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？",
                    "XSalesOrderPlugin_10", "scmc-sm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));
            //当前行需临时保存旧行类型-
            getView().getPageCache().put(CACHE_LINETYPE, oldValue ==null?null:((DynamicObject) oldValue).getPkValue().toString());
        }else{
            // Rows that already existed keep their material. Only supplytrans follows the new line
            // type: it is enabled when the line type has storageout, otherwise locked and set
            // false.
            if(this.getControl("supplytrans") != null) {
                DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", rowIndex);
                if (lineType != null) {
                    Boolean storageout = lineType.getBoolean("storageout");
                    if(!storageout){
                        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
                        getModel().setValue("supplytrans", false, rowIndex);
                    }else{
                        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"supplytrans"});
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answers to the two line-type confirms. "Yes" clears the material, and for
        // kit parents deletes the child rows. Any other answer restores the cached old line type.
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (key) {
            case CONFIRM_LINETYPE:
                // A missing custom value means the row is unknown, so nothing is changed.
                if(messageBoxClosedEvent.getCustomVaule()==null){
                    return;
                }
                int rowIndex = Integer.parseInt(messageBoxClosedEvent.getCustomVaule());
                if(messageBoxClosedEvent.getResult()== MessageBoxResult.Yes){
                    // changeForceRowMaterial is set only around clearing the material and removed
                    // right after. Other code can read it during the material change events.
                    getPageCache().put("changeForceRowMaterial", "true");
                    getModel().setValue("material", null, rowIndex);
                    getPageCache().remove("changeForceRowMaterial");
                    // After clearing the material, supplytrans is reset to false when the new line
                    // type lacks storageout. Its enabled state is not changed here.
                    if(this.getControl("supplytrans") != null) {
                        DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", rowIndex);
                        if (lineType != null) {
                            Boolean storageout = lineType.getBoolean("storageout");
                            if (!storageout) {
                                getModel().setValue("supplytrans", false, rowIndex);
                            }
                        }
                    }
                }else{
                    String cacheLinetype = getView().getPageCache().get(CACHE_LINETYPE);
                    // The old line type is restored between beginInit and endInit, then that cell
                    // is refreshed explicitly. The cached key is dropped after use.
                    getModel().beginInit();
                    getModel().setValue("linetype", cacheLinetype == null ? null : Long.valueOf(Long.parseLong(cacheLinetype)), rowIndex);
                    getModel().endInit();
                    this.getView().updateView("linetype", rowIndex);
                    getView().getPageCache().remove(CACHE_LINETYPE);
                    if(this.getControl("supplytrans") != null) {
                        DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", rowIndex);
                        if (lineType != null) {
                            Boolean storageout = lineType.getBoolean("storageout");
                            if(!storageout){
                                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
                                getModel().setValue("supplytrans", false, rowIndex);
                            }else{
                                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"supplytrans"});
                            }
                        }
                    }
                }
                break;
            case CONFIRM_KITLINETYPE:
                // Kit confirms carry no row index, so the current billentry row is taken as the
                // row that changed.
                int kitRowIndex = getModel().getEntryCurrentRowIndex("billentry");
                if (MessageBoxResult.Yes.equals(result)) {
                    //清除当前套件和子件信息
                    String productType = (String) getModel().getValue("producttype", kitRowIndex);
                    if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                        // All children are collected, including cancelled ones.
                        // ISCONFIRMDELETEKITROW lets beforeDeleteRow accept the multi-row delete
                        // and run its kit branch, where ADDNEW children are removed and UPDATE
                        // children are cancelled.
                        List<Integer> childIndexList = getAllChildEntry(kitRowIndex);
                        if (childIndexList != null && !childIndexList.isEmpty()) {
                            Integer[] temp = childIndexList.toArray(new Integer[0]);
                            int[] intArray = new int[temp.length];
                            for (int i = 0; i < temp.length; i++) {
                                intArray[i] = temp[i];
                            }
                            getPageCache().put(ISCONFIRMDELETEKITROW, "true");
                            getModel().deleteEntryRows("billentry", intArray);
                            // The flag is reset to "false" rather than removed, and
                            // beforeDeleteRow only tests for "true".
                            getPageCache().put(ISCONFIRMDELETEKITROW, "false");
                        }
                    }
                    //清除当前行物料
                    getPageCache().put("changeForceRowMaterial", "true");
                    // The current row's material is cleared under the same force flag as the
                    // ordinary case, then the whole view is refreshed because rows may have been
                    // removed.
                    getModel().setValue("material", null, kitRowIndex);
                    getPageCache().remove("changeForceRowMaterial");
                    getView().updateView();
                } else {
                    // On "No" the kit row's old line type is written back between beginInit and
                    // endInit and that cell is refreshed.
                    String cacheLinetype = getView().getPageCache().get(CACHE_KITLINETYPE);
                    getModel().beginInit();
                    getModel().setValue("linetype", cacheLinetype == null ? null : Long.valueOf(Long.parseLong(cacheLinetype)), kitRowIndex);
                    getModel().endInit();
                    this.getView().updateView("linetype", kitRowIndex);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Marks every added row ADDNEW in whichever of the three grids received it and locks its
        // change-type cell. Material rows also get their field states and kit locks set.
        super.afterAddRow(e);
        IDataModel bill = this.getModel();
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rows = e.getRowDataEntities();

        if ("billentry".equals(entryName)) {
            if (rows != null) {
                // billEntry3 is every billentry property outside the editable list. New rows have
                // those fields enabled; fields inside the list are not touched here.
                IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
                //新增的设置分录整行为不可编辑 未录入项除外
                final Boolean inputMount = (Boolean) getModel().getValue("inputamount");
                // billEntry1 is not final because the amount-entry and kit adjustments below
                // rebuild billEntry3 from it.
                String[] billEntry1 = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
                final String[] billEntry2 = this.getEntryEnableField();
                String[] billEntry3 = getDifferentFromString(billEntry1, billEntry2);
                for (RowDataEntity row : rows) {
                    bill.setValue("entrychangetype", ChangeTypeEnum.ADDNEW.getValue(), row.getRowIndex());
                    getView().setEnable(Boolean.FALSE, row.getRowIndex(), new String[]{"entrychangetype"});
                    // With header inputamount true, the amount-entry list is subtracted instead.
                    // Because billEntry3 is rebuilt from billEntry1 here, this step must run
                    // before the kit subtraction.
                    if (inputMount) {//只录入金额时使用对应的可编辑字段
                        String[] billEntry4 = BACK_ENABLE_BILLENTRY_FIELDS;
                        billEntry3 = getDifferentFromString(billEntry1, billEntry4);
                    }
                    // For kit sales, fields that the kit controls on this row are removed from the
                    // set to enable. Example: a child row priced by its parent keeps its price and
                    // amount fields out of the enable list.
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())){
                        String[] kitEnableField = getKitEnableField(row.getRowIndex());
                        if(kitEnableField!=null && kitEnableField.length>0){
                            billEntry3 = getDifferentFromString(billEntry3,kitEnableField);
                        }
                    }
                    getView().setEnable(Boolean.TRUE, row.getRowIndex(), billEntry3);
                }
            }

            // Adding a material row closes the modify button. Unless the page cache "inputamount"
            // is "1", amount and amountandtax are locked with row index -1.
            this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_ENTRY});
            if (!"1".equals(getPageCache().get("inputamount"))) {//锁定金额字段
                this.getView().setEnable(Boolean.FALSE, -1, "amountandtax");
                this.getView().setEnable(Boolean.FALSE, -1, "amount");
            }
            //套件正常销售处理
            if(rows!=null && rows.length>0
                    && KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())){
                // Kit locks are reapplied to the new rows after the enable calls above so
                // controlled columns end locked.
                int[] rowIndexs = new int[rows.length];
                for(int i = 0;i<rows.length;i++){
                    rowIndexs[i] = rows[i].getRowIndex();
                }
                setKitRowEnable(rowIndexs);
            }
        } else if ("recplanentry".equals(entryName)) {
            // New receipt-plan rows are marked ADDNEW with the change-type cell locked, and the
            // modify button closes.
            for (RowDataEntity row : rows) {
                bill.setValue("recentrychangetype", ChangeTypeEnum.ADDNEW.getValue(), row.getRowIndex());
                getView().setEnable(Boolean.FALSE, row.getRowIndex(), "recentrychangetype");
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_PAY});
        } else if ("orderdeliverentry".equals(entryName)) {
            // New delivery-plan rows get the same ADDNEW marking.
            for (RowDataEntity row : rows) {
                bill.setValue("delentrychangetype", ChangeTypeEnum.ADDNEW.getValue(), row.getRowIndex());
                getView().setEnable(Boolean.FALSE, row.getRowIndex(), "delentrychangetype");
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_DELIVER});
        }

    }

    //收款计划可编辑字段
    private String[] getEnablePayEntryField(boolean isPayRate) {
        // Picks the receipt-plan field list: rate-based when true, amount-based when false.
        if (isPayRate) {
            return PAY_RATE_FIELDS;
        } else {
            return PAY_AMOUNT_FIELDS;
        }
    }

    /**
     * 求两个集合差集
     *
     * @param billEntry1
     * @param billEntry2
     * @return
     */
    private String[] getDifferentFromString(String[] billEntry1, String[] billEntry2) {

        // Set difference of the first list minus the second. Duplicates collapse, names only in
        // the second list are ignored, and the result order is not defined. Example: {a, b, c}
        // minus {b, x} gives {a, c}.
        HashSet<String> arr1 = new HashSet<>(Arrays.asList(billEntry1));
        HashSet<String> arr2 = new HashSet<>(Arrays.asList(billEntry2));

        arr1.removeAll(arr2);

        return arr1.toArray(new String[0]);
    }

    /**
     * Returns an empty array, so afterBindData hides nothing.
     */
    private String[] getUnVisibleField() {
        String[] noField = {};
        return noField;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row -1 means no row was hit, so nothing happens. Otherwise the buttons of the clicked
        // grid are set from the clicked row's change type.
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();

        if (evt.getSource() instanceof EntryGrid && row != -1) {
            String key = ((EntryGrid) evt.getSource()).getKey();
            if ("billentry".equals(key)) {
                // A cancelled material row can be reopened but not deleted again. Its plans cannot
                // be added to, and every plan row is locked.
                String changeType = (String) this.getModel().getValue("entrychangetype", row);
                //行已作废时，允许修改，禁用删除，发货计划各行不可编辑
                if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_ENTRY});
                    this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_ENTRY});
                    this.getView().setEnable(Boolean.FALSE, new String[]{BTN_PLAN_ADDROW});
                    // The current row is set first so the delivery-plan sub-entry, its row count
                    // and its values below refer to this material row's plans.
                    this.getModel().setEntryCurrentRowIndex("billentry", row);
                    SubEntryGrid control = this.getControl("orderdeliverentry");
                    final String[] deliverEntry = MetaDataHelper.getAllPropertyName4Entry(getModel().getDataEntityType(), "orderdeliverentry");
                    if (control != null) {
                        int entryRowCount = getModel().getEntryRowCount("orderdeliverentry");
                        for (int i = 0; i < entryRowCount; i++) {
                            this.getView().setEnable(Boolean.FALSE, i, deliverEntry);
                        }
                    }

                } else {
                    // For a live material row, only plans that are themselves cancelled are
                    // locked. Modify closes, and delete and add-plan open.
                    this.getModel().setEntryCurrentRowIndex("billentry", row);
                    SubEntryGrid control = this.getControl("orderdeliverentry");
                    final String[] deliverEntry = MetaDataHelper.getAllPropertyName4Entry(getModel().getDataEntityType(), "orderdeliverentry");
                    if (control != null) {
                        int entryRowCount = getModel().getEntryRowCount("orderdeliverentry");
                        for (int i = 0; i < entryRowCount; i++) {
                            String deliverChangeType = (String) this.getModel().getValue("delentrychangetype", i);
                            if (ChangeTypeEnum.CANCEL.getValue().equals(deliverChangeType)) {//若发货计划被删除，则不可修改
                                this.getView().setEnable(Boolean.FALSE, i, deliverEntry);
                            }
                        }
                    }

                    getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_ENTRY});
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_ENTRY});
                    //发货计划新增行可编辑
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_PLAN_ADDROW});
                }
            } else if ("recplanentry".equals(key)) {
                // A cancelled receipt plan row can only be modified; any other row can be deleted.
                String changeType = (String) this.getModel().getValue("recentrychangetype", row);

                if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_PAY});
                    this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_PAY});
                    this.getView().setEnable(Boolean.FALSE, new String[]{REC_DELETEROW});

                } else {
                    getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_PAY});
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_PAY});
                    this.getView().setEnable(Boolean.TRUE, new String[]{REC_DELETEROW});
                }
            } else if ("orderdeliverentry".equals(key)) {

                // The plan's parent material row is checked first. If that row is cancelled, the
                // delivery plan modify and delete buttons are all disabled regardless of the
                // plan's own state.
                String changeType = (String) this.getModel().getValue("delentrychangetype", row);
                // 获取发货计划行所属的物料分录行，若其已作废，则修改和行删除都置灰
                DynamicObjectCollection orderdeliverentry = this.getModel().getEntryEntity("orderdeliverentry");
                // The sub-entry collection is indexed by the clicked row, and the parent is the
                // material row that holds it.
                DynamicObject order = orderdeliverentry.get(row);
                Optional billentry = Optional.ofNullable(order.getParent());
                if (billentry.isPresent()) {//不为null
                    String entrychangetype = ((DynamicObject) billentry.get()).getString("entrychangetype");
                    if (ChangeTypeEnum.CANCEL.getValue().equals(entrychangetype)) {
                        getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_DELIVER});
                        this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_DELIVER});
                        this.getView().setEnable(Boolean.FALSE, new String[]{PLAN_DELETEROW});
                        return;
                    }
                }

                // With a live parent, a cancelled plan can only be modified and any other plan can
                // only be deleted.
                if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_DELIVER});
                    this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_DELIVER});
                    this.getView().setEnable(Boolean.FALSE, new String[]{PLAN_DELETEROW});
                } else {
                    getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_DELIVER});
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_DELIVER});
                    this.getView().setEnable(Boolean.TRUE, new String[]{PLAN_DELETEROW});
                }
            }
        }

    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // No behaviour is added; the interface's default handling runs.
        RowClickEventListener.super.entryRowDoubleClick(evt);
    }


    /**
     * Protected so a subclass can supply its own header field list to entryGridBindData.
     */
    protected String[] getEnableField() {
        return ENABLE_FIELDS;
    }

    /**
     * Overridable material-entry list, read by entryGridBindData and afterAddRow but not by the
     * modify_entry operation, which uses the constant directly.
     */
    protected String[] getEntryEnableField() {
        return ENABLE_BILLENTRY_FIELDS;
    }

    /**
     * Overridable delivery-plan field list.
     */
    protected String[] getEnableDeliverEntrySynField() {
        return ENABLE_DELIVERENTRY_FIELDS;
    }

    /**
     * 获取套件头行下所有子件行索引
     * @param parentRowIndex 父件行标
     * @return
     */
    private List<Integer> getAllChildEntry(int parentRowIndex) {
        // Kit parent and children share one kitpid value. Children are the KITCHILD rows whose
        // kitpid equals the parent's, cancelled ones included. Example: parent kitpid 100, rows 1
        // and 2 are children with 100, row 3 is a child with 200; the result is [1, 2].
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry",parentRowIndex);
        Long parentPid = parentEntry.getLong("kitpid");
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = getModel().getEntryRowCount("billentry");
        for(int i=0;i<rowCount;i++){
            Long pID = (Long)getModel().getValue("kitpid",i);
            String productType = (String) getModel().getValue("producttype",i);
            if(ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()){
                childEntryList.add(i);
            }
        }

        return childEntryList;

    }

    /**
     * 获取套件头行下未作废的子件行索引
     * @param parentRowIndex 父件行标
     * @return
     */
    private List<Integer> getAllNotCancelChildEntry(int parentRowIndex) {
        // Same kitpid match as getAllChildEntry, but children whose change type is CANCEL are left
        // out.
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry",parentRowIndex);
        Long parentPid = parentEntry.getLong("kitpid");
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = getModel().getEntryRowCount("billentry");
        for(int i=0;i<rowCount;i++){
            Long pID = (Long)getModel().getValue("kitpid",i);
            String productType = (String) getModel().getValue("producttype",i);
            String changeType = (String) getModel().getValue("entrychangetype", i);
            if(ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()
                    && !ChangeTypeEnum.CANCEL.getValue().equals(changeType)){
                childEntryList.add(i);
            }
        }

        return childEntryList;

    }

    /**
     * 获取当前套件子件分录关联的套件头行分录
     * @param childRowIndex 子件行标
     * @return
     */
    private DynamicObject getParentEntry(int childRowIndex) {
        // Searches the data entity's rows for the first KITPARENT row with the child's kitpid and
        // returns it, or null when none matches.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        Long pID = (Long)getModel().getValue("kitpid",childRowIndex);
        DynamicObject parentEntry = null;
        for (DynamicObject entry : entrys) {
            Long entryPid = entry.getLong("kitpid");
            String productType = entry.getString("producttype");
            if(ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue() == pID.longValue()){
                //获取到套件头行
                parentEntry = entry;
                break;
            }
        }
        return parentEntry;
    }

    /**
     * 获取当前套件子件分录关联的套件头行索引
     * @param childRowIndex 子件行标
     * @return
     */
    private Integer getParentRowIndex(int childRowIndex) {
        // Index form of the parent lookup: it returns the first matching KITPARENT row index, or
        // null if the loop finds none.
        DynamicObject childRowEntry = getModel().getEntryRowEntity("billentry",childRowIndex);
        Long parentPid = childRowEntry.getLong("kitpid");
        int rowCount = getModel().getEntryRowCount("billentry");
        for(int i=0;i<rowCount;i++) {
            Long pID = (Long) getModel().getValue("kitpid", i);
            String productType = (String) getModel().getValue("producttype",i);
            if(ProductTypeEnum.KITPARENT.getValue().equals(productType) && parentPid.longValue() == pID.longValue()){
                return i;
            }
        }
        return null;
    }

    /**
     * 套件销售时，获取当前行受套件控制、不可编辑的字段
     * @param rowIndex 行标
     * @return
     */
    private String[] getKitEnableField(int rowIndex) {
        // Despite its name, this returns the fields that the kit controls on this row, which
        // afterAddRow keeps out of its enable list. Rows that are neither parent nor child get an
        // empty array.
        Set<String> enableField = new HashSet<String>(8);
        //金额价格字段
        Set<String> enableColumn = new HashSet<>();
        // Candidates are the constant kit price and amount fields plus the amount and quantity
        // fields KitSalesHelper lists for billentry.
        enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
        //物料分录的金额及数量字段
        List<String> amountAndQtyFields = KitSalesHelper.getAmountAndQtyFieldList(getModel().getDataEntity(true),"billentry");
        enableColumn.addAll(amountAndQtyFields);
        String productType = (String) getModel().getValue("producttype",rowIndex);

        String priceModel = (String) getModel().getValue("pricemodel",rowIndex);

        String transferModel = (String) getModel().getValue("kittransfermodel",rowIndex);
        //套件头行，定价方式为子件，所有金额价格字段均受控
        if(ProductTypeEnum.KITPARENT.getValue().equals(productType)
                && PriceModelEnum.CHILD.getValue().equals(priceModel) ){
            // A parent priced by its children may not have its own price or amount edited.
            enableField.addAll(enableColumn);
        }

        //套件子件行，定价方式为头件时，所有金额价格字段受控
        //传递方式为套件时，结算组织及发货相关字段也受控
        else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)){
            // A child priced by its parent gets the same price and amount restriction. A KIT
            // transfer model also restricts the settlement org and delivery fields.
            if(PriceModelEnum.PARENT.getValue().equals(priceModel)){
                enableField.addAll(enableColumn);
            }
            if(KitTransferModelEnum.KIT.getValue().equals(transferModel)){
                enableField.addAll(Arrays.asList("entrysettleorg", "e_stockorg", "deliverydate", "iscontrolday"
                        , "deliveradvdays", "deliverdelaydays"));
            }
            // Every child row restricts quantity control, delivery rates, supply transfer,
            // purchase org and supplier, whatever its price or transfer model.
            enableField.addAll(Arrays.asList("iscontrolqty", "deliverratedown", "deliverrateup", "supplytrans", "purorg"
                    ,"supplier"));
        }

        return enableField.toArray(new String[0]);
    }

    /**
     * 正常销售套件，设置单据分录行的字段编辑状态
     */
    private void setEntryEnable() {
        // Runs the kit column rules on every material row, but only for kit sales.
        if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())){
            int rowCount = getModel().getEntryRowCount("billentry");
            for(int i=0;i<rowCount;i++){
                setKitPriceColumnEnable(i);
            }
        }
    }

    /**
     * 正常销售套件处理，设定受控字段不可编辑
     * 从当前行读取定价方式值
     * @param rowIndex
     */
    private void setKitPriceColumnEnable(int rowIndex) {
        //是否在展开行中
        if(StringUtils.isNotEmpty(getPageCache().get(EXPANDKITPARENTROW))
                || StringUtils.isNotEmpty(getPageCache().get(EXPANDKITBEFOREDELETE))){
            // Skipped while rows are expanded or deleted under the page-cache flags, so half-built
            // kit rows are not re-evaluated.
            return;
        }

        //锁定的字段
        List<String> lockColumns = new ArrayList<>(8);
        //解锁的字段
        List<String> unlockColumns = new ArrayList<>(8);
        //金额价格及数量字段
        Set<String> enableColumn = new HashSet<>();
        // Same candidate column set as getKitEnableField, rebuilt on each call because the amount
        // and quantity list is taken from the current data entity.
        enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
        List<String> amountAndQtyFields = KitSalesHelper.getAmountAndQtyFieldList(getModel().getDataEntity(true),"billentry");
        enableColumn.addAll(amountAndQtyFields);
        // Each row is either locked or unlocked for price columns, never both. Rows that are
        // neither parent nor child set neither flag and only get the cancel lock at the end.
        boolean isLock = false,isUnLock = false;
        String productType = (String) getModel().getValue("producttype",rowIndex);
        String priceModel = (String) getModel().getValue("pricemodel",rowIndex);
        // A parent locks its price columns when priced by children and unlocks them otherwise. A
        // child locks them when priced by its parent and unlocks them otherwise.
        if(ProductTypeEnum.KITPARENT.getValue().equals(productType)){
            //按定价方式锁定或解锁金额价格字段
            if(PriceModelEnum.CHILD.getValue().equals(priceModel) ){
                isLock = true;
            }else{
                isUnLock = true;
            }
        }else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)){
            //按定价方式锁定或解锁金额价格字段
            if(PriceModelEnum.PARENT.getValue().equals(priceModel) ){
                isLock = true;
            }else{
                isUnLock = true;
            }
        }

        if(isLock){
            lockColumns.addAll(enableColumn);
        }

        // An unlocked row that is cancelled still gets those columns locked, so a cancelled row
        // never reopens here.
        if(isUnLock){
            //行已作废时锁定，否则解锁
            String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
            for(String column:enableColumn){
                if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)){
                    lockColumns.add(column);
                }else{
                    unlockColumns.add(column);
                }
            }

        }

        // A child whose parent has a BOM and a NONADJ kit structure also has quantity, aux
        // quantity, unit and material locked. Otherwise a live child with an aux unit gets aux
        // quantity unlocked.
        if(ProductTypeEnum.KITCHILD.getValue().equals(productType)){
            //父件有BOM且物料套件结构不可调整时，锁定数量、单位及物料
            DynamicObject parentRow = getParentEntry(rowIndex);
            if (parentRow != null) {
                DynamicObject kitBom = parentRow.getDynamicObject("bom");
                DynamicObject material = parentRow.getDynamicObject("material");
                if (kitBom != null && material != null
                        && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
                    lockColumns.add("qty");
                    lockColumns.add("auxqty");
                    lockColumns.add("unit");
                    lockColumns.add("material");
                } else {
                    //当前行有辅助计量单位时，解锁辅助数量
                    String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                    if(!ChangeTypeEnum.CANCEL.getValue().equals(changeType)){
                        DynamicObject auxUnit= (DynamicObject) getModel().getValue("auxunit", rowIndex);
                        if(auxUnit!=null) {
                            unlockColumns.add("auxqty");
                        }
                    }
                }
            }
        }

        // Delivery columns of a child follow the transfer model: KIT locks them, NONKIT unlocks
        // them unless the row is cancelled, and any other value leaves them untouched.
        if(ProductTypeEnum.KITCHILD.getValue().equals(productType)){
            //取传递方式
            String transfermodel = (String) getModel().getValue("kittransfermodel",rowIndex);
            //套件子件行，传递方式为套件时，锁定发货相关字段
            if(KitTransferModelEnum.KIT.getValue().equals(transfermodel)){
                lockColumns.add("e_stockorg");
                lockColumns.add("deliverydate");
                lockColumns.add("iscontrolday");
                lockColumns.add("deliveradvdays");
                lockColumns.add("deliverdelaydays");
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)){
                String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                for(String column : deliverColumns){
                    if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)){
                        lockColumns.add(column);
                    }else{
                        unlockColumns.add(column);
                    }
                }
            }
            // These child columns are locked no matter the transfer model, matching the list in
            // getKitEnableField.
            lockColumns.add("iscontrolqty");
            lockColumns.add("deliverratedown");
            lockColumns.add("deliverrateup");
            lockColumns.add("supplytrans");
            lockColumns.add("purorg");
            lockColumns.add("supplier");
        }
        // A cancelled row gets every billentry property added to the lock list.
        String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
        //作废行，整行则锁定
        if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)){
            IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
            String[] billEntry =  MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
            lockColumns.addAll(Arrays.asList(billEntry));
        }

        // Locks are applied before unlocks, so a column in both lists ends enabled. No unlock is
        // ever queued for a cancelled row, so cancelled rows stay fully locked.
        if(lockColumns!=null && !lockColumns.isEmpty()){
            for(String column:lockColumns){
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{column});
            }
        }

        if(unlockColumns!=null && !unlockColumns.isEmpty()){
            for(String column:unlockColumns){
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{column});
            }
        }
    }



    /**
     * 正常销售套件，设置指定分录行的字段编辑状态
     */
    private void setKitRowEnable(int[] rowIndexs) {
        // A null array does nothing; otherwise each listed row gets the kit column rules.
        if(rowIndexs==null){
            return;
        }
        for(int rowIndex:rowIndexs){
            setKitPriceColumnEnable(rowIndex);
        }
    }



}
