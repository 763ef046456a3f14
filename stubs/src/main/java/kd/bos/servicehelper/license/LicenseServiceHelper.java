/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.mvc.FormRuntime;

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
}
