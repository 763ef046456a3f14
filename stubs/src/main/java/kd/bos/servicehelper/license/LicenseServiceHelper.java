/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.mvc.FormRuntime;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

/** The licence service: the stand-in's licence server always refuses, so no seat is ever granted. */
public class LicenseServiceHelper {
    public static boolean addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> appEntityMap) {
        FormRuntime.log("licence refused for user " + userId);
        return false;
    }

    public static boolean addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntityMap) {
        FormRuntime.log("licence refused for users " + userIds);
        return false;
    }

    /** The licence's mode type: the stand-in's licence is one whose perform groups are checked (2). */
    public static int getModeType() {
        return 2;
    }

    /** The licensed product version: the stand-in's licence names version 5.0. */
    public static String getProductVersion() {
        return "5.0";
    }

    /** Whether the licence covers a perform group: the stand-in holds no licence. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, String.format(ResManager.loadKDString(
                "未获得“%s”的许可，请联系管理员。", "LicenseServiceHelper_0", "bos-license"), groupNumber));
    }
}
