/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import kd.bos.form.IFormView;
import kd.bos.mvc.FormRuntime;
import kd.bos.orm.DataStore;

/**
 * Common permission settings and the operation log. Settings come from the system properties
 * security.authorityChangeNotice, security.justShowAdminCharged and security.blacklist.* (comma lists);
 * the operation log goes to the JVM's logging.
 */
public class PermCommonUtil {
    private static final Logger LOG = Logger.getLogger("kd.bos.permission.log");

    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
        addLog(opName, opDescription, bizObjID, operationTime, null, null);
    }

    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime,
                              String bizAppId, String appId) {
        LOG.info(opName + " " + bizObjID + " " + (appId == null ? "" : appId + " ") + opDescription);
    }

    public static List<String> getAppIdsFromStdBlackList() {
        return setting("security.blacklist.apps");
    }

    public static List<String> getCloudIdsFromStdBlackList() {
        return setting("security.blacklist.clouds");
    }

    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        return setting("security.blacklist.fields." + formNum);
    }

    public static boolean isEnableAuthorityChangeNotice() {
        return Boolean.parseBoolean(System.getProperty("security.authorityChangeNotice", "false"));
    }

    public static boolean isEnableJustShowAdminCharged() {
        return Boolean.parseBoolean(System.getProperty("security.justShowAdminCharged", "false"));
    }

    /** One organisation only in the store. */
    public static boolean isSingleOrg() {
        return DataStore.get().loadAll("bos_org").size() <= 1;
    }

    /** Escaped quotes of a stored JSON text made plain. */
    public static String replaceBackSlach(String text) {
        return text == null ? null : text.replace("\\", "");
    }

    private static List<String> setting(String key) {
        String value = System.getProperty(key, "");
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    /** A page already open is shown again instead of opening a second one. */
    public static void redirectToExistedPage(String pageId, IFormView view) {
        IFormView page = view.getView(pageId);
        FormRuntime.log("switched to " + (page == null ? pageId : page.getFormShowParameter().getFormId()));
    }
}
