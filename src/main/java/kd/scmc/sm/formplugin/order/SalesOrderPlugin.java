/*
 * Drives the sales order bill form and its change-bill variants (entity names sm_xsalorder and
 * sm_xssalorder). It wires lookup and toolbar listeners, vetoes operations and toolbar clicks
 * whose preconditions fail, and narrows lookup lists by organisation, business type and kit role.
 * Field edits flow through propertyChanged into row-level recalculation of delivery tolerance
 * quantities, owner type, supply-transfer locking, receipt-plan amounts and kit parent-to-child
 * copying. Page cache entries such as billcretype, inputamount, taxrate_filter and
 * expandKitParentRow, plus the stop flags kept by the helpers, are shared state that gates most
 * handlers. Imported bills get the same defaults written directly onto the data entity in
 * afterImportData.
 */
package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msbd.business.helper.BaseDataHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillParameterHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.BotpHelper;
import kd.scmc.sm.business.helper.IMServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.MetaDataHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PriceListF7Helper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalOrderBillHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.business.helper.SaleDataCtrlHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.business.pojo.ReturnResultInfo;
import kd.scmc.sm.consts.BizKitConst;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.MaterialConfigPropertiesEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * Bill plugin that also acts as the row-click, lookup (F7) and grid-bind listener for its own
 * controls, so the handlers below receive those events only once registerListener has attached
 * this instance. Most handlers call KitSalesHelper.isKitSale on every call instead of caching the
 * answer, so kit behaviour follows whatever the page cache and entity name say at that moment.
 */
public class SalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, EntryGridBindDataListener {
    /**
     * Logger used for import timings and for the outcome of the pre-invoicing calls in
     * afterDoOperation.
     */
    private static final Log log = LogFactory.getLog(SalesOrderPlugin.class);
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final BigDecimal ONE = BigDecimal.ONE;
    /**
     * Divisor for percentage rates: deliverUpAndDownCalc and afterImportData use it to turn a
     * tolerance rate such as 5 into a factor of 1.05.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    /**
     * Single-space marker compared against kittransfermodel in the material lookup. A value other
     * than this marker means a kit material; this exact value means a non-kit one.
     */
    private static final String BLANK = " ";
    /**
     * Delivery-related columns of a kit child row that setKitDeliverColumnEnable locks or unlocks
     * together according to the parent's transfer model. setKitDeliverOneColumnDefault also copies
     * each of these columns from parent to child.
     */
    private static final String[] deliverColumns = new String[]{"e_stockorg", "deliverydate", "iscontrolday", "deliveradvdays", "deliverdelaydays"};
    /**
     * Page cache key read by changeMaterial. When the cached value is absent or only one character
     * long, no tax rate is cleared.
     */
    public static final String TAXRATE_FILTER = "taxrate_filter";
    /**
     * Serves both as the toolbar item key for generating delivery plans and as the confirm-box
     * callback id. A Yes answer in confirmCallBack therefore reaches the same generateDeliverPlan
     * path as a direct click.
     */
    public static final String GENDELIVERPLAN = "gendeliverplan";
    /**
     * Shared by the toolbar item, its validation in beforeItemClick, the modal opened by
     * showProductConfigForm and the close callback id checked in closedCallBack.
     */
    public static final String SELCONFIG = "selconfig";
    /**
     * Page cache key; while it holds any non-empty value, setKitDeliverColumnEnable leaves every
     * row's enable state untouched.
     */
    private static final String EXPANDKITPARENTROW = "expandKitParentRow";

    /**
     * Attaches this plugin to the material grid for row clicks and data binding, to the four
     * toolbars, and to the lookup fields whose lists beforeF7Select narrows. Each control is
     * null-checked, so a layout without one of them still opens. A lookup not registered here gets
     * no filtering from beforeF7Select even if that method has a case for it. The grid bind
     * listener is added again in initialize, beforeBindData and on istax changes.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = this.getControl("billentry");
        if (entry != null) {
            entry.addRowClickListener(this);
            entry.addDataBindListener(this);
        }

        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

        // The settlement organisation lookup is registered, but beforeF7Select only applies its
        // stop-listener check to it; no filter case exists for entrysettleorg.
        BasedataEdit entrySettleOrg = this.getView().getControl("entrysettleorg");
        if (entrySettleOrg != null) {
            entrySettleOrg.addBeforeF7SelectListener(this);
        }

        Toolbar deliverToolbar = this.getView().getControl("tbdeliverentry");
        if (deliverToolbar != null) {
            deliverToolbar.addItemClickListener(this);
        }

        BasedataEdit ownerEdit = this.getView().getControl("owner");
        if (ownerEdit != null) {
            ownerEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit warehoudeEdit = this.getView().getControl("warehouse");
        if (warehoudeEdit != null) {
            warehoudeEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit taxrateid = this.getView().getControl("taxrateid");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }

        BasedataEdit material = this.getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }

        BasedataEdit customer = this.getView().getControl("customer");
        if (customer != null) {
            customer.addBeforeF7SelectListener(this);
        }

        BasedataEdit reccustomer = this.getView().getControl("reccustomer");
        if (reccustomer != null) {
            reccustomer.addBeforeF7SelectListener(this);
        }

        BasedataEdit settleCustmer = this.getView().getControl("settlecustomer");
        if (settleCustmer != null) {
            settleCustmer.addBeforeF7SelectListener(this);
        }

        BasedataEdit payCustomer = this.getView().getControl("payingcustomer");
        if (payCustomer != null) {
            payCustomer.addBeforeF7SelectListener(this);
        }

        BasedataEdit e_stockorg = this.getView().getControl("e_stockorg");
        if (e_stockorg != null) {
            e_stockorg.addBeforeF7SelectListener(this);
        }

        BasedataEdit supplier = this.getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }

        BasedataEdit purorg = this.getView().getControl("purorg");
        if (purorg != null) {
            purorg.addBeforeF7SelectListener(this);
        }

        Toolbar audit = this.getView().getControl("bar_audit");
        if (audit != null) {
            audit.addItemClickListener(this);
        }

        Toolbar bar_new = this.getView().getControl("bar_new");
        if (bar_new != null) {
            bar_new.addItemClickListener(this);
        }

        BasedataEdit priceList = this.getView().getControl("pricelist");
        if (priceList != null) {
            priceList.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Adds the grid bind listener once more just before binding; entryGridBindData depends on it
     * to re-apply the kit and supply-transfer locks to every bound row.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

    }

    /**
     * Runs for the rows the grid binds and re-applies per-row enable states. Kit columns are set
     * first for kit-sale bills, then the supply-transfer lock, which also writes supplytrans false
     * on each row it locks.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        try (TraceSpan span = Tracer.create("SalesOrderPlugin", "entryGridBindData")) {
            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                this.setKitColumnEnables(e.getRows());
            }

            this.setSupplytransDefaultEntry(e.getRows());
        }

    }

    /**
     * Initialises only bills created by hand, as judged by BillImportHelper.isManual on the
     * billcretype cache entry. Imported and API bills return early and get their defaults in
     * afterImportData instead. A manual bill is marked with billcretype 0 and then gets owners,
     * owner types for its business type, and the supply-transfer lock on any rows it starts with.
     */
    public void afterCreateNewData(EventObject e) {
        try (TraceSpan span = Tracer.create("SalesOrderPlugin", "afterCreateNewData")) {
            String billcretype = this.getPageCache().get("billcretype");
            if (!BillImportHelper.isManual(billcretype)) {
                return;
            }

            SalesOrgHelper.setOwner(this.getModel());
            this.getModel().setValue("billcretype", "0");
            this.setOwnerTypeDefault();
            this.setSupplytransDefault();
        }

    }

