package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Quote scheme helpers of the price model.
 */
public class QuoteHelper {

    /** The quote entity of the "price + tax + expenses" dimension mode. */
    private static final String DIMENSION_QUOTE_ENTITY = "msbd_pricetax_expenses";

    /**
     * Whether the quote scheme is in dimension mode: its quote entity is the dimension entity, or, without a quote entity, its
     * isnewmode flag.
     */
    public static boolean isDimensionMode(DynamicObject quoteScheme) {
        if (quoteScheme == null) {
            return false;
        }
        DynamicObject quoteEntity = quoteScheme.getDynamicObject("quoteentity");
        if (quoteEntity == null) {
            return quoteScheme.getBoolean("isnewmode");
        }
        return DIMENSION_QUOTE_ENTITY.equals(quoteEntity.getString("number"));
    }
}
