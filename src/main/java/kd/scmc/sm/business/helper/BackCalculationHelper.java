package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.pojo.AmountInfo;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.DiscountTypeEnum;

/**
 * Back-calculation of the sales bills in amount-entry mode (header inputamount on): a row's
 * entered total stays as it is (amountandtax on a tax-inclusive bill, amount otherwise) and the
 * prices, the discount, the tax and the local-currency amounts are derived from it, by the same
 * rules as the forward calculation of BillTplHelper. Everything is written on the bill object
 * (not through the model, so no change event fires); the plug-in redraws afterwards.
 *
 * A row whose discount is a 100 % rate cannot be back-calculated (its price would be infinite).
 */
public class BackCalculationHelper {

    /**
     * Scale used when neither the settlement currency nor the local currency is set.
     */
    private static final int DEFAULT_PRECISION = 10;

    /**
     * Price after a quantity, unit or discount change.
     */
    public static void backCalculationPrice(DynamicObject bill, int[] rowIndexes) {
        backCalculationPrice(bill, rowIndexes, false);
    }

    /**
     * @param calcDiscountRate true when the entered discount amount is the input and the unit
     *                         discount of a fixed discount is derived from it
     */
    public static void backCalculationPrice(DynamicObject bill, int[] rowIndexes, boolean calcDiscountRate) {
        boolean isTax = bill.getBoolean("istax");
        for (int rowIndex : rowIndexes) {
            backCalcRow(bill, getRow(bill, rowIndex), isTax, calcDiscountRate);
        }
        setTotals(bill, null);
    }

    /**
     * After a tax-rate change (the row's taxrate is already set): the entered total splits anew
     * into net and tax, and the prices follow.
     */
    public static void backCalculationTaxRate(DynamicObject bill, int[] rowIndexes, IDataModel model) {
        backCalculationPrice(bill, rowIndexes, false);
    }

