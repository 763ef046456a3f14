/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

/** The licence service. The stand-in's licence server refuses every request: no licence group is added. */
public class LicenseServiceHelper {
    /** Asks for the users' licences on the apps' objects; refused, so false. */
    public static boolean addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntities) {
        return false;
    }

    /** Asks for the user's licences on the apps' objects; refused, so false. */
    public static boolean addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> appEntities) {
        return false;
    }
}
