/*
 * Fills and filters the salesperson ("operator"), business group ("operatorgroup") and department
 * ("dept") fields of a bill from its business organization "org". registerListener makes this
 * plugin the lookup listener of those three fields, so beforeF7Select narrows each lookup list.
 * For bills whose cached "billcretype" counts as manual, afterCreateNewData presets all three
 * fields from the current user's salesperson record, and propertyChanged keeps the group,
 * department and phone label in step when the salesperson or group changes. afterBindData sets
 * whether the group field is editable and fills the phone label, and it caches the "isdraw" flag.
 * beforeDoOperation stops save, submit and audit when the org's group isolation parameter is on
 * and the group or salesperson is empty.
 */
package kd.scmc.sm.formplugin.tpl;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.AppParameterHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.OperGrpHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.enums.EnableStatusEnum;

/**
 * 可操作插件
 * <p>
 * 业务组
 *
 */
public class BillBizInfoPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Written to only when building the salesperson lookup filter throws.
	 */
	private static final Log log = LogFactory.getLog(BillBizInfoPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// operatorgroup
		BasedataEdit operatorGroupEdit = getView().getControl("operatorgroup");
		// getControl returns null when the form has no such field, so each registration is guarded
		// and forms lacking a field still work.
		if (operatorGroupEdit != null) {
			operatorGroupEdit.addBeforeF7SelectListener(this);
		}
		// operator
		BasedataEdit operatorEdit = getView().getControl("operator");
		if (operatorEdit != null) {
			operatorEdit.addBeforeF7SelectListener(this);
		}
		// dept
		BasedataEdit deptEdit = getView().getControl("dept");
		if (deptEdit != null) {
			deptEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The try-with-resources closes the trace span on every exit, including the early return
		// when no org is set.
		try (TraceSpan span = Tracer.create("BillBizInfoPlugin", "beforeF7Select: " + e.getProperty().getName())) {
			String key = e.getProperty().getName();
			IDataModel bill = this.getModel();

			long userId = UserServiceHelper.getCurrentUserId();// 当前用户

			DynamicObject org = (DynamicObject) bill.getValue("org");// 业务组织
			// With no org, no filter is set at all, so the lookup keeps its default list.
			if (null == org) {
				// 为空的时候不过滤
				return;
			}
			Long orgId = (Long) org.getPkValue();

			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			// Any other field key leaves the list filter untouched.
			switch (key) {
			case "operator":
				try {
					// 销售员
					showParameter.getListFilterParameter()
							.setQFilters(OperGrpHelper.buildOperatorFilter(userId, org, showParameter));
				} catch (Exception ex) {
					// On failure the lookup falls back to filtering by the operator group type
					// alone, so the list is still limited to that type rather than left open.
					log.error(ex.getMessage());
					showParameter.getListFilterParameter()
							.setFilter(new QFilter("opergrptype", "=", OperGrpHelper.getOperatorGroupType()));
				}
				break;
			case "operatorgroup":
				// 业务组
				DynamicObject operator = (DynamicObject) bill.getValue("operator");
				// The group list depends on the salesperson chosen so far, which may still be
				// null.
				showParameter.getListFilterParameter()
						.setQFilters(OperGrpHelper.buildOperatorGrpFilter(org, operator));
				break;
			case "dept":
				// 部门
				List<Long> deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);
				DynamicObject operatorObj = (DynamicObject) this.getModel().getValue("operator");// 业务员
				if (operatorObj != null) {
					DynamicObject user = operatorObj.getDynamicObject("operatorid"); // 用户
					if (user != null) {
						Long userID = (Long) user.getPkValue();
						Long deptID = UserServiceHelper.getUserMainOrgId(userID);
						deptIDs.add(deptID);
					}
				}
				QFilter deptFilter = new QFilter("id", "in", deptIDs);
				// Unlike the two cases above, which replace the filters with setQFilters, this
				// appends to the filters already on the list.
				showParameter.getListFilterParameter().getQFilters().add(deptFilter);
				break;
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// ( 自动 ) 手工创建 单据

		String billcretype = getPageCache().get("billcretype");
		// Bills not created by hand skip all field linkage, and super.propertyChanged is not
		// called for them either.
		if (!BillImportHelper.isManual(billcretype)) {
			return;
		}

		super.propertyChanged(e);
		try (TraceSpan span = Tracer.create("BillBizInfoPlugin", "propertyChanged: " + e.getProperty().getName())) {
			String propName = e.getProperty().getName();
			ChangeData[] valueSet = e.getChangeSet();
			// Only the first change row is examined.
			Object newValue = valueSet[0].getNewValue();
			Object oldValue = valueSet[0].getOldValue();
			// 值未发生变化
			if (newValue != null && oldValue != null && newValue instanceof DynamicObject
					&& oldValue instanceof DynamicObject) {
				// Picking the same record again compares primary keys and returns early, so the
				// group and department are not reset.
				if (((DynamicObject) newValue).getPkValue().equals(((DynamicObject) oldValue).getPkValue())) {
					return;
				}
			}
			if (propName.equalsIgnoreCase("operatorgroup")) {
				// newValue is null when the field was cleared, which changeOperatorGroup handles
				// by clearing the dependent fields.
				changeOperatorGroup((DynamicObject) newValue);
			} else if (propName.equalsIgnoreCase("operator")) {
				changeOperator((DynamicObject) newValue);
			}
		}
	}

	/**
	 * 变更销售员
	 *
	 * @param operator
	 */
	private void changeOperator(DynamicObject operator) {
		if (operator != null) {
			// Reloads the full bd_operator record from cache so that operatorgrpid and operatorid
			// can be read from it.
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
			// The group is set from the salesperson before the org check, so it is filled even
			// when the org is empty.
			this.getModel().setValue("operatorgroup", operator.get("operatorgrpid"));
			this.getView().setEnable(Boolean.TRUE, "operatorgroup");
			DynamicObject org = (DynamicObject) this.getModel().getValue("org"); // 业务组织
			if (org == null) {
				return;
			}

			// The department is set only when the salesperson has a linked user, and it becomes
			// that user's main org.
			Long userID = operator.get("operatorid") != null
					? (Long) ((DynamicObject) operator.get("operatorid")).getPkValue() : null;
			if (userID != null) {
				Long deptID = UserServiceHelper.getUserMainOrgId(userID);
				this.getModel().setValue("dept", deptID);
			}

			if (this.getView().getControl("operatorphone") != null) {
				// 给电话赋值
				((Label) this.getView().getControl("operatorphone"))
						.setText((String) operator.getDynamicObject("operatorid").get("phone"));
			}
		} else {
			// Clearing the salesperson locks the group field and clears the group and department,
			// mirroring the enabled state set in afterBindData.
			this.getView().setEnable(Boolean.FALSE, "operatorgroup");
			this.getModel().setValue("operatorgroup", null);
			this.getModel().setValue("dept", null);

			if (this.getView().getControl("operatorphone") != null) {
				((Label) this.getView().getControl("operatorphone")).setText(null);
			}
		}
	}

	/**
	 * 变更业务组
	 *
	 * @param operatorGroup
	 */
	private void changeOperatorGroup(DynamicObject operatorGroup) {
		// Only clearing the group has an effect; choosing a new group leaves the salesperson and
		// department as they are.
		if (operatorGroup == null) {
			this.getModel().setValue("operator", null);
			this.getModel().setValue("dept", null);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		try (TraceSpan span = Tracer.create("BillBizInfoPlugin", "afterCreateNewData")) {
			String billcretype = getPageCache().get("billcretype");
			// Defaults are applied only to bills created by hand; super.afterCreateNewData is also
			// skipped for the others.
			if (!BillImportHelper.isManual(billcretype)) {
				return;
			}

			super.afterCreateNewData(e);

			IDataModel model = this.getModel();
			long userId = UserServiceHelper.getCurrentUserId();// 当前用户

			DynamicObject org = (DynamicObject) model.getValue("org");// 业务组织
			if (null == org) {
				// 为空的时候不过滤
				return;
			}

			// 业务员或者业务组不为空，取模型中的值
			if (model.getValue("operator") != null || model.getValue("operatorgroup") != null) {
				return;
			}
			// 默认业务组和销售员
			String operatorGrpType = OperGrpHelper.getOperatorGroupType();
			// 根据组织获取可使用的业务组
			QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue());
			QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
			QFilter qFilter03 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

			// 缓存获取可用业务组
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
					new QFilter[] { qFilter01, qFilter02, qFilter03 });

			// With no usable group there is nothing to pick a salesperson from, so no defaults are
			// set.
			if (map.size() == 0) {
				return;
			}

			// 根据业务组获取可用的销售员
			QFilter qFilter11 = new QFilter("operatorgrpid", "in", map.keySet());
			// 根据当前用户获取销售员
			QFilter qFilter12 = new QFilter("operatorid", "=", userId);
			// Together these filters keep only valid salesperson records of the current user whose
			// group is one of the usable groups.
			QFilter qFilter13 = new QFilter("invalid", "=", Boolean.FALSE);

			DynamicObject[] operators = BusinessDataServiceHelper.load("bd_operator",
					"operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
					new QFilter[] { qFilter11, qFilter12, qFilter13 });

			if (null == operators || operators.length <= 0) {
				return;
			}
			// When several records match, the first returned by load wins.
			model.setValue("operator", operators[0].getPkValue());

			Long operatorGrpId = (Long) operators[0].get("operatorgrpid");
			// The group comes from the chosen salesperson record, so the two fields always agree
			// here.
			model.setValue("operatorgroup", operatorGrpId);

			// The salesperson's user is the current user, so the department is that user's main
			// org.
			Long deptId = UserServiceHelper.getUserMainOrgId(userId);
			model.setValue("dept", deptId);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		try (TraceSpan span = Tracer.create("BillBizInfoPlugin", "afterBindData")) {
			IDataModel model = this.getModel();
			Object value = model.getValue("operator");
			if (value != null) {
				DynamicObject operator = (DynamicObject) value;
				operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
				// The group field is editable only while a salesperson is set, the same rule
				// changeOperator applies.
				this.getView().setEnable(Boolean.TRUE, "operatorgroup");

				if (this.getView().getControl("operatorphone") != null) {
					// 给电话赋值
					((Label) this.getView().getControl("operatorphone"))
							.setText((String) operator.getDynamicObject("operatorid").get("phone"));
				}
			} else {
				this.getView().setEnable(Boolean.FALSE, "operatorgroup");
				if (this.getView().getControl("operatorphone") != null) {
					((Label) this.getView().getControl("operatorphone")).setText(null);
				}
			}

			// Stored as the string "true" or "false" on every bind, so it reflects the bill's
			// current link rows.
			getPageCache().put("isdraw", String.valueOf(isDraw()));
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IDataModel bill = this.getModel();
		// Only save, submit and audit are checked; every other operation passes through.
		if (args.getSource() instanceof Save || args.getSource() instanceof Submit
				|| args.getSource() instanceof Audit) {
			DynamicObject org = (DynamicObject) bill.getValue("org");// 业务组织
			if (null == org) {
				return;
			}

			Object operatorGroupIsolate = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(),
					"foperatorgroupisolate");
			// The check runs only when the parameter is a Boolean true; null or any other type
			// skips it.
			if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
				// 启用业务组数据隔离
				if (bill.getValue("operatorgroup") == null) {
					// Each failed check cancels the operation and returns, so at most one tip is
					// shown.
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("当前销售组织已启用业务组数据隔离，请填写销售员。",
							"BillBizInfoPlugin_1", "scmc-sm-formplugin", new Object[0]));
					return;
				}

				if (bill.getValue("operator") == null) {
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("当前销售组织已启用业务组数据隔离，请填写销售员。",
							"BillBizInfoPlugin_1", "scmc-sm-formplugin", new Object[0]));
					return;
				}
			}
		}
	}

	/**
	 * Returns true when any row of any link entity in the form's conversion link set has a source
	 * bill id other than null or 0; a form with no link set items gives false.
	 */
	private boolean isDraw() {
		String formId = this.getView().getEntityId();
		LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(formId);
		if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
			return false;
		}

		ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
		DynamicObject billObj = this.getModel().getDataEntity();
		// Parsing indexes the bill and its entries by entity key, which FindByEntityKey then uses
		// to return the rows of each link entry.
		dataSet.Parse(new DynamicObject[] { billObj }, (MainEntityType) billObj.getDataEntityType());

		for (LinkSetItemElement linkEntry : linkSet.getItems()) {
			ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
			if (rows != null && rows.length > 0) {
				for (ExtendedDataEntity row : rows) {
					if (this.haveSourceBillId(row.getDataEntity())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean haveSourceBillId(DynamicObject linkRow) {
		LinkEntryType linkType = (LinkEntryType) linkRow.getDataEntityType();
		// The source bill id is read through the link entry type's property; null or 0 both mean
		// the row has no source bill.
		Long sBillId = (Long) linkType.getSBillIdProp().getValueFast(linkRow);
		return sBillId != null && sBillId != 0L;
	}
}
