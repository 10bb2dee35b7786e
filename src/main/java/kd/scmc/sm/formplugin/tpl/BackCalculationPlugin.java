/*
 * Keeps a bill's entry prices, amounts, discounts and header totals consistent while the
 * inputamount switch makes amounts the edited value, so prices are worked back from them. Field
 * changes arrive in propertyChanged, which filters them by creation type and a timing window, then
 * dispatches each field to BackCalculationHelper and BillTplHelper. Values that fail discount-rate
 * checks are put back with linkage suspended through PropertyChangeHelper, and the affected grid
 * cells and header totals are refreshed. The page cache is shared state: it holds the creation
 * type, the linkage-suspend flag, the switch-change time stamp and the ispresent flag. The
 * total-discount action runs through beforeDoOperation, then a modal dialog opened in
 * afterDoOperation, then closedCallBack, which spreads the amount over eligible rows.
 */
package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.BackCalculationHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * 单据模板反算插件
 */
public class BackCalculationPlugin extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {

    /**
     * Used by isReturnOld to log the time between a switch change and the amount or price change
     * that follows it.
     */
    private static final Log log = LogFactory.getLog(BackCalculationPlugin.class);

    /**
     * Page-cache key for the epoch milliseconds of the last inputamount change. propertyChanged
     * writes it; isReturnOld reads it once and then removes it.
     */
    private static final String CHANGE_INPUTAMOUNT_CACHE = "changeinputamountcache";
    /**
     * Window in milliseconds. Amount or price changes that arrive less than 500 ms after the
     * switch changed are reverted by isReturnOld.
     */
    private static final long CHANGETIME = 500;

