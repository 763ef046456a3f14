package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/** The texts of the common-role edit form. */
public class RoleEditNewConst {
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /** Shown where an unsaved role is to be deleted. */
    public static String getINFO_CANT_DEL() {
        return ResManager.loadKDString("角色尚未保存，不能删除。", "RoleEditNewConst_0", SYSTEM_TYPE);
    }

    /** Shown where a disabled role is to be deleted. */
    public static String getINFO_DEL_DISABLE() {
        return ResManager.loadKDString("已禁用的角色不允许删除。", "RoleEditNewConst_1", SYSTEM_TYPE);
    }
}
