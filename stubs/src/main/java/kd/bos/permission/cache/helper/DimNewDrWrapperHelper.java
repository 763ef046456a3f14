/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.DimNewDrPrPerm;
import kd.bos.permission.model.perm.DimNewDrWrapper;

/** Users' new-style data rules (t_perm_userdatarule, t_perm_userdatarule_prop) and how two snapshots differ. */
public class DimNewDrWrapperHelper {
    /** The rules of each user of "userIdSet" (ids as text), by user. */
    @SuppressWarnings("unchecked")
    public static Map<String, DimNewDrWrapper> getUserIdDimNewDrWrapperMapByUser(Map<String, Object> paraMap) {
        Map<String, DimNewDrWrapper> map = new HashMap<>();
        for (String userId : (Set<String>) paraMap.get("userIdSet")) {
            DimNewDrWrapper wrapper = new DimNewDrWrapper();
            DB.query(DBRoute.permission, "SELECT fdimtype, fdimid, fappid, fentitynum, fpermitemid, fdataruleid FROM t_perm_userdatarule "
                    + "WHERE fuserid = ?", new Object[]{Long.valueOf(userId)}, rs -> {
                        while (rs.next()) {
                            wrapper.getDrList().add(new DimNewDrPerm(rs.getString(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                                    rs.getString(5), rs.getLong(6)));
                        }
                        return null;
                    });
            DB.query(DBRoute.permission, "SELECT fdimtype, fdimid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid "
                    + "FROM t_perm_userdatarule_prop WHERE fuserid = ?", new Object[]{Long.valueOf(userId)}, rs -> {
                        while (rs.next()) {
                            wrapper.getDrPrList().add(new DimNewDrPrPerm(rs.getString(1), rs.getLong(2), rs.getString(3),
                                    rs.getString(4), rs.getString(5), rs.getString(6), rs.getLong(7)));
                        }
                        return null;
                    });
            map.put(userId, wrapper);
        }
        return map;
    }

    /**
     * How the later rules differ: "newDrMap" with the item rules added ("addDr"), removed ("delDr")
     * and given another rule ("updateDr"), and "newDrPrMap" likewise for property rules.
     */
    public static Map<String, Object> compare(DimNewDrWrapper before, DimNewDrWrapper after) {
        DimNewDrWrapper b = before == null ? new DimNewDrWrapper() : before;
        DimNewDrWrapper a = after == null ? new DimNewDrWrapper() : after;
        Map<String, Object> newDrMap = new HashMap<>(4);
        List<DimNewDrPerm> addDr = new ArrayList<>();
        List<DimNewDrPerm> updateDr = new ArrayList<>();
        for (DimNewDrPerm now : a.getDrList()) {
            DimNewDrPerm was = b.getDrList().stream().filter(now::samePlace).findFirst().orElse(null);
            if (was == null) {
                addDr.add(now);
            } else if (!was.equals(now)) {
                updateDr.add(now);
            }
        }
        List<DimNewDrPerm> delDr = new ArrayList<>();
        for (DimNewDrPerm was : b.getDrList()) {
            if (a.getDrList().stream().noneMatch(was::samePlace)) {
                delDr.add(was);
            }
        }
        newDrMap.put("addDr", addDr);
        newDrMap.put("delDr", delDr);
        newDrMap.put("updateDr", updateDr);
        Map<String, Object> newDrPrMap = new HashMap<>(4);
        List<DimNewDrPrPerm> addDrPr = new ArrayList<>();
        List<DimNewDrPrPerm> updateDrPr = new ArrayList<>();
        for (DimNewDrPrPerm now : a.getDrPrList()) {
            DimNewDrPrPerm was = b.getDrPrList().stream().filter(now::samePlace).findFirst().orElse(null);
            if (was == null) {
                addDrPr.add(now);
            } else if (!was.equals(now)) {
                updateDrPr.add(now);
            }
        }
        List<DimNewDrPrPerm> delDrPr = new ArrayList<>();
        for (DimNewDrPrPerm was : b.getDrPrList()) {
            if (a.getDrPrList().stream().noneMatch(was::samePlace)) {
                delDrPr.add(was);
            }
        }
        newDrPrMap.put("addDrPr", addDrPr);
        newDrPrMap.put("delDrPr", delDrPr);
        newDrPrMap.put("updateDrPr", updateDrPr);
        Map<String, Object> diff = new HashMap<>(2);
        diff.put("newDrMap", newDrMap);
        diff.put("newDrPrMap", newDrPrMap);
        return diff;
    }
}
