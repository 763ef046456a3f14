/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.query.QFilter;

/** What the permission service reads from forms' metadata. */
public class FormHelper {
    /**
     * A report's fields, those of its filter panel, as rows of field_id, field_name and
     * field_entityNum; where ids are given, only those fields.
     */
    public static List<Map<String, String>> getReportPropertyMapList(String formId, List<String> selectedIds, List<QFilter> filters) {
        List<Map<String, String>> list = new ArrayList<>();
        FormMetadata meta = FormMetadata.get(formId);
        if (meta == null) {
            return list;
        }
        MainEntityType type = meta.getDataType();
        for (String key : meta.getFilters()) {
            IDataEntityProperty p = type.getProperty(key);
            if (p == null || selectedIds != null && !selectedIds.isEmpty() && !selectedIds.contains(key)) {
                continue;
            }
            Map<String, String> map = new LinkedHashMap<>();
            map.put("field_id", key);
            map.put("field_name", p.getDisplayName() == null ? key : p.getDisplayName().getLocaleValue());
            map.put("field_entityNum", p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                    : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : "");
            list.add(map);
        }
        return list;
    }

    /** The name of a form, from its metadata. */
    public static String getRuntimeFormName(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? null : meta.getName();
    }

    /** App id to the entities published to it (t_perm_bizobjapp), of the apps given or all. */
    public static Map<String, java.util.Set<String>> getPublishAppEntSetMap(java.util.Set<String> appIds, Object option) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "select fbizappid, fbizobjid from t_perm_bizobjapp", null, rs -> {
            Map<String, java.util.Set<String>> map = new java.util.HashMap<>();
            while (rs.next()) {
                if (appIds == null || appIds.contains(rs.getString(1))) {
                    map.computeIfAbsent(rs.getString(1), k -> new java.util.HashSet<>()).add(rs.getString(2));
                }
            }
            return map;
        });
    }

    /** Entity number to the entities extending it: the stand-in keeps no extension entities. */
    public static Map<String, java.util.Set<String>> getEntNum2ExtEntNumSetMap(java.util.Set<String> entNums) {
        Map<String, java.util.Set<String>> map = new java.util.HashMap<>();
        for (String n : entNums) {
            map.put(n, new java.util.HashSet<>());
        }
        return map;
    }

    public static java.util.Set<String> getOriAndExtEntNumSet(java.util.Set<String> entNums) {
        java.util.Set<String> all = new java.util.HashSet<>(entNums);
        getEntNum2ExtEntNumSetMap(entNums).values().forEach(all::addAll);
        return all;
    }

    /** Entity number to its permission items (t_perm_functionperm). */
    public static Map<String, java.util.Set<String>> getEntPermItemIdSetMap(java.util.Set<String> entNums) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "select fentitytypeid, fpermitemid from t_perm_functionperm", null, rs -> {
            Map<String, java.util.Set<String>> map = new java.util.HashMap<>();
            while (rs.next()) {
                if (entNums.contains(rs.getString(1))) {
                    map.computeIfAbsent(rs.getString(1), k -> new java.util.HashSet<>()).add(rs.getString(2));
                }
            }
            return map;
        });
    }

    /** The model types whose entities have tables of their own, as an SQL list. */
    public static String getHasPhysicTabModelTypeStr() {
        return "'BillFormModel','BaseFormModel'";
    }

    /** Entity number to name of the deployed entities (t_meta_mainentityinfo, named in t_meta_mainentityinfo_l). */
    public static Map<String, String> getAllEntNumAndNameRuntimeMap() {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select a.fid, coalesce(b.fname, a.fname) from t_meta_mainentityinfo a "
                + "left join t_meta_mainentityinfo_l b on b.fid = a.fid and b.flocaleid = ?",
                new Object[]{kd.bos.context.RequestContext.get().getLang().name()}, rs -> {
                    Map<String, String> map = new java.util.HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }
}
