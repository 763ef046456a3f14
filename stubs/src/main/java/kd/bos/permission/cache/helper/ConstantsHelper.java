/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

/** The permission service's common texts. */
public class ConstantsHelper {
    public static String getSaveOk() {
        return ResManager.loadKDString("保存成功。", "ConstantsHelper_0", "bos-permission-cache");
    }

    public static String getSaveFail() {
        return ResManager.loadKDString("保存失败。", "ConstantsHelper_1", "bos-permission-cache");
    }

    public static String getPleaseChooseExcDataDesc() {
        return ResManager.loadKDString("请选择要执行的数据。", "ConstantsHelper_2", "bos-permission-cache");
    }
    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_Del", "bos-permission-business");
    }

    public static String getInTooMuchDesc(String fieldName, Integer maxCount) {
        return String.format(ResManager.loadKDString("“%1$s”不能超过%2$s个。", "ConstantsHelper_InTooMuch",
                "bos-permission-business"), fieldName, maxCount);
    }
    private static final String SYS = "bos-permission-cache";

    public static String getDesc_PleaseChooseEntNodeFirst() {
        return ResManager.loadKDString("请先选择业务对象节点。", "ConstantsHelper_0", SYS);
    }

    public static String getAssignObj() {
        return ResManager.loadKDString("分配对象", "ConstantsHelper_1", SYS);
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

    public static String getDesc_MutextValidator() {
        return ResManager.loadKDString("数据正被其他用户编辑，当前以查看方式打开。", "ConstantsHelper_MutexValidator",
                "bos-permission-business");
    }

    public static String getImportData() {
        return ResManager.loadKDString("引入数据", "ConstantsHelper_ImportData", "bos-permission-business");
    }
}
