/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.FormMetadata;

/** Forms and entities, from the metadata and the role permissions stored (t_perm_rolepermdetial). */
public class FormHelper {
    public static String getRuntimeFormName(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? formNum : meta.getName();
    }

    public static String getEntNum(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? formNum : meta.getEntityId();
    }

    /** Entities and their extensions: the stand-in's entities have none. */
    public static Set<String> getOriAndExtEntNumSet(Set<String> entNums) {
        return new HashSet<>(entNums);
    }

    public static Map<String, Set<String>> getEntNum2ExtEntNumSetMap(Set<String> entNums) {
        Map<String, Set<String>> map = new HashMap<>();
        for (String entNum : entNums) {
            map.put(entNum, new HashSet<>());
        }
        return map;
    }

    /** The entities of apps that carry permissions: those with stored permission details. */
    public static Map<String, Set<String>> getPublishAppEntSetMap(Set<String> appIds, Set<String> entNums) {
        Map<String, Set<String>> map = new HashMap<>();
        for (String appId : appIds) {
            Set<String> ents = DB.query(DBRoute.permission,
                    "select distinct fentitytypeid from t_perm_rolepermdetial where fbizappid = ?", new Object[]{appId}, rs -> {
                        Set<String> set = new HashSet<>();
                        while (rs.next()) {
                            set.add(rs.getString(1));
                        }
                        return set;
                    });
            if (entNums != null) {
                ents.retainAll(entNums);
            }
            map.put(appId, ents);
        }
        return map;
    }

    /** The permission items granted on each entity. */
    public static Map<String, Set<String>> getEntPermItemIdSetMap(Set<String> entNums) {
        Map<String, Set<String>> map = new HashMap<>();
        for (String entNum : entNums) {
            map.put(entNum, DB.query(DBRoute.permission,
                    "select distinct fpermitemid from t_perm_rolepermdetial where fentitytypeid = ?", new Object[]{entNum}, rs -> {
                        Set<String> set = new HashSet<>();
                        while (rs.next()) {
                            set.add(rs.getString(1));
                        }
                        return set;
                    }));
        }
        return map;
    }
}
