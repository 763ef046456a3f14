/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.util;

import kd.bos.orm.DataStore;

public class PermLogUtil {
    /** A new number for a permission log record. */
    public static String getPermLogFnumber() {
        return "PL" + DataStore.get().genLongId();
    }
}
