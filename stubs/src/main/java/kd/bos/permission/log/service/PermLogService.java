/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The permission log's service: the stand-in keeps the log in the database's t_perm_log tables. */
public class PermLogService {
    /** Stores the entities a permission log influenced, one t_perm_log_ent row each. */
    public static void saveInfluenceEnt(Long permLogId, Set<String> entNumSet) {
        List<Object[]> params = new ArrayList<>(entNumSet.size());
        for (String entNum : entNumSet) {
            params.add(new Object[]{DB.genLongId("t_perm_log_ent"), permLogId, entNum});
        }
        DB.executeBatch(DBRoute.log, "insert into t_perm_log_ent (fid, fperm_logid, fent_num) values (?, ?, ?)", params);
    }
}
