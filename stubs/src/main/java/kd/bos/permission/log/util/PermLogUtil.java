/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.util;

import kd.bos.orm.DataStore;
import kd.bos.db.DB;

public class PermLogUtil {
    public static String getPermLogFnumber() {
        return "PL" + DB.genLongId("t_perm_log");
    }
}
