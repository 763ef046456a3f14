/*
 * Backs a permission list of user-group-to-common-role assignment rows across permission control
 * types, and serves two layouts told apart only by bill form id: roleAssignUsrGrp treats every
 * form id except perm_usrgrprole_layout as role-centred, and that choice sets the default filter
 * field, the sort order, the log business type and the page a hyperlink opens. A search first
 * passes filterContainerSearchClick, which writes page-cache keys saying whether the control type
 * is empty and whether any condition was given. beforeF7Select and filterContainerSchemeValidate
 * read those keys, so their answers depend on the last search click. setFilter turns full-text
 * fast filters on role or user group number/name into id-in filters and appends a fixed sort, and
 * UsrGrpRoleMulTypeListProvider supplies the rows using the same page cache. Before a delete, the
 * selected keys, the control types and the dimensions the current user may handle are serialized
 * into operation option variables.
 */
package kd.bos.permission.formplugin.plugin.usrgrprole;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.UsrGrpRoleMulTypeListProvider;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.UsrGrpRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 用户组通用角色分录列表插件
 *
 * @Title: UsrGrpRoleMulTypeListPlugin
 * @Description: 用户组通用角色分录列表插件
 */
public class UsrGrpRoleMulTypeListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Used only by billListHyperLinkClick, to record exceptions that it catches and does not
     * rethrow.
     */
    private static final Log logger = LogFactory.getLog(UsrGrpRoleMulTypeListPlugin.class);

    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        // The helper adjusts the entity type, keyed on the dimtype field, before the base class
        // handles the event, so the list works with the rewritten type.
        String controlFlag = "dimtype";
        IsoDimHelper.reWriteMultiBasedataType(args, controlFlag, null);
        super.billListGetEntityType(args);
    }

    /**
     * Fills the import_dimtype column of exported rows with the permission control type whose
     * business object id equals the row's dimtype value. It loads all perm_ctrltype records once
     * rather than querying per row.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        if (null == datas || Objects.equals(0, datas.length)) {
            return;
        }

        // 收集主键 id 集合
        Set<String> mainIdSet = Arrays.stream(datas).map(x -> x.getString("id")).collect(Collectors.toSet());
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return;
        }

        // 批量查询权限控制类型
        Map<String, DynamicObject> permctrltypeMap = new HashMap<>(8);
        // 查询所有权限控制类型
        DynamicObject[] perm_ctrltypes = BusinessDataServiceHelper.load("perm_ctrltype",
                "id,number,name, bizobjectid_id", null, null);
        // Keyed by bizobjectid_id. If two control types share a business object, the one loaded
        // later replaces the earlier one in the map.
        for (DynamicObject dyn : perm_ctrltypes) {
            permctrltypeMap.put(dyn.getString("bizobjectid_id"), dyn);
        }

        // 遍历填充
        for (DynamicObject data : datas) {
            String mainId = data.getString("id");
            if (StringUtils.isEmpty(mainId)) {
                continue;
            }
            // Only applies when the export query includes import_dimtype. A dimtype with no
            // matching control type gets an empty string instead of a record.
            if (data.containsProperty("import_dimtype")) {
                DynamicObject dimTypeDyn = permctrltypeMap.get(data.getString("dimtype"));
                data.set("import_dimtype", null == dimTypeDyn ? "" : dimTypeDyn);
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Visibility of the starttime and endtime columns is tied to the validity-time setting,
        // which is passed to the helper negated.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        Set<String> hideOrShowColumnSet = ListUtil.newHashSet("starttime", "endtime");
        PermCommonUtil.listAndF7HideOrShowColumn(args, hideOrShowColumnSet, !enableValidateTime);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册 F7 事件
        ListView listView = (ListView) e.getSource();
        listView.getListModel();
        // Registering on the filter panel makes beforeF7Select run for pickers opened from that
        // panel, where the role and dimension object filters are narrowed.
        FilterContainer filterContainer = (FilterContainer) this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The callback decides which filter field may receive a default value from a linked query;
        // see checkSetDefaultValues.
        PermFormCommonUtil.linkQuerySetCommonFilterDefaultV(this.getView(), args,
                (iFormView, fieldName) -> this.checkSetDefaultValues(iFormView, fieldName));
        super.filterContainerInit(args);
    }

    /**
     * Returns true only for role.id on role-centred layouts and only for usrgrpid.id on
     * perm_usrgrprole_layout. For example, on perm_roleusrgrp_layout, usrgrpid.id gives false.
     */
    private boolean checkSetDefaultValues(IFormView view, String fieldName) {
        ListView listView = (ListView) view;
        String billFormId = listView.getBillFormId();
        boolean roleAssignUsrGrp = this.roleAssignUsrGrp(billFormId);
        if (roleAssignUsrGrp && Objects.equals("role.id", fieldName)) {
            return true;
        } else if (!roleAssignUsrGrp && Objects.equals("usrgrpid.id", fieldName)) {
            return true;
        }
        return false;
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        switch(fieldName){
            case "role.id":
                Map<String, Object> roleParamMap = new HashMap<>(8);
                // The role picker is limited to common roles. The dimension type and the
                // app-number list are passed as empty strings, and roles are matched on their id
                // field.
                roleParamMap.put("dimType", "");
                roleParamMap.put("filterAppNumsStr", "");
                roleParamMap.put("roleIdField", "id");
                QFilter roleFilter = PermFilterUtil.getComRoleQfilter(roleParamMap);
                if (null != roleFilter) {
                    event.getQfilters().add(roleFilter);
                }
                break;
            case "dimid.id":
            case "dimid.number":
                ((IListView) this.getView()).getListModel().getDataEntityType();
                // 判空
                IPageCache pageCache = this.getPageCache();
                String comFilter_dimType_isEmpty =  pageCache.get("comFilter_dimType_isEmpty");
                String refEntityId = event.getRefEntityId();
                // Cancels the picker with a tip when the event has no referenced entity and the
                // last search left the control type empty ("1") or recorded nothing (key absent).
                // So before any search, an empty refEntityId always cancels the picker.
                if (StringUtils.isEmpty(refEntityId) && (StringUtils.isEmpty(comFilter_dimType_isEmpty) || Objects.equals("1", comFilter_dimType_isEmpty))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置“权限控制类型”。", "UserDirectPermListPlugin_1",
                            "bos-permission-formplugin", new Object[0]));
                    event.setCancel(true);
                    break;
                }
                // The dimension object filter uses the referenced entity id as the dimension type,
                // the current user and the admin-charged switch. It is added only when the helper
                // returns one.
                boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("dimObjIdField", "id");
                paramMap.put("dimType", refEntityId);
                paramMap.put("userId", RequestContext.get().getCurrUserId());
                paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
                QFilter dimObjQfilter = PermFilterUtil.getDimObjQfilter(paramMap);
                if (null != dimObjQfilter) {
                    event.getQfilters().add(dimObjQfilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Runs on every search. It checks value counts, records the control-type state for
        // beforeF7Select, and blocks searches with no conditions.
        super.filterContainerSearchClick(args);
        QFilter roleIdFilter = args.getQFilter("role.id");
        QFilter usrgrpIdFilter = args.getQFilter("usrgrpid.id");
        QFilter permCtrlTypeFilter = args.getQFilter("dimtype");
        QFilter permCtrlObjIdFilter = args.getQFilter("dimid.id");

        List<QFilter> fastQFilters = args.getFastQFilters();
        List<QFilter> qFilters = null == args.getFilterParameter() ? new ArrayList<>(0)
            : args.getFilterParameter().getQFilters();

        // 设置可以批量查询的字段列表和范围
        Map<String, Integer> fieldMaxCountMap = getFieldMaxCountMap();
        // Each field in the map accepts at most 100 values in one search. Going over is handled
        // inside the shared helper.
        PermFormCommonUtil.checkListQueryItemTooMuch(args, fieldMaxCountMap);

        // 判空
        IPageCache pageCache = this.getPageCache();
        // The cache key has three states: "1" means a control-type condition with a null value,
        // "0" means it has a value, and absent means there is no such condition.
        if (null != permCtrlTypeFilter) {
            Object value = permCtrlTypeFilter.getValue();
            if (null == value) {
                pageCache.put("comFilter_dimType_isEmpty", "1");
            } else {
                pageCache.put("comFilter_dimType_isEmpty", "0");
            }
        } else {
            pageCache.remove("comFilter_dimType_isEmpty");
        }

        // Search mode, set in setFilter, is cleared when the role, user group, control type and
        // dimension object conditions and the fast filters are all absent.
        if (null == roleIdFilter && null == usrgrpIdFilter && null == permCtrlTypeFilter && null == permCtrlObjIdFilter
            && CollectionUtils.isEmpty(fastQFilters)) {
            // 搜索条件是全空的，应当退出搜索模式
            this.getPageCache().remove("isSearchMode");
        }

        // At least one of role, user group, control type, fast filters or scheme filters must be
        // present. noWhere is written before throwing so that filterContainerSchemeValidate also
        // rejects the scheme.
        if (null == roleIdFilter && null == usrgrpIdFilter && null == permCtrlTypeFilter
            && CollectionUtils.isEmpty(fastQFilters) && CollectionUtils.isEmpty(qFilters)) {
            this.getPageCache().put("noWhere", "1");
            throw new KDBizException(ResManager.loadKDString("“通用角色”、“用户组”、“权限控制类型”不能同时为空，请至少输入一项。",
                "UsrGrpRoleMulTypeListPlugin_0", "bos-permission-formplugin", new Object[0]));
        }

        // Clearing noWhere after a valid search keeps an earlier rejected search from blocking
        // later scheme validation.
        this.getPageCache().remove("noWhere");
    }

    @Override
    public boolean filterContainerSchemeValidate(FilterSchemeDto args) {
        // Rejects the scheme when the last search click had no conditions. Otherwise it applies
        // the same per-field value limits as the search click.
        String noWhere = this.getPageCache().get("noWhere");
        if (Objects.equals("1", noWhere)) {
            return false;
        }

        // 设置可以批量查询的字段列表和范围
        Map<String, Integer> fieldMaxCountMap = getFieldMaxCountMap();
        PermFormCommonUtil.checkFilterContainerSchemeQueryItemTooMuch(args, fieldMaxCountMap);

        return super.filterContainerSchemeValidate(args);
    }

    /**
     * Builds a new map on each call. Both the id and number forms of role, user group and
     * dimension object are limited to 100 values.
     */
    private static Map<String, Integer> getFieldMaxCountMap() {
        Map<String, Integer> fieldMaxCountMap = new HashMap<>(8);
        fieldMaxCountMap.put("role.id", 100);
        fieldMaxCountMap.put("role.number", 100);
        fieldMaxCountMap.put("usrgrpid.id", 100);
        fieldMaxCountMap.put("usrgrpid.number", 100);
        fieldMaxCountMap.put("dimid.id", 100);
        fieldMaxCountMap.put("dimid.number", 100);
        return fieldMaxCountMap;
    }

    /**
     * 设置过滤器
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        if (CollectionUtils.isNotEmpty(qFilters)) {
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                // Each call advances the iterator exactly once and may remove the current element.
                // Converted filters are collected in a separate list and added after the loop,
                // because adding to qFilters during iteration would make the iterator throw
                // ConcurrentModificationException.
                fast2Normal(fastQfilter2Qfilter, iterator);
            }
            if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }
            // Search mode is set whenever any filter exists, not only converted fast filters.
            this.getPageCache().put("isSearchMode", "1");
        }

        // 排序
        StringBuilder appendOrderStr = new StringBuilder();
        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        boolean roleAssignUser = this.roleAssignUsrGrp(billFormId);
        // The fixed sort starts with the layout's main object. The role-centred view groups by
        // role, then control type, dimension and user group; the user-group view puts the user
        // group number first.
        if (roleAssignUser) {
            appendOrderStr.append("role.number, dimtype, dimid, usrgrpid.number");
        } else {
            appendOrderStr.append("usrgrpid.number, role.number, dimtype, dimid");
        }
        String orderBy = e.getOrderBy();
        // A sort chosen by the user keeps priority, and the fixed keys become tie-breakers. For
        // example, "createtime desc" becomes "createtime desc,role.number, dimtype, dimid,
        // usrgrpid.number".
        if (StringUtils.isEmpty(orderBy)) {
            e.setOrderBy(appendOrderStr.toString());
        } else {
            e.setOrderBy(orderBy + ',' + appendOrderStr);
        }
    }

    /**
     * 简单过滤转高级过滤
     */
    private static void fast2Normal(List<QFilter> fastQfilter2Qfilter, Iterator<QFilter> iterator) {
        // Consumes one element from the iterator. Null or non-matching filters are left in the
        // list unchanged.
        QFilter filter = iterator.next();
        if (null == filter) {
            return;
        }
        String cp = filter.getCP();
        String property = filter.getProperty();
        // A full-text fast search is recognized by comparison "ftlike" together with property "1".
        // Any other filter is left as is.
        if (!Objects.equals("ftlike", cp) || !Objects.equals("1", property)) { // 如果不是简单过滤
            return;
        }
        Object valueObj = filter.getValue();
        if (null == valueObj) {
            return;
        }
        String value = (String) valueObj;
        // 转高级过滤
        String[] split = value.split("#", 2);
        if (null == split || !Objects.equals(2, split.length)) {
            return;
        }
        if (StringUtils.isEmpty(split[1])) {
            return;
        }
        // Wraps the text for a contains match: "admin" becomes "%admin%".
        String searchContent = String.format("%s%s%s", "%", split[1], "%");
        // The prefix picks the table and column to search. The matching ids replace the fast
        // filter as an id-in filter on role or usrgrpid. If nothing matches, the in-filter gets an
        // empty id set. Unknown prefixes leave the filter in place.
        if (value.startsWith("role.number#")) {
            Set<Object> idSet = SqlUtil.getIdSet("perm_role",
                Lists.newArrayList(new QFilter("number", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("role", "in", idSet));
            iterator.remove();
        } else if (value.startsWith("role.name#")) {
            Set<Object> idSet = SqlUtil.getIdSet("perm_role",
                Lists.newArrayList(new QFilter("name", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("role", "in", idSet));
            iterator.remove();
        } else if (value.startsWith("usrgrpid.number#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_usrgrp", Lists.newArrayList(new QFilter("number", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("usrgrpid", "in", idSet));
            iterator.remove();
        } else if (value.startsWith("usrgrpid.name#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_usrgrp", Lists.newArrayList(new QFilter("name", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("usrgrpid", "in", idSet));
            iterator.remove();
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider receives this plugin's page cache and view, so the cache keys written here
        // are available to it.
        args.setListDataProvider(new UsrGrpRoleMulTypeListProvider(this.getPageCache(), this.getView()));
    }

    /**
     * 拦截删除操作
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey){
            // Deleting with no selected rows is cancelled with a tip before any operation starts.
            case "tbldel":
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                        "PermUserRoleMulTypeListPlugin_4", "bos-permission-formplugin", new Object[0]));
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
        // Only delete operations get these variables. They are passed on through the operation
        // option.
        if (source instanceof Delete) {
            OperateOption option = ((FormOperate) e.getSource()).getOption();
            // Log variables are added only when permission logging is on. The business type names
            // the role-centred or user-group layout, and the form number is the current bill form
            // id.
            if (PermCommonUtil.isEnablePermLog()) {
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                option.setVariableValue("permlog_interfacemethod", "UsrGrpRoleMulTypeListPlugin.beforeDoOperation");
                ListView view = (ListView) this.getView();
                String billFormId = view.getBillFormId();
                boolean roleAssignUsrGrp = this.roleAssignUsrGrp(billFormId);
                String permlog_busitype =
                    roleAssignUsrGrp ? "common_role_assignusrgrplist_del" : "usrgrp_assigncomrolelist_del";
                option.setVariableValue("permlog_busitype", permlog_busitype);
                option.setVariableValue("permlog_formnum", billFormId);
            }

            // Maps each selected primary key, as a string, to its row key. If a key appears twice,
            // the later row wins.
            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
            BillList billlistap = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                permPkRowNumMap.put(String.valueOf(selectedRow.getPrimaryKeyValue()), selectedRow.getRowKey());
            }
            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));

            long currUserId = RequestContext.get().getCurrUserId();

            Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
            option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));

            // 使用 PermBuilder 构建请求参数
            GetUsrGrpRoleDimReq req = PermBuilder.of(GetUsrGrpRoleDimReq::new).with(GetUsrGrpRoleDimReq::setMainIdSet,
                permPkRowNumMap.keySet()).build();
            Set<String> dimTypeSet = UsrGrpRoleService.getDimTypeSet(req);
            Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap =
                PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet, currUserId);
            option.setVariableValue("dimHasPermDimResultMap", SerializationUtils.toJsonString(dimHasPermDimResultMap));
        }
    }

    /**
     * Any form id other than perm_usrgrprole_layout, including null, counts as the role-centred
     * layout.
     */
    private boolean roleAssignUsrGrp(String billFormId) {
        if (Objects.equals("perm_usrgrprole_layout", billFormId)) {
            return false;
        }
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // The default hyperlink action is cancelled before any check, so early returns and
            // caught exceptions leave the click with no effect.
            args.setCancel(true);
            ListView listView = (ListView) this.getView();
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
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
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

            // Loads only the role id, role number and user group id of the clicked row, through
            // the cache.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue,
                "perm_usrgrprole", "role_id, role.number, usrgrpid_id");
            if (null == dyn) {
                return;
            }

            // On the role-centred layout, only the role_number column opens a page. On the
            // user-group layout, any hyperlink column opens the group's role assignment.
            switch(billFormId){
                case "perm_roleusrgrp_layout":
                    if (Objects.equals("role_number", fieldName)) {
                        // 通用角色分配用户组
                        String roleId = dyn.getString("role_id");
                        String roleNumber = dyn.getString("role.number");
                        this.showRoleAssignUsrGrpPage(args, roleId, roleNumber);
                    }
                    break;
                case "perm_usrgrprole_layout":
                    // 用户组分配通用角色
                    String usrGrpId = dyn.getString("usrgrpid_id");
                    this.showUsrGrpAssignRolePage(args, usrGrpId);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions, including a failed id parse in showUsrGrpAssignRolePage, are logged and
            // not shown to the user.
            logger.warn("UsrGrpRoleMulTypeListPlugin.billListHyperLinkClick error. ", e);
        }
    }

    private void showUsrGrpAssignRolePage(HyperLinkClickArgs args, String usrGrpId) {
        // Long.valueOf throws on an empty or non-numeric id. The caller catches and logs it.
        Long usrGrpIdL = Long.valueOf(usrGrpId);

        String formId = "perm_usrgrpassignrole_mul";
        String pageId = this.getView().getParentView().getPageId();
        // The page id joins the parent page id, the form id and the group id, for example
        // "p1|perm_usrgrpassignrole_mul|123", so each group gets one tab per parent page. An open
        // tab is brought forward instead of opening a new one.
        String newPageId = pageId + "|" + formId + "|" + usrGrpIdL;
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {// 跳转已打开的页面
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setPageId(newPageId);
        fsp.setCaption(ResManager.loadKDString("分配通用角色", "UserGroupListNewPlugin_10", "bos-permission-formplugin", new Object[0]));
        Map<String, Object> params = new HashMap<>();
        // 用户组 id
        params.put("usrgrpid", usrGrpIdL);

        // 支持 单据状态 status
        // 先加锁，再决定状态是什么
        Map<Long, UsrGrpUser> usrGrpInfoMap = UserGroupHelper.getUsrGrpInfoMapByIds(Sets.newHashSet(usrGrpIdL));
        // The group number used for the lock comes from the group info. If the group isn't found,
        // an empty string is used.
        UsrGrpUser usrGrpUser = null != usrGrpInfoMap && !usrGrpInfoMap.isEmpty() ? usrGrpInfoMap.get(usrGrpIdL) : null;
        String opKey = "assignrole";
        // Locks the user group for the assignrole operation. If the lock is acquired the page
        // opens in edit mode; otherwise it shows the mutex message and opens read-only.
        boolean require = PermCommonUtil.requireOneMutex(usrGrpId, null == usrGrpUser ? "" : usrGrpUser.getUsrGrpNumber(), opKey,
            "bos_usrgrp", opKey, true, "default");
        if (require) {// true表示获取到了锁
            fsp.setStatus(OperationStatus.EDIT);
        } else {
            this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
            fsp.setStatus(OperationStatus.VIEW);
        }

        fsp.setCustomParams(params);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(formId);

        this.getView().showForm(fsp);
    }

    private void showRoleAssignUsrGrpPage(HyperLinkClickArgs args, String roleId, String roleNumber) {
        FormShowParameter fsp = new FormShowParameter();
        // A caption is set only in single-org mode. Otherwise the form's own caption is used.
        if (PermCommonUtil.isSingleOrg()) {
            String singleOrgCaption = ResManager.loadKDString("分配用户组", "RoleListPlugin_2", "bos-permission-formplugin", new Object[0]);
            fsp.setCaption(singleOrgCaption);
        }
        // The page id is built as roleId-assignDimUsrGrp-parentPageId, so one tab per role per
        // parent page can be found again below.
        String newPageId = roleId + "-" + "assignDimUsrGrp" + "-" + this.getView().getParentView().getPageId();
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {// 跳转已打开的页面
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }

        fsp.setPageId(newPageId);
        IFormView fv = this.getView().getView(newPageId);
        // The role lock is requested only when getView finds no view for this page id. Otherwise
        // the status is left unset.
        if (fv == null) {// 没有同页面
            // 申请单据级别的锁
            String operKey = "donothing_roleassignorgusrgrp";
            boolean require = PermCommonUtil.requireOneMutex(roleId, roleNumber, operKey, "perm_role", operKey, true, "default");
            if (!require) {// 申请不到锁
                this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }

        Map<String, Object> params = new HashMap<>();
        // The new page inherits this list's custom parameters. The dimension falls back to bos_org
        // only when FormShowParam_dimension is absent or empty.
        Map<String, Object> customParamsFromFsp = null == this.getView().getFormShowParameter().getCustomParams() ? new HashMap<>(0)
            : this.getView().getFormShowParameter().getCustomParams();
        params.putAll(customParamsFromFsp);
        // 获取之前的维度
        String dimType = (String) customParamsFromFsp.get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(dimType)) {
            params.put("FormShowParam_dimension", dimType);
        } else {
            params.put("FormShowParam_dimension", "bos_org");
        }
        params.put("roleId", roleId);
        params.put("FromList", "true");
        fsp.setCustomParams(params);
        fsp.setFormId("perm_roleassignusrgrp_mul");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 设置回调
        CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
        fsp.setCloseCallBack(callBack);
        this.getView().showForm(fsp);
    }
}
