/*
 * Drives the edit behaviour of a sales-style bill whose entry grid is "billentry". It fills
 * defaults on new bills and adds list filters to lookup (F7) fields. When quantity, price, tax,
 * discount or currency fields change, it recalculates row and header amounts. It also spreads a
 * whole-bill discount over the rows, and terminates or unterminates rows, pulling in kit parent
 * and child rows. Form events enter through the overridden handlers, and the row maths goes
 * through calculateAmount or calculateAmount4WholeBill and then BillTplHelper.getAmount. State
 * lives in the page cache: the creation type, the default line type, the tax-rate filter, and the
 * old business type or line type kept while a confirm dialog is open. A stop flag also lives
 * there; handlers raise it around their own setValue calls so that propertyChanged returns early
 * and does not handle those writes again.
 */
package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.helper.AmountCalcHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.LotHelper;
import kd.scmc.sm.business.helper.MaterialHelper;
import kd.scmc.sm.business.helper.OperationBizStatusHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.business.pojo.AmountInfo;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.consts.SMEntityConst;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.CommonUtils;
import kd.scmc.sm.util.QFBuilder;
import kd.sdk.scmc.sm.extpoint.ICleanFieldsCasePlugin;

/**
 * Registers itself as the F7 listener and the entry-grid bind listener for the controls it finds,
 * so beforeF7Select and entryGridBindData below receive those controls' events.
 */
