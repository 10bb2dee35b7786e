/*
 * Checks sale price list rows that arrive by file import or API and fills in bill data after each
 * row loads. initImportData runs once per batch: it hands the page cache and source rows to
 * BillImportHelper and loads the organisations the user may act on into tempCache.
 * beforeImportData and afterImportData then read "billcretype" from the page cache to decide
 * whether to act. beforeImportData rejects a row whose "org" does not resolve to a permitted
 * organisation. afterImportData defaults the creation type and completes the bill.
 */
package kd.scmc.pms.formplugin.price;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.BillCreTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pms.business.helper.BillImportHelper;
import kd.scmc.pms.business.helper.OrgHelper;
import kd.scmc.pms.business.helper.SalePriceListHelper;

public class SalePriceListImportPlugin extends AbstractFormPlugin {

	/**
	 * 临时缓存
	 */
	private Map<String, Object> tempCache = new HashMap<>(8);
	private static final String HAS_PERMISSION_ORG = "hasPermissionOrg";
	private static final String IMPORT_PROP = "importprop";
	private static final String UNDERLINE = "_";
	private static final String ID = "id";
	private static final String BOS_ORG = "bos_org";

	/**
	 * 初始化数据的时添加单据来源
	 */

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		// An empty batch returns before the page cache is flagged or permissions are loaded.
		if (sourceDataList.isEmpty()) {
			return;
		}
		// 单据来源
		IPageCache pageCache = this.getPageCache();
		BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);

		IDataModel model = (IDataModel) e.getSource();
		List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get(HAS_PERMISSION_ORG);
		// The permission list is fetched at most once per plugin instance; later batches reuse the
		// cached list. The entity name and the code "03" are passed on unchanged.
		if (hasPermissionOrg == null) {
			hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "03");
			this.tempCache.put(HAS_PERMISSION_ORG, hasPermissionOrg);
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// 判断是否有权限
		String billcretype = this.getPageCache().get("billcretype");
		// Only import and API creation types are validated; any other value skips the check.
		if (!BillImportHelper.isImport(billcretype) && !BillImportHelper.isApi(billcretype)) {
			return;
		}
		// 单据类型为导入，导入API的做校验。
		Map<String, Object> data = e.getSourceData();
		if (data == null) {
			return;
		}
		// Rows whose org does not resolve to a bos_org record are not rejected here.
		DynamicObject org = this.getBaseDataFromCache(data, "org", BOS_ORG, null, null);
		if (org == null) {
			return;
		}
		List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get(HAS_PERMISSION_ORG);
		// A missing list counts as no permission. contains compares with equals, so the primary
		// key must equal a Long in the list to match.
		if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
			Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(data.get("org"));
			if (propMap != null) {
				e.setCancel(true);
				// The message shows the value under the key that "importprop" names. For example,
				// if propMap holds importprop="number" and number="S01", the text shows "S01".
				e.addCancelMessage(0, 0,
						String.format(
								ResManager.loadKDString("销售组织“%1$s”不在用户权限范围内。",
										"SalePriceListImportPlugin_0", "scmc-sm-formplugin", new Object[0]),
								propMap.get(propMap.get(IMPORT_PROP))));
				// Stops afterImportData from running for a row that was cancelled.
				e.setFireAfterImportData(false);
			}
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		IDataModel model = this.getModel();
		String cachedBillCreType = this.getPageCache().get("billcretype");
		if (BillImportHelper.isApi(cachedBillCreType) || BillImportHelper.isImport(cachedBillCreType)) {
			DynamicObject bill = model.getDataEntity(true);
			String billCreType = bill.getString("billcretype");
			// A bill that came without a creation type is marked as created by import before
			// SalePriceListHelper completes it.
			if (CommonUtils.isNull(billCreType)) {
				bill.set("billcretype", BillCreTypeEnum.IMPORTNEW.getValue());
			}
			SalePriceListHelper.completeBillInfo(bill);
		}
	}

	/**
	 * 先从自定义的TempCache中获取Value，如果没有再从数据库中获取
	 */
	private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName,
			String select, QFilter[] qFilters) {
		// Returns null when there is no source row or the property cannot be formatted.
		if (sourceData == null) {
			return null;
		}
		Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
		if (propMap != null) {
			// importProp names both the field to filter on and the key whose value is looked up.
			// For example, importProp "number" with value "S01" gives the cache key "org_S01" and
			// the filter number = "S01".
			String importProp = (String) propMap.get(IMPORT_PROP);
			DynamicObject value = (DynamicObject) this.tempCache.get(propName + UNDERLINE + propMap.get(importProp));
			if (value == null) {
				// Callers can pass null to get the defaults: select only "id" and filter on the
				// import property.
				if (select == null) {
					select = ID;
				}
				if (qFilters == null) {
					qFilters = new QFilter[] { new QFilter(importProp, "=", propMap.get(importProp)) };
				}
				value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
			}
			return value;
		}
		return null;
	}
}
