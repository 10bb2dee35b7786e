/*
 * Handles the row un-close toolbar action on the bill's billentry grid. beforeItemClick first
 * confirms the bill still exists and checks that rows are selected and that the bill is audited
 * and unclosed, cancelling the click otherwise. For kit sales, itemClick then widens or narrows
 * the selection so that a kit parent and the rows sharing its kitpid are reopened together or not
 * at all. Rows that are row-closed and not terminated get their close status reset and the whole
 * bill is saved. The user is notified and an operation log entry is written on success and on
 * failure alike.
 */
package kd.scmc.sm.formplugin.tpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;

/**
 * Acts only on the item key rowunclose; other toolbar items pass through both handlers with no
 * effect here.
 */
public class RowCloseTplPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adding this plugin as listener is what routes the entry toolbar's clicks into
        // beforeItemClick and itemClick; if the form has no such toolbar, no listener is added.
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }


    /**
     * A row may be reopened only if it is row-closed and not row-terminated, and a missing
     * terminate status counts as not terminated; the final update loop in itemClick repeats this
     * test inline.
     */
    private Boolean isCanRowUnClose(Integer rowIndex) {
        String rowCloseStatus = (String) this.getModel().getValue("rowclosestatus", rowIndex);
        String rowTerminateStatus = (String) this.getModel().getValue("rowterminatestatus", rowIndex);
        if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus))
                && RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        EntryGrid entryGrid = this.getControl("billentry");
        // Stays null when the grid control is missing, in which case nothing is reopened and the
        // failure tip and log run.
        int[] selectRows = null;
        if (entryGrid != null) {
            selectRows = entryGrid.getSelectRows();
        }
        IDataModel model = this.getModel();
        String itemKey = e.getItemKey();
        String entityName = this.getModel().getDataEntityType().getName();
        String msg = "";
        boolean isSuccess = false;
        switch (itemKey) {
            // 行反关闭
            case "rowunclose":
                try (TraceSpan span = Tracer.create("RowCloseTplPlugin", "rowunclose")) {
                    if (selectRows != null) {
                        // For kit sales the selection is rebuilt as a set of row indexes, so rows
                        // reached through several selected rows collapse into one. Selected rows
                        // whose transfer model is not KIT are kept without any check here.
                        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                            Set<Integer> terminateRowIndex = new HashSet<>(8);
                            for (int selectRow : selectRows) {
                                terminateRowIndex.add(selectRow);
                                String productType = (String) this.getModel().getValue("producttype", selectRow);
                                String transferModel = (String) this.getModel().getValue("kittransfermodel", selectRow);
                                if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
                                    // Example: selecting parent row 3 with kitpid 100, whose
                                    // children are rows 4 and 5, yields {3,4,5} when all three
                                    // pass isCanRowUnClose. If row 5 fails, row 3 is removed and
                                    // rows 4 and 5 are not added. A parent with no children stays
                                    // in the set on its own.
                                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                        Boolean isCanAddAllChild = Boolean.TRUE;
                                        //check 主行
                                        if (!this.isCanRowUnClose(selectRow)) {
                                            isCanAddAllChild = Boolean.FALSE;
                                        }
                                        if (isCanAddAllChild) {
                                            List<Integer> allChildRowIndex = this.getAllChildIndex(selectRow);
                                            if (allChildRowIndex != null && !allChildRowIndex.isEmpty()) {
                                                for (Integer childRowIndex : allChildRowIndex) {
                                                    if (!this.isCanRowUnClose(childRowIndex)) {
                                                        isCanAddAllChild = Boolean.FALSE;
                                                    }
                                                }
                                                if (isCanAddAllChild) {
                                                    terminateRowIndex.addAll(allChildRowIndex);
                                                } else {
                                                    terminateRowIndex.remove(selectRow);
                                                }
                                            }

                                        } else {
                                            terminateRowIndex.remove(selectRow);
                                        }

                                    } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                        Integer parentRowIndex = this.getParentIndex(selectRow);
                                        Boolean isCanAddAllChild = Boolean.TRUE;
                                        if (parentRowIndex != null) {
                                            if (!this.isCanRowUnClose(parentRowIndex)) {
                                                isCanAddAllChild = Boolean.FALSE;
                                            } else {
                                                terminateRowIndex.add(parentRowIndex);
                                            }
                                        }
                                        if (isCanAddAllChild) {
                                            // Passing the child row returns every KITCHILD row
                                            // sharing its kitpid, including itself and its
                                            // siblings, so the whole kit must be reopenable.
                                            List<Integer> allChildRowIndex = this.getAllChildIndex(selectRow);
                                            if (allChildRowIndex != null && !allChildRowIndex.isEmpty()) {
                                                for (Integer childRowIndex : allChildRowIndex) {
                                                    if (!this.isCanRowUnClose(childRowIndex)) {
                                                        isCanAddAllChild = Boolean.FALSE;
                                                    }
                                                }
                                                if (isCanAddAllChild) {
                                                    terminateRowIndex.addAll(allChildRowIndex);
                                                } else {
                                                    terminateRowIndex.remove(selectRow);
                                                    // Removing the parent undoes the add made above, and
                                                    // a null parent index removes nothing. Removals here
                                                    // can also drop a row that an earlier selected row
                                                    // had added, so the result depends on the order of
                                                    // the selection.
                                                    terminateRowIndex.remove(parentRowIndex);
                                                }
                                            }
                                        } else {
                                            terminateRowIndex.remove(selectRow);
                                        }
                                    }
                                }
                            }
                            // An empty set becomes null, which skips the update loop and leads to
                            // the no-reopenable-rows tip.
                            if (!terminateRowIndex.isEmpty()) {
                                Integer[] temp = terminateRowIndex.toArray(new Integer[0]);
                                selectRows = new int[temp.length];
                                for (int i = 0; i < temp.length; i++) {
                                    selectRows[i] = temp[i];
                                }
                            } else {
                                selectRows = null;
                            }
                        }
                        if (selectRows != null) {
                            // The status test runs again because the non-kit path arrives with the
                            // raw grid selection, and the kit path keeps non-KIT rows unchecked.
                            for (int selectRow : selectRows) {
                                String rowCloseStatus = (String) model.getValue("rowclosestatus", selectRow);
                                String rowTerminateStatus = (String) model.getValue("rowterminatestatus", selectRow);
                                if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus))
                                        && RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
                                    isSuccess = true;
                                    model.setValue("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue(), selectRow);
                                }
                            }
                        }
                    }
                    // The whole bill entity is saved, not just the changed rows. Clearing the
                    // dirty flag afterwards stops the view from treating the saved changes as
                    // unsaved.
                    if (isSuccess) {
                        SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity(true)});
                        model.setDataChanged(false);
                        this.getView().showSuccessNotification(ResManager.loadKDString("行反关闭操作成功。", "RowCloseTplPlugin_0", "scmc-sm-formplugin", new Object[0]));
                        msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”成功。", "DeliverNoticeRowUnClosePlugin_9", "scmc-sm-formplugin", new Object[0]),
                                this.getModel().getValue("billno"), RowOPHelper.getOpName(entityName, itemKey));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("选中的分录行中没有可反关闭的行。", "RowCloseTplPlugin_1", "scmc-sm-formplugin", new Object[0]));
                        msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”失败。", "DeliverNoticeRowUnClosePlugin_8", "scmc-sm-formplugin", new Object[0]),
                                this.getModel().getValue("billno"), RowOPHelper.getOpName(entityName, itemKey));
                    }
                    // The log entry is built from the bill's org and the message formatted above,
                    // for both outcomes.
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    OperationResult operationResult = RowOPHelper.createOperationResult();
                    RowOPHelper.writeLog(operationResult, org, itemKey, msg, entityName);
                }
                break;

        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {

        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = null;
        if (entryGrid != null) {
            selectRows = entryGrid.getSelectRows();
        }
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "rowunclose":
                // Check Bills Exists
                Long pk = (Long) this.getModel().getValue("id");
                Set<Long> pkSet = new HashSet<Long>();
                pkSet.add(pk);
                DynamicObject[] deliverBills = RowOPHelper.getBills(pkSet, this.getView().getEntityId());
                if (deliverBills.length == 0) {
                    String tips = ResManager.loadKDString("数据不存在，可能已被删除。", "DeliverNoticeRowClosePlugin_9",
                            "scmc-sm-formplugin", new Object[0]);
                    this.getView().showErrorNotification(tips);
                    e.setCancel(true);
                    return;
                }
                // If another listener already cancelled the click, the row checks are skipped
                // through short-circuiting and no further tips are shown.
                if (e.isCancel() || !checkRowOperation(selectRows)) {
                    e.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure, so at most one tip is shown: rows
     * selected (a null or empty array fails), then billstatus audited, then closestatus unclosed.
     */
    private boolean checkRowOperation(int[] selectRows) {
        // Check Selected Lines
        boolean check = true;
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择分录行。", "RowCloseTplPlugin_2", "scmc-sm-formplugin", new Object[0]));
            check = false;
        }
        String billStatus = (String) this.getModel().getValue("billstatus");
        String closeStatus = (String) this.getModel().getValue("closestatus");
        if (check) {
            // Check Bill Status
            if (!StatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据状态必须为“已审核”，才能操作。", "RowCloseTplPlugin_3", "scmc-sm-formplugin", new Object[0]));
                check = false;
            }
        }
        if (check) {
            // Check Bill CloseStatus
            if (!CloseStatusEnum.UNCLOSED.getValue().equals(closeStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据关闭状态为“正常”才能操作。", "RowCloseTplPlugin_4", "scmc-sm-formplugin", new Object[0]));
                check = false;
            }
        }
        return check;
    }

    /**
     * Returns the first KITPARENT row whose kitpid equals the given row's kitpid, or null if there
     * is none. The kitpid values are unboxed for comparison, so every row scanned needs one.
     */
    private Integer getParentIndex(int childRowIndex) {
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
     * Collects, in row order, every KITCHILD row whose kitpid matches the given row's kitpid. The
     * given row is included when it is a child itself, and the list is empty when nothing matches.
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