    /**
     * Vetoes bill operations whose preconditions fail by cancelling args and showing a message.
     * plan_newentry and plan_deleteentry are the two delivery-plan row operations, and change,
     * matchamount and expandkit have their own checks. Only keys without a branch of their own
     * reach super.beforeDoOperation.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String key = operate.getOperateKey();
        try (TraceSpan span = Tracer.create("SalesOrderPlugin", "beforeDoOperation: " + key)) {
            // Adding a delivery plan row needs a current material row, no selected material row
            // marked cancel in a change bill, and, under kit sales, every selected row a standard
            // product. The first failing check cancels the operation and stops.
            if ("plan_newentry".equals(key)) {
                if (!this.isMatSelected()) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选定物料明细行，再新增发货计划。", "SalesOrderPlugin_0", "scmc-sm-formplugin", new Object[0]));
                    return;
                }

                EntryGrid entry = this.getControl("billentry");
                // Checks every selected row, not just the current one: with rows 2 and 5 selected
                // and row 5 marked cancel, the add is refused.
                for (int selectRowIndex : entry.getSelectRows()) {
                    String entryChangeType = (String)this.getModel().getValue("entrychangetype", selectRowIndex);
                    if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("当前物料明细的变更方式为“取消”，不允许执行当前操作。", "SalesOrderPlugin_38", "scmc-sm-formplugin", new Object[0]));
                        return;
                    }
                }

                if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                    for (int selectRowIndex : entry.getSelectRows()) {
                        String productType = (String)this.getModel().getValue("producttype", selectRowIndex);
                        if (!ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                            args.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("物料明细的产品类别为“标准产品”时，才允许对发货计划分录进行“增行”操作。", "SalesOrderPlugin_30", "scmc-sm-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
                return;
            }

            // The negated test sends every key except plan_deleteentry into this block, and each
            // branch in it returns; only plan_deleteentry falls through to the row checks below.
            if (!"plan_deleteentry".equals(key)) {
                if ("change".equals(key)) {
                    DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                    if (org != null) {
                        Long orgId = (Long)org.getPkValue();
                        // Checks the current user's permission on the sales organisation for the
                        // change-bill entity, using fixed type, app and permission item ids. A
                        // result of 0 is treated as no right, so the change is cancelled with a
                        // message. When there is no sales organisation the check is skipped and
                        // the change proceeds.
                        int result = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getUserId()), orgId, "03", "sm", "sm_xsalorder", "47156aff000000ac");
                        if (result == 0) {
                            this.getView().showMessage(ResManager.loadKDString("无销售订单变更单新增权，请联系管理员。", "SalesOrderPlugin_1", "scmc-sm-formplugin", new Object[0]));
                            args.setCancel(true);
                        }
                    }
                    return;
                }

                if ("matchamount".equals(key)) {
                    // Matching advance receipts needs a settlement organisation on the first
                    // receipt plan row only; later rows are not inspected. With no receipt plan
                    // rows at all, the operation is cancelled.
                    DynamicObject recPlanEntry = this.getModel().getEntryRowEntity("recplanentry", 0);
                    if (recPlanEntry != null && recPlanEntry.getDynamicObject("r_recsettleorg") != null) {
                        return;
                    }

                    this.getView().showTipNotification(ResManager.loadKDString("请维护收款计划分录行的结算组织后再匹配预收款。", "SalesOrderPlugin_23", "scmc-sm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                if ("expandkit".equals(key)) {
                    // Expanding kits reads the order date, so a blank bizdate cancels the
                    // operation before any kit row is built.
                    Date bizDate = (Date)this.getModel().getValue("bizdate");
                    if (bizDate == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请维护“订单日期”字段。", "SalesOrderPlugin_36", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    return;
                }

                // Only keys without a branch of their own reach the base class handler.
                super.beforeDoOperation(args);
                return;
            }

            // Under kit sales, a delivery plan row may be deleted only beneath a standard-product
            // material row. The current-row check is repeated below so that non-kit bills get it
            // too.
            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                int materialEntryIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                if (materialEntryIndex < 0) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请选定物料明细行后再删除发货计划。", "SalesOrderPlugin_32", "scmc-sm-formplugin", new Object[0]));
                    return;
                }

                String productType = (String)this.getModel().getValue("producttype", materialEntryIndex);
                if (!ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("物料明细的产品类别为“标准产品”时，才允许对发货计划分录进行“删行”操作。", "SalesOrderPlugin_31", "scmc-sm-formplugin", new Object[0]));
                    return;
                }
            }

            // The delivery plan grid shows the plans of the current material row, so a delete
            // without a current row (index -1) has nothing to act on and is cancelled.
            int materialEntryIndex = this.getModel().getEntryCurrentRowIndex("billentry");
            if (materialEntryIndex < 0) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请选定物料明细行后再删除发货计划。", "SalesOrderPlugin_32", "scmc-sm-formplugin", new Object[0]));
                return;
            }

            // A material row marked cancel in a change bill keeps its delivery plans unchanged, so
            // the delete is refused.
            String entryChangeType = (String)this.getModel().getValue("entrychangetype", materialEntryIndex);
            if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前物料明细的变更方式为“取消”，不允许执行当前操作。", "SalesOrderPlugin_38", "scmc-sm-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Runs after an operation has executed. It recalculates receipt plan amounts after a receipt
     * plan row is removed, opens the matching forms, re-evaluates owner type editability after
     * save, and opens the bills that a successful pre-invoicing produced.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        FormOperate operate = (FormOperate)e.getSource();
        switch(operateKey) {
            case "rec_deleteentry":
                // Removing a row changes how the total is split, so plan amounts are redistributed
                // first and the unremaining amounts are then recomputed from the new figures.
                SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
                break;
            case "matchamount": {
                // Opens the advance-receipt matching page in a new tab. It passes the bill number
                // and the display names of the paying customer, the settlement currency and the
                // first receipt plan row's settlement organisation; any of these missing on the
                // bill is simply not passed.
                FormShowParameter param = new FormShowParameter();
                param.setFormId("sm_recmatch");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setCustomParam("wftypenumber", "HXLB_YSKPP_Recplanentry");
                param.setCustomParam("billno", this.getModel().getValue("billno"));
                DynamicObject customer = (DynamicObject)this.getModel().getValue("payingcustomer");
                if (customer != null) {
                    param.setCustomParam("customer", customer.getString("name"));
                }

                DynamicObject settlecurrency = (DynamicObject)this.getModel().getValue("settlecurrency");
                if (settlecurrency != null) {
                    param.setCustomParam("settlecurrency", settlecurrency.getString("name"));
                }

                DynamicObjectCollection recEntrys = this.getModel().getEntryEntity("recplanentry");
                if (recEntrys != null && recEntrys.size() > 0 && recEntrys.get(0).getDynamicObject("r_recsettleorg") != null) {
                    param.setCustomParam("r_recsettleorg", recEntrys.get(0).getDynamicObject("r_recsettleorg").getString("name"));
                }

                // The order date is passed as text in yyyy-MM-dd form, formatted in the server's
                // default time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date bizDate = (Date)this.getModel().getValue("bizdate");
                if (bizDate != null) {
                    String formatDate = simpleDateFormat.format(bizDate);
                    param.setCustomParam("bizdate", formatDate);
                }

                this.getView().showForm(param);
                break;
            }
            case "matchrecord": {
                // The matching records list is opened with the bill number as its only custom
                // parameter.
                ListShowParameter recordParam = new ListShowParameter();
                recordParam.setBillFormId("sm_somatch");
                recordParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                recordParam.setCustomParam("billno", this.getModel().getValue("billno"));
                this.getView().showForm(recordParam);
                break;
            }
            case "save":
                // After a save, owner type editability is recomputed from the business type.
                this.setOwnerTypeEnable();
                break;
            case "preinvoicing": {
                OperationResult opRes = e.getOperationResult();
                // Continues only after a successful pre-invoicing that carries a PreOriginalParam
                // option. onlytax asks the receivables service for the generated original invoice
                // bills, allamount pushes the material rows to finance receivable bills, and any
                // other value does nothing.
                if (opRes != null && opRes.isSuccess()) {
                    String preParam = operate.getOption().getVariableValue("PreOriginalParam", "");
                    if (StringUtils.isEmpty(preParam)) {
                        break;
                    }

                    if ("onlytax".equals(preParam)) {
                        // Collects the ids of the bills the operation succeeded on; the cast
                        // expects Long primary keys.
                        List<Long> srcBillIdList = new ArrayList<>(16);
                        for (Object pkID : opRes.getSuccessPkIds()) {
                            srcBillIdList.add((Long)pkID);
                        }

                        try {
                            // The remote service returns a map with success, originalIds and
                            // errMsg entries. A null map shows nothing, and a failure shows errMsg
                            // as a tip.
                            Map<String, Object> result = (Map)DispatchServiceHelper.invokeBizService("fi", "ar", "AutoGenerateOriginalService", "getOriginalIds", new Object[]{srcBillIdList, "sm_salorder"});
                            if (result != null) {
                                if (Boolean.TRUE.equals(result.get("success"))) {
                                    Set<Long> originalIdSet = (Set)result.get("originalIds");
                                    this.showPreInvoicingTargetBillForm("sim_original_bill", originalIdSet);
                                } else {
                                    String errMsg = result.get("errMsg").toString();
                                    this.getView().showTipNotification(errMsg);
                                }
                            }
                        } catch (KDException kdException) {
                            // Platform exceptions are logged at info level and other exceptions at
                            // error level. In both cases the stack trace text is shown to the user
                            // as a tip, and the form stays open.
                            String kdExceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(kdException);
                            log.info("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为：" + kdExceptionMsg);
                            this.getView().showTipNotification(kdExceptionMsg);
                        } catch (Exception exception) {
                            String exceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(exception);
                            log.error("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为：", exceptionMsg);
                            this.getView().showTipNotification(exceptionMsg);
                        }
                        break;
                    }

                    if ("allamount".equals(preParam)) {
                        // Fixed conversion rule id used for the push to the finance receivable
                        // bill; it is passed through unchanged.
                        String ruleId = "1683415860846315520";
                        Long billID = (Long)this.getModel().getValue("id");
                        DynamicObjectCollection matEntrys = this.getModel().getEntryEntity("billentry");
                        if (matEntrys != null && matEntrys.size() > 0) {
                            // Every material row maps to this bill's id, so the push covers all
                            // rows whatever the grid selection.
                            Map<Long, Long> sourceIdMap = new HashMap<>(matEntrys.size());
                            for (DynamicObject row : matEntrys) {
                                sourceIdMap.put((Long)row.getPkValue(), billID);
                            }

                            // Pushes sm_salorder billentry rows to ar_finarbill and saves the
                            // targets. The success list may hold ids as Long, as numeric String or
                            // as loaded objects; these are collected into one id set below.
                            ReturnResultInfo rrInfo = BotpHelper.botpGenerateTargetBill(sourceIdMap, ruleId, "sm_salorder", "billentry", "ar_finarbill", "save", null, true);
                            if (rrInfo.isSuccess() && rrInfo.getSuccessList() != null) {
                                List<Object> finarBillList = rrInfo.getSuccessList();
                                Set<Long> finarBillIdSet = new HashSet<>(finarBillList.size());
                                for (Object tb : finarBillList) {
                                    if (tb instanceof Long) {
                                        finarBillIdSet.add((Long)tb);
                                    } else if (tb instanceof String) {
                                        // Empty strings are skipped; each non-empty string is
                                        // parsed with Long.valueOf.
                                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty((String)tb)) {
                                            finarBillIdSet.add(Long.valueOf((String)tb));
                                        }
                                    } else if (tb instanceof DynamicObject) {
                                        finarBillIdSet.add((Long)((DynamicObject)tb).getPkValue());
                                    }
                                }

                                this.showPreInvoicingTargetBillForm("ar_finarbill", finarBillIdSet);
                            } else {
                                // The tip carries the message if there is one, else the detail
                                // message, else an empty reason.
                                String errMsg = "";
                                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getMessage())) {
                                    log.info("销售订单下推财务应收单失败，失败原因：" + rrInfo.getMessage());
                                    errMsg = rrInfo.getMessage();
                                } else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getDetailMessage())) {
                                    log.info("销售订单下推财务应收单失败，失败原因：" + rrInfo.getDetailMessage());
                                    errMsg = rrInfo.getDetailMessage();
                                }

                                this.getView().showTipNotification(String.format(ResManager.loadKDString("销售订单下推财务应收单失败，原因：%1$s。", "SalesOrderPlugin_34", "scmc-sm-formplugin", new Object[0]), errMsg));
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Opens whatever pre-invoicing produced. Several target bills open as a filtered list in a new
     * tab, exactly one opens as the bill itself, and a null or empty set opens nothing.
     */
    private void showPreInvoicingTargetBillForm(String targetEntityKey, Set<Long> targetBillIdSet) {
        if (targetBillIdSet != null && targetBillIdSet.size() > 1) {
            ListShowParameter targetBillListParam = new ListShowParameter();
            targetBillListParam.setBillFormId(targetEntityKey);
            targetBillListParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            targetBillListParam.getCustomParams().put("preoriginal", Boolean.TRUE);
            // The preoriginal flag and the id-in filter restrict the list to the bills just
            // produced.
            targetBillListParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", targetBillIdSet));
            this.getView().showForm(targetBillListParam);
        } else if (targetBillIdSet != null && targetBillIdSet.size() == 1) {
            Long targetBillId = 0L;
            // Takes the single element of the set; this branch runs only for a size of one, so the
            // 0 default is overwritten.
            for (Long tid : targetBillIdSet) {
                targetBillId = tid;
            }

            BillShowParameter targetBillEditParam = new BillShowParameter();
            targetBillEditParam.setFormId(targetEntityKey);
            targetBillEditParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            targetBillEditParam.setPkId(targetBillId);
            this.getView().showForm(targetBillEditParam);
        }

    }

