package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Sales price parameters of the supply chain (one record in msbd_scmparameter).
 */
public class SalPriceHelper {

    private static final String SCM_PARAMETER = "msbd_scmparameter";

    /** The parameter "sales price uses the price model". */
    private static final String NEW_MODE = "salpriceusepricemodel";

    /**
     * Whether sales prices use the price model; false when the parameter is unset.
     */
    public static boolean isNewMode() {
        DynamicObject parameter = QueryServiceHelper.queryOne(SCM_PARAMETER, NEW_MODE, new QFilter[]{QFilter.of("1=1")});
        return parameter != null && parameter.getBoolean(NEW_MODE);
    }
}
