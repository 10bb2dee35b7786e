/*
 * Handles the row reopen button ("rowunclose") on a deliver notice bill. beforeItemClick cancels
 * the click when the bill is gone, no entry row is selected, or the header is not audited and
 * open. Otherwise itemClick decides which selected rows can be reopened, pulling kit parent and
 * child rows in or out as a group. It can hand each row's unlinked quantity back to the upstream
 * sales order entries. It saves the bill and those orders in one transaction, undoes reserve
 * releases for the reopened entries, and writes an operation log.
 */
package kd.scmc.sm.formplugin.notice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.AppParameterHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.business.helper.SbsServiceHelper;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.QFBuilder;

/**
 * @Descripte 发货通知单行反关闭单据插件
 */

public class DeliverNoticeRowUnClosePlugin extends AbstractBillPlugIn {

	// 日志类
	private static Log log = LogFactory.getLog(DeliverNoticeRowUnClosePlugin.class);

	/**
	 * Subscribes this plugin to item clicks of the entry toolbar, so its beforeItemClick and
	 * itemClick receive the button key; forms without that toolbar get no listener.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar toolbar = this.getView().getControl("tbmainentry");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}
	}

	/**
	 * A row qualifies only when it is row closed and its terminate status is null or not
	 * terminated. itemClick checks the same rule again for each row it finally processes.
	 */
	private Boolean isCanRowUnClose(DynamicObjectCollection entrys, Integer rowIndex) {
		String rowCloseStatus = entrys.get(rowIndex).getString("rowclosestatus");
		String rowTerminateStatus = entrys.get(rowIndex).getString("rowterminatestatus");
		if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus))
				&& RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Runs only for "rowunclose". It reloads the bill, settles the final row set, optionally
	 * updates sales orders, then persists and logs. The last step is skipped when the transaction
	 * part returns early.
	 */
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		EntryGrid entryGrid = this.getControl("billentry");

		// If the grid is missing, selectRows stays null, no row qualifies and the "no row to
		// reopen" tip is shown.
		int[] selectRows = null;

		if (entryGrid != null) {
			selectRows = entryGrid.getSelectRows();
		}

		String itemKey = e.getItemKey();
		boolean isSuccess = false;
		List<Long> entryIds = new ArrayList<>();
		List<Integer> actualRows = new ArrayList<>();
		String msg = "";
		switch (itemKey) {
			case "rowunclose":
				// 行反关闭
				Long pk = (Long) this.getModel().getValue("id");
				Set<Long> pkSet = new HashSet<>();
				pkSet.add(pk);
				// Grid row indexes are used directly on the reloaded bill's entries, so both are
				// read by the same row position.
				DynamicObject bill = RowOPHelper.getDeliverBills(pkSet, true)[0];
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				Set<Long> srcBillIDs = new HashSet<>();
				Map<Long, BigDecimal> returnBackBaseQty = new HashMap<>();// 主基本数量
				Map<Long, BigDecimal> returnBackQty = new HashMap<>();// 主数量
				String srcBillEntity = "";
				if (selectRows != null) {
					// Kit grouping applies only in kit-sale mode; otherwise the selection is used
					// as is and filtered by the eligibility check further down.
					boolean isKitSale = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());
					if (isKitSale) {
						// 获取选中行中包含的所有配套件主组件，并将全部子组件也添加到选中行中
						Set<Integer> terminateRowIndex = new HashSet<>(8);
						for (int selectRow : selectRows) {
							terminateRowIndex.add(selectRow);
							String productType = (String) this.getModel().getValue("producttype", selectRow);
							String transferModel = (String) this.getModel().getValue("kittransfermodel", selectRow);
							if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
								// 方案一：只有全关才做反关闭
								if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
									Boolean isCanAddAllChild = Boolean.TRUE;
									if (!isCanRowUnClose(entrys, selectRow)) {
										isCanAddAllChild = Boolean.FALSE;
									}
									if (isCanAddAllChild) {
										// Example: parent at row 0 with children at rows 1 and 2,
										// all row closed. Selecting row 0 gives {0,1,2}. If row 2
										// is not closed, row 0 is removed and no child is added.
										List<Integer> allChildRowIndex = getAllChildIndex(selectRow);
										// A parent with no child rows stays in the set on its own.
										if (allChildRowIndex != null && !allChildRowIndex.isEmpty()) {
											for (Integer childRowIndex : allChildRowIndex) {
												if (!isCanRowUnClose(entrys, childRowIndex)) {
													isCanAddAllChild = Boolean.FALSE;
												}
											}
											if (isCanAddAllChild) {
												terminateRowIndex.addAll(allChildRowIndex);
											} else {
												// 有子行不能反关闭时，主组件也不反关闭
												terminateRowIndex.remove(selectRow);
											}
										}
									} else {
										terminateRowIndex.remove(selectRow);// 主组件不能反关闭
									}

								} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
									// The parent is found by matching kitpid. When none is found,
									// only the sibling children are checked.
									Integer parentRowIndex = getParentIndex(selectRow);
									// 如果非全关，不允许反关闭
									Boolean isCanAddAllChild = Boolean.TRUE;
									if (parentRowIndex != null) {
										if (!isCanRowUnClose(entrys, parentRowIndex)) {
											isCanAddAllChild = Boolean.FALSE;
										} else {
											terminateRowIndex.add(parentRowIndex);
										}
									}
									if (isCanAddAllChild) {// 主行是全关的
										// Called with a child row, this returns every kit child
										// sharing its kitpid, so the list includes the selected
										// row itself and its siblings.
										List<Integer> allChildRowIndex = getAllChildIndex(selectRow);
										if (allChildRowIndex != null && !allChildRowIndex.isEmpty()) {
											for (Integer childRowIndex : allChildRowIndex) {
												if (!isCanRowUnClose(entrys, childRowIndex)) {
													isCanAddAllChild = Boolean.FALSE;
												}
											}
											if (isCanAddAllChild) {
												terminateRowIndex.addAll(allChildRowIndex);
											} else {
												// 有子行不能反关闭时，当前行和主组件都不反关闭
												terminateRowIndex.remove(selectRow);
												// When no parent was found, parentRowIndex is null,
												// and removing null from a HashSet changes nothing.
												terminateRowIndex.remove(parentRowIndex);
											}
										}
									} else {
										// 不将这行添加上
										terminateRowIndex.remove(selectRow);
									}
								}
							}
						}
						if (!terminateRowIndex.isEmpty()) {
							// The HashSet gives no row order, so rows are processed in arbitrary
							// order. Only sets, lists and sums are built from them, so the order
							// does not change the outcome.
							Integer[] temp = terminateRowIndex.toArray(new Integer[0]);
							selectRows = new int[temp.length];
							for (int i = 0; i < temp.length; i++) {
								selectRows[i] = temp[i];
							}
						} else {
							// An empty set becomes null, which leads to the "no row to reopen"
							// tip.
							selectRows = null;
						}
					}
				}
				if (selectRows != null) {
					// This check is what filters non-kit selections. It also drops kit rows kept
					// by the grouping above that are not row closed.
					for (int selectRow : selectRows) {
						String rowCloseStatus = entrys.get(selectRow).getString("rowclosestatus");
						String rowTerminateStatus = entrys.get(selectRow).getString("rowterminatestatus");
						Long srcBillEntryID = entrys.get(selectRow).getLong("srcbillentryid");
						Long srcBillID = entrys.get(selectRow).getLong("srcbillid");
						Long entryID = (Long) entrys.get(selectRow).getPkValue();
						// 行终止状态为空或者未行终止 且 行关闭状态为已行关闭 即可行反关闭
						if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus))
								&& RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
							isSuccess = true;
							srcBillIDs.add(srcBillID);
							actualRows.add(selectRow);
							entryIds.add(entryID);
							// 本行基本数量
							BigDecimal baseQty = entrys.get(selectRow).getBigDecimal("baseqty");
							// 本行已关联基本数量
							BigDecimal assoiateBaseQty = entrys.get(selectRow).getBigDecimal("associatedbaseqty");
							// 本行数量
							BigDecimal qty = entrys.get(selectRow).getBigDecimal("qty");
							// 本行已关联数量
							BigDecimal assoiateQty = entrys.get(selectRow).getBigDecimal("associatedqty");
							// Only the last non-empty source entity is kept, and it alone decides
							// whether sales orders are written back.
							if (StringUtils.isNotEmpty(entrys.get(selectRow).getString("srcbillentity"))) {
								srcBillEntity = entrys.get(selectRow).getString("srcbillentity");
							}
							// getLong gives 0 when no source is linked, so only rows with both
							// source ids return quantity upstream. The maps are keyed by source
							// entry, so rows from the same order entry add up.
							if (srcBillID != 0L && srcBillEntryID != 0L) {
								// 上游退货的基本，主数量
								returnBackQty.merge(srcBillEntryID, qty.subtract(assoiateQty), BigDecimal::add);
								returnBackBaseQty.merge(srcBillEntryID, baseQty.subtract(assoiateBaseQty), BigDecimal::add);
							}
						}
					}
				}
				// Here isSuccess means at least one row qualified. Below, the same flag is reused
				// to mean the sales order capacity check passed.
				if (isSuccess) {
					log.info("行反关闭-执行开始" + isSuccess);
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					// With the parameter absent, no sales order is touched, but the rows are still
					// reopened.
					Object param = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate");
					log.info("行反关闭-获取到的应用参数:" + param);
					List<DynamicObject> salOrderColl = new ArrayList<>();
					if (param != null) {
						boolean closetoupdate = (boolean) param;
						// 当上游销售订单关闭后是否允许反写上游销售订单的值
						if (closetoupdate && srcBillIDs.size() > 0 && "sm_salorder".equals(srcBillEntity)) {
							QFBuilder idFilter = new QFBuilder();
							idFilter.add("id", "in", srcBillIDs);
							List selecties = Arrays.asList("billno", "deliverbaseqtyup", "associatedbaseqty", "associatedqty", "basedeliqty", "deliqty",
									"unit", "baseunit", "material");
							// Only the listed fields are loaded, and those are all the entry
							// fields read and written below.
							DynamicObject[] salorders = BusinessDataServiceHelper.load("sm_salorder", String.join(",", selecties), idFilter.toArray());
							log.info("buildSalorders，开始组装订单数据，缓存中的数据为：" + returnBackQty + ", " + returnBackBaseQty);
							Map<Object, String> logMap = new LinkedHashMap<>();
							for (DynamicObject salOrder : salorders) {
								DynamicObjectCollection salOrderEntrys = salOrder.getDynamicObjectCollection("billentry");
								for (DynamicObject entry : salOrderEntrys) {
									// Order entries that received no returned quantity are left
									// unchanged.
									if (!returnBackQty.containsKey(entry.getPkValue())) {
										continue;
									}
									BigDecimal returnBaseQty = returnBackBaseQty.get(entry.getPkValue());
									BigDecimal origalBaseQty = entry.getBigDecimal("associatedbaseqty");
									BigDecimal deliverBaseQtyUp = entry.getBigDecimal("deliverbaseqtyup");
									// Example: associatedbaseqty 60, deliverbaseqtyup 100.
									// Returning 20 gives 80 and passes. Returning 50 gives 110,
									// exceeds the limit and fails the whole operation.
									if (returnBaseQty.add(origalBaseQty).compareTo(deliverBaseQtyUp) > 0) {
										isSuccess = false;
										break;
									}
									BigDecimal associatBaseQty = entry.getBigDecimal("associatedbaseqty").add(returnBackBaseQty.get(entry.getPkValue()));
									entry.set("associatedbaseqty", associatBaseQty);
									// The base quantity is converted to the entry's own unit
									// through the material's unit conversion. The same happens for
									// deliqty below.
									BigDecimal associatQty = BillTplHelper.getDesQtyConv(entry.getDynamicObject("material.masterid"),
											entry.getDynamicObject("baseunit"), associatBaseQty, entry.getDynamicObject("unit"));
									entry.set("associatedqty", associatQty);

									// The delivered base quantity grows by the same returned
									// amount as the associated base quantity.
									BigDecimal delivBaseQty = entry.getBigDecimal("basedeliqty").add(returnBackBaseQty.get(entry.getPkValue()));
									entry.set("basedeliqty", delivBaseQty);
									BigDecimal delivQty = BillTplHelper.getDesQtyConv(entry.getDynamicObject("material.masterid"),
											entry.getDynamicObject("baseunit"), delivBaseQty, entry.getDynamicObject("unit"));
									entry.set("deliqty", delivQty);
									String tip = salOrder.getString("billno") + ", " + salOrder.getPkValue() + ", associatedbaseqty "
											+ entry.getBigDecimal("associatedbaseqty") + ", associatedqty " + entry.getBigDecimal("associatedqty") + ", basedeliqty "
											+ entry.getBigDecimal("basedeliqty") + ", deliqty " + entry.getBigDecimal("deliqty");
									logMap.put(entry.getPkValue(), tip);
								}
								// An order is collected only when every matched entry passed.
								// After a failure, entries already changed in memory are never
								// saved, because isSuccess is false and no save runs.
								if (!isSuccess) {
									break;
								} else {
									salOrderColl.add(salOrder);
								}
							}
						}
					}
					log.info("行反关闭-校验状态，" + isSuccess);
					if (isSuccess) {
						// Row statuses change in memory only after the order check passed, so a
						// failed check leaves the bill untouched.
						for (int actualRow : actualRows) {// 实际要反关闭的行号
							entrys.get(actualRow).set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
						}
						// TX.required joins or starts a transaction, so the bill save, reserve
						// undo and order save commit or roll back together.
						TXHandle txHandle = TX.required(this.getClass().getName() + "update");
						try {
							log.info("行反关闭-开启事务，准备更新");
							String errorMsg = "";
							try {
								SaveServiceHelper.update(bill);
								// The reserve service receives the reopened entry ids as a JSON
								// array string, along with the entity name and "rowclose".
								String entryidsStr = JSON.toJSONString(entryIds.toArray(new Long[0]));
								// 调用预留接口，撤销行关闭时释放的预留
								Object reserveResult = SbsServiceHelper.invokeBizService("ReserveService", "unDoReleaseReserveByEntryIds",
										new Object[] { this.getModel().getDataEntityType().getName(), "rowclose", entryidsStr });
								// The instanceof test also excludes null, so a missing result
								// counts as no reserve error.
								if (reserveResult instanceof OperationResult && reserveResult != null) {
									OperationResult reserveOpRes = (OperationResult) reserveResult;
									if (!reserveOpRes.isSuccess() && StringUtils.isNotEmpty(reserveOpRes.getMessage())) {
										// A failure counts only when the service gives a message;
										// an unsuccessful result without a message lets the save
										// go on.
										txHandle.markRollback();
										errorMsg = ResManager.loadKDString("行反关闭失败。", "DeliverNoticeRowUnClosePlugin_0", "scmc-sm-formplugin");
										this.getView().showTipNotification(errorMsg + reserveOpRes.getMessage());
										// Returning here skips the success message and the
										// operation log; the finally block still closes the
										// transaction.
										return;
									}
								}
								if (salOrderColl.size() > 0) {
									SaveServiceHelper.update(salOrderColl.toArray(new DynamicObject[0]));
									log.info("行反关闭-更新订单结束");
								}
								// Refreshes the form so it shows the saved row statuses.
								this.getView().invokeOperation("refresh");
							} catch (KDBizException kde) {
								// Business and other exceptions are handled the same way: roll
								// back, show the message, log it, and skip the operation log.
								txHandle.markRollback();
								errorMsg = ResManager.loadKDString("行反关闭失败。", "DeliverNoticeRowUnClosePlugin_7", "scmc-sm-formplugin");
								this.getView().showMessage(errorMsg);
								log.info(errorMsg + kde.getMessage());
								return;
							} catch (Exception kde) {
								txHandle.markRollback();
								errorMsg = ResManager.loadKDString("行反关闭失败。", "DeliverNoticeRowUnClosePlugin_7", "scmc-sm-formplugin");
								this.getView().showMessage(errorMsg);
								log.info(errorMsg + kde.getMessage());
								return;
							}
						} finally {
							txHandle.close();
						}

						this.getView().showSuccessNotification(ResManager.loadKDString("行反关闭操作成功。", "DeliverNoticeRowUnClosePlugin_1", "scmc-sm-formplugin"));
						msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”成功。", "DeliverNoticeRowUnClosePlugin_9", "scmc-sm-formplugin"),
								this.getModel().getValue("billno"), RowOPHelper.getOpName("sm_delivernotice", itemKey));
					} else {
						// Reached when an upstream entry would exceed its delivery upper limit;
						// neither the bill nor any order is saved.
						this.getView().showTipNotification(ResManager.loadKDString("上游销售订单分录未发生数量无法满足回退要求，不能进行行反关闭。",
								"DeliverNoticeRowUnClosePlugin_2", "scmc-sm-formplugin"));
						msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”失败。", "DeliverNoticeRowUnClosePlugin_8", "scmc-sm-formplugin"),
								this.getModel().getValue("billno"), RowOPHelper.getOpName("sm_delivernotice", itemKey));
					}
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("选中的分录行中没有可反关闭的行。", "DeliverNoticeRowUnClosePlugin_3", "scmc-sm-formplugin"));
					msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”失败。", "DeliverNoticeRowUnClosePlugin_8", "scmc-sm-formplugin"),
							this.getModel().getValue("billno"), RowOPHelper.getOpName("sm_delivernotice", itemKey));
				}
				// The operation log is written for success and for both failure messages, using
				// the message built in whichever branch ran.
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				OperationResult operationResult = RowOPHelper.createOperationResult();
				RowOPHelper.writeLog(operationResult, org, itemKey, msg, "sm_delivernotice");
				log.info("行反关闭-执行结束" + isSuccess);
				break;
			default:
				break;
		}
	}

	/**
	 * Vetoes the reopen click before itemClick runs. It honours a cancel already set by earlier
	 * listeners and only checks the bill header and the selection, not the rows.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {

		EntryGrid entryGrid = this.getControl("billentry");

		int[] selectRows = null;

		if (entryGrid != null) {
			selectRows = entryGrid.getSelectRows();
		}

		String itemKey = e.getItemKey();

		switch (itemKey) {
			case "rowunclose":
				Long pk = (Long) this.getModel().getValue("id");
				Set<Long> pkSet = new HashSet<>();
				pkSet.add(pk);
				// The reload flag here is false. An empty result means the bill no longer exists,
				// so the click is cancelled with an error.
				DynamicObject[] deliverBills = RowOPHelper.getDeliverBills(pkSet, false);
				if (deliverBills.length == 0) {
					String tips = ResManager.loadKDString("数据不存在，可能已被删除。", "DeliverNoticeRowUnClosePlugin_10", "scmc-sm-formplugin");
					this.getView().showErrorNotification(tips);
					e.setCancel(true);
					return;
				}
				DynamicObject bill = deliverBills[0];
				if (e.isCancel() || !checkRowOperation(selectRows, bill)) {
					e.setCancel(true);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 行操作时校验单据头信息
	 *
	 * @param selectRows
	 * @param bill
	 * @return
	 */
	private boolean checkRowOperation(int[] selectRows, DynamicObject bill) {

		boolean check = true;
		if (selectRows == null || selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择分录行。", "DeliverNoticeRowUnClosePlugin_4", "scmc-sm-formplugin"));
			check = false;
		}
		String billStatus = bill.getString("billstatus");
		String closeStatus = bill.getString("closestatus");

		if (check && !StatusEnum.AUDIT.getValue().equals(billStatus)) {
			this.getView().showTipNotification(ResManager.loadKDString("单据状态必须为“已审核”，才能操作。", "DeliverNoticeRowUnClosePlugin_5", "scmc-sm-formplugin"));
			check = false;

		}
		if (check && !CloseStatusEnum.UNCLOSED.getValue().equals(closeStatus)) {
			this.getView().showTipNotification(ResManager.loadKDString("单据关闭状态为“正常”才能操作。", "DeliverNoticeRowUnClosePlugin_6", "scmc-sm-formplugin"));
			check = false;

		}
		return check;
	}

	/**
	 * Scans all entry rows for the first kit parent whose kitpid equals the given row's. It
	 * returns null when none matches.
	 */
	private Integer getParentIndex(int childRowIndex) {
		int rowCount = this.getModel().getEntryRowCount("billentry");
		Long parentPid = (Long) this.getModel().getValue("kitpid", childRowIndex);
		for (int i = 0; i < rowCount; i++) {
			Long pID = (Long) this.getModel().getValue("kitpid", i);
			String productType = (String) this.getModel().getValue("producttype", i);
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Collects every kit child row whose kitpid equals that of the given row. It returns an empty
	 * list when none match, and also works when the given row is itself a child.
	 */
	private List<Integer> getAllChildIndex(int parentRowIndex) {

		// 获取主行的配套件标识kitpid
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		Long parentPid = parentEntry.getLong("kitpid");
		List<Integer> childEntryList = new ArrayList<>();
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < rowCount; i++) {
			Long pID = (Long) this.getModel().getValue("kitpid", i);
			String productType = (String) this.getModel().getValue("producttype", i);
			if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
				childEntryList.add(i);
			}
		}
		return childEntryList;
	}

}
