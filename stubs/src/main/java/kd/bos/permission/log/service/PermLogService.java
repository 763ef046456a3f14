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
import kd.bos.exception.KDBizException;

/** The kinds of business of the permission log, from the stored kinds (perm_logbusitype: number, name). */
public class PermLogService {
    public static PermLogBusiType getPermLogBusiType(String busiType) {
        return getPermLogBusiType(busiType, false);
    }
    /** Stores the entities a permission log influenced, one t_perm_log_ent row each. */
    public static void saveInfluenceEnt(Long permLogId, Set<String> entNumSet) {
        List<Object[]> params = new ArrayList<>(entNumSet.size());
        for (String entNum : entNumSet) {
            params.add(new Object[]{DB.genLongId("t_perm_log_ent"), permLogId, entNum});
        }
        DB.executeBatch(DBRoute.log, "insert into t_perm_log_ent (fid, fperm_logid, fent_num) values (?, ?, ?)", params);
    }

    /** The business type of this code; null where none is stored, an error where one is required. */
    public static PermLogBusiType getPermLogBusiType(String busiType, boolean required) {
        List<DynamicObject> found = DataStore.get().query("bos_perm_logbusitype",
                new QFilter[]{new QFilter("number", "=", busiType)});
        if (found.isEmpty()) {
            if (required) {
                throw new KDBizException("The permission log has no business type " + busiType + ".");
            }
            return null;
        }
        return new PermLogBusiType(busiType, found.get(0).getString("name"));
    }

    /** Writes the log of an operation on these objects to the operation log; nothing where logging is off (no request). */
    public static void write(kd.bos.permission.model.perm.req.PermLogReq req, java.util.Collection<String> mainIds) {
        if (req == null) {
            return;
        }
        kd.bos.permission.cache.util.PermCommonUtil.addLog(req.getOpbtn(), req.getBusiFrom() + " " + mainIds,
                req.getFormIdentity(), req.getOperTime(), req.getClientIp(), req.getAppId());
    }
}
