/*
 * Handles the row-close button on a deliver notice bill form. beforeItemClick reloads the bill and
 * cancels the click unless no im_saloutbill bill drawn from this bill is in SAVE or SUBMIT status,
 * rows are selected, and the bill is audited and unclosed. itemClick then reloads the bill with
 * its entries and, for kit sales, widens the selection over kit parent and child rows. It marks
 * closable rows closed and derives the bill close status. In one transaction it saves the bill,
 * releases reservations for the closed entries and, when the org parameter allows, writes returned
 * quantities back to the source sales orders. Each attempt ends with an operation log entry unless
 * the transaction fails.
 */
package kd.scmc.sm.formplugin.notice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.AppParameterHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.business.helper.SbsServiceHelper;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.QFBuilder;

/**
 * DeliverNoticeRowClosePlugin.
 * 交货通知单行关闭插件
 */

public class DeliverNoticeRowClosePlugin extends AbstractBillPlugIn {
    /**
     * User id written as closer when every row ends up closed; it is used whoever clicks the
     * button.
     */
    private final static Long ADMINISTRATORID = 1L;
    private static Log log = LogFactory.getLog(DeliverNoticeRowClosePlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for clicks on the tbmainentry toolbar, which is how the rowclose
        // item reaches beforeItemClick and itemClick; a form without that toolbar gets no
        // listener.
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }


    /**
     * check 行终止状态/行关闭状态
     *
     * @param entrys,
     * @param rowIndex
     * @return java.lang.Boolean
     */
    private Boolean isCanRowClose(DynamicObjectCollection entrys, Integer rowIndex) {
        //行关闭状态
        String rowCloseStatus = entrys.get(rowIndex).getString("rowclosestatus");
        //行终止状态
        String rowTerminateStatus = entrys.get(rowIndex).getString("rowterminatestatus");
        // && binds tighter than ||, so a row is refused when its terminate status is set to
        // anything but UNROWTERMINATE, or when its close status is not UNROWCLOSE. A null
        // terminate status counts as not terminated, but a null close status refuses the row.
        if (rowTerminateStatus != null && !RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)
                || !RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }


