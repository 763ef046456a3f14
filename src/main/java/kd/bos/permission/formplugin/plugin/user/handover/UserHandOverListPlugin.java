/*
 * Runs the handover list page, and the work happens in three framework callbacks. preOpenForm
 * limits opening the full list to administrators. beforeDoOperation runs on delete: it stores
 * operation-log variables and a from-user range in the operation option. setFilter narrows the
 * rows by the from-user filters and sorts them. beforeDoOperation and setFilter both read the same
 * page-cache entry, "fromUserCustomFilterList", which holds a JSON list of serialized QFilter
 * strings.
 */
package kd.bos.permission.formplugin.plugin.user.handover;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.user.handover.GetUserHandOverReq;
import kd.bos.permission.model.perm.user.UserHandOver;
import kd.bos.permission.service.user.UserHandOverService;
import kd.bos.util.StringUtils;

/**
 * 用户交接列表
 * 
 *
 */
public class UserHandOverListPlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter fsp = e.getFormShowParameter();
		String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		// A caller that passes FormShowParameter_ShowForSpecialUser as the string "true" skips the
		// administrator check entirely.
		if ("true".equals(showFormSpecial)) {
			return;
		}
		Object source = e.getSource();
		// Only a normal list open is checked; lookup lists used as F7 pickers open without the
		// administrator message.
		if (source instanceof ListShowParameter && !((ListShowParameter)source).isLookUp()) {
			PermCommonUtil.showMesIfUserIsNotAdmin(e);
		}
	}
	
	/**
	 * 记录删除前的需要验证的数据，操作备注记录中使用
	 * 
	 * @param e
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		if (source instanceof Delete) {
			BillList billlistap = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			// With nothing selected, the user gets a tip and none of the log or range variables
			// are set on the option.
			if (null == selectedRows || selectedRows.isEmpty()) {
				this.getView().showTipNotification(ConstantsHelper.getPleaseChooseExcDataDesc());
				return;
			}
			OperateOption option = ((FormOperate) e.getSource()).getOption();
			/****************************************************/
			/*****  需要操作日志记录详细信息的地方增加： start    ******/
			/****************************************************/
			if (PermCommonUtil.isEnablePermLog()) {
				option.setVariableValue("ENTSAVE_PERMLOG", "1");
				option.setVariableValue("permlog_op", "delete");
				option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());// 操作按钮的名称
				option.setVariableValue("permlog_interfacemethod", "UserHandOverListPlugin.beforeDoOperation");
				ListView view = (ListView) getView();
				String billFormId = view.getBillFormId();
				option.setVariableValue("permlog_busitype", "userhandover_del");
				option.setVariableValue("permlog_formnum", billFormId);
			}
			/****************************************************/
			/*****  需要操作日志记录详细信息的地方增加： end     ******/
			/****************************************************/
			Set<Long> billPkIdSet = selectedRows.stream().map(x -> (Long) x.getPrimaryKeyValue())
					.collect(Collectors.toSet());
			// Each selected bill adds at most one from-user id, taken from its handover records,
			// so the set holds the distinct from users of the bills being deleted.
			Set<Long> fromUserIdSet = new HashSet<>(8);
			// The selected primary keys are passed as strings and the result is keyed by "fid",
			// giving one set of records per bill.
			Map<Long, Set<UserHandOver>> fidMap = UserHandOverService
					.getUserHandOverMap(PermBuilder.of(GetUserHandOverReq::new)
							.with(GetUserHandOverReq::setMainIdSet,
									billPkIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
							.build(), "fid");
			for (Map.Entry<Long, Set<UserHandOver>> one : fidMap.entrySet()) {
				Set<UserHandOver> userHandOverSet = one.getValue();
				if (null != userHandOverSet && !userHandOverSet.isEmpty()) {
					// Only the first record of each set is read; a bill with an empty or null set
					// adds nothing.
					fromUserIdSet.add(userHandOverSet.stream().findFirst().get().getFromUserId());
				}
			}
			// 添加交接人限定条件
			List<QFilter> fromUserCustomFilterList = new ArrayList<>(10);
			// A missing cache entry becomes an empty string and then an empty list, so no custom
			// filters are applied.
			String fromUserCustomFilterListStr = null == this.getPageCache().get("fromUserCustomFilterList") ? ""
					: this.getPageCache().get("fromUserCustomFilterList");
			List<String> fromUserQList = StringUtils.isEmpty(fromUserCustomFilterListStr)
					? (new ArrayList<String>(0))
					: SerializationUtils.fromJsonString(fromUserCustomFilterListStr, List.class);
			for (String fromUserQ : fromUserQList) {
				if (StringUtils.isNotEmpty(fromUserQ)) {
					QFilter fromUserCustomFilter = QFilter.fromSerializedString(fromUserQ);
					fromUserCustomFilterList.add(fromUserCustomFilter);
				}
			}
			
			// 获取交接人限制范围
			Set<Long> fromUserIdF7Range = UserHandOverService.getFromUserIdF7Range(fromUserCustomFilterList,
					fromUserIdSet);
			// The range travels to the delete operation as JSON, and hasCountFromUserIdF7Range
			// marks that it was already computed here.
			option.setVariableValue("fromUserIdF7Range",SerializationUtils.toJsonString(fromUserIdF7Range));
			option.setVariableValue("hasCountFromUserIdF7Range", "1");
		}
	}
	
	/**
	 * 获取指定业务对象查询过滤器
	 * 
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// A null filter list is replaced by a new empty list before the from-user filters are
		// appended.
		List<QFilter> qFilters = null == e.getQFilters() ? (new ArrayList<QFilter>(0)) : e.getQFilters();
		addFromUserQfilter(qFilters);
		String orderBy = e.getOrderBy();
		// The id is always added as the final sort key, so rows sort stably; for example "name"
		// becomes "name,id desc", and no order at all becomes "id desc".
		e.setOrderBy(StringUtils.isEmpty(orderBy) ? "id desc" : (orderBy + ",id desc"));
	}

	/**
	 * 限制交接人
	 * @param qFilters
	 */
	@SuppressWarnings("unchecked")
	private void addFromUserQfilter(List<QFilter> qFilters) {
		List<QFilter> fromUserCustomFilterList = new ArrayList<>(10);
		// This parses the cache the same way as beforeDoOperation: blank strings are skipped and
		// each entry is rebuilt with QFilter.fromSerializedString.
		String fromUserCustomFilterListStr =null == this.getPageCache().get("fromUserCustomFilterList") ? "" : this.getPageCache().get("fromUserCustomFilterList");
		List<String> fromUserQList = StringUtils.isEmpty(fromUserCustomFilterListStr)
				? (new ArrayList<String>(0))
				: SerializationUtils.fromJsonString(fromUserCustomFilterListStr, List.class);
		for (String fromUserQ : fromUserQList) {
			if (StringUtils.isNotEmpty(fromUserQ)) {
				QFilter fromUserCustomFilter = QFilter.fromSerializedString(fromUserQ);
				fromUserCustomFilterList.add(fromUserCustomFilter);
			}
		}
		// The cached filters are applied to the "bd_from" field, with no explicit user id set
		// passed in.
		List<QFilter> fromUserQfilter = UserHandOverService.getFromUserQfilter(fromUserCustomFilterList, null, "bd_from");
		qFilters.addAll(fromUserQfilter);
	}

	
	
}
