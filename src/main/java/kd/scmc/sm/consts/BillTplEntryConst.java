package kd.scmc.sm.consts;

/**
 * Field keys of the billentry grid of the sales bill template.
 */
public class BillTplEntryConst {

    /**
     * Entry row pk; a kit parent's kitpid equals its own entry id.
     */
    public static final String ENTRYID = "id";

    /**
     * Kit columns, shown only on bills in kit-sales mode.
     */
    public static final String[] KITFIELDS = {"producttype", "kitpid", "kitqty", "parentqty", "pricemodel",
        "kittransfermodel", "bom", "kitproduct"};

    /**
     * Price and discount columns locked on the side of a kit that is priced elsewhere (the amount and
     * quantity columns come from KitSalesHelper.getAmountAndQtyFieldList).
     */
    public static final String[] KITAMOUNTANDPRICEFIELDS = {"price", "priceandtax", "taxrateid", "taxrate",
        "discounttype", "discountrate", "ispresent"};

    /**
     * Service attribute "goods" of the material master.
     */
    public static final Long MASTERSERVICEATTRIBUTE_1001 = 1001L;

    /**
     * Service attribute "service" of the material master.
     */
    public static final Long MASTERSERVICEATTRIBUTE_2001 = 2001L;
}
