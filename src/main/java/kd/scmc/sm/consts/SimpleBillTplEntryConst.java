package kd.scmc.sm.consts;

/**
 * Field keys of the billentry grid of the simple sales bill template (quotation).
 */
public class SimpleBillTplEntryConst {

    /**
     * Price and discount columns locked on the side of a kit that is priced elsewhere.
     */
    public static final String[] KITAMOUNTANDPRICEFIELDS = BillTplEntryConst.KITAMOUNTANDPRICEFIELDS;
}
