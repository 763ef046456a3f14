/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.util;

import kd.bos.db.DB;

/** Helpers of the permission log. */
public class PermLogUtil {
    /** A new number for a permission log record. */
    public static String getPermLogFnumber() {
        return "PL" + DB.genLongId("t_perm_log");
    }
}
