package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.consts.SMEntityConst;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * Kit sales: whether a sales bill runs in kit-sales mode (sales parameter iskitsales of the
 * current org, for the sales bills with a billentry grid), and unit rounding.
 */
public class KitSalesHelper {

    private static final String CACHE_KEY_ISKITSALE = "cache_key_iskitsale";

    /**
     * Whether the bill runs in kit-sales mode; the answer is kept in the page cache.
     */
    public static boolean isKitSale(IPageCache pageCache, String entityName) {
        String cached = pageCache.get(CACHE_KEY_ISKITSALE);
        if (cached == null) {
            boolean kitSale = SMEntityConst.getSMEntityList().contains(entityName) && isKitSale();
            cached = String.valueOf(kitSale);
            pageCache.put(CACHE_KEY_ISKITSALE, cached);
        }
        return Boolean.parseBoolean(cached);
    }

    /**
     * Whether kit sales are switched on for the current org.
     */
    public static boolean isKitSale() {
        return Boolean.TRUE.equals(AppParameterHelper.getSmAppParameter(RequestContext.get().getOrgId(), "iskitsales"));
    }

    /**
     * The unit's precision (bd_measureunits.precision).
     */
    public static int getUnitPrecision(DynamicObject unit) {
        return unit.getInt("precision");
    }

    /**
     * The unit's rounding rule (bd_measureunits.precisionaccount): "2" rounds up, "3" rounds down,
     * anything else rounds half up.
     */
    public static RoundingMode getUnitRoundingMode(DynamicObject unit) {
        String account = unit.getString("precisionaccount");
        if ("2".equals(account)) {
            return RoundingMode.UP;
        }
        if ("3".equals(account)) {
            return RoundingMode.DOWN;
        }
        return RoundingMode.HALF_UP;
    }

    /** Kit ratio fields of a row: structure, not amounts or quantities. */
    private static final List<String> KIT_RATIO_FIELDS = Arrays.asList("kitqty", "parentqty");

    /**
     * Number of the row material's master (material.masterid.number); "" when there is none.
     */
    public static String getMaterialCode(DynamicObject material) {
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        return master == null ? "" : master.getString("number");
    }

    /**
     * Name of the row material's master (material.masterid.name); "" when there is none.
     */
    public static String getMaterialName(DynamicObject material) {
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        return master == null ? "" : master.getString("name");
    }

    /**
     * The amount fields (decimal, name containing "amount") and quantity fields (decimal, name
     * ending in "qty", except the kit ratios kitqty/parentqty) of the entry, from the bill's
     * metadata; a new list, empty when the bill has no such entry.
     */
    public static List<String> getAmountAndQtyFieldList(DynamicObject bill, String entryKey) {
        List<String> fields = new ArrayList<>();
        IDataEntityProperty entry = bill.getDataEntityType().getProperty(entryKey);
        if (!(entry instanceof EntryProp)) {
            return fields;
        }
        for (IDataEntityProperty prop : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
            String name = prop.getName();
            if (prop instanceof FieldProp && "decimal".equals(((FieldProp) prop).getKind())
                    && (name.contains("amount") || name.endsWith("qty") && !KIT_RATIO_FIELDS.contains(name))) {
                fields.add(name);
            }
        }
        return fields;
    }

    /**
     * Kit data of imported rows, in row order. A kit parent gets a new entry id as its kitpid and the
     * price and transfer model of its material; the kit children below it (up to the next parent or
     * standard row) take its kitpid, its master material as kitproduct and its price and transfer
     * model. Kit rows without ratios get 1 : 1, standard rows kitpid 0 and ratios 0 : 0. On the side
     * of a kit that is priced elsewhere (a parent priced by its children, a child priced by its
     * parent) the price and amount fields among lockFields are set to 0, so the whole-bill amounts
     * count each kit once. The context is not used.
     */
    public static void initEntryInfo4Kit(DynamicObjectCollection entries, Set<String> lockFields, Map<?, ?> context) {
        DynamicObject parent = null;
        for (DynamicObject row : entries) {
            String productType = row.getString("producttype");
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                parent = row;
                long id = DBServiceHelper.genGlobalLongId();
                row.set("id", id);
                row.set("kitpid", id);
                DynamicObject material = row.getDynamicObject("material");
                row.set("pricemodel", material == null ? null : material.getString("pricemodel"));
                row.set("kittransfermodel", material == null ? null : material.getString("kittransfermodel"));
            } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parent != null) {
                DynamicObject parentMaterial = parent.getDynamicObject("material");
                row.set("kitpid", parent.get("kitpid"));
                row.set("kitproduct", parentMaterial == null ? null : parentMaterial.getDynamicObject("masterid"));
                row.set("pricemodel", parent.get("pricemodel"));
                row.set("kittransfermodel", parent.get("kittransfermodel"));
            } else {
                parent = null;
                row.set("kitpid", 0L);
                row.set("kitqty", BigDecimal.ZERO);
                row.set("parentqty", BigDecimal.ZERO);
                continue;
            }
            if (row.getBigDecimal("kitqty").signum() == 0) {
                row.set("kitqty", BigDecimal.ONE);
            }
            if (row.getBigDecimal("parentqty").signum() == 0) {
                row.set("parentqty", BigDecimal.ONE);
            }
            String priceModel = row.getString("pricemodel");
            boolean pricedElsewhere = ProductTypeEnum.KITPARENT.getValue().equals(productType)
                    ? PriceModelEnum.CHILD.getValue().equals(priceModel) : PriceModelEnum.PARENT.getValue().equals(priceModel);
            if (pricedElsewhere && lockFields != null) {
                for (String field : lockFields) {
                    IDataEntityProperty prop = row.getDataEntityType().getProperty(field);
                    if (prop instanceof FieldProp && "decimal".equals(((FieldProp) prop).getKind())
                            && !field.endsWith("qty") && !field.endsWith("rate")) {
                        row.set(field, BigDecimal.ZERO);
                    }
                }
            }
        }
    }
}
