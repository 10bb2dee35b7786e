/*
 * Drives a form for batch-adjusting the base prices of sales price lists. When the form is
 * created, it fills in a permitted sales org and that org's currency. Before each filter picker
 * opens, it requires an org and keeps customer/customer group and material/material group from
 * both being set. On a successful "execute" operation it counts matching sm_salepricelist rows and
 * asks for confirmation; the confirm callback then loads those price lists, hands them to
 * PriceAdjustHelper to generate adjustment bills, and logs the outcome. The page cache keys "org"
 * (previous org id) and "STOP" (suppresses propertyChanged) are shared between propertyChanged and
 * confirmCallBack.
 */
package kd.scmc.pms.formplugin.adjust;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustModelEnum;
import kd.scmc.pms.business.helper.CurrencyHelper;
import kd.scmc.pms.consts.SalesPriceAdjustConst;
import kd.scmc.pms.consts.SalesPriceAdjustEntryConst;
import kd.scmc.pms.utils.CommonUtils;
import kd.scmc.sm.business.helper.RowOPHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 销售价目表-基价批量调整表单插件
 */
public class SalePriceBatchAdjustPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * 查询字段集合
     */
    private static final String[] QFILTER_FIELDS = new String[] {"org", "pricelisttype", "group",
    "customerentryentity.customer", "customerentryentity.customergroup", "priceentryentity.material",
    "priceentryentity.materialgroup", "currency"};


    /**
     * Adds this plugin as the before-F7 listener on the five filter controls. Each control is
     * null-checked, so a control missing from the form is skipped rather than failing
     * registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bosMaterialEdit = this.getView().getControl("material");
        if (bosMaterialEdit != null) {
            bosMaterialEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit bosMaterialGroupEdit = this.getView().getControl("materialgroup");
        if (bosMaterialGroupEdit != null) {
            bosMaterialGroupEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit bosCustomerEdit = this.getView().getControl("customer");
        if (bosCustomerEdit != null) {
            bosCustomerEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit bosCustomerGroupEdit = this.getView().getControl("customergroup");
        if (bosCustomerGroupEdit != null) {
            bosCustomerGroupEdit.addBeforeF7SelectListener(this);
        }

        // Currency has no case of its own in beforeF7Select, so only the shared org-required check
        // applies to its picker.
        BasedataEdit currencyEdit = this.getView().getControl("currency");
        if (currencyEdit != null) {
            currencyEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 新建单据，给默认组织和默认币别
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The form id is used as the entity for the permission lookup, together with the sales org
        // view type.
        String formId = this.getView().getFormShowParameter().getFormId();
        Long orgid = this.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_SALE.getViewType());
        // When no permitted org exists, getHasPermissionOrg returns null and org stays empty, so
        // the null check below skips the currency default.
        this.getModel().setValue("org", orgid);
        // The org is read back from the model because it was set by id, and the currency lookup
        // needs the org's primary key.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            return;
        }

        // The org's currency is only filled in when no currency is already present.
        if (this.getModel().getValue("currency") == null) {
            DynamicObject currency = CurrencyHelper.getCurrency((Long)org.getPkValue());
            if (currency != null) {
                this.getModel().setValue("currency", currency.getPkValue());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject customer = (DynamicObject)this.getModel().getValue("customer");
        DynamicObject customerGroup = (DynamicObject)this.getModel().getValue("customergroup");
        DynamicObject material = (DynamicObject)this.getModel().getValue("material");
        DynamicObject materialGroup = (DynamicObject)this.getModel().getValue("materialgroup");
        // An org is required before any of the five pickers can open, currency included.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalePriceBatchAdjustPlugin_0",
                "scmc-sm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // Each pair is mutually exclusive. For example, if a customer group is filled and the user
        // opens the customer picker, a tip is shown and the picker is cancelled; the user must
        // first clear the group. Nothing is cleared automatically.
        switch (key) {
            case "customer":
                if (customerGroup != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("客户和客户分类不能同时维护值。",
                        "SalePriceBatchAdjustPlugin_1", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "customergroup":
                if (customer != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("客户和客户分类不能同时维护值。",
                        "SalePriceBatchAdjustPlugin_1", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "material":
                if (materialGroup != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("物料和物料分类不能同时维护值。",
                        "SalePriceBatchAdjustPlugin_2", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "materialgroup":
                if (material != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("物料和物料分类不能同时维护值。",
                        "SalePriceBatchAdjustPlugin_2", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 批量生成调价单界面 执行按钮事件
     * @param e 操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String keyName = e.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        // 批量生成调价单按钮
        if ("execute".equals(keyName) && e.getOperationResult().isSuccess()) {
            // 查询满足条件的基础价格表
            QFilter filter = PriceAdjustHelper.getQFilter(bill, QFILTER_FIELDS);
            // Only ids are selected, because this query is used just to count rows before the user
            // confirms. The price entry id is included in the selection.
            DynamicObjectCollection dynamicObjectCol =
                QueryServiceHelper.query("sm_salepricelist", "id,priceentryentity.id", new QFilter[] {filter});
            // The listener routes the user's answer to confirmCallBack under the id "execute". It
            // is only attached to the confirm box in the last branch.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("execute", this);
            // With zero rows, an OK-only box without a callback is shown, so no bills are
            // generated.
            if (dynamicObjectCol.size() == 0) {
                this.getView().showConfirm(String.format(
                    ResManager.loadKDString("未找到需要批量调整的数据。", "SalePriceBatchAdjustPlugin_8",
                        "scmc-sm-formplugin", new Object[0])),
                    MessageBoxOptions.OK);
            } else if (dynamicObjectCol.size() > 500000) {
                // Above 500000 rows the user must narrow the filters. For example, 500001 rows are
                // rejected here, while exactly 500000 rows go on to the confirmation.
                this.getView()
                    .showConfirm(String.format(
                        ResManager.loadKDString("查找到的数据量太大，请重新设置过滤条件，缩小范围后再进行查找。",
                            "SalePriceBatchAdjustPlugin_11", "scmc-sm-formplugin", new Object[0])),
                        MessageBoxOptions.OK);
                return;
            } else {
                // The row count fills %d. For example, 1200 rows produce a prompt for 1200 rows,
                // and only OK leads on to batchGenAdjustBill.
                this.getView().showConfirm(
                    String.format(ResManager.loadKDString("已找到%d行数据，点击“确定”将批量生成基价调整单。",
                        "SalePriceBatchAdjustPlugin_7", "scmc-sm-formplugin", new Object[0]), dynamicObjectCol.size()),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
    }

    /**
     * 属性值变化
     * @param e 交互事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // confirmCallBack sets STOP while it rewrites org, currency and the filters, so those
        // writes do not re-enter this handler and raise another org confirmation.
        if ("STOP".equals(this.getPageCache().get("STOP"))) {
            return;
        }
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read; the old and new values both come from that single
        // entry.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IFormView view = this.getView();
        if ("org".equals(propName)) {
            if (newValue != null) {
                DynamicObject oldOrg = (DynamicObject)oldValue;
                // On the first choice of an org there is no previous org to restore, so the
                // currency is defaulted directly without a prompt.
                if (oldOrg == null) {
                    DynamicObject org = (DynamicObject)newValue;
                    DynamicObject currency = CurrencyHelper.getCurrency((Long)org.getPkValue());
                    if (currency != null) {
                        this.getModel().setValue("currency", currency.getPkValue());
                    }
                    return;
                }
                // By this point the model already holds the new org. The old org's id is cached as
                // a string so that cancelling the prompt can put it back.
                this.getPageCache().put("org", String.valueOf(oldOrg.getPkValue()));
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("org", this);
                view.showConfirm(ResManager.loadKDString("组织变化，将清空过滤条件信息，是否确认？",
                    "SalePriceBatchAdjustPlugin_3", "scmc-sm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    confirmCallBackListener);
            } else {
                // Clearing the org also clears the four filter fields and the currency, without
                // asking.
                this.getModel().setValue("customer", null);
                this.getModel().setValue("customergroup", null);
                this.getModel().setValue("material", null);
                this.getModel().setValue("materialgroup", null);
                this.getModel().setValue("currency", null);
            }
        }
    }

    /**
     * 确认框回调事件
     *
     * @param evt 关闭窗口事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The callback id matches the id given to ConfirmCallBackListener in propertyChanged
        // ("org") or afterDoOperation ("execute").
        String key = evt.getCallBackId();

        switch (key) {
            case "org":
                // STOP is set before any setValue, so the writes below, including restoring the
                // old org, are ignored by propertyChanged.
                this.getPageCache().put("STOP", "STOP");
                if (evt.getResult() == MessageBoxResult.Yes) {
                    this.getModel().setValue("customer", null);
                    this.getModel().setValue("customergroup", null);
                    this.getModel().setValue("material", null);
                    this.getModel().setValue("materialgroup", null);
                    // This is the new org the user confirmed. The currency is reset to that org's
                    // currency only when one is found.
                    DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                    DynamicObject currency = CurrencyHelper.getCurrency((Long)org.getPkValue());
                    if (currency != null) {
                        this.getModel().setValue("currency", currency.getPkValue());
                    }
                } else {
                    String org = this.getPageCache().get("org");
                    // The old org is restored from the cached id string, which undoes the change
                    // without clearing the filters.
                    this.getModel().setValue("org", org);
                }

                // Putting null for STOP means the guard in propertyChanged no longer matches, so
                // later org changes prompt again.
                this.getPageCache().put("STOP", null);
                break;
            case "execute":
                if (evt.getResult() == MessageBoxResult.Yes) {
                    this.batchGenAdjustBill();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 批量生成调价单
     */
    private void batchGenAdjustBill() {
        // The filter is rebuilt from the current form values rather than reused from
        // afterDoOperation, so the loaded set reflects the data at the moment of confirmation.
        DynamicObject bill = this.getModel().getDataEntity(true);
        // 查询满足条件的基础价格表
        QFilter filter = PriceAdjustHelper.getQFilter(bill, QFILTER_FIELDS);
        // Unlike the id-only count query, this loads full price list objects with the head,
        // customer entry and price entry fields that the adjustment helper reads.
        DynamicObject[] priceBills =
            BusinessDataServiceHelper.load("sm_salepricelist", this.getSelectProperties(), new QFilter[] {filter});
        // The zero summary covers the case where no rows match at load time, even though the count
        // step earlier found some.
        if (priceBills.length == 0) {
            this.getView()
                .showConfirm(
                    String.format(ResManager.loadKDString("共0条数据，成功0条，失败0条。",
                        "SalePriceBatchAdjustPlugin_9", "scmc-sm-formplugin", new Object[0])),
                    MessageBoxOptions.OK);
        }

        // The map is both the input to the helper and its output: the helper is expected to place
        // "adjustresult" in it, which is read afterwards.
        Map<String, Object> cusMap = new HashMap<>(8);
        cusMap.put("entityid", "sm_salepriceadjust");
        cusMap.put("changemode", AdjustModelEnum.BATCH.getValue());
        cusMap.put("bills", priceBills);
        cusMap.put("headfield", SalesPriceAdjustConst.HEAD_FIELD);
        cusMap.put("cusfield", SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FIELD);
        cusMap.put("pricefield", SalesPriceAdjustEntryConst.PRICE_ENTRY_FIELD);
        // A material takes precedence over a material group. Because beforeF7Select keeps the two
        // exclusive, at most one is normally set, and either one is passed under the key
        // "material".
        DynamicObject material = bill.getDynamicObject("material") == null ? bill.getDynamicObject("materialgroup")
            : bill.getDynamicObject("material");
        if (material != null) {
            cusMap.put("material", material.getPkValue());
        }

        PriceAdjustHelper.batchGenAdjustBill(cusMap, bill, this.getView());
        // A missing result writes no log; Boolean.TRUE writes a success log, and any other value
        // writes a failure log.
        if (cusMap.get("adjustresult") != null) {
            String opName = RowOPHelper.getOpName("sm_basebatchadjustment", "execute");
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (Boolean.TRUE.equals(cusMap.get("adjustresult"))) {
                String successMsg = ResManager.loadKDString("执行成功", "SalePriceBatchAdjustPlugin_10",
                    "scmc-sm-formplugin", new Object[0]);
                // The log records the current user, app "pms", entity sm_basebatchadjustment, the
                // org id (or null when there is no org), the current time and the execute
                // operation's name.
                AppLogInfo logInfo = OperateLogHelper.buildAppLogInfo(RequestContext.get().getUserId(), "pms",
                    "sm_basebatchadjustment", org != null ? org.getLong("id") : null, TimeServiceHelper.now(), opName,
                    successMsg);
                OperateLogHelper.saveAppLog(Collections.singletonList(logInfo));
            } else {
                String failMsg = ResManager.loadKDString("执行失败", "SalePriceBatchAdjustPlugin_12",
                    "scmc-sm-formplugin", new Object[0]);
                AppLogInfo logInfo = OperateLogHelper.buildAppLogInfo(RequestContext.get().getUserId(), "pms",
                    "sm_basebatchadjustment", org != null ? org.getLong("id") : null, TimeServiceHelper.now(), opName,
                    failMsg);
                OperateLogHelper.saveAppLog(Collections.singletonList(logInfo));
            }
        }
    }

    /**
     * 获取查询字段
     *
     * @return 多个字段通过逗号分隔的字符串
     */
    private String getSelectProperties() {
        // The head, customer entry and price entry field arrays are joined into one
        // comma-separated selection. For example, {"a","b"}, {"c"} and {"d"} produce "a,b,c,d".
        String head = StringUtils.join(SalesPriceAdjustConst.HEAD_FIELD, ",");
        String cusEntry = StringUtils.join(SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FILTER_FIELD, ",");
        String priceEntry = StringUtils.join(SalesPriceAdjustEntryConst.PRICE_ENTRY_FILTER_FIELD, ",");
        return StringUtils.joinWith(",", head, cusEntry, priceEntry);
    }

    /**
     * 通过实体业务单元，获取有权限和符合条件的组织
     *
     * @param entityName 实体标识
     * @param orgViewType 组织视图类型
     * @return 有权限的组织ID
     */
    private Long getHasPermissionOrg(String entityName, String orgViewType) {
        // Prefers the user's current org if it is among the permitted orgs, otherwise falls back
        // to the first permitted org. For example, with permitted ids 101 and 205, a current org
        // of 205 returns 205, while a current org of 300 returns 101.
        List<Map<String, String>> hasPermissionOrgs =
            OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        // When the permitted list is null or empty, null is returned and the caller leaves org
        // unset.
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }

        long orgId = RequestContext.get().getOrgId();
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            // Ids arrive as strings and are parsed here; a non-numeric id would throw
            // NumberFormatException.
            Long id = Long.valueOf(tempOrg.get("id"));
            // orgId is a primitive long that is boxed to Long for equals, so the ids are compared
            // by value.
            if (id.equals(orgId)) {
                return id;
            }
        }
        return Long.valueOf(hasPermissionOrgs.get(0).get("id"));
    }

}
