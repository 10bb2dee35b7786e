package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustFlagEnum;

/**
 * Price adjustment rules: the price list filter of a batch adjustment, the generation of adjustment
 * bills, and the price calculations of an adjustment row. Tax rates are percentages.
 */
public class PriceAdjustHelper {

    private static final int PRICE_SCALE = 10;

    /**
     * AND of "path = value" for every path whose last segment holds a value on the batch bill
     * (e.g. "priceentryentity.material" takes the bill's "material"); all rows when none holds one.
     */
    public static QFilter getQFilter(DynamicObject batchBill, String[] fieldPaths) {
        QFilter filter = null;
        for (String path : fieldPaths) {
            Object value = batchBill.get(path.substring(path.lastIndexOf('.') + 1));
            if (value == null) {
                continue;
            }
            Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            QFilter condition = new QFilter(path, "=", pk);
            filter = filter == null ? condition : filter.and(condition);
        }
        return filter == null ? QFilter.of("1=1") : filter;
    }

    /**
     * Makes one adjustment bill ("entityid") per price list in "bills": header fields "headfield"
     * (the price list's "id" goes to "salepricelist"), customer rows "cusfield" kept as RETAIN,
     * price rows "pricefield" kept as RETAIN with the current prices as the adjusted ones, only
     * the rows of "material" (a material or material group pk) when given. Saves each bill, shows
     * the counts and puts "adjustresult" (true when none failed); nothing when there are no bills.
     */
    public static void batchGenAdjustBill(Map<String, Object> cusMap, DynamicObject batchBill, IFormView view) {
        DynamicObject[] bills = (DynamicObject[]) cusMap.get("bills");
        if (bills == null || bills.length == 0) {
            return;
        }
        int success = 0;
        for (DynamicObject bill : bills) {
            DynamicObject adjustBill = genAdjustBill(cusMap, bill);
            try {
                SaveServiceHelper.save(new DynamicObject[] {adjustBill});
                success++;
            } catch (RuntimeException e) {
                // counted as a failure below
            }
        }
        int fail = bills.length - success;
        view.showConfirm(String.format(ResManager.loadKDString("共%1$s条数据，成功%2$s条，失败%3$s条。", "PriceAdjustHelper_0",
            "mpscmm-msbd-pricemodel"), bills.length, success, fail), MessageBoxOptions.OK);
        cusMap.put("adjustresult", fail == 0);
    }

    /**
     * The adjustment bill of one price list as batchGenAdjustBill makes it (cusMap without "bills"), new (status A) and not saved.
     */
    public static DynamicObject genAdjustBill(Map<String, Object> cusMap, DynamicObject bill) {
        String entityId = (String) cusMap.get("entityid");
        String[] headFields = (String[]) cusMap.get("headfield");
        String[] cusFields = (String[]) cusMap.get("cusfield");
        String[] priceFields = (String[]) cusMap.get("pricefield");
        Object material = cusMap.get("material");
        DynamicObject adjustBill = BusinessDataServiceHelper.newDynamicObject(entityId);
        adjustBill.set("billstatus", "A");
        adjustBill.set("changemode", cusMap.get("changemode"));
        for (String field : headFields) {
            adjustBill.set("id".equals(field) ? "salepricelist" : field, bill.get(field));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("customerentryentity")) {
            DynamicObject adjustRow = copyRow(row, adjustBill.getDynamicObjectCollection("customerentryentity"), cusFields);
            adjustRow.set("cusadjustflag", AdjustFlagEnum.RETAIN.getValue());
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("priceentryentity")) {
            if (material != null && !material.equals(pkOf(row.get("material"))) && !material.equals(pkOf(row.get("materialgroup")))) {
                continue;
            }
            DynamicObject adjustRow = copyRow(row, adjustBill.getDynamicObjectCollection("priceentryentity"), priceFields);
            adjustRow.set("adjtaxrateid", row.get("taxrateid"));
            adjustRow.set("adjprice", row.get("price"));
            adjustRow.set("adjpriceandtax", row.get("priceandtax"));
            adjustRow.set("adjpricefloor", row.get("pricefloor"));
            adjustRow.set("adjpriceceiling", row.get("priceceiling"));
            adjustRow.set("adjustflag", AdjustFlagEnum.RETAIN.getValue());
        }
        return adjustBill;
    }

    /**
     * Derives the other price of an adjustment row from its tax rate: with tax, adjprice from
     * adjpriceandtax; otherwise adjpriceandtax from adjprice. Writes only the derived field.
     */
    public static void caclPrice(int rowIndex, IDataModel model) {
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
        if (taxRate == null) {
            return;
        }
        BigDecimal rate = BigDecimalUtil.onePlusPercent(taxRate);
        if ((Boolean) model.getValue("istax")) {
            BigDecimal priceAndTax = (BigDecimal) model.getValue("adjpriceandtax", rowIndex);
            if (priceAndTax != null) {
                model.setValue("adjprice", priceAndTax.divide(rate, PRICE_SCALE, RoundingMode.HALF_UP), rowIndex);
            }
        } else {
            BigDecimal price = (BigDecimal) model.getValue("adjprice", rowIndex);
            if (price != null) {
                model.setValue("adjpriceandtax", price.multiply(rate), rowIndex);
            }
        }
    }

    /**
     * Applies each adjustment to the listed price rows of the adjustment bill: the field gets the
     * value (fixed), itself plus the value (amount) or itself plus value percent (percent). A
     * changed adjprice or adjpriceandtax then gives the other one from the row's tax rate.
     */
    public static void caclAdjustResult(List<PriceBatchAdjustInfo> infos, DynamicObject adjustBill, int[] rowIndexes) {
        DynamicObjectCollection rows = adjustBill.getDynamicObjectCollection("priceentryentity");
        for (PriceBatchAdjustInfo info : infos) {
            String field = info.getField();
            for (int rowIndex : rowIndexes) {
                DynamicObject row = rows.get(rowIndex);
                BigDecimal current = row.getBigDecimal(field);
                BigDecimal value = info.getValue() == null ? BigDecimal.ZERO : info.getValue();
                if (PriceBatchAdjustInfo.TYPE_PERCENT.equals(info.getAdjustType())) {
                    row.set(field, current.add(current.multiply(value).divide(BigDecimalUtil.HUNDRED)));
                } else if (PriceBatchAdjustInfo.TYPE_AMOUNT.equals(info.getAdjustType())) {
                    row.set(field, current.add(value));
                } else {
                    row.set(field, value);
                }
                BigDecimal rate = BigDecimalUtil.onePlusPercent(row.getBigDecimal("taxrate"));
                if ("adjprice".equals(field)) {
                    row.set("adjpriceandtax", row.getBigDecimal("adjprice").multiply(rate));
                } else if ("adjpriceandtax".equals(field)) {
                    row.set("adjprice", row.getBigDecimal("adjpriceandtax").divide(rate, PRICE_SCALE, RoundingMode.HALF_UP));
                }
            }
        }
    }

    private static DynamicObject copyRow(DynamicObject row, DynamicObjectCollection target, String[] fields) {
        DynamicObject newRow = target.addNew();
        for (String field : fields) {
            newRow.set(field, row.get(field));
        }
        return newRow;
    }

    private static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null;
    }
}
