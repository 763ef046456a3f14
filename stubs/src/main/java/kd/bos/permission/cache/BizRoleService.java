/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Business roles: the users holding them (perm_userbizrole: user, bizrole, starttime, endtime)
 * and the permissions they grant (t_perm_bizroleperm).
 */
public class BizRoleService {
    /** Takes every business role from a user. */
    public static boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder message) {
        for (DynamicObject row : DataStore.get().query("perm_userbizrole", new QFilter[]{new QFilter("user", "=", userId)})) {
            DataStore.get().delete("perm_userbizrole", row.getPkValue());
        }
        return true;
    }

    /** Gives a user business roles, each with its start and end time where given. */
    public static boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder message) {
        for (Map.Entry<Long, Object[]> e : assignInfo.entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
            row.set("user", userId);
            row.set("bizrole", e.getKey());
            if (e.getValue().length > 1) {
                row.set("starttime", (Date) e.getValue()[0]);
                row.set("endtime", (Date) e.getValue()[1]);
            }
            DataStore.get().save(row);
        }
        return true;
    }

    public static List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
        return DB.query(DBRoute.permission, "select fbizappid, fentitytypeid, fpermitemid from t_perm_bizroleperm where fid = ?",
                new Object[]{String.valueOf(bizRoleId)}, rs -> {
                    List<BizRoleInfo.BizRolePerm> perms = new ArrayList<>();
                    while (rs.next()) {
                        perms.add(new BizRoleInfo.BizRolePerm(rs.getString(1), rs.getString(2), rs.getString(3)));
                    }
                    return perms;
                });
    }
}
