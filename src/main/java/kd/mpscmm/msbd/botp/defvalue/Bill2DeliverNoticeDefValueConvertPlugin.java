/*
 * Fills default values on the delivery notices produced by a conversion, then recalculates their
 * amounts. afterConvert collects the target bills of the target main type, runs setDefaultValue
 * over all of them, and only then hands each bill to BillTplHelper for amount processing. The
 * business type default comes from the first bill's bill type parameter. The operator, group,
 * department, delivery pattern, push flag and entry-row defaults are filled only when a bill has a
 * delivering org. The customer default is applied to every bill.
 */
package kd.mpscmm.msbd.botp.defvalue;

import java.util.Map;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.BillTypeParameterHelper;
import kd.scmc.sm.business.helper.CustomerConvertInitHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.enums.EnableStatusEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * @Description 下推发货通知单时设置默认值并处理金额
 * 
 */
public class Bill2DeliverNoticeDefValueConvertPlugin extends AbstractConvertPlugIn
{

	private static final Log log = LogFactory
			.getLog(Bill2DeliverNoticeDefValueConvertPlugin.class);

	@Override
	public void afterConvert(AfterConvertEventArgs e)
	{
		super.afterConvert(e);

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType()
				.toString());

		// Nothing converted means nothing to fill, and setDefaultValue reads entitys[0], so an
		// empty array must not reach it.
		if (entitys == null || 1 > entitys.length)
		{
			return;
		}
		
		setDefaultValue(entitys);

		processAmount4BotpConvert(entitys);
	}

	private void processAmount4BotpConvert(ExtendedDataEntity[] entitys)
	{
		for (ExtendedDataEntity entity : entitys)
		{
			// 金额字段
			DynamicObject bill = entity.getDataEntity();
			BillTplHelper.processAmount4BotpConvert(bill);
		}
	}

	/**
	 * 过滤单据类型 设置默认值
	 * 
	 * @param entitys
	 */
	private void setDefaultValue(ExtendedDataEntity[] entitys)
	{
		// Only the first bill's bill type is looked up, so every bill in the batch that lacks a
		// business type gets this one business type, even if the bills carry different bill types.
		DynamicObject bill = entitys[0].getDataEntity();
		DynamicObject billType = bill.getDynamicObject("billtype");
		DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter("sm_delivernotice", (Long)billType.getPkValue());
		DynamicObject bizType = billTypeParam.getDynamicObject("biztype");

		for (ExtendedDataEntity entity : entitys)
		{
			// 设置公共字段

			DynamicObject targetObject = entity.getDataEntity();

			// A business type already carried over by the conversion is kept.
			if (targetObject.get("biztype") == null)
			{
				// 默认业务类型
				targetObject.set("biztype", bizType);
			}

			//默认员工、员工分组、部门、送货方式、推送接口、检验组织
			if (targetObject.getDynamicObject("deliverorg")!=null)
			{
				// Everything in this block depends on the delivering org; a bill without one gets
				// only the business type and customer defaults.
				Long deliverOrg=(Long) targetObject.getDynamicObject("deliverorg").getPkValue();
				long userID = UserServiceHelper.getCurrentUserId();
				// 查询员工分组
				String operatorGrpType = OperatorGrpTypeEnum.INVENTORYGRP.getValue();
				// Selects the enabled inventory-type operator groups that the delivering org may
				// use; the map keys are the group ids used in the next query.
				QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", deliverOrg);
				QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
				QFilter qFilter03 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
				Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
						new QFilter[] { qFilter01, qFilter02, qFilter03 });
				// When no group qualifies, operator, group and department are left as converted
				// rather than cleared, unlike the else branch below.
				if (map.size() != 0)
				{
					QFilter qFilter11 = new QFilter("operatorgrpid", "in", map.keySet());
					QFilter qFilter12 = new QFilter("operatorid", "=", userID);
					// qFilter13 排除已失效人员
					QFilter qFilter13 = new QFilter("invalid", "=", Boolean.FALSE);
					// Looks for a non-invalid operator entry for the current user inside those
					// groups.
					DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator",
							"operatorid,operatorid.phone,operatornumber,operatorname," + "operatorgrpid,opergrpnumber,opergrpname,opergrptype",
							new QFilter[] { qFilter11, qFilter12, qFilter13 });
					if (!CommonUtils.isNull(operator))
					{
						// 员工
						targetObject.set("deliveroperator", operator);
						// 员工分组
						setRefObj(targetObject, operator.getLong("operatorgrpid"), "invgroup");
						// 部门
						setRefObj(targetObject, UserServiceHelper.getUserMainOrgId(userID), "deliverdept");
					}
					else{
						// The user is not an operator in any qualifying group, so stale values
						// from the source are cleared.
						targetObject.set("deliveroperator", null);
						targetObject.set("invgroup", null);
						targetObject.set("deliverdept", null);
					}
				}
				//送货方式
		        DynamicObject nowDeliverPattern = targetObject.getDynamicObject("deliverpattern");
		        if(nowDeliverPattern==null){
					// The property's complex type supplies the entity name, so the lookup targets
					// whatever base data the field references, picking the record numbered
					// "deliver".
					BasedataProp bdp = (BasedataProp) this.getTgtMainType().findProperty("deliverpattern");
					QFilter qFilter = new QFilter("number", "=", "deliver");
					DynamicObject deliverPattern = BusinessDataServiceHelper.loadSingleFromCache(bdp.getComplexType(targetObject).getName(), "id,number,name", new QFilter[]{qFilter});
				    targetObject.set("deliverpattern", deliverPattern);
		        }
		        //推送接口
		        targetObject.set("ispush", Boolean.TRUE);
		        
		     // 处理检验组织
				DynamicObjectCollection entrys = targetObject.getDynamicObjectCollection("billentry");
				long inspectOrgID = OrgHelper.getDefaultOrgRelation("", "06", deliverOrg, "toorg");
				DynamicObject inspectOrgDO = null;
				// A non-positive id means no org relation was found, and every row then gets a
				// null inspection org.
				if (inspectOrgID > 0)
					inspectOrgDO = BusinessDataServiceHelper
							.loadSingleFromCache(Long.valueOf(inspectOrgID), "bos_org");
				// Both releasable-quantity bounds start at the row quantity, so a row with qty 10
				// gets lower 10 and upper 10.
				for (int i = 0; i < entrys.size(); i++)
				{
					DynamicObject row = entrys.get(i);
					// 可下达数量下限默认值为数量
					row.set("deliverqtydown", row.get("qty"));
					// 可下达数量上限默认值为数量
					row.set("deliverqtyup", row.get("qty"));
					//检验组织
					row.set("inspectorg", inspectOrgDO);
				}
			}
		    //客户，设置默认客户
			CustomerConvertInitHelper.setDefaultCustomerValue(targetObject, "customer");
		}
	}

	/**
	 * Loads the record with the given id, using the base data type the target property references,
	 * and assigns it to that property.
	 */
	private void setRefObj(DynamicObject targetObject, Long refObjID, String property)
	{
		// 基础资料属性
		BasedataProp bdp = (BasedataProp) this.getTgtMainType().findProperty(property);
		DynamicObject refObj = BusinessDataServiceHelper.loadSingleFromCache(refObjID, bdp.getComplexType(targetObject));
		targetObject.set(property, refObj);
	}

}
