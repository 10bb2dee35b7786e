package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.pojo.AmountInfo;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.DiscountTypeEnum;

/**
 * Row calculations of the sales bill template: quantity conversions between unit, base unit and
 * auxiliary unit, and the amounts of a row from its quantity, price, tax and discount.
 *
 * Amount rules: the tax factor is f = 1 + taxrate/100. The discount amount is tax-inclusive: a
 * rate discount is qty × priceandtax × rate/100; a unit discount (held in discountrate) is per
 * unit of the entered price, so qty × unit discount with tax, qty × unit discount × f without;
 * a fixed discount takes the entered discount amount and, when asked, derives the unit discount
 * from it. With tax, amountandtax = qty × priceandtax − discount and amount = amountandtax / f;
 * without tax, amount = qty × price − discount / f and taxamount = amount × taxrate/100.
 * Local-currency amounts are the settlement amounts times the exchange rate (divided by it for
 * an indirect quote).
 */
public class BillTplHelper {

    /**
     * Scale of unit prices and unit discounts derived by the calculation.
     */
    private static final int PRICE_SCALE = 10;

    private static final Map<String, String[]> ENTRY_REFRESH_FIELDS = new HashMap<>();

    static {
        String[] amountFields = {"price", "priceandtax", "discountrate", "discountamount", "amount", "taxamount",
            "amountandtax", "curamount", "curtaxamount", "curamountandtax"};
        String[] qtyAmountFields = {"qty", "baseqty", "auxqty", "price", "priceandtax", "discountrate",
            "discountamount", "amount", "taxamount", "amountandtax", "curamount", "curtaxamount", "curamountandtax"};
        String[] taxAmountFields = {"taxrate", "price", "priceandtax", "discountrate", "discountamount", "amount",
            "taxamount", "amountandtax", "curamount", "curtaxamount", "curamountandtax"};
        String[] discountFields = {"discounttype", "price", "priceandtax", "discountrate", "discountamount", "amount",
            "taxamount", "amountandtax", "curamount", "curtaxamount", "curamountandtax"};
        for (String prop : new String[]{"qty", "auxqty", "unit"}) {
            ENTRY_REFRESH_FIELDS.put(prop, qtyAmountFields);
        }
        for (String prop : new String[]{"price", "priceandtax", "amount", "amountandtax", "quote"}) {
            ENTRY_REFRESH_FIELDS.put(prop, amountFields);
        }
        ENTRY_REFRESH_FIELDS.put("taxrateid", taxAmountFields);
        for (String prop : new String[]{"ispresent", "discounttype", "discountrate", "discountamount"}) {
            ENTRY_REFRESH_FIELDS.put(prop, discountFields);
        }
    }

    /**
     * After an auxiliary-quantity edit: base quantity and quantity from the auxiliary quantity.
     *
     * @return true when both were computed
     */
    public static boolean calcBaseQtyAndQty(IDataModel model, int rowIndex) {
        return calcBaseQtyAndQty(model.getDataEntity(true), rowIndex);
    }

    public static boolean calcBaseQtyAndQty(DynamicObject bill, int rowIndex) {
        DynamicObject row = getEntryRow(bill, rowIndex);
        DynamicObject master = getMasterMaterial(row);
        DynamicObject auxUnit = row.getDynamicObject("auxunit");
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        DynamicObject unit = row.getDynamicObject("unit");
        if (master == null || auxUnit == null || baseUnit == null || unit == null) {
            return false;
        }
        BigDecimal baseQty = getDesQtyConv(master, auxUnit, row.getBigDecimal("auxqty"), baseUnit);
        if (baseQty == null) {
            return false;
        }
        BigDecimal qty = getDesQtyConv(master, baseUnit, baseQty, unit);
        if (qty == null) {
            return false;
        }
        row.set("baseqty", baseQty);
        row.set("qty", qty);
        return true;
    }

    /**
     * After a quantity or unit edit: base quantity from the quantity, and the auxiliary quantity
     * from the base quantity when the row has an auxiliary unit.
     *
     * @return true when the base quantity was computed
     */
    public static boolean calcBaseQtyAndAuxQty(IDataModel model, int rowIndex) {
        return calcBaseQtyAndAuxQty(model.getDataEntity(true), rowIndex);
    }

    public static boolean calcBaseQtyAndAuxQty(DynamicObject bill, int rowIndex) {
        DynamicObject row = getEntryRow(bill, rowIndex);
        DynamicObject master = getMasterMaterial(row);
        DynamicObject unit = row.getDynamicObject("unit");
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        if (master == null || unit == null || baseUnit == null) {
            return false;
        }
        BigDecimal baseQty = getDesQtyConv(master, unit, row.getBigDecimal("qty"), baseUnit);
        if (baseQty == null) {
            return false;
        }
        row.set("baseqty", baseQty);
        DynamicObject auxUnit = row.containsProperty("auxunit") ? row.getDynamicObject("auxunit") : null;
        if (auxUnit != null) {
            BigDecimal auxQty = getDesQtyConv(master, baseUnit, baseQty, auxUnit);
            if (auxQty != null) {
                row.set("auxqty", auxQty);
            }
        }
        return true;
    }

