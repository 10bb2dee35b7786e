/*
 * Adds kit-sales behaviour to the billentry grid of a sales bill form. Each row is a standard
 * product, a kit parent or a kit child, and a child belongs to a parent when both rows hold the
 * same kitpid; genPID makes a parent's kitpid equal to its own entry id. F7 filters narrow the
 * pickers by row type, beforeDoOperation checks the add-child, expand-kit and delete-row
 * operations, and confirmCallBack finishes whatever a Yes/No dialog postponed. Handlers pass state
 * to one another through string flags in the page cache, and each flag is set just before, and
 * cleared just after, the model call it guards. Every event handler returns early unless
 * KitSalesHelper.isKitSale reports kit sales for the current entity.
 */
package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.SCMCBomHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.mpscmm.msbd.common.pojo.SCMCBomEntryData;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.consts.BillTplEntryConst;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.EnableStatusEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * 套件销售插件
 */
public class KitSalesPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

	/**
	 * Logger used only by the CHANGEPARENTBOM confirm callback, when the pending row index or BOM
	 * id stored in the page cache cannot be parsed as a number.
	 */
	private static final Log LOG = LogFactory.getLog(KitSalesPlugin.class);
	/** 空格 */
	private static final String BLANK = " ";
	/** 添加子行 */
	private static final String NEWCHILD_OP = "newchild";
	/** 展开套件 */
	private static final String EXPANDKIT_OP = "expandkit";

	/** 选中行 */
	private static final String SELECTROW = "selectrow";

	/** 选中物料行 */
	private static final String SELECT_MATERIALROW = "SELECT_MATERIALROW";
	/** 删除主件行 */
	private static final String DELETEPARENTROW = "deleteParentRow";
	/** 是否确认 删除套件行 */
	private static final String ISCONFIRMDELETEKITROW = "isConfirmDeleteKitRow";
	/** 切换父项BOM编码 */
	private static final String CHANGEPARENTBOM = "changeParentBom";
	/** 是否确认BOM切换 */
	private static final String ISCONFIRMCHANGEPARENTBOM = "isConfirmChangeParentBom";
	/** BOM切换挂在行号 */
	private static final String CHANGEPARENTBOM_ROWINDEX = "changeParentBomRowIndex";
	/** BOM切换挂在 BOMPK值 */
	private static final String CHANGEPARENTBOM_VALUE = "changeParentBomValue";

	/** 展开套件BOM确认 */
	private static final String EXPANDKITBOMCONFIRM = "expandKitBomConfirm";

	/** 展开套件父项行 */
	private static final String EXPANDKITPARENTROW = "expandKitParentRow";

	/** 展开套件最大行数 */
	private static final int MAXEXPANDKITROW = 500;

	/** 展开套件错误提示信息最大展示条数 */
	private static final int MAXERRORNOTICEROW = 50;

	/** 是否因BOM取消删除 */
	private static final String ISCANCELDELROWBECBOM = "isCancelDelRowBecBom";

	/** 套件行类型变更-是否确定变更 */
	private static final String CONFIRM_KITLINETYPE = "confirmKitLineType";
	/** 套件行类型变更-旧行类型 */
	private static final String CACHE_KITLINETYPE = "cacheKitLineType";
	/** 是否库存查询 */
	private static final String INVENTORY_QUERY = "inventory_query";

	/** 删除套件行不显示提示消息 */
	private static final String DELETEROWNOTSHOWMSG = "deleteRowNotShowMsg";

	/**
	 * Registers this plugin as the data-bind listener of the billentry grid, so entryGridBindData
	 * runs for every batch of rows the grid binds. Forms without that grid are skipped, so the
	 * plugin can be attached to them without failing.
	 */
	public void initialize() {
		EntryGrid entry = this.getControl("billentry");
		if(entry != null) {
			entry.addDataBindListener(this);
		}
	}

	/**
	 * Attaches beforeF7Select to the material, bom and linetype pickers. Each control is looked up
	 * separately and may be absent, so a form lacking one of them still loads, and the other
	 * pickers keep their filters.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit materialEdit = this.getView().getControl("material");
		if(materialEdit != null) {
			materialEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit kitBomEdit = this.getView().getControl("bom");
		if(kitBomEdit != null) {
			kitBomEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit lineTypeEdit = this.getView().getControl("linetype");
		if(lineTypeEdit != null) {
			lineTypeEdit.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * Only opens and closes a trace span. No kit defaults are written to a new bill at creation;
	 * kit fields are filled later, as materials, product types and child rows are changed.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
	    try (TraceSpan span = Tracer.create("KitSalesPlugin", "afterCreateNewData")) {
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
	    // super runs before the kit check, so base behaviour applies to every entity, whether or
	    // not it sells kits.
	    super.afterBindData(e);
	    try (TraceSpan span = Tracer.create("KitSalesPlugin", "afterBindData")) {
	    	// On a non-kit entity the kit fields, the add-child button, "addrowx" and the
	    	// expand-kit button are hidden. On a kit entity only the plain "addrow" button is
	    	// hidden. As a result one of the two add-row buttons shows for any entity.
	    	if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
	    		this.getView().setVisible(Boolean.FALSE, BillTplEntryConst.KITFIELDS);
	    		this.getView().setVisible(Boolean.FALSE, NEWCHILD_OP);
	    		this.getView().setVisible(Boolean.FALSE, "addrowx");
				this.getView().setVisible(Boolean.FALSE, EXPANDKIT_OP);
	    	} else {
				this.getView().setVisible(Boolean.FALSE, "addrow");
			}
		}
	}
	
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// The kit check comes before the trace span, so non-kit entities pay no tracing cost on
		// every grid bind.
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "entryGridBindData")) {
			List<RowDataEntity> entities = e.getRows();

			IFormView view = this.getView();

			// A kit-parent row that already has children gets its material locked. Otherwise the
			// parent material could be swapped while children still point at it through kitpid. A
			// parent without children keeps an editable material.
			entities.forEach(entry -> {
				int rowIndex = entry.getRowIndex();
				DynamicObject entryObj = entry.getDataEntity();
				if(ProductTypeEnum.KITPARENT.getValue().equals(entryObj.getString("producttype"))) {
					// hasKitChild compares kitpid only with rows after the parent, which fits the
					// layout used here, where children are always appended below their parent.
					if(hasKitChild(rowIndex)) {
						view.setEnable(Boolean.FALSE, rowIndex, "material");
					}
				}
			});

			//处理套件字段可编辑
			setKitColumnEnables(e.getRows());
		}
	}
	
	@Override
	public void beforeAddRow(BeforeAddRowEventArgs e) {
		super.beforeAddRow(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		// The switch keys on the property name of the picker that is opening. Any other picker key
		// falls through to default without changes.
		String key = e.getProperty().getName();

		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();

		// The row comes from the grid's current row, not from the event, so the filter matches the
		// row the user is editing when the picker opens.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "beforeF7Select: " + e.getProperty().getName())) {

			switch (key) {
			case "material":
				// Remembers which row opened the material picker. changeMaterial reads this index
				// to decide which row's kit type to copy when the selection arrives, and the
				// scmcinvquery operation removes it so an inventory query does not reuse a stale
				// row.
				getPageCache().put(SELECT_MATERIALROW, String.valueOf(rowIndex));
				String productType = (String)this.getModel().getValue("producttype", rowIndex);
				// Kit parents may only pick suite materials whose price model and kit-structure
				// control are both set, that is, not the blank value the master data uses for
				// "empty".
				if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
					QFilter suiteFilter = new QFilter("masterid.suite", "=", Boolean.TRUE);
					suiteFilter.and(new QFilter("pricemodel", "!=", BLANK));
					suiteFilter.and(new QFilter("kitstructctl", "!=", BLANK));
					showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
				} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType) || ProductTypeEnum.STANDARD.getValue().equals(productType)) {
					QFilter suiteFilter = new QFilter("masterid.suite", "in", Boolean.FALSE);
					suiteFilter.and(new QFilter("pricemodel", "=", BLANK));
					suiteFilter.and(new QFilter("kitstructctl", "=", BLANK));
					showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
				}
				break;
			case "bom":
				// A BOM is defined per material, so without a material the picker is cancelled and
				// a tip asks for one. With a material, only BOMs whose material id equals the row
				// material's master record are listed.
				DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
				if(material == null) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请选择物料编码。", "KitSalesPlugin_18", "scmc-sm-formplugin"));
					return;
				}
				// A material without a master record gets no BOM filter, and the picker opens
				// unfiltered by material.
				if(material.containsProperty("masterid") && material.getDynamicObject("masterid") != null) {
					DynamicObject masterid = material.getDynamicObject("masterid");
					QFilter materialFilter = new QFilter("material.id", "=", masterid.getPkValue());
					showParameter.getListFilterParameter().getQFilters().add(materialFilter);
					showParameter.setCustomParam("ismergerows", Boolean.TRUE);
				}
				break;
			case "linetype":
				// Only kit-child rows get a line-type filter. Parents and standard rows see every
				// line type the base filters already allow.
				String childProductType = (String)this.getModel().getValue("producttype", rowIndex);
				if(ProductTypeEnum.KITCHILD.getValue().equals(childProductType)) {
					DynamicObject childMaterial = (DynamicObject)this.getModel().getValue("material", rowIndex);
					if(childMaterial != null) {
						// The master material's service attributes are a multi-select collection,
						// and fbasedataid_id yields each selected attribute id for comparison with
						// the 1001 and 2001 constants.
						DynamicObjectCollection materialServiceattribute = childMaterial.getDynamicObjectCollection("masterid.serviceattribute");
						List<Object> serviceattributeIds = materialServiceattribute.stream().map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
						// Goods only limits the picker to the first fixed line-type id, service
						// only to the second, and both attributes allow either id. A child with
						// neither attribute gets the always-false filter 1=-1, so the list shows
						// nothing.
						if(serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001) && !serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
							//子项标准商品
							QFilter lineTypeFilter = new QFilter("id", "=", 1194150915045641216L);
							showParameter.getListFilterParameter().getQFilters().add(lineTypeFilter);
						} else if(!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001) && serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
							//子项标准服务
							QFilter lineTypeFilter = new QFilter("id", "=", 1194153085623127040L);
							showParameter.getListFilterParameter().getQFilters().add(lineTypeFilter);
						} else if(serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001) && serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
							//子项标准商品+标准服务
							QFilter lineTypeFilter = new QFilter("id", "in", Arrays.asList(1194150915045641216L, 1194153085623127040L));
							showParameter.getListFilterParameter().getQFilters().add(lineTypeFilter);
						} else {
							showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1=-1"));
						}
					}
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Checks kit operations before they run; on failure it shows a tip and cancels the operation.
	 * For newchild the child row is appended here. For expandkit only the prerequisites are
	 * checked, and the expansion itself runs in afterDoOperation. For deleteentry the delete
	 * either goes ahead, stops with a tip, or is cancelled while a confirm dialog opens, and the
	 * dialog's callback then performs the delete.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "beforeDoOperation: " + args.getSource())) {
			if(args.getSource() instanceof FormOperate) {
				String opKey = ((FormOperate)args.getSource()).getOperateKey();

				if(NEWCHILD_OP.equals(opKey)) {
					//获取选中的行
					EntryGrid entry = this.getControl("billentry");

					// Only the first selected row is used as the parent for add-child; any other
					// selected rows are ignored by this operation.
					if(entry.getSelectRows() == null || entry.getSelectRows().length == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KitSalesPlugin_42",
																			 "scmc-sm-formplugin"));
						args.setCancel(true);
						return;
					}

					int selectRow = entry.getSelectRows()[0];
					// actureRow is the one-based row number used in messages; for example,
					// selected index 4 is reported as row 5.
					int actureRow = selectRow + 1;

					String productType = (String)this.getModel().getValue("producttype", selectRow);
					DynamicObject material = (DynamicObject)this.getModel().getValue("material", selectRow);
					// Only a kit-parent row with a material may receive children, because the new
					// child copies kitpid, price model, transfer model and kit product from it in
					// afterAddRow.
					if(!ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，产品类别=“套件父项”，才允许增子行。", "KitSalesPlugin_1", "scmc-sm-formplugin"), actureRow));
						args.setCancel(true);
						return;
					} else if(material == null) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，请选择套件父项物料。", "KitSalesPlugin_2", "scmc-sm-formplugin"), actureRow));
						args.setCancel(true);
						return;
					}

					String entityId = this.getView().getEntityId();

					//销售订单、订单信息变更单，变更方式为“取消”的行不允许增子行
					if("sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId)) {
						// On the two change-order entities, a row whose change type is cancel
						// can't gain children. The message names the master material when one
						// exists and falls back to a row-only message otherwise.
						String changeType = (String)this.getModel().getValue("entrychangetype", selectRow);
						if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
							if(material.getDynamicObject("masterid") == null) {
								this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，变更方式为“取消”时，不允许增加子行。", "KitSalesPlugin_12", "scmc-sm-formplugin"), actureRow));
							} else {
								DynamicObject masterid = material.getDynamicObject("masterid");
								this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），变更方式为“取消”时，不允许增加子行。", "KitSalesPlugin_13", "scmc-sm-formplugin"), actureRow, masterid.getString("name"), masterid.getString("number")));
							}
							args.setCancel(true);
							return;
						}
						
						//订单，成套发货并且已发生下游业务，不能新增行
						String transferModel = (String)this.getModel().getValue("kittransfermodel", selectRow);
						// When the kit transfer model ships the kit as a set, any non-zero
						// downstream quantity on the parent blocks adding children.
						// isHasPushedData starts from true and flips it to false on the first such
						// quantity.
						if(KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
							boolean isCanAddRow = true;
							isCanAddRow = isHasPushedData(isCanAddRow, selectRow);
							if(!isCanAddRow) {
								if(material.getDynamicObject("masterid") == null) {
									this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，成套发货并且已发生下游业务，不允许增加子行。", "KitSalesPlugin_16", "scmc-sm-formplugin"), actureRow));
								} else {
									DynamicObject masterid = material.getDynamicObject("masterid");
									this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），成套发货并且已发生下游业务，不允许增子行。", "KitSalesPlugin_17", "scmc-sm-formplugin"), actureRow, masterid.getString("name"), masterid.getString("number")));
								}
								args.setCancel(true);
								return;
							}
						}

					}

					// The BOM is read from the parent row, while kitstructctl is read from the
					// parent's material record.
					DynamicObject kitBom = (DynamicObject)this.getModel().getValue("bom", selectRow);

					//有BOM且套件结构不可调整时，不允许增子行
					if(!ProductTypeEnum.KITPARENT.getValue().equals(productType) || (kitBom != null && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl")))) {
						if(material.getDynamicObject("masterid") == null) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，产品类别=“套件父项”，并且物料销售信息中单据套件结构控制=“可调整”，才允许增子行。", "KitSalesPlugin_3", "scmc-sm-formplugin"), actureRow));
						} else {
							DynamicObject masterid = material.getDynamicObject("masterid");
							this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），产品类别=“套件父项”，并且物料销售信息中单据套件结构控制=“可调整”，才允许增子行。", "KitSalesPlugin_4", "scmc-sm-formplugin"), actureRow, masterid.getString("name"), masterid.getString("number")));
						}
						args.setCancel(true);
						return;
					}

					//定位到最后一个子项行之后
					this.genPID(selectRow);
					// genPID gives the parent a kitpid first, so the new row can inherit it.
					// interval counts later rows that share that kitpid; for example, a parent at
					// index 2 with children at 3 and 4 gives interval 2 and focus row 4, and the
					// new row is appended next to the existing children.
					int interval = this.getKitChildInterval(selectRow);
					int positionRow = selectRow + interval;
					entry.getEntryState().setFocusRow(positionRow);
					// Stores the parent index as a fallback for afterAddRow, which uses it when
					// the grid reports no selected row at that point.
					this.getPageCache().put(SELECTROW, String.valueOf(selectRow));
					//增加子行
					this.markNewChildOp();
					// The newchild marker is set before the append, so afterAddRow treats the
					// added row as a kit child; afterDoOperation clears the marker once the
					// operation has finished.
					this.getModel().appendEntryRow("billentry", positionRow, 1);
				} else {
					// Any other operation clears a stale newchild marker, so ordinary row
					// additions are not turned into kit children by afterAddRow.
					this.clearMarkNewChildOp();
				}

				if(EXPANDKIT_OP.equals(opKey)) {
					//检验组织
					DynamicObject org = (DynamicObject)this.getModel().getValue("org");
					// Expansion needs a sales organisation, because BOMs and material sales info
					// are filtered by what that organisation may use.
					if(org == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "KitSalesPlugin_23", "scmc-sm-formplugin"));
						args.setCancel(true);
						return;
					}

					// Expansion also needs a business type, because its number decides which child
					// service attributes, and so which line types, are allowed.
					DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
					if(bizType == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "KitSalesPlugin_31", "scmc-sm-formplugin"));
						args.setCancel(true);
						return;
					}

					EntryGrid billEntry = this.getControl("billentry");
					// At least one row must be selected; whether any selected row is a kit parent
					// is only checked after the operation, in afterDoOperation.
					int[] selectRows = billEntry.getSelectRows();
					//检验数据选行
					if(selectRows == null || selectRows.length <= 0) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KitSalesPlugin_20", "scmc-sm-formplugin"));
						args.setCancel(true);
						return;
					}
				}
				
				// An inventory query forgets the remembered picker row, so changeMaterial falls
				// back to the grid focus or to the changed row.
				if("scmcinvquery".equals(opKey)) {
					getPageCache().remove(SELECT_MATERIALROW);
				}
				
				if("deleteentry".equals(opKey)) {
					String isConfirmDeleteKitRow = getPageCache().get(ISCONFIRMDELETEKITROW);
					// The plugin puts "true" under this key around its own deleteEntryRows calls;
					// whenever the flag reads "true", these checks are skipped entirely.
					if("true".equals(isConfirmDeleteKitRow)) {
						return;
					}
					String entityId = this.getView().getEntityId();
					// Sales orders and both change orders share the same delete rules, and so do
					// manually created return requests.
					Boolean isOrderOrXOrder = "sm_salorder".equals(entityId) || "sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId);
					//是否交货通知单上的删除行
					Boolean isDeliver = "sm_delivernotice".equals(entityId);
					
					//退货申请单是否由源单下推生成
					String isDraw = getPageCache().get("isdraw");
					// isdraw comes from the page cache when present; otherwise isDraw() checks the
					// bill's link data. A return request with a source bill id follows the
					// delivery-notice rules, while one without follows the order rules.
					if(isDraw == null) {
						isDraw = String.valueOf(isDraw());
					}
					//退货申请单-是否查询源数据生成的退货申请单
					Boolean isDrawReturn = ("sm_returnapply".equals(entityId) && "true".equals(isDraw));
					//新增的退货申请单
					Boolean isNewReturn = ("sm_returnapply".equals(entityId) && !"true".equals(isDraw));
					
					EntryGrid entry = this.getControl("billentry");
					int[] selectRows = entry.getSelectRows();
					// Deleting needs a selection; without one the operation is cancelled with a
					// tip.
					if(selectRows == null || selectRows.length == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KitSalesPlugin_42",
																			 "scmc-sm-formplugin"));
						args.setCancel(true);
						return;
					}
					
					//获取父项行与子项行
					List<Integer> parentsRowIndexs = new ArrayList<>();
					//获取父项物料（编码，名称信息）
					List<String> materialList = new ArrayList<>();
					List<Integer> childRowIndexs = new ArrayList<>();
					// Sorts the selected rows into parents and children and builds "name（number）"
					// labels for the parents' master materials. Standard rows are not collected
					// here, so a selection of standard rows only passes straight through.
					for(int rowIndex : selectRows) {
						String productType = (String)this.getModel().getValue("producttype", rowIndex);
						if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							parentsRowIndexs.add(rowIndex);
							
							//获取父项物料编码
							DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
							if(null != material && null != material.getDynamicObject("masterid")) {
								DynamicObject masterid = material.getDynamicObject("masterid");
								String materialCode = masterid.getString("number");
								String materialName = masterid.getString("name");
								
								StringBuilder materialInfo = new StringBuilder();
								materialInfo.append(materialName).append('（').append(materialCode).append('）');
								materialList.add(materialInfo.toString());
							}
						} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							childRowIndexs.add(rowIndex);
						}
					}
					
					//变更方式为“取消”的行集合
					List<String> oldCancelRows = new ArrayList<>();
					//选中行包含的变更方式
					Set<String> changeTypeNumber = new HashSet<>(8);
					// Only sm_xssalorder records the cancel-type rows and the set of change types
					// present in the selection. On other entities both stay empty.
					if("sm_xssalorder".equals(entityId)) {
						for(int rowIndex : selectRows) {
							String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
							if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
								oldCancelRows.add(String.valueOf(rowIndex));
							}
							changeTypeNumber.add(changeType);
						}
					}
					
					if(parentsRowIndexs != null && !parentsRowIndexs.isEmpty()) {
						// Order-like bills and new return requests always ask before deleting a
						// parent: the operation is cancelled, and the DELETEPARENTROW callback
						// performs the delete, children included. On sm_xssalorder a cache flag
						// suppresses the delete message, and the cancel-type rows are kept in the
						// cache, or the old entry is removed.
						if(isOrderOrXOrder || isNewReturn) {
							// 确认是否删除行
							if("sm_xssalorder".equals(entityId)) {
								this.getPageCache().put(DELETEROWNOTSHOWMSG, "true");
							}
							args.setCancel(true);
							this.showConfirmDeleteParentRow(parentsRowIndexs, materialList);
							//包含变更方式为“取消”的行，记录该行行号
							if(oldCancelRows != null && !oldCancelRows.isEmpty()) {
								this.getPageCache().put("XOrderOldCancelRows", String.join(",", oldCancelRows));
							} else {
								this.getPageCache().remove("XOrderOldCancelRows");
							}
							return;
						} else if(isDeliver || isDrawReturn) {
							List<Integer> kitTransferIndexs = new ArrayList<>();
							//获取父项物料（编码，名称信息）
							List<String> kitMaterialList = new ArrayList<>();
							for(Integer rowIndex : parentsRowIndexs) {
								String transferModel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
								if(KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
									kitTransferIndexs.add(rowIndex);
									
									//获取父项物料编码
									DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
									if(null != material && null != material.getDynamicObject("masterid")) {
										DynamicObject masterid = material.getDynamicObject("masterid");
										String materialCode = masterid.getString("number");
										String materialName = masterid.getString("name");
										
										StringBuilder materialInfo = new StringBuilder();
										materialInfo.append(materialName).append('（').append(materialCode).append('）');
										kitMaterialList.add(materialInfo.toString());
									}
								}
							}
							
							// 确认是否删除套件行
							if(kitTransferIndexs != null && !kitTransferIndexs.isEmpty()) {
								args.setCancel(true);
								this.showConfirmDeleteParentRow(kitTransferIndexs, kitMaterialList);
								return;
							} else {
								// Children carry their parent's transfer model, copied in
								// afterAddRow and by the kittransfermodel change. A child shipped
								// as part of a set therefore can't be deleted on its own, and the
								// first such child stops the operation with a tip.
								if(childRowIndexs != null && !childRowIndexs.isEmpty()) {
									boolean isCancel = false;
									for(Integer rowIndex : childRowIndexs) {
										String transferModel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
										if(!KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
											continue;
										}
										DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
										String materialCode = KitSalesHelper.getMaterialCode(material);
										String materialName = KitSalesHelper.getMaterialName(material);
										if("sm_delivernotice".equals(entityId)) {
											this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件发货方式为“成套发货”时，不允许单独删除子项产品。", "KitSalesPlugin_10", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode));
										} else {
											this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件退货方式为“成套退货”时，不允许单独删除子项产品。", "KitSalesPlugin_11", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode));
										}
										isCancel = true;
										break;
									}
									if(isCancel) {
										args.setCancel(true);
										return;
									}
								}
							}
						}
					} else {
						if(childRowIndexs != null && !childRowIndexs.isEmpty()) {
							// With no parent selected, order-like bills and new return requests
							// check the selected children. A selection with more than one change
							// type, which is only collected on sm_xssalorder, returns before any
							// check.
							if(isOrderOrXOrder || isNewReturn) {
								// 父项有BOM且套件结构控制为不可调整时，不允许删除子项物料
								if(changeTypeNumber.size() > 1) {
									//选择的行包含多种变更方式，不判断
									return;
								}
								// Each child's parent is found by kitpid. If that parent has a BOM
								// and non-adjustable structure, the first such child cancels the
								// delete, sets ISCANCELDELROWBECBOM to "true" and records any
								// cancel-type rows in the cache.
								for(int rowIndex : childRowIndexs) {
									DynamicObject parentRow = this.getParentEntry(rowIndex);
									if(parentRow != null) {
										DynamicObject kitBom = parentRow.getDynamicObject("bom");
										DynamicObject material = parentRow.getDynamicObject("material");
										if(kitBom != null && material != null && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
											String materialCode = KitSalesHelper.getMaterialCode(material);
											String materialName = KitSalesHelper.getMaterialName(material);

											DynamicObject childMaterial = (DynamicObject)this.getModel().getValue("material", rowIndex);
											String childMaterialCode = KitSalesHelper.getMaterialCode(childMaterial);
											String childMaterialName = KitSalesHelper.getMaterialName(childMaterial);

											String showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），对应套件父项“%4$s”在物料销售信息中单据套件结构控制为“可调整”时，才允许删行。", "KitSalesPlugin_33", "scmc-sm-formplugin"),
													rowIndex + 1, childMaterialName, childMaterialCode, materialCode);
											this.getView().showTipNotification(showMsg);
											args.setCancel(true);
											this.getPageCache().put(ISCANCELDELROWBECBOM, "true");
											//包含变更方式为“取消”的行，记录该行行号
											if(oldCancelRows != null && !oldCancelRows.isEmpty()) {
												this.getPageCache().put("XOrderOldCancelRows", String.join(",", oldCancelRows));
											} else {
												this.getPageCache().remove("XOrderOldCancelRows");
											}
											return;
										}
									}

								}
								// No selected child was blocked, so ISCANCELDELROWBECBOM is reset
								// to "false" and the delete continues.
								this.getPageCache().put(ISCANCELDELROWBECBOM, "false");
							} else if(isDeliver || isDrawReturn) {
								boolean isCancel = false;
								for(Integer rowIndex : childRowIndexs) {
									String transferModel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
									if(!KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
										continue;
									}
									DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
									String materialCode = KitSalesHelper.getMaterialCode(material);
									String materialName = KitSalesHelper.getMaterialName(material);
									if("sm_delivernotice".equals(entityId)) {
										this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件发货方式为“成套发货”时，不允许单独删除子项产品。", "KitSalesPlugin_10", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode));
									} else {
										this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件退货方式为“成套退货”时，不允许单独删除子项产品。", "KitSalesPlugin_11", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode));
									}
									isCancel = true;
									break;
								}
								if(isCancel) {
									args.setCancel(true);
									return;
								}
							}
						}
					}
					
				}

			}
		}

		// super runs only when no branch above returned; every cancel path and every
		// confirm-dialog path returns before reaching it.
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// super runs before the kit check, so base post-operation handling applies to every
		// entity.
		super.afterDoOperation(afterDoOperationEventArgs);
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "afterDoOperation: " + afterDoOperationEventArgs.getOperateKey())) {
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			switch (operateKey) {
			case NEWCHILD_OP:
				// Acts only when beforeDoOperation marked an add-child in this round. The parent's
				// material is locked now that it has a child, and orderdeliverentry is refreshed.
				if(!this.isNewChildOp()) {
					return;
				}
				EntryGrid entry = this.getControl("billentry");
				if(entry.getSelectRows().length > 0) {
					int rowIndex = entry.getSelectRows()[0];
					if(rowIndex >= 0) {
						this.getView().setEnable(false, rowIndex, "material");
					}

					this.getView().updateView("orderdeliverentry");
				}
				this.clearMarkNewChildOp();
				break;
			case EXPANDKIT_OP:
				EntryGrid billEntry = this.getControl("billentry");
				// This scan only checks the selection before expansion; expandkitFunction later
				// collects the parent rows and their BOMs again on its own.
				int[] selectRows = billEntry.getSelectRows();
				//获取 勾选的行中，含有的父项的行
				Map<Integer, Long> rowIndexAndBomIdMap = new HashMap<>();
				Map<Integer,Long> rowIndexAndMalIdMap = new HashMap<>();
				Boolean hasParentRow = Boolean.FALSE;
				//记录 有子项的父项的行
				List<String> hasChildRowIndex = new ArrayList<>();
				for(int rowIndex : selectRows) {
					String productType = (String)this.getModel().getValue("producttype", rowIndex);
					if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
						hasParentRow = Boolean.TRUE;
						// Rows are recorded one-based for the overwrite prompt; for example,
						// indexes 1 and 4 are listed as "2、5".
						if(hasKitChild(rowIndex)) {
							hasChildRowIndex.add(String.valueOf(rowIndex + 1));
						}
						DynamicObject kitBom = (DynamicObject)this.getModel().getValue("bom", rowIndex);
						DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
						//有BOM记录BOM，否则记录物料
						if(kitBom != null && kitBom.getPkValue() != null) {
							rowIndexAndBomIdMap.put(rowIndex, (Long)kitBom.getPkValue());
						} else {
							// A parent with neither a BOM nor a material whose master record is
							// loaded stops the whole expansion with a tip naming that row.
							if(material == null || material.getPkValue() == null || !material.containsProperty("masterid")
									|| material.getDynamicObject("masterid") == null) {
								String showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，展开子项失败，请维护物料编码后重试。", "KitSalesPlugin_24", "scmc-sm-formplugin"), rowIndex + 1);
								this.getView().showTipNotification(showMsg);
								return;
							}
							rowIndexAndMalIdMap.put(rowIndex, (Long) material.getDynamicObject("masterid").getPkValue());
						}

					}
				}

				//检查是否勾选了父项产品的物料
				if(!hasParentRow) {
					// Expansion needs at least one selected kit-parent row; a selection of
					// children and standard rows only gets a tip.
					String showMsg = ResManager.loadKDString("请勾选产品类别为“套件父项”的物料明细行。",
														   "KitSalesPlugin_25", "scmc-sm-formplugin");
					this.getView()
							.showTipNotification(showMsg);
					return;
				}

				//检查展开套件的目标行中，是否存在子项物料
				if(hasChildRowIndex != null && !hasChildRowIndex.isEmpty()) {
					// If any target parent already has children, expansion waits for Yes in the
					// EXPANDKITBOMCONFIRM dialog, because expandkitFunction replaces the existing
					// children with the BOM's entries.
					String msg = String.format(ResManager.loadKDString("物料明细第%1$s行，已存在子项，是否覆盖？", "KitSalesPlugin_26", "scmc-sm-formplugin"),
											   String.join("、", hasChildRowIndex));
					//确认 展开套件
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
							EXPANDKITBOMCONFIRM, this);
					MessageBoxOptions options = MessageBoxOptions.YesNo;
					this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks);
				} else {
					// With no existing children to overwrite, expansion starts immediately without
					// asking.
					this.expandkitFunction();
				}
				break;

			case "deleteentry":
				// Restores selection and focus to the row above the first deleted row, using the
				// index that beforeDeleteRow saved; for example, a first deleted index of 3
				// selects index 2. The entry is removed so it applies once.
				String top_deleterow = this.getPageCache().get("top_deleterow");
				if(StringUtils.isNotEmpty(top_deleterow)) {
					int index = Integer.parseInt(top_deleterow);
					EntryGrid entryX = this.getControl("billentry");
					entryX.getEntryState().selectRow(index - 1);
					entryX.selectRows(index - 1);
					entryX.getEntryState().setFocusRow(index - 1);
					this.getPageCache().remove("top_deleterow");
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 展开套件BOM方法
	 */
	private void expandkitFunction() {
		// Expands each selected kit parent one BOM level into child rows. Parents without a BOM
		// first get the newest audited, enabled BOM for their material. Every child is then
		// checked and the failures are collected into one dialog. After that, children are
		// appended below each parent with quantities scaled from the parent, and the parent's old
		// children are removed last so that indexes computed during insertion stay valid.
		EntryGrid billEntry = this.getControl("billentry");
		int[] selectRows = billEntry.getSelectRows();

		// Returns silently when the organisation or business type is missing; beforeDoOperation
		// has already reported both cases.
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if(org == null) {
			return;
		}

		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		if(bizType == null) {
			return;
		}
		String bizTypeNumber = bizType.getString("number");

		String entityId = this.getView().getEntityId();

		// allErrorNumber counts the messages kept. The guard compares with <= MAXERRORNOTICEROW,
		// so up to 51 messages are kept, and any later ones are dropped without notice.
		int allErrorNumber = 0;
		List<String> allErrorMsgs = new ArrayList<>();
		//记录未填BOM的父项行对应的物料，用于查询BOM编码
		Map<Integer, Long> rowIndexAndMalIdMap = new HashMap<>();
		// First pass: parents that lack a BOM and may still be expanded have their master material
		// recorded for a BOM lookup. On the change orders, cancel rows are excluded, and so are
		// structures where the parent or any child has downstream quantities.
		for(int rowIndex : selectRows) {
			String productType = (String)this.getModel().getValue("producttype", rowIndex);
			if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
				DynamicObject kitBom = (DynamicObject)this.getModel().getValue("bom", rowIndex);
				DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
				boolean isCanExpand = true;
				if("sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId)) {
					String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
					if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						isCanExpand = false;
					}
					if(!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						isCanExpand = isHasPushedData(isCanExpand, rowIndex);
						if(isCanExpand) {
							List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
							for(Integer childIndex : childIndexList) {
								isCanExpand = isHasPushedData(isCanExpand, childIndex);
								if(!isCanExpand) {
									break;
								}
							}
						}
					}
				}

				if(kitBom == null && isCanExpand) {
					if(material != null && material.getPkValue() != null
							   && material.containsProperty("masterid")
							   && material.getDynamicObject("masterid") != null) {
						rowIndexAndMalIdMap.put(rowIndex, (Long) material.getDynamicObject("masterid").getPkValue());
					}
				}
			}
		}

		// Maps each material to the BOM already found for it, so several parents with the same
		// material cost only one query.
		Map<Long, Long> malToBomIDMap = new HashMap<>();

		//根据物料获取BOM并回填到父项行
		QFilter bomCurlFilter = BaseDataServiceHelper.getBaseDataFilter("msbd_kitbom", (Long)org.getPkValue());
		QFilter bomStatusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		QFilter bomEnableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

		// beginInit and endInit wrap the BOM backfill, so setting bom here does not go through
		// propertyChanged, whose bom branch would otherwise ask to clear the children.
		this.getModel().beginInit();
		if(rowIndexAndMalIdMap != null && !rowIndexAndMalIdMap.isEmpty()) {
			for(Map.Entry<Integer,Long> materialEntry : rowIndexAndMalIdMap.entrySet()) {
				int rowIndex = materialEntry.getKey();
				Long materialId = materialEntry.getValue();
				Long bomId = malToBomIDMap.get(materialId);
				if(bomId != null) {
					this.getModel().setValue("bom",bomId,rowIndex);
					continue;
				}
				QFilter bomMaterialFilter = new QFilter("material.id", "=", materialEntry.getValue());
				// Loads BOMs for the material with the sort set to createtime descending and takes
				// the first entry of the result. With no match a per-row error is recorded and
				// that parent gets no BOM, so the second pass skips it.
				Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("msbd_kitbom",
						"id,material.id,createorg.id,createtime", new QFilter[] { bomCurlFilter, bomStatusFilter, bomEnableFilter, bomMaterialFilter }, "createtime desc");
				if(result == null || result.isEmpty()) {
					DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
					String materialCode = KitSalesHelper.getMaterialCode(material);
					String materialName = KitSalesHelper.getMaterialName(material);
					String showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），未获取到可用、已审核的BOM编码，展开子项失败，请维护后重试。", "KitSalesPlugin_30", "scmc-sm-formplugin"),
							rowIndex + 1, materialName, materialCode);
					if(allErrorNumber <= MAXERRORNOTICEROW) {
						allErrorMsgs.add(showMsg);
						allErrorNumber++;
					}
					continue;
				} else {
					Map.Entry<Object, DynamicObject> bomInfo = result.entrySet().iterator().next();
					DynamicObject kitBom = bomInfo.getValue();
					bomId = kitBom.getLong("id");
				}
				malToBomIDMap.put(materialId, bomId);
				this.getModel().setValue("bom",bomId,rowIndex);
			}
		}

		this.getModel().endInit();

		// A TreeMap keeps parents in ascending row order. The insertion loop depends on this,
		// since it shifts each later parent by the number of child rows already added above it.
		Map<Integer, Long> rowIndexAndBomIdMap = new TreeMap<>();
		//同一个BOM编码下对应的哪些行数
		Map<Long, String> bomIdAndRowIndexStrMap = new HashMap<>(8);
		Set<Long> bomIdSet = new HashSet<>(8);
		//再次获取父项行的BOM，用于展开
		for(int rowIndex : selectRows) {
			String productType = (String)this.getModel().getValue("producttype", rowIndex);
			if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
				if("sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId)) {
					DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
					String materialCode = KitSalesHelper.getMaterialCode(material);
					String materialName = KitSalesHelper.getMaterialName(material);
					//销售订单、订单信息变更单，变更方式为取消，不允许展开子项
					String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
					if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						String showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），取消行不允许展开子项。", "KitSalesPlugin_40", "scmc-sm-formplugin"),
								rowIndex + 1, materialName, materialCode);
						if(allErrorNumber <= MAXERRORNOTICEROW) {
							allErrorMsgs.add(showMsg);
							allErrorNumber++;
						}
						continue;
					} else {
						//销售订单、订单信息变更单，已发生下游业务，不允许展开子项
						if(!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
							boolean isCanExpand = true;
							isCanExpand = isHasPushedData(isCanExpand, rowIndex);
							if(isCanExpand) {
								List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
								for(Integer childIndex : childIndexList) {
									isCanExpand = isHasPushedData(isCanExpand, childIndex);
									if(!isCanExpand) {
										break;
									}
								}
							}
							if(!isCanExpand) {
								String showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），已发生下游业务，不允许展开子项。", "KitSalesPlugin_41", "scmc-sm-formplugin"),
										rowIndex + 1, materialName, materialCode);
								if(allErrorNumber <= MAXERRORNOTICEROW) {
									allErrorMsgs.add(showMsg);
									allErrorNumber++;
								}
								continue;
							}
						}
					}
				}
				DynamicObject kitBom = (DynamicObject)this.getModel().getValue("bom", rowIndex);
				//有BOM时才展开子项
				if(kitBom != null && kitBom.getPkValue() != null) {
					rowIndexAndBomIdMap.put(rowIndex, (Long)kitBom.getPkValue());
					String rowIndexStr = bomIdAndRowIndexStrMap.get((Long)kitBom.getPkValue());
					if(rowIndexStr == null) {
						rowIndexStr = "";
					}
					//行号从1开始展示
					bomIdAndRowIndexStrMap.put((Long)kitBom.getPkValue(),
											   rowIndexStr + (rowIndex + 1) + ',');
					bomIdSet.add((Long)kitBom.getPkValue());
				}
			}
		}

		if(!rowIndexAndBomIdMap.isEmpty()) {
			//检查是否勾选过多的行
			if(rowIndexAndBomIdMap.size() > MAXEXPANDKITROW) {
				String showMsg = ResManager.loadKDString("展开行数过多，请减少选中行数。",
														 "KitSalesPlugin_27", "scmc-sm-formplugin");
				this.getView()
						.showTipNotification(showMsg);
				return;
			}

			List<Long> bomIdList = new ArrayList<>(bomIdSet);
			//获取 展开BOM的时间
			Date bizDate = (Date)this.getModel().getValue("bizdate");
			if(bizDate == null) {//为空时取当前日期
				bizDate = new Date();
			}

			Map<String, Object> parameters = new HashMap<>();
			//构建展开BOM的参数
			parameters.put("expandLevel", 1);
			parameters.put("expandDate", bizDate);
			parameters.put("expandOrgId", (Long)org.getPkValue());
			List<SCMCBomExpandData> expandBomDataList = SCMCBomHelper.expandKitBOM(bomIdList, parameters);

			//展开成功的BOM
			Map<Long, SCMCBomExpandData> expandBomSuccessDataMap = new HashMap<>();
			//展开失败的BOM及原因
			List<String> errorBomMsgs = new ArrayList<>();
			List<Long> errorBomIds = new ArrayList<>();
			Boolean isError = Boolean.FALSE;
			// All of the following, including the error dialog, runs only when the expansion
			// helper returned at least one result.
			if(expandBomDataList != null && !expandBomDataList.isEmpty()) {
				for(SCMCBomExpandData expandBomData : expandBomDataList) {
					if(expandBomData != null) {
						if("FAIL".equals(expandBomData.getResultStatus())) {
							errorBomMsgs.add(expandBomData.getResultMsg());
							errorBomIds.add(expandBomData.getBomId());
							isError = Boolean.TRUE;
						} else {
							expandBomSuccessDataMap.put(expandBomData.getBomId(), expandBomData);
						}
					}
				}

				if(isError) {//记录展开失败对应的物料明细行
					// Failed ids and messages are paired by position, up to the length of the
					// shorter list.
					int errBomLineSize = errorBomIds.size() > errorBomMsgs.size() ? errorBomMsgs.size() : errorBomIds.size();

					for(int i = 0;i < errBomLineSize;i++) {
						Long bomId = errorBomIds.get(i);
						String msg = errorBomMsgs.get(i);
						// A failure whose BOM id matches no selected row is reported without row
						// numbers.
						if(bomId == null || bomIdAndRowIndexStrMap.get(bomId) == null) {
							String showMsg = ResManager.loadKDString("展开子项失败：",
																	 "KitSalesPlugin_22", "scmc-sm-formplugin");
							if(allErrorNumber <= MAXERRORNOTICEROW) {
								allErrorMsgs.add(showMsg + msg);
								allErrorNumber++;
							}
							continue;
						}
						String rowIndexString = bomIdAndRowIndexStrMap.get(bomId);
						// Drops the trailing comma; for example, "2,7," becomes "2,7" in the
						// message.
						rowIndexString = rowIndexString.substring(0, rowIndexString.length() - 1);
						String showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，展开子项失败：",
																			   "KitSalesPlugin_21", "scmc-sm-formplugin"),
													   rowIndexString);
						if(allErrorNumber <= MAXERRORNOTICEROW) {
							allErrorMsgs.add(showMsg + msg);
							allErrorNumber++;
						}
					}
				}

				//收集展开成功的子项物料
				Map<Long, DynamicObject> materialSalInfoMap = new HashMap<>(8);
				// Collects the child material ids of every successful BOM, so their sales info can
				// be fetched in a single query.
				List<Long> materialIdList = new ArrayList<>();
				for(SCMCBomExpandData expandBomData : expandBomDataList) {
					if(expandBomData != null) {
						if(!"FAIL".equals(expandBomData.getResultStatus())) {
							List<SCMCBomEntryData> entryDataList = expandBomData.getEntryDataList();
							if(entryDataList != null && !entryDataList.isEmpty()) {
								for(SCMCBomEntryData entryBomData : entryDataList) {
									if(entryBomData.getEntryMaterialId() != null) {
										materialIdList.add(entryBomData.getEntryMaterialId());
									}
								}
							}
						}
					}
				}

				//一次性查询符合条件的子项物料销售信息
				QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialsalinfo",
																				 (Long)org.getPkValue());
				// One query loads sales info for every child material that is visible to the
				// organisation, audited, enabled, not a suite, and has all four kit fields blank.
				// Any child missing from the result fails validation below.
				QFilter materialFilter = new QFilter("masterid.id", "in", materialIdList);
				QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
				QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
				QFilter suiteFilter = new QFilter("masterid.suite", "=", Boolean.FALSE);
				QFilter priceModelFilter = new QFilter("pricemodel", "=", BLANK);
				QFilter kitTransferModelFilter = new QFilter("kittransfermodel", "=", BLANK);
				QFilter kitReturnModelFilter = new QFilter("kitreturnmodel", "=", BLANK);
				QFilter kitStructCtlFilter = new QFilter("kitstructctl", "=", BLANK);
				suiteFilter = suiteFilter.and(priceModelFilter).and(kitTransferModelFilter).and(kitReturnModelFilter)
						.and(kitStructCtlFilter);

				Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_materialsalinfo",
						"id,masterid.id,masterid.serviceattribute,createorg.id", new QFilter[] { baseDataFilter, materialFilter, statusFilter, enableFilter, suiteFilter });

				Set<Map.Entry<Object, DynamicObject>> entrySet = result.entrySet();
				for(Map.Entry<Object, DynamicObject> materialEntry : entrySet) {
					DynamicObject materialSalInfo = materialEntry.getValue();
					// Keyed by master material id, which matches the entry material ids the BOM
					// expansion returns.
					materialSalInfoMap.put(materialSalInfo.getLong("masterid.id"), materialSalInfo);
				}

				//校验各父项行的子项，收集失败信息
				for(Map.Entry<Integer,Long> rowIndexAndBomIdEntry : rowIndexAndBomIdMap.entrySet()) {
					// Validation pass that only produces messages. The insertion loop further down
					// applies the same date and attribute tests again on its own, and skips
					// failing children there without a message.
					int rowIndex = rowIndexAndBomIdEntry.getKey();
					Long rowBomId = rowIndexAndBomIdEntry.getValue();
					DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
					String materialCode = KitSalesHelper.getMaterialCode(material);
					String materialName = KitSalesHelper.getMaterialName(material);
					SCMCBomExpandData expandBomData = expandBomSuccessDataMap.get(rowBomId);
					if(expandBomData != null) {
						List<SCMCBomEntryData> entryDataList = expandBomData.getEntryDataList();
						if(entryDataList != null && !entryDataList.isEmpty()) {
							int canExpandRow = 0;
							for(SCMCBomEntryData entryBomData : entryDataList) {
								Long entryMaterialId = entryBomData.getEntryMaterialId();
								String entryMaterialNumber = entryBomData.getEntryMaterialNumber();
								String entryMaterialName = entryBomData.getEntryMaterialName();

								Date validDate = entryBomData.getEntryValidDate();
								Date invalidDate = entryBomData.getEntryInvalidDate();
								// Validity is tested only when both dates are set; a business date
								// before validDate or after invalidDate skips the entry.
								// canExpandRow counts the entries inside the date range, even
								// those that later fail the sales-info or attribute tests.
								if(validDate != null && invalidDate != null && (bizDate.before(validDate) || bizDate.after(invalidDate))) {
									String errorRowMsg =String.format(
											ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，不在生效日期范围内，请检查后重试。", "KitSalesPlugin_34", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
									if(allErrorNumber <= MAXERRORNOTICEROW) {
										allErrorMsgs.add(errorRowMsg);
										allErrorNumber++;
									}
									continue;
								}
								canExpandRow++;
								DynamicObject entryMaterial = materialSalInfoMap.get(entryMaterialId);
								//子项物料销售信息不满足条件
								if(entryMaterial == null) {
									// No matching sales info means the child breaks one of the
									// query's conditions: not a suite, audited, enabled, blank kit
									// fields, or usable by this organisation.
									String showMsg =String.format(
											ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，子项不满足物料主数据.套件=否，"
																		+ "物料销售信息存在、可用、已审核且定价方式/套件发货方式/套件退货方式/单据套件结构控制都必须为空，销售组织有物料销售信息的使用权限。",
																"KitSalesPlugin_29", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
									if(allErrorNumber <= MAXERRORNOTICEROW) {
										allErrorMsgs.add(showMsg);
										allErrorNumber++;
									}
									continue;
								}

								DynamicObjectCollection materialServiceattribute = entryMaterial.getDynamicObjectCollection("masterid.serviceattribute");
								List<Object> serviceattributeIds = materialServiceattribute.stream().map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());

								//行类型校验：
								//①业务类型编码=210、2101、2102:子项物料的物料主数据.服务属性中， 必须包含“商品”{1001}或“服务”{2001}
								//②业务类型编码=212:子项物料的物料主数据.服务属性中， 必须包含“服务”{2001}
								//其他业务类型不允许展开
								if(!"210".equals(bizTypeNumber) && !"2101".equals(bizTypeNumber) && !"2102".equals(bizTypeNumber)
										   && !"212".equals(bizTypeNumber)) {
									// Business types other than 210, 2101, 2102 and 212 reject
									// every child, so nothing is expanded for those types.
									String showMsg =String.format(
											ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，子项不符合当前业务类型可选的行类型。", "KitSalesPlugin_32", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
									if(allErrorNumber <= MAXERRORNOTICEROW) {
										allErrorMsgs.add(showMsg);
										allErrorNumber++;
									}
									continue;
								}

								// Types 210, 2101 and 2102 need the goods or the service
								// attribute; type 212 needs the service attribute.
								if("210".equals(bizTypeNumber) || "2101".equals(bizTypeNumber) || "2102".equals(bizTypeNumber)) {
									if(!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001) && !serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
										String showMsg =String.format(
												ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，子项不符合当前业务类型可选的行类型。", "KitSalesPlugin_32", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
										if(allErrorNumber <= MAXERRORNOTICEROW) {
											allErrorMsgs.add(showMsg);
											allErrorNumber++;
										}
										continue;
									}
								} else if("212".equals(bizTypeNumber)) {
									if(!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
										String showMsg =String.format(
												ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，子项不符合当前业务类型可选的行类型。", "KitSalesPlugin_32", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
										if(allErrorNumber <= MAXERRORNOTICEROW) {
											allErrorMsgs.add(showMsg);
											allErrorNumber++;
										}
										continue;
									}
								}
							}
							//没有一行子项在生效日期内
							if(canExpandRow == 0) {
								// Every entry of this BOM fell outside its validity dates, so the
								// parent gets a single summary error.
								String showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），展开子项失败，必须满足BOM编码存在、可用、已审核、至少有一行子项有效，请检查后重试。", "KitSalesPlugin_28", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode);
								if(allErrorNumber <= MAXERRORNOTICEROW) {
									allErrorMsgs.add(showMsg);
									allErrorNumber++;
								}
							}
						} else {
							//BOM没有子项
							String showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），展开子项失败，必须满足BOM编码存在、可用、已审核、至少有一行子项有效，请检查后重试。", "KitSalesPlugin_28", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode);
							if(allErrorNumber <= MAXERRORNOTICEROW) {
								allErrorMsgs.add(showMsg);
								allErrorNumber++;
							}
						}
					}

				}

				// All collected messages show in one failure dialog, one per line, while insertion
				// still goes ahead for the parents and children that passed.
				if(allErrorMsgs != null && !allErrorMsgs.isEmpty()) {
					//汇总提示失败信息
					String errorDateRowMsg = String.join("\n", allErrorMsgs);
					String title = ResManager.loadKDString("展开子项存在失败", "KitSalesPlugin_35", "scmc-sm-formplugin");
					this.getView().showConfirm(title, errorDateRowMsg, MessageBoxOptions.OK, ConfirmTypes.Fail, null);
				}

				// addRow counts the children inserted so far across all parents. Because parents
				// are handled in ascending order, each parent's current index is its original
				// index plus addRow; for example, if the parent at 0 gets 3 children, the parent
				// originally at 5 is now at 8.
				int addRow = 0;

				List<Integer> needDeleteChildRowList = new ArrayList<>();
				List<Integer> needDeleteChildRowModiList = new ArrayList<>();
				List<Integer> needDeleteChildRowAddList = new ArrayList<>();

				for(Map.Entry<Integer,Long> rowIndexAndBomIdEntry : rowIndexAndBomIdMap.entrySet()) {
					int rowIndex = rowIndexAndBomIdEntry.getKey();
					Long rowBomId = rowIndexAndBomIdEntry.getValue();
					int parentRowIndex = rowIndex + addRow;
					int oldChildNum = 0;
					// Existing children are only recorded here and deleted after insertion,
					// because deleting now would shift the indexes being computed. On
					// sm_xssalorder only update and add-new children are collected, in separate
					// lists; elsewhere every child is collected.
					List<Integer> oldChildRowIndexList = getAllChildEntry(parentRowIndex);
					if(oldChildRowIndexList != null && !oldChildRowIndexList.isEmpty()) {
						oldChildNum = oldChildRowIndexList.size();
						if("sm_xssalorder".equals(entityId)) {
							for(Integer childIndex : oldChildRowIndexList) {
								String changeType = (String)this.getModel().getValue("entrychangetype", childIndex);
								if(ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
									needDeleteChildRowModiList.add(childIndex);
								} else if(ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
									needDeleteChildRowAddList.add(childIndex);
								}
							}
						} else {
							needDeleteChildRowList.addAll(oldChildRowIndexList);
						}
					}
					genPID(parentRowIndex);

					// The parent's material is locked, because its children will depend on it from
					// now on.
					this.getView().setEnable(Boolean.FALSE, parentRowIndex, "material");

					//获取父项物料的基本数量
					BigDecimal parentBaseQty = (BigDecimal)this.getModel().getValue("baseqty", parentRowIndex);
					SCMCBomExpandData expandBomData = expandBomSuccessDataMap.get(rowBomId);
					if(expandBomData != null) {
						List<SCMCBomEntryData> entryDataList = expandBomData.getEntryDataList();
						if(entryDataList != null && !entryDataList.isEmpty()) {
							for(SCMCBomEntryData entryBomData : entryDataList) {
								Long entryMaterialId = entryBomData.getEntryMaterialId();
								BigDecimal kitQty = entryBomData.getEntryQtyNumerator();
								BigDecimal parentQty = entryBomData.getEntryQtyDenominator();

								Date validDate = entryBomData.getEntryValidDate();
								Date invalidDate = entryBomData.getEntryInvalidDate();
								if(validDate != null && invalidDate != null && (bizDate.before(validDate) || bizDate.after(invalidDate))) {
									continue;
								}
								//子项增行并赋值
								DynamicObject entryMaterial = materialSalInfoMap.get(entryMaterialId);
								//跳过不符合业务类型行类型的子项
								if(entryMaterial != null) {
									DynamicObjectCollection materialServiceattribute = entryMaterial.getDynamicObjectCollection("masterid.serviceattribute");
									List<Object> serviceattributeIds = materialServiceattribute.stream().map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());

									if("210".equals(bizTypeNumber) || "2101".equals(bizTypeNumber) || "2102".equals(bizTypeNumber)) {
										if(!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001) && !serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
											continue;
										}
									} else if(!"212".equals(bizTypeNumber) || !serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
										continue;
									}
								}
								if(entryMaterial != null) {
									addRow++;
									// childRowIndex is the original parent index plus the children
									// added so far plus this parent's old children. For example, a
									// parent at 2 with 1 old child, adding its first new child,
									// gives 2 + 1 + 1 = 4: the row is appended at 3 and its values
									// are written to 4.
									int childRowIndex = rowIndex + addRow + oldChildNum;
									// EXPANDKITPARENTROW tells afterAddRow which parent to copy
									// kit fields from, and tells changeMaterial to use the changed
									// row. It is removed as soon as the material has been set.
									this.getPageCache().put(EXPANDKITPARENTROW, String.valueOf(parentRowIndex));
									this.markNewChildOp();
									EntryGrid entry = this.getControl("billentry");
									entry.getEntryState().setFocusRow(childRowIndex - 1);
									this.getModel().appendEntryRow("billentry", childRowIndex - 1, 1);
									this.clearMarkNewChildOp();
									// Setting the material goes through propertyChanged, where
									// changeMaterial fills the child's kit fields from the parent
									// row.
									this.getModel().setValue("material", entryMaterial, childRowIndex);
									this.getPageCache().remove(EXPANDKITPARENTROW);
									// The line type is written in init mode, so the linetype
									// branch of propertyChanged does not raise its clear-material
									// confirmation for rows this code creates.
									this.getModel().beginInit();
									if(("210".equals(bizTypeNumber) || "2101".equals(bizTypeNumber) || "2102".equals(bizTypeNumber))) {
										//1001 子项标准商品 1194150915045641216
										//2001 子项标准服务 1194153085623127040
										//只含“服务”时赋值子项标准服务，否则赋值子项标准商品
										DynamicObjectCollection materialServiceattribute = entryMaterial.getDynamicObjectCollection("masterid.serviceattribute");
										List<Object> serviceattributeIds = materialServiceattribute.stream().map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
										if((!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001) && serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001))) {//子项标准服务
											this.getModel().setValue("linetype", 1194153085623127040L, childRowIndex);
										}else {//子项标准商品
											this.getModel().setValue("linetype", 1194150915045641216L, childRowIndex);
										}
									} else if(("212".equals(bizTypeNumber))) {
										//业务类型212 赋值子项标准服务
										this.getModel().setValue("linetype", 1194153085623127040L, childRowIndex);
									}
									this.getModel().endInit();
									// kitqty and parentqty hold the BOM ratio; they are written
									// after endInit, so their own change handling runs.
									this.getModel().setValue("kitqty", kitQty, childRowIndex);
									this.getModel().setValue("parentqty", parentQty, childRowIndex);
									//获取到这个 物料的 基本单位
									DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", childRowIndex);
									//获取到这个物料
									DynamicObject material = (DynamicObject)this.getModel().getValue("material", childRowIndex);
									//按子父项比重新计算数量
									DynamicObject unit = (DynamicObject)this.getModel().getValue("unit", childRowIndex);
									// The child's base quantity is the parent's base quantity ×
									// kitQty ÷ parentQty, rounded to the base unit's precision and
									// rounding mode, then converted to the row's unit; for
									// example, 10 × 2 ÷ 1 = 20. The step is skipped if any input
									// is missing, or if the parent's base quantity or parentQty is
									// zero.
									if(parentBaseQty != null && kitQty != null && parentQty != null && unit != null && baseUnit != null && material != null && BigDecimal.ZERO.compareTo(parentBaseQty) != 0
											   && BigDecimal.ZERO.compareTo(parentQty) != 0) {
										DynamicObject masterMaterial = material.getDynamicObject("masterid");
										int precision = KitSalesHelper.getUnitPrecision(baseUnit);
										RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);

										BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);

										BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
										this.getModel().setValue("qty", qty, childRowIndex);
									}
								}
							}
						}
					}
				}

				// On sm_xssalorder, update children and add-new children are deleted in two
				// separate calls, and children with any other change type stay in place.
				if("sm_xssalorder".equals(entityId)) {
					if((needDeleteChildRowModiList != null && !needDeleteChildRowModiList.isEmpty())
							   || (needDeleteChildRowAddList != null && !needDeleteChildRowAddList.isEmpty())) {
						//删除行
						if(needDeleteChildRowModiList != null && !needDeleteChildRowModiList.isEmpty()) {
							Integer[] temp = needDeleteChildRowModiList.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for(int k = 0;k < temp.length;k++) {
								intArray[k] = temp[k];
							}
							// ISCONFIRMDELETEKITROW is "true" only for the duration of
							// deleteEntryRows, so this plugin's own deletions bypass the
							// deleteentry checks; it is reset right after.
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}
						if(needDeleteChildRowAddList != null && !needDeleteChildRowAddList.isEmpty()) {
							Integer[] temp = needDeleteChildRowAddList.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for(int k = 0;k < temp.length;k++) {
								intArray[k] = temp[k];
							}
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}
						// After deletions, only the line-type cell of each add-new row is
						// refreshed. When nothing was deleted, the whole grid is refreshed
						// instead.
						int rowCount = this.getModel().getEntryRowCount("billentry");
						for(int i = 0;i < rowCount;i++) {
							String changeType = (String)this.getModel().getValue("entrychangetype", i);
							if(ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
								this.getView().updateView("linetype", i);
							}
						}
					} else {
						this.getView().updateView("billentry");
					}
				} else {
					if(needDeleteChildRowList != null && !needDeleteChildRowList.isEmpty()) {
						Integer[] temp = needDeleteChildRowList.toArray(new Integer[0]);
						int[] intArray = new int[temp.length];
						for(int k = 0;k < temp.length;k++) {
							intArray[k] = temp[k];
						}
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
						this.getModel().deleteEntryRows("billentry", intArray);
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");

						int rowCount = this.getModel().getEntryRowCount("billentry");
						for(int i = 0;i < rowCount;i++) {
							String changeType = (String)this.getModel().getValue("entrychangetype", i);
							if(ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
								this.getView().updateView("linetype", i);
							}
						}
					} else {
						this.getView().updateView("billentry");
					}
				}

			}
		} else {
			// No parent had a usable BOM, so only the errors collected so far are shown.
			if(allErrorMsgs != null && !allErrorMsgs.isEmpty()) {
				//汇总提示失败信息
				String errorDateRowMsg = String.join("\n", allErrorMsgs);
				String title = ResManager.loadKDString("展开子项存在失败", "KitSalesPlugin_35", "scmc-sm-formplugin");
				this.getView().showConfirm(title, errorDateRowMsg, MessageBoxOptions.OK, ConfirmTypes.Fail, null);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only manually entered bills are handled. Writes made while this plugin's stop flag is
		// set are ignored, and so are non-kit entities.
		String billcretype = this.getPageCache().get("billcretype");
		if(!BillImportHelper.isManual(billcretype)) {
			//非手工录入
			return;
		}
		if(PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
			return;
		}
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "propertyChanged: " + e.getProperty().getName())) {
			ChangeData[] valueSet = e.getChangeSet();
			String propName = e.getProperty().getName();
			// newValue is taken from the first change only and is not used by any branch below,
			// which read every change from valueSet.
			Object newValue = valueSet[0].getNewValue();
			switch (propName) {
			case "material":
				for(int i = 0;i < valueSet.length;i++) {
					if(CommonUtils.isRealChanged(valueSet[i])) {
						int rowIndex = valueSet[i].getRowIndex();
						// Each changed row is handled separately: its kit fields are reset or
						// copied, then its price and deliver locks and its default settle org and
						// owner are applied again.
						this.changeMaterial((DynamicObject)valueSet[i].getNewValue(),(DynamicObject)valueSet[i].getOldValue(),rowIndex);
						this.setOneKitColumnEnable(rowIndex);
						this.setKitDeliverColumnDefault(Collections.singletonList(rowIndex));
					}
				}
				break;
			case "producttype":
				for(int i = 0;i < valueSet.length;i++) {
					if(CommonUtils.isRealChanged(valueSet[i])) {
						// Product type can't be cleared; the old value is written back under the
						// stop flag, so the write does not re-enter this handler.
						if(valueSet[i].getNewValue() == null || "".equals(valueSet[i].getNewValue())) {
							//不允许清空产品类别，恢复原值
							PropertyChangeHelper.stopPropertyChange(this.getPageCache());
							this.revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
							PropertyChangeHelper.releasePropertyChange(this.getPageCache());
						} else {
							// A row can become a kit child only through add-child or expansion,
							// which also set kitpid. A direct switch is reverted with a tip.
							if(ProductTypeEnum.KITCHILD.getValue().equals(valueSet[i].getNewValue())) {
								//禁止产品类别切换为套件子项
								PropertyChangeHelper.stopPropertyChange(this.getPageCache());
								this.revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
								this.getView().showTipNotification(ResManager.loadKDString("不允许直接切换产品类别=“套件子项”，请进行增子行操作。",
																						 "KitSalesPlugin_5", "scmc-sm-formplugin"));
								PropertyChangeHelper.releasePropertyChange(this.getPageCache());
							} else if(ProductTypeEnum.STANDARD.getValue().equals(valueSet[i].getNewValue())) {
								//套件父项切换为标准商品，需要判断是否有子项
								if(ProductTypeEnum.KITPARENT.getValue().equals(valueSet[i].getOldValue())) {
									if(hasKitChild(valueSet[i].getRowIndex())) {
										//存在子项，不允许切换PRODUCTTYPE
										PropertyChangeHelper.stopPropertyChange(this.getPageCache());
										this.revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
										this.getView().showTipNotification(ResManager.loadKDString("已经存在套件子项，不允许切换产品类别。",
																								 "KitSalesPlugin_6",
																								 "scmc-sm-formplugin"));
										PropertyChangeHelper.releasePropertyChange(this.getPageCache());
									} else {
										//不存在子项，清理套件相关信息
										PropertyChangeHelper.stopPropertyChange(this.getPageCache());
										this.getModel().setValue("kitpid", Long.valueOf("0"), valueSet[i].getRowIndex());
										this.getModel().setValue("kitqty", BigDecimal.ZERO, valueSet[i].getRowIndex());
										this.getModel().setValue("parentqty", BigDecimal.ZERO, valueSet[i].getRowIndex());
										this.getModel().setValue("kittransfermodel", null, valueSet[i].getRowIndex());
										PropertyChangeHelper.releasePropertyChange(this.getPageCache());
									}
								}
							} else if(ProductTypeEnum.KITPARENT.getValue().equals(valueSet[i].getNewValue())) {
								//标准商品切换为套件父项，需要生成PID
								if(ProductTypeEnum.STANDARD.getValue().equals(valueSet[i].getOldValue())) {
									// A standard row switched to parent gets a kitpid and the
									// organisation owner type, and the grid is refreshed to show
									// both.
									this.genPID(valueSet[i].getRowIndex());
									this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), valueSet[i].getRowIndex());
									this.getView().updateView("billentry");
								}
							}
						}
					}
				}
				break;
			case "kittransfermodel":
				for(int i = 0;i < valueSet.length;i++) {
					if(CommonUtils.isRealChanged(valueSet[i])) {
						// The transfer model can't be cleared; the old value is restored.
						if(valueSet[i].getNewValue() == null || "".equals(valueSet[i].getNewValue())) {
							//禁止切换为空，恢复原值
							PropertyChangeHelper.stopPropertyChange(this.getPageCache());
							this.revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
							PropertyChangeHelper.releasePropertyChange(this.getPageCache());
						} else {
							int parentRowIndex = valueSet[i].getRowIndex();
							String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
							if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
								List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
								String entityId = this.getView().getEntityId();
								if("sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId)) {
									boolean isCanChange = true;
									// On the change orders, any downstream quantity on the parent
									// or on one of its children reverts the change and ends the
									// whole handler with a tip.
									isCanChange = isHasPushedData(isCanChange, parentRowIndex);
									if(isCanChange) {
										for(Integer childIndex : childIndexList) {
											isCanChange = isHasPushedData(isCanChange, childIndex);
											if(!isCanChange) {
												break;
											}
										}
									}
									if(!isCanChange) {
										PropertyChangeHelper.stopPropertyChange(this.getPageCache());
										this.revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
										
										DynamicObject material = (DynamicObject)this.getModel().getValue("material", parentRowIndex);
										if(material != null && material.getDynamicObject("masterid") != null){
											DynamicObject masterid = material.getDynamicObject("masterid");
											this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），所在套件结构中有父项或子项存在下游数据，不允许切换“套件发货方式”。", "KitSalesPlugin_14", "scmc-sm-formplugin"), parentRowIndex + 1, masterid.getString("name"), masterid.getString("number")));
										} else {
											this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，所在套件结构中有父项或子项存在下游数据，不允许切换“套件发货方式”。", "KitSalesPlugin_15", "scmc-sm-formplugin"), parentRowIndex + 1));
										}
										PropertyChangeHelper.releasePropertyChange(this.getPageCache());
										return;
									}
								}
								
								// Copies the parent's new transfer model to every child, locks the
								// children's settle org and owner, and re-applies their settle
								// org, owner type and owner from the parent.
								this.setKitDeliverColumnValue(childIndexList, parentRowIndex, propName);
								String kitTransferModel = (valueSet[i].getNewValue() == null) ? null : valueSet[i].getNewValue().toString();
								this.setChildDeliverColumnEnable(childIndexList, kitTransferModel);
								this.setKitDeliverColumnDefault(childIndexList, parentRowIndex);

							}
						}
					}
				}
				break;
			case "entrysettleorg":
			case "owner":
				for(int i = 0;i < valueSet.length;i++) {
					if(CommonUtils.isRealChanged(valueSet[i])) {
						int parentRowIndex = valueSet[i].getRowIndex();
						String productType = (String)this.getModel().getValue("producttype", parentRowIndex);
						// Settle org and owner changes on a parent are copied to all its children,
						// which keep those columns locked.
						if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
							this.setKitDeliverColumnValue(childIndexList, parentRowIndex, propName);
						}
					}
				}
				break;
			case "bom":
				for(int i = 0;i < valueSet.length;i++) {
					if(CommonUtils.isRealChanged(valueSet[i])) {
						int rowIndex = valueSet[i].getRowIndex();
						String productType = (String)this.getModel().getValue("producttype", rowIndex);
						if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							String entityId = this.getView().getEntityId();
							if("sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId)) {
								boolean isCanChange = true;
								// On the change orders, a BOM change is reverted when the parent
								// or any child has downstream quantities.
								isCanChange = isHasPushedData(isCanChange, rowIndex);
								if(isCanChange) {
									List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
									for(Integer childIndex : childIndexList) {
										isCanChange = isHasPushedData(isCanChange, childIndex);
										if(!isCanChange) {
											break;
										}
									}
								}
								if(!isCanChange) {
									PropertyChangeHelper.stopPropertyChange(this.getPageCache());
									this.revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
									DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
									if(material != null && material.getDynamicObject("masterid") != null){
										DynamicObject masterid = material.getDynamicObject("masterid");
										this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），所在套件结构中有父项或子项存在下游数据，不允许切换“BOM编码”。", "KitSalesPlugin_36", "scmc-sm-formplugin"), rowIndex + 1, masterid.getString("name"), masterid.getString("number")));
									} else {
										this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，所在套件结构中有父项或子项存在下游数据，不允许切换“BOM编码”。", "KitSalesPlugin_37", "scmc-sm-formplugin"), rowIndex + 1));
									}
									PropertyChangeHelper.releasePropertyChange(this.getPageCache());
									return;
								}
							}
						}
						// Changing the BOM is a two-step process. The first change is reverted,
						// the pending row and BOM id are cached, and a confirmation opens. On Yes,
						// confirmCallBack sets the confirm flag and writes the BOM again, and that
						// write lands in the else branch, which deletes the old children. Clearing
						// the BOM to null skips both steps.
						if(valueSet[i].getNewValue() != null) {
							//提示 切换BOM编码，会清空对应子项，是否切换？
							DynamicObject kitBom = (DynamicObject)valueSet[i].getNewValue();
							if(!"true".equals(this.getPageCache().get(ISCONFIRMCHANGEPARENTBOM))) {
								this.getPageCache().put(CHANGEPARENTBOM_ROWINDEX, Integer.toString(rowIndex));
								this.getPageCache().put(CHANGEPARENTBOM_VALUE, kitBom.getPkValue().toString());
								//先恢复原值，确认后再设置
								PropertyChangeHelper.stopPropertyChange(this.getPageCache());
								this.revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
								PropertyChangeHelper.releasePropertyChange(this.getPageCache());

								//确认 切换BOM
								ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
										CHANGEPARENTBOM, this);
								MessageBoxOptions options = MessageBoxOptions.YesNo;
								String msg = ResManager.loadKDString("切换BOM编码后将清空对应子项，是否切换？", "KitSalesPlugin_19",
																		   "scmc-sm-formplugin");
								this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks);
							} else {
								//确认切换后，删除对应子项
								List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
								String entityId = this.getView().getEntityId();
								// On sm_xssalorder only update and add-new children are removed,
								// each group in its own call, and the whole view is refreshed once
								// afterwards.
								if("sm_xssalorder".equals(entityId)) {
									if(childIndexList != null && !childIndexList.isEmpty()) {
										List<Integer> needDeleteChildRowModiList = new ArrayList<>();
										List<Integer> needDeleteChildRowAddList = new ArrayList<>();
										for(Integer childIndex : childIndexList) {
											String changeType = (String)this.getModel().getValue("entrychangetype", childIndex);
											if(ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
												needDeleteChildRowModiList.add(childIndex);
											} else if(ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
												needDeleteChildRowAddList.add(childIndex);
											}
										}
										if(needDeleteChildRowModiList != null && !needDeleteChildRowModiList.isEmpty()) {
											Integer[] temp = needDeleteChildRowModiList.toArray(new Integer[0]);
											int[] intArray = new int[temp.length];
											for(int k = 0;k < temp.length;k++) {
												intArray[k] = temp[k];
											}
											this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
											this.getModel().deleteEntryRows("billentry", intArray);
											this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
										}
										if(needDeleteChildRowAddList != null && !needDeleteChildRowAddList.isEmpty()) {
											Integer[] temp = needDeleteChildRowAddList.toArray(new Integer[0]);
											int[] intArray = new int[temp.length];
											for(int k = 0;k < temp.length;k++) {
												intArray[k] = temp[k];
											}
											this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
											this.getModel().deleteEntryRows("billentry", intArray);
											this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
										}
										this.getView().updateView();
									}
								} else {
									if(childIndexList != null && !childIndexList.isEmpty()) {
										Integer[] temp = childIndexList.toArray(new Integer[0]);
										int[] intArray = new int[temp.length];
										for(int k = 0;k < temp.length;k++) {
											intArray[k] = temp[k];
										}
										this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
										this.getModel().deleteEntryRows("billentry", intArray);
										this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
										this.getView().updateView();
									}
								}
							}
						}
					}
				}
				break;
			case "linetype":
				//销售/信息变更单不做此校验
				String entityId = this.getView().getEntityId();
				// The two change-order entities skip line-type handling entirely.
				if("sm_xsalorder".equals(entityId)){
					break;
				} else if("sm_xssalorder".equals(entityId)) {
					break;
				}
				for(int i = 0;i < valueSet.length;i++) {
					if(CommonUtils.isRealChanged(valueSet[i])) {
						this.changeLineType(valueSet[i].getOldValue(),valueSet[i].getNewValue(),valueSet[i].getRowIndex());
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 切换行类型
	 * 
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		// Clearing a line type is undone by writing the old id back under the stop flag.
		if(oldValue != null && newValue == null) {
			PropertyChangeHelper.stopPropertyChange(this.getPageCache());
			this.getModel().setValue("linetype", ((DynamicObject)oldValue).getPkValue(),rowIndex);
			PropertyChangeHelper.releasePropertyChange(this.getPageCache());
			return;
		}

		Long srcBillId = (Long)this.getModel().getValue("srcbillid", rowIndex);
		Long srcBillEntryId = (Long)this.getModel().getValue("srcbillentryid", rowIndex);

		// Rows carrying a non-zero source bill id or source entry id are left alone.
		if(!(srcBillId == null || srcBillId.equals(0L)) || !(srcBillEntryId == null || srcBillEntryId.equals(0L))) {
			//有源单的行不处理
			return;
		}
		String msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？",
				"KitSalesPlugin_38", "scmc-sm-formplugin");
		String productType = (String)this.getModel().getValue("producttype", rowIndex);
		// Standard rows switch line type without any prompt. Kit parents get a message warning
		// that their children will be deleted too. A child whose parent has a BOM with
		// non-adjustable structure returns without a prompt.
		if(ProductTypeEnum.STANDARD.getValue().equals(productType)) {
			return;
		} else if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
			msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，并联动删除对应套件子项物料，是否切换？", "KitSalesPlugin_39", "scmc-sm-formplugin");
		} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			DynamicObject parentRow = getParentEntry(rowIndex);
			if(parentRow != null) {
				DynamicObject kitBom = parentRow.getDynamicObject("bom");
				DynamicObject material = parentRow.getDynamicObject("material");
				if(kitBom != null && material != null && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
					return;
				}
			}
		}

		// The dialog opens with the new value already on the row. The old id is cached so that
		// confirmCallBack can restore it on No.
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_KITLINETYPE, this);
		this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
		this.getView().getPageCache().put(CACHE_KITLINETYPE,oldValue == null ? null:((DynamicObject)oldValue).getPkValue().toString());

	}

	@Override
	public void afterCopyData(EventObject e) {
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "afterCopyData:")) {
			// Copies would keep the source bill's kitpids. Each parent keeps its entry id, or gets
			// a new one when the id is null or 0, and that id becomes its kitpid. Children that
			// follow it and carry the parent's old kitpid are relinked to the new one. A kitqty or
			// parentqty of zero becomes 1.
			int count = this.getModel().getEntryRowCount("billentry");

			// -1 is the starting value, so a child that appears before any parent is relinked only
			// if its own kitpid is also -1.
			Long newKitPid = -1L;
			Long currentKitPid = -1L;
			for(int i = 0;i < count;i++) {
				DynamicObject entryInfo = this.getModel().getEntryRowEntity("billentry", i);
				if(ProductTypeEnum.KITPARENT.getValue().equals(this.getModel().getValue("producttype", i))) {//复制父项
					this.genPKValue(entryInfo);
					newKitPid = entryInfo.getLong("id");//分录ID与套件父项ID一致
					currentKitPid = entryInfo.getLong("kitpid");
					entryInfo.set("id", newKitPid);
					entryInfo.set("kitpid", newKitPid);
					if(entryInfo.getBigDecimal("kitqty").compareTo(BigDecimal.ZERO) == 0) {
						entryInfo.set("kitqty", BigDecimal.ONE);
					}
					if(entryInfo.getBigDecimal("parentqty").compareTo(BigDecimal.ZERO) == 0) {
						entryInfo.set("parentqty", BigDecimal.ONE);
					}
				} 

				if(ProductTypeEnum.KITCHILD.getValue().equals(this.getModel().getValue("producttype", i))) {
					if(currentKitPid.equals(this.getModel().getValue("kitpid",i))) {
						entryInfo.set("kitpid", newKitPid);
					}
					if(entryInfo.getBigDecimal("kitqty").compareTo(BigDecimal.ZERO) == 0) {
						entryInfo.set("kitqty", BigDecimal.ONE);
					}
					if(entryInfo.getBigDecimal("parentqty").compareTo(BigDecimal.ZERO) == 0) {
						entryInfo.set("parentqty", BigDecimal.ONE);
					}
				}
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		// Only rows appended by this plugin are handled, namely those added while the newchild
		// marker was set.
		if(!this.isNewChildOp()) {
			return;
		}
		String entryName = e.getEntryProp().getName();
		if("billentry".equals(entryName)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			EntryGrid entry = this.getControl("billentry");

			// The parent row comes from EXPANDKITPARENTROW during expansion, otherwise from the
			// first selected row, otherwise from the cached SELECTROW, and otherwise defaults to
			// 0.
			int selectRow = 0;
			if(StringUtils.isNotEmpty(this.getPageCache().get(EXPANDKITPARENTROW))) {
				selectRow = Integer.parseInt(this.getPageCache().get(EXPANDKITPARENTROW));
			} else if(entry.getSelectRows().length > 0) {
				selectRow = entry.getSelectRows()[0];
			} else if(StringUtils.isNotEmpty(this.getPageCache().get(SELECTROW))) {
				selectRow = Integer.parseInt(this.getPageCache().get(SELECTROW));
			} 

			Object pid = this.getModel().getValue("kitpid",selectRow);
			Object priceModel = this.getModel().getValue("pricemodel",selectRow);
			Object kitTransferModel = this.getModel().getValue("kittransfermodel",selectRow);
			Object lineType = this.getModel().getValue("linetype",selectRow);
			DynamicObject material = (DynamicObject)this.getModel().getValue("material",selectRow);

			//父项物料或其主数据为空时不处理
			if(material == null || material.getDynamicObject("masterid") == null) {
				return;
			}

			List<Integer> rowIndexs = new ArrayList<>(rowDataEntities.length);
			for(int i = 0;i < rowDataEntities.length;i++) {
				RowDataEntity rowDataEntity = rowDataEntities[i];
				// Kit fields are written under the stop flag. Without it, the producttype branch
				// of propertyChanged would revert the switch to kit child.
				PropertyChangeHelper.stopPropertyChange(this.getPageCache());
				this.getModel().setValue("producttype", ProductTypeEnum.KITCHILD.getValue(),
												 rowDataEntity.getRowIndex());
				this.getModel().setValue("kitpid", pid, rowDataEntity.getRowIndex());
				this.getModel().setValue("pricemodel", priceModel, rowDataEntity.getRowIndex());
				this.getModel().setValue("kittransfermodel", kitTransferModel, rowDataEntity.getRowIndex());
				this.getModel().setValue("linetype", lineType, rowDataEntity.getRowIndex());
				this.getModel().setValue("kitproduct", material.getDynamicObject("masterid"), rowDataEntity.getRowIndex());
				PropertyChangeHelper.releasePropertyChange(this.getPageCache());
				rowIndexs.add(rowDataEntity.getRowIndex());
			}
			// After copying, each new child gets its price and deliver locks, and its settle org,
			// owner type and owner from its parent.
			this.setKitColumnEnable(rowIndexs);
			this.setKitDeliverColumnDefault(rowIndexs);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		String entityId = this.getView().getEntityId();
		// Entity classes are computed the same way as in beforeDoOperation, so each dialog answer
		// follows the rules that opened the dialog.
		Boolean isOrderOrXOrder = "sm_salorder".equals(entityId) || "sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId);
		//是否交货通知单上的删除行
		Boolean isDeliver = "sm_delivernotice".equals(entityId);
		
		//退货申请单是否由源单下推生成
		String isDraw = getPageCache().get("isdraw");
		if(isDraw == null) {
			isDraw = String.valueOf(isDraw());
		}
		//退货申请单-是否查询源数据生成的退货申请单
		Boolean isDrawReturn = ("sm_returnapply".equals(entityId) && "true".equals(isDraw));
		//新增的退货申请单
		Boolean isNewReturn = ("sm_returnapply".equals(entityId) && !"true".equals(isDraw));
		
		String backId = event.getCallBackId();
		MessageBoxResult result = event.getResult();
		switch (backId) {
		case DELETEPARENTROW:
			// Only Yes performs the delete; any other answer leaves the rows as they were.
			if(MessageBoxResult.Yes.equals(result)) {
				EntryGrid entryGrid = this.getControl("billentry");
				int[] selectRows = entryGrid.getSelectRows();
				//需要删除的行
				Set<Integer> needDeleteRowIndexes = new HashSet<>(8);
				//父项行
				List<Integer> parentRowIndexes = new ArrayList<>(8);
				//子项行
				List<Integer> childRowIndexes = new ArrayList<>(8);
				// Order-like bills and new return requests delete all selected rows together with
				// every child of a selected parent. Children that a selected parent already covers
				// are dropped from the separate child check.
				if(isOrderOrXOrder || isNewReturn) {
					for(int rowIndex : selectRows) {
						needDeleteRowIndexes.add(rowIndex);
						String productType = (String)this.getModel().getValue("producttype", rowIndex);
						if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							parentRowIndexes.add(rowIndex);
						} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							childRowIndexes.add(rowIndex);
						}
					}

					//获取对应的子项行
					if(parentRowIndexes != null && !parentRowIndexes.isEmpty()) {
						for(Integer rowIndex : parentRowIndexes) {
							List<Integer> allChildIndexes = this.getAllChildEntry(rowIndex);
							if(allChildIndexes != null && !allChildIndexes.isEmpty()) {
								needDeleteRowIndexes.addAll(allChildIndexes);
								childRowIndexes.removeAll(allChildIndexes);
							}
						}
					}

					if(childRowIndexes != null && !childRowIndexes.isEmpty()) {
						//单独选中的子项中，变更方式为“取消”的行
						List<String> oldCancelRows = new ArrayList<>();
						if("sm_xssalorder".equals(entityId)) {
							for(int rowIndex : childRowIndexes) {
								String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
								if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
									oldCancelRows.add(String.valueOf(rowIndex));
								}
							}
						}
						// A separately selected child whose parent has a BOM with non-adjustable
						// structure aborts the whole delete: a tip names the row, and the
						// cancel-type rows are recorded in the cache.
						for(int rowIndex : childRowIndexes) {
							//父项有BOM且套件结构不可调整时，不允许删除子项
							DynamicObject parentRow = this.getParentEntry(rowIndex);
							if(parentRow != null) {
								DynamicObject kitBom = parentRow.getDynamicObject("bom");
								DynamicObject material = parentRow.getDynamicObject("material");
								if(kitBom != null && material != null && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
									String materialCode = KitSalesHelper.getMaterialCode(material);
									String materialName = KitSalesHelper.getMaterialName(material);

									DynamicObject childMaterial = (DynamicObject)this.getModel().getValue("material", rowIndex);
									String childMaterialCode = KitSalesHelper.getMaterialCode(childMaterial);
									String childMaterialName = KitSalesHelper.getMaterialName(childMaterial);

									String showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行：%2$s（%3$s），对应套件父项“%4$s”在物料销售信息中单据套件结构控制为“可调整”时，才允许删行。", "KitSalesPlugin_33", "scmc-sm-formplugin"),
											rowIndex + 1, childMaterialName, childMaterialCode, materialCode);
									this.getView().showTipNotification(showMsg);
									this.getPageCache().put(ISCANCELDELROWBECBOM, "true");
									//包含变更方式为“取消”的行，记录该行行号
									if(oldCancelRows != null && !oldCancelRows.isEmpty()) {
										this.getPageCache().put("XOrderOldCancelRows", String.join(",", oldCancelRows));
									} else {
										this.getPageCache().remove("XOrderOldCancelRows");
									}
									return;
								}
							}
						}
					}
					this.getPageCache().put(ISCANCELDELROWBECBOM, "false");
					// On sm_xssalorder only update and add-new rows are deleted, in two separate
					// calls; rows with any other change type stay.
					if("sm_xssalorder".equals(entityId)) {
						List<Integer> needDeleteChildRowModiList = new ArrayList<>();
						List<Integer> needDeleteChildRowAddList = new ArrayList<>();
						if(needDeleteRowIndexes != null && !needDeleteRowIndexes.isEmpty()) {
							for(Integer childIndex : needDeleteRowIndexes) {
								String changeType = (String)this.getModel().getValue("entrychangetype", childIndex);
								if(ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
									needDeleteChildRowModiList.add(childIndex);
								} else if(ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
									needDeleteChildRowAddList.add(childIndex);
								}
							}
						}

						if(!needDeleteChildRowModiList.isEmpty()) {
							Integer[] temp = needDeleteChildRowModiList.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for(int k = 0;k < temp.length;k++) {
								intArray[k] = temp[k];
							}
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}
						if(!needDeleteChildRowAddList.isEmpty()) {
							Integer[] temp = needDeleteChildRowAddList.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for(int k = 0;k < temp.length;k++) {
								intArray[k] = temp[k];
							}
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}
					} else {
						// Elsewhere, every collected row is deleted in a single call.
						if(needDeleteRowIndexes != null && !needDeleteRowIndexes.isEmpty()) {
							Integer[] temp = needDeleteRowIndexes.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for(int k = 0;k < temp.length;k++) {
								intArray[k] = temp[k];
							}
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}
					}
				} else if(isDeliver || isDrawReturn) {
					// Delivery notices and pushed return requests always delete selected parents
					// and standard rows. Only parents that ship as a set take their children
					// along.
					for(int rowIndex : selectRows) {
						String productType = (String)this.getModel().getValue("producttype", rowIndex);
						String transferModel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
						if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							if(KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
								parentRowIndexes.add(rowIndex);
							}
							needDeleteRowIndexes.add(rowIndex);
						} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							childRowIndexes.add(rowIndex);
						} else if(ProductTypeEnum.STANDARD.getValue().equals(productType)) {
							childRowIndexes.add(rowIndex);
							needDeleteRowIndexes.add(rowIndex);
						}
						
					}

					//成套发货的父项联动删除其子项
					if(parentRowIndexes != null && !parentRowIndexes.isEmpty()) {
						for(Integer rowIndex : parentRowIndexes) {
							List<Integer> allChildIndexes = this.getAllChildEntry(rowIndex);
							if(allChildIndexes != null && !allChildIndexes.isEmpty()) {
								needDeleteRowIndexes.addAll(allChildIndexes);
							}
						}
					}

					boolean isCanDelete = true;
					if(childRowIndexes != null && !childRowIndexes.isEmpty()) {
						for(Integer rowIndex : childRowIndexes) {
							// A selected child that is not already covered is deleted unless it
							// ships as a set. In that case a tip appears and the whole delete is
							// abandoned.
							if(needDeleteRowIndexes.contains(rowIndex)) {
								continue;
							}
							String transferModel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
							if(KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
								DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
								String materialCode = KitSalesHelper.getMaterialCode(material);
								String materialName = KitSalesHelper.getMaterialName(material);
								if("sm_delivernotice".equals(entityId)) {
									this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件发货方式为“成套发货”时，不允许单独删除子项产品。", "KitSalesPlugin_10", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode));
								} else {
									this.getView().showTipNotification(String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件退货方式为“成套退货”时，不允许单独删除子项产品。", "KitSalesPlugin_11", "scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode));
								}
								isCanDelete = false;
								break;
							}
							needDeleteRowIndexes.add(rowIndex);
						}
					}

					if(isCanDelete && !needDeleteRowIndexes.isEmpty()) {
						Integer[] temp = needDeleteRowIndexes.toArray(new Integer[0]);
						int[] intArray = new int[temp.length];
						for(int k = 0;k < temp.length;k++) {
							intArray[k] = temp[k];
						}
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
						this.getModel().deleteEntryRows("billentry", intArray);
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
					}
				}

				// Moves the selection to the row above the first deleted index, as
				// afterDoOperation does for deletes that were not confirmed.
				String top_deleterow = this.getPageCache().get("top_deleterow");
				if(StringUtils.isNotEmpty(top_deleterow)) {
					int index = Integer.parseInt(top_deleterow);
					EntryGrid entryX = this.getControl("billentry");
					entryX.getEntryState().selectRow(index - 1);
					entryX.selectRows(index - 1);
					entryX.getEntryState().setFocusRow(index - 1);
					this.getPageCache().remove("top_deleterow");
				}
			}
			break;
		case CHANGEPARENTBOM:
			if(MessageBoxResult.Yes.equals(result)) {
				// The pending row and BOM id were cached by the bom branch of propertyChanged; if
				// either is missing or empty, nothing happens.
				String rowIndexString = this.getPageCache().get(CHANGEPARENTBOM_ROWINDEX);
				String valueString = this.getPageCache().get(CHANGEPARENTBOM_VALUE);
				if(rowIndexString == null || valueString == null || StringUtils.isEmpty(valueString)
						|| StringUtils.isEmpty(rowIndexString)) {
					return;
				}
				try {
					// 字符串转Int
					int rowIndex = Integer.parseInt(rowIndexString);
					// 字符串转Long
					Long value = Long.parseLong(valueString);
					// The pending BOM is applied again with the confirm flag set, so the bom
					// branch deletes the old children instead of asking again. The flag is reset
					// afterwards.
					this.getPageCache().put(ISCONFIRMCHANGEPARENTBOM, "true");
					this.getModel().setValue("bom", value, rowIndex);
					this.getPageCache().put(ISCONFIRMCHANGEPARENTBOM, "false");
				} catch (NumberFormatException e) {
					// An unparsable cached value is logged, and the BOM stays at its reverted
					// value.
					LOG.info("CHANGEPARENTBOM NumberFormatException" + e.getMessage());
				}
			}
			break;
		case EXPANDKITBOMCONFIRM:
			if(MessageBoxResult.Yes.equals(result)) {
				//展开BOM确认
				expandkitFunction();
			}
			break;
			
		case CONFIRM_KITLINETYPE:

			// The row is the grid's current row at the moment the user answers; it is not cached
			// when the dialog opens.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
			if(MessageBoxResult.Yes.equals(result)) {
				String productType = (String)this.getModel().getValue("producttype", rowIndex);
				// On Yes, a parent's children are deleted, then the material is cleared.
				// changeForceRowMaterial makes changeMaterial use this row, not the focused or
				// picker row.
				if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
					//删除对应子项
					List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
					if(childIndexList != null && !childIndexList.isEmpty()) {
						Integer[] temp = childIndexList.toArray(new Integer[0]);
						int[] intArray = new int[temp.length];
						for(int k = 0;k < temp.length;k++) {
							intArray[k] = temp[k];
						}
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
						this.getModel().deleteEntryRows("billentry", intArray);
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
					}
				}
				this.getPageCache().put("changeForceRowMaterial","true");
				this.getModel().setValue("material", null,rowIndex);
				this.getPageCache().remove("changeForceRowMaterial");
				this.getView().updateView();
			} else {
				// 回填原有的分录行类型
				String lineTypeId = this.getView().getPageCache().get(CACHE_KITLINETYPE);
				this.getModel().beginInit();
				this.getModel().setValue("linetype",lineTypeId == null ? null:Long.parseLong(lineTypeId) ,rowIndex);
				this.getModel().endInit();

				this.getView().updateView("linetype", rowIndex);
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);

		// The deleted indexes are read before the kit check, although they are used only on kit
		// entities.
		int[] deleteIndexs = e.getRowIndexs();
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		if("billentry".equals(e.getEntryProp().getName())) {
			if(deleteIndexs.length > 0) {
				// Saves the first deleted index, so the row above it can be selected again after
				// the delete.
				this.getPageCache().put("top_deleterow", String.valueOf(deleteIndexs[0]));
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		if(!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		String entryName = e.getEntryProp().getName();
		if("billentry".equals(entryName)) {
			// Maps each parent's kitpid to its row and collects the kitpids still used by
			// children. Every parent left without a child gets its material unlocked.
			Map<Long, Integer> parentRowInfo = new HashMap<>();
			Set<Long> childRowInfo = new HashSet<>();
			int rowCount = this.getModel().getEntryRowCount("billentry");
			for(int i = 0;i < rowCount;i++) {
				Long pID = (Long)this.getModel().getValue("kitpid", i);
				String productType = (String)this.getModel().getValue("producttype", i);
				if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
					parentRowInfo.put(pID, i);
				} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
					childRowInfo.add(pID);
				}
			}
			if(parentRowInfo == null || parentRowInfo.isEmpty()) {
				return;
			}

			//没有子项的父项行恢复物料可编辑
			for(Map.Entry<Long,Integer> entry : parentRowInfo.entrySet()) {
				if(!childRowInfo.contains(entry.getKey())) {
					this.getView().setEnable(true, entry.getValue(), "material");
				}
			}
		}
	}

	/**
	 * 确认删除 父项行
	 * 
	 * @param rowIndexes
	 * @param materialList
	 */
	private void showConfirmDeleteParentRow(List<Integer> rowIndexes, List<String> materialList) {
		//确认 删除套件父项行
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETEPARENTROW, this);
		// Builds an OK/Cancel dialog with the cancel and delete buttons relabelled. It lists the
		// one-based rows joined by "、", so indexes 0 and 3 show as "1、4", followed by the material
		// labels and a comma when there are any. The answer arrives in confirmCallBack under
		// DELETEPARENTROW.
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "KitSalesPlugin_7",
																				 "scmc-sm-formplugin"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("删除", "KitSalesPlugin_8",
																				 "scmc-sm-formplugin"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String materialInfos = "";
		if(materialList != null && !materialList.isEmpty()) {
			materialInfos = String.join("、", materialList) + "，";
		}
		
		StringBuilder rowIndexInfos = new StringBuilder();
		for(Integer rowIndex : rowIndexes) {
			//行号从1开始展示
			rowIndexInfos.append(rowIndex + 1).append('、');
		}
		String msg = String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s删除后将联动删除对应套件子项物料，是否删除？",
														   "KitSalesPlugin_9", "scmc-sm-formplugin"),
															rowIndexInfos.substring(0, rowIndexInfos.length() - 1)
														   ,materialInfos);
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps);
	}

	/**
	 * 判断是否已产生下游业务
	 * 
	 * @param isCanChange
	 * @param rowIndex
	 * @return 已产生下游业务时返回false，否则返回传入值
	 */
	private boolean isHasPushedData(boolean isCanChange, int rowIndex) {
		// Returns false when any downstream quantity on the row is non-zero: associated base qty,
		// confirmed join base qty, AR join base qty, purchase join base qty, or base back qty when
		// associated is zero. Otherwise the passed value is returned unchanged, so callers can
		// chain it across a parent and its children starting from true.
		BigDecimal parentAssociatedBaseQty = (BigDecimal)this.getModel().getValue("associatedbaseqty", rowIndex);
		BigDecimal parentBaseBackQty = (BigDecimal)this.getModel().getValue("basebackqty", rowIndex);
		BigDecimal parentArJoinBaseQty = (BigDecimal)this.getModel().getValue("basearjoinqty", rowIndex);
		BigDecimal parentBasePurJoinQty = (BigDecimal)this.getModel().getValue("basepurjoinqty", rowIndex);
		BigDecimal parentCfmJoinBaseQty = (BigDecimal)this.getModel().getValue("cfmjoinbaseqty", rowIndex);
		if((parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) != 0)
				   || (parentCfmJoinBaseQty.compareTo(BigDecimal.ZERO) != 0)
				   || ((parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) == 0)
							   && (parentBaseBackQty.compareTo(BigDecimal.ZERO) != 0))
				   || (parentArJoinBaseQty.compareTo(BigDecimal.ZERO) != 0) 
				   || (parentBasePurJoinQty.compareTo(BigDecimal.ZERO) != 0)) {
			isCanChange = false;
		}
		return isCanChange;
	}

	/**
	 * 切换物料
	 * 
	 * @param material
	 * @param oldMaterial
	 * @param rowIndex
	 */
	private void changeMaterial(DynamicObject material, DynamicObject oldMaterial, int rowIndex) {
		String billcretype = this.getPageCache().get("billcretype");
		if(!BillImportHelper.isManual(billcretype)) {
			//非手工录入
			return;
		}
		if(PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
			return;
		}
		// Picks the reference row whose kit type the changed row takes. It starts from the grid
		// focus, which the picker row from SELECT_MATERIALROW overrides. The changed row itself is
		// used during kit expansion, for forced changes, when no row has focus (-1), or during an
		// inventory query.
		AbstractGrid entry = this.getControl("billentry");
		//获取当前所在行
		int foucsRow = entry.getEntryState().getFocusRow();
		if(StringUtils.isNotEmpty(this.getPageCache().get(SELECT_MATERIALROW))) {
			foucsRow = Integer.parseInt(this.getPageCache().get(SELECT_MATERIALROW));
		}
		//展开套件时，以变更行为准
		if(StringUtils.isNotEmpty(this.getPageCache().get(EXPANDKITPARENTROW))) {
			foucsRow = rowIndex;
		}
		//强制分录行变更
		if("true".equals(this.getPageCache().get("changeForceRowMaterial"))) {
			foucsRow = rowIndex;
		}
		//无焦点行或库存查询时，以变更行为准
		if(foucsRow == -1 || (this.getPageCache().get(INVENTORY_QUERY) != null)) {
			foucsRow = rowIndex;
		}
		// kitpid and product type are read from the reference row, while every value below is
		// written to the changed row.
		Long pID = (Long)this.getModel().getValue("kitpid", foucsRow);
		String productType = (String)this.getModel().getValue("producttype", foucsRow);
		// All writes happen under the stop flag, so they do not re-enter propertyChanged.
		PropertyChangeHelper.stopPropertyChange(this.getPageCache());
		// A parent gets a kitpid. Standard rows get ratios of 0, and kit rows get 1 ÷ 1 until a
		// BOM or a user sets the real ratio.
		if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
			this.genPID(rowIndex);
		}
		if(ProductTypeEnum.STANDARD.getValue().equals(productType)) {
			this.getModel().setValue("kitqty", BigDecimal.ZERO, rowIndex);
			this.getModel().setValue("parentqty", BigDecimal.ZERO, rowIndex);
		} else {
			this.getModel().setValue("kitqty", BigDecimal.ONE, rowIndex);
			this.getModel().setValue("parentqty", BigDecimal.ONE, rowIndex);
		}
		// The BOM is cleared, since it belonged to the previous material.
		this.getModel().setValue("bom", null, rowIndex);
		// Rows without a kitpid, and parents, take their price model and transfer model from the
		// new material record; a missing material or master record leaves both empty.
		if(pID == null || Long.valueOf("0").equals(pID) || (ProductTypeEnum.KITPARENT.getValue().equals(productType))) {
			this.getModel().setValue("pricemodel", null, rowIndex);
			this.getModel().setValue("kittransfermodel", null, rowIndex);
			if(material != null) {
				DynamicObject masterMaterial = material.getDynamicObject("masterid");
				if(masterMaterial != null) {
					this.getModel().setValue("pricemodel", material.getString("pricemodel"), rowIndex);
					this.getModel().setValue("kittransfermodel", material.getString("kittransfermodel"), rowIndex);
				}
			}
			// When the picker was opened on another row, that row's product type is copied, so the
			// changed row takes the same kit role.
			if(foucsRow != rowIndex) {
				this.getModel().setValue("producttype", productType, rowIndex);
			}
		} else {
			// A child takes kitpid, kit product, price model and transfer model from the reference
			// row, which places it in the same kit.
			if(foucsRow != rowIndex) {
				this.getModel().setValue("producttype", productType, rowIndex);
				this.getModel().setValue("kitpid", pID, rowIndex);
				DynamicObject kitProduct = (DynamicObject)this.getModel().getValue("kitproduct", foucsRow);
				this.getModel().setValue("kitproduct", kitProduct, rowIndex);
				String priceModel = (String)this.getModel().getValue("pricemodel", foucsRow);
				this.getModel().setValue("pricemodel", priceModel, rowIndex);
				String kitTransferModel = (String)this.getModel().getValue("kittransfermodel", foucsRow);
				this.getModel().setValue("kittransfermodel", kitTransferModel, rowIndex);
				
				this.getView().updateView("billentry", rowIndex);
			}
		}
		PropertyChangeHelper.releasePropertyChange(this.getPageCache());
	}

	/**
	 * 生成PID
	 * 
	 * @param rowIndex
	 */
	private void genPID(int rowIndex) {
		// Acts only when kitpid is null or 0. The entry keeps its id, or gets a new global id, and
		// that id is written as both the entry id and the kitpid. When a kitpid already exists,
		// calling again has no effect.
		if(this.getModel().getValue("kitpid", rowIndex) == null
				   || Long.valueOf("0").equals(this.getModel().getValue("kitpid", rowIndex))) {
			DynamicObject entryInfo = this.getModel().getEntryRowEntity("billentry", rowIndex);
			this.genPKValue(entryInfo);
			this.getModel().setValue(BillTplEntryConst.ENTRYID, entryInfo.get("id"), rowIndex);
			this.getModel().setValue("kitpid", entryInfo.get("id"), rowIndex);
		}
	}

	/**
	 * 恢复原值
	 * 
	 * @param changeData 修改值
	 * @param rowIndex   行索引
	 * @param propName   字段名
	 */
	private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
		// Writes the old value back under the stop flag, so propertyChanged ignores this write.
		PropertyChangeHelper.stopPropertyChange(this.getPageCache());
		this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
		PropertyChangeHelper.releasePropertyChange(this.getPageCache());
	}

	private boolean isBackCalculate() {
		// Returns false unless the form has an inputamount control, in which case the model's
		// value is returned.
		Boolean inputamount = Boolean.FALSE;
		if(this.getControl("inputamount") != null) {
			inputamount = (Boolean)this.getModel().getValue("inputamount");
		}
		return inputamount;
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	/**
	 * 获取新主键pk值
	 * 
	 * @param curObj
	 * @return
	 */
	private Long genPKValue(DynamicObject curObj) {
		// A new global long id is generated only when the pk is null or 0, and it is set on the
		// object; otherwise the existing pk is returned.
		if(curObj.getPkValue() == null || Long.valueOf("0").equals(curObj.getPkValue())){
			curObj.set("id", DBServiceHelper.genGlobalLongId());
			return (Long)curObj.get("id");
		} else {
			return (Long)curObj.getPkValue();
		}
	}

	/**
	 * 处理套件是否非可编辑
	 * 
	 * @param currencyRows
	 */
	private void setKitColumnEnables(List<RowDataEntity> currencyRows) {
		// Applies the price and deliver locks to every bound row; a null or empty list does
		// nothing.
		if(currencyRows == null || currencyRows.size() == 0) {
			return;
		}
		for(RowDataEntity row : currencyRows) {
			int rowIndex = row.getRowIndex();
			this.setKitPriceColumnEnable(rowIndex);
			this.setKitDeliverColumnEnable(rowIndex, null);
		}
	}

	/**
	 * 处理套件是否非可编辑
	 * 
	 * @param rows
	 */
	private void setKitColumnEnable(List<Integer> rows) {
		// Same as setKitColumnEnables, but the rows are given as plain indexes.
		if(rows == null || rows.size() == 0) {
			return;
		}
		for(int rowIndex : rows) {
			this.setKitPriceColumnEnable(rowIndex);
			this.setKitDeliverColumnEnable(rowIndex, null);
		}
	}

	/**
	 * 处理套件是否非可编辑
	 * 
	 * @param rowIndex
	 */
	private void setOneKitColumnEnable(int rowIndex) {
		// Applies the price and deliver locks to a single row.
		this.setKitPriceColumnEnable(rowIndex);
		this.setKitDeliverColumnEnable(rowIndex, null);
	}

	/**
	 * 处理套件子项是否非可编辑
	 * 
	 * @param childEntryList
	 */
	private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel) {
		// Locks settle org and owner on each listed child; the locking depends only on product
		// type.
		if(childEntryList == null || childEntryList.size() == 0) {
			return;
		}
		for(Integer childEntryIndex : childEntryList) {
			this.setKitDeliverColumnEnable(childEntryIndex, transferModel);
		}
	}

	/**
	 * 处理套件定价是否非可编辑
	 * 
	 * @param rowIndex
	 */
	private void setKitPriceColumnEnable(int rowIndex) {
		// The columns are the fixed kit amount and price fields plus the entity's amount and
		// quantity fields, as reported by the helper.
		Set<String> enableColumn = new HashSet<>();
		enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
		List<String> amountAndQtyFields = KitSalesHelper.getAmountAndQtyFieldList(this.getModel().getDataEntity(true), "billentry");
		enableColumn.addAll(amountAndQtyFields);
		boolean isLock = false;
		boolean isUnLock = false;
		String productType = (String)this.getModel().getValue("producttype", rowIndex);
		String priceModel = (String)this.getModel().getValue("pricemodel", rowIndex);
		// A parent is locked when it uses the child price model, since prices then come from the
		// children, and is unlocked otherwise. A child is locked under the parent price model and
		// unlocked otherwise. Standard rows are not touched.
		if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
			//子项计价，父项锁
			if(PriceModelEnum.CHILD.getValue().equals(priceModel)) {
				isLock = true;
			} else {
				isUnLock = true;
			}
		} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			//父项计价，子项锁
			if(PriceModelEnum.PARENT.getValue().equals(priceModel)) {
				isLock = true;
			} else {
				isUnLock = true;
			}
		}
		if(isLock) {
			for(String column : enableColumn) {
				this.getView().setEnable(Boolean.FALSE, rowIndex, column);
			}
		}
		if(isUnLock) {
			String entityId = this.getView().getEntityId();
			// When unlocking on sm_xssalorder, cancel rows stay locked, and so do columns the
			// change model marks uneditable, except on add-new rows. Every other column is
			// enabled.
			if("sm_xssalorder".equals(entityId)){
				IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
				String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
				Set<String> unEnableColumns = new HashSet<>(8);
				if(unEnableProperty != null && unEnableProperty.length > 0) {
					unEnableColumns.addAll(Arrays.asList(unEnableProperty));
				}
				String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
				for(String column : enableColumn) {
					if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						this.getView().setEnable(false, rowIndex, column);
					} else if(unEnableColumns.contains(column) && !ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
						this.getView().setEnable(false, rowIndex, column);
					} else {
						this.getView().setEnable(true, rowIndex, column);
					}
				}
			} else if("sm_xsalorder".equals(entityId)){
				String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
				for(String column : enableColumn) {
					if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						this.getView().setEnable(false, rowIndex, column);
					}
				}
			} else {
				for(String column : enableColumn) {
					this.getView().setEnable(true, rowIndex, column);
				}
			}
		}
	}

	/**
	 * 处理套件发货是否非可编辑
	 * 
	 * @param rowIndex
	 */
	private void setKitDeliverColumnEnable(int rowIndex, String transfermodel) {
		// Only kit children are locked, because their settle org and owner are copied from the
		// parent.
		String productType = (String)this.getModel().getValue("producttype", rowIndex);
		if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			//只有子项才锁
			this.getView().setEnable(false, rowIndex, "entrysettleorg");
			this.getView().setEnable(false, rowIndex, "owner");
		}
	}

	/**
	 * 处理套件发货默认取值
	 * 
	 * @param childIndexList 子项集合
	 */
	private void setKitDeliverColumnDefault(List<Integer> childIndexList) {
		// Caches each parent row by kitpid, so siblings resolve their parent once. Rows that are
		// not children, and children whose parent can't be found, are left unchanged.
		if(childIndexList == null || childIndexList.size() == 0) {
			return;
		}
		Map<Long, DynamicObject> parentMap = new HashMap<>();
		for(int childRowIndex : childIndexList) {
			String productType = (String)this.getModel().getValue("producttype", childRowIndex);
			if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
				Long pID = (Long)this.getModel().getValue("kitpid", childRowIndex);
				DynamicObject parentEntry = parentMap.get(pID);
				if(parentEntry == null) {
					parentEntry = this.getParentEntry(childRowIndex);
					parentMap.put(pID, parentEntry);
				}
				if(parentEntry != null) {
					this.setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
				}
			}
		}
	}

	/**
	 * 处理套件发货默认取值
	 * 
	 * @param childIndexList 子项集合
	 */
	private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {
		// Same defaults as the other overload, but the parent row is already known, so no lookup
		// is needed.
		if(childIndexList == null || childIndexList.size() == 0) {
			return;
		}
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		for(int childRowIndex : childIndexList) {
			this.setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
		}
	}

	/**
	 * 处理套件发货默认取值（单行）
	 * 
	 * @param childRowIndex 子行
	 * @param parentEntry   父行
	 */
	private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
		// Copies settle org, owner type and owner from the parent row to the child.
		this.getModel().setValue("entrysettleorg", parentEntry.get("entrysettleorg"), childRowIndex);
		this.getModel().setValue("ownertype", parentEntry.get("ownertype"), childRowIndex);
		this.getModel().setValue("owner", parentEntry.get("owner"), childRowIndex);
	}

	/**
	 * 处理套件发货取值
	 * 
	 * @param childIndexList 子项集合
	 */
	private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column) {
		// Copies one named column from the parent row to every listed child.
		if(childIndexList == null || childIndexList.size() == 0) {
			return;
		}
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		for(int childRowIndex : childIndexList) {
			this.getModel().setValue(column, parentEntry.get(column), childRowIndex);
		}
	}

	/**
	 * 获取出父项行数据
	 * 
	 * @param childRowIndex
	 * @return
	 */
	private DynamicObject getParentEntry(int childRowIndex) {
		// Searches every entry linearly for the first kit parent whose kitpid equals the child's,
		// and returns null when none matches.
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
		Long pID = (Long)this.getModel().getValue("kitpid", childRowIndex);
		DynamicObject parentEntry = null;
		for(DynamicObject entry : entrys) {
			Long entryPid = entry.getLong("kitpid");
			String productType = entry.getString("producttype");
			if(ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue() == pID.longValue()) {
				parentEntry = entry;
				break;
			}
		}
		return parentEntry;
	}

	/**
	 * 获取出所有子项的行
	 * 
	 * @param parentRowIndex
	 * @return
	 */
	private List<Integer> getAllChildEntry(int parentRowIndex) {
		// Returns every kit-child row in the grid that carries the parent's kitpid, in ascending
		// order. The children need not be next to the parent.
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		Long parentPid = parentEntry.getLong("kitpid");
		List<Integer> childEntryList = new ArrayList<>();
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for(int i = 0;i < rowCount;i++) {
			Long pID = (Long)this.getModel().getValue("kitpid", i);
			String productType = (String)this.getModel().getValue("producttype", i);
			if(ProductTypeEnum.KITCHILD.getValue().equals(productType) && (parentPid.longValue() == pID.longValue())) {
				childEntryList.add(i);
			}
		}
		return childEntryList;
	}

	private int getKitChildInterval(int parentRow) {
		// Counts the rows after the parent that share its kitpid, whether or not they are
		// contiguous. A null kitpid gives 0.
		DynamicObject entryInfo = this.getModel().getEntryRowEntity("billentry", parentRow);
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("billentry");
		int interval = 0;
		for(int i = parentRow + 1;i < entryColl.size();i++) {
			if(((entryInfo.get("kitpid") != null)) && entryInfo.get("kitpid").equals(entryColl.get(i).getLong("kitpid"))) {
				interval++;
			}
		}
		return interval;
	}

	private boolean hasKitChild(int parentRow) {
		// A kitpid of null or 0 means the row has no kit. Otherwise the result is true when any
		// later row shares the kitpid, whatever that row's product type.
		Object pid = this.getModel().getValue("kitpid", parentRow);
		if(pid == null || Long.valueOf("0").equals(pid)) {
			return false;
		}
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("billentry");
		for(int i = parentRow + 1;i < entryColl.size();i++) {
			if(pid.equals(entryColl.get(i).getLong("kitpid"))) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private int getParentRowIndex(int rowIndex) {
		// Returns the first earlier row with the same kitpid, or -1 when the kitpid is null or no
		// earlier row matches.
		int parentIndex = -1;
		Long pid = (Long)this.getModel().getValue("kitpid", rowIndex);
		if(pid != null) {
			for(int i = 0;i < rowIndex;i++) {
				if(pid.equals(this.getModel().getValue("kitpid", i))) {
					parentIndex = i;
					break;
				}
			}
		}
		return parentIndex;
	}

	/**
	 * 判断当前单据是否有行由源单下推生成
	 */
	private boolean isDraw() {
		// Loads the entity's link set, parses the bill into an extended entity set, and checks
		// every link entry row. The result is true as soon as one row has a non-zero source bill
		// id, and false when the entity has no link items.
		String formId = this.getView().getEntityId();
		LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(formId);
		if(linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
			return false;
		}
		ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
		DynamicObject billObj = this.getModel().getDataEntity();
		dataSet.Parse(new DynamicObject[] { billObj }, (MainEntityType)(billObj.getDataEntityType()));
		for(final LinkSetItemElement linkEntry : linkSet.getItems()) {
			ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
			if(rows != null && rows.length > 0) {
				for(ExtendedDataEntity row : rows) {
					if(this.haveSourceBillId(row.getDataEntity())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 判断linkRow有无下推过来的来源单据id
	 * 
	 * @param linkRow
	 * @return
	 */
	private boolean haveSourceBillId(DynamicObject linkRow) {
		// Reads the source bill id through the link entry type's property; null or 0 means the row
		// was not pushed from a source bill.
		LinkEntryType linkType = (LinkEntryType)linkRow.getDataEntityType();
		Long sBillId = (Long)linkType.getSBillIdProp().getValueFast(linkRow);
		return (sBillId != null && sBillId.longValue() != 0);
	}

	/**
	 * Sets the marker that tells afterAddRow and afterDoOperation that rows are being appended as
	 * kit children.
	 */
	private void markNewChildOp() {
		this.getPageCache().put(NEWCHILD_OP, "1");
	}

	private boolean isNewChildOp() {
		// Only the exact value "1" counts as marked.
		if("1".equals(this.getPageCache().get(NEWCHILD_OP))) {
			return true;
		}
		return false;
	}

	private void clearMarkNewChildOp() {
		// Removes the marker, so later row additions are treated as ordinary rows.
		this.getPageCache().remove(NEWCHILD_OP);
	}
}
