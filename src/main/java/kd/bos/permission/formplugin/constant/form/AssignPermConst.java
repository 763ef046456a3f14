package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/** The texts of the permission-assignment forms. */
public class AssignPermConst {
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /** Shown once a deletion is done. */
    public static String getINFO_DEL_SUCCESS() {
        return ResManager.loadKDString("删除成功。", "AssignPermConst_0", SYSTEM_TYPE);
    }
}
