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
}
