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

    public static String getOneDimUserRoleTooMuchDesc(String type, String dimType) {
        return ResManager.loadKDString("分配的用户过多，请使用“展开分配用户”查看和分配。", "ConstantsHelper_7", SYS);
    }

    public static String getDesc_MutextValidator() {
        return ResManager.loadKDString("当前数据正被其他用户修改，请稍后再试。", "ConstantsHelper_8", SYS);
    }
}
