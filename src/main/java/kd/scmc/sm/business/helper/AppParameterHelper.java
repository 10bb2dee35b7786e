package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters of the sales application, one record per org in sm_appparameter (field org plus one
 * field per parameter, e.g. foperatorgroupisolate, iskitsales).
 */
public class AppParameterHelper {

    private static final String SM_APPPARAMETER = "sm_appparameter";

    /**
     * The value of the sales parameter for the org; null when the org has none.
     */
    public static Object getSmAppParameter(Long orgId, String key) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        DynamicObject parameter = QueryServiceHelper.queryOne(SM_APPPARAMETER, key,
                new QFilter[]{new QFilter("org", "=", orgId)});
        return parameter == null ? null : parameter.get(key);
    }
}
