/*
 * Builds the user list shown beside a user group tree, narrowing the base query by the focused
 * tree node and, when the page cache flag need_check_admin is "1", by the users the current
 * administrator is in charge of. getData first refuses the root node outside search mode when
 * there are too many enabled users. It then copies the existing filters and collects user id sets
 * from getNodeClickUserIdSet and getAdminChargeUserMap. The sets are intersected and the result is
 * added as an id filter before the base query runs. Every early exit clears the query result and
 * returns an empty collection of the user entity.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

@Deprecated
public class UserDataProvider extends ListDataProvider {

    /**
     * The tree node id that stands for the root of the user group tree, as opposed to a single
     * group.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final String NEED_CHECK_ADMIN = "need_check_admin";

    private static final String FOCUS_NODE_ID = "focusNodeId";

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private IPageCache pageCache;
    private IFormView view;
    private IDataModel dataModel;
    private TreeView userGroupTree;

    public UserDataProvider() {

    }

    public UserDataProvider(IPageCache pageCache, IFormView view, IDataModel dataModel,
        TreeView userGroupTree) {
        this.pageCache = pageCache;
        this.view = view;
        this.dataModel = dataModel;
        this.userGroupTree = userGroupTree;
    }

    /**
     * Strictly greater than CONST_100000; a count equal to the constant is still allowed.
     */
    private boolean isUserCountTooMuch(Long allEnableUserIdSetCount) {
        return PermHelperConst.CONST_100000 < allEnableUserIdSetCount;
    }

    private boolean isRootNode() {
        String curFocusNodeID = getCurFocusNodeID(pageCache);
        // A null or empty focus id is never the root node.
        if (StringUtils.isNotEmpty(curFocusNodeID) && ID_ROOTNODE.equals(curFocusNodeID)) {
            return true;
        }
        return false;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        final String USER_ENTITY = "bos_usergroup_user";// 用户
        MainEntityType type = EntityMetadataCache.getDataEntityType(USER_ENTITY);
        boolean isRootNode = isRootNode();
        String isSearchMode = pageCache.get("isSearchMode");
        // The enabled-user count is only checked for the root node outside search mode, since that
        // is the case where no group narrows the list.
        if (isRootNode) {
            Long allEnableUserIdSetCount = UserHelper.getUserCount("1", null);
            if (!Objects.equals("1", isSearchMode)) {
                if (isUserCountTooMuch(allEnableUserIdSetCount)) {
                    // Clearing the count and collection on the query result keeps the list from
                    // showing leftovers of an earlier load.
                    getQueryResult().setDataCount(0);
                    getQueryResult().setCollection(null);
                    view.showTipNotification(ResManager.loadKDString("用户量过大，请点击左侧用户分组查看，或右上角搜索用户。",
                        "UserDataProvider_0", SYSTEM_TYPE, new Object[] {}), 5000);
                    return new DynamicObjectCollection(type, null);
                }
            }
        }
        // Defaults to enabled users only. An existing enable filter replaces it: a String value
        // becomes a one-element set, and a Set value is used as is.
        Set<String> enableVSet = Sets.newHashSet("1");
        QueryBuilder qb = getQueryBuilder();
        QFilter[] qFilters = qb.getFilters();
        List<QFilter> filterList = new ArrayList(qFilters.length);
        if (null != qFilters && qFilters.length > 0) {
            for (QFilter qf : qFilters) {
                if (null != qf) {
                    String property = qf.getProperty();
                    Object value = qf.getValue();
                    if (Objects.equals("enable", property)) {
                        if (value instanceof String) {
                            enableVSet = Sets.newHashSet(String.valueOf(value));
                        } else if (value instanceof Set) {
                            enableVSet = (Set<String>) value;
                        }
                    }
                    // Every non-null filter is kept as it is, including the enable filter, and
                    // null entries are dropped.
                    filterList.add(qf);
                }
            }
        }

        // 获取从全局用户分组树中点击对应的用户分组下的用户id集合
        String curFocusNodeID = getCurFocusNodeID(pageCache);
        Set<Long> nodeClickUserIdSet = null;
        // In search mode the tree selection is ignored, so nodeClickUserIdSet stays null and does
        // not restrict the list.
        if (!Objects.equals("1", isSearchMode)) {
            nodeClickUserIdSet = getNodeClickUserIdSet(curFocusNodeID, enableVSet);
        }
        Set<Long> filterUserIdSet = null;
        // null means the node puts no limit on the list; an empty set means the node has no users,
        // so nothing is shown.
        if (null != nodeClickUserIdSet) {
            if (nodeClickUserIdSet.isEmpty()) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(type, null);
            }
            filterUserIdSet = nodeClickUserIdSet;
        }

        // 校验管理员管辖用户的id集合内， 从用户筛选器界面进入时，设置了标记才进行管辖用户判断
        String needCheckAdmin = pageCache.get(NEED_CHECK_ADMIN);
        // The admin scope is only checked when the flag is "1".
        if ("1".equals(needCheckAdmin)) {
            Map<String, Object> adminChargeUserMap = getAdminChargeUserMap();
            boolean canQueryUser = (Boolean) adminChargeUserMap.get("canQueryUser");
            boolean allUser = (Boolean) adminChargeUserMap.get("allUser");
            Set<Long> adminChargeUserIdSet = (Set<Long>) adminChargeUserMap.get("adminChargeUserIdSet");

            // Three outcomes follow. If the admin may not query users, nothing is shown. If there
            // is a non-empty set of users in charge, it becomes the filter or is intersected with
            // the node set. Otherwise, the list is left unrestricted only when allUser is true.
            if (!canQueryUser) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(type, null);
            } else if (null != adminChargeUserIdSet && !adminChargeUserIdSet.isEmpty()) {
                if (null == filterUserIdSet) {
                    // 上述没有点击左侧用户分群的情况下， 则查询管辖范围内的用户
                    filterUserIdSet = adminChargeUserIdSet;
                } else {
                    // 如果在左侧用户分组点击了对应的用户分群，则需要跟管辖范围内的用户进行交集

                    filterUserIdSet = Sets.intersection(filterUserIdSet, adminChargeUserIdSet);
                    if (null == filterUserIdSet || filterUserIdSet.isEmpty()) {
                        getQueryResult().setDataCount(0);
                        getQueryResult().setCollection(null);
                        return new DynamicObjectCollection(type, null);
                    }
                }
            } else if (!allUser) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(type, null);
            }
        }

        if (null != filterUserIdSet && !filterUserIdSet.isEmpty()) {
            // A set of more than 300000 ids is refused with the same tip as the root-node check,
            // rather than being put into an in filter.
            if (filterUserIdSet.size() > 300000) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                view.showTipNotification(ResManager.loadKDString("用户量过大，请点击左侧用户分组查看，或右上角搜索用户。",
                    "UserDataProvider_0", SYSTEM_TYPE, new Object[] {}), 5000);
                return new DynamicObjectCollection(type, null);
            }
            filterList.add(new QFilter("id", "in", filterUserIdSet));
        }
        // The collected list replaces the builder's filters, so the id restriction applies
        // together with every filter that was there before.
        super.setQFilters(filterList);
        return super.getData(start, limit);
    }

    private String getCurFocusNodeID(IPageCache pageCache) {
        // The id stored in the page cache wins; the tree's own focus state is read only when the
        // cache holds none and a tree was supplied.
        String curFocusNodeID = pageCache.get(FOCUS_NODE_ID);
        if (StringUtils.isEmpty(curFocusNodeID) && userGroupTree != null) {
            curFocusNodeID = userGroupTree.getTreeState().getFocusNodeId();
        }
        return curFocusNodeID;
    }

    // 根据从用户分组树状图中点击的节点获取对应用户分组下的用户id集合
    private Set<Long> getNodeClickUserIdSet(String focusNodeId, Set<String> enableVSet) {

        if (StringUtils.isNotEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)) {
            // Only the part before the first "-" is kept and parsed as the group id, e.g.
            // "12345-x" gives 12345. A prefix that is not a number makes Long.valueOf throw.
            focusNodeId = focusNodeId.split("-")[0];// 防止出现 - 必须提取出用户分组id

            Set<Long> userIds = null;
            // With sub-levels included, all users of the group are loaded and enableVSet is not
            // applied; otherwise only direct members matching the enable values are loaded.
            if (isIncludeNextLevel()) {
                userIds = UserGroupService.getAllUsersIdByUsrGrpId(Long.valueOf(focusNodeId));
            } else {
                userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(focusNodeId), enableVSet);
            }
            return userIds;
        } else if (StringUtils.isNotEmpty(focusNodeId) && ID_ROOTNODE.equals(focusNodeId)) {
            // 如果搜索根节点
            Long usrGrpStd = Long.valueOf((String) dataModel.getValue("usrgrpstd"));
            // The unclassified standard returns null, which leaves the list unrestricted by the
            // tree.
            if (PermHelperConst.NOTCLASSIFY_STDID.equals(usrGrpStd)) {//未分类的用户分组标志
                return null;
            }
            // 获取用户分组标准id下的所有用户
            return UserGroupService.getAllUsersIdByUsrGrpStdId(usrGrpStd);
        }
        // A null or empty focus id also yields null, meaning no tree restriction.
        return null;
    }

    private Map<String, Object> getAdminChargeUserMap() {
        // 是否可以查询用户 默认是
        Map<String, Object> map = new HashMap(2);
        // The defaults give full access: queries are allowed, there is no id set, and all users
        // are covered. A super administrator keeps these defaults unchanged.
        map.put("canQueryUser", true);
        map.put("adminChargeUserIdSet", null);
        map.put("allUser", true);
        Long userId = RequestContext.get().getCurrUserId();
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        // 超级管理员无需校验管辖用户范围
        if (isSuperAdmin) {
            return map;
        }

        // 否则校验是否有范围管理员的权限
        UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
        // If no scope result is returned, querying is denied. A scope covering all users keeps the
        // set null, and a scope with an empty id list denies querying.
        if (userScopeResult != null) {
            boolean allUser = userScopeResult.isAllUser();
            map.put("allUser", allUser);
            if (!allUser) {
                List<Long> adminChargeUsers = userScopeResult.getUserIDs();
                if (adminChargeUsers.size() == 0) {
                    map.put("canQueryUser", false);
                    return map;
                }

                // The id list is copied into a set so getData can intersect it with the node
                // users.
                Set<Long> adminChargeUserSet = new HashSet(adminChargeUsers);
                map.put("adminChargeUserIdSet", adminChargeUserSet);
                return map;
            } else {
                return map;
            }
        } else {
            // 是否可以查询用户
            map.put("canQueryUser", false);
            return map;
        }
    }

    private boolean isIncludeNextLevel() {
        // The default is true when the field has no value. Otherwise, only a value whose text is
        // "true", ignoring case, keeps sub-levels included.
        boolean isIncludeNextLevel = true;
        Object includeChild = dataModel.getValue("chkincludechild");
        if (includeChild != null) {
            isIncludeNextLevel = Boolean.parseBoolean(includeChild.toString());
        }
        return isIncludeNextLevel;
    }

}
