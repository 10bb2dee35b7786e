/*
 * Runs the sales-order change form's material grid. It checks toolbar clicks before they run,
 * reacts when a row's line type or change mode is edited, and keeps kit parent rows and their kit
 * child rows consistent. A parent and its children are linked by an equal "kitpid" value, and
 * "producttype" tells parent from child; the lookup helpers scan the "billentry" rows for that
 * match. Line-type confirmations open in propertyChanged and are resolved in confirmCallBack, with
 * the old line type held in the page cache in between. Field enablement is recomputed per row by
 * setKitPriceColumnEnable and setSupplytransEnable after binding, row clicks, added rows and
 * deleted rows.
 */
package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.consts.BillTplEntryConst;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * 销售订单表单插件
 */
public class XSSalesOrderPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener, RowClickEventListener {
    /**
     * Item key handled in beforeItemClick: the click is blocked on the focused row when that row
     * is cancelled, or when it is an update row whose linked quantities are not all zero.
     */
    public static final String SELCONFIG = "selconfig";
    /**
     * 确认是否删除行的key
     */
    private static final String ISCONFIRMDELETEKITROW = "isConfirmDeleteKitRow";
    /**
     * 行类型改变-确认
     */
    private static final String CONFIRM_LINETYPE = "confirm_linetype";
    /**
     * 行类型改变-缓存原值
     */
    private static final String CACHE_LINETYPE = "cache_linetype";
    /**
     * 是否是因为套件BOM的影响导致取消行
     */
    private static final String ISCANCELDELROWBECBOM = "isCancelDelRowBecBom";
    /**
     * 行类型改变-确认
     */
    private static final String CONFIRM_KITLINETYPE = "confirmXKitLineType";
    /**
     * 行类型改变-缓存原值
     */
    private static final String CACHE_KITLINETYPE = "cacheXKitLineType";
    /**
     * 非整套调拨的套件子项按变更规则控制可编辑性的发货字段
     */
    private final static String[] deliverColumns = new String[]{"e_stockorg", "deliverydate","iscontrolday","deliveradvdays","deliverdelaydays"};
    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Item clicks from this toolbar reach itemClick, which handles the "rec_modifyrow" and
        // "modifyrow" keys.
        this.addItemClickListeners("advcontoolbarap2");
        // getControl returns null when the form has no control with that key, so each registration
        // is guarded.
        Toolbar tbmainentry = this.getView().getControl("tbmainentry");
        if (tbmainentry != null) {
            tbmainentry.addItemClickListener(this);
        }
        //物料明细事件
        EntryGrid entry = this.getControl("billentry");
        // The row-click listener feeds entryRowClick and the bind-data listener feeds
        // entryGridBindData; both recompute per-row enablement.
        if (entry != null){
            //增加明细点击事件
            entry.addRowClickListener(this);
            //增加数据绑定事件
            entry.addDataBindListener(this);
        }

