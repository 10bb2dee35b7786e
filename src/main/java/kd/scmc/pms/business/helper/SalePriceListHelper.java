package kd.scmc.pms.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * Completes price lists that were not entered on the form (import, API) the way the form would
 * have filled them.
 */
public class SalePriceListHelper {

    /**
     * Fills an empty currency from the org, and per price row: base unit, sales unit and pricing
     * quantity 1 from the material, tax rate percent from the tax rate, the derived price
     * (price from price with tax when istax, else the reverse), and empty stair units from the
     * row's unit.
     */
    public static void completeBillInfo(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null && bill.getDynamicObject("currency") == null) {
            DynamicObject currency = CurrencyHelper.getCurrency((Long) org.getPkValue());
            if (currency != null) {
                bill.set("currency", currency);
            }
        }
        boolean istax = bill.getBoolean("istax");
        for (DynamicObject row : bill.getDynamicObjectCollection("priceentryentity")) {
            DynamicObject material = row.getDynamicObject("material");
            if (material != null) {
                DynamicObject masterMaterial = material.getDynamicObject("masterid");
                if (row.getDynamicObject("baseunit") == null && masterMaterial != null) {
                    row.set("baseunit", masterMaterial.getDynamicObject("baseunit"));
                }
                if (row.getDynamicObject("unit") == null) {
                    row.set("unit", material.getDynamicObject("salesunit"));
                }
                if (row.getBigDecimal("unitpriceqty").signum() == 0) {
                    row.set("unitpriceqty", BigDecimal.ONE);
                }
            }
            DynamicObject taxRateId = row.getDynamicObject("taxrateid");
            if (taxRateId != null) {
                row.set("taxrate", taxRateId.getBigDecimal("taxrate"));
            }
            BigDecimal rate = BigDecimalUtil.onePlusPercent(row.getBigDecimal("taxrate"));
            if (istax && row.getBigDecimal("priceandtax").signum() != 0) {
                row.set("price", row.getBigDecimal("priceandtax").divide(rate, 10, RoundingMode.HALF_UP));
            } else if (!istax && row.getBigDecimal("price").signum() != 0) {
                row.set("priceandtax", row.getBigDecimal("price").multiply(rate));
            }
            for (DynamicObject stairRow : row.getDynamicObjectCollection("salstairprice")) {
                if (stairRow.getDynamicObject("unitid") == null) {
                    stairRow.set("unitid", row.getDynamicObject("unit"));
                }
            }
        }
    }
}