    /**
     * After an exchange-rate change: the local-currency amounts of every row and their totals.
     */
    public static void backCalculationWholeBillExchangeRate(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            setCurAmounts(bill, row);
        }
        setTotals(bill, null);
    }

    /**
     * @return true when no row of the bill has a 100 % rate discount
     */
    public static boolean cheackDiscountRateToEntry(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            if (isFullRateDiscount(row.getString("discounttype"), row.getBigDecimal("discountrate"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when none of the given rows has a 100 % rate discount
     */
    public static boolean checkDiscountRateToOther(int[] rowIndexes, IDataModel model) {
        for (int rowIndex : rowIndexes) {
            if (isFullRateDiscount((String) model.getValue("discounttype", rowIndex),
                    (BigDecimal) model.getValue("discountrate", rowIndex))) {
                return false;
            }
        }
        return true;
    }

    /**
     * After the tax-inclusive flag flipped: on every row the total of the new kind (amountandtax
     * when tax-inclusive, else amount) becomes the entered one.
     */
    public static void backCalculationWholeBillIsTax(DynamicObject bill, Boolean isTax, IDataModel model) {
        boolean tax = Boolean.TRUE.equals(isTax);
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            backCalcRow(bill, row, tax, false);
        }
        setTotals(bill, null);
    }

    /**
     * The user typed the row's amount or amountandtax: the other total, the prices, the discount
     * and the local amounts follow. The header total of the typed field is left to the caller.
     */
    public static void backCalculation(DynamicObject bill, int[] rowIndexes, String propName, IDataModel model) {
        boolean isTax = bill.getBoolean("istax");
        int precision = getAmtPrecision(bill.getDynamicObject("settlecurrency"));
        for (int rowIndex : rowIndexes) {
            DynamicObject row = getRow(bill, rowIndex);
            BigDecimal taxFactor = getTaxFactor(row);
            if ("amountandtax".equals(propName) && !isTax) {
                BigDecimal amountAndTax = row.getBigDecimal("amountandtax");
                row.set("amount", amountAndTax.divide(taxFactor, precision, RoundingMode.HALF_UP));
            } else if ("amount".equals(propName) && isTax) {
                BigDecimal amount = row.getBigDecimal("amount");
                row.set("amountandtax", amount.add(getTax(amount, row, precision)));
            }
            backCalcRow(bill, row, isTax, false);
        }
        setTotals(bill, "amountandtax".equals(propName) ? "totalallamount" : "totalamount");
    }

    /**
     * After a settlement-currency change on a tax-inclusive bill: every row again from its
     * baseField (amountandtax), rounded to the new currency.
     */
    public static void backCalculsettlecurrencyIstax(DynamicObject bill, String baseField, IDataModel model) {
        backCalcCurrency(bill, baseField, true);
    }

    /**
     * After a settlement-currency change on a tax-exclusive bill: every row again from its
     * baseField (amount), rounded to the new currency.
     */
    public static void backCalculsettlecurrency(DynamicObject bill, String baseField, IDataModel model) {
        backCalcCurrency(bill, baseField, false);
    }

    private static void backCalcCurrency(DynamicObject bill, String baseField, boolean isTax) {
        int precision = getAmtPrecision(bill.getDynamicObject("settlecurrency"));
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            row.set(baseField, row.getBigDecimal(baseField).setScale(precision, RoundingMode.HALF_UP));
            backCalcRow(bill, row, isTax, false);
        }
        setTotals(bill, null);
    }

    /**
     * One row from its entered total: the gross (before discount) total is the entered one plus
     * the discount, the unit price is the gross over the quantity. Nothing changes without a
     * quantity.
     */
    private static void backCalcRow(DynamicObject bill, DynamicObject row, boolean isTax, boolean calcDiscountRate) {
        BigDecimal qty = row.getBigDecimal("qty");
        if (qty.signum() == 0) {
            return;
        }
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        int precision = getAmtPrecision(settleCurrency);
        int pricePrecision = settleCurrency == null ? DEFAULT_PRECISION : settleCurrency.getInt("priceprecision");
        BigDecimal taxFactor = getTaxFactor(row);
        String discountType = row.getString("discounttype");
        BigDecimal discountRate = row.getBigDecimal("discountrate");
        // the entered total, tax-inclusive or net
        BigDecimal total = row.getBigDecimal(isTax ? "amountandtax" : "amount").setScale(precision, RoundingMode.HALF_UP);
        // the discount in the terms of the entered total
        BigDecimal discount;
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            BigDecimal remain = BigDecimal.ONE.subtract(discountRate.divide(Constants.ONE_HUNDRED));
            discount = total.divide(remain, 20, RoundingMode.HALF_UP).subtract(total);
        } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && calcDiscountRate) {
            BigDecimal discountAmount = row.getBigDecimal("discountamount");
            discount = isTax ? discountAmount : discountAmount.divide(taxFactor, 20, RoundingMode.HALF_UP);
            discountRate = discount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            discount = qty.multiply(discountRate);
        } else {
            discount = BigDecimal.ZERO;
            discountRate = BigDecimal.ZERO;
        }
        BigDecimal unitPrice = total.add(discount).divide(qty, pricePrecision, RoundingMode.HALF_UP);
        BigDecimal amount;
        BigDecimal amountAndTax;
        if (isTax) {
            amountAndTax = total;
            amount = amountAndTax.divide(taxFactor, precision, RoundingMode.HALF_UP);
            row.set("priceandtax", unitPrice);
            row.set("price", unitPrice.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP));
            row.set("discountamount", discount.setScale(precision, RoundingMode.HALF_UP));
        } else {
            amount = total;
            amountAndTax = amount.add(getTax(amount, row, precision));
            row.set("price", unitPrice);
            row.set("priceandtax", unitPrice.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP));
            row.set("discountamount", discount.multiply(taxFactor).setScale(precision, RoundingMode.HALF_UP));
        }
        row.set("discountrate", discountRate);
        row.set("amount", amount);
        row.set("amountandtax", amountAndTax);
        row.set("taxamount", amountAndTax.subtract(amount));
        setCurAmounts(bill, row);
    }

    private static void setCurAmounts(DynamicObject bill, DynamicObject row) {
        DynamicObject currency = bill.getDynamicObject("currency");
        AmountInfo info = new AmountInfo(bill.getDataEntityType().getName(), row);
        info.setExChangeRate(bill.getBigDecimal("exchangerate"));
        info.setExchangeType(bill.getString("exchangetype"));
        int curPrecision = getAmtPrecision(currency);
        BigDecimal curAmount = BillTplHelper.toLocal(row.getBigDecimal("amount"), info, curPrecision);
        BigDecimal curAmountAndTax = BillTplHelper.toLocal(row.getBigDecimal("amountandtax"), info, curPrecision);
        row.set("curamount", curAmount);
        row.set("curamountandtax", curAmountAndTax);
        row.set("curtaxamount", curAmountAndTax.subtract(curAmount));
    }

    /**
     * Writes the header totals, all but skipField (null: all).
     */
    private static void setTotals(DynamicObject bill, String skipField) {
        for (Map.Entry<String, BigDecimal> total : AmountCalcHelper.calcTotalAmount(bill).entrySet()) {
            if (!total.getKey().equals(skipField)) {
                bill.set(total.getKey(), total.getValue());
            }
        }
    }

    private static boolean isFullRateDiscount(String discountType, BigDecimal discountRate) {
        return DiscountTypeEnum.DISRATE.getValue().equals(discountType) && discountRate != null
                && discountRate.compareTo(Constants.ONE_HUNDRED) == 0;
    }

    private static BigDecimal getTax(BigDecimal amount, DynamicObject row, int precision) {
        return amount.multiply(row.getBigDecimal("taxrate")).divide(Constants.ONE_HUNDRED)
                .setScale(precision, RoundingMode.HALF_UP);
    }

    private static BigDecimal getTaxFactor(DynamicObject row) {
        return BigDecimalUtil.onePlusPercent(row.getBigDecimal("taxrate"));
    }

    private static int getAmtPrecision(DynamicObject currency) {
        return currency == null ? DEFAULT_PRECISION : currency.getInt("amtprecision");
    }

    private static DynamicObject getRow(DynamicObject bill, int rowIndex) {
        return bill.getDynamicObjectCollection("billentry").get(rowIndex);
    }
}