    /**
     * After a quantity or unit edit on the simple template: the quantity rounded to its unit and
     * the base quantity from it.
     */
    public static void calcQtyAndBaseQty(int rowIndex, IDataModel model) {
        DynamicObject row = getEntryRow(model.getDataEntity(true), rowIndex);
        DynamicObject master = getMasterMaterial(row);
        DynamicObject unit = row.getDynamicObject("unit");
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        if (master == null || unit == null) {
            return;
        }
        BigDecimal qty = row.getBigDecimal("qty")
                .setScale(KitSalesHelper.getUnitPrecision(unit), KitSalesHelper.getUnitRoundingMode(unit));
        row.set("qty", qty);
        if (baseUnit != null) {
            BigDecimal baseQty = getDesQtyConv(master, unit, qty, baseUnit);
            if (baseQty != null) {
                row.set("baseqty", baseQty);
            }
        }
    }

    /**
     * The unit's rounding rule as the int rounding mode of BigDecimal.setScale, the same rule as
     * KitSalesHelper.getUnitRoundingMode.
     */
    public static int getRoundMode(DynamicObject unit) {
        return KitSalesHelper.getUnitRoundingMode(unit).ordinal();
    }

    /**
     * Converts a quantity of the material from one unit to another through the unit conversions
     * (bd_measureunitconv: denominator × srcunit = numerator × desunit, for the material or for
     * any material when the conversion names none), rounded to the target unit's precision.
     *
     * @return the converted quantity, or null when there is no conversion
     */
    public static BigDecimal getDesQtyConv(DynamicObject masterMaterial, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        if (srcUnit == null || desUnit == null || srcQty == null) {
            return null;
        }
        BigDecimal rate = MaterialHelper.getMUConv(masterMaterial == null ? null : (Long) masterMaterial.getPkValue(),
                srcUnit, desUnit, false);
        if (rate.signum() == 0) {
            return null;
        }
        return srcQty.multiply(rate)
                .setScale(KitSalesHelper.getUnitPrecision(desUnit), KitSalesHelper.getUnitRoundingMode(desUnit));
    }

    /**
     * Forward calculation of every billentry row (price to amounts) and of the header totals,
     * written on the bill object.
     */
    public static void calculateAmount4WholeBill(DynamicObject bill, IDataModel model) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        if (rows == null || rows.isEmpty()) {
            return;
        }
        boolean isTax = bill.getBoolean("istax");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        String entityName = bill.getDataEntityType().getName();
        for (DynamicObject row : rows) {
            AmountInfo info = new AmountInfo(entityName, row);
            info.setTax(isTax);
            info.setQty(row.getBigDecimal("qty"));
            info.setPrice(row.getBigDecimal("price"));
            info.setPriceAndTax(row.getBigDecimal("priceandtax"));
            info.setTaxRate(row.getBigDecimal("taxrate"));
            info.setDiscountType(row.getString("discounttype"));
            info.setDiscountRate(row.getBigDecimal("discountrate"));
            info.setDiscountAmount(row.getBigDecimal("discountamount"));
            info.setExChangeRate(bill.getBigDecimal("exchangerate"));
            info.setExchangeType(bill.getString("exchangetype"));
            info.setSettleAmtPrecision(settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision"));
            info.setCurrencyAmtPrecision(currency == null ? 10 : currency.getInt("amtprecision"));
            getAmount(info);
            if (isTax) {
                row.set("price", info.getPrice());
            } else {
                row.set("priceandtax", info.getPriceAndTax());
            }
            row.set("discountrate", info.getDiscountRate());
            row.set("discountamount", info.getDiscountAmount());
            row.set("amount", info.getAmount());
            row.set("taxamount", info.getTaxAmount());
            row.set("amountandtax", info.getAmountAndTax());
            row.set("curamount", info.getCurAmount());
            row.set("curtaxamount", info.getCurTaxAmount());
            row.set("curamountandtax", info.getCurAmountAndTax());
        }
        for (Map.Entry<String, BigDecimal> total : AmountCalcHelper.calcTotalAmount(bill).entrySet()) {
            bill.set(total.getKey(), total.getValue());
        }
    }

    /**
     * After a conversion (no model): every row's amounts from its converted quantity, price, tax
     * rate and discount, the local-currency amounts and the header totals, as
     * calculateAmount4WholeBill does.
     */
    public static void processAmount4BotpConvert(DynamicObject bill) {
        calculateAmount4WholeBill(bill, null);
    }

