/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.form.field.ComboItem;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import com.alibaba.fastjson.JSON;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgSyncUserParam;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.permission.model.perm.usrgrprule.GrpRefInfo;
import kd.bos.permission.model.perm.usrgrprule.UsrGrpRule;
import kd.bos.permission.service.usrgrp.UsrGrpRuleService;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * User groups, read from the stored groups (bos_usrgrp), their inheritance (perm_usrgrp_inh:
 * parent, children) and their members (bos_usergroupstaff: usergroup, user).
 */
public class UserGroupService {
    /** The tree of all groups under a root node. */
    public static void initTree(TreeView tree, String rootId) {
        initTree(tree, rootId, null);
    }

    /**
     * The tree of the groups of a standard under a root node: groups without a parent in it hang
     * under the root with their own id; a group under a parent has the id "group-parent".
     */
    public static void initTree(TreeView tree, String rootId, Long usrGrpStdId) {
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", rootId, "用户组");
        root.setIsOpened(true);
        List<DynamicObject> groups = DataStore.get().query("bos_usrgrp",
                usrGrpStdId == null ? null : new QFilter[]{new QFilter("usrgrpstd", "=", usrGrpStdId)});
        Set<Long> ids = new HashSet<>();
        for (DynamicObject g : groups) {
            ids.add(g.getLong("id"));
        }
        for (DynamicObject g : groups) {
            boolean hasParent = false;
            for (Long parent : getParentIds(g.getLong("id"))) {
                hasParent |= ids.contains(parent);
            }
            if (!hasParent) {
                root.addChild(node(g, rootId, String.valueOf(g.getLong("id")), ids, new HashSet<>()));
            }
        }
        tree.addNode(root);
        tree.focusNode(root);
    }

    private static TreeNode node(DynamicObject group, String parentNodeId, String nodeId, Set<Long> ids, Set<Long> path) {
        TreeNode node = new TreeNode(parentNodeId, nodeId, group.getString("name"));
        path.add(group.getLong("id"));
        for (Long child : getChildIds(group.getLong("id"))) {
            DynamicObject c = DataStore.get().load("bos_usrgrp", child);
            if (c != null && ids.contains(child) && !path.contains(child)) {
                node.addChild(node(c, nodeId, child + "-" + group.getLong("id"), ids, new HashSet<>(path)));
            }
        }
        return node;
    }

