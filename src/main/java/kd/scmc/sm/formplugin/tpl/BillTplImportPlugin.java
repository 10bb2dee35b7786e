/*
 * Validates and completes sales bills created by import or API calls, in three platform events.
 * initImportData reads the bill creation type from the source rows and saves it in the page cache.
 * beforeImportData reads that type and checks each source row: organization permission and sales
 * function, bill type against the form, the customer's roles, the contact and the salesperson; it
 * also fills missing customer references. afterImportData, for imports only, fills header defaults
 * (business type, dates, currency, exchange rate), sets owners through setOwner, completes entry
 * rows and recalculates amounts. Lookups shared by these steps are kept in tempCache for the
 * plugin instance's lifetime.
 */
package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.StatusEnum;

public class BillTplImportPlugin extends AbstractFormPlugin 
{
	private static final Log log = LogFactory.getLog(BillTplImportPlugin.class);
	//单据创建类型-导入
	private static final String BILLCRETYPE = "1";
	/**
	 * Keys into the map returned by CurrencyHelper.getCurrencyAndExRateTable, holding the
	 * organization's base currency id and exchange rate table id.
	 */
	private static final String BASECURRRENCY = "baseCurrencyID";
	private static final String EXRATETABLE = "exchangeRateTableID";
	/**
	 * Form id of the bill type parameter, passed both to SystemParamServiceHelper when loading
	 * bill type parameters and to BizTypeHelper when choosing a default business type.
	 */
	private static final String PARAMFORMID = "sm_billtypeparam";
	//缓存，提升性能
	private Map<String, Object> tempCache = new HashMap<>();
	@Override
	public void initImportData(InitImportDataEventArgs e){
		// Timing is logged only when the method reaches its end; the early returns below skip the
		// log.
		long start = System.currentTimeMillis();
		try (TraceSpan span = Tracer.create("BillTplImportPlugin", "initImportData");) {
			String billcretype = "";
			List<Map<String, Object>> sourceDataList = e.getSourceDataList();
			// With no source rows nothing is written to the page cache, so the later events find
			// no creation type there.
			if(sourceDataList.isEmpty()) {
				return;
			}
			// Takes the first non-null value while the result is still blank and does not stop
			// early; for rows with billcretype null, "2", "1" the result is "2". If no row has a
			// non-empty value, the import type is used.
			for(Map data:sourceDataList) {
				if(data.get("billcretype")!=null
						&&StringUtils.isBlank(billcretype)) {
					billcretype=(String)data.get("billcretype");
				}
			}
			if(!StringUtils.isEmpty(billcretype)) {
				getPageCache().put("billcretype", billcretype);
			}else {
				billcretype = BILLCRETYPE;
				getPageCache().put("billcretype", billcretype);
			}
			// Only import and API creation types need the permission list; any other type leaves
			// tempCache untouched.
			if(!BillImportHelper.isImport(billcretype)&&!BillImportHelper.isApi(billcretype)) {
				return;
			}
			IDataModel model = (IDataModel)e.getSource();
			// The permitted organization ids are fetched once per plugin instance and reused by
			// beforeImportData for every row; "03" is passed to OrgHelper as it stands.
			List<Long> hasPermissionOrg = (List)tempCache.get("hasPermissionOrg");
			if(hasPermissionOrg==null) {
				hasPermissionOrg=OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "03");
				tempCache.put("hasPermissionOrg", hasPermissionOrg);
			}
		}
		long end = System.currentTimeMillis();
		log.info("initImportData tims："+(end-start));
	}
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e)
	{
		// Runs once per source row; cancelling the event rejects that row and
		// setFireAfterImportData(false) keeps afterImportData from running for it.
		try (TraceSpan span = Tracer.create("BillTplImportPlugin", "beforeImportData");) {
			log.info("start beforeImportData ");
			// Requests whose client URL contains "appendentryrows" skip every check here, and
			// afterImportData skips its defaults on the same condition.
			String url = RequestContext.get().getClientUrl();
			if(url!=null&&url.contains("appendentryrows")) {
				return;
			}
			// Relies on initImportData having stored the creation type; rows of any type other
			// than import or API pass without checks.
			String billcretype = getPageCache().get("billcretype");
			if(!BillImportHelper.isImport(billcretype)&&!BillImportHelper.isApi(billcretype)) {
				return;
			}
			IDataModel model = this.getModel();
			long t1 = System.currentTimeMillis();
			log.info("try to get org ");
			// A row whose organization can't be resolved returns without cancelling, so it is not
			// rejected here and skips all later checks.
			DynamicObject org = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "org", "bos_org", "id,fissale", null,tempCache);
			if(org==null) {
				log.info(" org is null " );
				return ;
			}
			List<Long> hasPermissionOrg = (List)tempCache.get("hasPermissionOrg");
			// If the permission list was never cached, every row with an organization is rejected
			// as outside the user's scope.
			if(hasPermissionOrg==null||!hasPermissionOrg.contains(org.getPkValue())) {
				BillImportHelper.format4ImportAndApi(e.getSourceData().get("org"));
				e.setCancel(true);
				e.setCancelMessage(String.format(ResManager.loadKDString("销售组织“%s”不在用户权限范围内。", "BillTplImportPlugin_0", "scmc-sm-formplugin",
						new Object[0]), org.get("number")));
				e.setFireAfterImportData(false);
				return  ;
			}
			// The org was loaded with field fissale, so this reads it directly; an organization
			// without the sales function is rejected.
			if (!((Boolean) org.get("fissale")).booleanValue()) {
				e.setCancel(true);
				e.setCancelMessage(String.format(ResManager.loadKDString("销售组织“%s”无销售职能。", "BillTplImportPlugin_1", "scmc-sm-formplugin",
						new Object[0]), org.get("number")));
				e.setFireAfterImportData(false);
				return;
			}
			long t2 = System.currentTimeMillis();
			log.info("cachePermission time :"+(t2-t1));
			// Bill type, customer and contact checks apply to imports only; API calls go straight
			// to the salesperson checks below.
			if(BillImportHelper.isImport(billcretype)){
				DynamicObject billtype = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "billtype", "bos_billtype", "billformid", null,tempCache);
				// A row without a resolvable bill type returns here, which also skips the
				// salesperson checks.
				if(null==billtype)
				{
					return;
				}
				String formId = this.getView().getFormShowParameter().getFormId();
				String formName = this.getView().getFormShowParameter().getFormName();
				String number = billtype.getString("number");
				// The bill type must belong to the form being imported. A mismatch cancels the row
				// but does not return, so the checks below still run and may add or replace
				// messages.
				if(!billtype.getDynamicObject("billformid").getPkValue().equals(formId)){
					e.setCancel(true);
					e.setCancelMessage(String.format(ResManager.loadKDString("单据类型“%1$s”不是“%2$s”可用或已审核状态的单据类型。", "BillTplImportPlugin_13", "scmc-sm-formplugin",
							new Object[0]), number,formName));
					e.setFireAfterImportData(false);
				}
				// The formatted map names the identifying property under "importprop" and holds
				// the value under that name; with {"importprop":"number","number":"X"} the cache
				// key becomes "billtypeparameterX".
				Map<?,?> billtypeMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("billtype"));
				if(billtypeMap!=null) {
					DynamicObject billtypeparameter = (DynamicObject)tempCache.get("billtypeparameter"+billtypeMap.get(billtypeMap.get("importprop")));
					if(billtype!=null&&billtypeparameter==null&&billtypeMap!=null) {
						// Loaded only when not yet cached for that bill type value.
						billtypeparameter = (DynamicObject)SystemParamServiceHelper.getBillTypeParameter(model.getDataEntityType().getName(),PARAMFORMID,(Long)billtype.getPkValue());
						tempCache.put("billtypeparameter"+billtypeMap.get(billtypeMap.get("importprop")), billtypeparameter);
					}
				}

				long t3 = System.currentTimeMillis();
				log.info("cacheBillType time :"+(t3-t2));
				// The customer is looked up with a filter built from the same map shape: for
				// {"importprop":"number","number":"C001"} the filter is number = "C001".
				Map<?,?> customerMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("customer"));
				if(customerMap!=null) {
					DynamicObject customer = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "customer", "bd_customer", "id,bizfunction,delivercustomerid,paymentcustomerid,invoicecustomerid,consignment",new QFilter[] {new QFilter((String) customerMap.get("importprop"),"=",customerMap.get(customerMap.get("importprop")))},tempCache);
					// A customer not found under the organization's visibility is reported as not
					// assigned to it, and the row is rejected.
					if(customer==null) {
						e.setCancel(true);
						e.setCancelMessage(String.format(ResManager.loadKDString("订货客户“%1$s”未分配给销售组织“%2$s”。",
								"BillTplImportPlugin_2", "scmc-sm-formplugin", new Object[0]), customerMap.get(customerMap.get("importprop")), org.get("number")));
						e.setFireAfterImportData(false);
						return;
					}
					// For the bill type numbered "sm_SalesOrder_Agency_BT_S" the ordering customer
					// must allow consignment; the message is added but processing continues to the
					// next checks.
					Boolean consignment = customer.getBoolean("consignment");
					if("sm_SalesOrder_Agency_BT_S".equalsIgnoreCase(billtype.getString("number"))
							&&!consignment) {
						e.setCancel(true);
						e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货客户“%s”不是可寄售客户，不允许导入。", "BillTplImportPlugin_14", "scmc-sm-formplugin",
								new Object[0]), customerMap.get(customerMap.get("importprop"))));
						e.setFireAfterImportData(false);
					}
					// bizfunction is checked with contains, so a value listing several codes
					// passes each check whose code it includes. The ordering customer needs "1",
					// the receiving customer "4", the settlement customer "2" and the paying
					// customer "3", matching the function each message names.
					String customerBizFunction = customer.getString("bizfunction");
					if (StringUtils.isEmpty(customerBizFunction) || !customerBizFunction.contains("1")) {
						e.setCancel(true);
						e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货客户“%s”没有销售职能，不允许导入。",
								"BillTplImportPlugin_12", "scmc-sm-formplugin",
								new Object[0]), customerMap.get(customerMap.get("importprop"))));
						e.setFireAfterImportData(false);
						return;

					}
					// A receiving customer given in the row is validated; otherwise the ordering
					// customer's default delivery customer is written into the row as an id
					// reference.
					Map<?,?> recCustomerMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("reccustomer"));
					if(recCustomerMap!=null) {
						DynamicObject recCustomer = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "reccustomer", "bd_customer", "id,bizfunction",new QFilter[] {new QFilter((String) recCustomerMap.get("importprop"),"=",recCustomerMap.get(recCustomerMap.get("importprop")))},tempCache);
						if(recCustomer==null) {
							e.setCancel(true);
							e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收货客户“%1$s”未分配给销售组织“%2$s”。",
									"BillTplImportPlugin_6", "scmc-sm-formplugin", new Object[0]), recCustomerMap.get(recCustomerMap.get("importprop")), org.get("number")));
							e.setFireAfterImportData(false);
							return;
						}
						String bizFunction = recCustomer.getString("bizfunction");
						if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("4")) {
							e.setCancel(true);
							e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收货客户“%s”没有收货职能，不允许导入。",
									"BillTplImportPlugin_7", "scmc-sm-formplugin",
									new Object[0]), recCustomerMap.get(recCustomerMap.get("importprop"))));
							e.setFireAfterImportData(false);
							return;
						}
					}else {
						DynamicObject recCustomer = customer.getDynamicObject("delivercustomerid");
						if(recCustomer!=null) {
							Map<String,Object> newRecCustomer = new HashMap<>();
							newRecCustomer.put("id", recCustomer.getPkValue());
							e.getSourceData().put("reccustomer", newRecCustomer);
						}
					}
					// Same pattern for the settlement customer, which falls back to the ordering
					// customer's invoice customer when absent.
					Map<?,?> settleCustomerMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("settlecustomer"));
					if(settleCustomerMap!=null) {
						DynamicObject settleCustomer = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "settlecustomer", "bd_customer", "id,bizfunction",new QFilter[] {new QFilter((String) settleCustomerMap.get("importprop"),"=",settleCustomerMap.get(settleCustomerMap.get("importprop")))},tempCache);
						if(settleCustomer==null) {
							e.setCancel(true);
							e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算客户“%1$s”未分配给销售组织“%2$s”。",
									"BillTplImportPlugin_8", "scmc-sm-formplugin",
									new Object[0]), settleCustomerMap.get(settleCustomerMap.get("importprop")), org.get("number")));
							e.setFireAfterImportData(false);
							return;
						}
						String bizFunction = settleCustomer.getString("bizfunction");
						if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("2")) {
							e.setCancel(true);
							e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算客户“%s”没有结算职能，不允许导入。",
									"BillTplImportPlugin_9", "scmc-sm-formplugin",
									new Object[0]), settleCustomerMap.get(settleCustomerMap.get("importprop"))));
							e.setFireAfterImportData(false);
							return;
						}
					}else {
						DynamicObject settleCustomer = customer.getDynamicObject("invoicecustomerid");
						if(settleCustomer!=null) {
							Map<String,Object> newSettleCustomer = new HashMap<>();
							newSettleCustomer.put("id", settleCustomer.getPkValue());
							e.getSourceData().put("settlecustomer", newSettleCustomer);
						}
					}
					// Same pattern for the paying customer, which falls back to the ordering
					// customer's payment customer when absent.
					Map<?,?> payingCustomerMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("payingcustomer"));
					if(payingCustomerMap!=null) {
						DynamicObject payingCustomer = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "payingcustomer", "bd_customer", "id,bizfunction",new QFilter[] {new QFilter((String) payingCustomerMap.get("importprop"),"=",payingCustomerMap.get(payingCustomerMap.get("importprop")))},tempCache);
						if(payingCustomer==null) {
							e.setCancel(true);
							e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("付款客户“%1$s”未分配给销售组织“%2$s”。",
									"BillTplImportPlugin_10", "scmc-sm-formplugin",
									new Object[0]), payingCustomerMap.get(payingCustomerMap.get("importprop")), org.get("number")));
							e.setFireAfterImportData(false);
							return;
						}
						String bizFunction = payingCustomer.getString("bizfunction");
						if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("3")) {
							e.setCancel(true);
							e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("付款客户“%s”没有付款职能，不允许导入。",
									"BillTplImportPlugin_11", "scmc-sm-formplugin",
									new Object[0]), payingCustomerMap.get(payingCustomerMap.get("importprop"))));
							e.setFireAfterImportData(false);
							return;
						}
					}else {
						DynamicObject payingCustomer = customer.getDynamicObject("paymentcustomerid");
						if(payingCustomer!=null) {
							Map<String,Object> newPayingCustomer = new HashMap<>();
							newPayingCustomer.put("id", payingCustomer.getPkValue());
							e.getSourceData().put("payingcustomer", newPayingCustomer);
						}
					}
					Map<?,?> linkmanMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("linkman"));
					if(linkmanMap!=null) {
						// Only contacts identified by phone are resolved here; a contact given by
						// any other property is left as it is in the source row.
						if("phone".equals(linkmanMap.get("importprop"))) {
							// The phone must match exactly one contact of the ordering customer:
							// none gives the "does not exist" message, two or more give the
							// "duplicate" message.
							Map<Object, DynamicObject> providerLinkMans = BusinessDataServiceHelper.loadFromCache("bd_customerlinkman",
									"customerid,id,contactperson,phone",
									new QFilter[] { new QFilter("customerid", "=", customer.getPkValue()),
											new QFilter("phone", "=", linkmanMap.get(linkmanMap.get("importprop"))) });
							if(providerLinkMans==null||providerLinkMans.size()==0) {
								e.setCancel(true);
								e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货客户“%1$s”下联系人电话“%2$s”不存在。",
										"BillTplImportPlugin_4", "scmc-sm-formplugin",
										new Object[0]), customerMap.get(customerMap.get("importprop")),linkmanMap.get(linkmanMap.get("importprop"))));
								e.setFireAfterImportData(false);
								return;
							}
							if(providerLinkMans.size()!=1) {
								e.setCancel(true);
								e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货客户“%1$s”下联系人电话“%2$s”重复。",
										"BillTplImportPlugin_5", "scmc-sm-formplugin",
										new Object[0]), customerMap.get(customerMap.get("importprop")),linkmanMap.get(linkmanMap.get("importprop"))));
								e.setFireAfterImportData(false);
								return;
							}
							// The phone value is replaced by the matched contact's id, so the
							// platform later binds the contact by id.
							Map<String,Object> newLinkman = new HashMap<>();
							newLinkman.put("id", providerLinkMans.values().stream().findFirst().get().getPkValue());
							e.getSourceData().put("linkman", newLinkman);
						}
					}
				}
				long t4 = System.currentTimeMillis();
				log.info("cacheCustomerPermission time :"+(t4-t3));
			}
			// The salesperson checks run for both import and API rows; a row with neither a sales
			// group nor a salesperson is accepted as is.
			Map<?,?> operatorGroupMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("operatorgroup"));
			Map<?,?> operatorMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("operator"));
			if(operatorGroupMap==null&&operatorMap==null) {
				return;
			}
			boolean isCheck = false;
			// With both given, the group is loaded within the organization's data scope by its
			// identifying property, keeping only entries that are not invalid.
			if(operatorGroupMap!=null&&operatorMap!=null){
				QFilter q1 = BillImportHelper.getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup",tempCache);
				QFilter q2 = new QFilter((String) operatorGroupMap.get("importprop"),"=",operatorGroupMap.get(operatorGroupMap.get("importprop")));
				QFilter q3 = new QFilter("entryentity.invalid", "=", false);
				DynamicObject operatorGroup = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "operatorgroup", "bd_operatorgroup", "id,operatornumber,operatorname,operator,invalid", new QFilter[] {q1,q2,q3},tempCache);
				if(operatorGroup!=null && operatorMap!=null &&operatorMap.get(operatorMap.get("importprop"))!=null) {
					DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
					for(DynamicObject operator:entryentity) {
						// An entry matches when the property named by the operator's importprop
						// equals the given value, or when its linked operator's id equals it; an
						// entry without an operator is compared against "0". The matched entry
						// row's id replaces the operator value.
						if(operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String) operatorMap.get("importprop")))||operatorMap.get(operatorMap.get("importprop")).equals((operator.getDynamicObject("operator")!=null?operator.getDynamicObject("operator").getPkValue():"0"))) {
							Map<String,Object> newOperator = new HashMap<>();
							newOperator.put("id", operator.getPkValue());
							e.getSourceData().put("operator", newOperator);
							isCheck = true;
							break;
						}
					}
				}
			}else if(operatorMap!=null){
				QFilter q1 = BillImportHelper.getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup",tempCache);
				QFilter q2 = new QFilter("operatorgrouptype","=","XSZ");
				QFilter q3 = new QFilter("entryentity.invalid", "=", false);
				Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id,operator,operatornumber,operatorname,invalid", new QFilter[] {q1,q2,q3});
				for(DynamicObject operatorGroup:operatorgroups.values()) {
					DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
					for(DynamicObject operator:entryentity) {
						if(operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String) operatorMap.get("importprop")))||operatorMap.get(operatorMap.get("importprop")).equals((operator.getDynamicObject("operator")!=null?operator.getDynamicObject("operator").getPkValue():"0"))) {
							Map<String,Object> newOperator = new HashMap<>();
							newOperator.put("id", operator.getPkValue());
							e.getSourceData().put("operator", newOperator);
							Map<String,Object> newOperatorGroup = new HashMap<>();
							newOperatorGroup.put("id", operatorGroup.getPkValue());
							e.getSourceData().put("operatorgroup", newOperatorGroup);
							isCheck = true;
							break;
						}
					}
				}
			}
			// Reached with isCheck false when no entry matched, or when only a group was given
			// without a salesperson; such rows are rejected.
			if(isCheck) {
				return;
			}
			e.setCancel(true);
			e.setCancelMessage(String.format(ResManager.loadKDString("销售组织“%s”下未找到匹配的销售组或销售员。",
					"BillTplImportPlugin_3", "scmc-sm-formplugin", new Object[0]), org.get("number")));
			e.setFireAfterImportData(false);
			return;
		}
		
	}

	@Override
	public void afterImportData(ImportDataEventArgs e)
	{
		try (TraceSpan span = Tracer.create("BillTplImportPlugin", "afterImportData");) {
			String url = RequestContext.get().getClientUrl();
			if(url!=null&&url.contains("appendentryrows")) {
				return;
			}
			String billcretype = getPageCache().get("billcretype");
			// Defaults are filled only for imports; API rows keep the values they were given.
			if(BillImportHelper.isImport(billcretype)){	
				String formid = this.getView().getEntityId();
				IDataModel model = this.getModel();
				// Any imported bill is marked as created by import and saved in the saved status,
				// whatever the source row held.
				model.setValue("billcretype", BILLCRETYPE);
				model.setValue("billstatus", StatusEnum.SAVE.getValue());
				DynamicObject org = (DynamicObject)model.getValue("org");
				// Without an organization no defaults are filled, since currency and owner
				// defaults depend on it.
				if(null==org) {
					return;
				}
				long t2 = System.currentTimeMillis();
				DynamicObject billType = (DynamicObject)model.getValue("billtype");
				DynamicObject bizType = (DynamicObject)model.getValue("biztype");
				Long bizTypeId = null;
				if(billType != null) {
					// A missing business type is taken from the bill type's default; with no bill
					// type, bizTypeId stays null and the line type lookup below runs with null.
					if(bizType == null) {
						Long billTypeId = (Long) billType.getPkValue();	
						bizTypeId = getDefaultBizTypeIdFromCache(formid, billTypeId);
						this.getModel().setValue("biztype", bizTypeId);
					}else {
						bizTypeId = (Long) bizType.getPkValue();
					}
				}
				// A zero or missing cached line type is looked up again, and only non-zero results
				// are cached, so a business type without a default is queried for every row.
				Long lineTypeId = (Long)tempCache.get("import_dafaultLineType_"+bizTypeId);
				if(lineTypeId==null||lineTypeId.compareTo(0L)==0) {
					lineTypeId = BizTypeHelper.getDefaultLineType(bizTypeId);
					if(lineTypeId!=null&&lineTypeId.compareTo(0L)!=0) {
						tempCache.put("import_dafaultLineType_"+bizTypeId, lineTypeId);
					}
				}
				DynamicObject lineType = null;
				if(lineTypeId!=null)
				{
					lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
				}
				Date bizdate = (Date) model.getValue("bizdate");
				if(bizdate==null) {
					bizdate = TimeServiceHelper.today();
					model.setValue("bizdate",bizdate);
				}
				// The rate date follows the business date when it is empty or equals midnight of
				// today, the value it holds when left to its default; an explicit other date is
				// kept.
				Date exratedate = (Date) model.getValue("exratedate");
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
		        calendar.set(Calendar.MINUTE, 0);
		        calendar.set(Calendar.SECOND, 0);
		        calendar.set(Calendar.MILLISECOND, 0);
		        Date time = calendar.getTime();
		        if(exratedate==null||exratedate.compareTo(time)==0) {
		        	model.setValue("exratedate",bizdate);
		        }
		        DynamicObject currency = (DynamicObject) model.getValue("currency");
		        DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
		        Long currencyId = 0L;
		        // The imported currency is kept only when the exchange rate table is also set;
		        // otherwise both are overwritten with the organization's base currency and table,
		        // cached per organization id. If the helper returns null, currencyId stays 0.
		        if(currency!=null&&exRateTable!=null) {
		        	currencyId = (Long) currency.getPkValue();
		        }else {
		        	Map<String, Long> currencyAndExRateMap = (Map<String, Long>)tempCache.get(org.getPkValue()+"-currencyAndExRateMap");
		        	if(currencyAndExRateMap==null) {
		        		currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable((Long)org.getPkValue());
			        	if(currencyAndExRateMap!=null) {
			        		tempCache.put(org.getPkValue()+"-currencyAndExRateMap", currencyAndExRateMap);
					        model.setValue("currency", currencyAndExRateMap.get(BASECURRRENCY));
					        model.setValue("exratetable", currencyAndExRateMap.get(EXRATETABLE));
			        	}
		        	}else {
		        		model.setValue("currency", currencyAndExRateMap.get(BASECURRRENCY));
		        		model.setValue("exratetable", currencyAndExRateMap.get(EXRATETABLE));
		        	}
		        	if(currencyAndExRateMap!=null) {
		        		currencyId = currencyAndExRateMap.get(BASECURRRENCY);
		        	}
		        }
		        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		        // A missing settlement currency comes from the customer's settlement currency;
		        // without one it equals the base currency and the exchange rate is set to 1.
		        if(settleCurrency==null) {
		        	DynamicObject customer =  (DynamicObject) model.getValue("customer");
		        	if(customer!=null && customer.getDynamicObject("settlementcyid")!=null) {
		        		DynamicObject customerCurrency = BusinessDataServiceHelper.loadSingleFromCache(customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency","id, number, name, amtprecision,priceprecision,sign,isshowsign");
		        		model.setValue("settlecurrency",customerCurrency!=null?customerCurrency.getPkValue():currencyId);
		        	}else {
		        		model.setValue("settlecurrency",currencyId);
		        		model.setValue("exchangerate",BigDecimal.ONE);
		        	}

		        }
		        // Empty settlement currency or rate table count as id 0 in the lookups below.
		        long settleCurrencyId = (model.getValue("settlecurrency")==null)?0:(Long)((DynamicObject)model.getValue("settlecurrency")).getPkValue();
		        long exrateTableId = (model.getValue("exratetable") ==null)?0:(Long)((DynamicObject)model.getValue("exratetable")).getPkValue();
		        // The rate date was filled from the business date above when empty, so it is set
		        // here.
		        Date date = (Date) model.getValue("exratedate");
		        // The cache key joins all four inputs; settlement currency 10, currency 20, table
		        // 30 and date millis T give "import_getExChangeType_10_20_30_T".
		        String key = "import_getExChangeType_"+settleCurrencyId+"_"+currencyId+"_"+exrateTableId+"_"+date.getTime();
		        String exchangeType = (String) tempCache.get(key);
		        if(exchangeType==null) {
		        	exchangeType = CurrencyHelper.getExchangeType(settleCurrencyId,currencyId,exrateTableId,date);
		        	if(exchangeType!=null) {
		        		tempCache.put(key, exchangeType);
		        	}
		        }
		        
		        model.setValue("exchangetype",exchangeType);
		        BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
		        // A rate is looked up only when missing or zero; the rate of 1 set above for
		        // same-currency bills is therefore kept.
		        if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO)==0) {
					String keyRate = "import_getExChangeRate_"+settleCurrencyId+"_"+currencyId+"_"+exrateTableId+"_"+date.getTime();
					BigDecimal rate = (BigDecimal) tempCache.get(keyRate);
					if(rate == null) {
						rate = CurrencyHelper.getExRate(settleCurrencyId,currencyId,exrateTableId,date,exchangeType);
						if(rate!=null) {
			        		tempCache.put(keyRate, rate);
			        	}
					}
					model.setValue("exchangerate", rate);
		        }
		        
		        long t3 = System.currentTimeMillis();
		        log.info("dealBillHead time :"+(t3-t2));
		        long t6 = 0L;
		        long t4 =0L;
		        long t5 = 0L;
		        // Owners are set before the entry loop, per entry row.
		        this.setOwner(model);
		        DynamicObject unit = null;
				boolean istax = (boolean)model.getValue("istax");
				DynamicObjectCollection billentrys  = (DynamicObjectCollection)model.getValue("billentry");
				// Rows without a material or its master record are skipped entirely and get no
				// defaults.
				for(DynamicObject billentry : billentrys)
				{
					DynamicObject material = billentry.getDynamicObject("material");
					if(null ==material|| null ==material.getDynamicObject("masterid"))
						continue;
					if(null == billentry.get("linetype"))
					{
						billentry.set("linetype", lineType);
					}
					// Base unit, material name and product line come from the material's master
					// record; the name is always replaced except for disposable materials that
					// already have one.
					billentry.set("materialmasterid", material.getDynamicObject("masterid"));
					if(material.getDynamicObject("masterid").getBoolean("isdisposable")){
					    //一次性物料 ，允许手工维护名称，否则有默认值
					    if(StringUtils.isEmpty(billentry.getString("materialname"))){
					    	billentry.set("materialname", material.getDynamicObject("masterid").getString("name"));
					    }
					}else{
					    billentry.set("materialname", material.getDynamicObject("masterid").getString("name"));
					}
					billentry.set("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"));
					if(null==billentry.get("auxunit"))
					{
						billentry.set("auxunit", material.getDynamicObject("masterid").getDynamicObject("auxptyunit"));
					}
					Boolean isuseauxpty = material.getDynamicObject("masterid").getBoolean("isuseauxpty");
					// Auxiliary properties are cleared when the material doesn't use them.
					if(!isuseauxpty) {
						billentry.set("auxpty", null);
					}

					if(billentry.get("productline")==null) {
						billentry.set("productline", material.getDynamicObject("masterid").getDynamicObject("productline"));
					}
					
					String configproperties = material.getDynamicObject("masterid").getString("configproperties");
					// The configured code is kept only when the master's configproperties equals
					// "2"; any other value clears it.
					if(!"2".equals(configproperties)) {
						billentry.set("configuredcode", null);
					}
					// For gift rows the discount type follows the price that counts for the bill
					// (tax-inclusive when istax): a non-zero price gets a rate discount of one
					// hundred, a zero price gets no discount, and every amount field is set to
					// zero.
					boolean isPresent = billentry.getBoolean("ispresent");
					if(isPresent) {
						if(istax){
							if(BigDecimalUtil.isZero(billentry.getBigDecimal("priceandtax"))) {
								billentry.set("discounttype", DiscountTypeEnum.NULL.getValue());
								billentry.set("discountrate", Constants.ZERO);
							}else {
								billentry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
								billentry.set("discountrate", Constants.ONE_HUNDRED);
							}
							
						}else {
							if(BigDecimalUtil.isZero(billentry.getBigDecimal("price"))) {
								billentry.set("discounttype", DiscountTypeEnum.NULL.getValue());
								billentry.set("discountrate", Constants.ZERO);
							}else {
								billentry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
								billentry.set("discountrate", Constants.ONE_HUNDRED);
							}
						}
						billentry.set("amount", Constants.ZERO);
						billentry.set("curamount",Constants.ZERO);
						billentry.set("taxamount", Constants.ZERO);
						billentry.set("curtaxamount", Constants.ZERO);
						billentry.set("discountamount", Constants.ZERO);
						billentry.set("amountandtax", Constants.ZERO);
						billentry.set("curamountandtax",Constants.ZERO);
					}
					//不计折扣、折扣金额、折扣率
					Object discountType = billentry.get("discounttype");
					// A row with no discount type always carries a zero discount rate, including
					// rows whose imported rate was non-zero.
					if(DiscountTypeEnum.NULL.getValue().equals(discountType)){
						billentry.set("discountrate", Constants.ZERO);
					}
					// The tax rate is copied from the tax rate record, or zero when the row has
					// none.
					DynamicObject taxRateId = billentry.getDynamicObject("taxrateid");
					if(null == taxRateId) {
						billentry.set("taxrate", BigDecimal.ZERO);
					}else {
						BigDecimal taxRate = taxRateId.getBigDecimal("taxrate");
						billentry.set("taxrate", taxRate);
					}
					
					t4 = System.currentTimeMillis();
					// A missing unit defaults to the material's sales unit.
					unit = billentry.getDynamicObject("unit");
					if(null==unit) {
						unit = material.getDynamicObject("salesunit");
						billentry.set("unit",unit);
					}
					if(material !=null && unit != null)
					{
						DynamicObject baseUnit = null;
						// Base and auxiliary quantities are recalculated only when the row has a
						// base unit; t6 sums the time spent on these conversions across rows.
						if(null != (baseUnit = billentry.getDynamicObject("baseunit"))) {
							BillImportHelper.calcBaseQtyAndAuxQty(billentry);
						}
						t5 = System.currentTimeMillis();
						t6 = t6+(t5-t4);
					}else
					{
						// A row without a unit gets no quantity conversion; later rows and the
						// amount calculation at the end go on.
						continue;
					}


				}
				log.info("dealQty time :"+t6);
				// Amounts for the whole bill are recalculated after all rows are filled, except
				// for kit sales.
				if(!KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
					// 计算金额
					BillTplHelper.calculateAmount4WholeBill(model.getDataEntity(true), model);
				}
				
			}
		}
		
		
	}
	/**
	 * Returns the default business type for a form and bill type, caching non-zero results under a
	 * key of both; null or zero results are not cached and are looked up again on the next call.
	 */
	private Long getDefaultBizTypeIdFromCache(String formid, Long billTypeId) {
		String key = "import_dafaultBizType_"+formid+"_"+billTypeId;
		Long bizTypeId = (Long) tempCache.get(key);
		if(bizTypeId==null||bizTypeId.compareTo(0L)==0) {
			bizTypeId = BizTypeHelper.getDefaultBizType(formid,billTypeId,PARAMFORMID);
			if(bizTypeId!=null&&bizTypeId.compareTo(0L)!=0) {
				tempCache.put(key, bizTypeId);
			}
		}
		return bizTypeId;
	}
	
	/**
	 * Fills the default owner on entry rows of sales orders, delivery notices and return
	 * applications, each reading its stock organization from a different entry field; other bill
	 * types are left unchanged. A row gets an owner only when it has a stock organization, no
	 * owner yet, and an owner type that is empty or the organization type. The default comes from
	 * the sales organization and stock organization pair, cached with 0 meaning none, so a pair
	 * without a default is looked up once and the owner is then cleared.
	 */
	public void setOwner(IDataModel model) {
		DynamicObject org = (DynamicObject)model.getValue("org");
		int entryRowCount = model.getEntryRowCount("billentry");
		String entityName = model.getDataEntity().getDataEntityType().getName();
		String stockOrgName = null;
		if("sm_salorder".equals(entityName)) {
			stockOrgName="e_stockorg";
		}else if("sm_delivernotice".equals(entityName)) {
			stockOrgName="deliverorg";
		}else if("sm_returnapply".equals(entityName)) {
			stockOrgName="entryinvorg";
		}else{
			return;
		}
		for(int i = 0;i<entryRowCount;i++) {
			DynamicObject stockOrg = (DynamicObject) model.getValue(stockOrgName, i);
			DynamicObject owner = (DynamicObject) model.getValue("owner", i);
			Object ownerType = model.getValue("ownertype", i); 
			if(stockOrg==null||owner!=null||(ownerType!=null&&!OwnerTypeEnum.ORG.getValue().equals(ownerType))) {
				
			}else {
				Long stockOrgId = (Long)stockOrg.getPkValue();
				Long orgId = (Long)org.getPkValue();
				String key = "getOwnerDefaultValue"+orgId+"_"+stockOrgId;
				Long ownerId = (Long)tempCache.get(key);
				if(ownerId==null) {
					ownerId = SalesOrgHelper.getOwnerDefaultValue(orgId,stockOrgId);
					if(ownerId==null) {
						tempCache.put(key, 0L);
					}else {
						tempCache.put(key, ownerId);
					}
					
				}
				if(ownerId==null||ownerId.longValue()==0) {
					model.setValue("owner", null, i);
				}else {
					model.setValue("owner", ownerId,i);
				}
			}
		}
	}
}
