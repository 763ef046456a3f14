/*
 * Drives a list of directly disabled function permissions (records of perm_direct_disperm). It
 * limits filter pickers to the users and control objects the current administrator may see, and
 * refuses a search unless a user or control type is given. It turns app, entity and fast-search
 * text filters into id filters and adds a fixed sort order. The page cache links the steps:
 * filterContainerSearchClick writes "comFilter_dimType_isEmpty", "noWhere" and "isSearchMode",
 * which beforeF7Select, filterContainerSchemeValidate and setFilter read or reset, and the list
 * data provider gets the same cache. Deleting packs the selection and the administrator's scope
 * into the operation's option variables, and a hyperlink click opens the per-user editing form in
 * its own tab behind a mutex.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.filter.FilterSchemeDto;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.UserDisPermListProvider;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.user.GetUserDisFuncDimReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.UserDisPermService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Implements BeforeFilterF7SelectListener so that registerListener can attach this plugin to the
 * filter container, making beforeF7Select its picker callback.
 */
public class UserDisPermDetailListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

	private static final Log logger = LogFactory.getLog(UserDisPermDetailListPlugin.class);

	public void chat(ChatEvent e) {
		// Every chat event is cancelled, so the list's chat action never goes on.
		e.setCancel(true);
	}

	/**
	 * 重写多选基础资料字段的实体类型
	 */
	@Override
	public void billListGetEntityType(GetEntityTypeEventArgs args) {
		String controlFlag = "dimtype";
		// The helper runs before the base class handles the event, with "dimtype" as the
		// controlling field and null passed through as is.
		IsoDimHelper.reWriteMultiBasedataType(args, controlFlag, null);
		super.billListGetEntityType(args);
	}

	/**
	 * Fills derived columns of exported rows: the cloud number and name come from the row's app,
	 * and import_dimtype is the control type object that matches the row's dimtype.
	 */
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {

		DynamicObject[] datas = e.getQueryValues();
		if (null == datas || Objects.equals(0, datas.length)) {
			return;
		}
		final Set<String> mainIdSet = Arrays.stream(datas).map(x -> x.getString("id")).collect(Collectors.toSet());
		if (null == mainIdSet || mainIdSet.isEmpty()) {
			return;
		}
		// Loads bizapp_id only for the exported ids; it builds the app id set and gives each
		// row's app id below.
		final DynamicObject[] updetailDynArr = BusinessDataServiceHelper.load("perm_direct_disperm", "bizapp_id",
				new QFilter[] { new QFilter("id", "in", mainIdSet) }, null);
		if (null == updetailDynArr || Objects.equals(0, updetailDynArr.length)) {
			return;
		}
		final Set<String> appIdSet = Arrays.stream(updetailDynArr).map(x -> x.getString("bizapp_id")).collect(Collectors.toSet());
		// Cloud objects keyed by app id; rows whose app has no entry keep their cloud columns
		// untouched.
		final Map<String, DynamicObject> cloudDynMap = AppHelper.getCloudMap(new ArrayList<>(appIdSet));
		final Map<String, String> mainAppIdMap = new HashMap<>(updetailDynArr.length);
		for (DynamicObject updetailDyn : updetailDynArr) {
			mainAppIdMap.put(updetailDyn.getString("id"), updetailDyn.getString("bizapp_id"));
		}
		// 权限控制类型 id,number,name, bizobjectid_id
		final Map<String, DynamicObject> permctrltypeMap = new HashMap<>(8);
		// All control types are loaded with no filter and keyed by bizobjectid_id; if two share a
		// business object, the one loaded later wins.
		final DynamicObject[] perm_ctrltypes = BusinessDataServiceHelper.load("perm_ctrltype", "id,number,name, bizobjectid_id",
				null, null);
		for (DynamicObject dyn : perm_ctrltypes) {
			permctrltypeMap.put(dyn.getString("bizobjectid_id"), dyn);
		}

		for (DynamicObject data : datas) {
			final String mainId = data.getString("id");
			if (StringUtils.isEmpty(mainId)) {
				continue;
			}
			final String appId = mainAppIdMap.get(mainId);
			final DynamicObject cloud = cloudDynMap.get(appId);
			// Cloud columns are written only when the export includes them and the app has a
			// cloud; a cloud without bizcloud gives empty strings.
			if (data.containsProperty("cloudnum") || data.containsProperty("cloudname")) {
				if (null != cloud) {
					final DynamicObject bizcloud = cloud.getDynamicObject("bizcloud");
					data.set("cloudnum", null == bizcloud ? "" : bizcloud.getString("number"));
					data.set("cloudname", null == bizcloud ? "" : bizcloud.getString("name"));
				}
			}
			if (data.containsProperty("import_dimtype")) {
				// The row's dimtype is looked up against bizobjectid_id keys; no match writes an
				// empty string instead of an object.
				DynamicObject dimTypeDyn = permctrltypeMap.get(data.getString("dimtype"));
				data.set("import_dimtype", null == dimTypeDyn ? "" : dimTypeDyn);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		final ListView listView = (ListView) e.getSource();
		listView.getListModel();

		// Hooks this plugin into the picker events of "filtercontainerap", so beforeF7Select runs
		// for its fields.
		final FilterContainer filterContainer = (FilterContainer) getView().getControl("filtercontainerap");
		filterContainer.addBeforeF7SelectListener(this);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 设置过滤面板字段的默认值
		PermFormCommonUtil.linkQuerySetCommonFilterDefaultV(this.getView(), args, (iFormView, fieldName) -> {
			return this.checkSetDefaultValues(iFormView, fieldName);
		});
		super.filterContainerInit(args);
	}

	/**
	 * 仅对“用户”设置默认值
	 */
	private boolean checkSetDefaultValues(IFormView view, String fieldName) {

		if (Objects.equals("user.id", fieldName)) {
			return true;
		}

		return false;
	}

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		final String fieldName = event.getFieldName();
		switch (fieldName) {
		case "user.id": {
			// The user picker is limited to users the current administrator is in charge of; a
			// null filter from the helper leaves the picker unlimited.
			final boolean enableJustShowAdminCharged_u = PermCommonUtil.isEnableJustShowAdminCharged();
			final Map<String, Object> userParamMap = new HashMap<>(8);
			userParamMap.put("userField", "id");
			userParamMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged_u);
			final QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(userParamMap);
			if (null != userFilter) {
				event.getQfilters().add(userFilter);
			}
			break;
		}
		case "dimid.id":
		case "dimid.number": {
			((IListView) getView()).getListModel().getDataEntityType();
			// Written by filterContainerSearchClick: absent or "1" means the last search had no
			// control type value, "0" means it had one.
			final String comFilter_dimType_isEmpty = getPageCache().get("comFilter_dimType_isEmpty");
			final String refEntityId = event.getRefEntityId();
			// The picker is cancelled only when the event has no referenced entity and no control
			// type was chosen; with no entity but a cached "0", it goes on with an empty dimType.
			if (StringUtils.isEmpty(refEntityId)
					&& (StringUtils.isEmpty(comFilter_dimType_isEmpty) || Objects.equals("1", comFilter_dimType_isEmpty))) {
				getView().showTipNotification(ResManager.loadKDString("请先设置“权限控制类型”。", "UserDirectPermListPlugin_1",
						"bos-permission-formplugin"));
				event.setCancel(true);
				break;
			}

			final boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
			final Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("dimObjIdField", "id");
			// The referenced entity acts as the control type, and the current user's id scopes
			// which control objects are offered.
			paramMap.put("dimType", refEntityId);
			paramMap.put("userId", RequestContext.get().getCurrUserId());
			paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
			final QFilter dimObjQfilter = PermFilterUtil.getDimObjQfilter(paramMap);
			if (null != dimObjQfilter) {
				event.getQfilters().add(dimObjQfilter);
			}
			break;
		}
		default: {
		}
		}
	}

	/**
	 * 查询前校验条件是否为空，为空则报错
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);

		// These three common filters decide both the cache flags and whether the search may run.
		final QFilter userIdFilter = args.getQFilter("user.id");
		final QFilter permCtrlTypeFilter = args.getQFilter("dimtype");
		final QFilter permCtrlObjIdFilter = args.getQFilter("dimid.id");

		final List<QFilter> fastQFilters = args.getFastQFilters();
		// Without a filter parameter the scheme filters count as an empty list, so they never
		// block the check below.
		final List<QFilter> qFilters = null == args.getFilterParameter() ? new ArrayList<>(0)
				: args.getFilterParameter().getQFilters();

		// 单个字段超出100个，再过滤列表查询，进行报错
		final Map<String, Integer> fieldMaxCountMap = UserDisPermDetailListPlugin.getFieldMaxCountMap();
		// Limits come from getFieldMaxCountMap, at most 100 values for each listed field, and are
		// checked before any cache flag changes.
		PermFormCommonUtil.checkListQueryItemTooMuch(args, fieldMaxCountMap);

		final IPageCache pageCache = getPageCache();

		// A dimtype filter with a null value stores "1", one with a value stores "0", and no
		// dimtype filter removes the key, which beforeF7Select treats like "1".
		if (null != permCtrlTypeFilter) {
			final Object value = permCtrlTypeFilter.getValue();
			if (null == value) {
				pageCache.put("comFilter_dimType_isEmpty", "1");
			} else {
				pageCache.put("comFilter_dimType_isEmpty", "0");
			}
		} else {
			pageCache.remove("comFilter_dimType_isEmpty");
		}

		// 查询条件全空时去掉“isSearchMode”
		if (null == userIdFilter && null == permCtrlTypeFilter && null == permCtrlObjIdFilter
				&& CollectionUtils.isEmpty(fastQFilters)) {
			this.getPageCache().remove("isSearchMode");
		}

		// The control object is not counted here, but scheme filters are; "noWhere" is stored
		// before throwing so filterContainerSchemeValidate also refuses to save a scheme with no
		// conditions.
		if (null == userIdFilter && null == permCtrlTypeFilter && CollectionUtils.isEmpty(fastQFilters)
				&& CollectionUtils.isEmpty(qFilters)) {
			this.getPageCache().put("noWhere", "1");
			throw new KDBizException(ResManager.loadKDString("“用户”、“权限控制类型”不能同时为空，请至少输入一项。",
					"UserDirectPermListPlugin_0", "bos-permission-formplugin"));
		}
		// 运行到这里，说明查询条件不为空。
		this.getPageCache().remove("noWhere");
	}

	// 级联查询
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		final ListView listView = (ListView) this.getView();
		// The helper builds a cascade filter from the field name and the current list; nothing is
		// added when it returns null.
		final QFilter qFilter = PermFormCommonUtil.entPermItemCommonFilterCaseCadeQuery(args.getFieldName(), listView);
		if (null != qFilter) {
			args.addCustomQFilter(qFilter);
		}
		super.filterColumnSetFilter(args);
	}

	// 级联查询
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		final ListView listView = (ListView) this.getView();
		// Same cascade as filterColumnSetFilter, applied to pickers opened from the filter
		// container.
		final QFilter qFilter = PermFormCommonUtil.entPermItemCommonFilterCaseCadeQuery(args.getFieldName(), listView);
		if (null != qFilter) {
			args.addCustomQFilter(qFilter);
		}
		super.filterContainerBeforeF7Select(args);
	}

	/**
	 * 保存过滤方案校验
	 */
	@Override
	public boolean filterContainerSchemeValidate(FilterSchemeDto filterSchemeModel) {

		final String noWhere = getPageCache().get("noWhere");
		// A search that last failed for lack of conditions blocks saving at once, without the
		// per-field count check.
		if (Objects.equals("1", noWhere)) {
			return false;
		}

		// 每个字段最长不允许超过100个
		final Map<String, Integer> fieldMaxCountMap = UserDisPermDetailListPlugin.getFieldMaxCountMap();

		PermFormCommonUtil.checkFilterContainerSchemeQueryItemTooMuch(filterSchemeModel, fieldMaxCountMap);
		return super.filterContainerSchemeValidate(filterSchemeModel);
	}

	/**
	 * Builds a new map on each call: the id and number forms of user, control object, app, entity
	 * type and permission item are each capped at 100, in insertion order.
	 */
	private static Map<String, Integer> getFieldMaxCountMap() {
		// 字段最长数量
		final Map<String, Integer> fieldMaxCountMap = new LinkedHashMap<>(8);
		fieldMaxCountMap.put("user.id", 100);
		fieldMaxCountMap.put("user.number", 100);
		fieldMaxCountMap.put("dimid.id", 100);
		fieldMaxCountMap.put("dimid.number", 100);
		fieldMaxCountMap.put("bizapp.id", 100);
		fieldMaxCountMap.put("bizapp.number", 100);
		fieldMaxCountMap.put("entitytype.id", 100);
		fieldMaxCountMap.put("entitytype.number", 100);
		fieldMaxCountMap.put("permitem.id", 100);
		fieldMaxCountMap.put("permitem.number", 100);
		return fieldMaxCountMap;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		final List<QFilter> qFilters = e.getQFilters();
		if (CollectionUtils.isNotEmpty(qFilters)) {
			for (QFilter qFilter : qFilters) {
				// Nested filters are rewritten before their parent; trans2OriQueryFilter changes
				// each filter in place, so nothing needs to be put back.
				final List<QFilter.QFilterNest> nests = qFilter.getNests(true);
				if (null != nests && !nests.isEmpty()) {
					for (QFilter.QFilterNest nest : nests) {
						final QFilter filter = nest.getFilter();
						UserDisPermDetailListPlugin.trans2OriQueryFilter(filter);
					}
				}
				UserDisPermDetailListPlugin.trans2OriQueryFilter(qFilter);
			}

			// ---------------fast to normal-----------------------------
			final List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
			// The iterator is passed so fast2Normal can remove the fast filter it replaces; each
			// call consumes exactly one element, which matches the hasNext loop.
			for (final Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext();) {
				UserDisPermDetailListPlugin.fast2Normal(fastQfilter2Qfilter, iterator);
			}
			// Replacements are gathered in a separate list and added only after the loop, because
			// adding to qFilters while iterating it would raise ConcurrentModificationException.
			if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
				e.getQFilters().addAll(fastQfilter2Qfilter);
			}
			// 标记在查询模式
			this.getPageCache().put("isSearchMode", "1");
		}
		// The fixed sort always goes last: an existing order "id desc" becomes "id
		// desc,user.number, dimtype, dimid, bizapp.number, entitytype.number, permitem.number".
		final StringBuilder appendOrderStr = new StringBuilder();
		appendOrderStr.append("user.number, dimtype, dimid, bizapp.number, entitytype.number, permitem.number");

		final String orderBy = e.getOrderBy();
		if (StringUtils.isEmpty(orderBy)) {
			e.setOrderBy(appendOrderStr.toString());
		} else {
			e.setOrderBy(orderBy + ',' + appendOrderStr);
		}
	}

	/**
	 * Only "bizapp.id" and "entitytype.id" filters are changed; the value may be a List, a Set or
	 * one String, and any other type leaves the filter as it was.
	 */
	private static void trans2OriQueryFilter(QFilter qFilter) {
		final String property = qFilter.getProperty();
		final Object value = qFilter.getValue();
		// e.g.:Set<Object>
		if (Objects.equals("bizapp.id", property)) {
			List<Object> valueList = null;
			if (value instanceof List) {
				valueList = (List) value;
			} else if (value instanceof Set) {
				valueList = new ArrayList<>((Set) value);
			} else if (value instanceof String) {
				valueList = ListUtil.newArrayList(String.valueOf(value));
			}
			if (null == valueList || valueList.isEmpty()) {
				return;
			}
			// The ids are replaced by the values of the map the helper returns, and the operator
			// becomes "in"; for example, bizapp.id = "A" whose entry maps to "B" becomes bizapp.id
			// in {"B"}. An empty map keeps the original filter.
			final Map<String, String> extAppAndOrgnlAppRel = AppHelper
					.getExtAppAndOrgnlAppRelPrivate(valueList.stream().map(String::valueOf).collect(Collectors.toSet()));
			final Set<String> orgnlAppIds = extAppAndOrgnlAppRel.values().stream().collect(Collectors.toSet());
			if (null == orgnlAppIds || orgnlAppIds.isEmpty()) {
				return;
			}
			qFilter.__setCP("in");
			qFilter.__setValue(orgnlAppIds);
		} else if (Objects.equals("entitytype.id", property)) {
			List<Object> valueList = null;
			if (value instanceof List) {
				valueList = (List) value;
			} else if (value instanceof Set) {
				valueList = new ArrayList<>((Set) value);
			} else if (value instanceof String) {
				valueList = ListUtil.newArrayList(String.valueOf(value));
			}
			if (null == valueList || valueList.isEmpty()) {
				return;
			}
			// Same rewrite for entity types, using the values of FormHelper's map for the given
			// ids.
			final Map<String, String> formOriEntNumMap = FormHelper
					.getFormOriEntNumMap(valueList.stream().map(String::valueOf).collect(Collectors.toSet()));
			final Set<String> oriEntNums = formOriEntNumMap.values().stream().collect(Collectors.toSet());
			if (null == oriEntNums || oriEntNums.isEmpty()) {
				return;
			}
			qFilter.__setCP("in");
			qFilter.__setValue(oriEntNums);
		}
	}

	/**
	 * Reads exactly one filter from the iterator and acts only on fast-search filters with
	 * operator "ftlike" and property "1", whose value has the form "field#text".
	 */
	private static void fast2Normal(final List<QFilter> fastQfilter2Qfilter, final Iterator<QFilter> iterator) {
		final QFilter filter = iterator.next();
		if (null == filter) {
			return;
		}
		final String cp = filter.getCP();
		final String property = filter.getProperty();
		if (!Objects.equals("ftlike", cp) || !Objects.equals("1", property)) {
			return;
		}

		final Object valueObj = filter.getValue();
		// e.g.: user.name#xxx
		if (null == valueObj) {
			return;
		}
		final String value = (String) valueObj;
		// The limit of 2 keeps later "#" in the text: "user.name#a#b" searches for "a#b".
		final String[] split = value.split("#", 2);
		if (null == split || !Objects.equals(2, split.length)) {
			return;
		}
		if (StringUtils.isEmpty(split[1])) {
			return;
		}
		// The text is wrapped for a contains match: "user.name#Li" gives "%Li%".
		final String searchContent = String.format("%s%s%s", "%", split[1], "%");
		if (value.startsWith("user.number#")) {
			// Matching bos_user ids replace the fast filter with "user in ids"; prefixes other
			// than user.number and user.name leave the fast filter in the list.
			final Set<Object> idSet = SqlUtil.getIdSet("bos_user",
					Lists.newArrayList(new QFilter("number", "like", searchContent)));
			fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
			// 删除
			iterator.remove();
		} else if (value.startsWith("user.name#")) {
			final Set<Object> idSet = SqlUtil.getIdSet("bos_user",
					Lists.newArrayList(new QFilter("name", "like", searchContent)));
			fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
			// 删除
			iterator.remove();
		}
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The list rows come from UserDisPermListProvider, which gets this page's cache and view.
		args.setListDataProvider(new UserDisPermListProvider(getPageCache(), this.getView()));
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		final String itemKey = evt.getItemKey();
		switch (itemKey) {
		// Only the delete button is checked here; with no rows selected it shows a tip and cancels
		// the click.
		case "tbldel": {
			final BillList billList = (BillList) this.getControl("billlistap");
			final ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
			// 未选择记录
			if (CollectionUtils.isEmpty(listSelectedData)) {
				getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "PermUserRoleMulTypeListPlugin_4", "bos-permission-formplugin"));
				evt.setCancel(true);
				break;
			}
		}
		}
	}

	@Override
	// 会对已选择的记录删除
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		final Object source = e.getSource();
		// Only Delete operations get their options filled; the source is then cast to FormOperate
		// to reach its option.
		if (source instanceof Delete) {
			final OperateOption option = ((FormOperate) e.getSource()).getOption();
			// The permission log variables are set only when permission logging is enabled.
			if (PermCommonUtil.isEnablePermLog()) {
				option.setVariableValue("ENTSAVE_PERMLOG", "1");
				option.setVariableValue("permlog_op", "delete");
				option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
				option.setVariableValue("permlog_interfacemethod",
						"kd.bos.permission.formplugin.plugin.user.UserDisPermDetailListPlugin.beforeDoOperation");
				// 权限业务操作日志
				final ListView view = (ListView) getView();
				final String billFormId = view.getBillFormId();
				option.setVariableValue("permlog_busitype", "userdirect_disfunlist_del");
				option.setVariableValue("permlog_formnum", billFormId);
			}

			// 删除前，准备资料
			final Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
			final BillList billlistap = (BillList) this.getControl("billlistap");
			final ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

			// Maps each selected primary key to its row key; the cast means list primary keys must
			// be strings, and a key selected twice keeps its last row key.
			for (ListSelectedRow selectedRow : selectedRows) {
				permPkRowNumMap.put((String) selectedRow.getPrimaryKeyValue(), selectedRow.getRowKey());
			}
			option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));

			// 获取“授权用户”、“是否是分管理员”
			final long currUserId = RequestContext.get().getCurrUserId();
			// The administrator's user scope travels as "1"/"0" for all users plus a JSON list of
			// user ids.
			final UserScopeResult adminChargeUser = UserDisPermDetailListPlugin.getPermissionService().getAdminChargeUser(currUserId, false);
			final boolean allUser = adminChargeUser.isAllUser();
			final List<Long> userIDs = adminChargeUser.getUserIDs();
			option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
			option.setVariableValue("adminChargeUser_userIDs", JSON.toJSONString(userIDs));

			final Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
			option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));
			// Control types of the selected records are resolved from their primary keys, and for
			// each one the control objects the current user holds are looked up.
			final Set<String> dimTypeSet = UserDisPermService.getDimTypeSet(
					PermBuilder.of(GetUserDisFuncDimReq::new)
							.with(GetUserDisFuncDimReq::setMainIdSet, permPkRowNumMap.keySet()).build());
			final Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet,
					currUserId);

			// Every prepared value is stored as a JSON string in the option, so the delete
			// operation receives it without a second lookup here.
			option.setVariableValue("dimHasPermDimResultMap", SerializationUtils.toJsonString(dimHasPermDimResultMap));

			final List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(currUserId, null);
			option.setVariableValue("adminChargeApps", SerializationUtils.toJsonString(adminChargeApps));

		}
	}

	private static AbstractPermissionServiceImpl getPermissionService() {
		// The factory is asked with null and its result is cast to the abstract service type to
		// reach getAdminChargeUser.
		return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
	}

	// 穿透查看
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		try {
			// Cancelled first, so the default hyperlink action never runs, even when a check below
			// returns early.
			args.setCancel(true);// 阻止单据超链服务执行后续动作。
			final ListView listView = (ListView) this.getView();
			if (null == listView) {
				return;
			}

			final String billFormId = listView.getBillFormId();
			if (StringUtils.isEmpty(billFormId)) {
				return;
			}

			final HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
			if (null == hyperLinkClickEvent) {
				return;
			}
			// The event is cast to the bill list type to get the clicked field and row.
			final BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) hyperLinkClickEvent;
			final String fieldName = billListHyperLinkClickEvent.getFieldName();
			if (StringUtils.isEmpty(fieldName)) {
				return;
			}

			final ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
			if (null == currentRow) {
				return;
			}
			final Object primaryKeyValue = currentRow.getPrimaryKeyValue();
			if (null == primaryKeyValue) {
				return;
			}
			// Loads the record's user id and number by the clicked row's primary key, from cache
			// where available.
			final DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue,
					"perm_direct_disperm", "user_id, user.number");
			if (null == dyn) {
				return;
			}

			final String userId = dyn.getString("user_id");
			final String paramUserNum = dyn.getString("user.number");
			// 显示
			showUserDisPermPage(args, userId, paramUserNum);

		} catch (KDBizException e) {
			this.getView().showErrorNotification(e.getMessage());
		} catch (Exception e) {
			// Any other exception from here or from showUserDisPermPage is logged at warn level and
			// not passed on.
			logger.warn("UserDisPermDetailListPlugin.billListHyperLinkClick error. ", e);
		}
	}

	private void showUserDisPermPage(HyperLinkClickArgs args, String userId, String paramUserNum) {
		// Copies this view's custom show parameters and adds the user; the dimension defaults to
		// "DIM_ORG" when none was passed in.
		Map<String, Object> params = new HashMap<>();
		final Map<String, Object> customParamsFromFsp = null == this.getView().getFormShowParameter().getCustomParams()
				? new HashMap<>(0)
				: this.getView().getFormShowParameter().getCustomParams();
		params.putAll(customParamsFromFsp);
		if (null == customParamsFromFsp.get("FormShowParam_dimension")) {
			params.put("FormShowParam_dimension", "DIM_ORG");
		}
		params.put("paramUserId", userId);
		params.put("paramUserNum", paramUserNum);
		// 控制禁用用户、机器人账号不能点击穿透
		Long userIdl = Long.valueOf(userId);
		PermCommonUtil.checkUserEnable(userIdl,
				ResManager.loadKDString("该用户使用状态已被禁用，不可操作。", "UserGroupTreeListPlugin_46", "bos-permission-formplugin"));

		PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString("“机器人用户”不可直接禁权。", "UserGroupTreeListPlugin_8", "bos-permission-formplugin"));
		// 控制不能点击自己
		Long adminId = RequestContext.get().getCurrUserId();
		// The current user's id as a string is compared with the target id, so a user cannot open
		// the form for their own record.
		if (adminId.toString().equals(params.get("paramUserId"))) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_5", "bos-permission-formplugin"));
			return;
		}

		String formId = "perm_direct_disperm_multi";
		FormShowParameter fsp = new FormShowParameter();
		String pageId = this.getView().getParentView().getPageId();
		// One tab per parent page, form and user, for example "P1|perm_direct_disperm_multi|42".
		String newPageId = pageId + "|" + formId + "|" + userId;
		fsp.setPageId(newPageId);
		// 判断是否已经打开过
		IFormView iformView = this.getView().getViewNoPlugin(newPageId);
		// When a page with that id is already open, the view switches to it instead of opening a
		// second one.
		if (iformView != null) {
			// 页面已打开，切换至打开页面
			PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
			args.setCancel(true);
			return;
		} else {
			IFormView fv = this.getView().getView(newPageId);
			// The mutex is requested only when neither lookup finds a view; if getView returns
			// one, the status is left unset.
			if (fv == null) {
				// 互斥校验，获取锁失败则以浏览状态打开
				String opKey = "assigndisfun";
				// Locks the user for the "assigndisfun" operation; when the lock fails the form
				// opens read-only with a message, otherwise in edit mode.
				boolean require = PermCommonUtil.requireOneMutex(userId, paramUserNum, opKey, "bos_usergroup_user", opKey, true, "default");
				if (!require) {
					this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
					fsp.setStatus(OperationStatus.VIEW);
				} else {
					fsp.setStatus(OperationStatus.EDIT);
				}

			}
		}
		fsp.setCustomParams(params);
		fsp.setFormId(formId);
		// Opens the form in a new main tab carrying the copied parameters.
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(fsp);
	}

}
