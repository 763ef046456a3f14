/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.util;

import kd.bos.db.DB;

/** Numbers of permission log records. */
public class PermLogUtil {
    public static String getPermLogFnumber() {
        return "PL" + DB.genLongId("t_perm_log");
    }
}
