// Stand-in for the host platform's kd.bos.servicehelper.org.OrgViewServiceHelper: the orgs the current user has permission on
// for an entity and view type, from the store's "bos_user_perm" rows (see PermissionServiceHelper), as maps {id, number, name}.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgViewServiceHelper {
    public static List<Map<String, String>> getAllPermissionOrgs(String entityNum, String orgViewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (DynamicObject perm : PermissionServiceHelper.grants(Store.userId(), orgViewType, entityNum)) {
            DynamicObject org = perm.getDynamicObject("org");
            if (org != null && !seen.contains(String.valueOf(org.getPkValue()))) {
                seen.add(String.valueOf(org.getPkValue()));
                Map<String, String> map = new HashMap<>();
                map.put("id", String.valueOf(org.getPkValue()));
                map.put("number", org.getString("number"));
                map.put("name", org.getString("name"));
                orgs.add(map);
            }
        }
        return orgs;
    }
}
