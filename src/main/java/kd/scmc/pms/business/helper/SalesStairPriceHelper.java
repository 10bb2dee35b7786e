package kd.scmc.pms.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * Checks the stair (quantity band) prices of a price row.
 */
public class SalesStairPriceHelper {

    private static final int OK = 0;
    /** A band does not end above its start. */
    private static final int QTY_RANGE = 1;
    /** The first band does not start at 0. */
    private static final int FIRST_START = 2;
    /** A band does not start where the previous one ends. */
    private static final int NOT_CONTIGUOUS = 3;
    /** A stair price lies outside the row's price floor and ceiling. */
    private static final int PRICE_LIMIT = 4;

    /**
     * Returns 0 when the bands start at 0, each ends above its start, each starts where the
     * previous one ends, and every stair price lies within the floor and ceiling (a zero or null
     * floor or ceiling is not set); otherwise the code of the first fault found.
     */
    public static int getCheckStairPrice(BigDecimal priceFloor, BigDecimal priceCeiling, DynamicObjectCollection stairRows) {
        BigDecimal previousEnd = null;
        for (DynamicObject row : stairRows) {
            BigDecimal start = row.getBigDecimal("stairqtystart");
            BigDecimal end = row.getBigDecimal("stairqtyend");
            if (previousEnd == null && start.signum() != 0) {
                return FIRST_START;
            }
            if (previousEnd != null && start.compareTo(previousEnd) != 0) {
                return NOT_CONTIGUOUS;
            }
            if (end.compareTo(start) <= 0) {
                return QTY_RANGE;
            }
            BigDecimal price = row.getBigDecimal("stairprice");
            if (priceFloor != null && priceFloor.signum() > 0 && price.compareTo(priceFloor) < 0
                || priceCeiling != null && priceCeiling.signum() > 0 && price.compareTo(priceCeiling) > 0) {
                return PRICE_LIMIT;
            }
            previousEnd = end;
        }
        return OK;
    }

    public static String getDetailMsg(int code) {
        switch (code) {
            case QTY_RANGE:
                return ResManager.loadKDString("阶梯数量截止值必须大于起始值。", "SalesStairPriceHelper_1", "scmc-pms-business");
            case FIRST_START:
                return ResManager.loadKDString("首行阶梯数量起始值必须为0。", "SalesStairPriceHelper_2", "scmc-pms-business");
            case NOT_CONTIGUOUS:
                return ResManager.loadKDString("阶梯数量起始值必须等于上一行的截止值。", "SalesStairPriceHelper_3", "scmc-pms-business");
            case PRICE_LIMIT:
                return ResManager.loadKDString("阶梯价格必须在最低价与最高价之间。", "SalesStairPriceHelper_4", "scmc-pms-business");
            default:
                return "";
        }
    }
}
