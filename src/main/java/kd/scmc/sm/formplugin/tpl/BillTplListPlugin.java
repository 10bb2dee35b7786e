/*
 * Narrows the bill list by operator group isolation. setFilter returns early when an id filter
 * with a value is present. Otherwise it appends a shared filter built from the list entity, the
 * current user, the selected main orgs and the bill's "operatorgroup" and "operator" fields, for
 * the list view type.
 */
package kd.scmc.sm.formplugin.tpl;

import java.util.List;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;

/**
 * 列表插件
 *
 */
public class BillTplListPlugin extends AbstractListPlugin {

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		List<QFilter> qFilters = e.getQFilters();
		// When the list is opened with a valued id filter, for example for specific bills, no
		// isolation filter is added.
		for (QFilter qf : qFilters) {
			if ("id".equals(qf.getProperty()) && null != qf.getValue()) {
				return;
			}
		}

		// 用于OperatorGroupFilterHelper.getQFilterForShare的参数
		List<Long> orgIds = e.getMainOrgQFilter() == null ? null : (List<Long>) e.getMainOrgQFilter().getValue();
		BillList billList = (BillList) e.getSource();
		String entityId = billList.getEntityId();

		/**
		 * 参数1: appId 所属应用的id
		 *
		 * 参数2：EntityId 当前字段所属的entityId
		 *
		 * 参数3：AppParamerKey 传入启用业务组隔离的AppParamerKey， 然后去看该组织的应用参数是否开启业务组隔离
		 *
		 * 参数4：OperGrpType 业务组类型编码
		 *
		 * 参数5：ViewType 当前控制场景 01：录入态，03：查询态（列表、面板），
		 *
		 * 参数6：UserId 当前用户ID
		 *
		 * 参数7：orgIds 当前业务组织，可点击左侧的树形组织，过滤分组列
		 *
		 * 参数8：OperatorGroupFieldName 业务组字段的标识
		 *
		 * 参数9：OperatorFieldName 业务人员字段的头标识
		 */

		String appId = "/JJVQ13HQZAJ"; // 所属应用的ID
		String appParamerKey = "foperatorgroupisolate"; // 启用业务组隔离的应用参数标识
		String operGrpType = "XSZ"; // 默认“销售组”业务组类型
		String viewType = "03";
		Long userId = UserServiceHelper.getCurrentUserId(); // 获取当前用户ID
		QFilter filter = OperatorGroupFilterHelper.getQFilterForShare(appId, entityId, appParamerKey, operGrpType,
				viewType, userId, orgIds, "operatorgroup", "operator"); // 其中业务组、销售员字段的标识，实体需要存在才能通过
		// The filter is appended, so it is combined with the list's existing filters rather than
		// replacing them.
		e.getQFilters().add(filter);
	}
}