    /**
     * Whether the current user may run the row operation of the form for the org.
     */
    public static boolean checkPermission(String opKey, DynamicObject org, String appId, String formId) {
        if (org == null) {
            return false;
        }
        return OrgHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), (Long) org.getPkValue(), appId,
                formId, opKey) == 1;
    }

    /**
     * The billentry fields to redraw after a change of the given field; null when none.
     */
    public static String[] getEntryRefreshFields(String propName) {
        return ENTRY_REFRESH_FIELDS.get(propName);
    }

    public static AmountInfo getAmount(AmountInfo info) {
        return getAmount(info, Boolean.FALSE);
    }

    /**
     * Fills the row's prices, discount and amounts (see the class comment).
     *
     * @param isCalDiscountRate true when a fixed discount's unit discount is derived from the
     *                          entered discount amount
     */
    public static AmountInfo getAmount(AmountInfo info, Boolean isCalDiscountRate) {
        int precision = info.getSettleAmtPrecision();
        BigDecimal qty = nvl(info.getQty());
        BigDecimal taxRate = nvl(info.getTaxRate());
        BigDecimal taxFactor = BigDecimalUtil.onePlusPercent(taxRate);
        BigDecimal price;
        BigDecimal priceAndTax;
        if (info.isTax()) {
            priceAndTax = nvl(info.getPriceAndTax());
            price = priceAndTax.divide(taxFactor, PRICE_SCALE, RoundingMode.HALF_UP);
        } else {
            price = nvl(info.getPrice());
            priceAndTax = price.multiply(taxFactor).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        }
        BigDecimal enteredPrice = info.isTax() ? priceAndTax : price;
        BigDecimal discountRate = nvl(info.getDiscountRate());
        BigDecimal discountAmount;
        String discountType = info.getDiscountType();
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            discountAmount = qty.multiply(enteredPrice).multiply(discountRate).divide(Constants.ONE_HUNDRED);
            if (!info.isTax()) {
                discountAmount = discountAmount.multiply(taxFactor);
            }
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !Boolean.TRUE.equals(isCalDiscountRate))) {
            discountAmount = qty.multiply(discountRate);
            if (!info.isTax()) {
                discountAmount = discountAmount.multiply(taxFactor);
            }
        } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            discountAmount = nvl(info.getDiscountAmount());
            BigDecimal unitDiscount = info.isTax() ? discountAmount : discountAmount.divide(taxFactor, 20,
                    RoundingMode.HALF_UP);
            discountRate = qty.signum() == 0 ? BigDecimal.ZERO
                    : unitDiscount.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
        } else {
            discountRate = BigDecimal.ZERO;
            discountAmount = BigDecimal.ZERO;
        }
        discountAmount = discountAmount.setScale(precision, RoundingMode.HALF_UP);

        BigDecimal amount;
        BigDecimal taxAmount;
        BigDecimal amountAndTax;
        if (info.isTax()) {
            amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(precision, RoundingMode.HALF_UP);
            amount = amountAndTax.divide(taxFactor, precision, RoundingMode.HALF_UP);
            taxAmount = amountAndTax.subtract(amount);
        } else {
            amount = qty.multiply(price).subtract(discountAmount.divide(taxFactor, 20, RoundingMode.HALF_UP))
                    .setScale(precision, RoundingMode.HALF_UP);
            taxAmount = amount.multiply(taxRate).divide(Constants.ONE_HUNDRED).setScale(precision, RoundingMode.HALF_UP);
            amountAndTax = amount.add(taxAmount);
        }
        info.setPrice(price);
        info.setPriceAndTax(priceAndTax);
        info.setDiscountRate(discountRate);
        info.setDiscountAmount(discountAmount);
        info.setAmount(amount);
        info.setTaxAmount(taxAmount);
        info.setAmountAndTax(amountAndTax);
        int curPrecision = info.getCurrencyAmtPrecision();
        BigDecimal curAmount = toLocal(amount, info, curPrecision);
        BigDecimal curAmountAndTax = toLocal(amountAndTax, info, curPrecision);
        info.setCurAmount(curAmount);
        info.setCurAmountAndTax(curAmountAndTax);
        info.setCurTaxAmount(curAmountAndTax.subtract(curAmount));
        return info;
    }

    /**
     * A settlement-currency amount in the local currency: times the rate for a direct quote,
     * divided by it for an indirect one; zero without a rate.
     */
    static BigDecimal toLocal(BigDecimal amount, AmountInfo info, int precision) {
        BigDecimal rate = info.getExChangeRate();
        if (rate == null || rate.signum() == 0) {
            return BigDecimal.ZERO.setScale(precision);
        }
        if (CurrencyHelper.EXCHANGETYPE_INDIRECT.equals(info.getExchangeType())) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    private static DynamicObject getEntryRow(DynamicObject bill, int rowIndex) {
        return bill.getDynamicObjectCollection("billentry").get(rowIndex);
    }

    private static DynamicObject getMasterMaterial(DynamicObject row) {
        DynamicObject material = row.getDynamicObject("material");
        return material == null ? null : material.getDynamicObject("masterid");
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
