/*
 * Drives the customer-related fields of a sales bill form: what each customer, linkman and address
 * picker offers, and which values follow when the ordering customer changes. registerListener
 * hooks this plugin into the pickers and address text fields. beforeF7Select narrows or cancels
 * each picker by the customer already chosen. On manually created bills, propertyChanged then
 * copies linkman, address, related customers, settlement type and currency from the chosen record.
 * setValueIfExists writes only fields present in the bill's entity type, so the same plugin works
 * on forms that lack some of them. The hidden address pickers are opened from click handlers on
 * the address text fields.
 */
package kd.scmc.sm.formplugin.tpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.CustomerHelper;
import kd.scmc.sm.business.helper.MetaDataHelper;
import kd.scmc.sm.util.CommonUtils;

public class CustomerPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Key of the hidden ordering-address picker; click opens it from the "address" field and
     * propertyChanged copies its detailaddress into "address".
     */
    public static final String LINKADDRESSF7          = "linkaddressf7";
    /**
     * Key of the hidden receiving-address picker; click opens it from the "receiveaddress" field
     * and propertyChanged copies its detailaddress into "receiveaddress".
     */
    public static final String DELIVERADDRESSF7          = "deliveraddressf7";

    @Override
    public void registerListener(EventObject e) {
        // Each control is looked up and null-checked before a listener is added, because a bill
        // form may not contain every one of these fields.
        super.registerListener(e);
        // 注册收货联系人Key 及 客户控件
        final BasedataEdit reclinkmanEdit = this.getView().getControl("reclinkman");
        if (reclinkmanEdit != null) {
            reclinkmanEdit.addBeforeF7SelectListener(this);
        }
        // 注册收货客户、订货客户、开票客户、付款客户Key
        final BasedataEdit recCustomer = this.getView().getControl("reccustomer");
        final BasedataEdit customer = this.getView().getControl("customer");
        final BasedataEdit settleCustmer = this.getView().getControl("settlecustomer");
        final BasedataEdit payCustomer = this.getView().getControl("payingcustomer");
        if (recCustomer != null) {
            recCustomer.addBeforeF7SelectListener(this);
        }
        if (settleCustmer != null) {
            settleCustmer.addBeforeF7SelectListener(this);
        }
        if (payCustomer != null) {
            payCustomer.addBeforeF7SelectListener(this);
        }
        // 注册订货客户的基础资料F7事件监听
        if (customer != null) {
            customer.addBeforeF7SelectListener(this);
        }
        // 注册订货联系人及地址
        final BasedataEdit linkMan = this.getControl("linkman");
        if (linkMan != null) {
            linkMan.addBeforeF7SelectListener(this);
        }
        // The two address text fields get click listeners rather than picker listeners; click then
        // forwards to the matching hidden address picker.
        this.addClickListeners("receiveaddress");
        this.addClickListeners("address");
        final BasedataEdit deliveraddressf7 = this.getControl(DELIVERADDRESSF7);
        if (deliveraddressf7 != null) {
            deliveraddressf7.addBeforeF7SelectListener(this);
        }
        final BasedataEdit linkaddressf7 = this.getControl(LINKADDRESSF7);
        if (linkaddressf7 != null) {
            linkaddressf7.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // The whole body runs inside a trace span. When the cached billcretype is not manual, it
        // returns before calling super, so no defaults are set for such bills.
        try (final TraceSpan tracespan = Tracer.create("CustomerPlugin", "afterCreateNewData")) {
            String billcretype = getPageCache().get("billcretype");
            if (!BillImportHelper.isManual(billcretype)) {
                return;
            }
            super.afterCreateNewData(e);
            // 设置结算方式默认值
            this.cusAndSupSettletype(this.getModel(), "customer");
        }

    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The source is cast to Control because only the two address text fields registered in
        // registerListener send clicks here.
        final Control c = (Control)evt.getSource();
        // 修改收货地址
        if (c.getKey().equalsIgnoreCase("receiveaddress")) {
            DynamicObject reccustomer = (DynamicObject)getModel().getValue("reccustomer");
            if (reccustomer == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择收货客户。", "BillTplPlugin_15", "scmc-sm-formplugin", new Object[0]));
                return;
            }
            // A receiving address can only be picked once a receiving customer exists, because the
            // deliveraddressf7 filter in beforeF7Select is keyed on that customer.
            BasedataEdit deliveraddressf7 = this.getControl("deliveraddressf7");
            if (deliveraddressf7 != null) {
                deliveraddressf7.click();
            }
        }
        // 修改定货地址
        else if (c.getKey().equalsIgnoreCase("address")) {
            DynamicObject customer = (DynamicObject)this.getModel().getValue("customer");
            if (customer == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择订货客户。", "BillTplPlugin_14", "scmc-sm-formplugin", new Object[0]));
                return;
            }
            BasedataEdit linkaddressf7 = this.getControl("linkaddressf7");
            if (linkaddressf7 != null) {
                linkaddressf7.click();
            }
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        // The cast assumes each registered picker opens as a list, which is what gives access to
        // its list filter parameter.
        ListShowParameter showParameter =  (ListShowParameter)e.getFormShowParameter();
        // The ordering customer is read once and reused by the "linkman" and "linkaddressf7"
        // cases.
        DynamicObject customer = (DynamicObject)getModel().getValue("customer");
        // 监听收货联系人的字段
        try (final TraceSpan tracespan =
            Tracer.create("CustomerPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            switch (e.getProperty().getName()) {
                case "reclinkman":
                    // Cancelling the picker stops it from opening; the break skips the filter
                    // setup.
                    if (getModel().getValue("reccustomer") == null){
                        getView().showTipNotification(ResManager.loadKDString("请选择收货客户。", "BillTplPlugin_15", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    DynamicObject recCustomer = (DynamicObject)this.getModel().getValue("reccustomer");
                    if (recCustomer != null) {
                        DynamicObjectCollection linkmans = recCustomer.getDynamicObjectCollection("entry_linkman");
                        // This list holds the primary keys of linkman entry rows
                        // whose invalid flag is false. The picker then shows only the receiving
                        // customer's valid linkmen.
                        List<Long> validLinkmanIds = linkmans.stream().filter(row -> !row.getBoolean("invalid"))
                            .map(row -> (Long)row.getPkValue()).collect(Collectors.toList());
                        // Worked example: if the receiving customer has linkman rows 101 (valid)
                        // and 102 (invalid), the picker shows records with customerid equal to
                        // that customer's key and id in [101].
                        QFilter qFilter = new QFilter("customerid", "=", recCustomer.getPkValue());
                        QFilter ids = new QFilter("id", "in", validLinkmanIds);
                        showParameter.getListFilterParameter().setFilter(qFilter.and(ids));
                        break;
                    }
                    // A customerid of 0 is used as a filter that matches nothing, so the list
                    // opens empty.
                    showParameter.getListFilterParameter()
                        .setQFilters(Collections.singletonList(new QFilter("customerid", "=", 0)));
                    break;
                case "linkman":
                    // 订货客户不能为空
                    if (customer == null) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择订货客户。", "CustomerPlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    // When no ordering customer is chosen, the picker is cancelled above and
                    // control falls through to the empty customerid = 0 filter below.
                    if (customer != null) {
                        DynamicObjectCollection linkman = customer.getDynamicObjectCollection("entry_linkman");
                        List<Long> validLinkmanIds = linkman.stream().filter(row -> !row.getBoolean("invalid"))
                            .map(row -> (Long)row.getPkValue()).collect(Collectors.toList());
                        QFilter customerid = new QFilter("customerid", "=", customer.getPkValue());
                        QFilter ids = new QFilter("id", "in", validLinkmanIds);
                        showParameter.getListFilterParameter().setFilter(customerid.and(ids));
                        break;
                    }
                    showParameter.getListFilterParameter()
                        .setQFilters(Collections.singletonList(new QFilter("customerid", "=", 0)));
                    break;
                case "reccustomer":
                    // Unlike the linkman cases, there is no break after cancelling, so the filter
                    // below is still added to the cancelled picker.
                    if (getModel().getValue("customer") == null){
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择订货客户。", "CustomerPlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    // 收货客户
                    QFilter bizfunction1 = new QFilter("bizfunction", "like", "%4%");
                    QFilter status = new QFilter("status", "=", "C");
                    QFilter enable = new QFilter("enable", "=", "1");
                    QFilter customerstatus = new QFilter("customerstatus.number", "=", "ZSKH");
                    QFilter filters = status.and(enable).and(bizfunction1).and(customerstatus);
                    // The filter is appended to the picker's existing QFilters instead of
                    // replacing them, so filters already on the list stay in force.
                    showParameter.getListFilterParameter().getQFilters().add(filters);
                    break;
                case "settlecustomer":
                    if (getModel().getValue("customer") == null){
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择订货客户。", "CustomerPlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    // 开票客户
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%2%");
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction);
                    break;
                case "payingcustomer":
                    if (getModel().getValue("customer") == null){
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择订货客户。", "CustomerPlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    // 付款客户
                    QFilter bizfunction2 = new QFilter("bizfunction", "like", "%3%");
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction2);
                    break;
                // 监听收货地址
                case "deliveraddressf7":
                    // With no receiving customer, no filter is set here and the picker opens with
                    // whatever filters it already has.
                    DynamicObject  reccustomer = (DynamicObject)getModel().getValue("reccustomer");
                    // 收货地址基础资料过滤
                    if (reccustomer != null){
                        // 收货客户
                        QFilter id1 = new QFilter("customerid", "in", reccustomer.getPkValue().toString());
                        QFilter id2 = new QFilter("invalid", "=", "0");
                        // 过滤失效地址
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(id1, id2));
                    }
                    break;
                case "linkaddressf7":
                    // 订货地址基础资料过滤
                    if (customer != null){
                        // 订货客户
                        QFilter id1 = new QFilter("customerid", "in",customer.getPkValue().toString());
                        QFilter id2 = new QFilter("invalid", "=", "0");
                        // 过滤失效地址
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(id1, id2));
                    }
                    break;
                default:
                    // Pickers not handled here return without changing the show parameter.
                    return;
            }
        }

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Same guard as afterCreateNewData: none of the cascades below run unless the cached
        // billcretype counts as manual.
        String billcretype = getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        try (final TraceSpan tracespan =
                Tracer.create("CustomerPlugin", "propertyChanged: " + e.getProperty().getName())) {

            final ChangeData[] valueSet = e.getChangeSet();
            final String key = e.getProperty().getName();
            // Each changed row of the change set is handled in turn; rows whose value did not
            // really change, as judged by CommonUtils.isRealChanged, are skipped.
            for (int i = 0; i < valueSet.length; i++) {
                Object newValue = valueSet[i].getNewValue();
                if (!CommonUtils.isRealChanged(valueSet[i])) {
                    continue;
                }
                switch (key) {
                    case "customer":
                        // A null new value clears every dependent field; otherwise the customer's
                        // related data is copied in.
                        this.customerChanged((DynamicObject)newValue);
                        break;
                    case "reccustomer":
                        if (newValue == null) {
                            // Clearing the receiving customer also clears its linkman and address,
                            // and the return ends the whole method, including the loop over any
                            // further rows.
                            this.getModel().setValue("reclinkman", null);
                            this.getModel().setValue("receiveaddress", null);
                            return;
                        }
                        // The lambdas defer the helper lookups until setValueIfExists has
                        // confirmed the field exists on this bill.
                        this.setValueIfExists("reclinkman", () -> CustomerHelper.getLinkman((DynamicObject)newValue));
                        this.setValueIfExists("receiveaddress", () -> CustomerHelper.getAddress((DynamicObject)newValue));
                        break;
                    case "deliveraddressf7":
                        // The picked address record is copied as its detailaddress text, because
                        // "receiveaddress" holds text, not a reference; clearing the picker leaves
                        // the text as it was.
                        DynamicObject newAddress = (DynamicObject)valueSet[0].getNewValue();
                        if (newAddress!=null){
                            this.getModel().setValue("receiveaddress",newAddress.getString("detailaddress"));
                        }
                        break;
                    case "linkaddressf7":
                        // Same as deliveraddressf7, but the text goes into the ordering "address"
                        // field.
                        DynamicObject linkaddress = (DynamicObject)valueSet[0].getNewValue();
                        if (linkaddress!=null){
                            this.getModel().setValue("address",linkaddress.getString("detailaddress"));
                        }
                        break;
                    default:
                        // Only properties without a case above reach the base handler.
                        super.propertyChanged(e);
                }
            }
        }
    }

    /**
     * 订货客户变化时带出值
     */
    private void customerChanged(final DynamicObject customer) {
        // Removing the ordering customer clears every field it drives and disables settlecurrency,
        // so the currency cannot be edited until a customer is chosen again.
        if (customer == null) {
            this.getModel().setValue("linkman", null);
            this.getModel().setValue("address", null);
            this.getModel().setValue("reccustomer", null);
            this.getModel().setValue("reclinkman", null);
            this.getModel().setValue("receiveaddress", null);
            this.getModel().setValue("settlecustomer", null);
            this.getModel().setValue("payingcustomer", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"settlecurrency"});
            this.getModel().setValue("settlecurrency", null);
            this.getModel().setValue("settletype", null);
            this.getModel().setValue("reccondition", null);
            return;
        }
        this.getView().setEnable(Boolean.TRUE, new String[] {"settlecurrency"});
        // The receiving condition is taken from the customer's receivingcondid reference, or
        // cleared when the customer has none.
        DynamicObject reccondition = customer.getDynamicObject("receivingcondid");
        if( reccondition != null) {
            setValueIfExists("reccondition", reccondition::getPkValue);
        }else {
            setValueIfExists("reccondition", () -> null);
        }
        final IDataModel model = this.getModel();
        // Fields set between beginInit and endInit are pushed to the screen later by the
        // updateView calls at the end of this method.
        model.beginInit();
        // 订货联系人、地址 赋值
        this.setValueIfExists("linkman", () -> CustomerHelper.getLinkman(customer));
        this.setValueIfExists("address", () -> CustomerHelper.getAddress(customer));

        // 收货客户
        if (customer.getDynamicObject("delivercustomerid") != null && customer.getLong("id") != customer.getDynamicObject("delivercustomerid").getLong("id") ) {
            Long customerValue = getCustomerValueOriginal(customer, "delivercustomerid");
            if (customerValue == null) {
                this.setValueIfExists("reccustomer", () -> this.getCustomerValueOriginal(customer,"delivercustomerid"));
                this.setValueIfExists("reclinkman", () -> null);
                this.setValueIfExists("receiveaddress", () -> null);
            }else {
                this.setValueIfExists("reccustomer", () -> customerValue);
                // The delivery customer is loaded as bd_customer by its key, which supplies its
                // own linkman and address.
                DynamicObject recCustomer = BusinessDataServiceHelper.loadSingleFromCache(customerValue, "bd_customer");
                this.setValueIfExists("reclinkman", () -> CustomerHelper.getLinkman(recCustomer));
                this.setValueIfExists("receiveaddress", () -> CustomerHelper.getAddress(recCustomer));
            }
        } else {
            // In this branch the delivery customer is either missing or the ordering customer
            // itself, so these fields are either all cleared or all taken from the ordering
            // customer.
            if(getCustomerValueOriginal(customer, "delivercustomerid") == null){
                this.setValueIfExists("reccustomer", () -> null);
                this.setValueIfExists("reclinkman", () -> null);
                this.setValueIfExists("receiveaddress", () -> null);
            }else {
                this.setValueIfExists("reccustomer", () -> this.getCustomerValueOriginal(customer,"delivercustomerid"));
                this.setValueIfExists("reclinkman", () -> CustomerHelper.getLinkman(customer));
                this.setValueIfExists("receiveaddress", () -> CustomerHelper.getAddress(customer));
            }
        }
        // 付款客户
        this.setValueIfExists("payingcustomer", () -> this.getCustomerValueOriginal(customer,"paymentcustomerid"));
        // 开票客户
        this.setValueIfExists("settlecustomer", () -> this.getCustomerValueOriginal(customer,"invoicecustomerid"));
        // 结算方式
        DynamicObject settlementType = customer.getDynamicObject("settlementtypeid");
        if (settlementType != null) {
            // The customer's settlement type is used only if an enabled bd_settlementtype with
            // that id still exists; otherwise the enabled default type is used.
            Long settlementTypeId  = (Long)settlementType.getPkValue();
            QFilter isenable = new QFilter("enable", "=", "1");
            QFilter id = new QFilter("id", "=", settlementTypeId);
            DynamicObject enabledSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,", new QFilter[] {id.and(isenable)});
            if (enabledSettlementType == null) {
                this.getSettleTypeDefault(model);
            } else {
                model.setValue("settletype", settlementType.getPkValue());
            }
        } else {
            this.getSettleTypeDefault(model);
        }
        model.endInit();
        // The currency is loaded from cache with only the listed fields. When the customer has no
        // settlement currency, the bill's own currency is reused.
        if (customer.getDynamicObject("settlementcyid") != null) {
            this.setValueIfExists("settlecurrency", () -> {
                return BusinessDataServiceHelper.loadSingleFromCache(
                    customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency",
                    "id, number, name, amtprecision,priceprecision,sign,isshowsign");
            });
        } else {
            this.setValueIfExists("settlecurrency", () -> {
                return model.getValue("currency");
            });
        }
        // 更新主要字段控件值
        this.getView().updateView("linkman");
        this.getView().updateView("address");
        this.getView().updateView("linkmanphone");
        this.getView().updateView("reccustomer");
        this.getView().updateView("payingcustomer");
        this.getView().updateView("settlecustomer");
        this.getView().updateView("settletype");
        this.getView().updateView("reclinkman");
        this.getView().updateView("receiveaddress");
    }

    /**
     * 获取默认结算方式
     */
    private void getSettleTypeDefault(final IDataModel bill) {
        // Both conditions must hold: the type is marked default and is enabled. If none matches,
        // settletype is cleared.
        QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter isenable = new QFilter("enable", "=", "1");
        QFilter filter = isdefault.and(isenable);
        DynamicObject defaultSettlementType =
            BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,", new QFilter[] {filter});
        if (defaultSettlementType != null) {
            bill.setValue("settletype", defaultSettlementType.getPkValue());
        } else {
            bill.setValue("settletype", null);
        }
    }

    /**
     * Writes only when the property is a field of the bill's entity type. A DynamicObject value is
     * stored as its primary key, any other value as it is. handle.getValue() can run up to three
     * times per call, so suppliers should return the same value each time.
     */
    private void setValueIfExists(final String property, final ValueHandle handle) {
        if (MetaDataHelper.isExistField(this.getModel().getDataEntityType(), property)) {
            if (handle.getValue() != null && handle.getValue() instanceof DynamicObject) {
                // 对象取主键赋值，其余直接赋值
                this.getModel().setValue(property, ((DynamicObject)handle.getValue()).getPkValue());
            } else {
                this.getModel().setValue(property, handle.getValue());
            }
        }
    }

    /**
     * 默认结算方式
     */
    private void cusAndSupSettletype(final IDataModel bill, final String roleType) {
        // The default type is loaded on every call, even when settletype is already filled and the
        // result is not used.
        QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter isenable = new QFilter("enable", "=", "1");
        QFilter filter = isdefault.and(isenable);
        DynamicObject defaultSettlementType =
            BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[] {filter});
        // Does nothing when settletype already has a value, so an existing choice is kept.
        // Otherwise the role customer's settlementtypeid wins over the default type.
        if (bill.getValue("settletype") == null) {
            DynamicObject role = (DynamicObject)bill.getValue(roleType);
            if (role != null) {
                DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
                if (settlementtypeid == null) {
                    bill.setValue("settletype",
                        defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
                } else {
                    bill.setValue("settletype", settlementtypeid.getPkValue());
                }
            } else {
                bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
            }
        }
    }

    /**
     * Returns the key of the customer's related-customer reference named by otherCustomer, or null
     * when either the customer or that reference is missing. Nothing about the related customer is
     * checked.
     */
    private Long getCustomerValueOriginal(DynamicObject customer, String otherCustomer){
        if (customer == null){
            return null;
        }
        DynamicObject dynamicObject = customer.getDynamicObject(otherCustomer);
        if (dynamicObject != null){
            return (Long)dynamicObject.getPkValue();
        }
        return null;
    }

    /**
     * Returns the related customer's key only if that customer has status C, is enabled and passes
     * the per-role checks in the first switch. Otherwise it falls back to the ordering customer's
     * own key when the customer's bizfunction allows the role and no hold is set. Example: for
     * invoicecustomerid, if the related customer fails the query and is a different customer, a
     * customer with bizfunction "1,2" and invoicehold false returns its own key.
     */
    private Long getCustomerValue(final DynamicObject customer, final String otherCustomer) {
        if (customer == null) {
            return null;
        }

        // 验证订货客户对应的相关客户是否生效
        DynamicObject dynamicObject = customer.getDynamicObject(otherCustomer);
        if (dynamicObject != null) {
            QFilter id = new QFilter("id", "=", dynamicObject.getPkValue());
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");
            id = id.and(status.and(enable));

            // Each role adds its own checks: invoicing needs invoicehold 0 and bizfunction 2,
            // delivery needs blockedshipment 0 and bizfunction 4, payment needs bizfunction 3. Any
            // other role keeps only the status and enable checks.
            switch (otherCustomer) {
                case "invoicecustomerid":
                    QFilter invoicehold = new QFilter("invoicehold", "=", "0");
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%2%");
                    id = id.and(invoicehold).and(bizfunction);
                    break;
                case "delivercustomerid":
                    QFilter purchasehold = new QFilter("blockedshipment", "=", "0");
                    QFilter bizfunction1 = new QFilter("bizfunction", "like", "%4%");
                    id = id.and(purchasehold).and(bizfunction1);
                    break;
                case "paymentcustomerid":
                    QFilter bizfunction2 = new QFilter("bizfunction", "like", "%3%");
                    id = id.and(bizfunction2);
                    break;
                default:
            }

            DynamicObject otCustomer = BusinessDataServiceHelper.loadSingleFromCache("bd_customer",
                new QFilter[] {id});
            if (otCustomer != null) {
                return (Long)otCustomer.getPkValue();
            } else {
                // When the related customer is the ordering customer itself and failed the checks,
                // no value is returned, so there is no fallback to the same record.
                if (customer.getPkValue().equals(dynamicObject.getPkValue())) {
                    // 相关客户即订货客户本身且未生效时不带出
                    return null;
                }
            }
        }

        // The fallback is also reached when the related-customer reference is null, so a customer
        // with no related customer can still stand in for itself.
        String bizfunction = customer.getString("bizfunction");

        // bizfunction为空，则不设置值
        if (StringUtils.isBlank(bizfunction)) {
            return null;
        }

        // The same digits as the query above are checked as substrings of bizfunction, together
        // with the customer's own hold flags.
        switch (otherCustomer) {
            case "invoicecustomerid":
                if (customer.getBoolean("invoicehold") || !bizfunction.contains("2")) {
                    return null;
                }
                break;
            case "delivercustomerid":
                if (customer.getBoolean("blockedshipment") || !bizfunction.contains("4")) {
                    return null;
                }
                break;
            case "paymentcustomerid":
                if (!bizfunction.contains("3")) {
                    return null;
                }
                break;
            default:
        }

        return (Long)customer.getPkValue();
    }

    /**
     * Supplies a value lazily to setValueIfExists, so lookups run only for fields that exist;
     * lambdas and method references such as reccondition::getPkValue implement it.
     */
    public static interface ValueHandle {
        public Object getValue();
    }
}
