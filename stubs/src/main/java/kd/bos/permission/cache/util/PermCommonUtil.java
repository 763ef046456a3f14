/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.mvc.FormRuntime;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermCommonUtil {
    /**
     * Writes a permission operation log entry; the stand-in's log is the one the user sees:
     * form, business number, operation, status ("1" success) and description.
     */
    public static void addLog(String opName, String opDescription, String formNum, String bizNumber, String status,
            String opBtn, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String[] opDescParam,
            String oldOpDescription, Object diffData, Object diffDetail, String appId) {
        String name = opNameBridge != null ? opNameBridge.loadKDString() : opName;
        String desc = opDescBridge != null ? opDescBridge.loadKDString() : opDescription;
        if (desc != null && opDescParam != null && opDescParam.length > 0) {
            desc = String.format(desc, (Object[]) opDescParam);
        }
        if (desc == null) {
            desc = oldOpDescription;
        }
        FormRuntime.log("permission log [" + appId + "] " + formNum + (bizNumber == null ? "" : " " + bizNumber) + " "
                + opBtn + " " + ("1".equals(status) ? "ok" : "failed") + ": " + name + " / " + desc);
    }

    public static boolean isSuperUser(long userId) {
        return PermissionServiceHelper.isSuperUser(userId);
    }

    /** Whether users' passwords may be reset to the initial password (user parameter resetpwd2orgnl). */
    public static boolean isEnableResetUsrPwd2Orgnl() {
        return Boolean.TRUE.equals(kd.bos.param.ParameterWriter.getBillParameters("bos_user").get("resetpwd2orgnl"));
    }

    /** Whether users may be mailed a password-reset link (user parameter resetpwdbyemail). */
    public static boolean isEnableResetUsrOrgnlPwdByEmail() {
        return Boolean.TRUE.equals(kd.bos.param.ParameterWriter.getBillParameters("bos_user").get("resetpwdbyemail"));
    }
}
