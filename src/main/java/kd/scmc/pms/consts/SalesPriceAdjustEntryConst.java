package kd.scmc.pms.consts;

/**
 * Entry fields of the sales price list that an adjustment bill is built from.
 */
public class SalesPriceAdjustEntryConst {

    /**
     * Customer row fields, copied to the adjustment's customer rows under the same names.
     */
    public static final String[] CUSTOME_ENTRY_FIELD = new String[] {"customer", "customergroup"};

    /**
     * Price row fields, copied to the adjustment's price rows under the same names.
     */
    public static final String[] PRICE_ENTRY_FIELD = new String[] {"material", "materialgroup", "unit", "baseunit", "auxpty",
        "lotnumber", "taxrateid", "taxrate", "price", "priceandtax", "pricefloor", "priceceiling"};

    /**
     * The customer row fields as select fields of the price list.
     */
    public static final String[] CUSTOME_ENTRY_FILTER_FIELD = new String[] {"customerentryentity.customer",
        "customerentryentity.customergroup"};

    /**
     * The price row fields as select fields of the price list.
     */
    public static final String[] PRICE_ENTRY_FILTER_FIELD = new String[] {"priceentryentity.material",
        "priceentryentity.materialgroup", "priceentryentity.unit", "priceentryentity.baseunit", "priceentryentity.auxpty",
        "priceentryentity.lotnumber", "priceentryentity.taxrateid", "priceentryentity.taxrate", "priceentryentity.price",
        "priceentryentity.priceandtax", "priceentryentity.pricefloor", "priceentryentity.priceceiling"};
}
