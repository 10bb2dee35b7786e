package kd.scmc.pms.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgViewServiceHelper;

/**
 * Org permission look-ups of the price plug-ins.
 */
public class OrgHelper {

    /**
     * Ids of the orgs of the given view type (e.g. "03" sales) the current user may use for the
     * entity; empty, never null, when there are none.
     */
    public static List<Long> getHasPermissionOrg(String entityNumber, String orgViewType) {
        List<Map<String, String>> orgs = OrgViewServiceHelper.getAllPermissionOrgs(entityNumber, orgViewType);
        List<Long> orgIds = new ArrayList<>();
        if (orgs != null) {
            for (Map<String, String> org : orgs) {
                orgIds.add(Long.valueOf(org.get("id")));
            }
        }
        return orgIds;
    }
}
