/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The administrator schemes' system apps: the apps of the system cloud (number SYS). */
public class AdminSchemeHelper {
    public static List<String> queryAllSysApp(boolean includeExt, boolean onlyDeployed) {
        return queryAllSysApp(includeExt, onlyDeployed, false);
    }

    public static List<String> queryAllSysApp(boolean includeExt, boolean onlyDeployed, boolean onlyOriginal) {
        List<String> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("AdminSchemeHelper.sysApps", DBRoute.meta,
                "select app.fid, app.fmasterid, app.fdeploystatus from t_meta_bizapp app join t_meta_bizcloud c "
                        + "on c.fid = app.fbizcloudid where c.fnumber = 'SYS'", null)) {
            for (Row r : ds) {
                boolean ext = r.getString("fmasterid") != null && !r.getString("fmasterid").equals(r.getString("fid"));
                if ((onlyDeployed && !"2".equals(r.getString("fdeploystatus"))) || ((onlyOriginal || !includeExt) && ext)) {
                    continue;
                }
                ids.add(r.getString("fid"));
            }
        }
        return ids;
    }
}
