/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.ComRole;
import java.util.HashMap;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.HashSet;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Answers role look-ups by reading the data store, the query and load services, and SQL on the
 * permission database; the static methods share no state, and only getExcludeHRRoleGrpIds calls
 * another of them. Most run one "in" query on the given role ids, numbers or names and group the
 * rows into sets keyed by the matched value, so a value with no stored row is absent from the map.
 * getFuncPermSetMap and getFieldPermSetMap take an app-id set, where null means any app.
 * getExcludeHRRoleGrpIds collects the groups of the roles from getExcludeHRRoleIds, then rescans
 * every role group, adding those whose parent is already collected, until a full pass adds
 * nothing.
 */
public class PermRoleHelper {
    /** The stored common roles whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> values, String field) {
        Map<String, Set<ComRole>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject r : DataStore.get().query("perm_role", new QFilter[]{filter})) {
            map.computeIfAbsent(r.getString(field), k -> new LinkedHashSet<>())
                    .add(new ComRole(r.getString("id"), r.getString("number"), r.getString("name")));
        }
        return map;
    }

    /** The administrator groups each stored role (by the field given) is assigned to. */
    public static Map<String, Set<kd.bos.permission.model.perm.ComRoleAdminGrp>> getAdmGrpSetMap(Set<String> values,
                                                                                              String field) {
        Map<String, Set<kd.bos.permission.model.perm.ComRoleAdminGrp>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject r : DataStore.get().query("perm_role", new QFilter[]{filter})) {
            Set<kd.bos.permission.model.perm.ComRoleAdminGrp> groups = map.computeIfAbsent(r.getString(field), k -> new LinkedHashSet<>());
            for (DynamicObject row : r.getDynamicObjectCollection("entry_assign_admingrp")) {
                kd.bos.permission.model.perm.ComRoleAdminGrp g = new kd.bos.permission.model.perm.ComRoleAdminGrp();
                g.setRoleNumber(r.getString("number"));
                g.setEntryId(row.getString("id"));
                DynamicObject admin = row.getDynamicObject("admingrp");
                g.setAdminGroupNumber(admin == null ? null : admin.getString("number"));
                g.setAdminGroupId(admin == null ? null : admin.getString("id"));
                g.setModifiable(row.getBoolean("rolemodifiable"));
                groups.add(g);
            }
        }
        return map;
    }

    /** The function permissions each stored role (by the field given) holds. */
    public static Map<String, Set<kd.bos.permission.model.perm.comrole.ComRoleFuncPerm>> getRolePermSetMap(Set<String> values,
                                                                                                        String field) {
        Map<String, Set<kd.bos.permission.model.perm.comrole.ComRoleFuncPerm>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject r : DataStore.get().query("perm_role", new QFilter[]{filter})) {
            Set<kd.bos.permission.model.perm.comrole.ComRoleFuncPerm> perms = map.computeIfAbsent(r.getString(field),
                    k -> new LinkedHashSet<>());
            for (DynamicObject row : r.getDynamicObjectCollection("import_entry_funcperm")) {
                kd.bos.permission.model.perm.comrole.ComRoleFuncPerm p = new kd.bos.permission.model.perm.comrole.ComRoleFuncPerm();
                p.setRoleNumber(r.getString("number"));
                p.setEntryId(row.getString("id"));
                DynamicObject app = row.getDynamicObject("import_app");
                DynamicObject ent = row.getDynamicObject("import_ent");
                DynamicObject item = row.getDynamicObject("import_permitem");
                p.setAppNumber(app == null ? null : app.getString("number"));
                p.setEntityNumber(ent == null ? null : ent.getString("number"));
                p.setPermItemId(item == null ? null : item.getString("id"));
                p.setPermItemNumber(item == null ? null : item.getString("number"));
                perms.add(p);
            }
        }
        return map;
    }
    /** The id of each role with one of the numbers, by number. */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNums) {
        Map<String, String> ids = new HashMap<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_role", "id, number", new QFilter[]{new QFilter("number", "in", roleNums)})) {
            ids.put(role.getString("number"), role.getString("id"));
        }
        return ids;
    }

    /** How many users' rows (t_perm_userrole) the role has. */
    public static Long getCountByRoleId(String roleId) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "select count(*) from t_perm_userrole where froleid = ?",
                new Object[]{roleId}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** The dimension types each role is set up for (t_perm_roledimtype), by role id; roles with none are left out. */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIds, boolean withDisabled, boolean withCtrlType) {
        Map<String, Set<String>> map = new HashMap<>();
        if (roleIds == null || roleIds.isEmpty()) {
            return map;
        }
        kd.bos.db.SqlBuilder sb = new kd.bos.db.SqlBuilder().append("select froleid, fdimtype from t_perm_roledimtype where 1 = 1");
        sb.appendIn(" and froleid", roleIds.toArray());
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, sb, rs -> {
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1), k -> new java.util.LinkedHashSet<>()).add(rs.getString(2));
            }
            return map;
        });
    }

    public static Map<String, Set<PermItem>> getFuncPermSetMap(Set<String> roleIds, Set<String> appIds) {
        Map<String, Set<PermItem>> map = new HashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_roleperm", "roleid,bizapp,entity,permitem",
                new QFilter[]{new QFilter("roleid", "in", roleIds)})) {
            if (appIds != null && !appIds.contains(o.getString("bizapp"))) {
                continue;
            }
            PermItem item = new PermItem();
            item.setAppId(o.getString("bizapp"));
            item.setEntityNumber(o.getString("entity"));
            item.setPermItemId(o.getString("permitem"));
            map.computeIfAbsent(o.getString("roleid"), k -> new HashSet<>()).add(item);
        }
        return map;
    }

    public static Map<String, Set<FieldPerm>> getFieldPermSetMap(Set<String> roleIds, Set<String> appIds) {
        Map<String, Set<FieldPerm>> map = new HashMap<>();
        for (DynamicObject o : BusinessDataServiceHelper.load("perm_rolefieldperm", "role,fieldperm",
                new QFilter[]{new QFilter("role", "in", roleIds)})) {
            DynamicObject fieldPerm = o.getDynamicObject("fieldperm");
            if (fieldPerm == null) {
                continue;
            }
            for (DynamicObject rule : fieldPerm.getDynamicObjectCollection("fieldrule")) {
                FieldPerm fp = new FieldPerm();
                fp.setFieldPermEntryId(rule.getString("id"));
                fp.setAppId(rule.getString("bizapp.id"));
                fp.setEntityNumber(rule.getString("entitytype.id"));
                fp.setFieldName(rule.getString("fieldname"));
                fp.setControlMode(rule.getString("rowcondition"));
                if (appIds == null || appIds.contains(fp.getAppId())) {
                    map.computeIfAbsent(o.getString("role"), k -> new HashSet<>()).add(fp);
                }
            }
        }
        return map;
    }

    public static Map<String, Set<FieldPermScheme>> getFpsSetMap(Set<String> roleIds) {
        Map<String, Set<FieldPermScheme>> map = new HashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_rolefps", "role,fps,bizapp,entity",
                new QFilter[]{new QFilter("role", "in", roleIds)})) {
            FieldPermScheme fps = new FieldPermScheme();
            fps.setId(o.getLong("fps"));
            fps.setAppId(o.getString("bizapp"));
            fps.setEntityNumber(o.getString("entity"));
            map.computeIfAbsent(o.getString("role"), k -> new HashSet<>()).add(fps);
        }
        return map;
    }

    /** "entity@app" to the ids of the schemes the roles use there. */
    public static Map<String, Set<String>> getEntAppIdFpsIdSetMap(ComRoleFieldPermSchemeReq req) {
        Map<String, Set<String>> map = new HashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_rolefps", "role,fps,bizapp,entity,fps.sensitive",
                new QFilter[]{new QFilter("role", "in", req.getRoleIds())})) {
            if ((req.getAppIds() != null && !req.getAppIds().contains(o.getString("bizapp")))
                    || (req.getEntityNumbers() != null && !req.getEntityNumbers().contains(o.getString("entity")))
                    || (req.getFpsIds() != null && !req.getFpsIds().contains(o.getLong("fps")))
                    || (req.getSensitives() != null && !req.getSensitives().contains(o.getBoolean("fps.sensitive") ? "1" : "0"))) {
                continue;
            }
            map.computeIfAbsent(o.getString("entity") + "@" + o.getString("bizapp"), k -> new HashSet<>()).add(o.getString("fps"));
        }
        return map;
    }

    /** Each role's stored columns (perm_role): fid, fnumber, fname, fissystem, fenable. */
    public static Map<String, Map<String, Object>> getRoleMap(java.util.List<String> roleIds, String lang) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_role", "id,number,name,issystem,enable",
                new QFilter[]{new QFilter("id", "in", roleIds)})) {
            Map<String, Object> m = new HashMap<>();
            m.put("fid", role.getString("id"));
            m.put("fnumber", role.getString("number"));
            m.put("fname", role.getString("name"));
            m.put("fissystem", role.getBoolean("issystem"));
            m.put("fenable", role.getString("enable"));
            map.put(role.getString("id"), m);
        }
        return map;
    }

    /** The forms whose look-ups hide the HR roles (setting perm.exclude.hr.forms, comma separated). */
    public static Set<String> getExcludeFormNums4ShowHRRole() {
        Set<String> out = new HashSet<>();
        for (String s : System.getProperty("perm.exclude.hr.forms", "").split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The HR roles: those of the HR apps (AppHelper.getExcludeHRAppIds). */
    public static Set<String> getExcludeHRRoleIds() {
        Set<String> ids = new HashSet<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_role", "id",
                new QFilter[]{new QFilter("bizdomain", "in", AppHelper.getExcludeHRAppIds())})) {
            ids.add(role.getString("id"));
        }
        return ids;
    }

    /** The role groups of the HR roles and the groups under them (perm_rolegroup). */
    public static Set<String> getExcludeHRRoleGrpIds() {
        Set<String> ids = new HashSet<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_role", "group",
                new QFilter[]{new QFilter("id", "in", getExcludeHRRoleIds())})) {
            if (role.get("group") != null) {
                ids.add(role.getString("group"));
            }
        }
        java.util.List<DynamicObject> groups = QueryServiceHelper.query("perm_rolegroup", "id,parent", null);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (DynamicObject g : groups) {
                if (g.get("parent") != null && ids.contains(g.getString("parent")) && ids.add(g.getString("id"))) {
                    grew = true;
                }
            }
        }
        return ids;
    }

    /** The permission items the role holds (t_perm_rolepermdetial), each with the key of its row. */
    public static java.util.List<kd.bos.permission.cache.model.permbase.PermItem> getRolePlainPermItemList(String roleId, String pageId) {
        return PermItemHelper.plainItems("fentryid", "t_perm_rolepermdetial x", " where x.froleid = ?", roleId);
    }
}
