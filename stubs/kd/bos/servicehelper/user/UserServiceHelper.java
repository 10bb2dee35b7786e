// Stand-in for the host platform's kd.bos.servicehelper.user.UserServiceHelper: the current user is the context's (Store.userId());
// a user's main org is the "mainorg" reference of the user's record in "bos_user" (0 when there is none).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.runner.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return Store.userId();
    }

    public static long getUserMainOrgId(Long userId) {
        DynamicObject user = userId == null ? null : Store.get("bos_user", userId);
        return user == null ? 0L : FieldProp.toLong(user.get("mainorg"));
    }
}
