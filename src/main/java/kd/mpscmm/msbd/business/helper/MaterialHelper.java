package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Material unit conversions (bd_measureunitconv: numerator / denominator converts a quantity of
 * srcunit into desunit, for one material or, without material, for all).
 */
public class MaterialHelper {
    private static final int RATE_SCALE = 10;

    /**
     * Factor so that quantity in desUnit = quantity in srcUnit × factor; 1 for the same unit. A
     * conversion of the material wins over a general one; without any the factor is 1 when
     * sameOnMissing, else 0.
     */
    public static BigDecimal getMUConv(Long materialId, DynamicObject srcUnit, DynamicObject desUnit, boolean sameOnMissing) {
        if (srcUnit == null || desUnit == null || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return BigDecimal.ONE;
        }
        Object srcId = srcUnit.getPkValue();
        Object desId = desUnit.getPkValue();
        QFilter direct = new QFilter("srcunit", "=", srcId).and(new QFilter("desunit", "=", desId));
        QFilter reverse = new QFilter("srcunit", "=", desId).and(new QFilter("desunit", "=", srcId));
        BigDecimal general = null;
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv", "material,srcunit,desunit,numerator,denominator",
                new QFilter[]{direct.or(reverse)})) {
            BigDecimal numerator = conv.getBigDecimal("numerator");
            BigDecimal denominator = conv.getBigDecimal("denominator");
            if (numerator.signum() == 0 || denominator.signum() == 0) {
                continue;
            }
            boolean isDirect = srcId.equals(conv.getDynamicObject("srcunit").getPkValue());
            BigDecimal factor = isDirect ? numerator.divide(denominator, RATE_SCALE, RoundingMode.HALF_UP)
                    : denominator.divide(numerator, RATE_SCALE, RoundingMode.HALF_UP);
            DynamicObject material = conv.getDynamicObject("material");
            if (material == null) {
                general = factor;
            } else if (material.getPkValue().equals(materialId)) {
                return factor.stripTrailingZeros();
            }
        }
        if (general != null) {
            return general.stripTrailingZeros();
        }
        return sameOnMissing ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
