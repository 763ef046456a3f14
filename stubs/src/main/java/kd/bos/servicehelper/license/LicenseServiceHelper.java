/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

/**
 * The licence service. The stand-in holds no licence: every check refuses. The licence's mode type
 * and the product version are settings (security.license.modeType, security.productVersion).
 */
public class LicenseServiceHelper {
    public static int getModeType() {
        return Integer.parseInt(System.getProperty("security.license.modeType", "0"));
    }

    public static String getProductVersion() {
        return System.getProperty("security.productVersion", "5.0");
    }

    /** Whether the licence covers a perform group: the stand-in holds no licence. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, String.format(ResManager.loadKDString(
                "未获得“%s”的许可，请联系管理员。", "LicenseServiceHelper_0", "bos-license"), groupNumber));
    }

    /** Asks for the users' licences on the apps' objects: the stand-in holds no licence, so refused (false). */
    public static boolean addUsersLicGroupByBizAppAndBizObj(java.util.List<Long> userIds,
            java.util.Map<String, java.util.List<String>> appEntities) {
        return false;
    }

    /** Asks for the user's licences on the apps' objects: refused (false). */
    public static boolean addUserLicGroupByBizAppAndBizObj(Long userId, java.util.Map<String, java.util.List<String>> appEntities) {
        return false;
    }
}
