/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;

/**
 * Helps lists of data whose control type is an isolation dimension. The stand-in keeps one
 * dimension entity per field, so the list's type is handed on as it is.
 */
public class IsoDimHelper {
    public static void reWriteMultiBasedataType(GetEntityTypeEventArgs args, String fieldKey, String dimEntity) {
        if (args.getNewEntityType() == null) {
            args.setNewEntityType(args.getOriginalEntityType());
        }
    }

    /** The name of the control type (perm_ctrltype of that entity), or the type itself where there is none. */
    public static String getCtrlTypeName(String ctrlType) {
        kd.bos.dataentity.entity.DynamicObject t = kd.bos.servicehelper.QueryServiceHelper.queryOne("perm_ctrltype", "name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("bizobjectid", "=", ctrlType)});
        return t == null ? ctrlType : t.getString("name");
    }

    /** The members of the dimension (objects of its entity) with those ids, by id. */
    public static java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> getDimDynMapByDs(java.util.List<Long> dimIds,
            String dimType) {
        java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> map = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.servicehelper.QueryServiceHelper.query(dimType, "id, number, name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", dimIds)})) {
            map.put(o.getLong("id"), o);
        }
        return map;
    }

    /** The members of the dimension with those ids, by id. */
    public static java.util.Map<Long, kd.bos.permission.cache.model.Dim> getDimMap(java.util.List<Long> dimIds, String dimType) {
        java.util.Map<Long, kd.bos.permission.cache.model.Dim> map = new java.util.LinkedHashMap<>();
        getDimDynMapByDs(dimIds, dimType).forEach((id, o) -> map.put((Long) id,
                new kd.bos.permission.cache.model.Dim((Long) id, o.getString("number"), o.getString("name"))));
        return map;
    }

    /** The control types (perm_ctrltype) whose system-tree filter is one of those asked, by their entity. */
    public static java.util.Map<String, kd.bos.permission.model.perm.PermCtrlType> getEntPermCtrlTypeMap(
            kd.bos.permission.model.perm.req.PermCtrlTypeReq req) {
        java.util.Map<String, kd.bos.permission.model.perm.PermCtrlType> map = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject t : kd.bos.servicehelper.QueryServiceHelper.query("perm_ctrltype",
                "bizobjectid, name, systreefilter", null)) {
            if (req.getSysTreeFilters() == null || req.getSysTreeFilters().contains(t.getString("systreefilter"))) {
                map.put(t.getString("bizobjectid"),
                        new kd.bos.permission.model.perm.PermCtrlType(t.getString("bizobjectid"), t.getString("name")));
            }
        }
        return map;
    }

    /** The control type is the organisation dimension (its entity bos_org or number DIM_ORG). */
    public static boolean checkOrgDim(String ctrlType) {
        String[] dim = kd.bos.permission.cache.util.PermCommonUtil.getSuitableDimType(ctrlType);
        return "bos_org".equals(dim[1]) || "DIM_ORG".equalsIgnoreCase(dim[0]);
    }

    /** Permissions of the dimension are checked on the system tree: the organisation dimension's are. */
    public static boolean checkAuthInSysTree(String ctrlType) {
        return checkOrgDim(ctrlType);
    }
}