    /**
     * 行操作
     *
     * @param e
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        EntryGrid entryGrid = this.getControl("billentry");
        // selectRows stays null when the grid is missing; nothing is then collected, isSuccess
        // stays false and the user gets the not-closable tip.
        int[] selectRows = null;
        if (entryGrid != null) {
            selectRows = entryGrid.getSelectRows();
        }

        IDataModel model = this.getModel();
        String itemKey = e.getItemKey();
        boolean isSuccess = false;
        List<Long> entryIds = new ArrayList<Long>();
        List<Integer> actualRows = new ArrayList<>();
        String msg = "";
        switch (itemKey) {
            case "rowclose":
                // The bill is reloaded by id rather than read from the form, so checks and updates
                // use stored values. beforeItemClick has already cancelled the click when no bill
                // is found, which is what lets index 0 be read directly here.
                Long pk = (Long) this.getModel().getValue("id");
                Set<Long> pkSet = new HashSet<>();
                pkSet.add(pk);
                DynamicObject bill = RowOPHelper.getDeliverBills(pkSet, true)[0];
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                Set<Long> srcBillIDs = new HashSet<>();
                Map<Long, BigDecimal> returnBackBaseQty = new HashMap<>();
                Map<Long, BigDecimal> returnBackQty = new HashMap<>();
                String srcBillEntity = "";
                if (selectRows != null) {
                    // Kit expansion happens only for kit sales. Grid row indexes are used both on
                    // the form model and on the reloaded entries, so both must list rows in the
                    // same order.
                    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                        Set<Integer> terminateRowIndex = new HashSet<>(8);
                        for (int selectRow : selectRows) {
                            // 确认点击行是否是组件，或者整单全组件套件
                            terminateRowIndex.add(selectRow);
                            String productType = (String) this.getModel().getValue("producttype", selectRow);
                            String transferModel = (String) this.getModel().getValue("kittransfermodel", selectRow);
                            // Only rows whose transfer model is KIT are expanded; any other
                            // selected row stays in the set as chosen and is filtered later by the
                            // status loop.
                            if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    // A kit parent closes together with all its children or not at
                                    // all: if the parent or any child is refused, the parent is
                                    // dropped and no child is added. A parent with no child rows
                                    // stays selected alone.
                                    Boolean isCanAddAllChild = Boolean.TRUE;
                                    if (!isCanRowClose(entrys, selectRow)) {
                                        isCanAddAllChild = Boolean.FALSE;
                                    }
                                    if (isCanAddAllChild) {
                                        List<Integer> allChildRowIndex = getAllChildIndex(selectRow);
                                        if (allChildRowIndex != null && !allChildRowIndex.isEmpty()) {
                                            for (Integer childRowIndex : allChildRowIndex) {
                                                if (!isCanRowClose(entrys, childRowIndex)) {
                                                    isCanAddAllChild = Boolean.FALSE;
                                                }
                                            }
                                            if (isCanAddAllChild) {
                                                terminateRowIndex.addAll(allChildRowIndex);
                                            } else {
                                                // 移除不可关闭的行，不影响其他行的行关闭操作
                                                terminateRowIndex.remove(selectRow);
                                            }
                                        }
                                    } else {
                                        // 移除不可关闭的行，不影响其他行的行关闭操作
                                        terminateRowIndex.remove(selectRow);
                                    }
                                } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                    // A kit child pulls in its parent row and every child sharing
                                    // its kitpid, since getAllChildIndex is called with the
                                    // child's own row and so finds its siblings and itself.
                                    // Example: selecting child row 3 of parent row 1 with children
                                    // 2 and 3 yields rows 1, 2 and 3 when all are closable. When
                                    // no parent row is found, only the siblings are checked.
                                    Integer parentRowIndex = getParentIndex(selectRow);
                                    Boolean isCanAddAllChild = Boolean.TRUE;
                                    if (parentRowIndex != null) {
                                        // A refused parent drops the selected child without
                                        // checking its siblings.
                                        if (!isCanRowClose(entrys, parentRowIndex)) {
                                            isCanAddAllChild = Boolean.FALSE;
                                        } else {
                                            terminateRowIndex.add(parentRowIndex);
                                        }
                                    }
                                    if (isCanAddAllChild) {
                                        List<Integer> allChildRowIndex = getAllChildIndex(selectRow);
                                        if (allChildRowIndex != null && !allChildRowIndex.isEmpty()) {
                                            for (Integer childRowIndex : allChildRowIndex) {
                                                if (!isCanRowClose(entrys, childRowIndex)) {
                                                    isCanAddAllChild = Boolean.FALSE;
                                                }
                                            }
                                            if (isCanAddAllChild) {
                                                terminateRowIndex.addAll(allChildRowIndex);
                                            } else {
                                                // 移除不可关闭的行，不影响其他行的行关闭操作
                                                terminateRowIndex.remove(selectRow);
                                                // Removing the parent undoes the add made above when
                                                // a sibling is refused.
                                                terminateRowIndex.remove(parentRowIndex);
                                            }
                                        }
                                    } else {
                                        // 移除不可关闭的行，不影响其他行的行关闭操作
                                        terminateRowIndex.remove(selectRow);
                                    }
                                }
                            }
                        }
                        // The set goes back into selectRows in set order; an empty set yields
                        // null, which skips the status loop and leaves isSuccess false.
                        if (!terminateRowIndex.isEmpty()) {
                            Integer[] temp = terminateRowIndex.toArray(new Integer[]{});
                            selectRows = new int[temp.length];
                            for (int i = 0; i < temp.length; i++) {
                                selectRows[i] = temp[i];
                            }
                        } else {
                            selectRows = null;
                        }
                    }

                    if (selectRows != null) {
                        // Every row, including those added by kit expansion, is checked again
                        // here. Rows already terminated or closed are skipped silently, and
                        // isSuccess turns true as soon as one row passes.
                        for (int selectRow : selectRows) {
                            //行关闭状态
                            String rowCloseStatus = entrys.get(selectRow).getString("rowclosestatus");
                            //行终止状态
                            String rowTerminateStatus = entrys.get(selectRow).getString("rowterminatestatus");
                            Long srcBillEntryID = entrys.get(selectRow).getLong("srcbillentryid");
                            Long srcBillID = entrys.get(selectRow).getLong("srcbillid");
                            Long entryID = (Long) entrys.get(selectRow).getPkValue();

                            if (rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) {
                                if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {
                                    isSuccess = true;
                                    entryIds.add(entryID);
                                    // The source id is collected even when it is 0, so a row
                                    // without a source still makes srcBillIDs non-empty.
                                    srcBillIDs.add(srcBillID);
                                    actualRows.add(selectRow);
                                    BigDecimal baseQty = entrys.get(selectRow).getBigDecimal("baseqty");
                                    BigDecimal assoiateBaseQty = entrys.get(selectRow).getBigDecimal("associatedbaseqty");
                                    BigDecimal qty = entrys.get(selectRow).getBigDecimal("qty");
                                    BigDecimal assoiateQty = entrys.get(selectRow).getBigDecimal("associatedqty");
                                    // Only the last non-empty source entity is kept, and the
                                    // write-back tests it against every collected source id.
                                    if (StringUtils.isNotEmpty(entrys.get(selectRow).getString("srcbillentity"))) {
                                        srcBillEntity = (String) model.getValue("srcbillentity", selectRow);
                                    }
                                    // getLong yields 0 for an empty source, so rows without a
                                    // source return nothing. Example: qty 10 with associated qty 4
                                    // returns 6 to the source entry. Rows with the same source
                                    // entry add up.
                                    if (srcBillID != 0 && srcBillEntryID != 0) {
                                        returnBackQty.merge(srcBillEntryID, qty.subtract(assoiateQty), BigDecimal::add);
                                        returnBackBaseQty.merge(srcBillEntryID, baseQty.subtract(assoiateBaseQty), BigDecimal::add);
                                    }
                                }
                            }
                        }
                    }
                }

                log.info("行关闭-校验状态，" + isSuccess);
                // 校验通过，开始更新
                if (isSuccess) {
                    log.info("行关闭-执行开始" + isSuccess);
                    for (int actualRow : actualRows) {
                        // Statuses are changed on the reloaded bill, not on the form model; the
                        // refresh after the save shows them on the page.
                        entrys.get(actualRow).set("rowclosestatus", RowCloseStatusEnum.ROWCLOSE.getValue());
                    }
                    // The bill starts as CLOSED and stays so unless some entry's row close status
                    // equals the UNCLOSED value of CloseStatusEnum; the loop stops at the first
                    // such entry. Rows closed just above are seen here because the loop reads the
                    // same entries.
                    String closeStatus = CloseStatusEnum.CLOSED.getValue();
                    for (DynamicObject billEntry : entrys) {
                        String rowCloseStatus = billEntry.getString("rowclosestatus");
                        if (CloseStatusEnum.UNCLOSED.getValue().equals(rowCloseStatus)) {
                            closeStatus = CloseStatusEnum.UNCLOSED.getValue();
                            break;
                        }
                    }
                    bill.set("closestatus", closeStatus);
                    // Closer and close date are set only when the computed status is CLOSED.
                    // The closer is always ADMINISTRATORID, not the current user.
                    if (CloseStatusEnum.CLOSED.getValue().equals(closeStatus)) {
                        bill.set("closer", ADMINISTRATORID);
                        bill.set("closedate", TimeServiceHelper.now());
                    }
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    // closetoupdate is read for the form's org. When it is null, no sales order is
                    // written back; a non-null value is unboxed as a boolean.
                    Object param = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate");
                    log.info("行关闭-获取到的应用参数:" + param);
                    List<DynamicObject> salOrderColl = new ArrayList<>();
                    if (param != null) {
                        boolean closetoupdate = (boolean) param;
                        // Write-back needs the parameter on, at least one source id, and the last
                        // non-empty source entity equal to sm_salorder. The sales orders are built
                        // before the transaction from the quantities summed per source entry id.
                        if (closetoupdate && srcBillIDs.size() > 0 && "sm_salorder".equals(srcBillEntity)) {
                            salOrderColl = RowOPHelper.buildSalorders(srcBillIDs, returnBackBaseQty, returnBackQty, RowCloseStatusEnum.ROWCLOSE);
                        }
                    }
                    // The bill save, the reservation release and the sales order save share one
                    // transaction. Any exception marks it for rollback, shows and logs the
                    // message, and returns before the success notice and the operation log.
                    try (TXHandle txHandle = TX.required(this.getClass().getName() + "update")) {
                        log.info("行关闭-开启事务，准备更新");
                        String errorMsg = "";
                        try {
                            //更新本单数据
                            SaveServiceHelper.update(bill);
                            //释放预留
                            String entryidsStr = JSON.toJSONString(entryIds.toArray(new Long[]{}));
                            // Reservations are released for the entries closed here, passed as a
                            // JSON array of ids together with this form's entity name and the
                            // rowclose operation.
                            SbsServiceHelper.invokeBizService("ReserveService", "doReleaseReserveByEntryIds",
                                    new Object[]{this.getModel().getDataEntityType().getName(), "rowclose", entryidsStr});

                            //更新关联订单数据
                            if (salOrderColl.size() > 0) {
                                SaveServiceHelper.update(salOrderColl.toArray(new DynamicObject[]{}));
                                log.info("行关闭-更新订单结束");
                            }
                            // Refresh reloads the page so the saved statuses show; it runs inside
                            // the try, so an exception here also rolls the transaction back.
                            this.getView().invokeOperation("refresh");
                        } catch (KDBizException kde) {
                            txHandle.markRollback();
                            errorMsg = ResManager.loadKDString("行关闭失败:", "DeliverNoticeRowClosePlugin_0", "scmc-sm-formplugin");
                            this.getView().showMessage(errorMsg + kde.getMessage());
                            log.error(errorMsg + kde.getMessage());
                            return;
                        } catch (Exception kde) {
                            txHandle.markRollback();
                            errorMsg = ResManager.loadKDString("行关闭失败:", "DeliverNoticeRowClosePlugin_0", "scmc-sm-formplugin");
                            this.getView().showMessage(errorMsg + kde.getMessage());
                            log.error(errorMsg + kde.getMessage());
                            return;
                        }
                    }

                    this.getView().showSuccessNotification(ResManager.loadKDString("行关闭操作成功。", "DeliverNoticeRowClosePlugin_1", "scmc-sm-formplugin"));
                    msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”成功。", "DeliverNoticeRowClosePlugin_8", "scmc-sm-formplugin"), this.getModel().getValue("billno"), RowOPHelper.getOpName("sm_delivernotice", itemKey));
                } else {
                    // Reached when no selected row passed the status checks, including when the
                    // grid gave no selection.
                    this.getView().showTipNotification(ResManager.loadKDString("选中的分录行不可关闭。", "DeliverNoticeRowClosePlugin_2", "scmc-sm-formplugin"));
                    msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”失败。", "DeliverNoticeRowClosePlugin_7", "scmc-sm-formplugin"), this.getModel().getValue("billno"), RowOPHelper.getOpName("sm_delivernotice", itemKey));
                }

                // The operation log is written for success and for refused selections alike,
                // against the org on the form.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                OperationResult operationResult = RowOPHelper.createOperationResult();
                RowOPHelper.writeLog(operationResult, org, itemKey, msg, "sm_delivernotice");
                log.info("行关闭-执行结束" + isSuccess);
                break;
        }
    }

    /**
     * Runs before itemClick and is the gate that cancels the rowclose click; other item keys pass
     * through untouched.
     */
    public void beforeItemClick(BeforeItemClickEvent e) {
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = null;
        if (entryGrid != null) {
            selectRows = entryGrid.getSelectRows();
        }
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "rowclose":
                Long pk = (Long) this.getModel().getValue("id");
                Set<Long> pkSet = new HashSet<>();
                pkSet.add(pk);
                // An empty array means the bill is no longer stored, so the click is cancelled
                // with an error notice.
                DynamicObject[] deliverBills = RowOPHelper.getDeliverBills(pkSet, false);
                if (deliverBills.length == 0) {
                    String tips = ResManager.loadKDString("数据不存在，可能已被删除。", "DeliverNoticeRowClosePlugin_9", "scmc-sm-formplugin");
                    this.getView().showErrorNotification(tips);
                    e.setCancel(true);
                    return;
                } else {
                    DynamicObject bill = deliverBills[0];
                    // A click already cancelled by an earlier handler stays cancelled, and
                    // checkRowOperation is then skipped.
                    if (!e.isCancel() && checkRowOperation(selectRows, bill)) {
                        break;
                    } else {
                        e.setCancel(true);
                        return;
                    }
                }
            default:
                break;

        }
    }

    private boolean checkRowOperation(int[] selectRows, DynamicObject bill) {
        // Each later check runs only while earlier ones passed, so the user sees one tip, for the
        // first failure. The downstream query always runs first, even with no rows selected.
        boolean check = true;
        QFBuilder qfBuilder = new QFBuilder();
        // Looks for im_saloutbill bills whose entries name this form's entity and this bill's id
        // as source and whose status is SAVE or SUBMIT; one such bill blocks the row close.
        qfBuilder.add("billentry.srcbillentity", "=", this.getModel().getDataEntityType().getName());
        qfBuilder.add("billentry.srcbillid", "=", this.getModel().getDataEntity().getPkValue());
        qfBuilder.add("billstatus", "in", Arrays.asList(StatusEnum.SAVE.getValue(), StatusEnum.SUBMIT.getValue()));
        if (QueryServiceHelper.exists("im_saloutbill", qfBuilder.toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("下游单据存在“保存”或“提交”状态，无法进行行关闭。",
                    "DeliverNoticeRowClosePlugin_3", "scmc-sm-formplugin"));
            check = false;
        }
        if (check && (selectRows == null || selectRows.length == 0)) {
            // 行关闭：请选择分录行。
            this.getView().showTipNotification(ResManager.loadKDString("请选择分录行。", "DeliverNoticeRowClosePlugin_4", "scmc-sm-formplugin"));
            check = false;
        }
        // Bill and close status come from the reloaded bill, not from the form, so unsaved edits
        // on the page don't count.
        String billStatus = bill.getString("billstatus");
        String closeStatus = bill.getString("closestatus");
        if (check && !StatusEnum.AUDIT.getValue().equals(billStatus)) {
            // 行关闭：单据状态必须为"已审核"才能进行操作。
            this.getView().showTipNotification(ResManager.loadKDString("单据状态必须为“已审核”才能进行操作。",
                    "DeliverNoticeRowClosePlugin_5", "scmc-sm-formplugin"));
            check = false;
        }
        if (check && !CloseStatusEnum.UNCLOSED.getValue().equals(closeStatus)) {
            // 行关闭：单据关闭状态为"正常"才能操作。
            this.getView().showTipNotification(ResManager.loadKDString("单据关闭状态为“正常”才能操作。",
                    "DeliverNoticeRowClosePlugin_6", "scmc-sm-formplugin"));
            check = false;
        }
        return check;
    }


    /**
     * 获取所选套件子件行对应的套件父件行位置
     **/
    private Integer getParentIndex(int childRowIndex) {
        // Scans the form rows from the top and returns the first KITPARENT row sharing the child's
        // kitpid, or null when none does. The child's kitpid and that of each parent row scanned
        // are unboxed, so they must be non-null.
        int rowCount = this.getModel().getEntryRowCount("billentry");
        Long parentPid = (Long) this.getModel().getValue("kitpid", childRowIndex);
        for (int i = 0; i < rowCount; i++) {
            Long pID = (Long) this.getModel().getValue("kitpid", i);
            String productType = (String) this.getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                if (parentPid.longValue() == pID.longValue()) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Returns, in ascending row order, every KITCHILD row whose kitpid matches the given row's
     * kitpid, or an empty list when none does. Called with a child row, it returns that child and
     * its siblings.
     */
    private List<Integer> getAllChildIndex(int parentRowIndex) {
        DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
        Long parentPid = parentEntry.getLong("kitpid");
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
            Long pID = (Long) this.getModel().getValue("kitpid", i);
            String productType = (String) this.getModel().getValue("producttype", i);

            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                if (parentPid.longValue() == pID.longValue()) {
                    childEntryList.add(i);
                }
            }
        }
        return childEntryList;
    }

}
