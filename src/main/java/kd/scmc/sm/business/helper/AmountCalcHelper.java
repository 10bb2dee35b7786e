package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.sm.enums.ChangeTypeEnum;

/**
 * Header totals of a sales bill, summed over its billentry rows.
 */
public class AmountCalcHelper {

    /**
     * Header total field → the row amount field it sums.
     */
    private static final String[][] TOTAL_FIELDS = {
        {"totalamount", "amount"},
        {"totaltaxamount", "taxamount"},
        {"totalallamount", "amountandtax"},
        {"curtotalamount", "curamount"},
        {"curtotaltaxamount", "curtaxamount"},
        {"curtotalallamount", "curamountandtax"}};

    /**
     * The six header totals keyed by header field; rows cancelled on a change bill do not count.
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill) {
        Map<String, BigDecimal> totals = new LinkedHashMap<>();
        for (String[] field : TOTAL_FIELDS) {
            totals.put(field[0], BigDecimal.ZERO);
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            if (isCancelRow(row)) {
                continue;
            }
            for (String[] field : TOTAL_FIELDS) {
                totals.put(field[0], totals.get(field[0]).add(row.getBigDecimal(field[1])));
            }
        }
        return totals;
    }

    /**
     * Takes factor × the amounts of the given rows off the header totals: factor 1 when a row is
     * cancelled, −1 when it is restored.
     */
    public static void resetAmount(IDataModel model, int[] rowIndexes, BigDecimal factor) {
        for (String[] field : TOTAL_FIELDS) {
            BigDecimal total = toDecimal(model.getValue(field[0]));
            for (int rowIndex : rowIndexes) {
                BigDecimal rowAmount = toDecimal(model.getValue(field[1], rowIndex));
                total = total.subtract(rowAmount.multiply(factor));
            }
            model.setValue(field[0], total);
        }
    }

    private static boolean isCancelRow(DynamicObject row) {
        return row.containsProperty("entrychangetype")
                && ChangeTypeEnum.CANCEL.getValue().equals(row.getString("entrychangetype"));
    }

    private static BigDecimal toDecimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }
}
