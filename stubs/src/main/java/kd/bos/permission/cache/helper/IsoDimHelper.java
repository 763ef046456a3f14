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

    /** The control type is the organisation dimension (its entity bos_org or number DIM_ORG). */
    public static boolean checkOrgDim(String ctrlType) {
        String[] dim = kd.bos.permission.cache.util.PermCommonUtil.getSuitableDimType(ctrlType);
        return "bos_org".equals(dim[1]) || "DIM_ORG".equalsIgnoreCase(dim[0]);
    }

    /** Permissions of the dimension are checked on the system tree: the organisation dimension's are. */
    public static boolean checkAuthInSysTree(String ctrlType) {
        return checkOrgDim(ctrlType);
    }

    /**
     * The stored control types (perm_ctrltype) the request asks for: by number, by business
     * object (its entity), or leaving some business objects out; every one where no request.
     */
    public static java.util.List<kd.bos.permission.model.perm.PermCtrlType> getPermCtrlTypeList(
            kd.bos.permission.model.perm.req.PermCtrlTypeReq req) {
        java.util.List<kd.bos.permission.model.perm.PermCtrlType> list = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject t : kd.bos.servicehelper.QueryServiceHelper.query("perm_ctrltype",
                "id,number,name,entity", null)) {
            String entity = t.getString("entity");
            if (req != null && (req.getNumberSet() != null && !req.getNumberSet().contains(t.getString("number"))
                    || req.getBizObjIdSet() != null && !req.getBizObjIdSet().contains(entity)
                    || req.getExcludeBizObjIdSet() != null && req.getExcludeBizObjIdSet().contains(entity))) {
                continue;
            }
            list.add(new kd.bos.permission.model.perm.PermCtrlType(t.getString("id"), t.getString("number"),
                    t.getString("name"), entity));
        }
        return list;
    }

    /** The control types the request asks for, by business object. */
    public static java.util.Map<String, kd.bos.permission.model.perm.PermCtrlType> getEntPermCtrlTypeMap(
            kd.bos.permission.model.perm.req.PermCtrlTypeReq req) {
        java.util.Map<String, kd.bos.permission.model.perm.PermCtrlType> map = new java.util.LinkedHashMap<>();
        for (kd.bos.permission.model.perm.PermCtrlType t : getPermCtrlTypeList(req)) {
            map.put(t.getBizobjectid(), t);
        }
        return map;
    }

    /** The stored objects of the dimension entity given (its number and name), by id. */
    public static java.util.Map<Long, kd.bos.permission.cache.model.Dim> getDimMap(java.util.List<Long> dimIds, String dimType) {
        java.util.Map<Long, kd.bos.permission.cache.model.Dim> map = new java.util.LinkedHashMap<>();
        String entity = kd.bos.permission.cache.util.PermCommonUtil.getSuitableDimType(dimType)[1];
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id,number,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", dimIds)})) {
            map.put(o.getLong("id"), new kd.bos.permission.cache.model.Dim(o.getLong("id"), o.getString("number"), o.getString("name")));
        }
        return map;
    }
}
