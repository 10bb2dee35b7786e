package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Fills, on a bill made by a conversion, the fields that follow from its customer, the way the
 * bill form does when a customer is chosen: receiving customer (the customer's delivercustomerid,
 * else the customer), paying customer (paymentcustomerid), settlement customer (invoicecustomerid),
 * contact and address of the customer and of the receiving customer. Only fields the target has
 * and that are still empty are filled.
 */
public class CustomerConvertInitHelper {

    public static void setDefaultCustomerValue(DynamicObject targetBill, String customerField) {
        DynamicObject customer = targetBill.getDynamicObject(customerField);
        if (customer == null) {
            return;
        }
        DynamicObject recCustomer = customer.getDynamicObject("delivercustomerid");
        if (recCustomer == null) {
            recCustomer = customer;
        }
        setIfEmpty(targetBill, "reccustomer", recCustomer);
        setIfEmpty(targetBill, "payingcustomer", customer.getDynamicObject("paymentcustomerid"));
        setIfEmpty(targetBill, "settlecustomer", customer.getDynamicObject("invoicecustomerid"));
        setIfEmpty(targetBill, "linkman", loadLinkman(CustomerHelper.getLinkman(customer)));
        setIfEmpty(targetBill, "address", CustomerHelper.getAddress(customer));
        DynamicObject billRecCustomer = targetBill.containsProperty("reccustomer")
                ? targetBill.getDynamicObject("reccustomer") : recCustomer;
        setIfEmpty(targetBill, "reclinkman", loadLinkman(CustomerHelper.getLinkman(billRecCustomer)));
        setIfEmpty(targetBill, "receiveaddress", CustomerHelper.getAddress(billRecCustomer));
    }

    private static DynamicObject loadLinkman(Object linkmanId) {
        return linkmanId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(linkmanId, "bd_customerlinkman");
    }

    private static void setIfEmpty(DynamicObject bill, String field, Object value) {
        if (value == null || !bill.containsProperty(field)) {
            return;
        }
        Object current = bill.get(field);
        if (current == null || (current instanceof String && ((String) current).trim().isEmpty())) {
            bill.set(field, value);
        }
    }
}
