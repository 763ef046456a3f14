/*
 * Drives the list of user–business-role assignment records in two views:
 * "perm_userbusirole_layout", where users are assigned roles, and every other form id, which is
 * treated as roles being assigned to users. The filter panel restricts its user and role pickers
 * and rejects empty or oversized searches. setFilter rewrites quick-search "field#text" conditions
 * into id IN filters and adds a default sort. setFilter sets the page-cache flag "isSearchMode",
 * filterContainerSearchClick clears it, and the same page cache is handed to
 * UserBusiRoleListProvider. Delete operations receive log settings, selected-row keys and the
 * current admin's user scope through operation variables. Hyperlinks open the assignment page for
 * the clicked role or user and take a mutex lock first.
 */
package kd.bos.permission.formplugin.plugin.userbusirole;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.UserBusiRoleListProvider;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 用户分配业务角色/业务角色分配用户 功能列表插件
 */
public class UserBusiRoleListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Used only by billListHyperLinkClick, which logs unexpected failures as a warning instead of
     * letting them reach the user.
     */
    private static final Log logger = LogFactory.getLog(UserBusiRoleListPlugin.class);

    /*
    * 禁用列表的聊天功能
    */
    public void chat(ChatEvent e) { 
        e.setCancel(true);
    }

    /**
     * 重写父类beforeCreateListColumns，根据是否启用生效及失效时间隐藏或显示对应列
     *
     * @param args ---
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        super.beforeCreateListColumns(args);

        // 是否启用生效及失效时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        // The third argument is the negation of the switch, so starttime and endtime are passed
        // with true exactly when validity times are disabled.
        Set<String> hideOrShowColumnSet = ListUtil.newHashSet(new String[]{"starttime", "endtime"});
        PermCommonUtil.listAndF7HideOrShowColumn(args, hideOrShowColumnSet, !enableValidateTime);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast requires the control keyed "filtercontainerap" to be a FilterContainer;
        // registering this plugin on it routes the filter panel's picker events to beforeF7Select.
        FilterContainer filterContainer = (FilterContainer) getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //设置打开简单页面的默认搜索条件
        PermFormCommonUtil.linkQuerySetCommonFilterDefaultV(getView(), args, (iFormView, fieldName) -> this.checkSetDefaultValues(iFormView, fieldName));

        // The default-value callback is applied to args before the base handler processes them.
        super.filterContainerInit(args);
    }

    /**
     * Chooses which filter field gets a default value: only "bizrole.number" in role-assigns-user
     * views and only "user.number" in "perm_userbusirole_layout". For example, "user.number" in a
     * role-assigns-user view returns false.
     */
    private boolean checkSetDefaultValues(IFormView view, String fieldName) {
        ListView listView = (ListView) view;
        String billFormId = listView.getBillFormId();
        boolean busiRoleAssignUser = this.busiRoleAssignUser(billFormId);
        if (busiRoleAssignUser && Objects.equals("bizrole.number", fieldName)) {
            return true;
        } else if (!busiRoleAssignUser && Objects.equals("user.number", fieldName)) {
            return true;
        }
        return false;

    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "user.id":
                //用户字段
                boolean enableJustShowAdminCharged_u = PermCommonUtil.isEnableJustShowAdminCharged();
                // userField "id" names the field the returned filter is built on; a null result
                // means no restriction is added to the picker.
                Map<String, Object> userParamMap = new HashMap<>(8);
                userParamMap.put("userField", "id");
                userParamMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged_u);
                // 可分配用户
                QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(userParamMap);
                if (null != userFilter) {
                    event.getQfilters().add(userFilter);
                }

                break;
            case "bizrole.id":
                // 业务角色
                Map<String, Object> busiRoleParamMap = new HashMap<>(8);

                // Only the exact string "true" turns this on; an absent parameter or any other
                // value gives false.
                boolean showForSpecial = "true".equals(this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"));
                busiRoleParamMap.put("showForSpecial", showForSpecial);
                busiRoleParamMap.put("busiRoleIdField", "id");
                // As with the user branch, a null filter leaves the role picker unrestricted.
                QFilter busiRoleFilter = PermFilterUtil.getBusiRoleQfilter(busiRoleParamMap);
                if (null != busiRoleFilter) {
                    event.getQfilters().add(busiRoleFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // Values come from the common filter fields; either one is null when that field has no
        // condition.
        QFilter bizRoleIdFilter = args.getQFilter("bizrole.id");
        QFilter userIdFilter = args.getQFilter("user.id");

        List<QFilter> fastQFilters = args.getFastQFilters();

        List<QFilter> qFilters = null == args.getFilterParameter() ? new ArrayList<>(0) : args.getFilterParameter().getQFilters();

        // The search-mode flag is cleared whenever neither role, user nor fast filters are given,
        // even if filter-scheme conditions exist. The exception below needs those scheme
        // conditions to be empty as well, so a search with only a scheme condition clears the flag
        // and still runs.
        if (null == bizRoleIdFilter && null == userIdFilter && CollectionUtils.isEmpty(fastQFilters)) {
            this.getPageCache().remove("isSearchMode");
        }

        if (null == bizRoleIdFilter && null == userIdFilter && CollectionUtils.isEmpty(fastQFilters) && CollectionUtils.isEmpty(qFilters)) {
            throw new KDBizException(ResManager.loadKDString("业务角色、用户不能同时为空，请至少输入一项。", "UserBusiRoleListPlugin_0", "bos-permission-formplugin"));
        }

        // Only list values are counted; a single non-list value always passes. A list of 101 role
        // ids throws, while a list of exactly 100 is accepted.
        if (null != bizRoleIdFilter && null != bizRoleIdFilter.getValue() && bizRoleIdFilter.getValue() instanceof List<?>) {
            List<Object> valueList = (List<Object>) bizRoleIdFilter.getValue();
            if (CollectionUtils.isNotEmpty(valueList) && valueList.size() > 100) {
                throw new KDBizException(ResManager.loadKDString("业务角色不能超过100个。", "UserBusiRoleListPlugin_1", "bos-permission-formplugin"));
            }
        }

        // Same 100-entry limit for the user field, applied independently, so 100 roles plus 100
        // users together are still accepted.
        if (null != userIdFilter && null != userIdFilter.getValue() && userIdFilter.getValue() instanceof List<?>) {
            List<Object> valueList = (List<Object>) userIdFilter.getValue();
            if (CollectionUtils.isNotEmpty(valueList) && valueList.size() > 100) {
                throw new KDBizException(ResManager.loadKDString("“用户”不能超过100个。", "PermUserRoleMulTypeListPlugin_2", "bos-permission-formplugin"));
            }

        }


    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        // The loop never calls next itself; each fast2Normal call consumes exactly one element.
        // Converted filters are collected in a separate list and added only after iteration ends,
        // because adding to the list during iteration would break the iterator.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            // 快速查找条件 使用#
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);

            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                fast2Normal(fastQfilter2Qfilter, iterator);
            }

            if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }

            // The flag is set whenever any filter exists, whether or not a quick-search condition
            // was converted.
            this.getPageCache().put("isSearchMode", "1");

        }

        StringBuilder appendOrderStr = new StringBuilder();

        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        boolean busiRoleAssignUser = this.busiRoleAssignUser(billFormId);

        // The view's own dimension sorts first: role views order by role number and then user
        // number, user views the other way round.
        if (busiRoleAssignUser) {
            // 业务角色 分配用户
            appendOrderStr.append("bizrole.number, user.number");
        } else {
            // 用户-分配业务角色
            appendOrderStr.append("user.number, bizrole.number");
        }

        // 在已有排序条件后追加默认排序
        String orderBy = e.getOrderBy();
        // A sort the user chose stays first and the default becomes a tiebreaker. For example,
        // "createtime desc" becomes "createtime desc,bizrole.number, user.number" in a role view.
        if (StringUtils.isEmpty(orderBy)) {
            e.setOrderBy(appendOrderStr.toString());
        } else {
            e.setOrderBy(orderBy + ',' + appendOrderStr);
        }

    }

    /**
     * Converts one quick-search condition, meaning cp "ftlike" on property "1" with a value of the
     * form "field#text", into an id filter. Filters that are null, of any other kind, or that use
     * an unrecognised field prefix are left in the list unchanged.
     */
    private static void fast2Normal(List<QFilter> fastQfilter2Qfilter, Iterator<QFilter> iterator) {
        QFilter filter = iterator.next();

        if (null == filter) {
            return;
        }

        String cp = filter.getCP();
        String property = filter.getProperty();
        if (Objects.equals("ftlike", cp) && Objects.equals("1", property)) {
            Object valueObj = filter.getValue();
            if (null == valueObj) {
                return;
            }

            String value = (String) valueObj;
            // The limit of 2 keeps later '#' characters in the search text, so "user.name#ab#c"
            // splits into "user.name" and "ab#c". A value without '#' gives one part and is
            // skipped.
            String[] split = value.split("#", 2);
            if (null == split || !Objects.equals(2, split.length)) {
                return;
            }

            if (StringUtils.isEmpty(split[1])) {
                return;
            }

            // Wraps the text for a substring match; "ab" becomes "%ab%".
            String searchContent = String.format("%s%s%s", "%", split[1], "%");
            //perm_busirole:num + name
            if (value.startsWith("bizrole.number#")) {
                // Resolves matching perm_busirole ids by number, replaces the text condition with
                // "bizrole in ids" and removes the original ftlike filter through the iterator. If
                // nothing matches, the IN set is empty.
                Set<Object> idSet = SqlUtil.getIdSet("perm_busirole", Lists.newArrayList(new QFilter("number", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("bizrole", "in", idSet));
                iterator.remove();
            } else if (value.startsWith("bizrole.name#")) {
                Set<Object> idSet = SqlUtil.getIdSet("perm_busirole", Lists.newArrayList(new QFilter("name", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("bizrole", "in", idSet));
                iterator.remove();
            }
            //user
            else if (value.startsWith("user.number#")) {
                // User conditions resolve ids from bos_user the same way and filter on the "user"
                // field.
                Set<Object> idSet = SqlUtil.getIdSet("bos_user", Lists.newArrayList(new QFilter("number", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
                iterator.remove();

            } else if (value.startsWith("user.name#")) {
                Set<Object> idSet = SqlUtil.getIdSet("bos_user", Lists.newArrayList(new QFilter("name", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
                iterator.remove();
            }
        }
    }

    /**
     * 重写父类beforeCreateListDataProvider方法，创建列表取数插件
     *
     * @param args ---
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider shares this plugin's page cache, so it sees the "isSearchMode" flag that
        // setFilter and filterContainerSearchClick maintain.
        args.setListDataProvider(new UserBusiRoleListProvider(this.getPageCache(), getView()));
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tbldel":
                //删除
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();

                // With no selected rows the click is cancelled and only a tip is shown, so the
                // delete operation never starts.
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "PermUserRoleMulTypeListPlugin_4", "bos-permission-formplugin"));
                    evt.setCancel(true);
                    return;
                }

                // The role-assigns-user wording is the default; only "perm_userbusirole_layout"
                // switches to the user-assigns-role text.
                String confirmTips = ResManager.loadKDString("业务角色分配用户记录删除后，所选用户的对应权限也同步删除，确认删除？", "UserBusiRoleListPlugin_5", "bos-permission-formplugin");
                AbstractListView abstractListView = (AbstractListView) this.getView();
                String billFormId = abstractListView.getBillFormId();
                if (Objects.equals("perm_userbusirole_layout", billFormId)) {
                    confirmTips = ResManager.loadKDString("用户分配业务角色记录删除后，所选用户的对应权限也同步删除，确认删除？", "UserBusiRoleListPlugin_6", "bos-permission-formplugin");
                }
                // The click is not cancelled, so deletion continues through the list's
                // confirmation using this message.
                abstractListView.setConfirmDeleteMsg(confirmTips);

                break;
            default:
                break;
        }
    }

    /**
     * 操作之前事件
     **/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();

        if (source instanceof Delete) {
            OperateOption option = ((FormOperate) e.getSource()).getOption();

            // 是否启用了日志（启用时，设置日志相关参数）
            if (PermCommonUtil.isEnablePermLog()) {
                // 操作类型
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                // Variables set on the operation option carry string values to the delete
                // operation; these log settings are added only when permission logging is enabled.
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                option.setVariableValue("permlog_interfacemethod", "UserBusiRoleListPlugin.beforeDoOperation");

                // 业务类型：业务角色分配用户列表删除 或 用户分配业务角色列表删除
                ListView view = (ListView) this.getView();
                String billFormId = view.getBillFormId();

                boolean busiRoleAssignUser = this.busiRoleAssignUser(billFormId);
                // Picks the log business type from the same view test used elsewhere in this list.
                String permlog_busitype = busiRoleAssignUser ? "busi_role_assignuserlist_del" : "user_assignbusirolelist_del";
                option.setVariableValue("permlog_busitype", permlog_busitype);
                // 表单编码
                option.setVariableValue("permlog_formnum", billFormId);
            }

            // 保存主键=>rowId
            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
            // Maps each selected record's primary key, as a string, to its row key and passes the
            // map as JSON, so the operation can relate records back to list rows. This step runs
            // whether or not logging is on.
            BillList billlistap = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

            for (ListSelectedRow selectedRow : selectedRows) {
                permPkRowNumMap.put(String.valueOf(selectedRow.getPrimaryKeyValue()), selectedRow.getRowKey());
            }
            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));

            // 删除时，当前用户是否可管理全部用户，及可分配用户列表
            long currUserId = RequestContext.get().getCurrUserId();
            // Reads the current user's admin scope at delete time. isAllUser is sent as "1" or
            // "0", and the id list is sent as a fastjson string.
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            boolean allUser = adminChargeUser.isAllUser();
            List<Long> userIDs = adminChargeUser.getUserIDs();

            // 放到操作参数里面
            option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
            option.setVariableValue("adminChargeUser_userIDs", JSON.toJSONString(userIDs));
        }
    }

    private static AbstractPermissionServiceImpl getPermissionService() {
        // The cast is needed because getAdminChargeUser is called on
        // AbstractPermissionServiceImpl.
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }

    /**
     * Only "perm_userbusirole_layout" means users assign roles; every other id, including null, is
     * treated as roles assigning users.
     */
    private boolean busiRoleAssignUser(String billFormId) {
        // 用户-分配业务角色
        if (Objects.equals("perm_userbusirole_layout", billFormId)) {
            return false;
        }
        // 业务角色-分配用户
        return true;
    }

    /**
     * 重写父类billListHyperLinkClick方法，实现点击业务角色、用户字段跳转功能
     *
     * @param args 参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // Cancelled before any checks, so the default link navigation is suppressed even when
            // a later check returns early or throws.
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
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) hyperLinkClickEvent;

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
            // Loads the clicked assignment record from cache with only the role and user id and
            // number fields, keyed by the list row's primary key.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "perm_userbizrole", "bizrole_id, bizrole.number, user_id, user.number");
            if (null == dyn) {
                return;
            }

            switch (billFormId) {
                // In the role view only the "bizrole_number" column opens a page; in the user view
                // a click on any link field opens that row's user page.
                case "perm_busiroleuser_layout":
                    if (Objects.equals("bizrole_number", fieldName)) {
                        String bizRoleId = dyn.getString("bizrole_id");
                        String bizRoleNumber = dyn.getString("bizrole.number");
                        this.showBusiRoleAssignUserOrUsrGrpPage(args, bizRoleId, bizRoleNumber, billFormId);
                    }
                    break;

                case "perm_userbusirole_layout":
                    String userId = dyn.getString("user_id");
                    String userNum = dyn.getString("user.number");
                    this.showUserAssignBusiRolePage(args, userId, userNum);
                    break;
                default:
                    break;
            }
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            // Other failures from the page-opening helpers are logged rather than shown, for
            // example a non-numeric user id rejected by Long.valueOf.
            logger.warn("UserBusiRoleListPlugin.billListHyperLinkClick error. ", e);
        }
    }

    /**
     * 用户分配业务角色
     *
     * @param args         超链接点击参数
     * @param userId       用户id
     * @param paramUserNum 用户编号
     */
    private void showUserAssignBusiRolePage(HyperLinkClickArgs args, String userId, String paramUserNum) {
        Map<String, Object> params = new HashMap<>();
        //将个人分配角色表单传进来得参数 再次传出去
        Map<String, Object> customParamsFromFsp = null == this.getView().getFormShowParameter().getCustomParams() ? new HashMap<>(0) : this.getView().getFormShowParameter().getCustomParams();
        params.putAll(customParamsFromFsp);
        if (null == customParamsFromFsp.get("FormShowParam_dimension")) {
            params.put("FormShowParam_dimension", "DIM_ORG");
        }

        params.put("paramUserId", userId);
        params.put("paramUserNum", paramUserNum);

        // Long.valueOf throws on a null or non-numeric id; the caller's catch logs that failure.
        Long userIdl = Long.valueOf(userId);
        PermCommonUtil.checkUserEnable(userIdl, ResManager.loadKDString(
                "该用户使用状态已被禁用，不可操作。",
                "UserGroupTreeListPlugin_46",
                "bos-permission-formplugin"));
        PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString(
                "“机器人用户”不可通过“业务角色”进行授权。",
                "UserGroupTreeListPlugin_6",
                "bos-permission-formplugin"));
        Long adminId = RequestContext.get().getCurrUserId();
        // Compares the current user's id as a string with the target id, so an administrator
        // cannot open the assignment page for themselves.
        if (adminId.toString().equals(params.get("paramUserId"))) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "不允许给自己授权。",
                    "UserGroupTreeListPlugin_5",
                    "bos-permission-formplugin"));
            return;
        }
        String formId = "perm_user_assignbizrole";
        FormShowParameter fsp = new FormShowParameter();

        IFormView parentView = getView().getParentView();
        String pageId = null == parentView ? "" : parentView.getPageId();
        // Builds one tab per user under the parent page; parent "P1" and user 1001 give
        // "P1|perm_user_assignbizrole|1001", and with no parent the id starts with "|".
        String newPageId = pageId + '|' + formId + '|' + userId;
        fsp.setPageId(newPageId);

        //如果有这个表单了重新展示
        IFormView iformView = getView().getViewNoPlugin(newPageId);
        // If that tab already exists it is brought forward instead of opening a second copy.
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }

        final IFormView fv = getView().getView(newPageId);
        // Locks the user record for "assignbizrole". If the lock is not obtained, a message is
        // shown and the page opens in view mode instead of edit mode.
        if (fv == null) {
            String opKey = "assignbizrole";

            // 添加互斥
            boolean require = PermCommonUtil.requireOneMutex(userId, paramUserNum, opKey,
                    "bos_usergroup_user", opKey, true, "default");

            if (!require) {
                this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }

        // The form override is applied after the page id is built, so the page id always contains
        // "perm_user_assignbizrole" even when a different form opens.
        String assignPermFormName = (String) customParamsFromFsp.get("formShowParam_formName_assignBizRole");
        if (StringUtils.isNotEmpty(assignPermFormName)) {
            formId = assignPermFormName;
        }

        fsp.setCustomParams(params);
        fsp.setFormId(formId);
        // Opens the page as a new main tab with the collected parameters.
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().showForm(fsp);
    }

    /**
     * 业务角色分配用户/用户组页面跳转
     *
     * @param args          超链接点击参数
     * @param bizRoleId     业务角色 主键id
     * @param bizRoleNumber 业务角色 number
     * @param billFormId    列表表单编码
     */
    private void showBusiRoleAssignUserOrUsrGrpPage(HyperLinkClickArgs args, String bizRoleId, String bizRoleNumber, String billFormId) {
        // The only caller passes "perm_busiroleuser_layout", so from the hyperlink path this
        // always selects "perm_bizroleassignuser".
        String formId = Objects.equals("perm_busiroleuser_layout", billFormId)
                ? "perm_bizroleassignuser" : "perm_bizroleassignusrgrp";

        // 业务角色要使用每个角色独立的标签页
        String newPageId = bizRoleId + '-' + formId + '-' + this.getView().getParentView().getPageId();

        //如果有这个表单了重新展示
        IFormView iformView = getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setPageId(newPageId);

        final IFormView fv = getView().getView(newPageId);
        if (fv == null) {
            String opkey;
            if (formId.equals("perm_bizroleassignuser")) {
                opkey = "donothing_bizroleassignuser";
            } else {
                opkey = "donothing_bizroleassignusrgrp";
            }

            // Locks the role record with a "donothing_" operation key. If the lock is not
            // obtained, the page opens read-only after a message.
            boolean require = PermCommonUtil.requireOneMutex(bizRoleId, bizRoleNumber, opkey, "perm_busirole", opkey, true, "default");
            if (!require) {
                this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }

        fsp.setFormId(formId);

        // 分配用户组 页面指定页面标题
        if ("perm_bizroleassignusrgrp".equals(formId)) {
            fsp.setCaption(ResManager.loadKDString("分配用户组", "BusiRoleListPlugin_2", "bos-permission-formplugin"));
        }

        // Inherited parameters are copied first so that "id", as a Long role id, and "FromList"
        // override any values of the same name.
        fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        fsp.getCustomParams().put("id", Long.valueOf(bizRoleId));
        fsp.getCustomParams().put("FromList", "true");

        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

}
