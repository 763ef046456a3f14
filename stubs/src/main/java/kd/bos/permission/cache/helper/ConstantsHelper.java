/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

public class ConstantsHelper {
    public static String getInTooMuchDesc(String fieldName, int maxCount) {
        return String.format(ResManager.loadKDString("“%1$s”最多选择%2$s个。", "ConstantsHelper_0", "bos-permission-cache"),
                fieldName, maxCount);
    }

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_1", "bos-permission-cache");
    }

    public static String getEnable() {
        return ResManager.loadKDString("启用", "ConstantsHelper_2", "bos-permission-cache");
    }

    public static String getDisable() {
        return ResManager.loadKDString("禁用", "ConstantsHelper_3", "bos-permission-cache");
    }

    public static String getAssignObj() {
        return ResManager.loadKDString("分配对象", "ConstantsHelper_4", "bos-permission-cache");
    }
}
