/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bd.log.api.model.BDLogInfo;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Business-data logs, kept in memory to be read and written to the permission log. */
public class BDLogHelper {
    private static final List<BDLogInfo> LOGS = new ArrayList<>();

    /** Keeps the log, and writes each of its records to the permission log (t_perm_log). */
    public static synchronized void addBDLog(BDLogInfo info) {
        LOGS.add(info);
        for (Map<String, Object> r : info.getRecords()) {
            DB.execute(DBRoute.log, "insert into t_perm_log (fid, fnumber, fbusi_type, fapp_id, fform_identity, fop, "
                    + "fop_item_id, fop_item_number, fop_item_name, fdiff_content, foper_id) values (?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{DB.genLongId("t_perm_log"), r.get("number"), r.get("busi_type"), r.get("app_id"),
                            r.get("form_identity"), r.get("op"), r.get("op_item_id"), r.get("op_item_number"),
                            r.get("op_item_name"), r.get("diff_content"), r.get("oper_id")});
        }
    }
}
