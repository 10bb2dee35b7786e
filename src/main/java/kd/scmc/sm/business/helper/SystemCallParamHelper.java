package kd.scmc.sm.business.helper;

import kd.bos.context.RequestContext;

/**
 * Sales parameters that the bill forms read for the current org.
 */
public class SystemCallParamHelper {

    /**
     * Whether the booking date always equals the business date (sales parameter
     * isbookdateeqbizdate); false when it is not set.
     */
    public static boolean isBookDateEqBizDate() {
        return Boolean.TRUE.equals(AppParameterHelper.getSmAppParameter(RequestContext.get().getOrgId(), "isbookdateeqbizdate"));
    }
}
