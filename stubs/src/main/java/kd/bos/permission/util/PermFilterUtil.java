/*
 * Stand-in for the permission service layer, which cannot be had here: the conditions that keep a
 * list to what the current administrator may see, from the stored roles, business roles and the
 * administrator's scope (see AbstractPermissionServiceImpl). A null condition restricts nothing.
 */
package kd.bos.permission.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.PermissionServiceImpl;

public class PermFilterUtil {
    private static List<Object> ids(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : DataStore.get().query(entity, filters.toArray(new QFilter[0]))) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    private static boolean flag(Map<String, Object> paramMap, String key) {
        return Boolean.TRUE.equals(paramMap.get(key));
    }

    /** Enabled business roles; a list shown for a special user is not restricted. */
    public static QFilter getBusiRoleQfilter(Map<String, Object> paramMap) {
        if (flag(paramMap, "showForSpecial")) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        return new QFilter((String) paramMap.get("busiRoleIdField"), "in", ids("perm_busirole", filters));
    }

    /** Enabled common roles of the dimension type, and of the apps (numbers, comma separated) where given. */
    public static QFilter getComRoleQfilter(Map<String, Object> paramMap) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        String dimType = (String) paramMap.get("dimType");
        if (dimType != null && !dimType.isEmpty()) {
            filters.add(new QFilter("dimtype", "=", dimType));
        }
        String apps = (String) paramMap.get("filterAppNumsStr");
        if (apps != null && !apps.isEmpty()) {
            filters.add(new QFilter("bizapp", "in", Arrays.asList(apps.split(","))));
        }
        return new QFilter((String) paramMap.get("roleIdField"), "in", ids("perm_role", filters));
    }

    /** The users the current administrator manages, where lists show only those. */
    public static QFilter getAdminChargeUserQfilter(Map<String, Object> paramMap) {
        if (!flag(paramMap, "enableJustShowAdminCharged")) {
            return null;
        }
        UserScopeResult scope = new PermissionServiceImpl().getAdminChargeUser(RequestContext.get().getCurrUserId(), false);
        return scope.isAllUser() ? null : new QFilter((String) paramMap.get("userField"), "in", scope.getUserIDs());
    }

    /** The objects of a dimension type the user manages, where lists show only those. */
    public static QFilter getDimObjQfilter(Map<String, Object> paramMap) {
        Map<String, List<Long>> dims = chargedDims(paramMap, ((Number) paramMap.get("userId")).longValue());
        if (dims == null) {
            return null;
        }
        List<Long> ids = dims.getOrDefault((String) paramMap.get("dimType"), new ArrayList<>());
        return new QFilter((String) paramMap.get("dimObjIdField"), "in", ids);
    }

    /** Rows whose dimension (type and object) the current administrator manages, where lists show only those. */
    public static QFilter getDimTypeUserDataQfilter(Map<String, Object> paramMap) {
        Map<String, List<Long>> dims = chargedDims(paramMap, RequestContext.get().getCurrUserId());
        if (dims == null) {
            return null;
        }
        String dimIdField = (String) paramMap.get("dimIdField");
        QFilter filter = null;
        for (Map.Entry<String, List<Long>> e : dims.entrySet()) {
            QFilter one = new QFilter((String) paramMap.get("dimTypeField"), "=", e.getKey())
                    .and(new QFilter(dimIdField, "in", e.getValue()));
            filter = filter == null ? one : filter.or(one);
        }
        return filter == null ? new QFilter(dimIdField, "in", new ArrayList<>()) : filter;
    }

    /** The dimension objects by type an administrator manages; null where nothing is restricted. */
    private static Map<String, List<Long>> chargedDims(Map<String, Object> paramMap, long userId) {
        if (!flag(paramMap, "enableJustShowAdminCharged")) {
            return null;
        }
        DynamicObject scope = AbstractPermissionServiceImpl.getAdminScope(userId);
        if (scope != null && scope.getBoolean("alluser")) {
            return null;
        }
        Map<String, List<Long>> dims = new LinkedHashMap<>();
        if (scope != null) {
            for (DynamicObject row : scope.getDynamicObjectCollection("dims")) {
                dims.computeIfAbsent(row.getString("dimtype"), k -> new ArrayList<>()).add(row.getLong("dimid"));
            }
        }
        return dims;
    }
}
