/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The object a form's permissions are checked on: its entity, or its layout where layouts check permissions. */
public class CheckPermObj {
    private String entityNum;
    private boolean enableLayoutCheckPerm;

    /** The object of the form (t_meta_formdesign's entity); a form with no layout checks on itself. */
    public static CheckPermObj getCheckPermObj(String formNum) {
        CheckPermObj obj = new CheckPermObj();
        obj.entityNum = formNum;
        obj.enableLayoutCheckPerm = kd.bos.permission.cache.util.PermCommonUtil.hasEnabledLayoutCheckPerm();
        try (DataSet ds = DB.queryDataSet("CheckPermObj", DBRoute.meta,
                "select fentityid from t_meta_formdesign where fnumber = ?", new Object[]{formNum})) {
            for (Row r : ds) {
                if (r.getString("fentityid") != null) {
                    obj.entityNum = r.getString("fentityid");
                }
            }
        }
        return obj;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public boolean isEnableLayoutCheckPerm() {
        return enableLayoutCheckPerm;
    }
}
