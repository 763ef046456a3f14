/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;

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

    /** The stored control types (perm_ctrltype) the request admits, in store order. */
    public static List<PermCtrlType> getPermCtrlTypeList(PermCtrlTypeReq req) {
        List<QFilter> filters = new ArrayList<>();
        if (req != null) {
            if (req.getEnableSet() != null) {
                filters.add(new QFilter("enable", "in", req.getEnableSet()));
            }
            if (req.getIsolateSet() != null) {
                filters.add(new QFilter("isolate", "in", req.getIsolateSet()));
            }
            if (req.getNumberSet() != null) {
                filters.add(new QFilter("number", "in", req.getNumberSet()));
            }
            if (req.getExcludeBizObjIdSet() != null) {
                filters.add(new QFilter("bizobjectid", "not in", req.getExcludeBizObjIdSet()));
            }
            if (req.getBizObjIdSet() != null) {
                filters.add(new QFilter("bizobjectid", "in", req.getBizObjIdSet()));
            }
        }
        List<PermCtrlType> list = new ArrayList<>();
        for (DynamicObject o : DataStore.get().query("perm_ctrltype", filters.toArray(new QFilter[0]))) {
            Object bizObj = o.getRaw("bizobjectid");
            list.add(new PermCtrlType(o.getString("id"), o.getString("number"), o.getString("name"),
                    bizObj instanceof DynamicObject ? String.valueOf(((DynamicObject) bizObj).getPkValue())
                            : bizObj == null ? null : String.valueOf(bizObj)));
        }
        return list;
    }

    /** The control types the request admits, by business object (entity number). */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> map = new LinkedHashMap<>();
        for (PermCtrlType t : getPermCtrlTypeList(req)) {
            map.put(t.getBizobjectid(), t);
        }
        return map;
    }

    /** The control types the request admits, by number (the dimension type, as DIM_ORG). */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> map = new LinkedHashMap<>();
        for (PermCtrlType t : getPermCtrlTypeList(req)) {
            map.put(t.getNumber(), t);
        }
        return map;
    }

    /** The stand-in keeps one dimension entity per field, so the type is left as it is. */
    public static void rewriteMainEntityType(String fieldKey, String dimEntity, kd.bos.entity.MainEntityType type) {
    }

    /** The stored objects of the dimension entity whose field (number, ...) is one of the values, by that value. */
    public static Map<String, java.util.Set<kd.bos.permission.model.perm.Dim>> getDimSetMap(java.util.Set<String> values,
                                                                                          String field, String dimType) {
        Map<String, java.util.Set<kd.bos.permission.model.perm.Dim>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject o : DataStore.get().query(dimType, new QFilter[]{filter})) {
            map.computeIfAbsent(o.getString(field), k -> new java.util.LinkedHashSet<>()).add(new kd.bos.permission.model.perm.Dim(
                    o.getLong("id"), o.getString("number"), o.containsProperty("name") ? o.getString("name") : null, dimType));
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

    /**
     * The stored control types (perm_ctrltype), each by its entity: fid, fnumber, fentity and fname
     * (the stand-in keeps one name, whatever the language).
     */
    public static Map<String, Map<String, Object>> getPermCtrlTypeMap(String langStr) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (DynamicObject t : DataStore.get().loadAll("perm_ctrltype")) {
            Map<String, Object> type = new LinkedHashMap<>();
            type.put("fid", t.getString("id"));
            type.put("fnumber", t.getString("number"));
            type.put("fentity", t.getString("entity"));
            type.put("fname", t.getString("name"));
            map.put(t.getString("entity"), type);
        }
        return map;
    }
}
