/*
 * Backs a list of user-to-role assignment rows whose control-object column can point at several
 * entity types. It serves two layouts, picked by bill form id through roleAssignUser: one ordered
 * by role (assigning users) and one ordered by user (assigning roles). A search first passes
 * through filterContainerSearchClick, which checks that some condition exists and records flags in
 * the page cache. setFilter then turns fast-search text filters into id-in filters and sets the
 * ordering. The data provider receives the same page cache, and beforeF7Select and
 * filterContainerSchemeValidate read flags from it. Delete passes serialized context to its
 * operation through option variables, and hyperlinks open assignment pages under a mutex.
 */
package kd.bos.permission.formplugin.plugin.userrole;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.filter.FilterSchemeDto;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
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
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.PermUserRoleMulTypeListProvider;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.UserRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class PermUserRoleMulTypeListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {
	
	/**
	 * Used only in billListHyperLinkClick, to record exceptions that are caught there and not
	 * rethrown.
	 */
	private static final Log logger = LogFactory.getLog(PermUserRoleMulTypeListPlugin.class);
	
    @Override
    public void chat(ChatEvent e) {
        // Cancels every chat event raised on this list, whatever row or field it comes from.
        e.setCancel(true);
    }

    /**
     * 支持多类型字段，批量依据(行数据、字段标识)重设复合类型
     */
    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        String controlFlag = "itemclasstypefield";
        // The rewrite runs before the base call, so the superclass already works with the adjusted
        // entity type.
        IsoDimHelper.reWriteMultiBasedataType(args, controlFlag, null);
        super.billListGetEntityType(args);
    }
	
	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        // An empty export returns before the control-type table is loaded.
        if (null == datas || Objects.equals(0, datas.length)) {
            return;
        }

        Set<String> mainIdSet = Arrays.stream(datas).map(x -> x.getString("id")).collect(Collectors.toSet());

        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return;
        }

        Map<String, DynamicObject> permctrltypeMap = new HashMap<>(8);
        // Loads every perm_ctrltype record once per exported batch with no filter, so each row
        // below needs only a map lookup, not a query.
        DynamicObject[] perm_ctrltypes = BusinessDataServiceHelper.load("perm_ctrltype", "id,number,name, bizobjectid_id", null, null);

        for (DynamicObject dyn : perm_ctrltypes) {
            // 以业务对象id为键
            permctrltypeMap.put(dyn.getString("bizobjectid_id"), dyn);
        }

        for (DynamicObject data : datas) {
            String mainId = data.getString("id");

            if (StringUtils.isEmpty(mainId)) {
                continue;
            }

            // Only rows that carry an import_dimtype property are filled; other rows keep their
            // values unchanged.
            if (data.containsProperty("import_dimtype")) {
                // The itemclasstypefield value of a row is used as a business object id to find
                // its control type; with no match the column gets an empty string, never null.
                DynamicObject dimTypeDyn = permctrltypeMap.get(data.getString("itemclasstypefield"));
                data.set("import_dimtype", null == dimTypeDyn ? "" : dimTypeDyn);
            }
        }
	}

    /**
     * 未启用有效期时，列表隐藏开始时间和结束时间列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        Set<String> hideOrShowColumnSet = ListUtil.newHashSet(
                // 开始时间
                "starttime",
                // 结束时间
                "endtime"
        );

        // The third argument is the negation of the validity-time switch, so changing that setting
        // shows or hides both columns together.
        PermCommonUtil.listAndF7HideOrShowColumn(args, hideOrShowColumnSet, !enableValidateTime);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ListView listView = (ListView) e.getSource();
        listView.getListModel();

        // Registering here makes beforeF7Select run for lookups opened from the filter container's
        // fields; the control key must be filtercontainerap.
        FilterContainer filterContainer = getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    	// checkSetDefaultValues is passed as the predicate that decides which common filter field
    	// receives the linked-query default value.
    	PermFormCommonUtil.linkQuerySetCommonFilterDefaultV(getView(), args, (iFormView, fieldName) -> checkSetDefaultValues(iFormView, fieldName));
    	super.filterContainerInit(args);
    }
    
    /**
     * Returns true only for role.number in the role layout and user.number in the user layout; for
     * example, with perm_userrole_layout, "user.number" gives true and "role.number" gives false.
     */
    private boolean checkSetDefaultValues(IFormView view, String fieldName) {
		ListView listView = (ListView)view;
		String billFormId = listView.getBillFormId();
		boolean roleAssignUser = this.roleAssignUser(billFormId);
		if (roleAssignUser && Objects.equals("role.number", fieldName)) {
			return true;
		} else if (!roleAssignUser && Objects.equals("user.number", fieldName)) {
			return true;
		}
		
		return false;
	}

    // 在过滤容器的F7选择前，按字段追加查询条件
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();

        // Fields without a case fall to default and keep their lookup unfiltered.
        switch (fieldName) {
            case "role.id": {
                Map<String, Object> roleParamMap = new HashMap<>(8);
                // The cast requires the list to have been opened with a ListShowParameter; both
                // custom parameters may be null.
                ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
                String dimType = (String) listShowParameter.getCustomParam("FormShowParam_dimension");
                String appNumStr = (String) listShowParameter.getCustomParam("FormShowParam_appNum");

                // 缓存页面参数，供后续取数使用
                getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_dimension", dimType);
                getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_appNum", appNumStr);

                // The dimension from the show parameter is handed on, so roles are limited to that
                // dimension type.
                roleParamMap.put("dimType", dimType);
                // 不按应用过滤
                roleParamMap.put("filterAppNumsStr", "");
                // The lookup lists role records themselves, so the restriction is applied to their
                // own id column.
                roleParamMap.put("roleIdField", "id");

                QFilter roleFilter = PermFilterUtil.getComRoleQfilter(roleParamMap);

                // A null result means the helper found nothing to restrict, and the lookup shows
                // all roles.
                if (null != roleFilter) {
                    event.getQfilters().add(roleFilter);
                }

                break;
            }
            case "user.id": {
                // The admin-charged switch is read on every lookup, so a changed setting applies
                // the next time the lookup opens.
                boolean enableJustShowAdminCharged_u = PermCommonUtil.isEnableJustShowAdminCharged();
                Map<String, Object> userParamMap = new HashMap<>(8);

                userParamMap.put("userField", "id");
                userParamMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged_u);

                QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(userParamMap);

                if (null != userFilter) {
                    event.getQfilters().add(userFilter);
                }

                break;
            }
            case "itemclass.id":
            case "itemclass.number": {
                ((IListView) getView()).getListModel().getDataEntityType();
                // Flag written by filterContainerSearchClick: "1" means a control-type filter
                // exists with a null value, "0" means a value is set, and absence means no
                // control-type filter was seen.
                String comFilter_dimType_isEmpty = getPageCache().get("comFilter_dimType_isEmpty");

                String refEntityId = event.getRefEntityId();

                // Blocks only when the lookup has no target entity and the flag is missing or "1";
                // for example, flag "0" with an empty refEntityId continues with an empty dimType.
                if (StringUtils.isEmpty(refEntityId)
                        && (StringUtils.isEmpty(comFilter_dimType_isEmpty) || Objects.equals("1", comFilter_dimType_isEmpty))
                ) {
                    // 请先设置权控类型
                    getView().showTipNotification(ResManager.loadKDString(
                            "请先设置“权限控制类型”。",
                            "UserDirectPermListPlugin_1",
                            "bos-permission-formplugin",
                            new Object[0]
                    ));
                    event.setCancel(true);
                    return;
                }

                boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
                Map<String, Object> paramMap = new HashMap<>(8);

                // 默认是Id
                paramMap.put("dimObjIdField", "id");
                // The entity the lookup points at serves as the dimension type, and the filter is
                // built for the current user.
                paramMap.put("dimType", refEntityId);
                paramMap.put("userId", RequestContext.get().getCurrUserId());
                paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);

                QFilter dimObjQfilter = PermFilterUtil.getDimObjQfilter(paramMap);

                // With a null filter, the control-object lookup is left unrestricted.
                if (null != dimObjQfilter) {
                    event.getQfilters().add(dimObjQfilter);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * 通用角色、用户、权限控制类型及其他过滤条件不能同时为空
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        super.filterContainerSearchClick(args);

        // itemclass.id takes part only in the isSearchMode reset below, not in the check for an
        // empty search.
        QFilter roleIdFilter = args.getQFilter("role.id");
        QFilter userIdFilter = args.getQFilter("user.id");
        QFilter permCtrlTypeFilter = args.getQFilter("itemclasstypefield");
        QFilter permCtrlObjIdFilter = args.getQFilter("itemclass.id");
        List<QFilter> fastQFilters = args.getFastQFilters();

        // A missing filter parameter is treated as an empty list of ordinary filters.
        List<QFilter> qFilters = null == args.getFilterParameter() ? new ArrayList<>(0) : args.getFilterParameter().getQFilters();

        Map<String, Integer> fieldMaxCountMap = getFieldMaxCountMap();
        // The per-field limits come from getFieldMaxCountMap, at most 100 values per role, user or
        // control-object field.
        PermFormCommonUtil.checkListQueryItemTooMuch(args, fieldMaxCountMap);

        IPageCache pageCache = this.getPageCache();

        // Records whether a control type was chosen, so beforeF7Select can demand one before the
        // control-object lookup opens.
        if (null != permCtrlTypeFilter) {
            Object value = permCtrlTypeFilter.getValue();

            if (null == value) {
                pageCache.put("comFilter_dimType_isEmpty", "1");
            } else {
                pageCache.put("comFilter_dimType_isEmpty", "0");
            }
        } else {
            // Removing the key when no control-type filter exists puts beforeF7Select back in its
            // "not seen" state.
            pageCache.remove("comFilter_dimType_isEmpty");
        }

        // With no condition of any kind, isSearchMode, which setFilter sets to "1", is cleared.
        if (null == roleIdFilter && null == userIdFilter && null == permCtrlTypeFilter && null == permCtrlObjIdFilter && CollectionUtils.isEmpty(fastQFilters)) {
            getPageCache().remove("isSearchMode");
        }

        // Unlike the check above, this one also counts ordinary scheme filters and ignores
        // itemclass.id.
        if (null == roleIdFilter && null == userIdFilter && null == permCtrlTypeFilter && CollectionUtils.isEmpty(fastQFilters) && CollectionUtils.isEmpty(qFilters)) {
            // noWhere is written before the throw so that filterContainerSchemeValidate, reading
            // the same key, rejects the scheme of the failed search.
            getPageCache().put("noWhere", "1");
            throw new KDBizException(ResManager.loadKDString(
                    "“通用角色”、“用户”、“权限控制类型”不能同时为空，请至少输入一项。",
                    "PermUserRoleMulTypeListPlugin_0",
                    "bos-permission-formplugin",
                    new Object[0]
            ));
        }

        // Reached only after a search that has a condition, so later schemes are validated
        // normally again.
        getPageCache().remove("noWhere");
    }

    @Override
    public boolean filterContainerSchemeValidate(FilterSchemeDto args) {
        String noWhere = getPageCache().get("noWhere");

        if (Objects.equals("1", noWhere)) {
            // Returns false without calling the superclass check when the last search had no
            // condition.
            return false;
        }

        Map<String, Integer> fieldMaxCountMap = getFieldMaxCountMap();
        PermFormCommonUtil.checkFilterContainerSchemeQueryItemTooMuch(args, fieldMaxCountMap);

        return super.filterContainerSchemeValidate(args);
    }

    private static Map<String, Integer> getFieldMaxCountMap() {
        // A new map is built on each call, and both the id and the number key of each field get
        // the same limit.
        Map<String, Integer> fieldMaxCountMap = new HashMap<>(8);
        fieldMaxCountMap.put("role.id", 100);
        fieldMaxCountMap.put("role.number", 100);
        fieldMaxCountMap.put("user.id", 100);
        fieldMaxCountMap.put("user.number", 100);
        fieldMaxCountMap.put("itemclass.id", 100);
        fieldMaxCountMap.put("itemclass.number", 100);

        return fieldMaxCountMap;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();

        // Conversion and the isSearchMode flag happen only when some condition exists; an empty
        // search still gets the default ordering.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
            // 此处必须为迭代器的形式，否则会出现并发修改异常
            for (Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext(); ) {
                // fast2Normal calls next() itself, so it must be called exactly once per hasNext
                // check, and it removes a converted element through the iterator.
                fast2Normal(fastQfilter2Qfilter, iterator);
            }

            if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
                // Converted filters are added after the loop ends, so the iterator never sees
                // them.
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }

            getPageCache().put("isSearchMode", "1");
        }

        StringBuilder appendOrderStr = new StringBuilder();
        ListView view = (ListView) getView();

        String billFormId = view.getBillFormId();
        boolean roleAssignUser = this.roleAssignUser(billFormId);

        // The role layout sorts by role first and the user layout by user first, so each group of
        // rows stays together.
        if (roleAssignUser) { // 通用角色-分配用户
            appendOrderStr.append("role.number, itemclasstypefield, itemclass, user.number");
        } else {
            appendOrderStr.append("user.number, role.number, itemclasstypefield, itemclass");
        }

        String orderBy = e.getOrderBy();

        if (StringUtils.isEmpty(orderBy)) {
            e.setOrderBy(appendOrderStr.toString());
        } else {
            // The caller's order keeps priority and the defaults break ties; for example
            // "starttime" becomes "starttime,role.number, itemclasstypefield, itemclass,
            // user.number".
            e.setOrderBy(orderBy + ',' + appendOrderStr);
        }
    }

    /**
     * 将快速搜索的ftlike条件转换为按id的in条件
     *
     * @param fastQfilter2Qfilter 转换后生成的新qfilter放入该集合
     * @param iterator 过滤条件的迭代器，当前元素转换后会被移除
     */
    private static void fast2Normal(List<QFilter> fastQfilter2Qfilter, Iterator<QFilter> iterator) {
        QFilter filter = iterator.next();

        if (null == filter) {
            return;
        }

        String cp = filter.getCP();
        String property = filter.getProperty();

        // Only ftlike filters whose property is "1" are handled; any other filter stays in the
        // list untouched.
        if (!Objects.equals("ftlike", cp) || !Objects.equals("1", property)) {
            return;
        }

        Object valueObj = filter.getValue();

        if (null == valueObj) {
            return;
        }

        String value = (String) valueObj;

        // The limit of 2 splits only at the first '#': "user.name#ab#c" gives the key "user.name"
        // and the text "ab#c", which becomes "%ab#c%".
        String[] split = value.split("#", 2);

        if (null == split || !Objects.equals(2, split.length)) {
            return;
        }

        // A prefix with no text after it, such as "role.number#", is left unconverted.
        if (StringUtils.isEmpty(split[1])) {
            return;
        }

        String searchContent = String.format("%s%s%s", "%", split[1], "%");

        // The prefix chooses the entity and the column to match; an unrecognized prefix leaves the
        // original filter in place.
        if (value.startsWith("role.number#")) {
            Set<Object> idSet = SqlUtil.getIdSet("perm_role",
                    Lists.newArrayList(new QFilter("number", "like", searchContent)));

            // The text match against the role table is replaced by an id-in filter on the row's
            // role field.
            fastQfilter2Qfilter.add(new QFilter("role", "in", idSet));
            // The original filter is removed only after its replacement has been queued.
            iterator.remove();
        } else if (value.startsWith("role.name#")) {
            Set<Object> idSet = SqlUtil.getIdSet("perm_role",
                    Lists.newArrayList(new QFilter("name", "like", searchContent)));

            fastQfilter2Qfilter.add(new QFilter("role", "in", idSet));
            iterator.remove();
        } else if (value.startsWith("user.number#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_user",
                    Lists.newArrayList(new QFilter("number", "like", searchContent)));

            // Same conversion for users: matching bos_user ids restrict the row's user field.
            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
        } else if (value.startsWith("user.name#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_user",
                    Lists.newArrayList(new QFilter("name", "like", searchContent)));

            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider is given this plugin's page cache, so it sees the keys written here, such
        // as isSearchMode and the cached show parameters.
        args.setListDataProvider(new PermUserRoleMulTypeListProvider(this.getPageCache(), this.getView()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "tbldel":
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();

                // Delete with nothing selected shows a tip and cancels the click, so the delete
                // operation never starts.
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "请至少选择一条数据。",
                            "PermUserRoleMulTypeListPlugin_4",
                            "bos-permission-formplugin",
                            new Object[0]
                    ));
                    evt.setCancel(true);
                    return;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        Object source = e.getSource();

        // Context for the delete is attached as option variables on the operation; other
        // operations get nothing here.
        if (source instanceof Delete) {
            OperateOption option = ((FormOperate) e.getSource()).getOption();

            // Log variables are added only when permission logging is on; permlog_busitype
            // separates the two layouts.
            if (PermCommonUtil.isEnablePermLog()) {
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                option.setVariableValue("permlog_interfacemethod", "PermUserRoleMulTypeListPlugin.beforeDoOperation");

                ListView view = (ListView) getView();

                String billFormId = view.getBillFormId();

                // 通用角色-分配用户
                boolean roleAssignUser = this.roleAssignUser(billFormId);
                String permlog_busitype = roleAssignUser ? "common_role_assignuserlist_del" : "user_assigncomrolelist_del";
                option.setVariableValue("permlog_busitype", permlog_busitype);
                option.setVariableValue("permlog_formnum", billFormId);
            }

            // 主键，行号
            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);

            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

            for (ListSelectedRow selectedRow : selectedRows) {
                permPkRowNumMap.put((String) selectedRow.getPrimaryKeyValue(), selectedRow.getRowKey());
            }

            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));

            long currUserId = RequestContext.get().getCurrUserId();
            // The current user's admin-charged scope is sent as "1" or "0" for all users, plus the
            // user id list as JSON.
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            // 在此拿到当前人的管理员可控范围用户
            boolean allUser = adminChargeUser.isAllUser();
            List<Long> userIDs = adminChargeUser.getUserIDs();

            option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
            option.setVariableValue("adminChargeUser_userIDs", JSON.toJSONString(userIDs));

            Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
            option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));

            // The keys of the selected rows decide which dimension types are involved, and then
            // which control objects the current user holds in each type.
            Set<String> dimTypeSet = UserRoleService.getDimTypeSet(
                    PermBuilder.of(GetUserRoleDimReq::new)
                            .with(GetUserRoleDimReq::setMainIdSet, permPkRowNumMap.keySet())
                            .build()
            );

            Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet, currUserId);
            option.setVariableValue("dimHasPermDimResultMap", SerializationUtils.toJsonString(dimHasPermDimResultMap));
        }
    }

    /**
     * The cast requires the factory's implementation to extend AbstractPermissionServiceImpl.
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        return (AbstractPermissionServiceImpl)PermissionServiceImplFactory.getImpl(null);
    }

    /**
     * Any form id other than perm_userrole_layout, including perm_roleuser_layout or an unknown
     * id, counts as the role layout.
     */
    private boolean roleAssignUser(String billFormId) {
        if (Objects.equals("perm_userrole_layout", billFormId)) { // 用户-分配通用角色
            return false;
        }

        return true;
    }
    
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    	try {
			// The default hyperlink action is cancelled first, so every early return leaves the
			// click doing nothing.
			args.setCancel(true);

			ListView listView = (ListView)getView();
			if (null == listView) {
				return;
			}

			String billFormId = listView.getBillFormId();
			if (StringUtils.isEmpty(billFormId)) {
				return;
			}

			HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
			if (null == hyperLinkClickEvent) {
				return;
			}

			// The cast requires the event to be a bill-list hyperlink event; a failed cast is
			// caught below.
			BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent)hyperLinkClickEvent;
			String fieldName = billListHyperLinkClickEvent.getFieldName();

			if (StringUtils.isEmpty(fieldName)) {
				return;
			}

			ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
			if (null == currentRow) {
				return;
			}

			Object primaryKeyValue = currentRow.getPrimaryKeyValue();
			if (null == primaryKeyValue) {
				return;
			}

			// Loads only the role and user ids and numbers of the clicked row, taken from the
			// cache.
			DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "perm_userrole_multype", "role_id, role.number, user_id, user.number");
			if (null == dyn) {
				return;
			}

			// The role layout reacts only to the role_number column; the user layout opens its
			// page from any hyperlink column.
			switch (billFormId) {
			case "perm_roleuser_layout": // 通用角色-分配用户
				if (Objects.equals("role_number", fieldName)) {
					String roleId = dyn.getString("role_id");
					String roleNumber = dyn.getString("role.number");
					showRoleAssignUserPage(args, roleId, roleNumber);
				}
				break;

			case "perm_userrole_layout":
				String userId = dyn.getString("user_id");
				String paramUserNum = dyn.getString("user.number");
				showUserAssignRolePage(args, userId, paramUserNum);
				break;
			default:
				break;
			}
		} catch (KDBizException e) {
			getView().showErrorNotification(e.getMessage());
		} catch (Exception e) {
			// Other exceptions, including unexpected ones from the page-opening helpers, are
			// logged at warn level and not rethrown.
			logger.warn("PermUserRoleMulTypeListPlugin.billListHyperLinkClick error. ", e);
		}
        
    }

	private void showUserAssignRolePage(HyperLinkClickArgs args, String userId, String paramUserNum) {
		// 打开页面需要的参数
		Map<String, Object> params = new HashMap<>();
		// Custom parameters of this list are copied on, and the dimension defaults to DIM_ORG when
		// missing.
		Map<String, Object> customParamsFromFsp = null == getView().getFormShowParameter().getCustomParams()
		        ? new HashMap<>(0) : getView().getFormShowParameter().getCustomParams();
		params.putAll(customParamsFromFsp);
		if (null == customParamsFromFsp.get("FormShowParam_dimension")) {
		    params.put("FormShowParam_dimension", "DIM_ORG");
		}

		params.put("paramUserId", userId);
		params.put("paramUserNum", paramUserNum);

		// A non-numeric user id throws here, and the caller catches and logs it.
		Long userIdl = Long.valueOf(userId);

		// 判断参数：用户是否被禁用
		PermCommonUtil.checkUserEnable(
				userIdl,
				ResManager.loadKDString(
						"该用户使用状态已被禁用，不可操作。",
						"UserGroupTreeListPlugin_46",
						"bos-permission-formplugin",
						new Object[0]
				)
		);

		// 是否机器人判断
		PermCommonUtil.checkRobots(
				userIdl,
				ResManager.loadKDString(
						"“机器人用户”不可通过“通用角色”进行授权。",
						"UserGroupTreeListPlugin_4",
						"bos-permission-formplugin",
						new Object[0]
				)
		);

		Long adminId = RequestContext.get().getCurrUserId();
		// The current user's id is compared as a string with the target user id, so no one can
		// open the page to assign roles to themselves.
		if (adminId.toString().equals(params.get("paramUserId"))) {
		    getView().showErrorNotification(ResManager
		            .loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_5", "bos-permission-formplugin", new Object[0]));
		    return;
		}

		String formId = "perm_userassignrole_multi";
		FormShowParameter fsp = new FormShowParameter();

		// 打开已有页面
		IFormView parentView = getView().getParentView();
		String pageId = null == parentView ? "" : parentView.getPageId();
		// The page id joins the parent page id, the form id and the user id; for example, parent
		// "P1" and user "42" give "P1|perm_userassignrole_multi|42", one page per user.
		String newPageId = pageId + "|" + formId + "|" + userId;
		fsp.setPageId(newPageId);
		
		IFormView iformView = getView().getViewNoPlugin(newPageId);
		// An already open page is brought forward rather than opened a second time.
		if (iformView != null) {
		    // 页面已打开时不再弹出新窗口，改为重定向
		    PermCommonUtil.redirectToExistedPage(newPageId, getView());
		    args.setCancel(true);
		    return;
		}

		IFormView fv = getView().getView(newPageId);

		// The mutex is requested only when no view with this id exists; if it is not obtained, the
		// page opens read-only after a message.
		if (fv == null) {
		    String opKey = "assignrole";
		    boolean require = PermCommonUtil.requireOneMutex(userId, paramUserNum, opKey, "bos_usergroup_user", opKey,
		            true, "default");
		    if (!require) {
		        getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
		        fsp.setStatus(OperationStatus.VIEW);
		    } else {
		        fsp.setStatus(OperationStatus.EDIT);
		    }
		}

		fsp.setCustomParams(params);
		fsp.setFormId(formId);

		// The page opens as a new tab in the main window.
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(fsp);

	}

	/**
	 * Unlike the user page, the dimension here defaults to bos_org, and the page id is set only
	 * after the open-page check.
	 */
	private void showRoleAssignUserPage(HyperLinkClickArgs args, String roleId, String roleNumber) {
		FormShowParameter fsp = new FormShowParameter();
        // 单组织时设置标题为“分配用户”
        if (PermCommonUtil.isSingleOrg()) {
            String singleOrgCaption = ResManager.loadKDString("分配用户", "RoleListPlugin_1", "bos-permission-formplugin", new Object[0]);
            fsp.setCaption(singleOrgCaption);
        }
        
        // 角色+分配用户+父页面id
        IFormView parentView = getView().getParentView();
        // The page id joins the role id and the parent page id; for example, role "7" with parent
        // "P1" gives "7-assignDimUser-P1".
        String newPageId = roleId + "-assignDimUser-" + (null == parentView ? "" : parentView.getPageId());
        
        IFormView iformView = getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
        	// 页面已打开时不再弹出新窗口，改为重定向
        	PermCommonUtil.redirectToExistedPage(newPageId, getView());
        	args.setCancel(true);
        	return;
        }
        
        fsp.setPageId(newPageId);

        IFormView fv = getView().getView(newPageId);

        if (fv == null) {
            String operKey = "donothing_roleassignorguser";
            // The mutex is taken on the perm_role record; without it the page opens read-only
            // after a message.
            boolean require = PermCommonUtil.requireOneMutex(roleId, roleNumber, operKey, "perm_role", operKey, true, "default");
            if (!require) {
                getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }

        Map<String, Object> params = new HashMap<>();
        Map<String, Object> customParamsFromFsp = null == getView().getFormShowParameter().getCustomParams()
                ? new HashMap<>(0) : getView().getFormShowParameter().getCustomParams();
        params.putAll(customParamsFromFsp);

        String dimType = (String) customParamsFromFsp.get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(dimType)) {
            params.put("FormShowParam_dimension", dimType);
        } else {
            params.put("FormShowParam_dimension", "bos_org");
        }

        params.put("roleId", roleId);
        // 增加来源于哪个界面参数
        params.put("FromList", "true");

        fsp.setCustomParams(params);

        fsp.setFormId("perm_roleassignuser_multi");

        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The close callback is registered under the key newformcallback with this plugin as its
        // target.
        CloseCallBack callBack = new CloseCallBack(this, "newformcallback");

        fsp.setCloseCallBack(callBack);

        getView().showForm(fsp);
	}
}
