package kd.mpscmm.msbd.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Base data visibility.
 */
public class BaseDataHelper {

    /**
     * The records of the base data entity that the org may use. The flag is always passed false by
     * the callers and changes nothing here.
     */
    public static QFilter getBaseDataFilterByOrg(String entityId, Long orgId, boolean flag) {
        return BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
    }
}