        // Clicks on the delivery-plan toolbar come through here; "plan_modifyrow" from that
        // toolbar is checked in beforeItemClick.
        Toolbar deliverToolbar = this.getView().getControl("tbdeliverentry");
        if (deliverToolbar != null){
            deliverToolbar.addItemClickListener(this);
        }
    }

    /**
     * Also attaches the bind-data listener to the material grid at initialization, so
     * entryGridBindData receives row bindings for "billentry".
     */
    public void initialize() {
        EntryGrid entry = this.getControl("billentry");
        if (entry != null){
            //增加数据绑定事件
            entry.addDataBindListener(this);
        }

    }

    /**
     * 工具栏按钮点击前的校验
     * @param e
     */
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case SELCONFIG:
                // A cancel already set by an earlier listener is respected, so no second tip is
                // shown for the same click.
                if (e.isCancel()){
                    return;
                }
                AbstractGrid billentry = this.getControl("billentry");
                // The focus row is -1 when no grid row has focus; the click then passes unchecked.
                int focusEntryRow = billentry.getEntryState().getFocusRow();
                if (focusEntryRow != -1) {
                    String changetype = (String)this.getModel().getValue("entrychangetype", focusEntryRow);
                    //取消行不允许选配配置号
                    if (ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
                        this.getView().showTipNotification(ResManager.loadKDString("取消行不允许选配。", "XSSalesOrderPlugin_0",
                            "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    //变更行只有已关联数量等信息为0时，才能修改配置号，否则不允许修改
                    else if (ChangeTypeEnum.UPDATE.getValue().equals(changetype)) {
                        // Each linked quantity below is read from the focused row; a null value
                        // counts the same as zero.
                        BigDecimal associatedQty = (BigDecimal)this.getModel().getValue("associatedqty", focusEntryRow);

                        BigDecimal purJoinQty = (BigDecimal)this.getModel().getValue("purjoinqty", focusEntryRow);
                        BigDecimal arJoinQty = (BigDecimal)this.getModel().getValue("arjoinqty", focusEntryRow);
                        BigDecimal cfmJoinQty = (BigDecimal)this.getModel().getValue("cfmjoinqty", focusEntryRow);

                        BigDecimal transapplyqty = (BigDecimal)this.getModel().getValue("transapplyqty", focusEntryRow);

                        BigDecimal backqty = (BigDecimal)this.getModel().getValue("backqty", focusEntryRow);
                        // Any one non-zero quantity blocks the click; for example associatedqty 0
                        // and purjoinqty 5 cancels it with the tip below, and all six at zero lets
                        // it through.
                        if ((associatedQty != null && associatedQty.compareTo(BigDecimal.ZERO) != 0)
                            ||(purJoinQty != null && purJoinQty.compareTo(BigDecimal.ZERO) != 0)
                            ||(arJoinQty != null && arJoinQty.compareTo(BigDecimal.ZERO) != 0)
                            ||(cfmJoinQty != null && cfmJoinQty.compareTo(BigDecimal.ZERO) != 0)
                            ||(transapplyqty != null && transapplyqty.compareTo(BigDecimal.ZERO) != 0)
                            ||(backqty != null && backqty.compareTo(BigDecimal.ZERO) != 0)) {
                            this.getView().showTipNotification(ResManager.loadKDString("关联数量/关联应收数量/关联确认数量/关联采购数量/已调拨申请数量/已退库数量等于0时，才允许变更配置号。",
                                "XSSalesOrderPlugin_1", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
                break;
            case "plan_modifyrow": //修改发货计划
                if (e.isCancel()){
                    return;
                }
                // Uses the model's current row of "billentry"; a negative index means no material
                // row is selected, so the delivery plan has no owner row and the click is
                // cancelled.
                int materialEntryIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                if(materialEntryIndex < 0) { // 无法获取明细行
                    e.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请选定物料明细行后再修改发货计划。", "XSalesOrderPlugin_12", "scmc-sm-formplugin", new Object[0]));
                    return;
                }

                String entryChangeType = (String)this.getModel().getValue("entrychangetype",materialEntryIndex);
                // A cancelled material row cannot have its delivery plan modified.
                if(ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) { // 取消行
                    e.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前物料明细的变更方式为“取消”，不允许执行当前操作。",
                                    "XSalesOrderPlugin_13", "scmc-sm-formplugin", new Object[0]));
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * 字段的属性改变事件逻辑
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only bills whose creation type is manual, as judged by BillImportHelper, react to field
        // changes; for any other type the method returns at once.
        String billcretype = this.getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }

        // 批量改行专用的逻辑，对处理中的事件不响应
        if(PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) return;

        // The change set can hold several rows when one edit touches many rows at once; each row
        // is handled on its own.
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        changeSet[0].getNewValue();
        //判断字段的属性改变
        switch (fieldKey) {
            case "linetype": //行类型
                int i = 0;
                for (; i < changeSet.length; i++) {
                    // Rows whose old and new values do not really differ, per
                    // CommonUtils.isRealChanged, are skipped.
                    if (CommonUtils.isRealChanged(changeSet[i])) {
                        this.changeLineType(changeSet[i].getOldValue(),changeSet[i].getNewValue(), changeSet[i].getRowIndex());
                    }
                }
                break;
            case "entrychangetype": //变更方式
                // The loop counter declared in the line-type case is reused here; it is reset
                // before the loop.
                i = 0;
                for (; i < changeSet.length; i++) {
                    if (CommonUtils.isRealChanged(changeSet[i])) {
                        this.changeEntryChangeType(changeSet[i]);
                    }
                }
                break;
            default:
                break;

        }

    }



    /**
     * Decides how a row reacts to a new line type: it restores a cleared value, refreshes
     * supplytrans for rows that are not new, or asks for confirmation before the row's material is
     * cleared, with kit rows getting their own dialog.
     */
    private void changeLineType(Object oldValue,Object newValue, int rowIndex) {
        // Clearing a line type is not allowed: the old value is written back at once, and the
        // stop/release bracket keeps this write from being handled again by propertyChanged.
        if ((oldValue != null) && (newValue == null)) {
            PropertyChangeHelper.stopPropertyChange(this.getPageCache());
            this.getModel().setValue("linetype", ((DynamicObject)oldValue).getPkValue(), rowIndex);
            PropertyChangeHelper.releasePropertyChange(this.getPageCache());
            return;
        }

        // Only rows whose change mode is add-new are asked to confirm; other rows keep their
        // material and only get supplytrans enablement recomputed.
        String entrychangetype = (String)this.getModel().getValue("entrychangetype", rowIndex);
        if (!ChangeTypeEnum.ADDNEW.getValue().equals(entrychangetype)) {
            this.setSupplytransEnable(rowIndex);
            return;
        }

        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
            //套件整机
            String productType = (String)this.getModel().getValue("producttype", rowIndex);
            // A kit parent's dialog warns that its child rows will also be deleted; the answer
            // goes to confirmCallBack under CONFIRM_KITLINETYPE.
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                String msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息并联动删除对应套件子项物料，是否切换？",
                    "XSSalesOrderPlugin_3", "scmc-sm-formplugin", new Object[0]);
                ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_KITLINETYPE, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
                // The old line type is cached as its primary key text, or null when the row had
                // none, so a "No" answer can restore it.
                this.getView().getPageCache().put(CACHE_KITLINETYPE,
                        (oldValue == null) ? null : ((DynamicObject)oldValue).getPkValue().toString());
                return;

            } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                // For a kit child whose parent has a BOM and a material set to the non-adjustable
                // kit structure, the method returns without a dialog, and the new line type stays
                // with the material untouched.
                DynamicObject parentRow = this.getParentEntry(rowIndex);
                if (parentRow != null) {
                    DynamicObject kitBom = parentRow.getDynamicObject("bom");
                    DynamicObject material = parentRow.getDynamicObject("material");
                    //父项有BOM且套件结构禁止调整时，不弹出确认
                    if ((kitBom != null) && (material != null)) {
                        String kitStructCtl = material.getString("kitstructctl");
                        if (KitStructCtlEnum.NONADJ.getValue().equals(kitStructCtl)) {
                            return;
                        }
                    }
                }
                String msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？",
                    "XSSalesOrderPlugin_2", "scmc-sm-formplugin", new Object[0]);
                ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_KITLINETYPE, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
                this.getView().getPageCache().put(CACHE_KITLINETYPE,
                        (oldValue == null) ? null : ((DynamicObject)oldValue).getPkValue().toString());
                return;
            }
        }

        // Ordinary rows pass their row index as the dialog's custom value, so the callback clears
        // or restores exactly this row.
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
        this.getView().showConfirm(null, ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？",
            "XSSalesOrderPlugin_2", "scmc-sm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
            ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));

        // The cache entry is written after the dialog call, which is fine because the callback
        // only runs once the user answers.
        this.getView().getPageCache().put(CACHE_LINETYPE,
                (oldValue == null) ? null : ((DynamicObject)oldValue).getPkValue().toString());
    }
    
    /**
     * 工具栏按钮点击：修改回款计划行、套件行修改时联动父子项的变更方式
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Receivable amounts of the collection plan are recalculated first, and the unreceived
            // amounts are adjusted from the model after that.
            case "rec_modifyrow":
                // 重新计算回款计划应收金额
                SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                // 改变回款计划中未回款金额
                SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
                break;
            // For kit sales, changing a selected row also changes its cancelled kit counterparts:
            // a selected parent revives its cancelled children, and a selected child revives its
            // cancelled parent.
            case "modifyrow":
                // 套件行修改时，对应的父项或子项中取消的行联动改为变更
                if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                    EntryGrid entryGrid = this.getView().getControl("billentry");
                    int[] rows = entryGrid.getSelectRows();
                    if (rows.length > 0) {
                        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
                        // These arrays list the columns the change model disallows and allows on
                        // changed rows; they are applied to every row flipped back to update
                        // below.
                        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
                        String[] enableProperty = ChangeModelHelper.getEnableProperty(dt, "billentry");

                        // The set starts with the selected rows, so those rows are never flipped
                        // here, yet they still get their price columns refreshed at the end.
                        Set<Integer> changedRows = new HashSet<>(8);
                        // 将changedRows初始化，将rows已经选中的行预写，后续对未选中的部分进行变更方式改变的操作
                        for (int rowIndex : rows) {
                            changedRows.add(rowIndex);
                        }

                        for (int rowIndex : rows) {
                            String productType = (String)this.getModel().getValue("producttype", rowIndex);
                            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
                                for (Integer childRowIndex : childIndexList) {
                                    // 取消的子项行改为变更行
                                    String changeType = (String)this.getModel().getValue("entrychangetype", childRowIndex.intValue());
                                    if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                        // add returns false for a row already in the set, so each
                                        // counterpart is flipped once; for example, children 2 and
                                        // 3 of cancelled parent 1 both selected flips row 1 only
                                        // when row 2 is processed.
                                        if (changedRows.add(childRowIndex)) {
                                            this.getModel().setValue("entrychangetype", ChangeTypeEnum.UPDATE.getValue(),
                                                    childRowIndex.intValue());
                                            this.getView().setEnable(Boolean.FALSE, childRowIndex.intValue(), unEnableProperty);
                                            this.getView().setEnable(Boolean.TRUE, childRowIndex.intValue(), enableProperty);
                                        }
                                    }
                                }
                            } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                Integer parentRowIndex = this.getParentRowIndex(rowIndex);
                                if (parentRowIndex != null) {
                                    String changeType = (String)this.getModel().getValue("entrychangetype", parentRowIndex.intValue());
                                    // 取消的父项行改为变更行
                                    if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                        if (changedRows.add(parentRowIndex)) {
                                            this.getModel().setValue("entrychangetype", ChangeTypeEnum.UPDATE.getValue(),
                                                    parentRowIndex.intValue());
                                            this.getView().setEnable(Boolean.FALSE, parentRowIndex.intValue(), unEnableProperty);
                                            this.getView().setEnable(Boolean.TRUE, parentRowIndex.intValue(), enableProperty);
                                        }
                                    }
                                }
                            }
                        }

                        // The set always holds at least the selected rows; it is unboxed to an int
                        // array for setKitRowEnable.
                        if ((changedRows != null) && (!changedRows.isEmpty())) {
                            Integer[] temp = changedRows.toArray(new Integer[0]);
                            rows = new int[temp.length];
                            for (int i = 0; i < temp.length; i++) {
                                rows[i] = temp[i].intValue();
                            }

                            this.setKitRowEnable(rows);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String backId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (backId) {
            case CONFIRM_LINETYPE:
                //确认后清空该行物料
                if (event.getCustomVaule() == null) {
                    return;
                }
                int rowIndex = Integer.parseInt(event.getCustomVaule());
                if (event.getResult() == MessageBoxResult.Yes) {
                    // The "changeForceRowMaterial" flag is present in the page cache only while
                    // the material is cleared and is removed right after.
                    this.getPageCache().put("changeForceRowMaterial", "true");

                    this.getModel().setValue("material", null, rowIndex);
                    this.getPageCache().remove("changeForceRowMaterial");

                    // After clearing, a line type whose storageout is false forces supplytrans to
                    // false on this row when the form has that field.
                    if (this.getControl("supplytrans") != null) {
                        DynamicObject lineType = (DynamicObject)this.getModel().getValue("linetype", rowIndex);
                        if (lineType != null) {
                            Boolean storageout = Boolean.valueOf(lineType.getBoolean("storageout"));
                            if (!storageout.booleanValue()) {
                                this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
                            }
                        }
                    }
                } else {
                    //选否 值不发生改变
                    String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
                    this.getModel().beginInit();
                    this.getModel().setValue("linetype",
                            (lineTypeId == null) ? null : Long.valueOf(Long.parseLong(lineTypeId)), rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("linetype", rowIndex);
                    //设置是否转公共仓按钮能否编辑
                    this.setSupplytransEnable(rowIndex);
                }
                break;
            case CONFIRM_KITLINETYPE:
                // The kit dialog carries no row index, so the row is taken from the current row of
                // "billentry" when the answer arrives.
                int kitRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                if (MessageBoxResult.Yes.equals(result)) {

                    String productType = (String)this.getModel().getValue("producttype", kitRowIndex);
                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                        // Every child with the parent's kitpid is removed, cancelled ones
                        // included, before the parent's material is cleared.
                        List<Integer> childIndexList = this.getAllChildEntry(kitRowIndex); // 找到所有子行进行删除
                        if ((childIndexList != null) && (!childIndexList.isEmpty())) {
                            Integer[] temp = childIndexList.toArray(new Integer[0]);
                            int[] intArray = new int[temp.length];
                            for (int i = 0; i < temp.length; i++) {
                                intArray[i] = temp[i].intValue();
                            }
                            // The flag tells beforeDeleteRow that this deletion was already
                            // confirmed, so it skips reviving cancelled rows; it is set back to
                            // "false" right after.
                            this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
                            this.getModel().deleteEntryRows("billentry", intArray);
                            this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
                        }
                    }
                    this.getPageCache().put("changeForceRowMaterial", "true");

                    this.getModel().setValue("material", null, kitRowIndex);
                    this.getPageCache().remove("changeForceRowMaterial");
                    // A full view refresh follows because rows were removed and the material
                    // changed.
                    this.getView().updateView();
                } else {
                    //取消后，行类型的值不发生改变，恢复到改变前
                    String lineTypeId = this.getView().getPageCache().get(CACHE_KITLINETYPE);
                    this.getModel().beginInit();
                    this.getModel().setValue("linetype",
                            (lineTypeId == null) ? null : Long.valueOf(Long.parseLong(lineTypeId)), kitRowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("linetype", kitRowIndex);
                }
                break;
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
            String entryName = e.getEntryProp().getName();
            if ("billentry".equals(entryName)) {
                // Scans the rows being deleted for any kit parent; the first one found is enough.
                int[] rows = e.getRowIndexs();
                boolean hasParents = false;
                for (int rowIndex : rows) {
                    String productType = (String)this.getModel().getValue("producttype", rowIndex);
                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                        hasParents = true;
                        break;
                    }
                }
                // Reviving runs when a parent is among the deleted rows and the deletion did not
                // come from the kit line-type dialog, or whenever the ISCANCELDELROWBECBOM flag is
                // "true".
                if ((hasParents && (!"true".equals(this.getPageCache().get(ISCONFIRMDELETEKITROW)))) || "true".equals(this.getPageCache().get(ISCANCELDELROWBECBOM))) {
                    List<String> oldCancelRows = new ArrayList<>();
                    // "XOrderOldCancelRows" holds row indices as comma-separated text, such as
                    // "2,5"; rows listed there were already cancelled and stay cancelled.
                    if (StringUtils.isNotEmpty(this.getPageCache().get("XOrderOldCancelRows"))) {
                        String oldCancelRowsString = this.getPageCache().get("XOrderOldCancelRows");
                        String[] oldCancelRowsStr = oldCancelRowsString.split(",");
                        for (String rowString : oldCancelRowsStr) {
                            oldCancelRows.add(rowString);
                        }
                    }

                    IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
                    String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
                    String[] enableProperty = ChangeModelHelper.getEnableProperty(dt, "billentry");


                    // For example, deleting rows 1 and 2 with "2" cached: row 1, if cancelled, is
                    // set back to update and gets the change model's enable rules, while row 2 is
                    // left cancelled.
                    for (int rowIndex : rows) {
                        if ((oldCancelRows == null) || (oldCancelRows.isEmpty())
                                || (!oldCancelRows.contains(String.valueOf(rowIndex)))) {
                            // 原本不是取消行的，由取消恢复为变更行
                            String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
                            if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                this.getModel().setValue("entrychangetype", ChangeTypeEnum.UPDATE.getValue(), rowIndex);
                                this.getView().setEnable(Boolean.FALSE, rowIndex, unEnableProperty);
                                this.getView().setEnable(Boolean.TRUE, rowIndex, enableProperty);
                            }
                        }
                    }
                    // The price and amount columns of the deleted rows are then recomputed.
                    this.setKitRowEnable(rows);
                }
            }
            // For kit sales, every row's enablement is recomputed whatever grid the rows come
            // from.
            this.setEntryEnable();
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Returns at once when PluginConnectControllHelper reports this event stopped in the page
        // cache; otherwise the selection is left unfiltered.
        boolean stopListener = PluginConnectControllHelper.isStopListener(this.getPageCache(), "beforeF7Select");
        if (stopListener) {
            return;
        }
        e.getProperty().getName();

    }

    /**
     * 获取对应套件父项的所有套件子项行
     *
     * @param parentRowIndex 套件父项行
     * @return 对应套件子项行
     */
    private List<Integer> getAllChildEntry(int parentRowIndex) {
        // Finds child rows by scanning all rows of "billentry" for a kit child with the parent's
        // kitpid; the parent row itself never matches because its producttype is not child. For
        // example, parent kitpid 100 with children of kitpid 100 at rows 1 and 2 and of 200 at row
        // 3 gives [1, 2]. The result is empty when no child matches.
        DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
        Long parentPid = parentEntry.getLong("kitpid");

        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; ++i) {
            Long pID = (Long)this.getModel().getValue("kitpid", i);
            String productType = (String)this.getModel().getValue("producttype", i);

            if ((ProductTypeEnum.KITCHILD.getValue().equals(productType)) && (parentPid.longValue() == pID.longValue())) {
                childEntryList.add(Integer.valueOf(i));
            }
        }
        return childEntryList;
    }

    /**
     * 获取对应套件父项的所有套件子项行（不包含变更方式为取消的）
     *
     * @param parentRowIndex 套件父项行
     * @return 对应套件子项行
     */
    private List<Integer> getAllNotCancelChildEntry(int parentRowIndex) {
        // Same scan as getAllChildEntry, but rows whose change mode is cancel are left out; for
        // example, children at rows 1 and 2 with row 2 cancelled give [1].
        DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
        Long parentPid = parentEntry.getLong("kitpid");

        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; ++i) {
            Long pID = (Long)this.getModel().getValue("kitpid", i);
            String productType = (String)this.getModel().getValue("producttype", i);
            String changeType = (String)this.getModel().getValue("entrychangetype", i);
            if ((ProductTypeEnum.KITCHILD.getValue().equals(productType)) && (parentPid.longValue() == pID.longValue())
                    && (!ChangeTypeEnum.CANCEL.getValue().equals(changeType))) {
                childEntryList.add(Integer.valueOf(i));
            }
        }
        return childEntryList;
    }

    /**
     * 获取对应套件子项的套件父项分录
     *
     * @param childRowIndex 套件子项行
     * @return 对应套件父项分录
     */
    private DynamicObject getParentEntry(int childRowIndex) {
        // Reads the entity's entry collection directly and returns the first kit parent whose
        // kitpid equals the child's, or null when none matches; callers use it to check the
        // parent's BOM and material.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("billentry");
        Long pID = (Long)this.getModel().getValue("kitpid", childRowIndex);
        DynamicObject parentEntry = null;
        for (DynamicObject entry : entrys) {
            Long entryPid = entry.getLong("kitpid");
            String productType = entry.getString("producttype");
            if ((ProductTypeEnum.KITPARENT.getValue().equals(productType))
                    && (entryPid.longValue() == pID.longValue())) {
                parentEntry = entry;
                break;
            }
        }

        return parentEntry;
    }

    /**
     * 获取对应套件子项的套件父项行
     *
     * @param childRowIndex 套件子项行
     * @return Integer 返回值，对应套件父项行
     */
    private Integer getParentRowIndex(int childRowIndex) {
        // Returns the row index of the first kit parent sharing the child's kitpid, or null when
        // there is none, which itemClick checks before using it.
        DynamicObject childRowEntry = this.getModel().getEntryRowEntity("billentry", childRowIndex);
        Long parentPid = childRowEntry.getLong("kitpid");

        int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; ++i) {
            Long pID = (Long)this.getModel().getValue("kitpid", i);
            String productType = (String)this.getModel().getValue("producttype", i);
            if ((ProductTypeEnum.KITPARENT.getValue().equals(productType)) && (parentPid.longValue() == pID.longValue())) {
                return Integer.valueOf(i);
            }
        }

        return null;
    }

    /**
     * 设置相关行的字段是否可以编辑
     *
     * @param rowIndexs 需要设置的行索引
     */
    private void setKitRowEnable(int[] rowIndexs) {
        // Refreshes price and amount enablement for each given row; a null array does nothing.
        if (rowIndexs == null) {
            return;
        }
        for (int rowIndex : rowIndexs) {
            this.setKitPriceColumnEnable(rowIndex);
        }
    }

    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Only kit sales adjust bound rows; each bound row gets supplytrans and price column
        // enablement recomputed.
        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
            if ((e.getRows() == null) || (e.getRows().isEmpty())) {
                return;
            }
            for (RowDataEntity row : e.getRows()) {
                int rowIndex = row.getRowIndex();
                this.setSupplytransEnable(rowIndex);
                // 处理行的字段是否可以编辑
                this.setKitPriceColumnEnable(rowIndex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After the whole form binds, every material row is refreshed, because enablement depends
        // on values loaded into each row.
        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
            int rowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < rowCount; ++i) {
                //设置是否转公共仓按钮能否编辑
                this.setSupplytransEnable(i);
                // 处理行的字段是否可以编辑
                this.setKitPriceColumnEnable(i);
            }
        }
    }

    /**
     * 处理删除行后字段的可编辑性
     */
    private void setEntryEnable() {
        // Recomputes price column enablement on every row, since deleting rows can shift row
        // indices.
        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
            int rowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < rowCount; ++i)
                // 处理行的字段是否可以编辑
                this.setKitPriceColumnEnable(i);
        }
    }

    /**
     * 新增行后处理行的字段是否可以编辑
     *
     * @param evt
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        // All rows are refreshed after an add, not only the added one, because row indices may
        // shift.
        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
            int rowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < rowCount; ++i)
                // 处理行的字段是否可以编辑
                this.setKitPriceColumnEnable(i);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Only a real row (index above -1) of the material grid is handled; unlike the bind
        // handlers, this one also runs for sales that are not kit sales.
        if((evt.getSource() instanceof EntryGrid) && (row > -1)){
            String key = ((EntryGrid)evt.getSource()).getKey();
            if("billentry".equals(key)){
                //设置是否转公共仓按钮能否编辑
                this.setSupplytransEnable(row);
                this.setKitPriceColumnEnable(row);
            }
        }
    }

    /**
     * 设置是否转公共仓按钮能否编辑
     * @param rowIndex
     */
    private void setSupplytransEnable(int rowIndex) {
        // Does nothing when the form has no supplytrans field or the row has no line type. A line
        // type with storageout false disables supplytrans and forces it to false; storageout true
        // enables it.
        if (this.getControl("supplytrans") != null) {
            DynamicObject lineType = ((DynamicObject) this.getModel().getValue("linetype", rowIndex));
            if (lineType != null) {
                Boolean storageout = lineType.getBoolean("storageout");
                if (!storageout) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "supplytrans" });
                    this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
                } else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "supplytrans" });
                }
            }
        }
    }

    /**
     * 设置行的字段是否可以编辑
     *
     * @param rowIndex 行索引
     */
    private void setKitPriceColumnEnable(int rowIndex) {
        // Builds two lists, columns to lock and columns to unlock, from the row's product type,
        // pricing model, change mode, kit structure and transfer model, then applies them to the
        // row.
        List<String> lockColumns = new ArrayList<>(8);
        List<String> unlockColumns = new ArrayList<>(8);

        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        // Columns the change model forbids on changed rows; columns in this set are unlocked only
        // on add-new rows.
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
        Set<String> unEnableColumns = new HashSet<>(8);
        if ((unEnableProperty != null) && (unEnableProperty.length > 0)) {
            unEnableColumns.addAll(Arrays.asList(unEnableProperty));
        }
        Set<String> enableColumn = new HashSet<>();
        // The candidate columns are the kit price and amount fields plus the amount and quantity
        // fields the helper finds in "billentry".
        enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
        List<String> amountAndQtyFields = KitSalesHelper.getAmountAndQtyFieldList(this.getModel().getDataEntity(true), "billentry");
        enableColumn.addAll(amountAndQtyFields);
        boolean isLock = false;
        boolean isUnLock = false;

        String productType = (String)this.getModel().getValue("producttype", rowIndex);
        String priceModel = (String)this.getModel().getValue("pricemodel", rowIndex);

        // A parent row locks the candidates when its pricing model is CHILD, and a child row locks
        // them when its model is PARENT; any other model unlocks them, and rows that are not kit
        // rows set neither flag.
        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {

            if (PriceModelEnum.CHILD.getValue().equals(priceModel)) {
                isLock = true;
            } else {
                isUnLock = true;
            }
        } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            if (PriceModelEnum.PARENT.getValue().equals(priceModel)) {
                isLock = true;
            } else {
                isUnLock = true;
            }
        }

        if (isLock) {
            lockColumns.addAll(enableColumn);
        }
        // On the unlock path, a cancelled row locks every candidate. Otherwise a column is
        // unlocked if the change model allows it or the row is add-new; a forbidden column on an
        // update row is left as it is.
        if (isUnLock) {
            String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);

            for (String column : enableColumn) {
                if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                    lockColumns.add(column);
                }
                // 非取消行：不可变更的字段只在新增行解锁
                else if (!(unEnableColumns.contains(column)) || (ChangeTypeEnum.ADDNEW.getValue().equals(changeType))) {
                    unlockColumns.add(column);
                }
            }

        }

        // A child of a parent with a BOM and the non-adjustable kit structure gets quantity,
        // auxiliary quantity, unit and material locked.
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            DynamicObject parentRow = this.getParentEntry(rowIndex);
            if (parentRow != null) {
                DynamicObject kitBom = parentRow.getDynamicObject("bom");
                DynamicObject material = parentRow.getDynamicObject("material");
                //父项有BOM且套件结构禁止调整时，子项的数量、单位、物料不可改
                if ((kitBom != null) && (material != null)
                        && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
                    lockColumns.add("qty");
                    lockColumns.add("auxqty");
                    lockColumns.add("unit");
                    lockColumns.add("material");
                } else {
                    // Otherwise auxqty is unlocked when the row has an auxiliary unit and is
                    // either add-new or not cancelled with auxunit allowed by the change model.
                    String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
                    if ((!ChangeTypeEnum.CANCEL.getValue().equals(changeType)
                            && !(unEnableColumns.contains("auxunit")))
                            || (ChangeTypeEnum.ADDNEW.getValue().equals(changeType))) {
                        DynamicObject auxUnit = (DynamicObject)this.getModel().getValue("auxunit", rowIndex);
                        if (auxUnit != null) {
                            unlockColumns.add("auxqty");
                        }
                    }
                }
            }
        }

        // 套件子项按调拨模式（整套/非整套）控制发货字段
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            // Whole-kit transfer locks every delivery field; non-whole-kit transfer decides per
            // field by change mode; any other value leaves these fields as they are.
            String transfermodel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
            if (KitTransferModelEnum.KIT.getValue().equals(transfermodel)) {
                lockColumns.add("e_stockorg");
                lockColumns.add("deliverydate");
                lockColumns.add("iscontrolday");
                lockColumns.add("deliveradvdays");
                lockColumns.add("deliverdelaydays");
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) {
                // 取消行锁定；不可变更的字段只在新增行解锁
                String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
                // For example, a non-whole-kit child in update mode with "deliverydate" forbidden
                // by the change model locks that field and unlocks the rest; an add-new row
                // unlocks all five.
                for (String column : deliverColumns) {
                    if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                        lockColumns.add(column);
                    }else if (unEnableColumns.contains(column) && (!ChangeTypeEnum.ADDNEW.getValue().equals(changeType))) {
                        lockColumns.add(column);
                    }else {
                        unlockColumns.add(column);
                    }
                }
            }
            //套件子项=》锁字段 "是否控制交货" 百分比 
            lockColumns.add("iscontrolqty");
            lockColumns.add("deliverratedown");
            lockColumns.add("deliverrateup");
            lockColumns.add("supplytrans");
            lockColumns.add("purorg");
            lockColumns.add("supplier");
        }

        // Locks are applied before unlocks, so a column in both lists ends enabled; for example,
        // auxqty locked with the candidates but unlocked above because an auxiliary unit is set
        // stays editable.
        if ((lockColumns != null) && (!lockColumns.isEmpty())) {
            for (String column : lockColumns) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { column });
            }
        }
        if ((unlockColumns != null) && (!unlockColumns.isEmpty())) {
            for (String column : unlockColumns) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { column });
            }
        }
    }

    /**
     * 变更方式字段值改变时，同步发货计划的变更方式
     *
     * @param changeSet 变更数据
     */
    private void changeEntryChangeType(ChangeData changeSet) {
        // Brings the row's delivery plans in line with the new change mode; a row without delivery
        // plans is left alone.
        int rowIndex = changeSet.getRowIndex();
        // 当前行
        DynamicObject entry = this.getModel().getEntryRowEntity("billentry", rowIndex);
        //对应的发货计划
        DynamicObjectCollection deliverEntrys = entry.getDynamicObjectCollection("orderdeliverentry");
        if (!deliverEntrys.isEmpty()) {
            // 当物料变更方式变更为取消时
            if (ChangeTypeEnum.CANCEL.getValue().equals(changeSet.getNewValue())) {
                List<DynamicObject> needDelete = new ArrayList<>(8);
                for (DynamicObject dEntry : deliverEntrys) {
                    String dChangeType = dEntry.getString("delentrychangetype");
                    if (ChangeTypeEnum.UPDATE.getValue().equals(dChangeType)) {
                        dEntry.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                    } else if (ChangeTypeEnum.ADDNEW.getValue().equals(dChangeType)) {
                        needDelete.add(dEntry);
                    }
                }
                // 新增的发货计划直接删除
                if (!needDelete.isEmpty()) {
                    // Removal happens after the loop so the collection is not changed while it is
                    // being iterated.
                    deliverEntrys.removeAll(needDelete);
                }
            } else if (ChangeTypeEnum.UPDATE.getValue().equals(changeSet.getNewValue())) {
                for (DynamicObject dEntry : deliverEntrys) {
                    String dChangeType = dEntry.getString("delentrychangetype");
                    // 变更方式被取消的分录恢复至变更状态
                    if (ChangeTypeEnum.CANCEL.getValue().equals(dChangeType)) {
                        dEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                    }
                }
            }
            // The plans are edited on the entity directly, so the delivery grid is refreshed
            // explicitly to show the result.
            this.getView().updateView("orderdeliverentry");
        }
    }
}