    public static List<Long> getParentIds(Long groupId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject inh : DataStore.get().query("perm_usrgrp_inh", new QFilter[]{new QFilter("children", "=", groupId)})) {
            ids.add(inh.getLong("parent_id"));
        }
        return ids;
    }

    public static List<Long> getChildIds(Long groupId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject inh : DataStore.get().query("perm_usrgrp_inh", new QFilter[]{new QFilter("parent", "=", groupId)})) {
            ids.add(inh.getLong("children_id"));
        }
        return ids;
    }

    /** The groups below these, at any depth. */
    public static Set<Long> getDescendants(Collection<Long> groupIds) {
        Set<Long> found = new LinkedHashSet<>();
        List<Long> todo = new ArrayList<>(groupIds);
        while (!todo.isEmpty()) {
            for (Long child : getChildIds(todo.remove(0))) {
                if (found.add(child)) {
                    todo.add(child);
                }
            }
        }
        return found;
    }

    /** The groups above these, at any depth. */
    public static Set<Long> getAncestors(Collection<Long> groupIds) {
        Set<Long> found = new LinkedHashSet<>();
        List<Long> todo = new ArrayList<>(groupIds);
        while (!todo.isEmpty()) {
            for (Long parent : getParentIds(todo.remove(0))) {
                if (found.add(parent)) {
                    todo.add(parent);
                }
            }
        }
        return found;
    }

    /**
     * The groups that may not be added to a group with these parents and children: those related
     * already and, for parents to add (mode 0), every group below its children, for children to
     * add (mode 1), every group above its parents, so that no group becomes its own ancestor.
     */
    public static Set<Long> getAllRelativeGroup(List<Long> parentIds, List<Long> childIds, int mode) {
        Set<Long> ids = new LinkedHashSet<>(parentIds);
        ids.addAll(childIds);
        ids.addAll(mode == 0 ? getDescendants(childIds) : getAncestors(parentIds));
        return ids;
    }

    /** The members of a group whose users are of these enable states ("1", "0"); all where null. */
    public static Set<Long> getUsersIdByUsrGrpId(Long groupId, Set<String> enable) {
        Set<Long> users = new LinkedHashSet<>();
        for (DynamicObject staff : DataStore.get().query("bos_usergroupstaff", new QFilter[]{new QFilter("usergroup", "=", groupId)})) {
            DynamicObject user = staff.getDynamicObject("user");
            if (user != null && (enable == null || enable.contains(user.getBoolean("enable") ? "1" : "0"))) {
                users.add(user.getLong("id"));
            }
        }
        return users;
    }

    /** The members of a group and of the groups below it. */
    public static Set<Long> getAllUsersIdByUsrGrpId(Long groupId) {
        Set<Long> groups = new LinkedHashSet<>();
        groups.add(groupId);
        groups.addAll(getDescendants(groups));
        Set<Long> users = new LinkedHashSet<>();
        for (Long group : groups) {
            users.addAll(getUsersIdByUsrGrpId(group, null));
        }
        return users;
    }

    /** The members of the groups of a standard. */
    public static Set<Long> getAllUsersIdByUsrGrpStdId(Long usrGrpStdId) {
        Set<Long> users = new LinkedHashSet<>();
        for (DynamicObject group : DataStore.get().query("bos_usrgrp", new QFilter[]{new QFilter("usrgrpstd", "=", usrGrpStdId)})) {
            users.addAll(getUsersIdByUsrGrpId(group.getLong("id"), null));
        }
        return users;
    }

    /** The user-group standards as items of a drop-down: id and name. */
    public static List<ComboItem> getAllUsrGrpStd() {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject std : DataStore.get().loadAll("perm_usergroupstandard")) {
            items.add(new ComboItem(new LocaleString(std.getString("name")), String.valueOf(std.getLong("id"))));
        }
        return items;
    }

    /** Adds users to groups or takes them out, group by group, logging it where asked. */
    public static void userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqs, PermLogReq permLogReq) {
        for (UserGroupAssignUserReq req : reqs) {
            req.getMap().forEach((group, users) -> {
                for (Long user : users) {
                    assign(group, user, req.getAssignMode(), req.getFromType());
                }
            });
        }
        log(permLogReq);
    }

    /** Adds users to groups or takes them out, user by user, logging it where asked. */
    public static void userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqs, PermLogReq permLogReq) {
        for (UserAssignUserGroupReq req : reqs) {
            req.getMap().forEach((user, groups) -> {
                for (Long group : groups) {
                    assign(group, user, req.getAssignMode(), req.getFromType());
                }
            });
        }
        log(permLogReq);
    }

    private static void assign(Long group, Long user, AssignModEnum mode, GrpUsrFromTypeEnum fromType) {
        QFilter[] member = {new QFilter("usergroup", "=", group), new QFilter("user", "=", user)};
        if (mode == AssignModEnum.ASSIGNMODE_CANCEL) {
            DeleteServiceHelper.delete("bos_usergroupstaff", member);
        } else if (DataStore.get().query("bos_usergroupstaff", member).isEmpty()) {
            DynamicObject staff = BusinessDataServiceHelper.newDynamicObject("bos_usergroupstaff");
            staff.set("usergroup", DataStore.get().load("bos_usrgrp", group));
            staff.set("user", DataStore.get().load("bos_user", user));
            staff.set("fromtype", fromType == null ? null : fromType.getValue());
            DataStore.get().save(staff);
        }
    }

    private static void log(PermLogReq permLogReq) {
        if (permLogReq != null && Boolean.TRUE.equals(permLogReq.getSignPermLog())) {
            PermCommonUtil.addLog(permLogReq.getOp(), null, permLogReq.getFormIdentity(), permLogReq.getOpItemNumber(),
                    "1", permLogReq.getOp(), null, null, null, "user groups changed", null, null, null);
        }
    }

    private static final String SEARCH_TAB = "searchresult";

    /** A tab for each user-group standard; the one last selected, else the first, is selected. */
    public static void initTab(Tab tab, IFormView view) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject std : DataStore.get().loadAll("perm_usergroupstandard")) {
            keys.add(String.valueOf(std.getLong("id")));
        }
        tab.setTabs(keys);
        String selected = view.getPageCache().get("pageCache_selectedTab");
        if (!keys.contains(selected)) {
            selected = keys.isEmpty() ? null : keys.get(0);
        }
        if (selected != null) {
            tab.tabSelect(selected);
        }
    }

    /** The tree grid "treeentryentity" shows the groups of a standard (or the search's hits): id, pid, usrgrp. */
    public static void tabSelected(String tabKey, IFormView view, IDataModel model) {
        view.getPageCache().put("pageCache_selectedTab", tabKey);
        List<DynamicObject> groups = new ArrayList<>();
        if (SEARCH_TAB.equals(tabKey)) {
            String ids = view.getPageCache().get("pageCache_searchResultIds");
            for (Long id : ids == null ? new ArrayList<Long>() : JSON.parseArray(ids, Long.class)) {
                DynamicObject group = DataStore.get().load("bos_usrgrp", id);
                if (group != null) {
                    groups.add(group);
                }
            }
        } else if (tabKey != null && !tabKey.isEmpty()) {
            groups = DataStore.get().query("bos_usrgrp", new QFilter[]{new QFilter("usrgrpstd", "=", Long.valueOf(tabKey))});
        }
        Set<Long> shown = new HashSet<>();
        groups.forEach(g -> shown.add(g.getLong("id")));
        model.beginInit();
        model.deleteEntryData("treeentryentity");
        TableValueSetter vs = new TableValueSetter("id", "pid", "usrgrp");
        for (DynamicObject group : groups) {
            long pid = 0L;
            if (!SEARCH_TAB.equals(tabKey)) {
                for (Long parent : getParentIds(group.getLong("id"))) {
                    if (shown.contains(parent)) {
                        pid = parent;
                        break;
                    }
                }
            }
            vs.addRow(group.getLong("id"), pid, group.getLong("id"));
        }
        ((AbstractFormDataModel) model).batchCreateNewEntryRow("treeentryentity", vs);
        model.endInit();
    }

    /** The search's hits get a tab of their own, which is selected. */
    public static void addSearchTab(Tab tab, IFormView view) {
        view.getPageCache().put("pageCache_isSearchMode", "1");
        List<String> keys = new ArrayList<>(tab.getTabs());
        if (!keys.contains(SEARCH_TAB)) {
            keys.add(SEARCH_TAB);
        }
        tab.setTabs(keys);
        tab.tabSelect(SEARCH_TAB);
    }

    public static void exitSearchMode(Tab tab, IFormView view) {
        view.getPageCache().remove("pageCache_isSearchMode");
        view.getPageCache().remove("pageCache_searchResultIds");
        initTab(tab, view);
    }

    /** Syncs the users of every group of these standards by the groups' rules. */
    public static PermResult syncUserByUgstd(UgstdSyncUserParam param) {
        Set<Object> groupIds = new LinkedHashSet<>();
        for (Long std : param.getUgstdIds()) {
            for (DynamicObject group : DataStore.get().query("bos_usrgrp", new QFilter[]{new QFilter("usrgrpstd", "=", std)})) {
                groupIds.add(group.getLong("id"));
            }
        }
        return syncUserByUserGroup(new UgSyncUserParam(groupIds, param.getFromType(), param.getPermLogReq()));
    }

    /**
     * Syncs the users of these groups by their rules: the users of the source entity's records
     * whose group field holds one of the rule's values are added to the group; the rule's own members
     * (a sync's fromtype, not hand-added) who no longer match are taken out.
     */
    public static PermResult syncUserByUserGroup(UgSyncUserParam param) {
        Set<Long> groupIds = new LinkedHashSet<>();
        param.getUserGroupIds().forEach(id -> groupIds.add(Long.valueOf(String.valueOf(id))));
        GetUsrGrpRuleReq req = new GetUsrGrpRuleReq();
        req.setUsrGrpIdSet(groupIds);
        Map<Long, UsrGrpRule> rules = UsrGrpRuleService.getGrpRuleSimpleMap(req);
        Map<Long, Set<GrpRefInfo>> refs = UsrGrpRuleService.getGrpRefInfoMap(req);
        Map<Long, Set<Long>> adds = new LinkedHashMap<>();
        Map<Long, Set<Long>> removes = new LinkedHashMap<>();
        rules.forEach((group, rule) -> {
            Set<GrpRefInfo> infos = refs.getOrDefault(group, new HashSet<>());
            Set<Long> users = new LinkedHashSet<>();
            for (GrpRefInfo info : infos) {
                Object value = info.getGrpRefValue().matches("-?\\d+") ? (Object) Long.valueOf(info.getGrpRefValue()) : info.getGrpRefValue();
                for (DynamicObject record : DataStore.get().query(rule.getSrcEntity(),
                        new QFilter[]{new QFilter(info.getGrpRefFieldKey(), "=", value)})) {
                    String userField = rule.getUserFieldKey() == null || rule.getUserFieldKey().isEmpty() ? "id" : rule.getUserFieldKey();
                    for (Object user : QFilter.values(record, userField, null, null)) {
                        if (user != null && !"0".equals(String.valueOf(user))) {
                            users.add(Long.valueOf(String.valueOf(user)));
                        }
                    }
                }
            }
            Set<Long> stale = new LinkedHashSet<>();
            for (DynamicObject staff : DataStore.get().query("bos_usergroupstaff", new QFilter[]{new QFilter("usergroup", "=", group)})) {
                String from = staff.getString("fromtype");
                if (from != null && !GrpUsrFromTypeEnum.HAND_ADD.getValue().equals(from) && !users.contains(staff.getLong("user_id"))) {
                    stale.add(staff.getLong("user_id"));
                }
            }
            if (!stale.isEmpty()) {
                removes.put(group, stale);
            }
            users.removeAll(getUsersIdByUsrGrpId(group, null));
            if (!users.isEmpty()) {
                adds.put(group, users);
            }
        });
        List<UserGroupAssignUserReq> reqs = new ArrayList<>();
        reqs.add(new UserGroupAssignUserReq(removes, AssignModEnum.ASSIGNMODE_CANCEL, param.getFromType(), "sync by rule"));
        reqs.add(new UserGroupAssignUserReq(adds, AssignModEnum.ASSIGNMODE_INCREMENT, param.getFromType(), "sync by rule"));
        userGroupsAssignUserWithPermLog(reqs, param.getPermLogReq());
        return PermResult.ok();
    }

    /** All the members of a group. */
    public static Set<Long> getUsersIdByUsrGrpId(Long groupId) {
        return getUsersIdByUsrGrpId(groupId, null);
    }

    /**
     * The group of a tree-grid row opens in its edit form: for editing where its lock can be had,
     * else only to view, with the lock's message.
     */
    public static void hyperLinkClick(int row, IFormView view, kd.bos.form.control.Control grid, kd.bos.form.CloseCallBack callBack) {
        DynamicObject[] rows = ((kd.bos.form.control.EntryGrid) grid).getEntryData().getDataEntitys();
        if (row < 0 || row >= rows.length) {
            return;
        }
        long groupId = rows[row].getLong("id");
        kd.bos.base.BaseShowParameter p = new kd.bos.base.BaseShowParameter();
        p.setFormId("bos_usrgrp");
        p.setPkId(groupId);
        if (kd.bos.form.operate.MutexHelper.require("bos_usrgrp", "modifyusrgrp", String.valueOf(groupId))) {
            p.setStatus(kd.bos.bill.OperationStatus.EDIT);
        } else {
            p.setStatus(kd.bos.bill.OperationStatus.VIEW);
            p.setCustomParam("mutexMes", kd.bos.permission.cache.helper.ConstantsHelper.getDesc_MutextValidator());
        }
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }

    public static Set<Long> getUsersIdByUsrGrpIds(List<Long> usrGrpIds) {
        Set<Long> users = new HashSet<>();
        for (Long usrGrpId : usrGrpIds) {
            users.addAll(getUsersIdByUsrGrpId(usrGrpId, null));
        }
        return users;
    }

    /**
     * The stored group rows among those given, each "dimType$dimId$roleId" where byRole is set, else
     * "dimType$dimId$usrGrpId".
     */
    public static Set<String> getDimUsrGrpStrSet(Set<String> roleIds, Set<String> dimTypes, Set<Long> dimIds, Set<Long> usrGrpIds,
            boolean byRole) {
        Set<String> set = new HashSet<>();
        for (UgRoleDim r : UserGroupHelper.getPURList(roleIds, null, usrGrpIds, dimIds, dimTypes, true)) {
            set.add(r.getDimType() + "$" + r.getDimId() + "$" + (byRole ? r.getRoleId() : r.getUsrGrpId()));
        }
        return set;
    }
}
