/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

/** The permission service's texts. */
public class ConstantsHelper {
    private static final String SYS = "bos-permission-cache";

    public static String getDesc_PleaseChooseEntNodeFirst() {
        return ResManager.loadKDString("请先选择业务对象节点。", "ConstantsHelper_0", SYS);
    }

    public static String getAssignObj() {
        return ResManager.loadKDString("分配对象", "ConstantsHelper_1", SYS);
    }

    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_2", SYS);
    }

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_3", SYS);
    }

    public static String getDisable() {
        return ResManager.loadKDString("禁用", "ConstantsHelper_4", SYS);
    }

    public static String getEnable() {
        return ResManager.loadKDString("启用", "ConstantsHelper_5", SYS);
    }

    public static String getInTooMuchDesc(String fieldName, Integer maxCount) {
        return ResManager.loadKDString("“%1$s”最多只能选择%2$s个。", "ConstantsHelper_6", SYS, fieldName, maxCount);
    }

    public static String getDesc_MutextValidator() {
        return ResManager.loadKDString("数据正被其他用户编辑，当前只能查看。", "ConstantsHelper_mutex", "bos-permission-cache");
    }

    public static String getFuncPerm() {
        return ResManager.loadKDString("功能权限", "ConstantsHelper_9", SYS);
    }

    /** The root node of a permission tree ("-1"), with room for children where it has any. */
    public static kd.bos.entity.tree.TreeNode getTreeRootNode(boolean isParent, String text) {
        return new kd.bos.entity.tree.TreeNode("", "-1", text, isParent);
    }

    public static String getAdminCannotUseDesc() {
        return ResManager.loadKDString("当前用户不是管理员，不能使用此功能。", "ConstantsHelper_10", SYS);
    }

    public static String getAllreadyAssignDesc() {
        return ResManager.loadKDString("已分配", "ConstantsHelper_11", SYS);
    }
}
