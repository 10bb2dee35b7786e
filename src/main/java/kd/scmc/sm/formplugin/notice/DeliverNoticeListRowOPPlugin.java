/*
 * Handles the row close and row unclose toolbar buttons on the delivery notice bill list, and
 * sorts the list newest first. On a click it reloads the selected bills through
 * RowOPHelper.getDeliverBills and collects the selected entry IDs. In kit-sale mode it widens or
 * narrows that entry selection so that a kit parent and its children are handled together. The
 * adjusted IDs then go through RowOPHelper's check step and then its do step. Afterwards the
 * plugin shows the outcome, refreshes the list and writes an operation log that names the bills
 * that succeeded.
 */
package kd.scmc.sm.formplugin.notice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.business.pojo.RowCloseActionResult;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.formplugin.tpl.BillTplListPlugin;

/**
 * 发货通知单 列表行关闭/行反关闭操作
 */
public class DeliverNoticeListRowOPPlugin extends BillTplListPlugin {
    /**
     * Static logger shared by both operations for their start, result and end traces.
     */
    private static Log log = LogFactory.getLog(DeliverNoticeRowClosePlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // Puts later business dates first; rows with the same business date are ordered by bill
        // number, descending.
        e.setOrderBy("bizdate desc,billno desc");
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base template handles the click first; below, only the item keys rowclose and
        // rowunclose trigger any work.
        super.itemClick(evt);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Evaluated once per click, before the item key is checked, and used by both branches to
        // decide whether kit rows get adjusted.
        boolean isKitSale = KitSalesHelper.isKitSale();
        if("rowclose".equals(evt.getItemKey())){
            // With no selected rows nothing is loaded, and the user is asked to pick data instead.
            if (selectedRows != null && selectedRows.size() > 0) {
                log.info("列表行关闭-执行开始"+evt.getItemKey());
                // Bills are reloaded from the database by the selected rows' bill IDs; a null or
                // empty result leads to the error notification that asks for a refresh.
                DynamicObject[] billColl = getSelBillColl();
                if (billColl != null && billColl.length > 0) {
                    // One entry ID per selected list row, so several rows of the same bill give
                    // several IDs for a single bill in billColl.
                    List<Long> selEntryIDs = getSelEntryIDs();
                    //套件的处理逻辑
                    if(isKitSale){
                        // The kit adjustment may add or drop entries; a null or empty result stops
                        // the click with a tip before any bill is changed.
                        selEntryIDs = changeKitEntryIDs(billColl,selEntryIDs,evt.getItemKey());
                        if(selEntryIDs == null || selEntryIDs.isEmpty()){
                            this.getView().showTipNotification(ResManager.loadKDString("选中的分录行不可关闭。",
                                    "DeliverNoticeRowClosePlugin_2", "scmc-sm-formplugin", new Object[0]));
                            return;
                        }
                    }
                    // The check splits the entries into successes and errors; doRowClose then acts
                    // on that result and returns the summary text used for the notice and the log.
                    RowCloseActionResult rowCloseActionResult = RowOPHelper.checkRowClose(billColl,selEntryIDs);
                    String msg = RowOPHelper.doRowClose(billColl,rowCloseActionResult);
                    log.info("列表行反关闭"+msg+", rowCloseActionResult"+rowCloseActionResult);
                    showMsg(rowCloseActionResult,msg);
                    // Refreshes the list so the changed row statuses show without a manual reload.
                    billList.refresh();
                    // Keeps the bill numbers of bills whose primary key is among the success IDs,
                    // e.g. bills with keys 1 and 2 and success IDs {2} give only the second bill's
                    // number.
                    List<String> billNos = Arrays.asList(billColl).stream()
                            .filter(e -> rowCloseActionResult.getSuccessBillID().contains(e.getPkValue())).map(e->e.getString("billno")).collect(Collectors.toList());
                    OperationResult operationResult = RowOPHelper.createOperationResult();
                    // The organisation comes from the first bill only; the log text is
                    // "[numbers]:msg" when any bill succeeded and just msg otherwise.
                    RowOPHelper.writeLog(operationResult,billColl[0].getDynamicObject("org"),evt.getItemKey(),rowCloseActionResult.getSuccessBillID().size()>0?billNos+":"+msg:msg, "sm_delivernotice");
                    log.info("列表行关闭-执行结束"+evt.getItemKey());
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                            "DeliverNoticeRowClosePlugin_10", "scmc-sm-formplugin", new Object[0]));
                }
            }else{
                this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。",
                        "DeliverNoticeListRowOPPlugin_1", "scmc-sm-formplugin", new Object[0]));
            }
        }else if("rowunclose".equals(evt.getItemKey())){
            // Follows the row close branch step for step, but uses the unclose check and action
            // and shows its own tip when the kit adjustment leaves nothing.
            if (selectedRows != null && selectedRows.size() > 0) {
                log.info("列表行反关闭-执行开始"+evt.getItemKey());
                DynamicObject[] billColl = getSelBillColl();
                if (billColl != null && billColl.length > 0) {
                    List<Long> selEntryIDs = getSelEntryIDs();
                    //套件的处理逻辑
                    if(isKitSale){
                        selEntryIDs = changeKitEntryIDs(billColl,selEntryIDs,evt.getItemKey());
                        if(selEntryIDs == null || selEntryIDs.isEmpty()){
                            this.getView().showTipNotification(ResManager.loadKDString("选中的分录行中没有可反关闭的行。",
                                    "DeliverNoticeRowUnClosePlugin_3", "scmc-sm-formplugin", new Object[0]));
                            return;
                        }
                    }
                    // The unclose check decides per entry; doRowUnClose applies it and returns the
                    // summary text.
                    RowCloseActionResult rowCloseActionResult = RowOPHelper.checkRowUnClose(billColl,selEntryIDs);
                    String msg = RowOPHelper.doRowUnClose(billColl,rowCloseActionResult);
                    log.info("列表行反关闭"+msg+", rowCloseActionResult"+rowCloseActionResult);
                    showMsg(rowCloseActionResult,msg);
                    // Refreshes after the unclose so the reopened rows show at once.
                    billList.refresh();
                    List<String> billNos = Arrays.asList(billColl).stream()
                            .filter(e -> rowCloseActionResult.getSuccessBillID().contains(e.getPkValue())).map(e->e.getString("billno")).collect(Collectors.toList());
                    OperationResult operationResult = RowOPHelper.createOperationResult();
                    // Log entry built the same way as for row close, with the click's item key as
                    // the operation.
                    RowOPHelper.writeLog(operationResult,billColl[0].getDynamicObject("org"),evt.getItemKey(),rowCloseActionResult.getSuccessBillID().size()>0?billNos+":"+msg:msg, "sm_delivernotice");
                    log.info("列表行反关闭-执行结束"+evt.getItemKey());
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                            "DeliverNoticeRowClosePlugin_10", "scmc-sm-formplugin", new Object[0]));
                }
            }else{
                this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。",
                        "DeliverNoticeListRowOPPlugin_1", "scmc-sm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns null when nothing is selected; otherwise the bills for the distinct bill IDs of the
     * selection.
     */
    protected DynamicObject[] getSelBillColl() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() > 0) {
            // A set, so several selected rows of one bill lead to a single load of that bill.
            Set<Long> billIDs = new HashSet<>();
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow listSelectedRow = selectedRows.get(i);
                // Rows without a bill primary key are skipped rather than failing the cast below.
                if (listSelectedRow == null || listSelectedRow.getPrimaryKeyValue() == null) {
                    continue;
                }
                Long billId =(Long)listSelectedRow.getPrimaryKeyValue();
                billIDs.add(billId);
            }
            // The bills come from RowOPHelper; an empty ID set still reaches this call.
            return RowOPHelper.getDeliverBills(billIDs,true);
        }
        return null; }

    /**
     * Returns null when nothing is selected; otherwise the entry IDs in selection order, one per
     * row.
     */
    protected List<Long> getSelEntryIDs() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() > 0) {
            List<Long> selEntryIDs = new ArrayList<>();
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow listSelectedRow = selectedRows.get(i);
                // The skip test looks at the row's bill key, not its entry key.
                if (listSelectedRow == null || listSelectedRow.getPrimaryKeyValue() == null) {
                    continue;
                }
                Long entryID = (Long)listSelectedRow.getEntryPrimaryKeyValue();
                selEntryIDs.add(entryID);
            }
            return selEntryIDs;
        }
        return null;
    }

    /**
     * Three outcomes: all succeeded gives a success notification; some failed gives a dialog with
     * msg and the error detail; none succeeded gives the same dialog.
     */
    protected void showMsg(RowCloseActionResult rowCloseActionResult,String msg){
        if(rowCloseActionResult.getSuccessBillID().size()>0) {
            if(rowCloseActionResult.getErrorReslt().size()>0){
                this.getView().showMessage(msg, rowCloseActionResult.getErrorMsg(), MessageTypes.Commit);
            }else{
                this.getView().showSuccessNotification(msg);
            }
        }else{
            this.getView().showMessage(msg, rowCloseActionResult.getErrorMsg(), MessageTypes.Commit);
        }
    }

    /**
     * 判断单据分录能否执行反行关闭
     * @param billEntry 发货通知单分录
     * @return 满足条件返回true
     */
    private Boolean isCanRowUnClose(DynamicObject billEntry){
        String rowCloseStatus = billEntry.getString("rowclosestatus");    //行关闭状态
        String rowTerminateStatus = billEntry.getString("rowterminatestatus");  //行终止状态
        // An entry can be reopened only if its terminate status is null or "not terminated" and
        // its close status equals "closed"; a null close status fails because equals is called on
        // the constant.
        if ((rowTerminateStatus != null && !RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) || !RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 判断子件能否执行反行关闭
     * @param childId 子件分录ID
     * @param billEntrys 所有的分录
     * @return 找到子件且满足条件返回true
     */
    private Boolean isCanRowUnClose(Long childId,DynamicObjectCollection billEntrys){
        // Defaults to false, so a null ID, a null collection or an ID not among the entries all
        // mean "cannot unclose".
        Boolean isCanRowUnClose = Boolean.FALSE;
        if(childId == null || billEntrys == null){
            return isCanRowUnClose;
        }
        for(DynamicObject billEntry : billEntrys){
            Long pkId = (Long)billEntry.getPkValue();
            // Compares primitive values; comparing two Long objects with == would test identity
            // and could miss equal IDs.
            if(pkId.longValue() == childId.longValue()){
                return isCanRowUnClose(billEntry);
            }
        }
        return isCanRowUnClose;
    }


    /**
     * 判断单据分录能否执行行关闭
     *
     * @param billEntry 发货通知单分录
     * @return 满足条件返回true
     */
    private Boolean isCanRowClose(DynamicObject billEntry) {
        String rowCloseStatus = billEntry.getString("rowclosestatus");    //行关闭状态
        String rowTerminateStatus = billEntry.getString("rowterminatestatus");  //行终止状态
        // Same rule as the unclose test, except the close status must equal "not closed".
        if ((rowTerminateStatus != null && !RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) || !RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 判断子件能否执行行关闭
     *
     * @param childId 子件分录ID
     * @param billEntrys 所有的分录
     * @return 找到子件且满足条件返回true
     */
    private Boolean isCanRowClose(Long childId, DynamicObjectCollection billEntrys) {
        // Defaults to false, so a missing child entry blocks the close.
        Boolean isCanRowClose = Boolean.FALSE;
        if (childId == null || billEntrys == null) {
            return isCanRowClose;
        }
        for (DynamicObject billEntry : billEntrys) {
            Long pkId = (Long) billEntry.getPkValue();
            // Primitive comparison for the same reason as in the unclose lookup.
            if (pkId.longValue() == childId.longValue()) {
                return isCanRowClose(billEntry);
            }
        }
        return isCanRowClose;
    }

    /**
     * 行关闭/行反关闭时处理套件物料数据
     * 父件或子件选中后，若父件及其所有子件都满足条件，则一起选中；否则从选中中移除
     * @param billColl 选中的单据
     * @param selEntryIDs 选中的分录ID
     * @param evtKey 操作标识
     * @return 返回新的选中的分录ID，没有则返回null
     */
    private List<Long> changeKitEntryIDs(DynamicObject[] billColl, List<Long> selEntryIDs,String evtKey){
        // With a null bill array or null ID list the input list is returned unchanged.
        if(billColl != null && selEntryIDs !=null){
            //选中的分录行
            Set<Long> selectedRows = new HashSet<>(8);
            // Works on a copy: changes made here never affect which entries the loop below
            // inspects, since that test uses the original list. The result comes out in set order,
            // not selection order.
            selectedRows.addAll(selEntryIDs);
            for(DynamicObject bill : billColl){
                DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                for(DynamicObject billEntry : billEntrys){
                    Long entryID = (Long)billEntry.getPkValue();
                    // Only entries the user selected drive the kit logic; unselected entries are
                    // reached only as a parent or child of a selected one.
                    if(selEntryIDs.contains(entryID)){
                        String productType = billEntry.getString("producttype");  //商品类型
                        String transferModel = billEntry.getString("kittransfermodel");
                        // Entries whose kit transfer model is not KIT stay in the selection as
                        // they are.
                        if(KitTransferModelEnum.KIT.getValue().equals(transferModel)){
                            if(ProductTypeEnum.KITPARENT.getValue().equals(productType)){
                                // Parent case: the parent itself must qualify for the operation
                                // before its children are checked.
                                Boolean isCanAddAllChild = Boolean.TRUE;
                                if("rowunclose".equals(evtKey)){
                                    boolean canrowunClose = isCanRowUnClose(billEntry);
                                    if(!canrowunClose){
                                        isCanAddAllChild = Boolean.FALSE;
                                    }
                                }else if("rowclose".equals(evtKey)){
                                    boolean canrowClose = isCanRowClose(billEntry);
                                    if(!canrowClose){
                                        isCanAddAllChild = Boolean.FALSE;
                                    }
                                }
                                if(isCanAddAllChild){
                                    List<Long> allChildIds = getAllChildIds(billEntry,billEntrys);
                                    // A parent with no child rows stays selected on its own.
                                    if(allChildIds == null || allChildIds.isEmpty()){
                                        continue;
                                    }
                                    if("rowunclose".equals(evtKey)){
                                        // The loop does not stop at the first failure; any failing
                                        // child clears the flag.
                                        for(Long childId : allChildIds){
                                            boolean canrow = isCanRowUnClose(childId,billEntrys);
                                            if(!canrow){
                                                isCanAddAllChild = Boolean.FALSE;
                                            }
                                        }
                                    }else if("rowclose".equals(evtKey)){
                                        for(Long childId : allChildIds){
                                            boolean canrow = isCanRowClose(childId,billEntrys);
                                            if(!canrow){
                                                isCanAddAllChild = Boolean.FALSE;
                                            }
                                        }
                                    }
                                    // Example for rowclose: a parent P with children C1 (open) and
                                    // C2 (already closed); C2 fails, so P is removed, and if only
                                    // P was selected the result becomes null.
                                    if(isCanAddAllChild){
                                        selectedRows.addAll(allChildIds);
                                    }else{
                                        // Only the parent is dropped; children the user selected
                                        // are judged in their own turn.
                                        selectedRows.remove((Long)billEntry.getPkValue());
                                    }
                                }else{
                                    // The parent itself does not qualify, so it is dropped and its
                                    // children are not added.
                                    selectedRows.remove((Long)billEntry.getPkValue());
                                }
                            }else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)){
                                // Child case: the parent is found by a shared kitpid; a child with
                                // no parent row stays selected unchanged.
                                DynamicObject parentEntry = getParentEntry(billEntry,billEntrys);
                                Boolean isCanAddAllChild = Boolean.TRUE;
                                if(parentEntry != null){
                                    if("rowunclose".equals(evtKey)){
                                        boolean canrowunClose = isCanRowUnClose(parentEntry);
                                        if(!canrowunClose){
                                            isCanAddAllChild = Boolean.FALSE;
                                        }else{
                                            // The parent is added as soon as it qualifies, before
                                            // its children are checked; a failing sibling removes
                                            // it again below.
                                            selectedRows.add((Long)parentEntry.getPkValue());
                                        }
                                    }else if("rowclose".equals(evtKey)){
                                        boolean canrowClose = isCanRowClose(parentEntry);
                                        if(!canrowClose){
                                            isCanAddAllChild = Boolean.FALSE;
                                        }else{
                                            selectedRows.add((Long)parentEntry.getPkValue());
                                        }
                                    }
                                    if(isCanAddAllChild){
                                        List<Long> allChildIds = getAllChildIds(parentEntry,billEntrys);
                                        if(allChildIds == null || allChildIds.isEmpty()){
                                            // The parent has no children found by kitpid, so the
                                            // parent just added and this child both stay selected.
                                            continue;
                                        }
                                        if("rowunclose".equals(evtKey)){
                                            for(Long childId : allChildIds){
                                                boolean canrow = isCanRowUnClose(childId,billEntrys);
                                                if(!canrow){
                                                    isCanAddAllChild = Boolean.FALSE;
                                                }
                                            }
                                        }else if("rowclose".equals(evtKey)){
                                            for(Long childId : allChildIds){
                                                boolean canrow = isCanRowClose(childId,billEntrys);
                                                if(!canrow){
                                                    isCanAddAllChild = Boolean.FALSE;
                                                }
                                            }
                                        }
                                        // Every child qualifies, so the whole kit is selected even
                                        // if the user picked one child.
                                        if(isCanAddAllChild){
                                            selectedRows.addAll(allChildIds);
                                        }else{
                                            // Both the parent and this child are removed; other
                                            // selected children of the same kit fail the same
                                            // checks when their turn comes.
                                            selectedRows.remove((Long)parentEntry.getPkValue());
                                            selectedRows.remove((Long)billEntry.getPkValue());
                                        }
                                    }else{
                                        // The parent does not qualify, so only this child is
                                        // dropped.
                                        selectedRows.remove((Long)billEntry.getPkValue());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An empty set becomes null, which the caller reports as nothing to process.
            if(selectedRows != null && !selectedRows.isEmpty()){
                selEntryIDs = new ArrayList<>(selectedRows);
            }else{
                selEntryIDs = null;
            }
        }
        return selEntryIDs;
    }


    /**
     * Collects kit children of the same bill whose kitpid equals the parent's, e.g. parent kitpid
     * 100 picks the children with 100 and ignores those with 200. Returns an empty list for null
     * input.
     */
    private List<Long> getAllChildIds(DynamicObject parentEntry,DynamicObjectCollection billEntrys){
        List<Long> allChildIds = new ArrayList<>();
        if(parentEntry == null || billEntrys == null){
            return allChildIds;
        }
        Long parentPID = parentEntry.getLong("kitpid");
        for(DynamicObject billEntry : billEntrys){
            Long pID = billEntry.getLong("kitpid");
            String productType = billEntry.getString("producttype");  //商品类型
            // The product type must be a kit child, so the parent, which shares the kitpid, is not
            // counted as its own child.
            if(ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPID.longValue() == pID.longValue()){
                allChildIds.add((Long)billEntry.getPkValue());
            }
        }
        return allChildIds;
    }

    /**
     * 获取子件对应的父件分录
     * @param childEntry 子件
     * @param billEntrys 所有的分录
     * @return 返回父行数据没有则返回null
     */
    private DynamicObject getParentEntry(DynamicObject childEntry,DynamicObjectCollection billEntrys){
        if(childEntry == null || billEntrys == null){
            return null;
        }
        // The first kit-parent entry with the child's kitpid is returned; none found gives null.
        Long parentPID = childEntry.getLong("kitpid");
        for(DynamicObject billEntry : billEntrys){
            Long pID = billEntry.getLong("kitpid");
            String productType = billEntry.getString("producttype");  //商品类型
            if(ProductTypeEnum.KITPARENT.getValue().equals(productType) && parentPID.longValue() == pID.longValue()){
                return billEntry;
            }
        }
        return null;
    }

}
