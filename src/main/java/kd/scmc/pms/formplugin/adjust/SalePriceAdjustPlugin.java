/*
 * Form plugin for a sale price adjustment bill. It sets which fields are visible and required from
 * the applymaterial, applycustomer and istax values, and it narrows the tax rate and unit lookups.
 * When a row's material or material group changes, it clears that price row and fills it again,
 * and it enables or disables the lotnumber cell on each row from material inventory records. The
 * page cache holds the shared state: afterBindData stores the allowed tax rate ids that the tax
 * rate lookup and material changes later read, the lot flags are kept per material and org, and a
 * STOP flag tells propertyChanged to skip the writes the plugin makes itself. A batch adjustment
 * opens a modal form with the current row prices, and closedCallBack applies what that form
 * returns.
 */
package kd.scmc.pms.formplugin.adjust;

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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustFlagEnum;
import kd.scmc.pms.business.helper.PriceTplHelper;

/**
 * One instance serves a single bill page, and its state lives in the page cache rather than in
 * fields, so it survives between requests on the same page.
 */
public class SalePriceAdjustPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    public static Log logger = LogFactory.getLog(SalePriceAdjustPlugin.class);

    /**
     * Page cache key of the allowed tax rate ids
     */
    public static final String TAXRATE_FILTER = "taxrate_filter";

    /**
     * Page cache key of the lot enable flags per material and org
     */
    public static final String ENABLE_LOT = "enable_lot";

    /**
     * The advcontoolbarap toolbar is fetched without a null check, so the form must contain it.
     * beforeF7Select acts only on adjtaxrateid and unit; the material and customer listeners reach
     * its default branch and change nothing.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final Toolbar check = this.getView().getControl("advcontoolbarap");
        check.addItemClickListener(this);
        final BasedataEdit taxrateid = this.getView().getControl("adjtaxrateid");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }

        final Toolbar toolbar = this.getView().getControl("tb_entry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

        final BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        final BasedataEdit unit = this.getView().getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }

        final BasedataEdit customerEdit = this.getView().getControl("customer");
        if (customerEdit != null) {
            customerEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Each new row starts with the NEW adjust flag. The cancel button in itemClick relies on it:
     * rows flagged NEW are deleted outright, while rows flagged RETAIN are only marked CANCEL.
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        final RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        final String keyName = e.getEntryProp().getName();
        final IDataModel model = this.getModel();
        switch (keyName) {
            case "customerentryentity":
                for (final RowDataEntity rowDataEntity : rowDataEntities) {

                    final int rowIndex = rowDataEntity.getRowIndex();
                    model.setValue("cusadjustflag", AdjustFlagEnum.NEW.getValue(), rowIndex);
                }
                break;
            case "priceentryentity":
                for (final RowDataEntity rowDataEntity : rowDataEntities) {

                    final int rowIndex = rowDataEntity.getRowIndex();
                    model.setValue("adjustflag", AdjustFlagEnum.NEW.getValue(), rowIndex);
                }
                // Only price rows carry a material and a lot number, so lot enablement is worked
                // out just for them.
                this.setLotEnable(Arrays.asList(rowDataEntities));
                break;
            default:
                break;
        }

    }

    /**
     * applymaterial and applycustomer are converted with toString and istax is unboxed, so all
     * three must hold values when the data is bound. queryTaxrate runs here so the tax rate cache
     * exists before any tax rate lookup or material change reads it.
     */
    @Override
    public void afterBindData(final EventObject e) {

        super.afterBindData(e);

        final Object applyMaterial = this.getModel().getValue("applymaterial");
        final Object applyCustomer = this.getModel().getValue("applycustomer");

        this.setMaterialVisible(applyMaterial.toString());
        this.setCustomerVisible(applyCustomer.toString());
        final Boolean istax = (Boolean) this.getModel().getValue("istax");
        this.setPriceMustInput(istax);
        this.queryTaxrate();
    }

    /**
     * rowIndex is the current row of the price entry, and only the unit branch uses it. The
     * lookup's show parameter is cast to a list parameter so a list filter can be set on it.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {

        final String key = e.getProperty().getName();
        final IDataModel bill = this.getModel();
        final int rowIndex = this.getModel().getEntryCurrentRowIndex("priceentryentity");

        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (key) {

            case "adjtaxrateid":
                // Example: a cached value of "\"11_22\"" loses its outer quotes to become 11_22,
                // which splits into the ids 11 and 22, so the filter becomes id in (11, 22).
                String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
                // the cached value is a JSON string, strip the surrounding quotes
                taxrate_filter = taxrate_filter == null ? "" : taxrate_filter.substring(1, taxrate_filter.length() - 1);
                if (StringUtils.isNotEmpty(taxrate_filter)) {
                    final String[] taxrateIds = taxrate_filter.split("_");
                    final List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);
                    for (final String id : taxrateIds) {
                        // Empty pieces, for instance from a leading or doubled underscore, are
                        // skipped so that Long.valueOf never sees an empty string.
                        if (id != null && !"".equals(id)) {
                            taxrateIdList.add(Long.valueOf(id));
                        }
                    }

                    final QFilter filter = new QFilter("id", "in", taxrateIdList);
                    showParameter.getListFilterParameter().setFilter(filter);
                } else {

                    // no allowed tax rate: show nothing
                    final QFilter filter = QFilter.of("1=-1", new Object[0]);
                    showParameter.getListFilterParameter().setFilter(filter);
                }
                break;
            // A unit can be chosen only after the row has a material; without one, a tip is shown
            // and the lookup is cancelled.
            case "unit":
                final DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
                if (material == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u7269\u6599\u4fe1\u606f\u3002", "SalesPricePlugin_3", "scmc-sm-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                final DynamicObject masterMaterial = material.getDynamicObject("masterid");
                final DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
                // When the row has no base unit yet, 0 is passed as the source unit id.
                final Long srcmuId = (baseUnit == null) ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
                final Long masterMaterialId = (Long) masterMaterial.getPkValue();
                // only units convertible from the material's base unit
                final List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
                final QFilter qFilter = new QFilter("id", "in", unitIds);
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            default:
                break;
        }
    }

    /**
     * The grid bind listener is added here, before data is bound, so entryGridBindData fires for
     * the rows being displayed and lot enablement is applied to them.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final EntryGrid entryGrid = this.getView().getControl("priceentryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void entryGridBindData(final EntryGridBindDataEvent e) {
        this.setLotEnable(e.getRows());
    }

    /**
     * Tax rate and price changes can arrive for several rows at once, for example from a batch
     * fill, so those branches walk the whole change set. The material and material group branches
     * handle only the first changed row.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // changes made by the plugin itself are ignored
        if ("STOP".equals(this.getPageCache().get("STOP"))) {
            return;
        }

        final String propName = e.getProperty().getName();
        final ChangeData[] valueSet = e.getChangeSet();
        // The new value and row of the first change serve the single-row fields.
        final Object newValue = valueSet[0].getNewValue();
        final int row = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "adjtaxrateid":
                for (int i = 0; i < valueSet.length; i++) {
                    final int rowIndex = valueSet[i].getRowIndex();
                    // The row's taxrate must be updated before caclPrice runs so the price is
                    // recalculated with the new rate.
                    this.changeTaxRateID(valueSet[i].getNewValue(), rowIndex);
                    PriceAdjustHelper.caclPrice(rowIndex, this.getModel());
                }
                break;
            case "adjprice":
            case "adjpriceandtax":
                for (int i = 0; i < valueSet.length; i++) {
                    final int rowIndex = valueSet[i].getRowIndex();
                    PriceAdjustHelper.caclPrice(rowIndex, this.getModel());
                }
                break;
            case "materialgroup":
                // STOP is set inside this call, so the field clearing it does does not come back
                // through this handler.
                this.applyMaterialGroupNoChange((DynamicObject) newValue, row);
                break;
            case "material":
                this.applyMaterialNoChange((DynamicObject) newValue, row);
                // The row entity is rebuilt after the material fields were reset and refilled, so
                // the lot check sees the new material.
                final RowDataEntity rowDataEntity =
                    new RowDataEntity(row, this.getModel().getEntryRowEntity("priceentryentity", row));
                this.setLotEnable(Collections.singletonList(rowDataEntity));
                break;
            default:
                break;
        }

    }

    /**
     * The selected rows are always read from the customer entry grid, whichever toolbar item was
     * clicked.
     */
    @Override
    public void itemClick(final ItemClickEvent e) {
        super.itemClick(e);

        final String itemKey = e.getItemKey();
        final IDataModel model = this.getModel();
        final DynamicObjectCollection customerentryentitites = model.getEntryEntity("customerentryentity");
        final EntryGrid grid = this.getView().getControl("customerentryentity");
        final int[] rows = grid.getSelectRows();

        switch (itemKey) {
            case "cancel":
                if (rows.length == 0) {

                    this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u64cd\u4f5c\u7684\u884c\u3002", "SalePriceAdjustPlugin_0", "scmc-sm-formplugin", new Object[0]));
                    return;
                }

                // i counts positions in the original list and advances even when a row is removed,
                // so it keeps matching the selected indexes. Example: with rows {0, 2} selected,
                // row 0 flagged NEW is removed and row 2 flagged RETAIN becomes CANCEL.
                Iterator<DynamicObject> it = customerentryentitites.iterator();
                final Set rowSet = Arrays.stream(rows).boxed().collect(Collectors.toSet());
                int i = 0;
                while (it.hasNext()) {
                    final DynamicObject customerentr = it.next();
                    if (rowSet.contains(i)) {
                        final String cusadjustflagA = customerentr.getString("cusadjustflag");
                        // retained rows are marked as cancelled
                        if (AdjustFlagEnum.RETAIN.getValue().equals(cusadjustflagA)) {
                            // Flags are changed directly on the entity and rows are removed
                            // through the iterator, so the grid is refreshed explicitly
                            // afterwards.
                            customerentr.set("cusadjustflag", AdjustFlagEnum.CANCEL.getValue());
                        }
                        // new rows are removed
                        if (AdjustFlagEnum.NEW.getValue().equals(cusadjustflagA)) {
                            it.remove();
                        }
                    }
                    i++;
                }
                this.getView().updateView("customerentryentity");
                break;
            // With no selection the tip is shown, and the loop below then does nothing because
            // rows is empty.
            case "retain":
                if (rows.length == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u64cd\u4f5c\u7684\u884c\u3002", "SalePriceAdjustPlugin_0", "scmc-sm-formplugin", new Object[0]));
                }
                for (final int row : rows) {
                    final DynamicObject customerentry = customerentryentitites.get(row);
                    final Object cusadjustflagC = customerentry.get("cusadjustflag");
                    // Only rows flagged CANCEL go back to RETAIN; rows with any other flag stay as
                    // they are.
                    if (cusadjustflagC.equals(AdjustFlagEnum.CANCEL.getValue())) {
                        // This write goes through the model by row index, unlike the direct entity
                        // writes in the cancel branch.
                        model.setValue("cusadjustflag", AdjustFlagEnum.RETAIN.getValue(), row);
                    }
                }
                break;
            case "batchadjust":
                final DynamicObjectCollection priceEntry = model.getEntryEntity("priceentryentity");

                if (priceEntry == null || priceEntry.size() == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("\u8c03\u6574\u660e\u7ec6\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002", "SalePriceAdjustPlugin_1", "scmc-sm-formplugin", new Object[0]));
                    return;
                }

                // The map is keyed by row index and holds each row's four current price values; it
                // is passed to the modal form as its custom parameters.
                final Map map = new HashMap(priceEntry.size());
                for (int j = 0; j < priceEntry.size(); j++) {
                    final DynamicObject entry = priceEntry.get(j);
                    Map<String, BigDecimal> filed = new HashMap<>(8);
                    filed.put("adjprice", entry.getBigDecimal("adjprice"));
                    filed.put("adjpriceandtax", entry.getBigDecimal("adjpriceandtax"));
                    filed.put("adjpricefloor", entry.getBigDecimal("adjpricefloor"));
                    filed.put("adjpriceceiling", entry.getBigDecimal("adjpriceceiling"));
                    map.put(j, filed);
                }
                final FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("sm_batchadjustment");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // When the form closes, closedCallBack is called with the action id batchadjust.
                fsp.setCloseCallBack(new CloseCallBack(this, "batchadjust"));
                fsp.setCustomParams(map);

                this.getView().showForm(fsp);
                break;
            default:
                break;
        }
    }

    /**
     * The return data is null when the form is closed without confirming, and nothing changes in
     * that case.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);

        final String actionId = e.getActionId();
        if ("batchadjust".equals(actionId)) {
            final Map returnMap = (Map) e.getReturnData();

            if (returnMap == null) {
                return;
            }
            final String scope = (String) returnMap.get("radiogroup");

            final PriceBatchAdjustInfo adjustInFo = (PriceBatchAdjustInfo) returnMap.get("batchadjustinfo");
            final int count = this.getModel().getEntryRowCount("priceentryentity");
            final EntryGrid entryGrid = this.getControl("priceentryentity");
            // By default the adjustment applies to the rows selected in the price grid.
            int[] rows = entryGrid.getSelectRows();
            // scope ALL applies the adjustment to every row, otherwise to the selected rows
            if ("ALL".equals(scope)) {
                // Example: with 3 price rows and scope ALL, rows becomes [0, 1, 2].
                rows = new int[count];
                for (int i = 0; i < count; i++) {
                    rows[i] = i;
                }
            }
            // caclAdjustResult writes into the data entity rather than through the model, so each
            // affected cell is refreshed by hand below: the adjusted field plus both prices and
            // the tax rate.
            PriceAdjustHelper.caclAdjustResult(Collections.singletonList(adjustInFo), this.getModel().getDataEntity(true),
                rows);
            for (int i = 0; i < rows.length; i++) {
                final String field = adjustInFo.getField();
                this.getView().updateView(field, rows[i]);
                this.getView().updateView("adjpriceandtax", rows[i]);
                this.getView().updateView("adjprice", rows[i]);
                this.getView().updateView("taxrate", rows[i]);
            }
        }
    }

    /**
     * A cleared lookup arrives as a non-DynamicObject value, so the rate falls back to 0 instead
     * of being left stale.
     */
    private void changeTaxRateID(final Object newValue, final int rowIndex) {
        final IDataModel model = this.getModel();
        if (newValue instanceof DynamicObject) {
            final DynamicObject adjtaxRateID = (DynamicObject) newValue;
            model.setValue("taxrate", adjtaxRateID.get("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", Integer.valueOf(0), rowIndex);
        }
    }

    /**
     * With tax the tax-inclusive price is required and the net price is optional, and without tax
     * it is the other way round. A null istax throws when it is unboxed.
     */
    private void setPriceMustInput(final Boolean istax) {
        final AmountEdit adjPriceAndTaxControl = this.getView().getControl("adjpriceandtax");
        final AmountEdit adjPriceControl = this.getView().getControl("adjprice");

        if (istax) {
            adjPriceAndTaxControl.setMustInput(true);
            adjPriceControl.setMustInput(false);
        } else {
            adjPriceAndTaxControl.setMustInput(false);
            adjPriceControl.setMustInput(true);
        }
    }

    /**
     * Mode A works per material and unit, and mode B per material group. Any other value changes
     * no field. Mode B hides baseunit, while mode A leaves its visibility alone.
     */
    private void setMaterialVisible(final String newValue) {

        final BasedataEdit materialControl = this.getView().getControl("material");
        final BasedataEdit materialGroupControl = this.getView().getControl("materialgroup");
        final BasedataEdit unitControl = this.getView().getControl("unit");

        if (newValue != null && "A".equals(newValue)) {
            materialControl.setMustInput(true);
            unitControl.setMustInput(true);
            materialGroupControl.setMustInput(false);

            this.getView().setVisible(false, new String[] {"materialgroup"});
            this.getView().setVisible(false, new String[] {"materialgroupname"});
            this.getView().setVisible(true, new String[] {"material"});
            this.getView().setVisible(true, new String[] {"materialname"});
            this.getView().setVisible(true, new String[] {"model"});
            this.getView().setVisible(true, new String[] {"auxpty"});
            this.getView().setVisible(true, new String[] {"lotnumber"});
            this.getView().setVisible(true, new String[] {"unit"});

        }
        if (newValue != null && "B".equals(newValue)) {
            materialGroupControl.setMustInput(true);
            unitControl.setMustInput(false);
            materialControl.setMustInput(false);

            this.getView().setVisible(false, new String[] {"material"});
            this.getView().setVisible(false, new String[] {"materialname"});
            this.getView().setVisible(false, new String[] {"model"});
            this.getView().setVisible(false, new String[] {"auxpty"});
            this.getView().setVisible(false, new String[] {"lotnumber"});
            this.getView().setVisible(false, new String[] {"unit"});
            this.getView().setVisible(false, new String[] {"baseunit"});

            this.getView().setVisible(true, new String[] {"materialgroup"});
            this.getView().setVisible(true, new String[] {"materialgroupname"});
        }

    }

    /**
     * Mode B shows single customers and mode C shows customer groups; both show the customer
     * entry. Other values change nothing.
     */
    private void setCustomerVisible(final String newValue) {
        if (newValue != null && "B".equals(newValue)) {
            this.getView().setVisible(true, new String[] {"cus_entry"});
            this.getView().setVisible(true, new String[] {"customer"});
            this.getView().setVisible(true, new String[] {"customername"});

            this.getView().setVisible(false, new String[] {"customergroup"});
            this.getView().setVisible(false, new String[] {"customergroupname"});
        }
        if (newValue != null && "C".equals(newValue)) {
            this.getView().setVisible(false, new String[] {"customer"});
            this.getView().setVisible(false, new String[] {"customername"});

            this.getView().setVisible(true, new String[] {"customergroup"});
            this.getView().setVisible(true, new String[] {"customergroupname"});
            this.getView().setVisible(true, new String[] {"cus_entry"});
        }

    }

    /**
     * STOP brackets the clearing so propertyChanged ignores the six resets; otherwise clearing
     * adjtaxrateid and the prices would run the tax and price recalculation on an empty row.
     */
    private void applyMaterialGroupNoChange(final DynamicObject material, final int row) {
        this.getPageCache().put("STOP", "STOP");
        this.getModel().setValue("taxrate", null, row);
        this.getModel().setValue("adjprice", null, row);
        this.getModel().setValue("adjpricefloor", null, row);
        this.getModel().setValue("adjpriceceiling", null, row);
        this.getModel().setValue("adjtaxrateid", null, row);
        this.getModel().setValue("adjpriceandtax", null, row);
        // Putting null releases the flag, because propertyChanged only compares the cache value
        // with "STOP".
        this.getPageCache().put("STOP", null);
    }

    /**
     * createtime serves as the date for choosing the valid tax rates.
     */
    private void queryTaxrate() {
        final Date bizTime = (Date) this.getModel().getValue("createtime");
        final List<String> taxratelist = PriceTplHelper.getTaxRateFilter(bizTime);
        if (taxratelist.size() > 0) {
            this.getPageCache().put(TAXRATE_FILTER, SerializationUtils.toJsonString(String.join("_", taxratelist)));
        }
    }

    /**
     * Nothing happens when there are no rows or the bill has no org, and the cache is left
     * untouched in that case.
     */
    private void setLotEnable(final List<RowDataEntity> priceRows) {
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (priceRows.size() == 0 || org == null) {
            return;
        }
        Map<String, Boolean> lotCache = new HashMap<>();
        final String lotCacheStr = this.getPageCache().get(ENABLE_LOT);
        if (StringUtils.isNotEmpty(lotCacheStr)) {
            // The cache holds earlier results, so each material and org pair is looked up only
            // once per page.
            lotCache = SerializationUtils.fromJsonString(lotCacheStr, Map.class);
        }

        final Set<Long> materialSets = new HashSet<>();

        for (final RowDataEntity row : priceRows) {
            final DynamicObject entryInfo = row.getDataEntity();
            final DynamicObject materialDy = entryInfo.getDynamicObject("material");
            if (materialDy != null) {
                final DynamicObject material = materialDy.getDynamicObject("masterid");
                final Long materialID = (Long) material.getPkValue();
                // only materials not cached yet are queried
                if (!lotCache.containsKey(this.getLotCacheKey(materialID, org.getPkValue()))) {
                    materialSets.add(materialID);
                }
            }
        }

        if (materialSets.size() > 0) {
            // The lookup covers the bill's org plus the orgs that getAllToOrg returns for it. The
            // results are still stored under the bill's org id.
            final List<Long> invOrgs =
                OrgUnitServiceHelper.getAllToOrg("03", "05", (Long) org.getPkValue());

            invOrgs.add((Long) org.getPkValue());
            this.getLotCache(materialSets, invOrgs, lotCache);

        }

        // Every material collected above now has a cache entry, because getLotCache writes one for
        // each of them.
        for (final RowDataEntity row : priceRows) {
            final int rowIndex = row.getRowIndex();
            final DynamicObject entryInfo = row.getDataEntity();
            final DynamicObject materialDy = entryInfo.getDynamicObject("material");
            if (materialDy != null) {
                final DynamicObject material = materialDy.getDynamicObject("masterid");
                final Boolean enablelot = lotCache.get(this.getLotCacheKey(material.getPkValue(), org.getPkValue()));
                if (!enablelot) {
                    this.getView().setEnable(false, rowIndex, new String[] {"lotnumber"});
                } else {
                    this.getView().setEnable(true, rowIndex, new String[] {"lotnumber"});
                }
            } else {
                // A row without a material never allows a lot number.
                this.getView().setEnable(false, rowIndex, new String[] {"lotnumber"});
            }

        }
        // The merged map, including entries loaded from earlier calls, is written back for the
        // next call.
        this.getPageCache().put(ENABLE_LOT, SerializationUtils.toJsonString(lotCache));
    }

    /**
     * Example: material 100 under org 7 gives the key "100-7".
     */
    private String getLotCacheKey(final Object materialID, final Object salOrgID) {
        return new StringBuilder(String.valueOf(materialID)).append("-").append(new StringBuilder(String.valueOf(salOrgID))).toString();
    }

    /**
     * Only audited and enabled inventory records of the requested materials in the given orgs
     * count. A record with enablelot set in any of those orgs enables the material.
     */
    private void getLotCache(final Set<Long> materialSets, final List<Long> invOrgs, final Map<String, Boolean> lotCache) {
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        final QFilter materialFilter = new QFilter("masterid.id", "in", materialSets);
        final QFilter orgFilter = new QFilter("org.id", "in", invOrgs);
        final QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        final QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        final Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "enablelot,masterid",
            new QFilter[] {orgFilter, materialFilter, statusFilter, enableFilter});
        final Set<Long> materialIDs = new HashSet<>();
        final Set<Map.Entry<Object, DynamicObject>> entrySet = result.entrySet();
        for (final Map.Entry<Object, DynamicObject> entry : entrySet) {
            final DynamicObject materialInvInfo = entry.getValue();
            final Boolean enableLot = materialInvInfo.getBoolean("enablelot");
            if (enableLot) {
                materialIDs.add((Long) materialInvInfo.getDynamicObject("masterid").getPkValue());
            }
        }
        // every queried material defaults to disabled, those with lot management are then enabled
        materialSets.forEach(m -> {
            final String cacheKey = this.getLotCacheKey(m, org.getPkValue());
            lotCache.put(cacheKey, Boolean.FALSE);
        });
        materialIDs.forEach(m -> {
            final String cacheKey = this.getLotCacheKey(m, org.getPkValue());
            lotCache.put(cacheKey, Boolean.TRUE);
        });
    }

    /**
     * STOP keeps the ten resets and the refill below from reaching propertyChanged, so none of
     * these writes triggers a recalculation or a second lot check.
     */
    private void applyMaterialNoChange(final DynamicObject material, final int row) {
        this.getPageCache().put("STOP", "STOP");
        this.getModel().setValue("taxrate", null, row);
        this.getModel().setValue("auxpty", null, row);
        this.getModel().setValue("adjprice", null, row);
        this.getModel().setValue("baseunit", null, row);
        this.getModel().setValue("adjpricefloor", null, row);
        this.getModel().setValue("adjpriceceiling", null, row);
        this.getModel().setValue("lotnumber", null, row);
        this.getModel().setValue("adjtaxrateid", null, row);
        this.getModel().setValue("adjpriceandtax", null, row);
        this.getModel().setValue("unit", null, row);
        // A cleared material leaves the row blank apart from the flags and fields not reset above.
        if (material != null) {
            // The base unit comes from the master material and the unit from the material's sales
            // unit, each only when it is set.
            final DynamicObject masterMaterial = material.getDynamicObject("masterid");
            if (masterMaterial.getDynamicObject("baseunit") != null) {
                this.getModel().setValue("baseunit", masterMaterial.getDynamicObject("baseunit").getPkValue(), row);
            }
            if (material.getDynamicObject("salesunit") != null) {
                this.getModel().setValue("unit", material.getDynamicObject("salesunit").getPkValue(), row);
            }

            String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
            taxrate_filter = taxrate_filter == null ? "" : taxrate_filter.substring(1, taxrate_filter.length() - 1);
            // Splitting an empty string still yields one empty element, so the length check passes
            // even without a cache; no id then matches, and the customer fallback runs.
            final String[] taxrateIds = taxrate_filter.split("_");

            if (taxrateIds.length > 0) {
                DynamicObject taxRate = (DynamicObject) material.get("masterid.taxrate");
                // Without a material tax rate the id stays 0, which matches no allowed id.
                Long taxRateId = Long.valueOf("0");
                if (taxRate != null) {
                    taxRateId = taxRate.getLong("masterid");
                }
                // The material's own tax rate wins when it is in the allowed list; the rate and
                // the lookup id are both set.
                if (Arrays.asList(taxrateIds).contains(taxRateId.toString())) {
                    final DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
                        new QFilter[] {new QFilter("id", "=", taxRateId)});
                    this.getModel().setValue("taxrate", taxrate.getBigDecimal("taxrate"), row);
                    this.getModel().setValue("adjtaxrateid", taxRateId, row);
                } else {
                    // fall back to the customers' tax rate when all of them share a single allowed one
                    final String applycustomer = (String) this.getModel().getValue("applycustomer");
                    if ("B".equals(applycustomer)) {
                        final DynamicObjectCollection customers = this.getModel().getEntryEntity("customerentryentity");
                        final Set<Long> customerTaxRateIds = new HashSet<>();
                        // Customers without a tax rate, with id 0 or with a rate outside the
                        // allowed list are ignored, and the set removes duplicates.
                        for (final DynamicObject customer : customers) {
                            final DynamicObject c = (DynamicObject) customer.get("customer");
                            if (c != null) {
                                final Long id = (Long) c.get("taxrate.id");
                                if (id != null && !Long.valueOf("0").equals(id)) {
                                    if (Arrays.asList(taxrateIds).contains(id.toString())) {
                                        customerTaxRateIds.add(id);
                                    }
                                }
                            }
                        }
                        // Example: customer rates 5, 5 and 9, with only 5 allowed, give {5}, which
                        // is used. If 5 and 9 were both allowed, the set would hold two ids and
                        // the row's tax rate would stay empty.
                        if (customerTaxRateIds.size() == 1) {
                            taxRateId = customerTaxRateIds.iterator().next();
                            this.getModel().setValue("adjtaxrateid", taxRateId, row);
                            final DynamicObject customerTaxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
                                new QFilter[] {new QFilter("id", "=", taxRateId)});
                            this.getModel().setValue("taxrate", customerTaxrate.get("taxrate"), row);
                        }

                    }
                }
            }

        }
        // Releasing STOP lets later user edits reach propertyChanged again.
        this.getPageCache().put("STOP", null);
    }
}