public class BillTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

  /**
   * Page-cache key that this class only reads. While it is present, a price change skips
   * recalculation, a material change keeps the price fields, and a quantity change first blanks
   * the row amounts.
   */
  private static final String INVENTORY_QUERY = "inventory_query";

  /**
   * Holds the previous business type id as a string, or "0" when there was none, so the Cancel
   * branch of confirmCallBack can put it back.
   */
  private static final String CACHE_KEY_BIZTYPEID = "cache_key_biztype_id";
  /**
   * Cache of the default line type id for the current business type, filled by
   * getDefLineTypeFromPageCache. It is removed after new-bill setup, after rows are added and
   * after a business-type confirm, so the next lookup reads it again.
   */
  private static final String CACHE_KEY_DEF_LINETYPEID = "cache_key_def_linetype_id";
  /**
   * Callback id that changeLineType gives its confirm dialog; confirmCallBack routes on this id.
   */
  private static final String CONFIRM_LINETYPE = "confirm_linetype";
  /**
   * Keeps the line type's primary key as text (or null) while the line-type confirm is open, so
   * answering No can restore it.
   */
  private static final String CACHE_LINETYPE = "cache_linetype";
  private static final String CACHE_SUMAMOUNT = "BillTplPlugin_sumAmount";

  /**
   * 日志
   */
  private static final Log LOG = LogFactory.getLog(BillTplPlugin.class);
  /**
   * Field name read from a currency record to get its amount decimal places. Wherever a currency
   * is missing, the code falls back to 10 places.
   */
  private static final String CUR_AMTPRECISION = "amtprecision";
  /**
   * Page-cache key for the ids of tax rates valid on the business date. queryTaxrate writes it as
   * a JSON string of ids joined by "_", and the taxrateid F7 reads it back.
   */
  public static final String TAXRATE_FILTER = "taxrate_filter";

  /**
   * 缓存分录的货主类型（切换业务类型取消时还原）
   */
  private Map<String,Object> ownerTypeCache = new HashMap<>();
  /**
   * 缓存分录的货主（切换业务类型取消时还原）
   */
  private Map<String,Object> ownCache = new HashMap<>();
  
  /**
   * Adds the bind listener only when the form actually has a "billentry" grid.
   */
  public void initialize() {
    EntryGrid entry = this.getControl("billentry");
    if (entry != null) {
      entry.addDataBindListener(this);
    }
  }

  @Override
  public void registerListener(EventObject e) {
    // The base registration runs first, and then each control is looked up; any control absent
    // from this form is skipped.
    super.registerListener(e);

    EntryGrid entry = this.getControl("billentry");
    if (entry != null) {
      entry.addDataBindListener(this);
    }

    // Item clicks on the entry toolbar reach itemClick and beforeItemClick, which handle row
    // terminate and unterminate.
    Toolbar toolbar = this.getView().getControl("tbmainentry");
    if (toolbar != null) {
      toolbar.addItemClickListener(this);
    }
    // 业务类型
    BasedataEdit bizTypeEdit =  this.getView().getControl("biztype");
    // Each lookup field gets a null check because a form built on this template may not contain
    // it; every registered field is handled in beforeF7Select.
    if (null != bizTypeEdit) {bizTypeEdit.addBeforeF7SelectListener(this);}
    // 物料
    BasedataEdit materialEdit = this.getView().getControl("material");
    if (null != materialEdit) {materialEdit.addBeforeF7SelectListener(this);}

    // 物料版本号
    BasedataEdit materialversion = this.getView().getControl("materialversion");
    if (null != materialversion) {materialversion.addBeforeF7SelectListener(this);}

    BasedataEdit unitEdit = this.getView().getControl("unit");
    if (null != unitEdit) {unitEdit.addBeforeF7SelectListener(this);}
    // 部门
    BasedataEdit dept = this.getControl("dept");
    if (dept != null) {dept.addBeforeF7SelectListener(this);}
    // 业务员
    BasedataEdit operator = this.getControl("operator");
    if (operator != null) {operator.addBeforeF7SelectListener(this);}
    // 客户
    BasedataEdit customer = this.getControl("customer");
    if (customer != null) {customer.addBeforeF7SelectListener(this);}

    // 结算组织
    BasedataEdit entrysettleorg = this.getControl("entrysettleorg");
    if (entrysettleorg != null) {entrysettleorg.addBeforeF7SelectListener(this);}
    // 货主
    BasedataEdit owner = this.getControl("owner");
    if (owner != null) {owner.addBeforeF7SelectListener(this);}
    // 项目
    BasedataEdit project = this.getControl("project");
    if (project != null) {project.addBeforeF7SelectListener(this);}
    // 行类型
    BasedataEdit linetype = this.getControl("linetype");
    if (linetype != null) {linetype.addBeforeF7SelectListener(this);}
    // 仓位
    BasedataEdit location = this.getView().getControl("location");
    if (location != null) {location.addBeforeF7SelectListener(this);}
    // 配置编码
    BasedataEdit configuredcode = this.getView().getControl("configuredcode");
    if (configuredcode != null) {configuredcode.addBeforeF7SelectListener(this);}
    // 批号
    BasedataEdit lot = this.getView().getControl("lot");
    if (lot != null) {lot.addBeforeF7SelectListener(this);}
    // A click on the lot-number field is routed to click(), which opens the lot lookup instead.
    this.addClickListeners("lotnumber");
    // 税率
    BasedataEdit taxrateid = this.getView().getControl("taxrateid");
    if (taxrateid != null) { taxrateid.addBeforeF7SelectListener(this);}
  }

  @Override
  public void afterCreateNewData(EventObject e) {

    // The trace span is closed by try-with-resources, even on an early return.
    try (TraceSpan span = Tracer.create("BillTplPlugin", "afterCreateNewData")) {

      // Bills not created by hand, as judged by BillImportHelper.isManual, keep the values they
      // were created with, so no defaults are applied.
      String billcretype = this.getPageCache().get("billcretype");
      if (!BillImportHelper.isManual(billcretype)) {
        // 只有手工创建的单据才能触发此操作
        return;
      }
      // Currency and exchange-rate table are filled only when still empty. The bill type is then
      // applied, which sets the business type.
      this.initCurrencyDefaultValue();

      // 单据类型
      DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
      // Must run before the row loop: initNewDataEntry takes the default line type from the
      // business type set here.
      this.changeBillType(billType);

      // Rows that came with the new bill get the sales org, the default line type and the
      // "supplytrans" enablement.
      int entryRowCount = this.getModel().getEntryRowCount("billentry");
      for (int i = 0; i < entryRowCount; i++) {
        this.initNewDataEntry(i);
      }

      //新增单据清除默认行类型
      this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
    }

  }

  @Override
  public void beforeBindData(EventObject e) {

    super.beforeBindData(e);
    EntryGrid entryGrid = this.getView().getControl("billentry");
    if (entryGrid != null) {
      entryGrid.addDataBindListener(this);
    }
    // 物料名称为空时自动填充
    DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
    for (final DynamicObject entry : entrys) {
      if (CommonUtils.isNull(entry.get("materialname")) && !CommonUtils.isNull(entry.getDynamicObject("material"))) {
        final DynamicObject material = entry.getDynamicObject("material");
        // The name comes from the material's master record ("masterid"), which is assumed present
        // whenever a material is set.
        entry.set("materialname", material.getDynamicObject("masterid").getString("name"));
      }
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    try (TraceSpan span = Tracer.create("BillTplPlugin", "afterBindData")) {

      // Rebuilds the cached list of tax rates valid on the current business date, so the taxrateid
      // lookup filters against fresh data.
      this.queryTaxrate();
      OperationBizStatusHelper.setEnableByBizStatus(this.getView());
      // 客户为空时结算币不可编辑
      if( this.getModel().getValue("customer") == null ) {
        this.getView().setEnable(Boolean.FALSE, new String[]{"settlecurrency"});
      }
      // Amount and amount-with-tax are locked with row index -1, so users cannot type them; they
      // change only through the calculation methods.
      this.getView().setEnable(Boolean.FALSE,-1, new String[]{"amountandtax"});
      this.getView().setEnable(Boolean.FALSE,-1, new String[]{"amount"});
    }

  }


  /**
   * 单据体加载后
   */
  @Override
  public void entryGridBindData(EntryGridBindDataEvent e) {

    try (TraceSpan span = Tracer.create("BillTplPlugin", "entryGridBindData")) {

      // 控制批号按钮显隐
      LotCacheHelper.setLotEnable(e.getRows(), this.getView(), this.getPageCache());
      // Sets the editor scale of the discount-rate column from the settlement currency's price
      // precision each time entry rows are bound.
      setDiscountRateScale(this.getModel().getValue("settlecurrency"));
    }

  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {

    // The operation key selects the check; only "discountamount" is checked here and the rest
    // pass.
    AbstractOperate operate = (AbstractOperate) e.getSource();
    String key = operate.getOperateKey();

    try (TraceSpan span = Tracer.create("BillTplPlugin", "beforeDoOperation" + key)) {

      switch (key) {
        case "discountamount":
          // 反算金额
          if (this.isBackCalculate()) {
            return;
          }
          // The discount dialog receives this currency's key, and the spread rounds to its
          // precision, so a missing currency cancels the operation.
          DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
          if(settleCurrency==null){
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8bf7\u5f55\u5165\u7ed3\u7b97\u5e01\u3002", "BillTplPlugin_31", "scmc-sm-formplugin"));
            e.setCancel(true);
            return;
          }
          // Looks for at least one non-gift row whose amount-with-tax plus discount amount is
          // above zero. For example, a gift row at 100 and a normal row at 0 + 0 find none, so the
          // operation is cancelled.
          int rowCount = this.getModel().getEntryRowCount("billentry");
          Boolean isHasRow = Boolean.FALSE;
          for (int i = 0; i < rowCount; i++) {
            // These row values are unboxed and added without null checks, so each row is assumed
            // to hold numbers.
            BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", i);
            BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
            boolean isPresent = (Boolean) this.getModel().getValue("ispresent", i);
            if (isPresent) {
              continue;
            }
            //存在价税合计+折扣额大于0的数据行
            if (amountAndTax.add(discountAmount).compareTo(BigDecimal.ZERO) > 0) {
              isHasRow = Boolean.TRUE;
              break;
            }
          }
          if (!isHasRow) {
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8d60\u54c1\u6216\u201c\u4ef7\u7a0e\u5408\u8ba1+\u6298\u6263\u989d\u201d\u4e3a0\u65f6\uff0c\u4e0d\u5141\u8bb8\u5f55\u5165\u603b\u6298\u6263\u989d\u3002", "BillTplPlugin_32",
                    "scmc-sm-formplugin"));
            e.setCancel(true);
          }
          break;
        default:
          break;
      }
    }

  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {

    super.afterDoOperation(e);

    try (TraceSpan span = Tracer.create("BillTplPlugin", "afterDoOperation" + e.getOperateKey())) {

      IDataModel model = this.getModel();

      // Business close or unclose only changes which fields are editable; enablement is refreshed
      // and nothing else runs.
      if ("bizclose".equals(e.getOperateKey()) || "bizunclose".equals(e.getOperateKey())) {
        OperationBizStatusHelper.setEnableByBizStatus(this.getView());
        return;
      }
      // After a batch fill of the discount or amount columns, gift rows are set back so they stay
      // free.
      if("batchfillentry".equals(e.getOperateKey())){
        EntryGrid entry = this.getControl("billentry");
        String focusField = entry.getEntryState().getFocusField();
        int focusRow = entry.getEntryState().getFocusRow();
        List<String> fields = Arrays
            .asList("discounttype", "discountrate", "amount", "amountandtax");
        // A focus row of -1 means no cell had focus, so there is nothing to correct.
        if(focusRow > -1 ){
          if (fields.contains(focusField)) {
            Object value = this.getModel().getValue(focusField, focusRow);
            // Only a non-null filled value is handled. The gift rows checked are those from the
            // focus row to the last row.
            if(value!=null) {
              // 批量填充后重置赠品行的金额和折扣
              for (int i = focusRow; i < this.getModel().getEntryRowCount("billentry"); i++) {
                // For example, if the amount column was filled from row 2 down and row 4 is a
                // gift, row 4's amount goes back to zero.
                boolean isPresent = (Boolean) this.getModel().getValue("ispresent", i);
                if (isPresent) {
                  if("amount".equals(focusField) || "amountandtax".equals(focusField) ){
                    model.setValue(focusField,BigDecimal.ZERO,i);
                  }
                  // Gift rows get the same discount rule as changeIsPresent: no discount when the
                  // price is zero, otherwise a 100% rate.
                  if( "discounttype".equals(focusField) || "discountrate".equals(focusField) ) {
                    BigDecimal price = (BigDecimal) model.getValue("price", i);
                    if (BigDecimalUtil.isZero(price)) {
                      model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                      model.setValue("discountrate", BigDecimal.ZERO, i);
                    } else {
                      model.setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), i);
                      model.setValue("discountrate", BigDecimalUtil.HUNDRED, i);
                    }
                  }
                }
              }
            }
          }
        }
        return;
      }
      // Only the whole-bill discount operation continues past here, to open its dialog.
      if (!"discountamount".equals(e.getOperateKey())) {
        return;
      }
      // 反算金额时不打开总折扣额对话框
      if (this.isBackCalculate()) {
        return;
      }
      // Opens the modal "sm_discountamount" form with the settlement currency key. Its result
      // comes back through closedCallBack under the same action id.
      FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId("sm_discountamount");
      Map<String, Object> customParams = new HashMap<>(8);

      formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
      DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
      // The currency is not null here, because beforeDoOperation cancelled this operation when it
      // was missing.
      customParams.put("currency", settleCurrency.getPkValue());
      formShowParameter.setCustomParams(customParams);
      formShowParameter.setCloseCallBack(new CloseCallBack(this, "sm_discountamount"));
      this.getView().showForm(formShowParameter);
    }

  }

  /**
   * Handles the whole-bill discount dialog. The entered total must lie in (0, sum of non-gift
   * amount-with-tax plus discount]. Each positive non-gift row gets a share by its
   * amount-with-tax, the last row takes the remainder, and any excess left by caps is pushed back
   * over the rows from the end.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {

    String actionId = e.getActionId();
    Object returnData = e.getReturnData();

    try (TraceSpan span = Tracer.create("BillTplPlugin", "closedCallBack" + actionId)) {

      switch (actionId) {
        // 总折扣额对话框回调
        case "sm_discountamount": {
          if (returnData != null) {

            // A null, empty or key-less result means the dialog was closed without a value, and
            // nothing changes.
            Map<String, Object> discountMap = (Map<String, Object>) returnData;
            if (discountMap == null || discountMap.isEmpty() || null == discountMap.get("discountamount")) {
              break;
            }

            // Two copies are kept: the total stays fixed for the share maths, while the remainder
            // is reduced as rows are assigned.
            BigDecimal totalDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
            BigDecimal remainDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());

            DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
            // Falls back to 10 decimal places when no settlement currency is set.
            int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);

            // Adds back each row's current discount to get the undiscounted base. For example,
            // rows of 80 + 20 and 50 + 0 give 150, so a total of 160 is rejected.
            BigDecimal allAmountAndTaxAndDiscount = BigDecimal.ZERO;
            int rowCount = this.getModel().getEntryRowCount("billentry");
            // 累计整单价税合计+折扣额（赠品除外）
            for (int i = 0; i < rowCount; i++) {
              BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", i);
              BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
              boolean isPresent = (Boolean) this.getModel().getValue("ispresent", i);
              if (isPresent) {
                continue;
              }
              allAmountAndTaxAndDiscount = allAmountAndTaxAndDiscount.add(discountAmount).add(amountAndTax);
            }
            //录入的总折扣额不大于0或总折扣额大于整单“价税合计+折扣额”（赠品除外）
            if (totalDiscountAmount.compareTo(BigDecimal.ZERO) <= 0 || totalDiscountAmount.compareTo(allAmountAndTaxAndDiscount) > 0) {
              this.getView().showTipNotification(
                  ResManager.loadKDString("\u6574\u5355\u201c\u4ef7\u683c\u5408\u8ba1+\u6298\u6263\u989d\u201d\u5927\u4e8e0\u65f6\uff0c\u603b\u6298\u6263\u989d\u5fc5\u987b\u5927\u4e8e0\u4e14\u5c0f\u4e8e\u7b49\u4e8e\u6574\u5355\u201c\u4ef7\u683c\u5408\u8ba1+\u6298\u6263\u989d\u201d\uff08\u8d60\u54c1\u9664\u5916\uff09\u3002", "BillTplPlugin_33",
                      "scmc-sm-formplugin"));
              return;
            }
            // Sets the discount type to none on every row that will take part. For a hand-made
            // bill this passes through propertyChanged, which zeroes the rate and recalculates the
            // row before the amounts are read again.
            for (int i = 0; i < rowCount; i++) {
              BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", i);
              BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
              boolean isPresent = (Boolean) this.getModel().getValue("ispresent", i);

              if (isPresent || (discountAmount.add(amountAndTax).compareTo(BigDecimal.ZERO) <= 0)) {
                continue;
              }
              this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
            }
            // Only rows with a positive amount-with-tax are recorded in allDistRows; their sum is
            // the base for the shares.
            BigDecimal allAmountAndTax = BigDecimal.ZERO;
            List<Integer> allDistRows = new ArrayList<>(16);
            for (int i = 0; i < rowCount; i++) {
              BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
              boolean isPresent = (Boolean) this.getModel().getValue("ispresent", i);
              if (isPresent) {
                continue;
              }
              // 累计参与计算的总价税合计
              if (amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                allAmountAndTax = allAmountAndTax.add(amountAndTax);
                allDistRows.add(i);
              }
            }
            // 没有可分摊的价税合计（赠品除外）
            if (allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0) {
              this.getView().showTipNotification(ResManager
                  .loadKDString("\u8d60\u54c1\u6216\u201c\u4ef7\u7a0e\u5408\u8ba1+\u6298\u6263\u989d\u201d\u4e3a0\u65f6\uff0c\u4e0d\u5141\u8bb8\u5f55\u5165\u603b\u6298\u6263\u989d\u3002", "BillTplPlugin_32",
                      "scmc-sm-formplugin"));
              break;
            }
            // 按照价税合计占比进行折扣额分摊
            for (int i = 0; i < allDistRows.size(); i++) {
              // Row share = total × row amount-with-tax ÷ sum, rounded half-up to the currency
              // precision. For example, a total of 10 over rows of 100 and 200 at 2 places gives
              // 3.33, and the last row takes the remaining 6.67.
              int rowIndex = allDistRows.get(i);
              BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", rowIndex);
              BigDecimal rowDistAmount = BigDecimal.ZERO;
              // The last row takes whatever is left, so rounding in the earlier rows never loses
              // or adds cents.
              if (i == allDistRows.size() - 1) {
                // 最后一行分摊剩余折扣额
                rowDistAmount = remainDiscountAmount;
              } else {
                rowDistAmount = totalDiscountAmount.multiply(amountAndTax)
                    .divide(allAmountAndTax, settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
              }
              // A row never gets more discount than its own amount-with-tax; any part cut off here
              // stays in the remainder.
              if (rowDistAmount.compareTo(amountAndTax) > 0) {
                rowDistAmount = amountAndTax;
              }
              // 写入单行折扣额
              remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);
              // Setting a fixed-discount type and then the amount goes through the discountamount
              // case of propertyChanged, which checks the amount and recalculates the row.
              this.getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(), rowIndex);
              this.getModel().setValue("discountamount", rowDistAmount, rowIndex);
            }
            // 若有剩余的总折扣额度，则从最后一行开始往前依次追加到折扣额
            if (remainDiscountAmount.compareTo(BigDecimal.ZERO) > 0 && !allDistRows.isEmpty()) {
              // Walks backwards and tops up each row to at most its current amount-with-tax. For
              // example, a remainder of 5 and a last row of 3 add 3 there and carry 2 to the row
              // before.
              for (int i = allDistRows.size() - 1; i >= 0; i--) {
                Integer rowIndex = allDistRows.get(i);
                if (remainDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
                  break;
                }
                BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", rowIndex);
                BigDecimal rowDistAmount = (BigDecimal) this.getModel().getValue("discountamount", rowIndex);
                if (amountAndTax.compareTo(BigDecimal.ZERO) != 0) {
                  if (remainDiscountAmount.compareTo(amountAndTax) < 0) {
                    this.getModel().setValue("discountamount", rowDistAmount.add(remainDiscountAmount), rowIndex);
                    remainDiscountAmount = BigDecimal.ZERO;
                  } else {
                    remainDiscountAmount = remainDiscountAmount.subtract(amountAndTax);
                    this.getModel().setValue("discountamount", rowDistAmount.add(amountAndTax), rowIndex);
                  }
                }
              }
            }
            break;
          }
          break;
        }
      }
    }

  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Imported or generated bills are never recalculated here; only manual creation passes.
    String billcretype = this.getPageCache().get("billcretype");
    if (!BillImportHelper.isManual(billcretype)) {
      // 只有手工创建的单据才能触发此操作
      return;
    }

    // Other methods raise this stop flag while they write fields, so their own writes are not
    // handled as user edits.
    if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
      // 停止属性变更事件
      return;
    }

    try (TraceSpan span = Tracer
        .create("BillTplPlugin", "propertyChanged: " + e.getProperty().getName())) {

      // One event can carry many rows, for example after a paste. Only the business type, material
      // name and business date cases use the first row's new value.
      ChangeData[] valueSet = e.getChangeSet();
      String propName = e.getProperty().getName();
      Object newValue = valueSet[0].getNewValue();

      switch (propName) {
        // A changed auxiliary quantity goes to the helper, which derives the base and main
        // quantities. Amounts are recalculated only when the helper reports a change.
        case "auxqty":
          if (this.isBackCalculate()) {
            return;
          }
          for (int i = 0; i < valueSet.length; i++) {
            if (!CommonUtils.isRealChanged(valueSet[i])) {
              continue;
            }
            int rowIndex = valueSet[i].getRowIndex();
            if (BillTplHelper.calcBaseQtyAndQty(this.getModel(), rowIndex)) {
              this.calculateAmount(new int[]{rowIndex});
            }
          }
          // Redraws the touched rows (or the whole grid) and then the header totals; these two
          // refresh calls end most cases.
          this.doRefresh(valueSet, propName);
          this.doRefreshHeadAmount();
          break;
        // The new price is checked against the row's existing discount first; if the discount no
        // longer fits, the price is reverted and nothing is recalculated.
        case "price":
        case "priceandtax":
          if (this.isBackCalculate()) {
            return;
          }
          for (int i = 0; i < valueSet.length; i++) {
            if (!CommonUtils.isRealChanged(valueSet[i])) {
              continue;
            }
            int rowIndex = valueSet[i].getRowIndex();
            // When the check passes, the gift discount is reset. Amounts are recalculated unless
            // the inventory-query key is present.
            if (this.changeDiscountInfo(valueSet[i], rowIndex, propName)) {
              this.changePrice(valueSet[i].getNewValue(), rowIndex);
              if (this.getPageCache().get(INVENTORY_QUERY) == null) {
                // 调用库存接口时不需要重新计算金额
                this.calculateAmount(new int[]{rowIndex});
              }
            }
          }
          this.doRefresh(valueSet, propName);
          this.doRefreshHeadAmount();
          break;
        // Every row in the change set is handled, including unchanged ones. The "ispresent" marker
        // stays in the page cache only while these rows are recalculated.
        case "ispresent":
          this.getPageCache().put("ispresent", "true");
          for (int i = 0; i < valueSet.length; i++) {
            int rowIndex = valueSet[i].getRowIndex();
            this.changeIsPresent(valueSet[i].getNewValue(), rowIndex);
            this.calculateAmount(new int[]{rowIndex});
          }
          this.getPageCache().remove("ispresent");
          this.doRefresh(valueSet, propName);
          this.doRefreshHeadAmount();
          break;
        // A bill type change resets the business type and rebuilds the entry without asking for
        // confirmation.
        case "billtype":
          if (!CommonUtils.isRealChanged(valueSet[0])) {
            return;
          }
          DynamicObject billType = (DynamicObject) valueSet[0].getNewValue();
          this.changeBillTypeWithBizType(billType);
          break;
        // A material change runs even in back-calculation mode, because changeMaterial clears and
        // refills row data rather than recalculating it.
        case "material":
          for (int i = 0; i < valueSet.length; i++) {
            if (!CommonUtils.isRealChanged(valueSet[i])) {
              continue;
            }
            int rowIndex = valueSet[i].getRowIndex();
            changeMaterial((DynamicObject) valueSet[i].getNewValue(),
                (DynamicObject) valueSet[i].getOldValue(), rowIndex);
          }
          break;
        // A new unit makes the helper convert the base and auxiliary quantities; amounts follow
        // only if it reports a change.
        case "unit":
          if (this.isBackCalculate()) {
            return;
          }
          for (int i = 0; i < valueSet.length; i++) {
            if (!CommonUtils.isRealChanged(valueSet[i])) {
              continue;
            }
            int rowIndex = valueSet[i].getRowIndex();
            if (BillTplHelper.calcBaseQtyAndAuxQty(this.getModel(), rowIndex)) {
              this.calculateAmount(new int[]{rowIndex});
            }
          }
          this.doRefresh(valueSet, propName);
          this.doRefreshHeadAmount();
          break;
        // changeQty may first blank the amounts; then base and auxiliary quantities are derived
        // and the row is recalculated.
        case "qty":
          if (this.isBackCalculate()) {
            return;
          }
          for (int i = 0; i < valueSet.length; i++) {
            if (!CommonUtils.isRealChanged(valueSet[i])) {
              continue;
            }
            int rowIndex = valueSet[i].getRowIndex();
            this.changeQty(rowIndex);
            BillTplHelper.calcBaseQtyAndAuxQty(this.getModel(), rowIndex);
            this.calculateAmount(new int[]{rowIndex});
          }
          this.doRefresh(valueSet, propName);
          this.doRefreshHeadAmount();
          break;
        // The selected tax-rate record's rate is copied into "taxrate" before the row is
        // recalculated with it.
        case "taxrateid":
          if (this.isBackCalculate()) {
            return;
          }
          for (int i = 0; i < valueSet.length; i++) {
            if (!CommonUtils.isRealChanged(valueSet[i])) {
              continue;
            }
            int rowIndex = valueSet[i].getRowIndex();
            this.changeTaxRateID((DynamicObject) valueSet[i].getNewValue(), rowIndex);
            this.calculateAmount(new int[]{rowIndex});
          }
          this.doRefresh(valueSet, propName);
          this.doRefreshHeadAmount();
          break;
        // These rows are not filtered by isRealChanged, so the discount check and recalculation
        // run for each row in the set.
        case "discounttype":
        case "discountrate":
          // 反算金额
          if (this.isBackCalculate()) {
            return;
          }
          for (int i = 0; i < valueSet.length; i++) {
            int rowIndex = valueSet[i].getRowIndex();
            if (this.changeDiscountInfo(valueSet[i], rowIndex, propName)) {
              this.calculateAmount(new int[]{rowIndex});
            }
          }
          this.doRefresh(valueSet, propName);
          this.doRefreshHeadAmount();
          break;
        // 分录【折扣额】属性改变事件
        case "discountamount":
          // 反算金额
          if (this.isBackCalculate()) {
            return;
          }
          for (int i = 0; i < valueSet.length; i++) {
            int rowIndex = valueSet[i].getRowIndex();
            // The second argument, TRUE, is passed on to BillTplHelper.getAmount; every other call
            // site passes FALSE.
            if (this.changeDiscountAmountInfo(valueSet[i], rowIndex, propName)) {
              this.calculateAmount(new int[]{rowIndex}, Boolean.TRUE);
            }
          }
          this.doRefresh(valueSet, propName);
          this.doRefreshHeadAmount();
          break;
        // Exchange data applies to the whole bill, so every row is recalculated and the full grid
        // is redrawn.
        case "exchangerate":
        case "exchangetype":
          if (this.isBackCalculate()) {
            return;
          }
          if (!CommonUtils.isRealChanged(valueSet[0])) {
            return;
          }
          this.calculateAmount4WholeBill();
          this.doRefresh(null, propName);
          this.doRefreshHeadAmount();
          break;
        // Checks the unit discounts against prices before accepting a switch to tax-exclusive
        // pricing.
        case "istax":
          if (!CommonUtils.isRealChanged(valueSet[0])) {
            return;
          }
          if (this.isBackCalculate()) { //反算金额
            return;
          }
          Boolean istax = (Boolean) valueSet[0].getNewValue();
          // 【含税】切换为否时，单位折扣(率)不能大于单价，否则还原为含税
          if (this.checkDiscount(istax)) {
            // Passed: all rows are recalculated with the new tax mode.
            this.calculateAmount4WholeBill();
            this.doRefresh(null, propName);
            this.doRefreshHeadAmount();
          } else {
            // Failed: tax-inclusive is set back to true. That is itself a real change, so it comes
            // back through this case and recalculates under tax-inclusive prices.
            this.getModel().setValue("istax", Boolean.TRUE);
          }
          break;
        case "settlecurrency":
          if (this.isBackCalculate()) {
            return;
          }
          if (!CommonUtils.isRealChanged(valueSet[0])) {
            break;
          }
          // A new settlement currency changes the precision of every row, so the whole bill is
          // recalculated.
          this.calculateAmount4WholeBill();
          this.getView().updateView("billentry");
          this.doRefreshHeadAmount();
          break;
        // The new business type is already in the model. The old id and each row's owner type and
        // owner are saved, and the user is asked to confirm; confirmCallBack then clears the rows
        // or restores these values.
        case "biztype":
          DynamicObject oldBizType = (DynamicObject) valueSet[0].getOldValue();

          if (!Objects.equals(newValue, oldBizType)) {
            // A missing old business type is stored as "0", which confirmCallBack turns back into
            // null.
            this.getPageCache().put(CACHE_KEY_BIZTYPEID, String.valueOf(
                oldBizType == null ? Long.valueOf(0L) : oldBizType.getPkValue()));
            int entryRowCount = this.getModel().getEntryRowCount("billentry");

            // Keys are "ownerType_" or "owner_" plus the row index, read back in the same row
            // order on Cancel.
            for(int i=0;i<entryRowCount;i++){
              ownerTypeCache.put("ownerType_"+i,this.getModel().getValue("ownertype",i));
              ownCache.put("owner_"+i,this.getModel().getValue("owner",i));

            }
            this.getView().showConfirm(
                ResManager.loadKDString("\u201c\u4e1a\u52a1\u7c7b\u578b\u201d\u5207\u6362\uff0c\u5c06\u6e05\u9664\u5f53\u524d\u5355\u636e\u7269\u6599\u660e\u7ec6\u4fe1\u606f\uff0c\u662f\u5426\u786e\u8ba4\u5207\u6362\uff1f",
                    "BillTplPlugin_24", "scmc-sm-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(propName, this));
          }
          break;
        // Clears the location of only the first changed row, because a location belongs to the
        // warehouse it was picked from.
        case "warehouse":
          // 修改仓库把仓位设为空
          this.getModel().setValue("location", null, valueSet[0].getRowIndex());
          break;
        // 批号
        case "lot":
          // Each changed lot row gets its lot-derived fields from LotHelper, and then the whole
          // grid is redrawn once.
          for (int i = 0; i < valueSet.length; i++) {
            // 设置批号带出信息
            LotHelper.setLotReturnInfo(this.getModel(), "billentry", valueSet[i].getRowIndex());
          }
          this.getView().updateView("billentry");
          break;
        case "lotnumber":
          for (int i = 0; i < valueSet.length; i++) {
            // Typing a lot number clears the picked lot inside beginInit and endInit, the pattern
            // used in this class to set values silently, and then redraws that cell.
            this.getModel().beginInit();
            // 先将批号清空
            this.getModel().setValue("lot", null, valueSet[i].getRowIndex());
            this.getModel().endInit();
            this.getView().updateView("lot", valueSet[i].getRowIndex());
          }
          break;
        case "entrychangetype":
          for (int i = 0; i < valueSet.length; i++) {
            // Each row's old and new change type is passed to xChangeType, which reverses or
            // restores the row amounts.
            xChangeType(valueSet[i]);
          }
          break;
        case "materialname":
          // 物料名称不能为空
          for (int i = 0; i < valueSet.length; i++) {
            // A blank name is replaced by the previous name. The check uses the first change's new
            // value for every row in the set.
            if ((newValue == null) || StringUtils.isBlank((String) newValue)) {
              this.getModel().setValue("materialname", valueSet[i].getOldValue(),
                  valueSet[i].getRowIndex());
            }
          }
          break;
      // A cleared business date is restored under the stop flag. A real change refreshes the
      // tax-rate filter, because valid rates depend on the date.
      case "bizdate":
        if (newValue == null) {
          PropertyChangeHelper.stopPropertyChange(this.getPageCache());
          this.getModel().setValue("bizdate", valueSet[0].getOldValue());
          PropertyChangeHelper.releasePropertyChange(this.getPageCache());
          return;
        }
        if(CommonUtils.isRealChanged(valueSet[0])){
          this.queryTaxrate();
        }
        break;
        case "linetype":
          String entityId = this.getView().getEntityId();
          // These two forms skip the line-type handling entirely.
          if ("sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId)) {
            return;
          }
          for (int i = 0; i < valueSet.length; i++) {
            if ((CommonUtils.isRealChanged(valueSet[i]))) {
              changeLineType(valueSet[i].getOldValue(), valueSet[i].getNewValue(),
                  valueSet[i].getRowIndex());
            }
          }
          break;

        default:
          break;
      }
    }

  }


  /**
   * 切换【行类型】：清空时还原原值；有来源单据的行只刷新【中转】可用性；否则确认是否清除分录物料
   */

  private void changeLineType(Object oldValue, Object newValue, int rowIndex) {

    // Clearing the line type is not allowed; the old value is written back under the stop flag so
    // this handler does not run again.
    if (oldValue != null && newValue == null) {
      PropertyChangeHelper.stopPropertyChange(this.getPageCache());
      this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
      PropertyChangeHelper.releasePropertyChange(this.getPageCache());
      return;
    }

    // In kit sales, only standard product rows go on to the confirm; kit rows keep their material.
    if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
      String productType = (String) this.getModel().getValue("producttype", rowIndex);
      if (!ProductTypeEnum.STANDARD.getValue().equals(productType)) {
        return;
      }
    }

    // A row with a source bill or source entry id keeps its material. Only the "supplytrans"
    // editability is synced with the new line type's storage-out flag.
    Long srcBillId = (Long) this.getModel().getValue("srcbillid", rowIndex);
    Long srcBillEntryId = (Long) this.getModel().getValue("srcbillentryid", rowIndex);
    if (((srcBillId != null) && !srcBillId.equals(0L))
        || ((srcBillEntryId != null) && !srcBillEntryId.equals(0L))) {
      // 如果分录【来源单据主键】/【来源单据分录主键】字段不为空，不清除物料
      if (this.getControl("supplytrans") != null) {
        // When the line type is not storage-out, "supplytrans" is locked and forced to false;
        // otherwise it is unlocked but keeps its value.
        DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
        if (lineType != null) {
          Boolean storageout = lineType.getBoolean("storageout");
          if (!storageout) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
            this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
          } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"supplytrans"});
          }
          this.getView().updateView("supplytrans", rowIndex);
        }
      }
      return;
    }

    // The row index travels with the dialog as its custom value. The old line type key is cached,
    // so confirmCallBack can either clear the material or restore the type.
    ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE,
        this);
    this.getView()
        .showConfirm(
            ResManager.loadKDString("\u5207\u6362\u201c\u884c\u7c7b\u578b\u201d\u5c06\u6e05\u9664\u5f53\u524d\u5206\u5f55\u7269\u6599\u4fe1\u606f\uff0c\u662f\u5426\u5207\u6362\uff1f",
                "BillTplPlugin_29", "scmc-sm-formplugin"),
            null, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null,
            String.valueOf(rowIndex));
    // A null previous value is cached as null, and answering No then writes null back.
    this.getView().getPageCache().put(CACHE_LINETYPE,
        oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());

  }


  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    // The business-type confirm from propertyChanged. Yes rebuilds the entry, Cancel restores the
    // old type and the saved owners.
    if ("biztype".equals(event.getCallBackId())) {
      if (event.getResult() == MessageBoxResult.Yes) {

        // Clears every material row, plus the receipt-plan and delivery entries on "sm_salorder",
        // then leaves one fresh row with defaults.
        this.getModel().deleteEntryData("billentry");
        if ("sm_salorder".equals(this.getView().getEntityId())) {
          this.getModel().deleteEntryData("recplanentry");
          this.getModel().deleteEntryData("orderdeliverentry");
        }
        // The new row is initialised before totals are recalculated, so it carries the new
        // business type's default line type.
        this.getModel().createNewEntryRow("billentry");
        this.initNewDataEntry(0);
        BillTplHelper.calculateAmount4WholeBill(this.getModel().getDataEntity(), this.getModel());
        this.doRefreshHeadAmount();
      } else if (event.getResult() == MessageBoxResult.Cancel) {
        // Nothing was saved if the key is empty; then no restore happens.
        String biztypeId = this.getPageCache().get(CACHE_KEY_BIZTYPEID);
        if (StringUtils.isNotEmpty(biztypeId)) {
          this.getModel().beginInit();
          // Inside beginInit, the restored business type does not fire its own change, so the
          // confirm is not shown again.
          if ("0".equals(biztypeId)) {
            this.getModel().setValue("biztype", null);
          } else {
            this.getModel().setValue("biztype", Long.valueOf(Long.parseLong(biztypeId)));
          }
          DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
          Boolean ownerTypeEnable;
          // The owner-type column is editable when there is no business type or its number is
          // "210", "2101" or "2102", and locked otherwise.
          if((bizType == null) || ("210".equals(bizType.getString("number")) || "2101".equals(bizType.getString("number")) || "2102".equals(bizType.getString("number")))){
            ownerTypeEnable = Boolean.TRUE;
          }else{
            ownerTypeEnable = Boolean.FALSE;
          }
          
          // Rows are restored by index from the snapshot taken before the confirm; indexes match
          // only while no rows were added or removed in between.
          int entryRowCount = this.getModel().getEntryRowCount("billentry");
          //取消切换业务类型,还原货主类型和货主
          for(int i=0;i<entryRowCount;i++){
            this.getModel().setValue("ownertype",ownerTypeCache.get("ownerType_"+i),i);
            this.getModel().setValue("owner",ownCache.get("owner_"+i),i);
            this.getView().updateView("ownertype",i);
            this.getView().updateView("owner",i);
          }
          // The snapshots are cleared so the next business-type switch starts with fresh ones.
          ownerTypeCache.clear();
          ownCache.clear();
          this.getView().setEnable(ownerTypeEnable, -1, new String[]{"ownertype"});
          this.getModel().endInit();
          this.getView().updateView("biztype");
        }
      }
      // Runs for both answers, so rows added later look up the default line type of whatever
      // business type now applies.
      this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
    } else if (kd.bos.dataentity.utils.StringUtils.equals(CONFIRM_LINETYPE, event.getCallBackId())) {
      // Without a row index, the answer cannot be tied to a row and is ignored.
      if (event.getCustomVaule() == null) {
        return;
      }
      int rowIndex = Integer.parseInt(event.getCustomVaule());
      if (event.getResult() == MessageBoxResult.Yes) {
        // "changeForceRowMaterial" is present only while the material is set to null; that change
        // goes through propertyChanged into changeMaterial, which clears the row.
        this.getPageCache().put("changeForceRowMaterial", "true");
        this.getModel().setValue("material", null, rowIndex);
        this.getPageCache().remove("changeForceRowMaterial");
        if (this.getControl("supplytrans") != null) {
          DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
          if (lineType != null) {
            Boolean storageout = lineType.getBoolean("storageout");
            if (!storageout) {
              this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
            }
          }
        }
      } else {

        // On No, the cached line type is written back silently, and "supplytrans" editability is
        // synced with it.
        String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
        this.getModel().beginInit();
        this.getModel().setValue("linetype",
            lineTypeId == null ? null : Long.valueOf(Long.parseLong(lineTypeId)), rowIndex);
        this.getModel().endInit();
        this.getView().updateView("linetype", rowIndex);
        if (this.getControl("supplytrans") != null) {
          DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
          if (lineType != null) {
            Boolean storageout = lineType.getBoolean("storageout");
            if (!storageout) {
              this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
              this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
            } else {
              this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"supplytrans"});
            }
          }
        }
      }
    }
  }

  @Override
  public void afterCopyData(final EventObject e) {
    // The copy may carry a salesperson who has since been invalidated. The operator is looked up
    // in "bd_operator" and, if not found as valid, the operator and operator group are cleared.
    BillModel model = (BillModel) e.getSource();

    if (model.getValue("operator") != null) {
      DynamicObject operator = (DynamicObject) model.getValue("operator");
      QFBuilder qf = new QFBuilder();
      qf.add("id", "=", operator.getPkValue());
      qf.and("invalid", "=", Boolean.FALSE);
      operator = BusinessDataServiceHelper.loadSingleFromCache("bd_operator", qf.toArray());
      if (operator == null) {
        model.setValue("operator", null);
        model.setValue("operatorgroup", null);
      }
    }

    // The local-currency header totals are rebuilt from the copied rows; each row's local amounts
    // are assumed non-null.
    DynamicObjectCollection entries = (DynamicObjectCollection) model
        .getValue("billentry");
    BigDecimal totalAmount = BigDecimal.ZERO;
    BigDecimal totalAmountAndTax = BigDecimal.ZERO;
    for (DynamicObject entry : entries) {
      BigDecimal curAmount = entry.getBigDecimal("curamount");
      BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
      totalAmount = totalAmount.add(curAmount);
      totalAmountAndTax = totalAmountAndTax.add(curAmountAndTax);
    }
    model.setValue("curtotalamount", totalAmount);
    model.setValue("curtotalallamount", totalAmountAndTax);
  }

  /**
   * Every lookup first requires a bill type. Then each field gets filters from the bill, business
   * type, line type, material, warehouse or cached tax rates, or the lookup is cancelled with a
   * tip.
   */
  @SuppressWarnings("unused")
  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    String key = e.getProperty().getName();
    IDataModel bill = this.getModel();
    String formId = this.getView().getEntityId();

    /**
     * 基类默认校验
     */
    DynamicObject billType = (DynamicObject) bill.getValue("billtype");
    if (billType == null) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u636e\u7c7b\u578b\u3002",
              "BillTplPlugin_17", "scmc-sm-formplugin"));
      e.setCancel(true);
      return;
    }

    // The lookup fields use the entry's current row; only the material lookup uses e.getRow() to
    // read its line type.
    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
    int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
    DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
    try (TraceSpan span = Tracer.create("BillTplPlugin", "beforeF7Select: " + e.getProperty().getName())) {
      switch (key) {
        // Material lookup needs a sales org, a business type and, except on "sm_salesagency", a
        // line type. The filters come from MaterialHelper for that combination.
        case "material":
          if (this.checkOrgIsNull(e)) {
            return;
          }
          DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
          if (bizType == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u7c7b\u578b\u3002", "BillTplPlugin_23",
                    "scmc-sm-formplugin"));
            e.setCancel(true);
            return;
          }
          DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype",
              e.getRow());
          // "sm_salesagency" returns here, so its material list gets no line-type filter.
          if ("sm_salesagency".equals(formId)) {
            return;
          } else {
            if (lineType == null) {
              this.getView().showTipNotification(
                  ResManager.loadKDString("\u8bf7\u9009\u62e9\u884c\u7c7b\u578b\u3002", "BillTplPlugin_25",
                      "scmc-sm-formplugin"));
              e.setCancel(true);
              return;
            }
          }

          // The filters are appended to the list's existing filters rather than replacing them.
          List<QFilter> qf = MaterialHelper.getQFilterByLineType((Long) billType.getPkValue(),
              (Long) bizType.getPkValue(), (Long) lineType.getPkValue(), true);
          if (qf != null && qf.size() > 0) {
            showParameter.getListFilterParameter().getQFilters().addAll(qf);
          }
          break;
        // Versions are limited to the selected material's master record; with no material the
        // lookup is cancelled.
        case "materialversion":
          if (material == null || material.getDynamicObject("masterid") == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8bf7\u9009\u62e9\u7269\u6599\u7f16\u7801\u3002", "BillTplPlugin_10",
                    "scmc-sm-formplugin"));
            e.setCancel(true);
            return;
          }
          DynamicObject masterMaterial = material.getDynamicObject("masterid");
          Long masterMaterialId = (Long) masterMaterial.getPkValue();
          QFilter qFilter = new QFilter("material ", "=", masterMaterialId);
          showParameter.getListFilterParameter().getQFilters().add(qFilter);
          break;
        // Units are limited to the valid auxiliary units of the master material, relative to the
        // row's base unit or to 0 when there is none. setFilter replaces any earlier filter.
        case "unit":
          if ((material != null) && material.getDynamicObject("masterid") != null) {
            DynamicObject masterMaterial2 = material.getDynamicObject("masterid");
            DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
            Long srcmuId = baseUnit == null ? Long.valueOf(0) : (Long) baseUnit.getPkValue();
            Long masterMaterialId2 = (Long) masterMaterial2.getPkValue();
            // 有效的辅助单位
            List<Long> unitIds = BaseDataServiceHelper
                .getAssistMUListResult(masterMaterialId2, srcmuId, "1");
            QFilter qFilter2 = new QFilter("id", "in", unitIds);
            showParameter.getListFilterParameter().setFilter(qFilter2);
          } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8bf7\u9009\u62e9\u7269\u6599\u7f16\u7801\u3002", "BillTplPlugin_10",
                    "scmc-sm-formplugin"));
            e.setCancel(true);
            return;
          }
          break;
        // Business types are limited to those allowed for the bill type in "sm_billtypeparam".
        case "biztype":
          List<Long> bizTypes = BizTypeHelper
              .getAllBizTypes(this.getView().getEntityId(), (Long) billType.getPkValue(),
                  "sm_billtypeparam");
          if((bizTypes != null) && !bizTypes.isEmpty()) {
            QFilter qFilter2 = new QFilter("id", "in", bizTypes);
            showParameter.getListFilterParameter().getQFilters().add(qFilter2);
          } else {
            // With no allowed business types, the filter id = 0 matches nothing, so the list is
            // empty instead of unfiltered.
            QFilter qFilter2 = new QFilter("id","=",0);
            List<QFilter> qfList = Collections.singletonList(qFilter2);
            showParameter.getListFilterParameter().setQFilters(qfList);
          }
          break;
        // Line types are limited to those of the chosen business type; without one the lookup is
        // cancelled.
        case "linetype":
          DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
          if (biztype != null) {
            // 获取分录行类型
            List<Long> lineTypeId = BizTypeHelper
                .getAllLineTypes((Long) biztype.getPkValue());
            showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", lineTypeId));
          } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u7c7b\u578b\u3002", "BillTplPlugin_23",
                    "scmc-sm-formplugin"));
            e.setCancel(true);
            return;
          }
          break;
        // 部门 业务员 客户 结算财务组织 货主 项目
        case "dept":
        // These fields need only a sales org. checkOrgIsNull cancels the event itself, so its
        // result is not needed here.
        case "operator":
        case "customer":
        case "entrysettleorg":
        case "owner":
        case "project":
          this.checkOrgIsNull(e);
          break;
        // 仓位
        case "location":
          // The locations offered are the ones listed in the selected warehouse's "entryentity";
          // with no warehouse the lookup is cancelled.
          DynamicObject warehouse = (DynamicObject) bill.getValue("warehouse", rowIndex);
          if (CommonUtils.isNull(warehouse)) {
            this.getView().showTipNotification(ResManager
                .loadKDString("\u8bf7\u9009\u62e9\u5f53\u524d\u884c\u7684\u4ed3\u5e93\u4fe1\u606f\u3002", "DeliverNoticePlugin_5",
                    "scmc-sm-formplugin"));
            e.setCancel(true);
            return;
          }
          DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection("entryentity");
          List<Long> ids = this.getLoactionIds(locationCol);
          QFilter qFilter1 = new QFilter("id", "in", ids);
          showParameter.getListFilterParameter().getQFilters().add(qFilter1);
          break;
        // Configuration codes are filtered by master material only when one is set; otherwise the
        // list is unfiltered.
        case "configuredcode":
          material = (DynamicObject) bill.getValue("material", rowIndex);
          if ((material != null) && material.getDynamicObject("masterid") != null) {
            QFilter qFilter4 = new QFilter("material", "=",
                material.getDynamicObject("masterid")
                    .getPkValue());
            showParameter.getListFilterParameter().getQFilters().add(qFilter4);
          }
          break;
        // 批号
        case "lot":
          DynamicObject selectEntry = this.getModel().getEntryRowEntity("billentry", rowIndex);
          QFilter qFilter3 = LotHelper.getLotMainfFileF7Filter(bill.getDataEntity(true),
              selectEntry);
          // A null lot filter is replaced by "1!=1", so the list shows nothing instead of every
          // lot.
          if (qFilter3 != null) {
            showParameter.getListFilterParameter().getQFilters().add(qFilter3);
          } else {
            showParameter.getListFilterParameter().getQFilters()
                .add(QFilter.of("1!=1", new Object[0]));
          }
          break;
        // 税率
        case "taxrateid":
          // A missing org cancels and returns before the tax-rate filter is read.
          if (this.checkOrgIsNull(e)) {
            return;
          }
          // An empty cache shows no rates at all, through "1=-1".
          String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
          // 按业务日期有效的税率过滤，缓存为空则不显示任何税率
          if (StringUtils.isNotEmpty(taxrate_filter)) {
            // The cached value is JSON text of one string, so its quote on each side is cut before
            // splitting. For example, "\"11_12\"" becomes 11_12, which gives ids 11 and 12.
            taxrate_filter = taxrate_filter
                .substring(1, taxrate_filter.length() - 1);
            String[] taxrateIds = taxrate_filter.split("_");
            List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);
            for (String id : taxrateIds) {
              if (id == null || "".equals(id)) {
                continue;
              }
              taxrateIdList.add(Long.valueOf(id));
            }
            QFilter filter = new QFilter("id", "in", taxrateIdList);
            showParameter.getListFilterParameter().setFilter(filter);
          } else {
            QFilter filter = QFilter.of("1=-1");
            showParameter.getListFilterParameter().setFilter(filter);
          }
          break;
      }
    }

  }

  /**
   * Loads the tax rates whose active date is on or before the business date, whose expiry date is
   * after it or empty, and whose enable flag is "1". Their ids go into the page cache for the
   * taxrateid lookup.
   */
  private void queryTaxrate() {
    Date bizTime = (Date) this.getModel().getValue("bizdate");
    QFilter q1 = new QFilter("activedate", "<=", bizTime);
    QFilter q2 = new QFilter("expdate", ">", bizTime);
    QFilter q3 = q2.or(QFilter.isNull("expdate"));
    q1.and(q3).and(new QFilter("enable", "=", "1")); //启用
    Map<Object, DynamicObject> bdTaxrate = BusinessDataServiceHelper
        .loadFromCache("bd_taxrate", "id", new QFilter[]{q1});
    // The ids are joined with "_" in map order. When no rate matches, the cache is not written and
    // keeps whatever it held before.
    if (bdTaxrate != null) {
      List<String> taxratelist = new ArrayList<>(bdTaxrate.size());
      for (Iterator<Map.Entry<Object, DynamicObject>> iterator = bdTaxrate.entrySet().iterator();
          iterator.hasNext(); ) {
        Map.Entry<Object, DynamicObject> next = iterator.next();
        Object pkValue = next.getValue().getPkValue();
        taxratelist.add(pkValue.toString());
      }
      if (taxratelist.size() > 0) {
        this.getPageCache()
            .put(TAXRATE_FILTER, SerializationUtils.toJsonString(String.join("_", taxratelist)));
      }
    }
  }

  /**
   * 获取仓库对应的仓位ID列表
   */
  private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
    // Returns an empty list for a null or empty warehouse entry, which gives an "in" filter over
    // no ids.
    List<Long> ids = new ArrayList<Long>();
    if (CommonUtils.isNull(locationCol) || locationCol.isEmpty()) {
      return ids;
    }
    for (DynamicObject locDym : locationCol) {
      DynamicObject location = locDym.getDynamicObject("location");
      if (location != null) {
        // Rows without a location are skipped, and ids are converted through their text form to
        // Long.
        ids.add(Long.valueOf(location.getPkValue().toString()));
      }
    }
    return ids;
  }

  // 新分录行给默认值
  private void initNewDataEntry(int rowIndex) {
    // The row's sales org copies the header org. The line type and "supplytrans" editability are
    // set while the stop flag is raised, so setting the line type does not open the line-type
    // confirm.
    IDataModel model = this.getModel();
    // 默认销售组织
    DynamicObject org = (DynamicObject) model.getValue("org");
    model.setValue("salesorg", org, rowIndex);
    // 默认分录【行类型】
    DynamicObject bizType = (DynamicObject) model.getValue("biztype");
    // 停止字段属性变更事件
    PropertyChangeHelper.stopPropertyChange(this.getPageCache());
    // Takes the default line type from the page cache, or looks it up once per business type.
    this.getModel()
        .setValue("linetype", this.getDefLineTypeFromPageCache(bizType), rowIndex);
    // 初始化时判断中转是否启用
    DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
    if (lineType != null) {
      Boolean storageout = lineType.getBoolean("storageout");
      // Line types that are not storage-out lock "supplytrans" and force it to false.
      if (!storageout) {
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
        this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
      } else {
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"supplytrans"});
      }
    }

    // 释放字段属性变更事件
    PropertyChangeHelper.releasePropertyChange(this.getPageCache());

  }

  @Override
  public void afterAddRow(AfterAddRowEventArgs e) {
    super.afterAddRow(e);
    // Only "billentry" rows are handled. Rows that already have a line type, such as copied ones,
    // keep their values.
    IDataModel model = this.getModel();
    String entryName = e.getEntryProp().getName();
    if ("billentry".equals(entryName)) {
      RowDataEntity[] rowDataEntities = e.getRowDataEntities();
      for (int i = 0; i < rowDataEntities.length; i++) {
        RowDataEntity rowDataEntity = rowDataEntities[i];
        int rowIndex = rowDataEntity.getRowIndex();
        DynamicObject lineType = (DynamicObject) model.getValue("linetype", rowIndex);
        if (CommonUtils.isNull(lineType)) {
          this.initNewDataEntry(rowIndex);
        }
      }
      // Header totals are redone because new rows can bring in amounts.
      this.calcTotalAmount();
      // The cached default is dropped, so the next new row reads the current business type's
      // default again.
      this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
      LotCacheHelper.setLotEnable(Arrays.asList(rowDataEntities), this.getView(),
          this.getPageCache());
    }
  }

  private Boolean isCanRowTerminate(Integer rowIndex) {
    // A row can be terminated only when it is neither row-closed nor already terminated.
    String rowCloseStatus = (String) this.getModel().getValue("rowclosestatus", rowIndex);
    String rowTerminateStatus = (String) this.getModel().getValue("rowterminatestatus", rowIndex);
    if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)
        && RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  private Boolean isCanRowUnTerminate(Integer rowIndex) {
    // A row can be unterminated only when it is not row-closed and is currently terminated.
    String rowCloseStatus = (String) this.getModel().getValue("rowclosestatus", rowIndex);
    String rowTerminateStatus = (String) this.getModel().getValue("rowterminatestatus", rowIndex);
    if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)
        && RowTerminateStatusEnum.ROWTERMINATE.getValue().equals(rowTerminateStatus)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  @Override
  public void itemClick(ItemClickEvent e) {
    super.itemClick(e);
    // For kit sales, the selection is widened so that a kit parent and its children are terminated
    // or unterminated together. If the whole group is not eligible, the rows from that group are
    // taken out.
    EntryGrid entryGrid = this.getControl("billentry");
    int[] selectRows = null;
    if (null != entryGrid) {
      selectRows = entryGrid.getSelectRows();
    }
    if ((null != selectRows) &&
        KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
      // A set keeps each row once, even when it is both selected and added as a parent or child.
      Set<Integer> terminateRowIndex = new HashSet<>(8);
      for (int selectRow : selectRows) {
        // 默认将选中的行添加
        terminateRowIndex.add(selectRow);
        String productType = (String) this.getModel().getValue("producttype", selectRow);
        String transferModel = (String) this.getModel().getValue("kittransfermodel", selectRow);
        // Rows not sold under the kit transfer model stay selected as they are.
        if (!KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
          // 散件销售不处理
          continue;
        }
        // A selected parent keeps its place only if it is eligible. All its children are then
        // added if every one is eligible; otherwise the parent is removed too.
        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
          // 用户选中套件父项
          Boolean isCanAddAllChild = Boolean.TRUE;
          // 判断这一行是否可以添加
          if ("rowterminate".equals(e.getItemKey())) {
            // 增加判断，判断此行是否终止
            if (!this.isCanRowTerminate(selectRow)) {
              isCanAddAllChild = Boolean.FALSE;
            }
          } else {
            if ("rowunterminate".equals(e.getItemKey())) {
              if (!this.isCanRowUnTerminate(selectRow)){
                isCanAddAllChild = Boolean.FALSE;
              }
            }
          }
          if (!isCanAddAllChild) {
            terminateRowIndex.remove(selectRow);
            continue;
          }
          // Children are the rows of child product type whose kit id matches the parent's.
          List<Integer> allChildRowIndex = this.getAllChildIndex(selectRow);
          if (null == allChildRowIndex || allChildRowIndex.isEmpty()) {
            // 无子项，不处理
            continue;
          }
          // 套件子项是否都能够添加
          if ("rowterminate".equals(e.getItemKey())) {
            for (Integer childRowIndex : allChildRowIndex) {
              if (!this.isCanRowTerminate(childRowIndex)) {
                isCanAddAllChild = Boolean.FALSE;
              }
            }
          } else {
            if ("rowunterminate".equals(e.getItemKey())) {
              for (Integer childRowIndex : allChildRowIndex) {
                if (!this.isCanRowUnTerminate(childRowIndex)){
                  isCanAddAllChild = Boolean.FALSE;
                }
              }
            }
          }

          if (isCanAddAllChild) {
            // 所有子项都可添加，将子项行号一并添加
            terminateRowIndex.addAll(allChildRowIndex);
          } else {
            // 不能添加其中一项，移除当前套件父项
            terminateRowIndex.remove(selectRow);
          }
        } else {
          if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            // 用户选中套件子项
            Integer parentRowIndex = this.getParentIndex(selectRow);
            // A selected child adds its parent when the parent is eligible. Its siblings, found by
            // the shared kit id and including itself, are added only if all of them are eligible.
            Boolean isCanAddAllChild = Boolean.TRUE;
            if (null != parentRowIndex) {
              if ("rowterminate".equals(e.getItemKey())) {
                if (!this.isCanRowTerminate(parentRowIndex)) {
                  isCanAddAllChild = Boolean.FALSE;
                } else {
                  terminateRowIndex.add(parentRowIndex);
                }
              } else {
                if ("rowunterminate".equals(e.getItemKey())) {
                  if (!this.isCanRowUnTerminate(parentRowIndex)) {
                    isCanAddAllChild = Boolean.FALSE;
                  } else {
                    terminateRowIndex.add(parentRowIndex);
                  }
                }
              }
            }
            // 判断这一行是否可以添加
            if (!isCanAddAllChild) {
              terminateRowIndex.remove(selectRow);
              continue;
            }
            // For a child row, getAllChildIndex returns every child with the same kit id, so
            // siblings come in too.
            List<Integer> allChildRowIndex = this.getAllChildIndex(selectRow);
            if (null == allChildRowIndex || allChildRowIndex.isEmpty()) {
              // 无子项，不处理
              continue;
            }
            // 判断所有子项是否都可以
            if ("rowterminate".equals(e.getItemKey())) {
              for (Integer childRowIndex : allChildRowIndex) {
                if (!this.isCanRowTerminate(childRowIndex)) {
                  isCanAddAllChild = Boolean.FALSE;
                }
              }
            } else {
              if ("rowunterminate".equals(e.getItemKey())) {
                for (Integer childRowIndex : allChildRowIndex) {
                  if (!this.isCanRowUnTerminate(childRowIndex)) {
                    isCanAddAllChild = Boolean.FALSE;
                  }
                }
              }
            }
            // One ineligible sibling drops both the selected child and the parent added for it.
            if (isCanAddAllChild) {
              terminateRowIndex.addAll(allChildRowIndex);
            } else {
              terminateRowIndex.remove(selectRow);
              terminateRowIndex.remove(parentRowIndex);
            }
          }
        }
      }
      // An empty result becomes null, which leads to the "no rows to process" message below.
      if (!terminateRowIndex.isEmpty()) {
        Integer[] temp = terminateRowIndex.toArray(new Integer[0]);
        selectRows = new int[temp.length];
        for (int i = 0; i < temp.length; i++) {
          selectRows[i] = temp[i];
        }
      } else {
        selectRows = null;
      }

    }

    IDataModel model = this.getModel();
    String itemKey = e.getItemKey();
    String entityName = this.getModel().getDataEntityType().getName();

    String msg = "";
    boolean isSuccess = false;
    switch (itemKey) {
      // 行终止
      case "rowterminate":
        // Each row's statuses are checked again, so rows added by kit expansion are also
        // re-checked.
        if (selectRows != null) {
          for (int selectRow : selectRows) {
            String rowCloseStatus = (String) model.getValue("rowclosestatus", selectRow);
            String rowTerminateStatus = (String) model
                .getValue("rowterminatestatus", selectRow);
            // 行关闭状态为未关闭的行才可以
            if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)
                // 行终止状态为未行终止的行才可以
                && RowTerminateStatusEnum.UNROWTERMINATE.getValue()
                .equals(rowTerminateStatus)) {
              model.setValue("rowterminatestatus", RowTerminateStatusEnum.ROWTERMINATE.getValue(),
                  selectRow);
              isSuccess = true;
            }
          }
        }

        if (isSuccess) {
          // Saves the whole bill directly after the status change, then marks the model clean so
          // the form does not report unsaved edits.
          SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
          this.getModel().setDataChanged(false);
          this.getView().showSuccessNotification(
              ResManager.loadKDString("\u884c\u7ec8\u6b62\u64cd\u4f5c\u6210\u529f\u3002", "BillTplPlugin_2",
                  "scmc-sm-formplugin"));
          msg = String.format(ResManager
              .loadKDString("\u7f16\u53f7\u201c%1$s\u201d\uff0c\u201c%2$s\u201d\u6210\u529f\u3002", "DeliverNoticeRowUnClosePlugin_9",
                  "scmc-sm-formplugin"), this.getModel().getValue("billno"),
              RowOPHelper.getOpName(entityName, itemKey));
        } else {
          this.getView().showTipNotification(
              ResManager.loadKDString("\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u9700\u8981\u7ec8\u6b62\u7684\u884c\u3002", "BillTplPlugin_3",
                  "scmc-sm-formplugin"));
          msg = String.format(ResManager
              .loadKDString("\u7f16\u53f7\u201c%1$s\u201d\uff0c\u201c%2$s\u201d\u5931\u8d25\u3002", "DeliverNoticeRowUnClosePlugin_8",
                  "scmc-sm-formplugin"), this.getModel().getValue("billno"),
              RowOPHelper.getOpName(entityName, itemKey));
        }
        // A log entry with the operation name and outcome is written for both success and failure.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        OperationResult operationResult = RowOPHelper.createOperationResult();
        RowOPHelper.writeLog(operationResult, org, itemKey, msg, entityName);
        break;
      // 行反终止
      case "rowunterminate":
        // Mirrors the terminate branch, but switches terminated rows back to not-terminated.
        if (null != selectRows) {
          for (int selectRow : selectRows) {
            String rowCloseStatus = (String) model.getValue("rowclosestatus", selectRow);
            String rowTerminateStatus = (String) model
                .getValue("rowterminatestatus", selectRow);
            // 行关闭状态为未关闭的行才可以
            if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)
                // 行终止状态为行终止的行才可以
                && RowTerminateStatusEnum.ROWTERMINATE.getValue().equals(rowTerminateStatus)) {
              model.setValue("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue(),
                  selectRow);
              // 变更标识
              isSuccess = true;
            }
          }
        }
        if (isSuccess) {
          SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
          this.getModel().setDataChanged(false);
          this.getView().showSuccessNotification(
              ResManager.loadKDString("\u884c\u53cd\u7ec8\u6b62\u64cd\u4f5c\u6210\u529f\u3002", "BillTplPlugin_4",
                  "scmc-sm-formplugin"));
          msg = String.format(ResManager
              .loadKDString("\u7f16\u53f7\u201c%1$s\u201d\uff0c\u201c%2$s\u201d\u6210\u529f\u3002", "DeliverNoticeRowUnClosePlugin_9",
                  "scmc-sm-formplugin"), this.getModel().getValue("billno"),
              RowOPHelper.getOpName(entityName, itemKey));
        } else {
          this.getView().showTipNotification(
              ResManager.loadKDString("\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u53ef\u53cd\u7ec8\u6b62\u7684\u884c\u3002", "BillTplPlugin_5",
                  "scmc-sm-formplugin"));
          msg = String.format(ResManager
              .loadKDString("\u7f16\u53f7\u201c%1$s\u201d\uff0c\u201c%2$s\u201d\u5931\u8d25\u3002", "DeliverNoticeRowUnClosePlugin_8",
                  "scmc-sm-formplugin"), this.getModel().getValue("billno"),
              RowOPHelper.getOpName(entityName, itemKey));
        }
        DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
        OperationResult operationResult1 = RowOPHelper.createOperationResult();
        RowOPHelper.writeLog(operationResult1, org1, itemKey, msg, entityName);
        break;
      default:
        break;
    }
  }

  @Override
  public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    super.afterDeleteRow(e);
    // Totals are recalculated only on forms in the SM entity list and only for "billentry"
    // deletions.
    if (SMEntityConst.getSMEntityList().contains(this.getView().getEntityId())
        && "billentry".equals(e.getEntryProp().getName())) {
      this.calcTotalAmount();
    }
  }

  @Override
  public void beforeItemClick(BeforeItemClickEvent e) {
    EntryGrid entryGrid = this.getControl("billentry");
    int[] selectRows = null;
    if (null != entryGrid) {
      selectRows = entryGrid.getSelectRows();
    }
    String itemKey = e.getItemKey();
    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    String formId = this.getView().getEntityId();
    String appId = this.getModel().getDataEntityType().getAppId();

    // The four row operations need permission for this org, app and form before any other check
    // runs.
    if ("rowterminate".equals(itemKey) || "rowunterminate".equals(itemKey) || "rowclose"
        .equals(itemKey) || "rowunclose".equals(itemKey)) {
      boolean checkPermission = BillTplHelper
          .checkPermission(itemKey, org, appId, formId);
      if (!checkPermission) {
        this.getView().showErrorNotification(
            ResManager.loadKDString("\u65e0\u64cd\u4f5c\u6743\u9650\u3002", "BillTplPlugin_9",
                "scmc-sm-formplugin"));
        e.setCancel(true);
        return;
      }
    }
    switch (itemKey) {
      case "rowterminate":
      case "rowunterminate": {
        //查询单据id
        Long pk = (Long) this.getModel().getValue("id");
        Set<Long> pkSet = new HashSet<>();
        pkSet.add(pk);
        // The bill is reloaded by its id. When no stored bill is found, for example one never
        // saved, the operation stops with an error.
        DynamicObject[] deliverBills = RowOPHelper.getBills(pkSet, this.getView().getEntityId());
        String tips;
        if (deliverBills.length == 0) {
          tips = ResManager.loadKDString("\u6570\u636e\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u88ab\u5220\u9664\u3002", "DeliverNoticeRowClosePlugin_9", "scmc-sm-formplugin");
          this.getView().showErrorNotification(tips);
          e.setCancel(true);
          return;
        }
        // Also requires selected rows, audit status and an unclosed bill.
        if (!this.checkRowOperation(selectRows)) {
          e.setCancel(true);
          return;
        }
        break;
      }
      case "bar_save": {
        // 保存时校验单据类型、销售组织不能为空
        DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
        // Saving requires a bill type and a sales org. The org was read at the start of the
        // method.
        if (billtype == null) {
          this.getView().showTipNotification(
              ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u636e\u7c7b\u578b\u3002", "BillTplPlugin_17",
                  "scmc-sm-formplugin"));
          e.setCancel(true);
          return;
        }
        if (org == null) {
          this.getView().showTipNotification(
              ResManager.loadKDString("\u8bf7\u8f93\u5165\u9500\u552e\u7ec4\u7ec7\u3002", "BillTplPlugin_19",
                  "scmc-sm-formplugin"));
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
   * 获取父项是第几行
   *
   * @param childRowIndex 子项行号
   * @return 父项行号，找不到时为null
   */
  private Integer getParentIndex(int childRowIndex) {
    // Returns the first row whose product type is kit parent and whose kit id equals the child's,
    // or null if none. Kit ids are assumed non-null.
    int rowCount = this.getModel().getEntryRowCount("billentry");
    Long parentPid = (Long) this.getModel().getValue("kitpid", childRowIndex);
    for (int i = 0; i < rowCount; i++) {
      Long pID = (Long) this.getModel().getValue("kitpid", i);
      String productType = (String) this.getModel().getValue("producttype", i);
      if (ProductTypeEnum.KITPARENT.getValue().equals(productType)
          && parentPid.longValue() == pID.longValue()) {
        return i;
      }
    }
    return null;
  }

  /**
   * 获取所有子项行号
   *
   * @param parentRowIndex 当前套件父项
   * @return 子项行号列表
   */
  private List<Integer> getAllChildIndex(int parentRowIndex) {
    // Collects every kit-child row that shares the given row's kit id. Called with a child row, it
    // returns all its siblings, itself included.
    DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
    Long parentPid = parentEntry.getLong("kitpid");
    List<Integer> childEntryList = new ArrayList<>();
    int rowCount = this.getModel().getEntryRowCount("billentry");
    for (int i = 0; i < rowCount; i++) {
      Long pID = (Long) this.getModel().getValue("kitpid", i);
      String productType = (String) this.getModel().getValue("producttype", i);
      if (ProductTypeEnum.KITCHILD.getValue().equals(productType)
          && parentPid.longValue() == pID.longValue()) {
        childEntryList.add(i);
      }
    }
    return childEntryList;
  }

  /**
   * 检查行操作是否可用
   *
   * @param selectRows 选中的分录行
   * @return 是否可操作
   */
  private boolean checkRowOperation(int[] selectRows) {

    // The checks run in order and stop at the first failure, so only one tip is shown: rows
    // selected, bill audited, bill not closed.
    boolean check = true;
    // 判断是否选择了分录行
    if ((null == selectRows) || (selectRows.length == 0)) {
      this.getView().showTipNotification(
          ResManager.loadKDString("\u8bf7\u9009\u62e9\u5206\u5f55\u884c\u3002", "BillTplPlugin_6",
              "scmc-sm-formplugin"));
      check = false;
    }

    String billStatus = (String) this.getModel().getValue("billstatus");
    String closeStatus = (String) this.getModel().getValue("closestatus");
    // 单据状态要为“已审核”才能操作
    if (check && !StatusEnum.AUDIT.getValue().equals(billStatus)) {
      this.getView().showTipNotification(
          ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u4e3a\u201c\u5df2\u5ba1\u6838\u201d\u624d\u80fd\u64cd\u4f5c\u3002",
              "BillTplPlugin_7", "scmc-sm-formplugin"));
      check = false;
    }
    /**
     * 行操作只适用于关闭状态为正常的单据
     */
    if (check && !CloseStatusEnum.UNCLOSED.getValue().equals(closeStatus)) {
      this.getView().showTipNotification(
          ResManager.loadKDString("\u5355\u636e\u5173\u95ed\u72b6\u6001\u4e3a\u201c\u6b63\u5e38\u201d\u624d\u80fd\u64cd\u4f5c\u3002",
              "BillTplPlugin_8", "scmc-sm-formplugin"));
      check = false;
    }
    return check;
  }

  private void initCurrencyDefaultValue() {
    // 销售组织
    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    // Without an org or a currency map from CurrencyHelper, nothing is set.
    if (null != org) {
      // The map's "baseCurrencyID" and "exchangeRateTableID" entries fill only fields that are
      // still empty, so values already on the bill stay.
      Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
      if (null == currencyAndExRateMap) {
        return;
      }
      // 本位币
      DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
      if (null == currency) {
        this.getModel().setValue("currency", currencyAndExRateMap.get("baseCurrencyID"));
      }
      // 汇率表
      DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
      if (null == exRateTable) {
        this.getModel().setValue("exratetable", currencyAndExRateMap.get("exchangeRateTableID"));
      }
    }
  }

  /**
   * 刷新单据头价格合计
   */
  private void doRefreshHeadAmount() {
    // 单据头价税合计
    this.getView().updateView("totalallamount");
    // 单据头税额合计
    this.getView().updateView("totaltaxamount");
    // 单据头价格合计
    this.getView().updateView("totalamount");
    // 单据头本位币价税合计
    this.getView().updateView("curtotalallamount");
    // 单据头本位币税额合计
    this.getView().updateView("curtotaltaxamount");
    // 单据头本位币价格合计
    this.getView().updateView("curtotalamount");
  }

  // 刷新
  private void doRefresh(ChangeData[] valueSet, String propName) {
    // Chooses between redrawing the whole grid and redrawing single cells.
    boolean batchRefresh = false;
    if (valueSet == null) {
      this.getView().updateView("billentry");
    } else {
      // More than ten changed rows, for example eleven pasted rows, cause one full grid redraw
      // instead of many cell updates.
      if (valueSet.length > BigDecimal.TEN.intValue()) {
        batchRefresh = true;
      }
      if (batchRefresh) {
        this.getView().updateView("billentry");
      } else {
        // The helper names the fields to redraw for this property. A null answer redraws nothing.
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

  // 修改【单价】
  private void changePrice(Object newValue, int rowIndex) {

    // Only gift rows react: a zero price leaves no discount, and any other price means a 100%
    // rate. The writes are made under the stop flag so the discount handlers stay quiet.
    IDataModel model = this.getModel();
    boolean isPresent = (Boolean) model.getValue("ispresent", rowIndex);
    if (isPresent) {
      // 临时阻断属性变更事件
      PropertyChangeHelper.stopPropertyChange(this.getPageCache());
      // A 100% rate cannot be applied to a zero price, hence the separate branch.
      if (BigDecimalUtil.isZero((BigDecimal) newValue)) {
        model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
        model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
      } else {
        model.setValue("discountrate", BigDecimalUtil.HUNDRED, rowIndex);
        model.setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
      }
      PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }
  }

  // 修改【赠品】
  private boolean changeIsPresent(Object newValue, int rowIndex) {

    // A null new value changes nothing. Otherwise the discount fields are written under the stop
    // flag, and the return value is true only when the row became a gift.
    if (newValue == null) {
      return false;
    }
    boolean isPresent = (Boolean) newValue;
    IDataModel model = this.getModel();
    // 停止属性变更事件
    PropertyChangeHelper.stopPropertyChange(this.getPageCache());
    // Becoming a gift: a 100% discount rate, or no discount at all when the price is zero.
    if (isPresent) {
      BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
      if (BigDecimalUtil.isZero(price)) {
        // 单价为0无法设置成折扣率100%
        model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
        model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
      } else {
        // 设置折扣率为100%
        model.setValue("discountrate", BigDecimalUtil.HUNDRED, rowIndex);
        model.setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
      }
      return true;
    }
    // No longer a gift: the discount type is cleared and the rate is set to zero.
    model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
    model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
    PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    return false;

  }

  // 修改【折扣率(%)】
  private boolean changeDiscountInfo(ChangeData changeData, int rowIndex, String propName) {

    // Checks the row's discount against its type and returns whether the caller should
    // recalculate. On failure, the field named propName is reverted and a tip is shown.
    String discountType = (String) this.getModel().getValue("discounttype", rowIndex);
    if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
      // 设置折扣率为0
      PropertyChangeHelper.stopPropertyChange(this.getPageCache());
      this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
      PropertyChangeHelper.releasePropertyChange(this.getPageCache());
      return true;
    } else {
      if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
        // 折扣类型为折扣率(%)
        BigDecimal discountRate = (BigDecimal) this.getModel().getValue("discountrate", rowIndex);
        // A percentage above 100 is rejected. For example, 120 reverts the field that just changed
        // to its old value.
        if ((discountRate != null) && discountRate.compareTo(Constants.ONE_HUNDRED) > 0) {
          // 折扣率不能大于100
          revertEntryValue(changeData, rowIndex, propName);
          this.getView().showTipNotification(
              ResManager.loadKDString("\u6298\u6263\u65b9\u5f0f\u4e3a\u201c\u6298\u6263\u7387(%)\u201d\u65f6\uff0c\u5355\u4f4d\u6298\u6263(\u7387)\u8303\u56f4\u4e3a\uff1a0\u2264\u5355\u4f4d\u6298\u6263(\u7387)\u2264100\u3002",
                  "BillTplPlugin_11", "scmc-sm-formplugin"));
          return false;
        }
        return true;
      } else {
        // For unit discount or fixed discount, the "discountrate" field holds the per-unit
        // discount and is compared against the price.
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
            || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
          // 折扣类型为单位折扣额或折扣额
          BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountrate", rowIndex);
          // Tax-inclusive bills compare against the tax-inclusive price, others against the net
          // price. For example, a unit discount of 12 with a new net price of 10 reverts the
          // price.
          boolean isTax = (Boolean) this.getModel().getValue("istax");
          if (isTax) {//如果为含税 对比含税单价
            BigDecimal priceAndTax = (BigDecimal) this.getModel()
                .getValue("priceandtax", rowIndex);
            if (discountAmount.compareTo(priceAndTax) > 0) {
              // 单位折扣(率)不能大于含税单价
              revertEntryValue(changeData, rowIndex, propName);
              if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("\u6298\u6263\u65b9\u5f0f\u4e3a\u201c\u5355\u4f4d\u6298\u6263\u989d\u201d\u65f6\uff0c\u5355\u4f4d\u6298\u6263(\u7387)\u4e0d\u80fd\u5927\u4e8e\u542b\u7a0e\u5355\u4ef7\u3002",
                        "BillTplPlugin_12", "scmc-sm-formplugin"));
              } else {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("\u6298\u6263\u65b9\u5f0f\u4e3a\u201c\u6298\u6263\u989d\u201d\u65f6\uff0c\u5355\u4f4d\u6298\u6263(\u7387)\u4e0d\u80fd\u5927\u4e8e\u542b\u7a0e\u5355\u4ef7\u3002",
                        "BillTplPlugin_34", "scmc-sm-formplugin"));
              }
              return false;
            }
          } else {//如果为不含税 对比不含税单价
            BigDecimal price = (BigDecimal) this.getModel()
                .getValue("price", rowIndex);
            if (discountAmount.compareTo(price) > 0) {
              // 单位折扣(率)不能大于单价
              revertEntryValue(changeData, rowIndex, propName);
              if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("\u6298\u6263\u65b9\u5f0f\u4e3a\u201c\u5355\u4f4d\u6298\u6263\u989d\u201d\u65f6\uff0c\u5355\u4f4d\u6298\u6263(\u7387)\u4e0d\u80fd\u5927\u4e8e\u5355\u4ef7\u3002",
                        "BillTplPlugin_13", "scmc-sm-formplugin"));
              } else {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("\u6298\u6263\u65b9\u5f0f\u4e3a\u201c\u6298\u6263\u989d\u201d\u65f6\uff0c\u5355\u4f4d\u6298\u6263(\u7387)\u4e0d\u80fd\u5927\u4e8e\u5355\u4ef7\u3002",
                        "BillTplPlugin_35", "scmc-sm-formplugin"));
              }
              return false;
            }

          }

          return true;
        }
      }
      return false;
    }

  }

  // 修改【折扣额】
  private boolean changeDiscountAmountInfo(ChangeData changeData, int rowIndex,
                                           String propName) {
    // Only a fixed-discount row is checked; any other type returns false, so no recalculation
    // follows.
    String discountType = (String) this.getModel().getValue("discounttype", rowIndex);
    if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
      // The cap is the row's amount with tax, computed from the current price and quantity rather
      // than read from the stored field.
      BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
      DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
      int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
      BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", rowIndex);
      // The entered discount is rounded to the settlement precision before the comparison.
      discountAmount = discountAmount.setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
      BigDecimal amountAndTax = BigDecimal.ZERO;
      boolean isTax = (Boolean) this.getModel().getValue("istax");
      // Tax-inclusive: quantity × tax-inclusive price, rounded. A missing quantity or price leaves
      // the cap at zero, so any positive discount is rejected.
      if (isTax) {//如果为含税 按含税单价计算
        BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
        if (qty != null && priceAndTax != null) {
          amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
        }
      } else {//如果为不含税 按单价加税率计算
        BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
        if (qty != null && price != null) {
          BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
          if (taxRate == null) {
            taxRate = BigDecimal.ZERO;
          }
          // Net price plus tax: for example, qty 2, price 50 and a 13% rate give 2 × 50 × 1.13 =
          // 113.00. A missing rate counts as zero.
          amountAndTax = qty.multiply(price).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimalUtil.HUNDRED)))
              .setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
        }
      }
      // A discount above the cap reverts the discount field and skips recalculation.
      if (discountAmount.compareTo(amountAndTax) > 0) {
        // 折扣额不能大于价税合计
        revertEntryValue(changeData, rowIndex, propName);
        this.getView()
            .showTipNotification(ResManager.loadKDString("\u6298\u6263\u65b9\u5f0f\u4e3a\u201c\u6298\u6263\u989d\u201d\u65f6\uff0c\u6298\u6263\u989d\u4e0d\u80fd\u5927\u4e8e\u201c\u6570\u91cf\u201d\u4e58\u4ee5\u201c\u542b\u7a0e\u5355\u4ef7\u201d\u3002",
                "BillTplPlugin_30", "scmc-sm-formplugin"));
        return false;
      }

      return true;
    }
    return false;
  }

  // 修改【税率】
  private boolean changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
    // Copies the rate from the chosen tax-rate record, or 0 when the choice is cleared; it always
    // returns true.
    IDataModel model = this.getModel();
    if (taxRateID != null) {
      model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
    } else {
      model.setValue("taxrate", Integer.valueOf(0), rowIndex);
    }
    return true;
  }

  // 修改【单据类型】
  private void changeBillType(DynamicObject billType) {

    // 默认业务类型
    if (billType == null) {
      // With no bill type, the business type is cleared too.
      this.getModel().setValue("biztype", null);
    } else {
      // A missing entity type only logs a warning and leaves the business type unchanged.
      BillEntityType entityType = (BillEntityType) this.getModel().getDataEntityType();
      if (entityType == null) {
        // 元数据信息异常
        LOG.warn("BillEntityType is null.");
        return;
      }
      String formid = this.getView().getEntityId();
      // The default business type comes from the "sm_billtypeparam" settings for this form and
      // bill type.
      Long biztype = BizTypeHelper
          .getDefaultBizType(formid, (Long) billType.getPkValue(), "sm_billtypeparam");
      this.getModel().setValue("biztype", biztype);
    }

  }

  // 修改【物料】
  private void changeMaterial(DynamicObject material, DynamicObject oldMaterial, int rowIndex) {

    // Clears the row's material-dependent data and refills it from the new material. The price
    // fields are kept when the inventory-query key is present or when an extension says not to
    // clear them.
    boolean isInventory = false;
    if (this.getPageCache().get(BillTplPlugin.INVENTORY_QUERY) != null) {
      // 调用库存接口时赋值，不清空价格字段
      isInventory = true;
    }

    // Starts as true. Every extension result is combined with AND, so a single false keeps the
    // prices; an empty result leaves it true.
    boolean isCleanPriceField = true;
    try {
      // Extensions registered under "SCMC_SM_BILL_ISCLEANPRICEFIELD" receive the new and old
      // material and the entity name.
      PluginProxy<ICleanFieldsCasePlugin> pluginProxy = PluginProxy
          .create(null, ICleanFieldsCasePlugin.class,
              "SCMC_SM_BILL_ISCLEANPRICEFIELD", null);
      List<Boolean> isCleanSet = pluginProxy.callReplace(
          p -> p.isCleanPriceField(material, oldMaterial, this.getModel().getDataEntityType().getName(),
              new HashMap<>()));

      if (isCleanSet != null && isCleanSet.size() > 0) {
        for (Boolean b : isCleanSet) {
          isCleanPriceField = isCleanPriceField && b;
        }
        String materialName = "";
        if (material != null) {
          DynamicObject masterMaterial = material.getDynamicObject("masterid");
          if (masterMaterial != null) {
            materialName = masterMaterial.getString("name");
          }
        }
        LOG.info(new StringBuilder(materialName).append(" isCleanPriceField = ").append(isCleanPriceField).toString());
      }
    } catch (Exception e) {
      // Any extension failure is logged and rethrown as KDBizException, with the scene name and
      // the original message, which stops the material change.
      String msg = ResManager
          .loadKDString("\u5ba2\u6237\u5316\u573a\u666f[%1$s]\u63d2\u4ef6\u6267\u884c\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u5ba2\u6237\u5316\u63d2\u4ef6\u3002",
              "BillTplHelper_0", "scmc-sm-business");
      msg = String.format(msg, "SCMC_SM_BILL_ISCLEANPRICEFIELD");
      String msgTotal = new StringBuilder(msg).append(e.getMessage()).toString();
      LOG.info(msgTotal);
      throw new KDBizException(msgTotal);
    }

    // 临时阻断属性变更事件
    PropertyChangeHelper.stopPropertyChange(this.getPageCache());

    // All clearing and refilling happen under the stop flag, so clearing quantities or prices does
    // not start recalculation for each field.
    this.getModel().setValue("materialname", null, rowIndex);
    this.getModel().setValue("materialmasterid", null, rowIndex);
    this.getModel().setValue("materialversion", null, rowIndex);
    this.getModel().setValue("unit", null, rowIndex);
    this.getModel().setValue("baseunit", null, rowIndex);
    this.getModel().setValue("auxunit", null, rowIndex);
    this.getModel().setValue("ispresent", null, rowIndex);
    this.getModel().setValue("productline", null, rowIndex);

    this.getModel().setValue("taxamount", null, rowIndex);
    this.getModel().setValue("amount", null, rowIndex);
    this.getModel().setValue("amountandtax", null, rowIndex);
    this.getModel().setValue("curtaxamount", null, rowIndex);
    this.getModel().setValue("curamount", null, rowIndex);
    this.getModel().setValue("curamountandtax", null, rowIndex);

    this.getModel().setValue("qty", null, rowIndex);
    this.getModel().setValue("baseqty", null, rowIndex);
    this.getModel().setValue("auxqty", null, rowIndex);
    // Price, tax rate and discount settings are cleared only when both conditions allow it; the
    // discount amount is cleared in every case.
    if (!isInventory && isCleanPriceField) {
      this.getModel().setValue("price", null, rowIndex);
      this.getModel().setValue("priceandtax", null, rowIndex);
      this.getModel().setValue("taxrateid", null, rowIndex);
      this.getModel().setValue("taxrate", null, rowIndex);
      this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
      this.getModel().setValue("discountrate", null, rowIndex);
    }
    this.getModel().setValue("discountamount", null, rowIndex);

    this.getModel().setValue("lotnumber", null, rowIndex);
    this.getModel().setValue("lot", null, rowIndex);
    this.getModel().setValue("configuredcode", null, rowIndex);

    // The lot enablement is re-evaluated for this one row, since the material decides whether lots
    // apply.
    RowDataEntity rowDataEntity = new RowDataEntity(rowIndex,
        this.getModel().getEntryRowEntity("billentry", rowIndex));
    LotCacheHelper.setLotEnable(Collections.singletonList(rowDataEntity), this.getView(),
        this.getPageCache());

    // With no new material, the row stays cleared.
    if (material != null) {
      DynamicObject masterMaterial = material.getDynamicObject("masterid");
      if (masterMaterial != null) {
        this.getModel().setValue("materialmasterid", masterMaterial.getPkValue(), rowIndex);
        this.getModel().setValue("materialname", masterMaterial.getString("name"), rowIndex);
        // 获取物料税率后，根据物料的税率进行处理
        if ((masterMaterial.getDynamicObject("taxrate") != null)
            && (this.getModel().getValue("taxrateid", rowIndex) == null)) {
          // The material's tax rate applies only when the row has none. That is the case when the
          // price fields were just cleared, so kept prices also keep their rate.
          this.getModel().setValue("taxrateid", masterMaterial.getDynamicObject("taxrate").getPkValue(), rowIndex);
          // The rate value is loaded from "bd_taxrate" by id and is assumed to exist.
          DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
              new QFilter[]{new QFilter("id", "=", masterMaterial.getDynamicObject("taxrate").getPkValue())});
          this.getModel().setValue("taxrate", taxrate.getBigDecimal("taxrate"), rowIndex);
        } else {
          // 物料没有税率，取客户税率
          DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
          // Without a material tax rate, the customer's rate fills a row that still has none.
          if (customer != null && customer.getDynamicObject("taxrate") != null) {
            if (this.getModel().getValue("taxrateid", rowIndex) == null) {
              this.getModel().setValue("taxrateid", customer.getDynamicObject("taxrate").getPkValue(), rowIndex);
              DynamicObject customerTaxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
                  new QFilter[]{
                      new QFilter("id", "=", customer.getDynamicObject("taxrate").getPkValue())});
              this.getModel().setValue("taxrate", customerTaxrate.getBigDecimal("taxrate"), rowIndex);
            }
          }
        }
        if (masterMaterial.getDynamicObject("baseunit") != null) {
          this.getModel().setValue("baseunit", masterMaterial.getDynamicObject("baseunit").getPkValue(), rowIndex);
        }
        // The sales unit comes from the material record itself, while the base unit, auxiliary
        // unit and product line come from its master record.
        if ((material.getDynamicObject("salesunit") != null)) {
          this.getModel().setValue("unit", material.getDynamicObject("salesunit").getPkValue(), rowIndex);
        }
        if (masterMaterial.getDynamicObject("auxptyunit") != null) {
          this.getModel().setValue("auxunit", masterMaterial.getDynamicObject("auxptyunit").getPkValue(), rowIndex);
        }
        if (masterMaterial.getDynamicObject("productline") != null) {
          this.getModel().setValue("productline", masterMaterial.getDynamicObject("productline").getPkValue(), rowIndex);
        }
      }

      // 修改的不是当前行时，行类型与当前行保持一致
      int curRow = this.getModel().getEntryCurrentRowIndex("billentry");
      // When the change arrives for a row other than the current one, for example during a batch
      // fill, the row copies the current row's line type.
      if (curRow != rowIndex) {
        this.getModel().setValue("linetype", this.getModel().getValue("linetype", curRow), rowIndex);
      }
    }
    // 释放字段属性变更事件
    PropertyChangeHelper.releasePropertyChange(this.getPageCache());

    // The header totals are redone after the stop flag is released, because the row amounts were
    // cleared.
    this.calcTotalAmount();
  }

  /**
   * 回写属性值
   *
   * @param changeData 变更数据
   * @param rowIndex   行号
   * @param propName   字段名称
   */
  private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
    // 暂停属性变更事件触发
    PropertyChangeHelper.stopPropertyChange(this.getPageCache());
    // Writing the old value back under the stop flag stops propertyChanged from checking it again.
    this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
    PropertyChangeHelper.releasePropertyChange(this.getPageCache());
  }

  /**
   * 检查[销售组织]必填
   *
   * @param e F7选择事件
   */
  private boolean checkOrgIsNull(BeforeF7SelectEvent e) {
    // With no sales org, the lookup is cancelled, a tip is shown and the "beforeF7Select" listener
    // is stopped through PluginConnectControllHelper. True tells the caller to return.
    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    if (org == null) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9500\u552e\u7ec4\u7ec7\u3002",
              "BillTplPlugin_16", "scmc-sm-formplugin"));
      e.setCancel(true);
      PluginConnectControllHelper
          .stopListener(this.getPageCache(), "beforeF7Select");
      return true;
    }
    return false;
  }

  /**
   * 判断是否反算
   *
   * @return 是否反算金额
   */
  private boolean isBackCalculate() {

    // Forms without an "inputamount" control are never in back-calculation mode. Otherwise the
    // field value decides whether amount-driven edits skip forward recalculation.
    Boolean inputamount = Boolean.FALSE;
    if (this.getControl("inputamount") != null) {
      inputamount = (Boolean) this.getModel().getValue("inputamount");
    }
    return inputamount;
  }

  /**
   * 获取缓存中的分录行类型
   *
   * @return 行类型
   */
  private Long getDefLineTypeFromPageCache(DynamicObject biztype) {
    // A missing business type, or one with key 0, has no default line type.
    if ((biztype == null) || Objects.equals(Long.valueOf(0), biztype.getPkValue())) {
      return null;
    }
    // A cached id is reused, so adding many rows does not repeat the BizTypeHelper lookup.
    String lineTypeIDCache = this.getPageCache().get(CACHE_KEY_DEF_LINETYPEID);
    if (StringUtils.isNotEmpty(lineTypeIDCache)) {
      return Long.valueOf(lineTypeIDCache);
    }
    // Only a real, non-zero result is cached; otherwise null is returned and the next call tries
    // again.
    Long lineTypeID = BizTypeHelper.getDefaultLineType((Long) biztype.getPkValue());
    if (lineTypeID != null && !Objects.equals(Long.valueOf(0), lineTypeID)) {
      this.getPageCache().put(CACHE_KEY_DEF_LINETYPEID, String.valueOf(lineTypeID));
      return lineTypeID;
    }
    return null;
  }

  /**
   * 变更类型
   *
   * @param changeData 变更数据
   */
  private void xChangeType(ChangeData changeData) {

    // Only two transitions act: update to cancel calls resetAmount with factor 1, and cancel back
    // to update calls it with factor -1. Any other transition leaves the amounts alone.
    Object newValue = changeData.getNewValue();
    Object oldValue = changeData.getOldValue();
    // 从更新，变更到已取消
    if (ChangeTypeEnum.UPDATE.getValue().equals(oldValue) && ChangeTypeEnum.CANCEL
        .getValue().equals(newValue)) {
      // 金额回冲
      AmountCalcHelper.resetAmount(this.getModel(), new int[]{changeData.getRowIndex()},
          BigDecimal.ONE);
    }
    // 从已取消，变更到更新
    else {
      if (ChangeTypeEnum.CANCEL.getValue().equals(oldValue) && ChangeTypeEnum.UPDATE.getValue()
          .equals(newValue)) {
        AmountCalcHelper.resetAmount(this.getModel(), new int[]{changeData.getRowIndex()},
            BigDecimal.ONE.negate());
      }
    }
  }

  /**
   * @param rowIndexs 行索引
   * @titile 计算分录金额
   */
  public void calculateAmount(int[] rowIndexs) {

    // Calls the two-argument form with FALSE, the default used by most handlers.
    this.calculateAmount(rowIndexs, Boolean.FALSE);

  }

  /**
   * For each listed row, builds an AmountInfo from the header (tax mode, currencies, exchange rate
   * and type) and the row prices, quantity, tax and discount. The helper computes it, the results
   * are written back, and the header totals are recalculated once at the end.
   */
  public void calculateAmount(int[] rowIndexs, Boolean isCalDiscountRate) {

    IDataModel model = this.getModel();
    DynamicObjectCollection entryInfos = model.getEntryEntity("billentry");
    for (int rowIndex : rowIndexs) {
      // 单据抬头信息
      boolean isTax = (Boolean) model.getValue("istax");
      DynamicObject currency = (DynamicObject) model.getValue("currency");
      // Each missing currency falls back to 10 decimal places for its amounts.
      int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
      DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
      int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
      BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
      String exchangeType = (String) model.getValue("exchangetype");
      // 数量
      BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
      BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
      BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
      BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
      String discountType = (String) model.getValue("discounttype", rowIndex);
      BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
      BigDecimal discountAmount = (BigDecimal) model.getValue("discountamount", rowIndex);

      // The AmountInfo also carries the entity name and the row object itself, alongside the
      // explicit setters.
      AmountInfo amountInfo = new AmountInfo(this.getModel().getDataEntityType().getName(), entryInfos.get(rowIndex));
      amountInfo.setTax(isTax);
      amountInfo.setQty(qty);
      amountInfo.setPrice(price);
      amountInfo.setPriceAndTax(priceAndTax);
      amountInfo.setTaxRate(taxRate);
      amountInfo.setDiscountType(discountType);
      amountInfo.setDiscountRate(discountRate);
      amountInfo.setDiscountAmount(discountAmount);
      amountInfo.setExChangeRate(exChangeRate);
      amountInfo.setExchangeType(exchangeType);
      amountInfo.setSettleAmtPrecision(settleAmtPrecision);
      amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
      amountInfo = BillTplHelper.getAmount(amountInfo, isCalDiscountRate);

      // Prices, discount figures and local-currency amounts are written under the stop flag so
      // their change handlers do not run again.
      PropertyChangeHelper.stopPropertyChange(this.getPageCache());
      // 更新单价和含税单价
      if (isTax) {
        // Only the price the user did not enter is overwritten: the net price when tax-inclusive,
        // otherwise the tax-inclusive price.
        model.setValue("price", amountInfo.getPrice(), rowIndex);
      } else {
        model.setValue("priceandtax", amountInfo.getPriceAndTax(), rowIndex);
      }
      BigDecimal amount = amountInfo.getAmount();
      BigDecimal taxAmount = amountInfo.getTaxAmount();
      BigDecimal amountAndTax = amountInfo.getAmountAndTax();
      // 更新折扣率
      model.setValue("discountrate", amountInfo.getDiscountRate(), rowIndex);
      // 更新折扣额
      model.setValue("discountamount", amountInfo.getDiscountAmount(), rowIndex);

      // 设置本位币金额
      model.setValue("curamount", amountInfo.getCurAmount(), rowIndex);
      model.setValue("curtaxamount", amountInfo.getCurTaxAmount(), rowIndex);
      model.setValue("curamountandtax", amountInfo.getCurAmountAndTax(), rowIndex);
      // The flag is released before the amount fields are written, so those three writes raise
      // normal change events.
      PropertyChangeHelper.releasePropertyChange(this.getPageCache());
      // 设置金额
      model.setValue("amount", amount, rowIndex);
      model.setValue("taxamount", taxAmount, rowIndex);
      model.setValue("amountandtax", amountAndTax, rowIndex);

    }
    // The totals are summed once after all rows, not per row.
    this.calcTotalAmount();
  }

  /**
   * 计算头部合计金额
   */
  private void calcTotalAmount() {
    IDataModel model = this.getModel();
    // The helper returns header field names mapped to totals from the full entity, and each one is
    // written onto the header.
    Map<String, BigDecimal> result = AmountCalcHelper.calcTotalAmount(model.getDataEntity(true));
    for (Map.Entry<String, BigDecimal> entry : result.entrySet()) {
      model.setValue(entry.getKey(), entry.getValue());
    }
  }

  /**
   * 计算分录金额(整单)
   */
  private void calculateAmount4WholeBill() {

    // Same per-row calculation as calculateAmount, but for every row and with the helper's default
    // mode. The header totals are added up here instead of through calcTotalAmount.
    IDataModel model = this.getModel();
    DynamicObjectCollection entrys = model
        .getEntryEntity("billentry");
    // A bill with no rows keeps its header totals unchanged.
    if ((entrys == null) || (entrys.size() == 0)) {
      return;
    }
    BigDecimal totaltaxamount = BigDecimal.ZERO;
    BigDecimal totalamount = BigDecimal.ZERO;
    BigDecimal curtotalamount = BigDecimal.ZERO;
    BigDecimal totalallamount = BigDecimal.ZERO;
    BigDecimal curtotalallamount = BigDecimal.ZERO;
    for (int i = 0; i < entrys.size(); i++) {
      // 单据抬头信息
      boolean isTax = (Boolean) model.getValue("istax");
      DynamicObject currency = (DynamicObject) model.getValue("currency");
      int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
      DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
      int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
      BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
      // 数量
      BigDecimal qty = (BigDecimal) model.getValue("qty", i);
      BigDecimal price = (BigDecimal) model.getValue("price", i);
      BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", i);
      BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", i);
      String discountType = (String) model.getValue("discounttype", i);
      BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", i);
      BigDecimal discountAmount = (BigDecimal) model.getValue("discountamount", i);
      String exchangeType = (String) model.getValue("exchangetype");

      AmountInfo amountInfo = new AmountInfo(this.getModel().getDataEntityType().getName(), entrys.get(i));
      amountInfo.setTax(isTax);
      amountInfo.setQty(qty);
      amountInfo.setPrice(price);
      amountInfo.setPriceAndTax(priceAndTax);
      amountInfo.setTaxRate(taxRate);
      amountInfo.setDiscountType(discountType);
      amountInfo.setDiscountRate(discountRate);
      amountInfo.setDiscountAmount(discountAmount);
      amountInfo.setExChangeRate(exChangeRate);
      amountInfo.setSettleAmtPrecision(settleAmtPrecision);
      amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
      amountInfo.setExchangeType(exchangeType);
      // Unlike calculateAmount, this calls the one-argument form of getAmount.
      amountInfo = BillTplHelper.getAmount(amountInfo);

      PropertyChangeHelper.stopPropertyChange(this.getPageCache());
      // 更新单价和含税单价
      if (isTax) {
        model.setValue("price", amountInfo.getPrice(), i);
      } else {
        model.setValue("priceandtax", amountInfo.getPriceAndTax(), i);
      }
      BigDecimal amount = amountInfo.getAmount();
      BigDecimal taxAmount = amountInfo.getTaxAmount();
      BigDecimal amountAndTax = amountInfo.getAmountAndTax();
      BigDecimal curAmount = amountInfo.getCurAmount();
      BigDecimal curAmountAndTax = amountInfo.getCurAmountAndTax();
      // 更新折扣率
      model.setValue("discountrate", amountInfo.getDiscountRate(), i);
      // 更新折扣额
      model.setValue("discountamount", amountInfo.getDiscountAmount(), i);

      // 设置本位币金额
      model.setValue("curamount", curAmount, i);
      model.setValue("curtaxamount", amountInfo.getCurTaxAmount(), i);
      model.setValue("curamountandtax", curAmountAndTax, i);
      PropertyChangeHelper.releasePropertyChange(this.getPageCache());
      // 设置金额
      model.setValue("amount", amount, i);
      model.setValue("taxamount", taxAmount, i);
      model.setValue("amountandtax", amountAndTax, i);

      // Every row's results are assumed non-null, because they are added without checks.
      totaltaxamount = totaltaxamount.add(taxAmount);
      totalamount = totalamount.add(amount);
      curtotalamount = curtotalamount.add(curAmount);
      totalallamount = totalallamount.add(amountAndTax);
      curtotalallamount = curtotalallamount.add(curAmountAndTax);
    }
    // Five header totals are written here; the local tax total is not among them.
    model.setValue("totalamount", totalamount);
    model.setValue("totaltaxamount", totaltaxamount);
    model.setValue("totalallamount", totalallamount);
    model.setValue("curtotalamount", curtotalamount);
    model.setValue("curtotalallamount", curtotalallamount);
  }

  /**
   * 当【含税】字段为否时，折扣类型为单位折扣额或折扣额的分录，【单位折扣（率）】不能大于【单价】，否则提示行号。
   *
   * @param isTax 含税
   * @return 校验是否通过
   */
  private boolean checkDiscount(Boolean isTax) {
    // Passes at once for tax-inclusive. For tax-exclusive pricing, every row with a unit or fixed
    // discount must not have a discount above its net price.
    Boolean checkResult = Boolean.TRUE;
    if (!isTax) {
      DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
          .getDynamicObjectCollection("billentry");
      List<String> errorMsgList = new ArrayList<>(8);
      for (DynamicObject entry : entrys) {
        String discountType = entry.getString("discounttype");
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
            || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
          BigDecimal dicountRate = entry.getBigDecimal("discountrate");
          BigDecimal price = entry.getBigDecimal("price");
          // Each failing row's sequence number is collected, so all offenders appear in one tip.
          // For example, rows 2 and 5 are both listed and the result is false.
          if (dicountRate.compareTo(price) > 0) {
            checkResult = Boolean.FALSE;
            errorMsgList.add(entry.getString("seq"));
          }
        }
      }
      // The failing rows are joined into one list for the message.
      if (!checkResult && (errorMsgList.size() > 0)) {
        // 第X行，...
        String errorRows = errorMsgList.stream().map(String::valueOf)
            .collect(Collectors.joining("\u3001"));
        this.getView()
            .showTipNotification(String.format(ResManager
                    .loadKDString("\u201c\u542b\u7a0e\u201d\u5207\u6362\u4e3a\u201c\u5426\u201d\u65f6\uff0c\u7269\u6599\u660e\u7ec6\u7b2c%1$s\u884c\u201c\u5355\u4f4d\u6298\u6263(\u7387)\u201d\u4e0d\u80fd\u5927\u4e8e\u201c\u5355\u4ef7\u201d\uff0c\u8bf7\u4fee\u6539\u3002",
                        "BillTplPlugin_28", "scmc-sm-formplugin"),
                errorRows));
      }
    }
    return checkResult;
  }

  /**
   * 切换单据类型后重置业务类型并重建分录
   */
  private void changeBillTypeWithBizType(DynamicObject billType) {

    // A null bill type does nothing. Otherwise the default business type is set silently and the
    // entry is rebuilt, with no confirmation.
    if (billType != null) {
      BillEntityType entityType = (BillEntityType) this.getModel().getDataEntityType();
      if (entityType == null) {
        // 元数据信息异常
        LOG.warn("BillEntityType is null.");
        return;
      }
      String formid = this.getView().getEntityId();
      Long biztype = BizTypeHelper
          .getDefaultBizType(formid, (Long) billType.getPkValue(), "sm_billtypeparam");
      // Inside beginInit, the business-type change does not trigger the business-type confirm.
      this.getModel().beginInit();
      this.getModel().setValue("biztype", biztype);
      this.getModel().endInit();
      this.getView().updateView("biztype");

      // On "sm_salorder", the receipt-plan entry is cleared as well; unlike confirmCallBack, the
      // delivery entry is kept.
      this.getModel().deleteEntryData("billentry");
      if ("sm_salorder".equals(this.getView().getEntityId())) {
        this.getModel().deleteEntryData("recplanentry");
      }
      // One fresh row gets the new business type's defaults before the totals are recalculated.
      this.getModel().createNewEntryRow("billentry");
      this.initNewDataEntry(0);
      BillTplHelper.calculateAmount4WholeBill(this.getModel().getDataEntity(), this.getModel());
      this.doRefreshHeadAmount();
    }

  }

  @Override
  public void click(EventObject evt) {
    // A click on the lot-number field opens the lot lookup when the lot master file is in use;
    // otherwise only a tip is shown.
    String key = ((Control) evt.getSource()).getKey();
    if ("lotnumber".equals(key)) {
      if (LotHelper.isUseLotMainFile()) {
        BasedataEdit lotf7 = this.getControl("lot");
        lotf7.click();
      } else {
        this.getView()
            .showTipNotification(ResManager
                .loadKDString("\u672a\u542f\u7528\u6279\u53f7\u4e3b\u6863\u3002", "BillTplPlugin_27",
                    "scmc-sm-formplugin"));
      }

    }
  }

  /**
   * 修改【数量】
   */
  private void changeQty(int rowIndex) {
    // When the inventory-query key is present, the row's six amount fields are blanked; the qty
    // case then recalculates them.
    if (this.getPageCache().get(BillTplPlugin.INVENTORY_QUERY) != null) {
      // 调用库存接口时清空金额
      this.getModel().setValue("taxamount", null, rowIndex);
      this.getModel().setValue("amount", null, rowIndex);
      this.getModel().setValue("amountandtax", null, rowIndex);
      this.getModel().setValue("curtaxamount", null, rowIndex);
      this.getModel().setValue("curamount", null, rowIndex);
      this.getModel().setValue("curamountandtax", null, rowIndex);
    }
  }

  private void setDiscountRateScale(Object newValue) {
    // Uses 4 decimal places unless a settlement currency gives its price precision. For example, a
    // precision of 6 makes the client show discount rates with 6 places.
    int priceRecision = 4;
    if (newValue instanceof DynamicObject) {
      DynamicObject settleCurrency = (DynamicObject) newValue;
      priceRecision = settleCurrency.getInt("priceprecision");
    }
    ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView()
        .getService(IClientViewProxy.class);
    // Calls the client grid's "setColEditorProp" for the "discountrate" column with "sc" set to
    // the chosen precision.
    clientViewProxy.invokeControlMethod("billentry", "setColEditorProp",
        new Object[]{"discountrate", "sc", priceRecision});
  }
}
