package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;
import kd.scmc.sm.business.pojo.RowCloseActionResult;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;

/**
 * Row operations of the sales bills (row close / unclose, terminate / unterminate): loading the
 * bills, operation names and the operation log.
 */
public class RowOPHelper {

    private static final Map<String, String> OP_NAMES = new HashMap<>();

    static {
        OP_NAMES.put("rowclose", ResManager.loadKDString("行关闭", "RowOPHelper_0", "scmc-sm-business"));
        OP_NAMES.put("rowunclose", ResManager.loadKDString("行反关闭", "RowOPHelper_1", "scmc-sm-business"));
        OP_NAMES.put("rowterminate", ResManager.loadKDString("行终止", "RowOPHelper_2", "scmc-sm-business"));
        OP_NAMES.put("rowunterminate", ResManager.loadKDString("行反终止", "RowOPHelper_3", "scmc-sm-business"));
        OP_NAMES.put("execute", ResManager.loadKDString("执行", "RowOPHelper_4", "scmc-sm-business"));
    }

    /**
     * The stored bills of the entity with those pks; empty when none exists.
     */
    public static DynamicObject[] getBills(Set<Long> pks, String entityId) {
        return BusinessDataServiceHelper.load(entityId, "id,billno,billstatus,closestatus",
                new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * Display name of the operation; the key itself when it has none.
     */
    public static String getOpName(String entityId, String opKey) {
        return OP_NAMES.getOrDefault(opKey, opKey);
    }

    public static OperationResult createOperationResult() {
        return new OperationResult();
    }

    /**
     * Writes one operation-log entry of the sales app: user, org, entity, operation name and
     * message.
     */
    public static void writeLog(OperationResult operationResult, DynamicObject org, String opKey, String msg,
            String entityId) {
        OperateLogHelper.saveAppLog(Collections.singletonList(OperateLogHelper.buildAppLogInfo(
                RequestContext.get().getUserId(), "sm", entityId, org == null ? null : (Long) org.getPkValue(),
                TimeServiceHelper.now(), getOpName(entityId, opKey), msg)));
    }

    private static final String DELIVERNOTICE = "sm_delivernotice";

    private static final String SALORDER = "sm_salorder";

    private static final String DELIVER_FIELDS = "id,billno,org,billstatus,closestatus,closer,closedate,"
            + "billentry.id,billentry.seq,billentry.rowclosestatus,billentry.rowterminatestatus,billentry.producttype,"
            + "billentry.kittransfermodel,billentry.kitpid,billentry.qty,billentry.baseqty,billentry.associatedqty,"
            + "billentry.associatedbaseqty,billentry.srcbillid,billentry.srcbillentryid,billentry.srcbillentity";

    /**
     * The stored delivery notices with those pks: whole bills with their rows in grid order when
     * full, else the header (billno, billstatus, closestatus); empty when none exists.
     */
    public static DynamicObject[] getDeliverBills(Set<Long> billIds, boolean full) {
        if (!full) {
            return getBills(billIds, DELIVERNOTICE);
        }
        return BusinessDataServiceHelper.load(DELIVERNOTICE, DELIVER_FIELDS,
                new QFilter[]{new QFilter("id", "in", billIds)});
    }

    /**
     * Row close check of delivery notices: a bill passes when it is audited and open, has no saved
     * or submitted sales out bill made from it, and some of its selected rows are open and not
     * terminated (those rows are kept for doRowClose); otherwise it fails with the reason.
     */
    public static RowCloseActionResult checkRowClose(DynamicObject[] bills, List<Long> selEntryIds) {
        return checkRowOP(bills, selEntryIds, true);
    }

    /**
     * Row unclose check: as checkRowClose, on the selected rows that are row-closed; no downstream
     * check.
     */
    public static RowCloseActionResult checkRowUnClose(DynamicObject[] bills, List<Long> selEntryIds) {
        return checkRowOP(bills, selEntryIds, false);
    }

    /**
     * Closes the kept rows of each passing bill (see rowOP); a bill that fails moves to the errors.
     *
     * @return the summary: operation, bills succeeded and failed
     */
    public static String doRowClose(DynamicObject[] bills, RowCloseActionResult result) {
        return doRowOP(bills, result, true);
    }

    /**
     * Reopens the kept rows of each passing bill (see rowOP); a bill that fails moves to the errors.
     */
    public static String doRowUnClose(DynamicObject[] bills, RowCloseActionResult result) {
        return doRowOP(bills, result, false);
    }

    /**
     * The sales orders whose rows get back (row close) or take again (row unclose) the unexecuted
     * quantities of delivery notice rows: associated and delivered base quantities change by the
     * base quantity of the map, the quantities are converted from them (or change by the quantity
     * of the map when the units do not convert).
     *
     * @param returnBackBaseQty base quantity by sales order entry id
     * @param returnBackQty     quantity by sales order entry id
     * @return the changed orders, not yet saved
     * @throws KDBizException on unclose, when an order row would go over its delivery upper limit
     */
    public static List<DynamicObject> buildSalorders(Set<Long> srcBillIds, Map<Long, BigDecimal> returnBackBaseQty,
            Map<Long, BigDecimal> returnBackQty, RowCloseStatusEnum op) {
        List<DynamicObject> changed = new ArrayList<>();
        DynamicObject[] orders = BusinessDataServiceHelper.load(SALORDER, "billno,billentry.seq,billentry.associatedbaseqty,"
                + "billentry.associatedqty,billentry.basedeliqty,billentry.deliqty,billentry.deliverbaseqtyup,"
                + "billentry.unit,billentry.baseunit,billentry.material", new QFilter[]{new QFilter("id", "in", srcBillIds)});
        boolean giveBack = op == RowCloseStatusEnum.ROWCLOSE;
        for (DynamicObject order : orders) {
            boolean touched = false;
            for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
                BigDecimal baseQty = returnBackBaseQty.get(entry.getPkValue());
                if (baseQty == null) {
                    continue;
                }
                BigDecimal qty = returnBackQty.getOrDefault(entry.getPkValue(), BigDecimal.ZERO);
                if (giveBack) {
                    baseQty = baseQty.negate();
                    qty = qty.negate();
                } else if (entry.getBigDecimal("associatedbaseqty").add(baseQty)
                        .compareTo(entry.getBigDecimal("deliverbaseqtyup")) > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "销售订单“%1$s”第%2$s行的未发货数量不足，不能进行行反关闭。", "RowOPHelper_5", "scmc-sm-business"),
                            order.getString("billno"), entry.getInt("seq")));
                }
                setQty(entry, "associatedbaseqty", "associatedqty", baseQty, qty);
                setQty(entry, "basedeliqty", "deliqty", baseQty, qty);
                touched = true;
            }
            if (touched) {
                changed.add(order);
            }
        }
        return changed;
    }

    private static void setQty(DynamicObject entry, String baseQtyField, String qtyField, BigDecimal baseDelta,
            BigDecimal qtyDelta) {
        BigDecimal baseQty = entry.getBigDecimal(baseQtyField).add(baseDelta);
        entry.set(baseQtyField, baseQty);
        DynamicObject material = entry.getDynamicObject("material");
        BigDecimal qty = BillTplHelper.getDesQtyConv(material == null ? null : material.getDynamicObject("masterid"),
                entry.getDynamicObject("baseunit"), baseQty, entry.getDynamicObject("unit"));
        entry.set(qtyField, qty != null ? qty : entry.getBigDecimal(qtyField).add(qtyDelta));
    }

    private static RowCloseActionResult checkRowOP(DynamicObject[] bills, List<Long> selEntryIds, boolean close) {
        RowCloseActionResult result = new RowCloseActionResult();
        for (DynamicObject bill : bills) {
            Long billId = (Long) bill.getPkValue();
            String error = checkBill(bill, close);
            List<Long> entryIds = new ArrayList<>();
            if (error == null) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                    if (selEntryIds.contains(entry.getPkValue()) && canRowOP(entry, close)) {
                        entryIds.add((Long) entry.getPkValue());
                    }
                }
                if (entryIds.isEmpty()) {
                    error = close
                            ? ResManager.loadKDString("选中的分录行不可关闭。", "RowOPHelper_6", "scmc-sm-business")
                            : ResManager.loadKDString("选中的分录行中没有可反关闭的行。", "RowOPHelper_7", "scmc-sm-business");
                }
            }
            if (error == null) {
                result.addSuccess(billId, entryIds);
            } else {
                result.addError(billId, billError(bill, error));
            }
        }
        return result;
    }

    private static String checkBill(DynamicObject bill, boolean close) {
        if (!StatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
            return ResManager.loadKDString("单据状态必须为“已审核”才能进行操作。", "RowOPHelper_8", "scmc-sm-business");
        }
        if (!CloseStatusEnum.UNCLOSED.getValue().equals(bill.getString("closestatus"))) {
            return ResManager.loadKDString("单据关闭状态为“正常”才能操作。", "RowOPHelper_9", "scmc-sm-business");
        }
        if (close && QueryServiceHelper.exists("im_saloutbill", new QFilter[]{
            new QFilter("billentry.srcbillentity", "=", DELIVERNOTICE),
            new QFilter("billentry.srcbillid", "=", bill.getPkValue()),
            new QFilter("billstatus", "in", Arrays.asList(StatusEnum.SAVE.getValue(), StatusEnum.SUBMIT.getValue()))})) {
            return ResManager.loadKDString("下游单据存在“保存”或“提交”状态，无法进行行关闭。", "RowOPHelper_10", "scmc-sm-business");
        }
        return null;
    }

    private static boolean canRowOP(DynamicObject entry, boolean close) {
        String terminateStatus = entry.getString("rowterminatestatus");
        if (terminateStatus != null && !terminateStatus.isEmpty()
                && !RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(terminateStatus)) {
            return false;
        }
        RowCloseStatusEnum from = close ? RowCloseStatusEnum.UNROWCLOSE : RowCloseStatusEnum.ROWCLOSE;
        return from.getValue().equals(entry.getString("rowclosestatus"));
    }

    private static String billError(DynamicObject bill, String error) {
        return String.format(ResManager.loadKDString("编号“%1$s”：%2$s", "RowOPHelper_11", "scmc-sm-business"),
                bill.getString("billno"), error);
    }

    private static String doRowOP(DynamicObject[] bills, RowCloseActionResult result, boolean close) {
        for (DynamicObject bill : bills) {
            Long billId = (Long) bill.getPkValue();
            if (!result.getSuccessBillID().contains(billId)) {
                continue;
            }
            String error = rowOP(bill, result.getSuccessEntryIDs(billId), close);
            if (error != null) {
                result.addError(billId, billError(bill, error));
            }
        }
        int success = result.getSuccessBillID().size();
        return String.format(ResManager.loadKDString("“%1$s”成功%2$s张，失败%3$s张。", "RowOPHelper_12", "scmc-sm-business"),
                getOpName(DELIVERNOTICE, close ? "rowclose" : "rowunclose"), success, bills.length - success);
    }

    /**
     * One bill: the rows' close status set (on close the bill is closed, with closer and date, when
     * no row stays open); with the sales parameter closetoupdate, the unexecuted quantities of rows
     * drawn from sales orders go back to them (close) or are taken again within the orders' upper
     * limit (unclose); then in one transaction the bill and orders are saved and the rows' reserve
     * released (close) or restored (unclose).
     *
     * @return null when done, else the reason it failed (nothing is saved then)
     */
    private static String rowOP(DynamicObject bill, List<Long> entryIds, boolean close) {
        RowCloseStatusEnum to = close ? RowCloseStatusEnum.ROWCLOSE : RowCloseStatusEnum.UNROWCLOSE;
        Set<Long> srcBillIds = new HashSet<>();
        Map<Long, BigDecimal> backBaseQty = new HashMap<>();
        Map<Long, BigDecimal> backQty = new HashMap<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            if (!entryIds.contains(entry.getPkValue())) {
                continue;
            }
            entry.set("rowclosestatus", to.getValue());
            long srcBillId = entry.getLong("srcbillid");
            long srcEntryId = entry.getLong("srcbillentryid");
            if (srcBillId != 0L && srcEntryId != 0L && SALORDER.equals(entry.getString("srcbillentity"))) {
                srcBillIds.add(srcBillId);
                backQty.merge(srcEntryId, entry.getBigDecimal("qty").subtract(entry.getBigDecimal("associatedqty")), BigDecimal::add);
                backBaseQty.merge(srcEntryId, entry.getBigDecimal("baseqty").subtract(entry.getBigDecimal("associatedbaseqty")), BigDecimal::add);
            }
        }
        if (close) {
            String closeStatus = CloseStatusEnum.CLOSED.getValue();
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(entry.getString("rowclosestatus"))) {
                    closeStatus = CloseStatusEnum.UNCLOSED.getValue();
                    break;
                }
            }
            bill.set("closestatus", closeStatus);
            if (CloseStatusEnum.CLOSED.getValue().equals(closeStatus)) {
                bill.set("closer", Long.valueOf(RequestContext.get().getUserId()));
                bill.set("closedate", TimeServiceHelper.now());
            }
        }
        DynamicObject org = bill.getDynamicObject("org");
        List<DynamicObject> salOrders = new ArrayList<>();
        if (!srcBillIds.isEmpty() && org != null
                && Boolean.TRUE.equals(AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate"))) {
            try {
                salOrders = buildSalorders(srcBillIds, backBaseQty, backQty, to);
            } catch (KDBizException e) {
                return e.getMessage();
            }
        }
        try (TXHandle tx = TX.required("RowOPHelper." + (close ? "rowclose" : "rowunclose"))) {
            try {
                SaveServiceHelper.update(bill);
                Object reserveResult = SbsServiceHelper.invokeBizService("ReserveService",
                        close ? "doReleaseReserveByEntryIds" : "unDoReleaseReserveByEntryIds",
                        new Object[]{DELIVERNOTICE, "rowclose", JSON.toJSONString(entryIds.toArray(new Long[0]))});
                if (reserveResult instanceof OperationResult && !((OperationResult) reserveResult).isSuccess()) {
                    tx.markRollback();
                    return ((OperationResult) reserveResult).getMessage();
                }
                if (!salOrders.isEmpty()) {
                    SaveServiceHelper.update(salOrders.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                return e.getMessage();
            }
        }
        return null;
    }
}
