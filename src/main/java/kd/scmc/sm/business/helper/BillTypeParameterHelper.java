package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Bill-type parameters of the sales bills (parameter form sm_billtypeparam).
 */
public class BillTypeParameterHelper {

    /**
     * The parameter object of the bill type of the form; null when not configured.
     */
    public static DynamicObject getBillTypeParameter(String formId, Long billTypeId) {
        return (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, "sm_billtypeparam", billTypeId);
    }
}
