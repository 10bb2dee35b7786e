package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.scmc.sm.enums.CloseStatusEnum;

/**
 * Editability of a sales bill by its business (close) status: a business-closed bill is locked
 * (header fields and the billentry grid); when it is opened again, what was locked here is
 * unlocked.
 */
public class OperationBizStatusHelper {

    private static final String CACHE_KEY_BIZSTATUS_LOCK = "cache_key_bizstatus_lock";

    public static void setEnableByBizStatus(IFormView view) {
        boolean closed = CloseStatusEnum.CLOSED.getValue().equals(view.getModel().getValue("closestatus"));
        boolean locked = "true".equals(view.getPageCache().get(CACHE_KEY_BIZSTATUS_LOCK));
        if (closed == locked) {
            return;
        }
        List<String> keys = new ArrayList<>();
        DynamicObjectType type = view.getModel().getDataEntityType();
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (!"id".equals(name)) {
                keys.add(name);
            }
        }
        view.setEnable(!closed, keys.toArray(new String[0]));
        if (closed) {
            view.getPageCache().put(CACHE_KEY_BIZSTATUS_LOCK, "true");
        } else {
            view.getPageCache().remove(CACHE_KEY_BIZSTATUS_LOCK);
        }
    }
}
