package kd.scmc.pms.consts;

/**
 * Header fields of the sales price list that an adjustment bill is built from.
 */
public class SalesPriceAdjustConst {

    /**
     * Loaded from the price list and copied to the adjustment header under the same names; "id"
     * becomes the adjustment's "salepricelist".
     */
    public static final String[] HEAD_FIELD = new String[] {"id", "org", "currency", "istax", "applymaterial", "applycustomer"};
}
