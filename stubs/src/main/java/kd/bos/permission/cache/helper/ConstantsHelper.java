/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/** Texts the permission forms share. */
public class ConstantsHelper {
    private static final String SYSTEM = "bos-permission-cache";

    public static String getInTooMuchDesc(String fieldName, int maxCount) {
        return String.format(ResManager.loadKDString("“%1$s”最多选择%2$s个。", "ConstantsHelper_0", SYSTEM), fieldName, maxCount);
    }

    public static String getDesc_MutextValidator() {
        return ResManager.loadKDString("数据正被其他用户编辑，只能查看。", "ConstantsHelper_1", SYSTEM);
    }

    public static String getSureDesc() {
        return ResManager.loadKDString("确定", "ConstantsHelper_2", SYSTEM);
    }

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_3", SYSTEM);
    }

    public static String getSyncByGroup() {
        return ResManager.loadKDString("同步", "ConstantsHelper_4", SYSTEM);
    }

    public static String getPleaseChooseExcDataDesc() {
        return ResManager.loadKDString("请选择要执行的数据。", "ConstantsHelper_5", SYSTEM);
    }

    /** Names joined with "、", followed by "等" where there are more than three. */
    public static String getDesc_MultiItems(List<Object> names) {
        String joined = names.stream().limit(3).map(String::valueOf).collect(Collectors.joining("、"));
        return names.size() > 3 ? joined + ResManager.loadKDString("等", "ConstantsHelper_6", SYSTEM) : joined;
    }

    /** No right to an operation of an entity. */
    public static String getDesc_NoPerm(String entityNum, String permItem) {
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "ConstantsHelper_7", SYSTEM),
                FormHelper.getRuntimeFormName(entityNum), permItem);
    }

    public static String getDesc_PleaseChooseEntNodeFirst() {
        return ResManager.loadKDString("请先选择业务对象节点。", "ConstantsHelper_0", SYSTEM);
    }

    public static String getAssignObj() {
        return ResManager.loadKDString("分配对象", "ConstantsHelper_1", SYSTEM);
    }
    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_Del", "bos-permission-business");
    }

    public static String getDisable() {
        return ResManager.loadKDString("禁用", "ConstantsHelper_4", SYSTEM);
    }

    public static String getEnable() {
        return ResManager.loadKDString("启用", "ConstantsHelper_5", SYSTEM);
    }

    public static String getInTooMuchDesc(String fieldName, Integer maxCount) {
        return String.format(ResManager.loadKDString("“%1$s”不能超过%2$s个。", "ConstantsHelper_InTooMuch",
                "bos-permission-business"), fieldName, maxCount);
    }

    public static String getImportData() {
        return ResManager.loadKDString("引入数据", "ConstantsHelper_ImportData", "bos-permission-business");
    }

    /** That a role (side "role") or a user (side "user") holds too many rows of the dimension type to edit here. */
    public static String getOneDimUserRoleTooMuchDesc(String side, String dimType) {
        return String.format(ResManager.loadKDString("%1$s在“%2$s”下的分配超过%3$s条，请通过列表维护。",
                "ConstantsHelper_onedim", "bos-permission-cache"), "role".equals(side) ? "角色" : "用户", dimType,
                kd.bos.permission.cache.constant.PermHelperConst.ONEDIM_USERROLE_MAXNUM);
    }

    /** That a user (side "user") or role would hold too many rows. */
    public static String getUserRoleTooMuchDesc(String side) {
        return String.format(ResManager.loadKDString("%1$s单一维度的分配不能超过%2$s条。", "ConstantsHelper_toomuch",
                "bos-permission-cache"), "user".equals(side) ? "用户" : "角色",
                kd.bos.permission.cache.constant.PermHelperConst.ONEDIM_USERROLE_MAXNUM);
    }

    public static String getUserRoleSqlTooLongDesc() {
        return String.format(ResManager.loadKDString("一次修改的角色或维度不能超过%s个。", "ConstantsHelper_sqltoolong",
                "bos-permission-cache"), kd.bos.permission.cache.constant.PermHelperConst.CONST_100000);
    }
    public static String getSaveOk() {
        return ResManager.loadKDString("保存成功。", "ConstantsHelper_0", "bos-permission-cache");
    }

    public static String getSaveFail() {
        return ResManager.loadKDString("保存失败。", "ConstantsHelper_1", "bos-permission-cache");
    }

    public static String getFuncPerm() {
        return ResManager.loadKDString("功能权限", "ConstantsHelper_9", SYSTEM);
    }

    /** The root node of a permission tree ("-1"), with room for children where it has any. */
    public static kd.bos.entity.tree.TreeNode getTreeRootNode(boolean isParent, String text) {
        return new kd.bos.entity.tree.TreeNode("", "-1", text, isParent);
    }

    public static String getAdminCannotUseDesc() {
        return ResManager.loadKDString("当前用户不是管理员，不能使用此功能。", "ConstantsHelper_10", SYSTEM);
    }

    public static String getAllreadyAssignDesc() {
        return ResManager.loadKDString("已分配", "ConstantsHelper_11", SYSTEM);
    }
}
