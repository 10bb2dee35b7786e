package kd.sdk.scmc.sm.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point "SCMC_SM_BILL_ISCLEANPRICEFIELD": decides whether a material change on a sales
 * bill row clears the row's price fields.
 */
public interface ICleanFieldsCasePlugin {

    /**
     * @return true to clear the price fields of the row
     */
    Boolean isCleanPriceField(DynamicObject newMaterial, DynamicObject oldMaterial, String entityName,
            Map<String, Object> params);
}
