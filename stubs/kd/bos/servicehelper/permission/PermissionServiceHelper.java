// Stand-in for the host platform's kd.bos.servicehelper.permission.PermissionServiceHelper, answering from the store's permissions:
// entity "bos_user_perm", rows {user: bos_user, org: bos_org, viewtype: "03", entity: "sm_xsalorder", permitem: "47156aff000000ac"};
// an empty (or missing) viewtype, entity or permitem grants for any.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.runner.Store;

public class PermissionServiceHelper {
    public static int checkPermission(Long userId, Long orgId, String viewType, String appId, String entityNum, String permItemId) {
        for (DynamicObject perm : grants(userId, viewType, entityNum)) {
            if (orgId != null && FieldProp.toLong(perm.get("org")) == orgId && any(perm, "permitem", permItemId)) {
                return 1;
            }
        }
        return 0;
    }

    /** The permission rows of the user for the view type and entity (empty fields match any). */
    public static List<DynamicObject> grants(Long userId, String viewType, String entityNum) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject perm : Store.all("bos_user_perm")) {
            if (userId != null && FieldProp.toLong(perm.get("user")) == userId && any(perm, "viewtype", viewType)
                    && any(perm, "entity", entityNum)) {
                list.add(perm);
            }
        }
        return list;
    }

    private static boolean any(DynamicObject perm, String field, String value) {
        String v = perm.getString(field);
        return v == null || v.isEmpty() || v.equals(value);
    }
}