    /**
     * Narrows lookup lists before they open, or cancels the lookup with a tip when a field the
     * filter depends on is still empty. For the eight keys in the first switch, a page-cache stop
     * flag read through PluginConnectControllHelper skips this handler entirely; the flag does not
     * affect the other keys.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        switch(fieldKey) {
            case "material":
            case "dept":
            case "operator":
            case "customer":
            case "entrysettleorg":
            case "owner":
            case "project":
            case "taxrateid":
                boolean stopListener = PluginConnectControllHelper.isStopListener(this.getPageCache(), "beforeF7Select");
                if (stopListener) {
                    return;
                }
                break;
            default:
                break;
        }

        try (TraceSpan span = Tracer.create("SalesOrderPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            switch(fieldKey) {
                // Choosing a delivery organisation needs the sales organisation first; once it is
                // present, no filter is added here.
                case "e_stockorg":
                    if (org == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalesOrderPlugin_3", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    return;
                case "material": {
                    // A business type whose domain is 6 restricts materials to those with
                    // enablevmi set on the master. setFilter replaces the list's main filter,
                    // while the data-control filter from SaleDataCtrlHelper is added to the extra
                    // filters.
                    if (bizType != null && "6".equals(bizType.getString("domain"))) {
                        QFilter q1 = new QFilter("masterid.enablevmi", "=", Boolean.TRUE);
                        showParameter.getListFilterParameter().setFilter(q1);
                    }

                    QFilter allowMaterialQFilter = SaleDataCtrlHelper.getAllowMaterialQFilter(this.getModel().getDataEntity(false));
                    if (allowMaterialQFilter != null) {
                        showParameter.getListFilterParameter().getQFilters().add(allowMaterialQFilter);
                    }

                    // Kit rows use the current grid row, not e.getRow(). Rows of any product type
                    // other than kit parent, kit child or standard get no kit filter.
                    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                        String productType = (String)this.getModel().getValue("producttype", rowIndex);
                        // kit parents only offer kit materials, children and standard rows only non-kit ones
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            QFilter suiteFilter = new QFilter("kittransfermodel", "!=", BLANK);
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                            return;
                        }

                        if (!ProductTypeEnum.KITCHILD.getValue().equals(productType) && !ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                            return;
                        }

                        QFilter suiteFilter = new QFilter("kittransfermodel", "=", BLANK);
                        showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                    }
                    return;
                }
                case "owner": {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                    // For organisation owners, the candidates are the accounting organisations
                    // related to the row's delivery organisation. When the helper returns none,
                    // any organisation with fisaccounting set is offered.
                    if ("bos_org".equals(this.getModel().getValue("ownertype", rowIndex))) {
                        DynamicObject deliverOrg = (DynamicObject)this.getModel().getValue("e_stockorg", e.getRow());
                        if (deliverOrg == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "SalesOrderPlugin_4", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            return;
                        }

                        List<Long> ownerArray = SalesOrgHelper.getAccountOrgRange((Long)deliverOrg.getPkValue());
                        if (ownerArray != null && ownerArray.size() != 0) {
                            QFilter ownerFilter = new QFilter("id", "in", ownerArray);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                            return;
                        }

                        QFilter ownerFilter = new QFilter("fisaccounting", "=", Boolean.TRUE);
                        showParameter.getListFilterParameter().setFilter(ownerFilter);
                        return;
                    }

                    // Supplier owners must have enablevmi set, status C, enable 1, supplier status
                    // number ZCGYS and be visible to the sales organisation. setQFilters replaces
                    // any filters already on the list.
                    if (OwnerTypeEnum.SUPPLIER.getValue().equals(this.getModel().getValue("ownertype", rowIndex))) {
                        QFilter q1 = new QFilter("enablevmi", "=", Boolean.TRUE);
                        QFilter q2 = new QFilter("status", "=", "C");
                        QFilter q3 = new QFilter("enable", "=", "1");
                        QFilter q4 = new QFilter("supplier_status.number", "=", "ZCGYS");
                        QFilter q5 = BaseDataHelper.getBaseDataFilterByOrg(OwnerTypeEnum.SUPPLIER.getValue(), (Long)org.getPkValue(), false);
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(q1, q2, q3, q4, q5));
                    }
                    return;
                }
                case "warehouse": {
                    // Warehouses come from the inventory service for the row's delivery
                    // organisation number, and the lookup shows only the ids in the returned
                    // array.
                    DynamicObject entryinvOrg = (DynamicObject)this.getModel().getValue("e_stockorg", e.getRow());
                    if (entryinvOrg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "SalesOrderPlugin_4", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }

                    Long[] allWhs = (Long[])IMServiceHelper.invokeBizService("InvService", "getAllWarehouseIDs", new Object[]{entryinvOrg.getString("number")});
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
                    return;
                }
                case "customer": {
                    // Customers must have blockedorder 0 and a bizfunction containing 1. The
                    // business type numbered 230 additionally requires consignment customers.
                    QFilter blockedorder = new QFilter("blockedorder", "=", "0");
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                    QFilter customerFilter = blockedorder.and(bizfunction);
                    if (bizType != null && "230".equals(bizType.getString("number"))) {
                        QFilter consignment = new QFilter("consignment", "=", Boolean.TRUE);
                        customerFilter = customerFilter.and(consignment);
                    }

                    QFilter allowCusQFilter = SaleDataCtrlHelper.getAllowCustomerQFilter(this.getModel().getDataEntity(false));
                    if (allowCusQFilter != null) {
                        customerFilter.and(allowCusQFilter);
                    }

                    showParameter.getListFilterParameter().getQFilters().add(customerFilter);
                    return;
                }
                case "supplier": {
                    // The supplier lookup depends on the purchasing organisation: its base data
                    // filter is joined with the purchasehold, bizfunction, status, enable and
                    // supplier_status conditions.
                    DynamicObject purOrg = (DynamicObject)this.getModel().getValue("purorg");
                    if (purOrg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "SalesOrderPlugin_16", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }

                    QFilter purchasehold = new QFilter("purchasehold", "=", Boolean.FALSE);
                    purchasehold.and(QFilter.like("bizfunction", "%1%"));
                    purchasehold.and(new QFilter("status", "=", "C"));
                    purchasehold.and(new QFilter("enable", "=", "1"));
                    purchasehold.and(new QFilter("supplier_status", "=", 880835462149703680L));
                    QFilter supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long)purOrg.getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(purchasehold.and(supplierOrgFilter));
                    return;
                }
                case "purorg": {
                    // The purchasing organisation lookup is narrowed only on supply-transfer rows;
                    // on other rows it opens unfiltered.
                    Boolean supplytrans = (Boolean)this.getModel().getValue("supplytrans", e.getRow());
                    if (!supplytrans) {
                        return;
                    }

                    // Supply-transfer rows pick a purchasing organisation related to both the
                    // sales organisation and the row's settlement organisation. An empty set from
                    // the helper leaves the list unfiltered.
                    DynamicObject entrysettleorg = (DynamicObject)this.getModel().getValue("entrysettleorg", e.getRow());
                    if (entrysettleorg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择结算组织。", "SalesOrderPlugin_17", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }

                    Set<Long> orgs = SalesOrgHelper.getAllPurOrgs((Long)org.getPkValue(), (Long)entrysettleorg.getPkValue());
                    if (orgs != null && orgs.size() > 0) {
                        QFilter orgAll = new QFilter("id", "in", orgs);
                        showParameter.getListFilterParameter().getQFilters().add(orgAll);
                    }
                    return;
                }
                case "pricelist": {
                    // Price lists depend on the ordering customer, so the lookup is cancelled when
                    // there is none; the filter itself is built from the whole bill.
                    DynamicObject customer = (DynamicObject)this.getModel().getValue("customer");
                    if (customer == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择订货客户。", "SalesOrderPlugin_22", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }

                    showParameter.getListFilterParameter().setFilter(PriceListF7Helper.getPriceListFilter(this.getModel().getDataEntity(true)));
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Handles toolbar clicks that beforeItemClick let through: logistics info, the historical
     * price report and product configuration.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            case "bar_logistics":
                // The logistics record is looked up by the order's own id. It opens in edit mode
                // once a record exists and in add-new mode before that, and the order id and bill
                // number are passed either way.
                Long orderId = (Long)this.getModel().getValue("id");
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("sm_logisticsinfo");
                QFilter filter = new QFilter("id", "=", orderId);
                DynamicObject logisticsInfo = BusinessDataServiceHelper.loadSingle("sm_logisticsinfo", "id", new QFilter[]{filter});
                if (logisticsInfo == null) {
                    fsp.setStatus(OperationStatus.ADDNEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                    fsp.setPkId(logisticsInfo.getPkValue());
                }

                fsp.setCustomParam("id", orderId);
                fsp.setCustomParam("billno", this.getModel().getValue("billno"));
                if (fsp.getOpenStyle() != null) {
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                }

                this.getView().showForm(fsp);
                break;
            case "historicalpricequery":
                this.showHistoricalPriceRpt();
                break;
            case SELCONFIG:
                this.showProductConfigForm();
                break;
            default:
                break;
        }

    }

    /**
     * Vetoes toolbar clicks before they run. Cancelling e stops the click; returning without
     * cancelling lets it continue.
     */
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch(itemKey) {
            case "rowterminate": {
                IDataModel bill = this.getModel();
                AbstractGrid entrys = this.getControl("billentry");
                int focusRows = entrys.getEntryState().getFocusRow();
                // Terminating rows is refused on a virtual bill, but only while a grid row has
                // focus; without focus the click passes through.
                if (focusRows != -1 && (Boolean)bill.getValue("isvirtualbill")) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("单据“%1$s”为虚单，不允许%2$s。", "SalesOrderPlugin_11", "scmc-sm-formplugin", new Object[0]), bill.getValue("billno"), ResManager.loadKDString("终止", "SalesOrderPlugin_6", "scmc-sm-formplugin", new Object[0])));
                    e.setCancel(true);
                    return;
                }
                break;
            }
            case "plan_addrow": {
                AbstractGrid entry = this.getControl("billentry");
                int focusRow = entry.getEntryState().getFocusRow();
                if (focusRow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料明细分录行。", "SalesOrderPlugin_2", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            }
            // Generating delivery plans runs a chain of checks over the selected rows: none marked
            // cancel, each with material, unit and a non-zero quantity, and under kit sales each a
            // standard product. Rows that already have plans trigger a Yes/No prompt instead of
            // immediate generation.
            case GENDELIVERPLAN: {
                AbstractGrid gridEntry = this.getControl("billentry");
                int focusRowIdx = gridEntry.getEntryState().getFocusRow();
                if (focusRowIdx == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料明细分录行。", "SalesOrderPlugin_2", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                int[] selectRows = ((EntryGrid)this.getControl("billentry")).getSelectRows();
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                if (selectRows != null && selectRows.length > 0) {
                    IDataModel model = this.getModel();

                    for(int i = 0; i < selectRows.length; ++i) {
                        int rowIndex = selectRows[i];
                        String entryChangeType = (String)model.getValue("entrychangetype", rowIndex);
                        if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
                            // Row numbers shown are one-based, so selected index 0 is reported as
                            // row 1.
                            String tip = String.format(ResManager.loadKDString("物料明细第%1$s行，当前变更方式为“取消”，不允许执行当前操作。", "SalesOrderPlugin_37", "scmc-sm-formplugin", new Object[0]), rowIndex + 1);
                            this.getView().showTipNotification(tip);
                            e.setCancel(true);
                            return;
                        }
                    }

                    List<Integer> rowIndexList = new ArrayList<>(16);

                    for(int i = 0; i < selectRows.length; ++i) {
                        int rowIndex = selectRows[i];
                        DynamicObject unit = (DynamicObject)model.getValue("unit", selectRows[i]);
                        BigDecimal qty = (BigDecimal)model.getValue("qty", selectRows[i]);
                        DynamicObject material = (DynamicObject)model.getValue("material", selectRows[i]);
                        // A null quantity and a quantity of exactly zero both count as missing.
                        // Every offending row is listed; for example, indexes 0 and 3 give the
                        // text 1、3.
                        if (unit == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0 || material == null) {
                            rowIndexList.add(rowIndex + 1);
                        }
                    }

                    if (rowIndexList.size() > 0) {
                        String errorRows = rowIndexList.stream().map(String::valueOf).collect(Collectors.joining("、"));
                        String tip = String.format(ResManager.loadKDString("物料明细第%s行的物料编码、计量单位、数量存在空值。", "SalesOrderPlugin_10", "scmc-sm-formplugin", new Object[0]), errorRows);
                        // Shows an OK-only confirm with no callback and returns without cancelling
                        // the click, so no plan is generated for any selected row.
                        this.getView().showConfirm(ResManager.loadKDString("物料编码、计量单位和数量存在空值。", "SalesOrderPlugin_8", "scmc-sm-formplugin", new Object[0]), tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
                        return;
                    }

                    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                        for(int i = 0; i < selectRows.length; ++i) {
                            int rowIndex = selectRows[i];
                            String productType = (String)this.getModel().getValue("producttype", rowIndex);
                            if (!ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                                DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
                                String materialCode = KitSalesHelper.getMaterialCode(material);
                                String materialName = KitSalesHelper.getMaterialName(material);
                                String tip = String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），产品类别=“标准产品”，才允许生成发货计划。", "SalesOrderPlugin_29", "scmc-sm-formplugin", new Object[0]), rowIndex + 1, materialName, materialCode);
                                this.getView().showTipNotification(tip);
                                e.setCancel(true);
                                return;
                            }
                        }
                    }

                    // getDeliverEntry always creates a map, so the prompt below depends only on
                    // rowIndexList. That list is empty at this point, because a non-empty one
                    // already returned above.
                    Map<Integer, String> deliverEntryAndMaterialName = getDeliverEntry(dataEntity, selectRows);
                    DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");

                    for(int i = 0; i < selectRows.length; ++i) {
                        int rowIndex = selectRows[i];
                        DynamicObject billentry = billentrys.get(rowIndex);
                        DynamicObjectCollection deliverEntry = billentry.getDynamicObjectCollection("orderdeliverentry");
                        if (deliverEntry != null && deliverEntry.size() > 0) {
                            rowIndexList.add(rowIndex + 1);
                        }
                    }

                    // Cancels the click and leaves generation to confirmCallBack, which
                    // regenerates plans for the rows still selected when the user answers Yes.
                    if (deliverEntryAndMaterialName != null && rowIndexList.size() > 0) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(GENDELIVERPLAN, this);
                        String errorRows = rowIndexList.stream().map(String::valueOf).collect(Collectors.joining("、"));
                        String tips = String.format(ResManager.loadKDString("物料明细第%s行已存在发货计划。", "SalesOrderPlugin_7", "scmc-sm-formplugin", new Object[0]), errorRows);
                        this.getView().showConfirm(ResManager.loadKDString("分录行物料已经存在发货计划，是否重新生成？", "SalesOrderPlugin_9", "scmc-sm-formplugin", new Object[0]), tips, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        e.setCancel(true);
                        break;
                    }

                    // When no selected row has existing plans, plans are generated at once for all
                    // of them.
                    this.generateDeliverPlan();
                }
                break;
            }
            case SELCONFIG: {
                // Skips these checks when an earlier listener has already cancelled the click.
                if (e.isCancel()) {
                    break;
                }

                AbstractGrid billentry = this.getControl("billentry");
                int focusEntryRow = billentry.getEntryState().getFocusRow();
                if (focusEntryRow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。", "SalesOrderPlugin_25", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                int[] selectrows = ((EntryGrid)billentry).getSelectRows();
                // Configuration works on one row: the focused row is used, and a multi-row
                // selection is refused even if the focused row is part of it.
                if (selectrows != null && selectrows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。", "SalesOrderPlugin_25", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                DynamicObject material = (DynamicObject)this.getModel().getValue("material", focusEntryRow);
                if (material == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护物料，再进行选配。", "SalesOrderPlugin_26", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                // Only materials whose master has configproperties equal to the configurable value
                // may be configured.
                if (!MaterialConfigPropertiesEnum.CONFIG.getValue().equals(material.getDynamicObject("masterid").getString("configproperties"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择配置属性为“配置件”的物料，再进行选配。", "SalesOrderPlugin_27", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Handles the answer to the regenerate prompt from beforeItemClick; any answer other than Yes
     * leaves the existing plans as they are.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        switch(key) {
            case GENDELIVERPLAN:
                if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                    this.generateDeliverPlan();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills defaults for rows just added to one of three entries. Material rows get owner type and
     * owner, kit locks and defaults, and the supply-transfer lock. Receipt plan rows get
     * amount/rate editability and redistributed amounts. Delivery plan rows get unit, remaining
     * quantity and dates from the current material row.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        try (TraceSpan span = Tracer.create("SalesOrderPlugin", "afterAddRow: " + entryName)) {
            if ("billentry".equals(entryName)) {
                List<Integer> rowIndexList = new ArrayList<>(8);

                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    rowIndexList.add(rowIndex);
                    DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
                    // Domain 6 business types make the new row supplier-owned. Otherwise the row
                    // is organisation-owned, and an owner is derived from the sales and delivery
                    // organisations only when none was given.
                    if (bizType != null && "6".equals(bizType.getString("domain"))) {
                        this.getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), rowIndex);
                    } else {
                        this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), rowIndex);
                        if (this.getModel().getValue("owner", rowIndex) == null) {
                            SalesOrgHelper.setOwner(rowIndex, this.getModel(), org, rowDataEntity.getDataEntity().getDynamicObject("e_stockorg"), this.getPageCache());
                        }
                    }
                }

                if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                    this.setKitColumnEnable(rowIndexList);
                    this.setKitDeliverColumnDefault(rowIndexList);
                }

                this.setSupplytransDefaultAndEnable(rowIndexList);
            }

            if ("recplanentry".equals(entryName)) {
                // Matches changeIsPayRate for new rows: the advance amount is typed by hand only
                // when the bill does not plan by rate.
                if (this.getModel().getValue("ispayrate").equals(Boolean.FALSE)) {
                    this.getView().setEnable(Boolean.TRUE, -1, new String[]{"r_recadvanceamount"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, -1, new String[]{"r_recadvanceamount"});
                }

                SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
            } else if ("orderdeliverentry".equals(entryName)) {
                AbstractGrid entry = this.getControl("billentry");
                // New plan rows belong to the focused material row; without a focused row or a
                // unit, nothing is defaulted.
                int focusRow = entry.getEntryState().getFocusRow();
                if (focusRow > -1) {
                    IDataModel model = this.getModel();
                    DynamicObject unit = (DynamicObject)model.getValue("unit", focusRow);
                    BigDecimal qty = (BigDecimal)model.getValue("qty", focusRow);
                    Date deliveryDate = (Date)model.getValue("deliverydate", focusRow);
                    if (unit != null && rowDataEntities != null && rowDataEntities.length > 0) {
                        int rowIndex = rowDataEntities[0].getRowIndex();
                        if (rowIndex > -1) {
                            int entryRowCount = model.getEntryRowCount("orderdeliverentry");

                            // the new plan row takes the quantity not yet planned by the rows before it
                            for(int i = 0; i < entryRowCount - 1; ++i) {
                                // Only rows before the new one count, and cancelled plan rows are
                                // skipped. Material qty 100 with earlier plans of 30 and 50 leaves
                                // 20 for the new row; plans totalling 120 would give -20, which is
                                // clamped to 0 below.
                                if (rowIndex > i && !ChangeTypeEnum.CANCEL.getValue().equals(model.getValue("delentrychangetype", i))) {
                                    BigDecimal plantQty = (BigDecimal)model.getValue("d_planqty", i);
                                    qty = qty.subtract(plantQty);
                                }
                            }

                            model.setValue("d_planunit", unit.getPkValue(), rowIndex);
                            if (qty.doubleValue() < 0.0D) {
                                qty = Constants.ZERO;
                            }

                            model.setValue("d_planqty", qty, rowIndex);
                            model.setValue("d_plandeliverydate", deliveryDate, rowIndex);
                            model.setValue("d_plandate", deliveryDate, rowIndex);
                            this.getModel().updateCache();
                        }
                    }
                }
            }
        }

    }

    /**
     * One of several places that attach the grid bind listener that entryGridBindData relies on.
     */
    public void initialize() {
        EntryGrid entry = this.getControl("billentry");
        if (entry != null) {
            entry.addDataBindListener(this);
        }

    }

    /**
     * Redraws the whole material grid after a row is deleted from any entry.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.getView().updateView("billentry");
    }

    /**
     * The delivery plan grid holds the plans of the clicked material row, so clicking a row that
     * has a unit stamps that unit onto each of its plan rows. Clicking a row without a unit leaves
     * the plans untouched.
     */
    public void entryRowClick(RowClickEvent e) {
        Control c = (Control)e.getSource();
        int row = e.getRow();
        String key = c.getKey();
        if (row > -1 && "billentry".equals(key)) {
            IDataModel model = this.getModel();
            DynamicObject unit = (DynamicObject)model.getValue("unit", row);
            if (unit != null) {
                int entryRowCount = model.getEntryRowCount("orderdeliverentry");

                for(int i = 0; i < entryRowCount; ++i) {
                    model.setValue("d_planunit", unit.getPkValue(), i);
                }
            }
        }

    }

    /**
     * After data binding, sets UI states from the bill's data: receipt amount/rate editability,
     * the customer lock for quotation-sourced bills, the inputamount switch, which change buttons
     * are visible, owner type editability and supply-transfer locks.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try (TraceSpan span = Tracer.create("SalesOrderPlugin", "afterBindData")) {
            this.changeIsPayRate(this.getModel().getValue("ispayrate"));
            this.quotaDrawChangeCus();
            // The inputamount cache entry must be exactly 1 for the field to stay editable; an
            // absent entry disables it.
            if (!"1".equals(this.getPageCache().get("inputamount"))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"inputamount"});
            }

            // This sales order parameter decides which change path is offered. When it is on,
            // bizchange and bar_bizchangeresume show and bar_change hides; when it is off, the
            // reverse.
            Boolean enablexssalorderbill = (Boolean)BillParameterHelper.getSalesOrderParameter("enablexssalorderbill");
            if (enablexssalorderbill) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bizchange"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_change"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_bizchangeresume"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bizchange"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_change"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_bizchangeresume"});
            }

            this.setOwnerTypeEnable();
            this.setSupplytransDefault();
        }

    }

    /**
     * Reacts to field edits on bills created by hand, and does nothing while
     * PropertyChangeHelper's stop flag is set, which lets this handler write fields without
     * re-entering itself. Multi-row cases loop over the change set, while totalallamount,
     * reccondition, ispayrate, iscontrolday and settlecurrency look only at the first change. Most
     * cases act only where CommonUtils.isRealChanged accepts the change.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String billcretype = this.getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }

        if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
            return;
        }

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        try (TraceSpan span = Tracer.create("SalesOrderPlugin", "propertyChanged: " + e.getProperty().getName())) {
            String fieldKey = e.getProperty().getName();
            ChangeData[] changeSet = e.getChangeSet();
            // newValue is the first change's value; the ispayrate and linetype cases use it.
            Object newValue = changeSet[0].getNewValue();
            switch(fieldKey) {
                case "totalallamount":
                    // A new bill total redistributes receipt plan amounts and recomputes the
                    // unremaining amounts.
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                        SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
                    }
                    return;
                case "reccondition":
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        // A new receipt condition rebuilds the plan from the condition; on the
                        // sm_xssalorder change bill it then relocks the cancelled receipt plan
                        // rows.
                        SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(this.getView());
                        SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
                        this.setRecChangeLineEnable();
                    }
                    return;
                case "ispayrate":
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        this.changeIsPayRate(newValue);
                    }
                    return;
                case "r_recadvancerate":
                    // Each real change triggers a full recalculation, so editing three rates at
                    // once recalculates three times.
                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                            SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
                        }
                    }
                    return;
                case "r_recadvanceamount":
                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                            int rowIdx = changeSet[i].getRowIndex();
                            // The unremaining amount is the row's new advance amount minus the remaining
                            // amount, with an empty amount treated as 0. Example: 1000
                            // advance with 300 remaining gives 700.
                            BigDecimal needRemainAmount = this.getModel().getValue("r_remainamount", rowIdx) == null ? BigDecimal.ZERO : (BigDecimal)this.getModel().getValue("r_remainamount", rowIdx);
                            BigDecimal advanceAmount = changeSet[i].getNewValue() == null ? BigDecimal.ZERO : (BigDecimal)changeSet[i].getNewValue();
                            this.getModel().setValue("r_unremainamount", advanceAmount.subtract(needRemainAmount), rowIdx);
                        }
                    }
                    return;
                case "r_needrecadvance":
                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIdx = changeSet[i].getRowIndex();
                            // Unticking needrecadvance clears that row's related bill number;
                            // ticking it keeps the number.
                            if (changeSet[i].getNewValue() instanceof Boolean && !changeSet[i].getNewValue().equals(Boolean.TRUE)) {
                                this.getModel().setValue("r_relbillno", null, rowIdx);
                            }
                        }
                    }
                    return;
                case "d_plandate":
                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIdx = changeSet[i].getRowIndex();
                            // The planned delivery date follows the planned date of the same row.
                            this.getModel().setValue("d_plandeliverydate", changeSet[i].getNewValue(), rowIdx);
                        }
                    }
                    return;
                case "e_stockorg": {
                    // For each changed material row, the warehouse is cleared and the owner
                    // re-derived, since both depend on the delivery organisation, and the row is
                    // collected for LotCacheHelper. A kit parent also pushes its new delivery
                    // organisation to all its children.
                    List<RowDataEntity> rows = new ArrayList<>();

                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            RowDataEntity rowDataEntity = new RowDataEntity(changeSet[i].getRowIndex(), this.getModel().getEntryRowEntity("billentry", changeSet[i].getRowIndex()));
                            rows.add(rowDataEntity);
                            this.getModel().setValue("warehouse", null, changeSet[i].getRowIndex());
                            DynamicObject stock = (DynamicObject)this.getModel().getValue("e_stockorg", changeSet[i].getRowIndex());
                            SalesOrgHelper.setOwner(changeSet[i].getRowIndex(), this.getModel(), org, stock, this.getPageCache());
                            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                    this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "e_stockorg");
                                }
                            }
                        }
                    }

                    // LotCacheHelper re-evaluates lot fields for the collected rows; with no real
                    // change the list is empty.
                    LotCacheHelper.setLotEnable(rows, this.getView(), this.getPageCache());
                    return;
                }
                case "entrysettleorg":
                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            Boolean supplytrans = (Boolean)this.getModel().getValue("supplytrans", changeSet[i].getRowIndex());
                            // On supply-transfer rows, a new settlement organisation clears the
                            // chosen purchasing organisation, because beforeF7Select filters
                            // purchasing organisations by it.
                            if (fieldKey.equals("entrysettleorg") && supplytrans) {
                                this.getModel().setValue("purorg", "", changeSet[i].getRowIndex());
                            }
                        }
                    }
                    return;
                case "ownertype":
                    for(int i = 0; i < changeSet.length; ++i) {
                        // A non-empty owner type clears the owner, which must be chosen again from
                        // the list for the new type. Supplier ownership also switches supply
                        // transfer off and locks it; any other type unlocks it.
                        if (changeSet[i].getNewValue() != null && !"".equals(changeSet[i].getNewValue())) {
                            this.getModel().setValue("owner", null, changeSet[i].getRowIndex());
                            if (OwnerTypeEnum.SUPPLIER.getValue().equals(changeSet[i].getNewValue())) {
                                this.getModel().setValue("supplytrans", Boolean.FALSE, changeSet[i].getRowIndex());
                                this.getView().setEnable(Boolean.FALSE, changeSet[i].getRowIndex(), new String[]{"supplytrans"});
                            } else {
                                this.getView().setEnable(Boolean.TRUE, changeSet[i].getRowIndex(), new String[]{"supplytrans"});
                            }
                        } else {
                            // an empty owner type is not allowed: restore the old value without re-triggering this handler
                            PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                            this.getModel().setValue("ownertype", changeSet[i].getOldValue(), changeSet[i].getRowIndex());
                            PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                        }
                    }
                    return;
                case "billtype":
                case "biztype":
                case "org":
                    // A change of bill type, business type or sales organisation resets owner
                    // types on all rows and recomputes whether owner type is editable.
                    this.setOwnerTypeDefault();
                    this.setOwnerTypeEnable();
                    return;
                case "material":
                    // For each material change, the delivery control days are copied from the new
                    // material whenever it is non-null, even if isRealChanged rejects the change.
                    // The plan rows of that material row then take its unit. The remaining resets
                    // run only for real changes.
                    for(int i = 0; i < changeSet.length; ++i) {
                        ChangeData changeData = changeSet[i];
                        DynamicObject dataEntity = changeData.getDataEntity();
                        if (changeSet[i].getNewValue() != null) {
                            DynamicObject material = (DynamicObject)changeSet[i].getNewValue();
                            boolean iscontrolday = material.getBoolean("iscontrolday");
                            int row = changeSet[i].getRowIndex();
                            if (iscontrolday) {
                                int deliveradvanceddays = material.getInt("deliveradvdays");
                                int deliverdelaydays = material.getInt("deliverdelaydays");
                                this.getModel().setValue("iscontrolday", Boolean.TRUE, row);
                                this.getModel().setValue("deliveradvdays", deliveradvanceddays, row);
                                this.getModel().setValue("deliverdelaydays", deliverdelaydays, row);
                            } else {
                                this.getModel().setValue("iscontrolday", Boolean.FALSE, row);
                                this.getModel().setValue("deliveradvdays", 0, row);
                                this.getModel().setValue("deliverdelaydays", 0, row);
                            }
                        }

                        DynamicObjectCollection salOrderEntryDeliver = (DynamicObjectCollection)dataEntity.get("orderdeliverentry");
                        if (salOrderEntryDeliver != null) {
                            for (DynamicObject entry : salOrderEntryDeliver) {
                                // Sets the unit directly on the data objects rather than through
                                // the model, then redraws the plan grid.
                                entry.set("d_planunit", dataEntity.getDynamicObject("unit"));
                            }

                            this.getView().updateView("orderdeliverentry");
                        }

                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();
                            // Drops a tax rate the new material does not allow, clears the
                            // tolerance quantities, and reloads iscontrolqty and the rates from
                            // the material. A cleared material leaves iscontrolqty and the rates
                            // unchanged.
                            this.changeMaterial(changeSet[i].getNewValue(), row);
                            this.getModel().setValue("deliverqtydown", null, row);
                            this.getModel().setValue("deliverqtyup", null, row);
                            this.getModel().setValue("deliverbaseqtydown", null, row);
                            this.getModel().setValue("deliverbaseqtyup", null, row);
                            if (changeSet[i].getNewValue() != null) {
                                DynamicObject material = (DynamicObject)changeSet[i].getNewValue();
                                boolean isControlQty = material.getBoolean("iscontrolqty");
                                this.getModel().setValue("iscontrolqty", isControlQty, row);
                                if (isControlQty) {
                                    BigDecimal delieveRateUp = material.getBigDecimal("dlivrateceiling");
                                    BigDecimal delieveRateDown = material.getBigDecimal("dlivratefloor");
                                    this.getModel().setValue("deliverrateup", delieveRateUp, row);
                                    this.getModel().setValue("deliverratedown", delieveRateDown, row);
                                }
                            }

                            // The minimum order base quantity is reset to 0 here and recalculated
                            // by calcMinOrderBaseQty when the quantity changes.
                            this.getModel().setValue("minorderbaseqty", BigDecimal.ZERO, row);
                            this.getModel().setValue("supplytrans", Boolean.FALSE, row);
                            this.getModel().setValue("purorg", null, row);
                            this.getModel().setValue("supplier", null, row);
                            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                                this.setOneKitColumnEnable(row);
                                this.setKitDeliverColumnDefault(Collections.singletonList(row));
                            }
                        }
                    }
                    return;
                case "qty":
                case "auxqty": {
                    List<RowDataEntity> recRows = new ArrayList<>();

                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();
                            // Lot fields are re-evaluated only when the quantity moves to or from
                            // zero, either on the sales order itself or on rows added in a change
                            // bill. 0 to 5 or 5 to 0 collects the row, 5 to 8 does not, and null
                            // quantities count as 0.
                            if ("sm_salorder".equals(this.getModel().getDataEntityType().getName()) || ChangeTypeEnum.ADDNEW.getValue().equals(this.getModel().getValue("entrychangetype", row))) {
                                BigDecimal newQty = (BigDecimal)changeSet[i].getNewValue();
                                BigDecimal oldQty = (BigDecimal)changeSet[i].getOldValue();
                                if (newQty == null) {
                                    newQty = BigDecimal.ZERO;
                                }

                                if (oldQty == null) {
                                    oldQty = BigDecimal.ZERO;
                                }

                                RowDataEntity rowDataEntity;
                                if (BigDecimal.ZERO.compareTo(newQty) == 0) {
                                    rowDataEntity = new RowDataEntity(row, this.getModel().getEntryRowEntity("billentry", row));
                                    recRows.add(rowDataEntity);
                                } else if (BigDecimal.ZERO.compareTo(oldQty) == 0) {
                                    rowDataEntity = new RowDataEntity(row, this.getModel().getEntryRowEntity("billentry", row));
                                    recRows.add(rowDataEntity);
                                }
                            }

                            // Every real quantity change recomputes the tolerance bounds and the
                            // minimum order base quantity; a kit parent also rescales its
                            // children's quantities.
                            this.deliverUpAndDownCalc(row);
                            this.calcMinOrderBaseQty(row);
                            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                                this.calcChildRowQty(row);
                            }
                        }
                    }

                    LotCacheHelper.setLotEnable(recRows, this.getView(), this.getPageCache());
                    return;
                }
                case "deliverrateup":
                case "deliverratedown":
                    // Rate edits recompute the bounds of that row, and a kit parent copies the
                    // edited rate to all its children.
                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();
                            this.deliverUpAndDownCalc(row);
                            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                    this.setKitDeliverColumnValue(childIndexList, parentRowIndex, fieldKey);
                                }
                            }
                        }
                    }
                    return;
                case "iscontrolqty":
                    // changeIsControlQty resets or reloads the rates for every change in the set;
                    // kit parents then push iscontrolqty to their children.
                    this.changeIsControlQty(changeSet);
                    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                        for(int i = 0; i < changeSet.length; ++i) {
                            int parentRowIndex = changeSet[i].getRowIndex();
                            String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolqty");
                            }
                        }
                    }
                    return;
                case "istax": {
                    // Tax inclusion changes which price column is editable, so the whole material
                    // grid is redrawn afterwards.
                    EntryGrid entry = this.getControl("billentry");
                    if (entry != null) {
                        entry.addDataBindListener(this);
                    }

                    this.changeIsTax();
                    this.doRefresh(null);
                    return;
                }
                case "unit":
                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            DynamicObject dataEntity = changeSet[i].getDataEntity();
                            // A unit change re-stamps the plan rows' unit, rounds their planned
                            // quantities to the new unit's precision and recomputes the bounds;
                            // kit parents also rescale their children's quantities.
                            this.changeDeliverUnit(dataEntity);
                            this.changeDeliverQty(dataEntity);
                            int row = changeSet[i].getRowIndex();
                            this.deliverUpAndDownCalc(row);
                            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                                this.calcChildRowQty(row);
                            }
                        }
                    }
                    return;
                case "iscontrolday":
                    // Only the first change is read. A kit parent copies its day control flag and
                    // both day counts to its children before its own days are adjusted below.
                    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                        int parentRowIndex = changeSet[0].getRowIndex();
                        String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                            this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolday");
                            this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliveradvdays");
                            this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliverdelaydays");
                        }
                    }

                    if (changeSet[0].getNewValue() instanceof Boolean) {
                        // Turning day control off blanks both day counts.
                        if (changeSet[0].getNewValue().equals(Boolean.FALSE)) {
                            this.getModel().setValue("deliveradvdays", null, changeSet[0].getRowIndex());
                            this.getModel().setValue("deliverdelaydays", null, changeSet[0].getRowIndex());
                            return;
                        }

                        if (CommonUtils.isRealChanged(changeSet[0])) {
                            // Turning day control on fills the days from the kit parent for a kit
                            // child, otherwise from the row's material; without a material the
                            // days stay as they are.
                            String productType = (String)this.getModel().getValue("producttype", changeSet[0].getRowIndex());
                            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName()) && ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                DynamicObject parentEntry = this.getParentEntry(changeSet[0].getRowIndex());
                                if (parentEntry != null) {
                                    this.getModel().setValue("deliveradvdays", parentEntry.getInt("deliveradvdays"), changeSet[0].getRowIndex());
                                    this.getModel().setValue("deliverdelaydays", parentEntry.getInt("deliverdelaydays"), changeSet[0].getRowIndex());
                                }

                                return;
                            }

                            DynamicObject material = (DynamicObject)this.getModel().getValue("material", changeSet[0].getRowIndex());
                            if (material != null) {
                                int deliveradvanceddays = material.getInt("deliveradvdays");
                                int deliverdelaydays = material.getInt("deliverdelaydays");
                                this.getModel().setValue("deliveradvdays", deliveradvanceddays, changeSet[0].getRowIndex());
                                this.getModel().setValue("deliverdelaydays", deliverdelaydays, changeSet[0].getRowIndex());
                            }
                        }
                    }
                    return;
                case "supplier":
                    for(int i = 0; i < changeSet.length; ++i) {
                        // Supplier edits on a kit parent are copied to its children; other rows
                        // need nothing here.
                        if (CommonUtils.isRealChanged(changeSet[i]) && KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                            int parentRowIndex = changeSet[i].getRowIndex();
                            String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "supplier");
                            }
                        }
                    }
                    return;
                case "purorg":
                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // A new purchasing organisation clears the supplier, whose lookup is
                            // filtered by it.
                            this.getModel().setValue("supplier", null, changeSet[i].getRowIndex());
                            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                    this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "purorg");
                                }
                            }
                        }
                    }
                    return;
                case "supplytrans":
                    for(int i = 0; i < changeSet.length; ++i) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            if (changeSet[i].getNewValue() instanceof Boolean) {
                                Boolean supplytrans = (Boolean)changeSet[i].getNewValue();
                                // Ticking supply transfer clears the purchasing organisation so it
                                // is chosen again under the supply-transfer filter in
                                // beforeF7Select; unticking keeps it.
                                if (supplytrans) {
                                    this.getModel().setValue("purorg", null, changeSet[i].getRowIndex());
                                }
                            }

                            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                    this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "supplytrans");
                                }
                            }
                        }
                    }
                    return;
                case "settlecurrency":
                    // A new settlement currency converts receipt amounts first, then redistributes
                    // the plan and recomputes the unremaining amounts.
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        SalOrderRecPlanHelper.reCalcuRecAmountByCurrency(this.getModel());
                        SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                        SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
                    }
                    return;
                case "customer":
                    // The price list lookup is filtered through the customer, so any customer edit
                    // clears the chosen price list, even one that did not really change.
                    this.getModel().setValue("pricelist", null);
                    return;
                case "kittransfermodel":
                    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                        for(int i = 0; i < changeSet.length; ++i) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                    String entityId = this.getView().getEntityId();
                                    if ("sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId)) {
                                        // on change bills the transfer model only takes effect while no row of the kit has been associated or returned
                                        boolean isCanChange = true;
                                        // For example, a parent with associated 0 and returned 2
                                        // blocks the change, as does one with associated 5; only 0
                                        // and 0 on the parent and on every child lets it through.
                                        // A block returns from the whole handler, skipping any
                                        // later changes in the set.
                                        BigDecimal parentAssociatedBaseQty = (BigDecimal)this.getModel().getValue("associatedbaseqty", parentRowIndex);
                                        BigDecimal parentBaseBackQty = (BigDecimal)this.getModel().getValue("basebackqty", parentRowIndex);
                                        if (parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) != 0 || parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) == 0 && parentBaseBackQty.compareTo(BigDecimal.ZERO) != 0) {
                                            isCanChange = false;
                                        }

                                        for (Integer childIndex : childIndexList) {
                                            BigDecimal childAssociatedBaseQty = (BigDecimal)this.getModel().getValue("associatedbaseqty", childIndex.intValue());
                                            BigDecimal childBaseBackQty = (BigDecimal)this.getModel().getValue("basebackqty", childIndex.intValue());
                                            if (childAssociatedBaseQty.compareTo(BigDecimal.ZERO) != 0 || childAssociatedBaseQty.compareTo(BigDecimal.ZERO) == 0 && childBaseBackQty.compareTo(BigDecimal.ZERO) != 0) {
                                                isCanChange = false;
                                                break;
                                            }
                                        }

                                        if (!isCanChange) {
                                            return;
                                        }
                                    }

                                    // A cleared model is passed as null, which
                                    // setKitDeliverColumnEnable replaces with the child's own
                                    // kittransfermodel value.
                                    String kitTransferModel = changeSet[i].getNewValue() == null ? null : changeSet[i].getNewValue().toString();
                                    this.setChildDeliverColumnEnable(childIndexList, kitTransferModel);
                                    // After relocking, the children take the parent's delivery,
                                    // supply and owner values.
                                    this.setKitDeliverColumnDefault(childIndexList, parentRowIndex);
                                }
                            }
                        }
                    }
                    return;
                case "deliverydate":
                    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                        for(int i = 0; i < changeSet.length; ++i) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                    // A kit parent copies a new delivery date to every child;
                                    // bills without kit sales ignore the edit here.
                                    this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliverydate");
                                }
                            }
                        }
                    }
                    return;
                case "deliveradvdays":
                case "deliverdelaydays":
                    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                        for(int i = 0; i < changeSet.length; ++i) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
                                    // Either day count is copied together with the day control
                                    // flag, so children match the parent on both.
                                    this.setKitDeliverColumnValue(childIndexList, parentRowIndex, fieldKey);
                                    this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolday");
                                }
                            }
                        }
                    }
                    return;
                case "producttype":
                    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                        for(int i = 0; i < changeSet.length; ++i) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                // A row that becomes a kit parent loses the delivery plan rows the
                                // model currently shows and its supply transfer; beforeDoOperation
                                // refuses plan rows under anything but standard products.
                                if (ProductTypeEnum.KITPARENT.getValue().equals(changeSet[i].getNewValue())) {
                                    this.getModel().deleteEntryData("orderdeliverentry");
                                    this.getModel().setValue("supplytrans", Boolean.FALSE, changeSet[i].getRowIndex());
                                }

                                String productType = (String)changeSet[i].getNewValue();
                                // A row that becomes a standard product gets supply transfer
                                // editable only when its line type allows stock-out; otherwise
                                // supply transfer is locked and switched off. Without a line type
                                // nothing changes.
                                if (!StringUtils.isEmpty(productType) && ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                                    DynamicObject lineType = (DynamicObject)this.getModel().getValue("linetype", changeSet[i].getRowIndex());
                                    if (lineType != null) {
                                        Boolean storageout = lineType.getBoolean("storageout");
                                        if (!storageout) {
                                            this.getView().setEnable(Boolean.FALSE, changeSet[i].getRowIndex(), new String[]{"supplytrans"});
                                            this.getModel().setValue("supplytrans", Boolean.FALSE, changeSet[i].getRowIndex());
                                        } else {
                                            this.getView().setEnable(Boolean.TRUE, changeSet[i].getRowIndex(), new String[]{"supplytrans"});
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return;
                case "linetype":
                    for(int i = 0; i < changeSet.length; ++i) {
                        // Supply transfer is editable only for line types with storageout set; a
                        // cleared line type leaves the lock as it was.
                        if (CommonUtils.isRealChanged(changeSet[i]) && newValue != null) {
                            DynamicObject lineType = (DynamicObject)newValue;
                            if (lineType != null && !lineType.getBoolean("storageout")) {
                                this.getView().setEnable(Boolean.FALSE, changeSet[i].getRowIndex(), new String[]{"supplytrans"});
                            } else {
                                this.getView().setEnable(Boolean.TRUE, changeSet[i].getRowIndex(), new String[]{"supplytrans"});
                            }
                        }
                    }
                    return;
                default:
                    return;
            }
        }

    }

    /**
     * Applies a new iscontrolqty value per row. When it is on, kit children load the rates from
     * their parent, and other rows load the material's ceiling and floor, or zeros without a
     * material. When it is off, both rates become 0. Non-Boolean values are ignored.
     */
    private void changeIsControlQty(ChangeData[] changeSet) {
        for(int i = 0; i < changeSet.length; ++i) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            IDataModel model = this.getModel();
            if (newValue instanceof Boolean) {
                boolean isControlQty = (Boolean)newValue;
                if (isControlQty) {
                    String productType = (String)model.getValue("producttype", rowIndex);
                    if (KitSalesHelper.isKitSale(this.getPageCache(), model.getDataEntityType().getName()) && ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                        DynamicObject parentEntry = this.getParentEntry(rowIndex);
                        if (parentEntry != null) {
                            model.setValue("deliverrateup", parentEntry.getBigDecimal("deliverrateup"), rowIndex);
                            model.setValue("deliverratedown", parentEntry.getBigDecimal("deliverratedown"), rowIndex);
                        }
                    } else {
                        DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
                        if (material != null) {
                            BigDecimal deliverRateUp = material.getBigDecimal("dlivrateceiling");
                            BigDecimal deliverRateDown = material.getBigDecimal("dlivratefloor");
                            model.setValue("deliverrateup", deliverRateUp, rowIndex);
                            model.setValue("deliverratedown", deliverRateDown, rowIndex);
                        } else {
                            model.setValue("deliverrateup", ZERO, rowIndex);
                            model.setValue("deliverratedown", ZERO, rowIndex);
                        }
                    }
                } else {
                    model.setValue("deliverrateup", ZERO, rowIndex);
                    model.setValue("deliverratedown", ZERO, rowIndex);
                }
            }
        }

    }

    /**
     * The receipt plan is planned either by rate or by amount. Planning by rate locks the amount
     * column of every row (-1) and unlocks the rate column, and the reverse applies otherwise. A
     * non-Boolean value changes nothing.
     */
    private void changeIsPayRate(Object newValue) {
        if (newValue instanceof Boolean) {
            boolean isPayRate = (Boolean)newValue;
            if (isPayRate) {
                this.getView().setEnable(Boolean.FALSE, -1, new String[]{"r_recadvanceamount"});
                this.getView().setEnable(Boolean.TRUE, -1, new String[]{"r_recadvancerate"});
            } else {
                this.getView().setEnable(Boolean.TRUE, -1, new String[]{"r_recadvanceamount"});
                this.getView().setEnable(Boolean.FALSE, -1, new String[]{"r_recadvancerate"});
            }
        }

    }

    /**
     * When the inputamount cache entry is not 1, only the inputamount field is disabled and prices
     * keep their state. Otherwise, while amounts are not entered directly, tax-inclusive bills
     * edit the price with tax and other bills the net price. With inputamount ticked, both price
     * columns are left alone.
     */
    private void changeIsTax() {
        boolean isTax = (Boolean)this.getModel().getValue("istax");
        if (!"1".equals(this.getPageCache().get("inputamount"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"inputamount"});
        } else {
            Boolean inputamount = (Boolean)this.getModel().getValue("inputamount");
            if (isTax && !inputamount) {
                this.getView().setEnable(Boolean.TRUE, -1, new String[]{"priceandtax"});
                this.getView().setEnable(Boolean.FALSE, -1, new String[]{"price"});
            } else if (!isTax && !inputamount) {
                this.getView().setEnable(Boolean.FALSE, -1, new String[]{"priceandtax"});
                this.getView().setEnable(Boolean.TRUE, -1, new String[]{"price"});
            }
        }

    }

    /**
     * A current row index of -1 means no material row is current.
     */
    private boolean isMatSelected() {
        int matRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        return matRowIndex >= 0;
    }

    /**
     * Clears a row's tax rate when the cached allowed list does not contain it. Nothing happens
     * without a new material, an existing tax rate, and a cache value longer than one character.
     */
    private void changeMaterial(Object newValue, int rowIndex) {
        if (newValue != null && this.getModel().getValue("taxrateid", rowIndex) != null) {
            DynamicObject taxrate = (DynamicObject)this.getModel().getValue("taxrateid", rowIndex);
            String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
            if (kd.bos.util.StringUtils.isNotEmpty(taxrate_filter) && taxrate_filter.length() > 1) {
                // cached value is a bracketed list of tax rate ids joined by "_"
                taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                // For example, a cached value of [11_22] becomes 11_22 and splits into 11 and 22,
                // so a tax rate with id 33 is then cleared.
                String[] taxrateIds = taxrate_filter.split("_");
                if (taxrateIds.length > 0 && !Arrays.asList(taxrateIds).contains(taxrate.getPkValue().toString())) {
                    // The clearing runs between beginInit and endInit, and the two fields are then
                    // redrawn by hand with updateView.
                    this.getModel().beginInit();
                    this.getModel().setValue("taxrateid", null, rowIndex);
                    this.getModel().setValue("taxrate", null, rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("taxrateid", rowIndex);
                    this.getView().updateView("taxrate", rowIndex);
                }
            }
        }

    }

    /**
     * Computes tolerance bounds for a row in both the entry unit and the base unit from the two
     * rates; without both units, the four bounds are cleared.
     */
    private void deliverUpAndDownCalc(int row) {
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", row);
        BigDecimal baseQty = (BigDecimal)this.getModel().getValue("baseqty", row);
        DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", row);
        DynamicObject unit = (DynamicObject)this.getModel().getValue("unit", row);
        if (unit != null && baseUnit != null) {
            int precision = unit.getInt("precision");
            int precisionaccount = BillTplHelper.getRoundMode(unit);
            int basePrecision = baseUnit.getInt("precision");
            int basePrecisionaccount = BillTplHelper.getRoundMode(baseUnit);
            BigDecimal deliverrateup = (BigDecimal)this.getModel().getValue("deliverrateup", row);
            BigDecimal deliverratedown = (BigDecimal)this.getModel().getValue("deliverratedown", row);
            // Each bound is qty times (100 plus or minus the rate) divided by 100, rounded to the
            // unit's precision with its rounding mode. For example, qty 200 with rateup 5 and
            // ratedown 10 gives 210 and 180; base quantities use the base unit's precision.
            BigDecimal deliverqtyup = qty.multiply(HUNDRED.add(deliverrateup)).divide(HUNDRED, precision, precisionaccount);
            BigDecimal deliverbaseqtyup = baseQty.multiply(HUNDRED.add(deliverrateup)).divide(HUNDRED, basePrecision, basePrecisionaccount);
            BigDecimal deliverqtydown = qty.multiply(HUNDRED.subtract(deliverratedown)).divide(HUNDRED, precision, precisionaccount);
            BigDecimal deliverbaseqtydown = baseQty.multiply(HUNDRED.subtract(deliverratedown)).divide(HUNDRED, basePrecision, basePrecisionaccount);
            this.getModel().setValue("deliverqtyup", deliverqtyup, row);
            this.getModel().setValue("deliverbaseqtyup", deliverbaseqtyup, row);
            this.getModel().setValue("deliverqtydown", deliverqtydown, row);
            this.getModel().setValue("deliverbaseqtydown", deliverbaseqtydown, row);
        } else {
            this.getModel().setValue("deliverqtyup", null, row);
            this.getModel().setValue("deliverbaseqtyup", null, row);
            this.getModel().setValue("deliverqtydown", null, row);
            this.getModel().setValue("deliverbaseqtydown", null, row);
        }
    }

    /**
     * Derives the minimum order quantity in base units from the material's minimum in its sales
     * unit. A missing material, base unit or sales unit, or a zero or null minimum, gives 0.
     */
    private void calcMinOrderBaseQty(int row) {
        BigDecimal minOrderBaseQty = BigDecimal.ZERO;
        DynamicObject material = (DynamicObject)this.getModel().getValue("material", row);
        if (material != null) {
            BigDecimal minOrderQty = material.getBigDecimal("minorderqty");
            DynamicObject salesUnit = material.getDynamicObject("salesunit");
            DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", row);
            if (baseUnit != null && salesUnit != null && minOrderQty != null && BigDecimal.ZERO.compareTo(minOrderQty) != 0) {
                minOrderBaseQty = BillTplHelper.getDesQtyConv(material.getDynamicObject("masterid"), salesUnit, minOrderQty, baseUnit);
            }
        }

        this.getModel().setValue("minorderbaseqty", minOrderBaseQty, row);
    }

    /**
     * Redraws the material grid. A null selection or more than ten rows redraws all of it;
     * otherwise only the quote refresh fields of each selected row are redrawn, and nothing is
     * redrawn when no such fields are configured.
     */
    private void doRefresh(int[] selectRows) {
        boolean batchRefresh = false;
        if (selectRows == null) {
            this.getView().updateView("billentry");
        } else {
            if (selectRows.length > BigDecimal.TEN.intValue()) {
                batchRefresh = true;
            }

            if (batchRefresh) {
                this.getView().updateView("billentry");
            } else {
                String[] propNames = BillTplHelper.getEntryRefreshFields("quote");
                if (propNames == null) {
                    return;
                }

                for(int i = 0; i < selectRows.length; ++i) {
                    for (String prop : propNames) {
                        this.getView().updateView(prop, selectRows[i]);
                    }
                }
            }
        }

    }

    private void doRefreshHeadAmount() {
        this.getView().updateView("totalallamount");
        this.getView().updateView("totaltaxamount");
        this.getView().updateView("totalamount");
        this.getView().updateView("curtotalallamount");
        this.getView().updateView("curtotaltaxamount");
        this.getView().updateView("curtotalamount");
    }

    /**
     * Maps the seq number of each selected material row that already has delivery plans to its
     * material name. Rows without plans are absent, so an empty map means none have plans. Keys
     * are seq values, not grid indexes.
     */
    public static Map<Integer, String> getDeliverEntry(DynamicObject dataEntity, int[] selectRows) {
        Map<Integer, String> map = new HashMap<>();

        for(int i = 0; i < selectRows.length; ++i) {
            DynamicObject parent = dataEntity.getDynamicObjectCollection("billentry").get(selectRows[i]);
            DynamicObjectCollection deliverEntry = parent.getDynamicObjectCollection("orderdeliverentry");
            String materialName = parent.getString("materialname");
            int rowInt = parent.getInt("seq");
            if (deliverEntry.size() > 0) {
                map.put(rowInt, materialName);
            }
        }

        return map;
    }

    /**
     * Rebuilds the delivery plan of each selected material row as one plan row carrying that row's
     * full quantity, unit and delivery date. Plain bills discard existing plans; change bills drop
     * rows added in this change and mark the rest cancelled, so those rows stay on the bill.
     */
    private void generateDeliverPlan() {
        int[] selectRows = ((EntryGrid)this.getControl("billentry")).getSelectRows();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String entityName = this.getModel().getDataEntityType().getName();

        for(int i = 0; i < selectRows.length; ++i) {
            DynamicObject parent = dataEntity.getDynamicObjectCollection("billentry").get(selectRows[i]);
            DynamicObject unit = parent.getDynamicObject("unit");
            BigDecimal qty = parent.getBigDecimal("qty");
            Date deliverydate = parent.getDate("deliverydate");
            DynamicObjectCollection deliver = parent.getDynamicObjectCollection("orderdeliverentry");
            if (deliver != null) {
                if (!"sm_xsalorder".equals(entityName) && !"sm_xssalorder".equals(entityName)) {
                    deliver.clear();
                } else {
                    // change bills: drop rows added in this change and mark existing rows as cancelled
                    Iterator<DynamicObject> it = deliver.iterator();

                    while(it.hasNext()) {
                        DynamicObject deliverEntry = it.next();
                        if (ChangeTypeEnum.ADDNEW.getValue().equals(deliverEntry.getString("delentrychangetype"))) {
                            it.remove();
                        } else {
                            deliverEntry.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                        }
                    }
                }

                // For example, a row with qty 100 and two old plans of 40 and 60 ends up with one
                // new plan row of 100, plus the two cancelled rows on a change bill.
                DynamicObject deliverEntry = deliver.addNew();
                deliverEntry.set("seq", 1);
                deliverEntry.set("d_planunit", unit);
                deliverEntry.set("d_planqty", qty);
                deliverEntry.set("d_plandate", deliverydate);
                deliverEntry.set("d_plandeliverydate", deliverydate);
                // The plan row's change type is UPDATE on the sales order and ADDNEW on change
                // bills; other entities leave it unset.
                if ("sm_salorder".equals(this.getModel().getDataEntityType().getName())) {
                    deliverEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                }

                if ("sm_xsalorder".equals(entityName) || "sm_xssalorder".equals(entityName)) {
                    deliverEntry.set("delentrychangetype", ChangeTypeEnum.ADDNEW.getValue());
                }
            }
        }

        this.getView().updateView("orderdeliverentry");
    }

    /**
     * Writes the new unit by index into the plan entry the model currently holds, then redraws the
     * plan grid.
     */
    private void changeDeliverUnit(DynamicObject dataEntity) {
        DynamicObjectCollection salOrderEntryDeliver = (DynamicObjectCollection)dataEntity.get("orderdeliverentry");
        if (salOrderEntryDeliver != null) {
            for(int i = 0; i < salOrderEntryDeliver.size(); ++i) {
                this.getModel().setValue("d_planunit", dataEntity.getDynamicObject("unit"), i);
            }

            this.getView().updateView("orderdeliverentry");
        }

    }

    /**
     * Rounds each planned quantity to the new unit's precision using that unit's rounding mode;
     * for example, 3.456 at precision 2 becomes 3.46 under half-up. Quantities are not converted
     * between units.
     */
    private void changeDeliverQty(DynamicObject dataEntity) {
        DynamicObjectCollection salOrderEntryDeliver = (DynamicObjectCollection)dataEntity.get("orderdeliverentry");
        if (salOrderEntryDeliver != null) {
            for(int i = 0; i < salOrderEntryDeliver.size(); ++i) {
                DynamicObject entryInfo = salOrderEntryDeliver.get(i);
                BigDecimal qty = entryInfo.getBigDecimal("d_planqty");
                DynamicObject unit = dataEntity.getDynamicObject("unit");
                if (unit != null) {
                    int precision = unit.getInt("precision");
                    int precisionaccount = BillTplHelper.getRoundMode(unit);
                    qty = qty.setScale(precision, precisionaccount);
                    this.getModel().setValue("d_planqty", qty, i);
                }
            }
        }

    }

    /**
     * Completes bills after import or API creation. Appending rows through the appendentryrows URL
     * skips all of it. Imports get billcretype 1, kit syncing and row defaults written straight
     * onto the data objects, then a receipt plan recalculation; API bills are completed by
     * SalOrderBillHelper.
     */
    public void afterImportData(ImportDataEventArgs e) {
        long start = System.currentTimeMillis();
        try (TraceSpan span = Tracer.create("SalesOrderPlugin", "afterImportData")) {
            String url = RequestContext.get().getClientUrl();
            if (url != null && url.contains("appendentryrows")) {
                return;
            }

            String billcretype = this.getPageCache().get("billcretype");
            IDataModel model = this.getModel();
            DynamicObject bill = model.getDataEntity(true);
            if (BillImportHelper.isImport(billcretype)) {
                model.setValue("billcretype", "1");
                DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue("billentry");
                // isKitTransfer and currentParentInfo carry the most recent kit parent across
                // iterations, so a child is matched only when it follows its parent in row order
                // and shares its kitpid.
                boolean isKitTransfer = false;
                DynamicObject currentParentInfo = null;
                boolean isKitSales = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());
                DynamicObject billType = (DynamicObject)model.getValue("billtype");

                for(int i = 0; i < billentrys.size(); ++i) {
                    DynamicObject billentry = billentrys.get(i);
                    if (isKitSales) {
                        boolean hasKitProduct = false;
                        String productType = billentry.getString("producttype");
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            String transferModel = billentry.getString("kittransfermodel");
                            isKitTransfer = KitTransferModelEnum.KIT.getValue().equals(transferModel);

                            currentParentInfo = billentry;
                            hasKitProduct = true;
                        } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                            // children inherit the synchronised fields of the kit parent they belong to
                            if (isKitTransfer && currentParentInfo != null && currentParentInfo.getLong("kitpid") == billentry.getLong("kitpid")) {
                                // The suite field set is copied only when the current parent has the
                                // KIT transfer model. The general parent field set below is copied
                                // for every matched child.
                                for (String field : BizKitConst.getSycKitParentFields_suite()) {
                                    billentry.set(field, currentParentInfo.get(field));
                                }
                            }

                            if (currentParentInfo != null && currentParentInfo.getLong("kitpid") == billentry.getLong("kitpid")) {
                                for (String field : BizKitConst.getSycKitParentFields()) {
                                    billentry.set(field, currentParentInfo.get(field));
                                }
                            }

                            hasKitProduct = true;
                        }

                        // Kit rows on a bill type that BizKitConst lists as unsupported cancel the
                        // import with a message on that row, and continue skips that row's
                        // remaining defaults.
                        if (billType != null && hasKitProduct && BizKitConst.getNotSupportBillType().contains(billType.getString("number"))) {
                            String msg = String.format(ResManager.loadKDString("业务类型为费用类销售、委托代销和VMI销售，产品类别仅限于标准产品，请重新尝试修改。", "SalesOrderPlugin_35", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            e.setCancelMessages(i, 0, Collections.singletonList(msg));
                            continue;
                        }

                        // Under kit sales, supplier-owned imported rows become organisation-owned
                        // rows with no owner.
                        if (OwnerTypeEnum.SUPPLIER.getValue().equals(billentry.get("ownertype"))) {
                            billentry.set("owner", null);
                            billentry.set("ownertype", OwnerTypeEnum.ORG.getValue());
                        }
                    }

                    // Builds today at 00:00:00.000 in the server's default time zone.
                    Calendar instance = Calendar.getInstance();
                    instance.set(Calendar.HOUR_OF_DAY, 0);
                    instance.set(Calendar.MINUTE, 0);
                    instance.set(Calendar.SECOND, 0);
                    instance.set(Calendar.MILLISECOND, 0);
                    Date time = instance.getTime();
                    Date deliverdate = (Date)billentry.get("deliverydate");
                    // A missing delivery date, or one equal to today's midnight, is replaced by
                    // the order date. The comparison matches only exactly midnight of today in
                    // the server time zone.
                    if (deliverdate == null || time.compareTo(deliverdate) == 0) {
                        Date bizdate = (Date)model.getValue("bizdate");
                        billentry.set("deliverydate", bizdate);
                    }

                    billentry.getDynamicObject("owner");
                    DynamicObject unit = billentry.getDynamicObject("unit");
                    BigDecimal qty = billentry.getBigDecimal("qty");
                    BigDecimal baseQty = billentry.getBigDecimal("baseqty");
                    Boolean isControlQty = (Boolean)billentry.get("iscontrolqty");
                    DynamicObject baseUnit = billentry.getDynamicObject("baseunit");
                    // With quantity control and both units present, bounds are computed from the
                    // imported rates; if either rate is null, the row keeps what was imported.
                    // Without quantity control, both rates become 0 and every bound equals the
                    // quantity.
                    if (isControlQty && unit != null && baseUnit != null) {
                        BigDecimal deliverRateUp = billentry.getBigDecimal("deliverrateup");
                        BigDecimal deliverRateDown = billentry.getBigDecimal("deliverratedown");
                        if (deliverRateUp != null && deliverRateDown != null) {
                            int precision = unit.getInt("precision");
                            int baseprecision = baseUnit.getInt("precision");
                            // Each rate is a percentage divided by 100 at scale 10, with rounding
                            // mode HALF_UP. The result is then rounded to the unit's
                            // precision. Example: qty 200 with rateup 5 and ratedown 10 gives
                            // bounds of 210 and 180.
                            BigDecimal deliverQtyUp = qty.multiply(ONE.add(deliverRateUp.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(precision, BillTplHelper.getRoundMode(unit));
                            BigDecimal deliverQtyDown = qty.multiply(ONE.subtract(deliverRateDown.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(precision, BillTplHelper.getRoundMode(unit));
                            BigDecimal deliverBaseQtyUp = baseQty.multiply(ONE.add(deliverRateUp.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(baseprecision, BillTplHelper.getRoundMode(baseUnit));
                            BigDecimal deliverBaseQtyDown = baseQty.multiply(ONE.subtract(deliverRateDown.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(baseprecision, BillTplHelper.getRoundMode(baseUnit));
                            billentry.set("iscontrolqty", Boolean.TRUE);
                            billentry.set("deliverrateup", deliverRateUp);
                            billentry.set("deliverratedown", deliverRateDown);
                            billentry.set("deliverqtyup", deliverQtyUp);
                            billentry.set("deliverqtydown", deliverQtyDown);
                            billentry.set("deliverbaseqtyup", deliverBaseQtyUp);
                            billentry.set("deliverbaseqtydown", deliverBaseQtyDown);
                        }
                    } else {
                        billentry.set("deliverrateup", ZERO);
                        billentry.set("deliverratedown", ZERO);
                        billentry.set("deliverqtyup", qty);
                        billentry.set("deliverqtydown", qty);
                        billentry.set("deliverbaseqtyup", baseQty);
                        billentry.set("deliverbaseqtydown", baseQty);
                    }

                    // Day counts are zeroed on rows without day control.
                    Boolean isControlDay = (Boolean)billentry.get("iscontrolday");
                    if (!isControlDay) {
                        billentry.set("deliveradvdays", ZERO);
                        billentry.set("deliverdelaydays", ZERO);
                    }

                    BigDecimal minOrderBaseQty = BigDecimal.ZERO;
                    DynamicObject masterMat = billentry.getDynamicObject("material.masterid");
                    BigDecimal minOrderQty = billentry.getBigDecimal("material.minorderqty");
                    DynamicObject salesUnit = billentry.getDynamicObject("material.salesunit");
                    // The minimum order base quantity is the material's minimum times the
                    // sales-to-base conversion factor; for example, a minimum of 2 with factor 12
                    // gives 24.
                    if (masterMat != null && baseUnit != null && salesUnit != null && minOrderQty != null && BigDecimal.ZERO.compareTo(minOrderQty) != 0) {
                        BigDecimal muConv = MaterialHelper.getMUConv((Long)masterMat.getPkValue(), salesUnit, baseUnit, true);
                        minOrderBaseQty = minOrderQty.multiply(muConv);
                    }

                    billentry.set("minorderbaseqty", minOrderBaseQty);
                }

                long end1 = System.currentTimeMillis();
                log.info("setMaterialEntry time:" + (end1 - start));
                // Receipt plan amounts are recomputed from the receipt condition on the data
                // entity, and receipt rows then get defaults using the first material row's
                // settlement organisation.
                SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(model.getDataEntity(true));
                long end2 = System.currentTimeMillis();
                log.info("calculateAmount time:" + (end2 - end1));
                Object billEntrySettleOrg = null;
                if (billentrys != null && billentrys.size() > 0) {
                    billEntrySettleOrg = billentrys.get(0).get("entrysettleorg");
                }

                setDefaultRecPlanEntry(this.getModel().getDataEntity(true), billEntrySettleOrg);
            } else if (BillImportHelper.isApi(billcretype)) {
                SalOrderBillHelper.completeBillInfo(Collections.singletonList(bill));
            }
        }

    }

    /**
     * Prepares imported receipt plan rows: each is marked UPDATE and gets a missing settlement
     * organisation from the first material row. When only the advance amount was given, the
     * unremaining amount is derived as advance minus remaining; for example, 500 advance with 120
     * remaining gives 380.
     */
    private static void setDefaultRecPlanEntry(DynamicObject bill, Object billEntrySettleOrg) {
        if (bill != null) {
            DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("recplanentry");

            for (DynamicObject entry : payEntrys) {
                if (entry != null) {
                    entry.set("recentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                    DynamicObject entrySettleOrg = entry.getDynamicObject("r_recsettleorg");
                    if (entrySettleOrg == null && billEntrySettleOrg != null) {
                        entry.set("r_recsettleorg", billEntrySettleOrg);
                    }

                    BigDecimal unRemainAmount = entry.getBigDecimal("r_unremainamount");
                    BigDecimal recAmount = entry.getBigDecimal("r_recadvanceamount");
                    if (BigDecimalUtil.isBlank(unRemainAmount) && BigDecimalUtil.isNotBlank(recAmount)) {
                        BigDecimal remainAmount = entry.getBigDecimal("r_remainamount");
                        unRemainAmount = recAmount.subtract(remainAmount);
                        entry.set("r_unremainamount", unRemainAmount);
                    }
                }
            }

        }
    }

    /**
     * Locks the customer when the first material row comes from a quotation and unlocks it
     * otherwise; an empty grid leaves the lock as it is.
     */
    private void quotaDrawChangeCus() {
        DynamicObjectCollection billentry = this.getModel().getEntryEntity("billentry");
        if (billentry != null && billentry.size() != 0) {
            String srcbillentity = (String)billentry.get(0).get("srcbillentity");
            if (srcbillentity.equals("sm_quotationbill")) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"customer"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"customer"});
            }
        }

    }

    /**
     * Rejects imported bills with pay mode CASH for two bill type numbers, cancelling the import
     * and stopping afterImportData for them. The first check matches case-sensitively, the second
     * ignores case. Row appends and non-import creation skip the checks.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        long start = System.currentTimeMillis();
        try (TraceSpan span = Tracer.create("SalesOrderPlugin", "beforeImportData")) {
            String url = RequestContext.get().getClientUrl();
            if (url != null && url.contains("appendentryrows")) {
                return;
            }

            String billcretype = this.getPageCache().get("billcretype");
            if (!BillImportHelper.isImport(billcretype)) {
                return;
            }

            // format4ImportAndApi turns the imported bill type value into a map; without one, the
            // checks are skipped.
            Map<?, ?> billtypeMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("billtype"));
            if (billtypeMap == null) {
                return;
            }

            String billType = (String)billtypeMap.get("number");
            String payMode = (String)e.getSourceData().get("paymode");
            if (payMode != null && billType != null) {
                if (billType.equals("sm_SalesOrder_SERV_BT_S") && payMode.equals("CASH")) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("服务类销售订单的付款方式应为赊销。", "SalesOrderPlugin_12", "scmc-sm-formplugin", new Object[0]));
                    e.setFireAfterImportData(false);
                }

                if (billType.equalsIgnoreCase("sm_SalesOrder_Agency_BT_S") && payMode.equals("CASH")) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, ResManager.loadKDString("委托代销订单的付款方式应为赊销。", "SalesOrderPlugin_19", "scmc-sm-formplugin", new Object[0]));
                    e.setFireAfterImportData(false);
                }
            }
        }

        long end2 = System.currentTimeMillis();
        log.info("saleorder beforeImportData time:" + (end2 - start));
    }

    /**
     * On the sm_xssalorder change bill, every receipt plan row marked cancel has all its columns
     * locked; other entities are untouched.
     */
    private void setRecChangeLineEnable() {
        String entityId = this.getView().getEntityId();
        if (entityId != null && "sm_xssalorder".equals(entityId)) {
            IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
            String[] allEntryProperties = MetaDataHelper.getAllPropertyName4Entry(dt, "recplanentry");
            int entryRowCount = this.getModel().getEntryRowCount("recplanentry");

            for(int i = 0; i < entryRowCount; ++i) {
                if (this.getModel().getValue("recentrychangetype", i) != null && ChangeTypeEnum.CANCEL.getValue().equals(this.getModel().getValue("recentrychangetype", i))) {
                    this.getView().setEnable(Boolean.FALSE, i, allEntryProperties);
                }
            }
        }

    }

    /**
     * Owner type is editable only when the business type is absent or numbered 210; any other
     * business type locks it on all rows.
     */
    private void setOwnerTypeEnable() {
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        if (bizType != null && !"210".equals(bizType.getString("number"))) {
            this.getView().setEnable(Boolean.FALSE, -1, new String[]{"ownertype"});
        } else {
            this.getView().setEnable(Boolean.TRUE, -1, new String[]{"ownertype"});
        }

    }

    /**
     * Sets owner type on every material row: supplier when the business type's domain is 6,
     * organisation otherwise, including when there is no business type.
     */
    private void setOwnerTypeDefault() {
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        int entryRowCount;
        int i;
        if (bizType != null && "6".equals(bizType.getString("domain"))) {
            entryRowCount = this.getModel().getEntryRowCount("billentry");

            for(i = 0; i < entryRowCount; ++i) {
                this.getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), i);
            }
        } else {
            entryRowCount = this.getModel().getEntryRowCount("billentry");

            for(i = 0; i < entryRowCount; ++i) {
                this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), i);
            }
        }

    }

    /**
     * Locks supply transfer off on rows whose line type forbids stock-out and, under kit sales, on
     * every kit parent and child. Rows that match neither are left as they are, and the grid is
     * then redrawn.
     */
    private void setSupplytransDefault() {
        int entryRowCount = this.getModel().getEntryRowCount("billentry");

        for(int i = 0; i < entryRowCount; ++i) {
            DynamicObject lineType = (DynamicObject)this.getModel().getValue("linetype", i);
            if (lineType != null && !lineType.getBoolean("storageout")) {
                this.setSupplytans(i);
            }

            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                String productType = (String)this.getModel().getValue("producttype", i);
                if (ProductTypeEnum.KITPARENT.getValue().equals(productType) || ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                    this.setSupplytans(i);
                }
            }
        }

        this.getView().updateView("billentry");
    }

    /**
     * Forces supply transfer off and locks its checkbox on one row. Only the ownertype,
     * producttype and linetype cases of propertyChanged unlock it again.
     */
    public void setSupplytans(int rowIndex) {
        this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
    }

    /**
     * Applies the setSupplytransDefault rule to the rows just added; it only locks rows and does
     * not unlock any.
     */
    private void setSupplytransDefaultAndEnable(List<Integer> rows) {
        if (rows != null && rows.size() != 0) {
            for (Integer rowIndex : rows) {
                DynamicObject lineType = (DynamicObject)this.getModel().getValue("linetype", rowIndex.intValue());
                if (lineType != null && !lineType.getBoolean("storageout")) {
                    this.setSupplytans(rowIndex);
                }

                if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                    String productType = (String)this.getModel().getValue("producttype", rowIndex.intValue());
                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType) || ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                        this.setSupplytans(rowIndex);
                    }
                }
            }

        }
    }

    /**
     * Applies the same rule to the rows the grid is binding.
     */
    private void setSupplytransDefaultEntry(List<RowDataEntity> rows) {
        if (rows != null && rows.size() != 0) {
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                DynamicObject lineType = (DynamicObject)this.getModel().getValue("linetype", rowIndex);
                if (lineType != null && !lineType.getBoolean("storageout")) {
                    this.setSupplytans(rowIndex);
                }

                if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                    String productType = (String)this.getModel().getValue("producttype", rowIndex);
                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType) || ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                        this.setSupplytans(rowIndex);
                    }
                }
            }

        }
    }

    /**
     * Copied bills carry over advance and remaining amounts, so the unremaining amount is
     * recomputed for each receipt row, with nulls counted as 0; for example, 800 advance with
     * nothing remaining gives 800.
     */
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObjectCollection recEntrys = this.getModel().getEntryEntity("recplanentry");
        if (recEntrys != null && !recEntrys.isEmpty()) {
            for (DynamicObject recEntry : recEntrys) {
                BigDecimal recAdvanceAmount = recEntry.getBigDecimal("r_recadvanceamount") == null ? BigDecimal.ZERO : recEntry.getBigDecimal("r_recadvanceamount");
                BigDecimal needRemainAmount = recEntry.getBigDecimal("r_remainamount") == null ? BigDecimal.ZERO : recEntry.getBigDecimal("r_remainamount");
                recEntry.set("r_unremainamount", recAdvanceAmount.subtract(needRemainAmount));
            }

        }
    }

    /**
     * Opens the historical price report for the selected rows' materials. When no material is
     * found, the tip distinguishes rows selected without material from no selection at all.
     */
    private void showHistoricalPriceRpt() {
        if (CollectionUtils.isEmpty(this.getSelectedMaterialIdList())) {
            EntryGrid entryGrid = this.getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("物料编码不能为空。", "SalesOrderPlugin_18", "scmc-sm-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料明细分录行。", "SalesOrderPlugin_2", "scmc-sm-formplugin", new Object[0]));
            }

        } else {
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("sal_historicalprice_new");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setQueryParam(this.createHistoricalPriceRptParams());
            this.getView().showForm(parameter);
        }
    }

    private ReportQueryParam createHistoricalPriceRptParams() {
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put("isFormBill", "1");
        FilterInfo filter = queryParam.getFilter();
        DynamicObject billData = this.getModel().getDataEntity();
        filter.addFilterItem("orgfield", this.getBaseDataPkValue("org"));
        Date date = billData.getDate("bizdate");
        if (date != null) {
            // one year back from the order date
            filter.addFilterItem("startdate", DateUtils.addDays(DateUtils.addYears(date, -1), 1));
            filter.addFilterItem("enddate", date);
        }

        filter.addFilterItem("biztypefield", this.getBaseDataPkValue("biztype"));
        filter.addFilterItem("customerfield", this.getBaseDataPkValue("customer"));
        filter.addFilterItem("deptfield", this.getBaseDataPkValue("dept"));
        filter.addFilterItem("operatorgroupfield", this.getBaseDataPkValue("operatorgroup"));
        filter.addFilterItem("operatorfield", this.getBaseDataPkValue("operator"));
        filter.addFilterItem("virtualfield", Boolean.TRUE);
        // The price source is this bill's entity object, loaded from cache by entity id.
        filter.addFilterItem("pricesourceentityfield", BusinessDataServiceHelper.loadSingleFromCache(this.getView().getEntityId(), "bos_entityobject"));
        filter.addFilterItem("materialfield", this.getSelectedMaterialIdList());
        return queryParam;
    }

    /**
     * Returns the master material ids of the selected rows, deduplicated by the set. Rows without
     * material are skipped, and a null selection gives an empty set.
     */
    private Set<Object> getSelectedMaterialIdList() {
        Set<Object> ids = new HashSet<>();
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null) {
            return ids;
        } else {
            for (int index : selectRows) {
                DynamicObject material = (DynamicObject)this.getModel().getValue("material", index);
                if (material != null) {
                    ids.add(material.getDynamicObject("masterid").getPkValue());
                }
            }

            return ids;
        }
    }

    private Object getBaseDataPkValue(String field) {
        DynamicObject obj = (DynamicObject)this.getModel().getValue(field);
        return obj != null ? obj.getPkValue() : null;
    }

    /**
     * Opens the product configuration form for the focused row in a 1000 by 780 modal. It passes
     * the delivery organisation and master material ids as strings (empty when missing), the order
     * and delivery dates, the current configured code id (0 when none) and issale 2; the result
     * comes back through closedCallBack.
     */
    private void showProductConfigForm() {
        AbstractGrid billentry = this.getControl("billentry");
        int focusEntryRow = billentry.getEntryState().getFocusRow();
        if (focusEntryRow != -1) {
            IDataModel model = this.getModel();
            FormShowParameter param = new FormShowParameter();
            param.setFormId("pdm_productconfig");
            param.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss style = new StyleCss();
            style.setWidth("1000");
            style.setHeight("780");
            param.getOpenStyle().setInlineStyleCss(style);
            Map<String, Object> customParams = new HashMap<>();
            DynamicObject materialsalinfo = (DynamicObject)model.getValue("material", focusEntryRow);
            DynamicObject material = materialsalinfo != null ? materialsalinfo.getDynamicObject("masterid") : null;
            String materialid = material == null ? "" : String.valueOf(material.getPkValue());
            DynamicObject deliveryOrg = (DynamicObject)model.getValue("e_stockorg", focusEntryRow);
            String orgid = deliveryOrg == null ? "" : String.valueOf(deliveryOrg.getPkValue());
            Object datetime = model.getValue("bizdate");
            Object deliverydatetime = model.getValue("deliverydate", focusEntryRow);
            DynamicObject configuredcode = (DynamicObject)model.getValue("configuredcode", focusEntryRow);
            long configcodeid = configuredcode == null ? 0L : (Long)configuredcode.getPkValue();
            customParams.put("org", orgid);
            customParams.put("material", materialid);
            customParams.put("datetime", datetime);
            customParams.put("deliverdatetime", deliverydatetime);
            customParams.put("configcode", configcodeid);
            customParams.put("issale", "2");
            param.setCustomParams(customParams);
            param.setCloseCallBack(new CloseCallBack(this, SELCONFIG));
            this.getView().showForm(param);
        }
    }

    /**
     * Writes the configured code returned by the configuration form onto the row focused when the
     * form closes.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (e.getReturnData() != null && SELCONFIG.equals(actionId)) {
            HashMap<String, Long> returnData = (HashMap)e.getReturnData();
            Long configCode = returnData.get("configCodeBack");
            AbstractGrid billentry = this.getControl("billentry");
            int focusEntryRow = billentry.getEntryState().getFocusRow();
            this.getModel().setValue("configuredcode", configCode, focusEntryRow);
        }

    }

    /**
     * Applies the kit enable rules to each bound row, with the transfer model read from the row
     * itself.
     */
    private void setKitColumnEnables(List<RowDataEntity> rows) {
        if (rows != null && rows.size() != 0) {
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                this.setKitDeliverColumnEnable(rowIndex, null);
            }

        }
    }

    private void setOneKitColumnEnable(int rowIndex) {
        this.setKitDeliverColumnEnable(rowIndex, null);
    }

    private void setKitColumnEnable(List<Integer> rows) {
        if (rows != null && rows.size() != 0) {
            for (Integer row : rows) {
                this.setKitDeliverColumnEnable(row, null);
            }

        }
    }

    private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel) {
        if (childEntryList != null && childEntryList.size() != 0) {
            for (Integer childEntryIndex : childEntryList) {
                this.setKitDeliverColumnEnable(childEntryIndex, transferModel);
            }

        }
    }

    /**
     * Copies one column from the kit parent to each child; an empty child list copies nothing.
     */
    private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column) {
        if (childIndexList != null && childIndexList.size() != 0) {
            DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);

            for (Integer childIndex : childIndexList) {
                this.getModel().setValue(column, parentEntry.get(column), childIndex);
            }

        }
    }

    /**
     * Sets per-row enable states for a kit child row: material and quantities depend on the
     * parent's kit structure control, delivery columns depend on the transfer model, and the
     * tolerance and supply columns are locked. Rows that are not kit children are unaffected.
     * Nothing is done on the sm_xsalorder entity or while the expand-kit cache flag is set.
     */
    private void setKitDeliverColumnEnable(int rowIndex, String transfermodel) {
        String productType = (String)this.getModel().getValue("producttype", rowIndex);
        String entityId = this.getView().getEntityId();
        if ("sm_xsalorder".equals(entityId)) {
            return;
        }

        if (!StringUtils.isEmpty(this.getPageCache().get(EXPANDKITPARENTROW))) {
            return;
        }

        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            DynamicObject parentRow = this.getParentEntry(rowIndex);
            if (parentRow != null) {
                DynamicObject kitBom = parentRow.getDynamicObject("bom");
                DynamicObject material = parentRow.getDynamicObject("material");
                // a non-adjustable kit structure locks the child's material and quantities
                if (kitBom != null && material != null && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"qty"});
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"auxqty"});
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"unit"});
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"material"});
                } else if ("sm_xsalorder".equals(entityId)) {
                    String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
                    if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                        DynamicObject auxUnit = (DynamicObject)this.getModel().getValue("auxunit", rowIndex);
                        if (auxUnit != null) {
                            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                        }
                    }
                } else if ("sm_xssalorder".equals(entityId)) {
                    IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
                    String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
                    Set<String> unEnableColumns = new HashSet<>(8);
                    if (unEnableProperty != null && unEnableProperty.length > 0) {
                        unEnableColumns.addAll(Arrays.asList(unEnableProperty));
                    }

                    String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
                    // Aux quantity opens when the row is not cancelled and the change model does
                    // not lock auxunit, or when the row was added in this change; in either case
                    // only if an aux unit exists.
                    if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType) && !unEnableColumns.contains("auxunit") || ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                        DynamicObject auxUnit = (DynamicObject)this.getModel().getValue("auxunit", rowIndex);
                        if (auxUnit != null) {
                            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                        }
                    }
                } else {
                    DynamicObject auxUnit = (DynamicObject)this.getModel().getValue("auxunit", rowIndex);
                    if (auxUnit != null) {
                        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                    }
                }
            }
        }

        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            if (transfermodel == null) {
                transfermodel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
            }

            // The KIT transfer model locks the delivery columns so children keep the parent's
            // values, and NONKIT unlocks them. On the sm_xssalorder change bill, NONKIT is applied
            // column by column: cancelled rows stay locked, and columns locked by the change model
            // stay locked except on added rows.
            if (KitTransferModelEnum.KIT.getValue().equals(transfermodel)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, deliverColumns);
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) {
                if ("sm_xssalorder".equals(entityId)) {
                    IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
                    String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
                    Set<String> unEnableColumns = new HashSet<>(8);
                    if (unEnableProperty != null && unEnableProperty.length > 0) {
                        unEnableColumns.addAll(Arrays.asList(unEnableProperty));
                    }

                    String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);

                    for (String column : deliverColumns) {
                        if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{column});
                        } else if (unEnableColumns.contains(column) && !ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{column});
                        } else {
                            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{column});
                        }
                    }
                } else if ("sm_xsalorder".equals(entityId)) {
                    String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);

                    for (String column : deliverColumns) {
                        if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{column});
                        }
                    }
                } else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, deliverColumns);
                }
            }

            // Whatever the transfer model, children have quantity control, rates, supply transfer,
            // purchasing organisation and supplier locked; these values come from the parent.
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"iscontrolqty", "deliverratedown", "deliverrateup", "supplytrans", "purorg", "supplier"});
        }

    }

    /**
     * Defaults each child from its own parent, found by kitpid and cached so that several children
     * of one parent need only one search. Rows that are not kit children, and children without a
     * parent row, are skipped.
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList) {
        if (childIndexList != null && childIndexList.size() != 0) {
            Map<Long, DynamicObject> parentMap = new HashMap<>();

            for (Integer childIndex : childIndexList) {
                int childRowIndex = childIndex;
                String productType = (String)this.getModel().getValue("producttype", childRowIndex);
                if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                    Long pID = (Long)this.getModel().getValue("kitpid", childRowIndex);
                    DynamicObject parentEntry = parentMap.get(pID);
                    if (parentEntry == null) {
                        parentEntry = this.getParentEntry(childRowIndex);
                        parentMap.put(pID, parentEntry);
                    }

                    if (parentEntry != null) {
                        this.setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
                    }
                }
            }

        }
    }

    /**
     * Defaults every listed child from one given parent row.
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {
        if (childIndexList != null && childIndexList.size() != 0) {
            DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);

            for (Integer childIndex : childIndexList) {
                this.setKitDeliverOneColumnDefault(childIndex, parentEntry);
            }

        }
    }

    /**
     * Copies fourteen delivery, supply and owner values from the parent. purorg is written before
     * supplier and owner last, after e_stockorg and ownertype, because propertyChanged clears the
     * supplier on a purorg change and resets the owner on e_stockorg and ownertype changes.
     */
    private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
        this.getModel().setValue("entrysettleorg", parentEntry.get("entrysettleorg"), childRowIndex.intValue());
        this.getModel().setValue("e_stockorg", parentEntry.get("e_stockorg"), childRowIndex.intValue());
        this.getModel().setValue("deliverydate", parentEntry.get("deliverydate"), childRowIndex.intValue());
        this.getModel().setValue("iscontrolday", parentEntry.get("iscontrolday"), childRowIndex.intValue());
        this.getModel().setValue("deliveradvdays", parentEntry.get("deliveradvdays"), childRowIndex.intValue());
        this.getModel().setValue("deliverdelaydays", parentEntry.get("deliverdelaydays"), childRowIndex.intValue());
        this.getModel().setValue("iscontrolqty", parentEntry.get("iscontrolqty"), childRowIndex.intValue());
        this.getModel().setValue("deliverratedown", parentEntry.get("deliverratedown"), childRowIndex.intValue());
        this.getModel().setValue("deliverrateup", parentEntry.get("deliverrateup"), childRowIndex.intValue());
        this.getModel().setValue("supplytrans", parentEntry.get("supplytrans"), childRowIndex.intValue());
        this.getModel().setValue("purorg", parentEntry.get("purorg"), childRowIndex.intValue());
        this.getModel().setValue("supplier", parentEntry.get("supplier"), childRowIndex.intValue());
        this.getModel().setValue("ownertype", parentEntry.get("ownertype"), childRowIndex.intValue());
        this.getModel().setValue("owner", parentEntry.get("owner"), childRowIndex.intValue());
    }

    /**
     * Finds the kit parent row that shares the child's kitpid by scanning the material rows;
     * returns the first match, or null when there is none.
     */
    private DynamicObject getParentEntry(int childRowIndex) {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        Long pID = (Long)this.getModel().getValue("kitpid", childRowIndex);
        DynamicObject parentEntry = null;

        for (DynamicObject entry : entrys) {
            Long entryPid = entry.getLong("kitpid");
            String productType = entry.getString("producttype");
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue() == pID.longValue()) {
                parentEntry = entry;
                break;
            }
        }

        return parentEntry;
    }

    /**
     * Returns the indexes of all kit child rows that share the parent's kitpid, in grid order; the
     * list is empty when there are none.
     */
    private List<Integer> getAllChildEntry(int parentRowIndex) {
        DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
        Long parentPid = parentEntry.getLong("kitpid");
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("billentry");

        for(int i = 0; i < rowCount; ++i) {
            Long pID = (Long)this.getModel().getValue("kitpid", i);
            String productType = (String)this.getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
                childEntryList.add(i);
            }
        }

        return childEntryList;
    }

    /**
     * Rescales the quantities of a kit parent's children when the kit structure is not adjustable
     * and a kit BOM is set. Children missing any input, or with a zero parent quantity, are left
     * unchanged.
     */
    private void calcChildRowQty(Integer parentRowIndex) {
        if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
            String productType = (String)this.getModel().getValue("producttype", parentRowIndex.intValue());
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                DynamicObject kitBom = (DynamicObject)this.getModel().getValue("bom", parentRowIndex.intValue());
                DynamicObject parentMaterial = (DynamicObject)this.getModel().getValue("material", parentRowIndex.intValue());
                if (kitBom != null && parentMaterial != null && KitStructCtlEnum.NONADJ.getValue().equals(parentMaterial.getString("kitstructctl"))) {
                    List<Integer> allChildIndexList = this.getAllChildEntry(parentRowIndex);

                    // child base qty = parent base qty * kit qty / parent qty, then converted to the child's unit
                    for (Integer childRowIndex : allChildIndexList) {
                        BigDecimal parentBaseQty = (BigDecimal)this.getModel().getValue("baseqty", parentRowIndex.intValue());
                        BigDecimal kitQty = (BigDecimal)this.getModel().getValue("kitqty", childRowIndex.intValue());
                        BigDecimal parentQty = (BigDecimal)this.getModel().getValue("parentqty", childRowIndex.intValue());
                        DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", childRowIndex.intValue());
                        DynamicObject material = (DynamicObject)this.getModel().getValue("material", childRowIndex.intValue());
                        DynamicObject unit = (DynamicObject)this.getModel().getValue("unit", childRowIndex.intValue());
                        if (parentBaseQty != null && parentBaseQty.compareTo(BigDecimal.ZERO) != 0 && parentQty != null && parentQty.compareTo(BigDecimal.ZERO) != 0 && kitQty != null && unit != null && baseUnit != null && material != null) {
                            DynamicObject masterMaterial = material.getDynamicObject("masterid");
                            int precision = KitSalesHelper.getUnitPrecision(baseUnit);
                            RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);
                            // For example, a parent base qty of 10 with child kitqty 3 and
                            // parentqty 2 gives 15 base units, rounded to the base unit's
                            // precision and then converted into the child's unit.
                            BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
                            BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
                            this.getModel().setValue("qty", qty, childRowIndex.intValue());
                        }
                    }
                }
            }

        }
    }
}
