/*
 * Completes sales orders that arrive as data objects rather than through the form, first row by
 * row and then the receivable plan. Row defaults are filled in an order that matters: owner type
 * comes first, so the default owner is looked up only for rows that end up org-owned. Delivery
 * bounds come from setDeliverBounds and bound, which scale row quantities by percentages and round
 * them to each unit's precision. The plan is then rebuilt or recomputed by SalOrderRecPlanHelper
 * before outstanding amounts are derived from it.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.OwnerTypeEnum;

/**
 * Whole-bill completion of sales orders made outside the form (API).
 */
public class SalOrderBillHelper {

    /**
     * Fills what a bill made in the form would get: each row's owner type (supplier for business
     * type domain "6", else org) and default owner, delivery date (order date when empty) and
     * delivery bounds (qty × (100 ± rate) / 100 with quantity control, else the quantity itself);
     * then the receivable plan and each plan row's amount still to receive.
     */
    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObject bizType = bill.getDynamicObject("biztype");
            boolean vmi = bizType != null && "6".equals(bizType.getString("domain"));
            DynamicObject salesOrg = bill.getDynamicObject("org");
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (row.getString("ownertype") == null || row.getString("ownertype").isEmpty()) {
                    row.set("ownertype", vmi ? OwnerTypeEnum.SUPPLIER.getValue() : OwnerTypeEnum.ORG.getValue());
                }
                // Runs after the owner type default above, so a blank type on a non-"6" bill still
                // gets its owner filled.
                if (row.get("owner") == null && OwnerTypeEnum.ORG.getValue().equals(row.getString("ownertype"))) {
                    DynamicObject stockOrg = row.getDynamicObject("e_stockorg");
                    // Either org id is passed as null when the bill or row has no such org.
                    row.set("owner", SalesOrgHelper.getOwnerDefaultValue(salesOrg == null ? null : (Long) salesOrg.getPkValue(),
                            stockOrg == null ? null : (Long) stockOrg.getPkValue()));
                }
                if (row.get("deliverydate") == null) {
                    row.set("deliverydate", bill.getDate("bizdate"));
                }
                setDeliverBounds(row);
            }
            // Must come before the loop below, which reads the advance amounts this call sets.
            SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(bill);
            DynamicObjectCollection plans = bill.getDynamicObjectCollection("recplanentry");
            for (DynamicObject plan : plans) {
                // Covers every plan row, cancelled change rows included; for example, an advance
                // of 300 with 100 received gives 200.
                plan.set("r_unremainamount", plan.getBigDecimal("r_recadvanceamount").subtract(plan.getBigDecimal("r_remainamount")));
            }
        }
    }

    private static void setDeliverBounds(DynamicObject row) {
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal baseQty = row.getBigDecimal("baseqty");
        // Without quantity control the rates are zeroed, so both bounds equal the quantity itself.
        if (!row.getBoolean("iscontrolqty")) {
            row.set("deliverrateup", BigDecimal.ZERO);
            row.set("deliverratedown", BigDecimal.ZERO);
        }
        // For example, quantity 100 with an upper rate of 10 and a lower rate of 5 gives bounds of
        // 110 and 95.
        BigDecimal up = Constants.ONE_HUNDRED.add(row.getBigDecimal("deliverrateup"));
        BigDecimal down = Constants.ONE_HUNDRED.subtract(row.getBigDecimal("deliverratedown"));
        row.set("deliverqtyup", bound(qty, up, row.getDynamicObject("unit")));
        row.set("deliverqtydown", bound(qty, down, row.getDynamicObject("unit")));
        row.set("deliverbaseqtyup", bound(baseQty, up, row.getDynamicObject("baseunit")));
        row.set("deliverbaseqtydown", bound(baseQty, down, row.getDynamicObject("baseunit")));
    }

    private static BigDecimal bound(BigDecimal qty, BigDecimal percent, DynamicObject unit) {
        // Divides at scale 10 first; the unit then sets the final scale and rounding mode, or
        // trailing zeros are stripped when the row has no unit.
        BigDecimal value = qty.multiply(percent).divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP);
        return unit == null ? value.stripTrailingZeros()
                : value.setScale(KitSalesHelper.getUnitPrecision(unit), KitSalesHelper.getUnitRoundingMode(unit));
    }
}
