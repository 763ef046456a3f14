/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import java.util.List;
import kd.bos.servicehelper.QueryServiceHelper;

/** The administrator groups' rights on common roles. */
public class AdminGroupService {
    /**
     * For each stored role of these numbers, whether the user may change it: a role created by no
     * group, by one of the user's groups, or assigned to one of them as modifiable.
     */
    public static Map<String, Boolean> canModifyRole(Long userId, Set<String> roleNums) {
        Map<String, Boolean> map = new LinkedHashMap<>();
        QFilter filter = new QFilter("number", "in", new ArrayList<>(roleNums));
        for (DynamicObject role : DataStore.get().query("perm_role", new QFilter[]{filter})) {
            DynamicObject creator = role.getDynamicObject("createadmingrp");
            boolean can = creator == null || isAdmin(creator, userId);
            for (DynamicObject row : role.getDynamicObjectCollection("entry_assign_admingrp")) {
                DynamicObject group = row.getDynamicObject("admingrp");
                can |= group != null && row.getBoolean("rolemodifiable") && isAdmin(group, userId);
            }
            map.put(role.getString("number"), can);
        }
        return map;
    }

    private static boolean isAdmin(DynamicObject group, long userId) {
        for (DynamicObject row : group.getDynamicObjectCollection("users")) {
            Object raw = row.getRaw("fbasedataid");
            Object key = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
            if (String.valueOf(userId).equals(String.valueOf(key))) {
                return true;
            }
        }
        return false;
    }
    /** The administrator groups the user belongs to (perm_admingroup_user). */
    public static List<Long> getAdminGrpIdsByUser(long userId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_admingroup_user", "admingroup", new QFilter[]{new QFilter("user", "=", userId)})) {
            ids.add(o.getLong("admingroup"));
        }
        return ids;
    }

    /**
     * Whether the user may modify the role: a role assigned to no admin group may be modified by
     * anyone; otherwise the user must belong to one of its groups marked modifiable.
     */
    public static boolean canModifyRole(Long userId, String roleId) {
        return canModifyRole(userId, java.util.Collections.singletonList(roleId)).get(roleId);
    }

    public static java.util.Map<String, Boolean> canModifyRole(Long userId, List<String> roleIds) {
        List<Long> userGroups = getAdminGrpIdsByUser(userId);
        java.util.Map<String, Boolean> map = new java.util.HashMap<>();
        java.util.Map<String, java.util.Set<kd.bos.permission.model.perm.ComRoleAdminGrp>> groups =
                kd.bos.permission.cache.helper.PermRoleHelper.getAdmGrpSetMap(new java.util.HashSet<>(roleIds), "id");
        for (String roleId : roleIds) {
            java.util.Set<kd.bos.permission.model.perm.ComRoleAdminGrp> set = groups.get(roleId);
            boolean can = set == null || set.isEmpty();
            if (set != null) {
                for (kd.bos.permission.model.perm.ComRoleAdminGrp g : set) {
                    can |= g.isModifiable() && g.getAdminGroupId() != null && userGroups.contains(Long.valueOf(g.getAdminGroupId()));
                }
            }
            map.put(roleId, can);
        }
        return map;
    }

    /** The administrator groups (perm_admingroup) of the administrator schemes asked for, by id. */
    public static java.util.Map<Long, kd.bos.permission.model.perm.admingroup.AdmGrp> getAdmGrpMap(
            kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq req) {
        java.util.Map<Long, kd.bos.permission.model.perm.admingroup.AdmGrp> groups = new java.util.LinkedHashMap<>();
        QFilter filter = req.getAdminSchemeSet() == null ? null : new QFilter("adminscheme", "in", req.getAdminSchemeSet());
        for (DynamicObject obj : kd.bos.orm.DataStore.get().query("perm_admingroup", new QFilter[]{filter})) {
            kd.bos.permission.model.perm.admingroup.AdmGrp group = new kd.bos.permission.model.perm.admingroup.AdmGrp();
            group.setId(obj.getLong("id"));
            group.setNumber(obj.getString("number"));
            group.setAdminSchemeId(obj.getLong("adminscheme_id"));
            groups.put(group.getId(), group);
        }
        return groups;
    }
}
