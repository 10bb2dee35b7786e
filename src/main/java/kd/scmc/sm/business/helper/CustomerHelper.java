package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Defaults a sales bill takes from its customer: the contact (rows of the customer's entry_linkman,
 * whose ids are bd_customerlinkman ids) and the address (bd_address records of the customer). The
 * default is the valid row flagged isdefault, else the first valid one.
 */
public class CustomerHelper {

    /**
     * The id of the customer's default valid contact, or null when it has none.
     */
    public static Object getLinkman(DynamicObject customer) {
        if (customer == null) {
            return null;
        }
        DynamicObjectCollection linkmen = customer.getDynamicObjectCollection("entry_linkman");
        if (linkmen == null) {
            return null;
        }
        DynamicObject first = null;
        for (DynamicObject linkman : linkmen) {
            if (linkman.getBoolean("invalid")) {
                continue;
            }
            if (linkman.getBoolean("isdefault")) {
                return linkman.getPkValue();
            }
            if (first == null) {
                first = linkman;
            }
        }
        return first == null ? null : first.getPkValue();
    }

    /**
     * The detail text of the customer's default valid address, or null when it has none.
     */
    public static String getAddress(DynamicObject customer) {
        if (customer == null) {
            return null;
        }
        QFilter filter = new QFilter("customerid", "=", customer.getPkValue()).and(new QFilter("invalid", "=", "0"));
        DynamicObjectCollection addresses = QueryServiceHelper.query("bd_address", "id,detailaddress,isdefault",
                new QFilter[] {filter});
        String first = null;
        for (DynamicObject address : addresses) {
            if (address.getBoolean("isdefault")) {
                return address.getString("detailaddress");
            }
            if (first == null) {
                first = address.getString("detailaddress");
            }
        }
        return first;
    }
}
