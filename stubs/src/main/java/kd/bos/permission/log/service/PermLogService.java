/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.log.model.PermLogBusiType;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The kinds of business of the permission log, from the stored kinds (perm_logbusitype: number, name). */
public class PermLogService {
    public static PermLogBusiType getPermLogBusiType(String number) {
        for (DynamicObject type : DataStore.get().query("perm_logbusitype", new QFilter[]{new QFilter("number", "=", number)})) {
            return new PermLogBusiType(type.getString("number"), type.getString("name"));
        }
        return null;
    }
    /** Stores the entities a permission log influenced, one t_perm_log_ent row each. */
    public static void saveInfluenceEnt(Long permLogId, Set<String> entNumSet) {
        List<Object[]> params = new ArrayList<>(entNumSet.size());
        for (String entNum : entNumSet) {
            params.add(new Object[]{DB.genLongId("t_perm_log_ent"), permLogId, entNum});
        }
        DB.executeBatch(DBRoute.log, "insert into t_perm_log_ent (fid, fperm_logid, fent_num) values (?, ?, ?)", params);
    }
}
