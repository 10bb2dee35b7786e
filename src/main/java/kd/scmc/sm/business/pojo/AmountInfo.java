/*
 * A mutable holder for one row's amount calculation, with no arithmetic of its own: a caller fills
 * the inputs through the setters and reads the results back through the getters. The entity name
 * and entry row are fixed by the constructor and cannot be replaced later. No setter checks its
 * argument, so null, negative or inconsistent values are stored unchanged.
 */
package kd.scmc.sm.business.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Inputs and results of the amount calculation of one bill row: the row's quantity, prices, tax
 * and discount with the header's tax flag, exchange rate and precisions in; the row's prices,
 * discount and amounts (settlement and local currency) out.
 */
public class AmountInfo {

    /**
     * Set once by the constructor together with entryRow; the class offers no setter for either.
     */
    private final String entityName;
    private final DynamicObject entryRow;

    /**
     * Starts false until setTax is called.
     */
    private boolean tax;
    /**
     * Each BigDecimal input stays null until its setter runs, so a reader must handle null rather
     * than assume zero.
     */
    private BigDecimal qty;
    private BigDecimal price;
    private BigDecimal priceAndTax;
    private BigDecimal taxRate;
    private String discountType;
    private BigDecimal discountRate;
    private BigDecimal discountAmount;
    private BigDecimal exChangeRate;
    private String exchangeType;
    /**
     * Both precisions are 0 when never set; unlike the decimals, there is no null to tell an unset
     * precision from a real scale of 0.
     */
    private int settleAmtPrecision;
    private int currencyAmtPrecision;

    /**
     * The results also start null and hold values only after a caller stores them through their
     * setters.
     */
    private BigDecimal amount;
    private BigDecimal taxAmount;
    private BigDecimal amountAndTax;
    private BigDecimal curAmount;
    private BigDecimal curTaxAmount;
    private BigDecimal curAmountAndTax;

    /**
     * Takes only the row's identity; every input and result has to be set afterwards.
     */
    public AmountInfo(String entityName, DynamicObject entryRow) {
        this.entityName = entityName;
        this.entryRow = entryRow;
    }

    public boolean isTax() {
        return tax;
    }

    public void setTax(boolean tax) {
        this.tax = tax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getExChangeRate() {
        return exChangeRate;
    }

    public void setExChangeRate(BigDecimal exChangeRate) {
        this.exChangeRate = exChangeRate;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public BigDecimal getCurAmount() {
        return curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public BigDecimal getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(BigDecimal curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public BigDecimal getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }
}
