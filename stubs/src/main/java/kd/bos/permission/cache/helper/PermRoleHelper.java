/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.HashSet;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Common roles of the stand-in's store (perm_role). */
public class PermRoleHelper {
    /** The id of each role with one of the numbers, by number. */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNums) {
        Map<String, String> ids = new HashMap<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_role", "id, number", new QFilter[]{new QFilter("number", "in", roleNums)})) {
            ids.put(role.getString("number"), role.getString("id"));
        }
        return ids;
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
}
