package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.consts.Constants;

/**
 * Cost calculation of the simulated quote. Each main row (billentry) has cost sub rows (subentry):
 * material, process, labour, manufacturing and piecework costs. The main row's cost columns are the
 * sums of its sub rows, quotecost is their total, and the quote price is
 * quotecost × (1 + costuprate%) / qty (qty ≤ 0 counts as 1), with tax: × (1 + taxrate%).
 * Sub-entry values are read and written through the model, which addresses the sub rows of the
 * current main row.
 */
public class SimulateQuoteHelper {

    private static final int PRICE_SCALE = 10;

    private static final String[] SUB_AMOUNTS = {"submaterialamount", "subprocessamount", "sublaborcost",
        "submanufacturecost", "subpieceworkamount"};
    private static final String[] HEAD_AMOUNTS = {"materialcost", "processcost", "laborcost",
        "manufacturecost", "pieceworkamount"};

    /**
     * Computes the amounts of one sub row, then the cost totals and prices of its main row.
     */
    public static void calcSubAmount(int mainRow, int subRow, IDataModel model) {
        int amtPrecision = getAmtPrecision(model);
        BigDecimal subQty = decimal(model.getValue("subqty", subRow));
        BigDecimal workHours = decimal(model.getValue("subworkhours", subRow));
        BigDecimal[] amounts = {
            subQty.multiply(decimal(model.getValue("submaterialprice", subRow))),
            subQty.multiply(decimal(model.getValue("subprocessprice", subRow))),
            workHours.multiply(decimal(model.getValue("subworkprice", subRow))),
            workHours.multiply(decimal(model.getValue("submanufactureprice", subRow))),
            subQty.multiply(decimal(model.getValue("subpieceworkprice", subRow)))};
        for (int i = 0; i < SUB_AMOUNTS.length; i++) {
            model.setValue(SUB_AMOUNTS[i], round(amounts[i], amtPrecision), subRow);
        }
        writeHeadAmount(mainRow, model, getHeadAmount(mainRow, model, null));
    }

    /**
     * subbaseqty = subqty converted from subunit to subbaseunit; the numerator follows the quantity.
     */
    public static void calcSubQtyAndBaseQty(int subRow, IDataModel model) {
        DynamicObject material = (DynamicObject) model.getValue("submaterial", subRow);
        DynamicObject unit = (DynamicObject) model.getValue("subunit", subRow);
        DynamicObject baseUnit = (DynamicObject) model.getValue("subbaseunit", subRow);
        BigDecimal subQty = decimal(model.getValue("subqty", subRow));
        BigDecimal baseQty = BigDecimal.ZERO;
        if (material != null && unit != null && baseUnit != null && subQty.signum() != 0) {
            baseQty = BillTplHelper.getDesQtyConv(material, unit, subQty, baseUnit);
        }
        BigDecimal denominator = decimal(model.getValue("subqtydenominator", subRow));
        if (denominator.signum() == 0) {
            denominator = BigDecimal.ONE;
        }
        model.setValue("subbaseqty", baseQty, subRow);
        model.setValue("subqtydenominator", denominator, subRow);
        model.setValue("subqtynumerator", subQty.multiply(denominator), subRow);
    }

    /**
     * Recalculates every main row and its sub rows, e.g. after the settlement currency changed.
     */
    public static void calcAllEntityAmount(IDataModel model) {
        int currentRow = model.getEntryCurrentRowIndex("billentry");
        int rowCount = model.getEntryRowCount("billentry");
        for (int mainRow = 0; mainRow < rowCount; mainRow++) {
            model.setEntryCurrentRowIndex("billentry", mainRow);
            int subCount = model.getEntryRowCount("subentry");
            for (int subRow = 0; subRow < subCount; subRow++) {
                calcSubAmount(mainRow, subRow, model);
            }
            if (subCount == 0) {
                writeHeadAmount(mainRow, model, getHeadAmount(mainRow, model, null));
            }
        }
        if (currentRow >= 0 && currentRow < rowCount) {
            model.setEntryCurrentRowIndex("billentry", currentRow);
        }
    }

    /**
     * The main row's cost totals and prices as they are without the given sub rows. Keys:
     * materialcost, processcost, laborcost, manufacturecost, pieceworkamount, quotecost, price,
     * priceandtax.
     */
    public static Map<String, BigDecimal> getHeadAmount(int mainRow, IDataModel model, int[] excludedSubRows) {
        Set<Integer> excluded = new HashSet<>();
        if (excludedSubRows != null) {
            for (int row : excludedSubRows) {
                excluded.add(row);
            }
        }
        DynamicObject mainEntry = model.getEntryRowEntity("billentry", mainRow);
        DynamicObjectCollection subRows = mainEntry.getDynamicObjectCollection("subentry");
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (int i = 0; subRows != null && i < subRows.size(); i++) {
            if (excluded.contains(i)) {
                continue;
            }
            for (int j = 0; j < SUB_AMOUNTS.length; j++) {
                sums[j] = sums[j].add(subRows.get(i).getBigDecimal(SUB_AMOUNTS[j]));
            }
        }
        Map<String, BigDecimal> result = new HashMap<>();
        BigDecimal quoteCost = BigDecimal.ZERO;
        for (int j = 0; j < HEAD_AMOUNTS.length; j++) {
            result.put(HEAD_AMOUNTS[j], sums[j]);
            quoteCost = quoteCost.add(sums[j]);
        }
        result.put("quotecost", quoteCost);
        BigDecimal qty = mainEntry.getBigDecimal("qty");
        if (qty.signum() <= 0) {
            qty = BigDecimal.ONE;
        }
        BigDecimal markedUp = quoteCost.multiply(
                BigDecimalUtil.onePlusPercent(mainEntry.getBigDecimal("costuprate")));
        BigDecimal taxFactor = BigDecimalUtil.onePlusPercent(mainEntry.getBigDecimal("taxrate"));
        result.put("price", markedUp.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
        result.put("priceandtax", markedUp.multiply(taxFactor).divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
        return result;
    }

    private static void writeHeadAmount(int mainRow, IDataModel model, Map<String, BigDecimal> amounts) {
        for (Map.Entry<String, BigDecimal> amount : amounts.entrySet()) {
            model.setValue(amount.getKey(), amount.getValue(), mainRow);
        }
    }

    private static int getAmtPrecision(IDataModel model) {
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        return settleCurrency == null ? -1 : settleCurrency.getInt("amtprecision");
    }

    private static BigDecimal round(BigDecimal value, int precision) {
        return precision < 0 ? value : value.setScale(precision, RoundingMode.HALF_UP);
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }
}