    /**
     * Hooks row-click and data-bind events of the billentry grid, and item clicks of the
     * tbmainentry toolbar, to this plugin. Each control is looked up by key and skipped when the
     * form lacks it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid billEntry = this.getControl("billentry");
        if (billEntry != null) {
            billEntry.addRowClickListener(this);
            billEntry.addDataBindListener(this);
        }

        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        // Only bills whose cached creation type counts as manual are recalculated. For any other
        // type, every field change is left as entered.
        String billcretype = this.getPageCache().get("billcretype");
        // 只有手动新增，可以修改
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        //属性联动控制
        if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())){
            // Returns while linkage is suspended, so values this plugin restores itself with
            // setValue do not re-enter the recalculation below.
            return;
        }
        // Holds one entry per changed row. Several entries arrive when many rows change together,
        // for example through a paste.
        ChangeData[] valueSet = args.getChangeSet();
        // 取属性名称
        String propName = args.getProperty().getName();
        // For any field but the switch itself: with the switch off, the method always returns
        // after isReturnOld, so no case below runs. With the switch on, only a price change caught
        // by the 0.5 s window stops processing here.
        if(!"inputamount".equals(propName)) {
            //非反算
            if (!isBackCalculate()) {
                // 金额合计排除
                List<String> fields = Arrays.asList("amount", "amountandtax");
                // The result is not needed in this mode. An amount or amountandtax change right
                // after a switch toggle is simply put back.
                isReturnOld(propName, fields, valueSet);
                return;
            }
            else {
                // 单价合计排除
                List<String> fields = Arrays.asList("price", "priceandtax");
                // Example: the switch is turned on at t=1000 ms and a price change arrives at
                // t=1300 ms. Since 300 < 500, the price is restored and nothing is recalculated.
                boolean isReturnOld = isReturnOld(propName, fields, valueSet);
                if (isReturnOld) {
                    return;
                }
            }
        }
        // 记录日志
        try (TraceSpan tracerSpan = Tracer.create("BackCalculationPlugin", "propertyChanged: " + args.getProperty().getName())) {
            // 属性值变更
            switch (propName) {
                // For each real change, the row is first checked against its discount rate. A
                // failing row is reverted and skipped. Other rows get base and auxiliary
                // quantities recomputed, then the price back-calculated for that row alone.
                case "qty":
                    // 警告: 以下代码使用了BillTplHelper提供的函数，如需修改请注意对上下游的影响
                    // 单据体数量字段变更
                    DynamicObject bill_qty = getModel().getDataEntity(true);
                    for (int i = 0; i < valueSet.length; i++) {
                        // 只处理真实变更
                        if (!CommonUtils.isRealChanged(valueSet[i])) {
                            continue;
                        }
                        int rowIndex_qty = valueSet[i].getRowIndex();
                        // 订货数量/基本数量/金额换算
                        boolean success = isCheckDiscountRate(rowIndex_qty,propName,valueSet[i]);
                        if (!success){
                            continue;
                        }
                        // Unlike the auxqty and unit cases, the back-calculation below runs
                        // whatever this conversion returns.
                        BillTplHelper.calcBaseQtyAndAuxQty(bill_qty, rowIndex_qty);
                        // 影响金额
                        BackCalculationHelper.backCalculationPrice(bill_qty, new int[] {rowIndex_qty});
                    }
                    // 全部刷新
                    doRefresh(valueSet, propName);
                    // 刷新头部合计字段
                    doRefreshHeadAmount();
                    break;
                // Auxiliary quantity drives quantity and base quantity. The price is
                // back-calculated only when that conversion reports success.
                case "auxqty":
                    // 警告: 以下代码使用了BillTplHelper提供的函数，如需修改请注意对上下游的影响
                    // 单据体辅助数量字段变更
                    DynamicObject bill_auxqty = getModel().getDataEntity(true);
                    for (int i = 0; i < valueSet.length; i++) {
                        // 只处理真实变更
                        if (!CommonUtils.isRealChanged(valueSet[i])) {
                            continue;
                        }
                        int rowIndex_auxqty = valueSet[i].getRowIndex();
                        // 订货数量/基本数量/金额换算
                        boolean success = isCheckDiscountRate(rowIndex_auxqty,propName,valueSet[i]);
                        if (!success){
                            continue;
                        }
                        boolean isSuccess = BillTplHelper.calcBaseQtyAndQty(bill_auxqty, rowIndex_auxqty);
                        // 影响金额
                        if (isSuccess) {
                            BackCalculationHelper.backCalculationPrice(bill_auxqty, new int[] {rowIndex_auxqty});
                        }
                    }
                    doRefresh(valueSet, propName);
                    doRefreshHeadAmount();
                    break;
                // A unit change reuses the quantity conversion to update base and auxiliary
                // quantities. Again, it back-calculates only on success.
                case "unit":
                    // 警告: 以下代码使用了BillTplHelper提供的函数，如需修改请注意对上下游的影响
                    // 单据体交易单位字段变更
                    DynamicObject bill_unit = getModel().getDataEntity(true);
                    for (int i = 0; i < valueSet.length; i++) {
                        // 只处理真实变更
                        if (!CommonUtils.isRealChanged(valueSet[i])) {
                            continue;
                        }
                        int rowIndex_unit = valueSet[i].getRowIndex();
                        // 订货数量/基本数量/金额换算
                        boolean success = isCheckDiscountRate(rowIndex_unit,propName,valueSet[i]);
                        if (!success){
                            continue;
                        }
                        boolean isSuccess = BillTplHelper.calcBaseQtyAndAuxQty(bill_unit, rowIndex_unit);
                        // 影响金额
                        if (isSuccess) {
                            BackCalculationHelper.backCalculationPrice(bill_unit, new int[] {rowIndex_unit});
                        }
                    }
                    doRefresh(valueSet, propName);
                    doRefreshHeadAmount();
                    break;
                // The tax-rate value is copied from the selected tax-rate record before the
                // discount check. The row is then back-calculated with the new rate.
                case "taxrateid":
                    // 单据体税率变更
                    // 同步税率值
                    DynamicObject bill_taxrateid = getModel().getDataEntity(true);
                    for (int i = 0; i < valueSet.length; i++) {
                        // 只处理真实变更
                        if (!CommonUtils.isRealChanged(valueSet[i])) {
                            continue;
                        }
                        final int rowIndex = valueSet[i].getRowIndex();
                        DynamicObject newValue = (DynamicObject) valueSet[i].getNewValue();
                        // Copies the record's taxrate, or writes 0 when the selection was cleared.
                        changeTaxRateID(newValue, rowIndex);
                        boolean success = isCheckDiscountRate(rowIndex,propName,valueSet[i]);
                        if (!success){
                            continue;
                        }
                        // The model is passed along with the bill, so the helper can write the
                        // recalculated values back through it.
                        BackCalculationHelper.backCalculationTaxRate(bill_taxrateid, new int[] {rowIndex}, this.getModel());
                    }
                    doRefresh(valueSet, propName);
                    doRefreshHeadAmount();
                    break;
                // Header-level fields: only the first change entry is inspected. The whole bill is
                // recalculated and the whole grid refreshed rather than single rows.
                case "exchangerate":
                case "exchangetype":
                    // 整单结算汇率\结算汇率类型
                    // 只处理真实变更
                    if (!CommonUtils.isRealChanged(valueSet[0])) {
                        break;
                    }
                    DynamicObject bill_exchangerate = getModel().getDataEntity(true);
                    BackCalculationHelper.backCalculationWholeBillExchangeRate(bill_exchangerate);
                    doRefresh(null, propName);
                    doRefreshHeadAmount();
                    break;
                case "inputamount":
                    // Reapplies column editability for the new switch value and stamps the time
                    // that isReturnOld measures against. No amounts are recalculated for this
                    // field.
                    changeInputAmount();
                    //记录变更录入金额开关的时间
                    this.getPageCache().put(CHANGE_INPUTAMOUNT_CACHE, String.valueOf(System.currentTimeMillis()));
                    break;
                // changeDiscountInfo runs on every entry without the real-change filter, so
                // setting the same value again still zeroes or validates the rate.
                case "discounttype":
                case "discountrate":
                    // 单据体折扣方式\折扣（率）字段变更
                    DynamicObject bill_discounttype = getModel().getDataEntity(true);
                    for (int i = 0; i < valueSet.length; i++) {
                        int rowIndex_discounttype = valueSet[i].getRowIndex();
                        // 校验折扣方式
                        boolean changeDiscountInfo = changeDiscountInfo(valueSet[i], rowIndex_discounttype,propName);
                        if(!changeDiscountInfo){
                            continue;
                        }
                        boolean success = isCheckDiscountRate(rowIndex_discounttype,propName,valueSet[i]);
                        if (!success){
                            continue;
                        }
                        // 影响金额
                        BackCalculationHelper.backCalculationPrice(bill_discounttype, new int[] {rowIndex_discounttype});
                    }
                    doRefresh(valueSet, propName);
                    doRefreshHeadAmount();
                    break;
                // Follows the same flow as the discount type case, but the back-calculation
                // receives a true flag for this field.
                case "discountamount":
                    // 单据体折扣额字段变更
                    DynamicObject bill_discountamount = getModel().getDataEntity(true);
                    boolean success = false;
                    for (int i = 0; i < valueSet.length; i++) {
                        int rowIndex_discountamount = valueSet[i].getRowIndex();
                        // 校验折扣方式
                        boolean changeDiscountInfo = changeDiscountInfo(valueSet[i], rowIndex_discountamount,propName);
                        if(!changeDiscountInfo){
                            continue;
                        }
                        success = isCheckDiscountRate(rowIndex_discountamount,propName,valueSet[i]);
                        if (!success){
                            continue;
                        }
                        // 影响金额
                        BackCalculationHelper.backCalculationPrice(bill_discountamount, new int[] {rowIndex_discountamount}, true);
                    }
                    doRefresh(valueSet, propName);
                    doRefreshHeadAmount();
                    break;
                // Whole-bill tax flag. The entry check covers all rows at once, so either the bill
                // is recalculated through the helper with the new flag, or the flag is put back
                // and nothing else changes.
                case "istax":
                    // 整单含税标识
                    DynamicObject bill_istax = getModel().getDataEntity(true);
                    //校验是否可用反算
                    boolean isCanCal = BackCalculationHelper.cheackDiscountRateToEntry(bill_istax);
                    if(isCanCal){
                        // 刷新价格金额字段可编辑状态
                        changeInputAmount();
                        BackCalculationHelper.backCalculationWholeBillIsTax(bill_istax, (Boolean) valueSet[0].getNewValue(), this.getModel());
                    }else{
                        //阻止属性触发
                        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                        //将上一次的值还原
                        this.getModel().setValue(propName, valueSet[0].getOldValue());
                        //恢复属性联动
                        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                        showErrMsg();
                    }
                    doRefresh(null, propName);
                    doRefreshHeadAmount();
                    break;
                case "amount":
                case "amountandtax":


                    // When the page-cache flag ispresent is "true", amount handling is skipped
                    // entirely, including the header total update.
                    if("true".equals(this.getPageCache().get("ispresent"))){
                        break;
                    }
                    // 单据体金额和含税总价（合计）字段变更（差额）
                    DynamicObject bill_amountandtax = getModel().getDataEntity(true);
                    for (int i = 0; i < valueSet.length; i++) {

                        // 只处理真实变更
                        if (!CommonUtils.isRealChanged(valueSet[i])) {
                            continue;
                        }
                        int rowIndex_amountandtax = valueSet[i].getRowIndex();
                        BigDecimal oldValue = (BigDecimal) valueSet[i].getOldValue();
                        BigDecimal newValue = (BigDecimal) valueSet[i].getNewValue();

                        // An empty previous amount counts as 0, so the header delta becomes the
                        // full new value.
                        if (oldValue == null) {
                            oldValue = BigDecimal.ZERO;
                        }
                        // A negative value is reverted with a message naming the 1-based row
                        // (index 2 shows as row 3). The loop then stops, leaving later entries of
                        // this change set unprocessed.
                        if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                            if (propName.equals("amount")) {
                                getView().showTipNotification(
                                    String.format(ResManager.loadKDString("物料分录第%s行的金额不能小于0。", "BillTplPlugin_21",
                                        "scmc-sm-formplugin", new Object[0]), rowIndex_amountandtax + 1));
                            } else {
                                getView().showTipNotification(
                                    String.format(ResManager.loadKDString("物料分录第%s行的价税合计不能小于0。", "BillTplPlugin_22",
                                        "scmc-sm-formplugin", new Object[0]), rowIndex_amountandtax + 1));
                            }
                            // 还原变更前的值
                            this.revertEntryValue(valueSet[i], rowIndex_amountandtax, propName);
                            break;
                        }
                        //校验折扣率
                        boolean isCheckDis = BackCalculationHelper.checkDiscountRateToOther(new int[] {rowIndex_amountandtax}, getModel());
                        if(!isCheckDis){
                            this.revertEntryValue(valueSet[i], rowIndex_amountandtax, propName);
                            showErrMsg();
                            break;
                        }

                        // 执行反算
                        BackCalculationHelper.backCalculation(bill_amountandtax, new int[] {rowIndex_amountandtax}, propName, this.getModel());
                        // 总价增量
                        BigDecimal totalBalance = BigDecimal.ZERO;
                        // 汇总计算
                        BigDecimal balance = newValue.subtract(oldValue);
                        totalBalance = totalBalance.add(balance);

                        // 更新表头合计
                        if ("amountandtax".equals(propName)) {
                            this.getModel().setValue("totalallamount",
                                bill_amountandtax.getBigDecimal("totalallamount").add(totalBalance));
                        } else {
                            this.getModel().setValue("totalamount",
                                bill_amountandtax.getBigDecimal("totalamount").add(totalBalance));
                        }
                    }
                    doRefresh(valueSet, propName);
                    doRefreshHeadAmount();
                    break;
                // Only the first change is checked. On success, amounts are recalculated from
                // amountandtax when the bill includes tax, otherwise from amount.
                case "settlecurrency":
                    // 结算币别
                    // 只处理真实变更
                    if (!CommonUtils.isRealChanged(valueSet[0])) {
                        break;
                    }
                    // 切换结算币别
                    DynamicObject bill_settlecurrency = getModel().getDataEntity(true);
                    //结算币别
                    Object newValue = valueSet[0].getNewValue();
                    // Same bill-wide discount-rate check as the istax case.
                    boolean isCheckDis = BackCalculationHelper.cheackDiscountRateToEntry(bill_settlecurrency);
                    if(isCheckDis){
                        Boolean isTax = (Boolean)this.getModel().getValue("istax");
                        if(isTax){
                            BackCalculationHelper.backCalculsettlecurrencyIstax(bill_settlecurrency, "amountandtax", this.getModel());
                        }else{
                            BackCalculationHelper.backCalculsettlecurrency(bill_settlecurrency, "amount", this.getModel());
                        }

                    }else{
                        // 阻止属性触发
                        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                        // 将上一次的值还原
                        this.getModel().setValue(propName, valueSet[0].getOldValue());
                        // 恢复属性联动
                        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                        showErrMsg();

                    }
                    // The recplanentry grid is refreshed in both branches, along with billentry
                    // and the header totals.
                    this.getView().updateView("recplanentry");
                    doRefresh(null, propName);
                    doRefreshHeadAmount();
                    // The discount rate column scale follows the price precision of the kept currency.
                    setDiscountRateScale(isCheckDis ? newValue : valueSet[0].getOldValue());
                    break;
                default:

                    // Any other field needs no back-calculation and leaves the grid untouched.
                    return;
            }
        }
    }

    /**
     * Sets column editability once data is bound, so a loaded bill shows the editable column that
     * matches its stored switch and tax flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try (TraceSpan tracerSpan = Tracer.create("BackCalculationPlugin", "afterBindData")) {
            changeInputAmount();
        }
    }

    /**
     * 操作前监听事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        /**
         * 若为非反算单据（inputamount=0），则不做任何处理
         */
        if (!isBackCalculate()) {
            // With the switch off, nothing is checked and the base-class handler is not called
            // either.
            return;
        }
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate)args.getSource();
            String operate = formOperate.getOperateKey();
            // In back-calculation mode, inventory query and price quoting are cancelled with a
            // hint to turn the switch off first.
            switch(operate){
                case "scmcinvquery"://库存查询
                    this.getView().showTipNotification(ResManager.loadKDString("请将“录入金额”开关设置为“否”，再进行库存查询。","BackCalculationPlugin_1","scmc-sm-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                case "quoteop"://获取报价
                    this.getView().showTipNotification(ResManager.loadKDString("请将“录入金额”开关设置为“否”，再进行价格获取。","BackCalculationPlugin_2","scmc-sm-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                // Total discount needs a settlement currency and at least one non-gift row with a
                // positive amountandtax. closedCallBack uses the same row rule to pick the rows
                // that share the discount.
                case "discountamount"://总价折扣

                    DynamicObject settlecurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                    if (settlecurrency == null) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请录入结算币。", "BackCalculationPlugin_4", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    //获取物料的行数
                    int matlRows = this.getModel().getEntryRowCount("billentry");
                    Boolean isHasRow = Boolean.FALSE;
                    // Stops at the first qualifying row. A gift row, or a row whose total is not
                    // above zero, does not qualify.
                    for (int i = 0; i < matlRows; i++) {
                        BigDecimal amountAndTax = (BigDecimal)this.getModel().getValue("amountandtax", i);
                        boolean isPresent = (boolean)this.getModel().getValue("ispresent", i);
                        if(!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0){
                            isHasRow = Boolean.TRUE;
                            break;
                        }
                    }
                    if(!isHasRow){
                        this.getView().showTipNotification(
                            ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。", "BackCalculationPlugin_5", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    break;
                default:
                    return;
            }
        }

    }

    /**
     * Opens the sm_discountamount dialog modally, passing the settlement currency's primary key.
     * The close callback carries the same action id that closedCallBack switches on. With the
     * switch off, nothing opens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "discountamount":// 总折扣额
                if (!isBackCalculate()) {
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("sm_discountamount");
                Map<String, Object> customParams = new HashMap<>(8);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject settlecurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                // The settlement currency was checked for null in beforeDoOperation, which cancels
                // the operation when none is set.
                customParams.put("currency", settlecurrency.getPkValue());
                formShowParameter.setCustomParams(customParams);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "sm_discountamount"));
                this.getView().showForm(formShowParameter);
                break;
            default:
                return;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // For this dialog the return data is expected to be a map holding the entered amount under
        // discountamount.
        Object returnData = closedCallBackEvent.getReturnData();

        // 记录日志
        try (TraceSpan tracerSpan = Tracer.create("BackCalculationPlugin", "closedCallBack" + actionId)) {
            // 对话框回调
            switch (actionId) {
                case "sm_discountamount":// 总折扣额
                    if (returnData != null) {
                        Map<String, Object> discountMap = (Map<String, Object>)returnData;
                        // A missing map, an empty map or a missing amount ends the callback
                        // without touching any row.
                        if (discountMap == null || discountMap.isEmpty()|| discountMap.get("discountamount") == null) {
                            return;
                        }
                        // 总折扣金额
                        BigDecimal totalDiscountAmount =
                            new BigDecimal(discountMap.get("discountamount").toString());
                        //参与除法的总折扣金额
                        BigDecimal remainDiscountAmount =
                            new BigDecimal(discountMap.get("discountamount").toString());

                        //结算币金额精度
                        DynamicObject settlecurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                        // Row shares are rounded to the currency's amount precision, or to 10
                        // decimals when no currency is set.
                        int settleAmtPrecision = (settlecurrency == null) ? 10 : settlecurrency.getInt("amtprecision");

                        //录入的总折扣额必须大于0
                        if(totalDiscountAmount.compareTo(BigDecimal.ZERO) <= 0){
                            this.getView().showTipNotification(
                                ResManager.loadKDString("总折扣额必须为正数。", "BackCalculationPlugin_6", "scmc-sm-formplugin", new Object[0]));
                            return;
                        }

                        //先将参与分摊的行折扣方式重置为无折扣

                        //获取物料的行数
                        int matlRows = this.getModel().getEntryRowCount("billentry");
                        // Eligible rows first fall back to no discount. Every loop here uses the
                        // same non-gift, positive-total filter.
                        for (int i = 0; i < matlRows; i++) {
                            boolean isPresent = (boolean)this.getModel().getValue("ispresent", i);
                            BigDecimal amountAndTax = (BigDecimal)this.getModel().getValue("amountandtax", i);
                            if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                                this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                            }

                        }

                        //价税合计（参与除法的总数）
                        BigDecimal allAmountAndTax = BigDecimal.ZERO;
                        List<Integer> allDistRows = new ArrayList<>(16);
                        // Totals are read again after the reset. They are summed only over
                        // eligible rows, whose indexes are kept in entry order.
                        for (int i = 0; i < matlRows; i++) {
                            BigDecimal amountAndTax = (BigDecimal)this.getModel().getValue("amountandtax", i);
                            boolean isPresent = (boolean)this.getModel().getValue("ispresent", i);
                            if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                                allAmountAndTax = allAmountAndTax.add(amountAndTax);
                                allDistRows.add(i);
                            }
                        }
                        //不允许赠品录入总折扣额
                        if (allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0) {
                            this.getView().showTipNotification(
                                ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。", "BackCalculationPlugin_5", "scmc-sm-formplugin", new Object[0]));
                            return;
                        }

                        // Each row but the last gets total × row amount ÷ sum, rounded half up.
                        // The last row takes what is left, so the parts add up exactly. Example:
                        // discount 10, rows 10, 20 and 30 (sum 60), precision 2 give 1.67 and
                        // 3.33, then 10 − 1.67 − 3.33 = 5.00.
                        for (int j = 0; j < allDistRows.size(); j++) {
                            int rowIndex = allDistRows.get(j);
                            BigDecimal amountAndTax = (BigDecimal)this.getModel().getValue("amountandtax", rowIndex);
                            //本行分摊折扣额
                            BigDecimal rowDistAmount = BigDecimal.ZERO;
                            //分录最后一行，分摊剩余金额
                            if (j == allDistRows.size() - 1) {
                                rowDistAmount = remainDiscountAmount;
                            } else {
                                rowDistAmount =
                                    totalDiscountAmount.multiply(amountAndTax).divide(allAmountAndTax,
                                        settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                                //剩余折扣额 （每行循环完毕，减去分摊金额）
                            }
                            // After the last row, subtracting its share leaves the remainder at
                            // zero.
                            remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);
                            // 折扣方式 —— 折扣额
                            this.getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(),
                                rowIndex);
                            // 折扣额
                            this.getModel().setValue("discountamount", rowDistAmount, rowIndex);
                        }

                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 整单录入金额状态控制
     */
    private void changeInputAmount() {
        //启用录入金额开关并记录到页面缓存
        this.getView().setEnable(Boolean.TRUE, new String[] {"inputamount"});
        // The switch is enabled and the cache flag set on every call, before the column choice
        // below.
        this.getPageCache().put("inputamount", "1");
        Boolean isBackInputAmount = (Boolean)this.getModel().getValue("inputamount");
        Boolean isTax = (Boolean)this.getModel().getValue("istax");
        // Exactly one of the four columns is enabled for all rows (row -1). With tax and switch on
        // it is amountandtax; tax only gives priceandtax; switch only gives amount; neither gives
        // price. The same column is then passed to the kit check.
        if (isTax && isBackInputAmount) {// 开关打开：价税合计、含税单价、单价、金额
            this.getView().setEnable(Boolean.TRUE, -1, new String[] {"amountandtax"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"priceandtax"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"price"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"amount"});
            // 套餐处理
            kitPriceAmountEnables("amountandtax");
        } else if (isTax && !isBackInputAmount) {// 开关关闭：金额、单价
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"amount"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"price"});
            this.getView().setEnable(Boolean.TRUE, -1, new String[] {"priceandtax"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"amountandtax"});
            // 套餐处理
            kitPriceAmountEnables("priceandtax");
        } else if (!isTax && isBackInputAmount) {
            this.getView().setEnable(Boolean.TRUE, -1, new String[] {"amount"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"price"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"priceandtax"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"amountandtax"});
            // 套餐处理
            kitPriceAmountEnables("amount");
        } else if (!isTax && !isBackInputAmount) {
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"amountandtax"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"amount"});
            this.getView().setEnable(Boolean.TRUE, -1, new String[] {"price"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[] {"priceandtax"});
            // 套餐处理
            kitPriceAmountEnables("price");
        }

    }

    /**
     * 套餐子件，单价或非价格模式头行，单价/金额不可编辑
     * 
     * @param column
     */
    private void kitPriceAmountEnables(String column) {
        // 是否套餐销售
        boolean isKitSale = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());
        // Only for kit sales is the chosen column set row by row. It is locked on a kit parent row
        // priced by its children, or on a kit child row priced by its parent, and unlocked on
        // every other row. This overrides the whole-column state set just before.
        if (isKitSale) {
            // 获取物料分录的总行数
            int rowCount = this.getModel().getEntryRowCount("billentry");
            // 设置分录状态，只读
            for (int row = 0; row < rowCount; row++) {
                String productType = (String)this.getModel().getValue("producttype", row);
                String priceModel = (String)this.getModel().getValue("pricemodel", row);
                // 套餐头单价/非价格模式时，单价/金额框控制只读
                if ((ProductTypeEnum.KITPARENT.getValue().equals(productType)
                    && PriceModelEnum.CHILD.getValue().equals(priceModel)
                    || (ProductTypeEnum.KITCHILD.getValue().equals(productType)
                        && PriceModelEnum.PARENT.getValue().equals(priceModel)))) {
                    this.getView().setEnable(Boolean.FALSE, row, new String[] {column});
                } else {
                    this.getView().setEnable(Boolean.TRUE, row, new String[] {column});
                }
            }
        }
    }

    /**
     * Decides whether a discount change may go on to back-calculation. For no discount, the rate
     * is zeroed with linkage suspended and true is returned. For the rate type, a rate above 100
     * is reverted with a hint and false returned; otherwise true. Unit or fixed discount types
     * pass only while the switch is on; any other case returns false without reverting. Example:
     * rate type with 120 is reverted; with 100 it is accepted here.
     */
    private boolean changeDiscountInfo(ChangeData changeData, int rowIndex, String propName){
        // 折扣方式
        String discountType = (String)this.getModel().getValue("discounttype", rowIndex);
        // Read once per call and used only by the unit and fixed discount checks at the end.
        Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");

        // 折扣方式为无折扣时，折扣率清零
        if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            PropertyChangeHelper.stopPropertyChange(getPageCache());
            this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
            PropertyChangeHelper.releasePropertyChange(this.getPageCache());
            return true;
        }

        // 折扣方式为折扣率(%)时，校验折扣率不超过100
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            BigDecimal discountRate = (BigDecimal)this.getModel().getValue("discountrate", rowIndex);
            if (discountRate != null && discountRate.compareTo(Constants.ONE_HUNDRED) > 0) {
                // 还原变更前的值
                this.revertEntryValue(changeData, rowIndex, propName);
                this.getView().showTipNotification(ResManager.loadKDString(
                    "折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)<100。", "BackCalculationPlugin_3",
                    "scmc-sm-formplugin", new Object[0]));
                return false;
            }
            return true;
        }

        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) && inputAmount) {
            return true;
        }

        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && inputAmount) {
            return true;
        }
        return false;
    }


    /**
     * Copies the selected tax rate's taxrate value into the row, or 0 when the selection is empty.
     * The result is always true.
     */
    private boolean changeTaxRateID(DynamicObject taxRateID, int rowIndex){
        IDataModel model = this.getModel();
        if (taxRateID != null) {
            model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", 0, rowIndex);
        }

        return true;
    }

    /**
     * 校验折扣率
     * @param rowIndex
     * @param propName
     * @param changeData
     * @return
     */
    private boolean isCheckDiscountRate(int rowIndex, String propName,ChangeData changeData){
        Boolean flag = Boolean.TRUE;
        //校验是否可反算
        boolean isCheckDis = BackCalculationHelper.checkDiscountRateToOther(new int[]{rowIndex},this.getModel());
        if(!isCheckDis){
            // 还原变更前的值
            this.revertEntryValue(changeData, rowIndex, propName);
            showErrMsg();
            flag = Boolean.FALSE;
        }
        return flag;
    }

    /**
     * 单价和折扣率冲突
     */
    private void showErrMsg(){
        // Shared hint used whenever a discount rate of 100 under the rate type blocks
        // back-calculation, whether for one row or the whole bill.
        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)为100，无法反算价格，请修改。",
            "BillTplPlugin_20", "scmc-sm-formplugin", new Object[0]));
    }

    /**
     * Writes the old value back into the same row and field. Suspending linkage around it keeps
     * the restore from being handled as a new change.
     */
    private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
        PropertyChangeHelper.stopPropertyChange(getPageCache());
        this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }

    /**
     * 单据体行刷新
     * @param valueSet
     * @param propName
     */
    private void doRefresh(ChangeData[] valueSet, String propName) {
        // A null change set refreshes the whole grid, and more than 10 changes also refresh it in
        // one call. Otherwise, each changed row gets one update per field that BillTplHelper lists
        // for the property, or none when it lists nothing. Example: 3 changed rows and 4 listed
        // fields make 12 cell updates, while 11 rows make one grid update.
        boolean batchRefresh = false;
        // 如果是null，全部刷新
        if (valueSet == null) {
            this.getView().updateView("billentry");
        } else {
            // 当业务变更行数超过一定行数时，一次性刷新整个单据体
            if (valueSet.length > BigDecimal.TEN.intValue()) {
                batchRefresh = true;
            }
            // 刷新界面显示
            if (batchRefresh) {
                // 刷新单据体
                this.getView().updateView("billentry");
            } else {
                // 获取影响的字段
                String[] propNames = BillTplHelper.getEntryRefreshFields(propName);
                if (propNames == null) {
                    return;
                }
                for (int i = 0; i < valueSet.length; i++) {
                    for (String prop : propNames) {
                        this.getView().updateView(prop, valueSet[i].getRowIndex());
                    }
                }
            }
        }
    }

    /**
     * 刷新头部合计字段
     */
    private void doRefreshHeadAmount() {
        // Pushes both the totals and their cur-prefixed counterparts to the client after entry
        // changes.
        this.getView().updateView("totalallamount");
        this.getView().updateView("totaltaxamount");
        this.getView().updateView("totalamount");

        this.getView().updateView("curtotalallamount");
        this.getView().updateView("curtotaltaxamount");
        this.getView().updateView("curtotalamount");
    }

    /**
     * 是否反算，判断录入金额开关
     * 
     * @return
     */
    private boolean isBackCalculate() {
        // Defaults to false when the form has no inputamount control, so forms without the switch
        // never back-calculate.
        Boolean isInputAmount = Boolean.FALSE;
        if (getControl("inputamount") != null) {
            isInputAmount = (Boolean)getModel().getValue("inputamount");
        }
        return isInputAmount;
    }

    /**
     * 标示金额汇总字段排除
     * 
     * @param nameString
     * @param fields
     * @param changeData
     * @return
     */
    private boolean isReturnOld(String nameString, List<String> fields, ChangeData[] changeData) {
        // Only the listed fields are checked. The cached stamp is removed on first read, so only
        // the first such change after a switch toggle can be reverted. Within 500 ms, each really
        // changed row is restored to its old value with linkage suspended and true is returned.
        // Later, or with no stamp, false is returned.
        if (fields != null) {
            if (fields.contains(nameString)) {
                String startTimeStr = this.getPageCache().get(CHANGE_INPUTAMOUNT_CACHE);
                if (startTimeStr != null) {
                    // 移除缓存值
                    this.getPageCache().remove(CHANGE_INPUTAMOUNT_CACHE);
                    // The stamp was stored with String.valueOf of the epoch milliseconds, so it
                    // parses back to the same long.
                    long startTime = Long.parseLong(startTimeStr);
                    long endTime = System.currentTimeMillis();
                    log.info("时间差:" + (endTime - startTime));
                    // 变更录入金额开关后0.5秒内触发的字段变更，还原为旧值
                    if ((endTime - startTime) < CHANGETIME) {
                        for (int i = 0; i < changeData.length; i++) {
                            // 只处理真实变更
                            if (!CommonUtils.isRealChanged(changeData[i])) {
                                continue;
                            }
                            int rowIndex = changeData[i].getRowIndex();
                            Object oldValue = changeData[i].getOldValue();
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            getModel().setValue(nameString, oldValue, rowIndex);
                            PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 设置"折扣率（%）"字段的精度为根据结算币的币别精度
     * 
     * @param newValue
     */
    private void setDiscountRateScale(Object newValue) {
        // Defaults to 4 decimals when the value is not a currency record, as when the currency has
        // been cleared.
        int priceRecision = 4;
        // 结算币存在
        if (newValue instanceof DynamicObject) {
            // 币别
            DynamicObject settlecurrency = (DynamicObject)newValue;
            // 单价精度：默认为4
            priceRecision = settlecurrency.getInt("priceprecision");
        }

        // Sets the sc property of the discountrate column editor in billentry on the client
        // through the view proxy, so the scale changes without reloading the form.
        final ClientViewProxy clientProxy = (ClientViewProxy) getView().getService(IClientViewProxy.class);

        Object[] myParams = new Object[3];
        myParams[0] = "discountrate";
        myParams[1] = "sc";
        myParams[2] = priceRecision;
        clientProxy.invokeControlMethod("billentry", "setColEditorProp", myParams);

    }


}
