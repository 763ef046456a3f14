/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.FormRuntime;
import kd.bos.orm.DataStore;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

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

    /** How permission is controlled on each business object of the store: "forbidDataPerm" in its metadata. */
    public static Map<String, PermissionControlType> getPermControlTypeOptimize() {
        Map<String, PermissionControlType> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            FormMetadata meta = FormMetadata.get(obj.getString("number"));
            map.put(obj.getString("number"), new PermissionControlType(meta != null && Boolean.TRUE.equals(meta.getValue("forbidDataPerm"))));
        }
        return map;
    }

    public static void closeDataSet(DataSet... dataSets) {
        for (DataSet ds : dataSets) {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /** Only administrators and super users may open a permission page. */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isAdminUser(userId) && !PermissionServiceHelper.isSuperUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("只有管理员才能访问当前页面。", "PermCommonUtil_0", "bos-permission-cache"));
        }
    }

    /** The apps given with their extension apps. */
    public static List<String> getExtAppByAppId(List<String> appIds) {
        List<String> all = new ArrayList<>(appIds);
        AppHelper.getExtAppAndOrgnlAppRel().forEach((app, ori) -> {
            if (appIds.contains(ori) && !all.contains(app)) {
                all.add(app);
            }
        });
        return all;
    }

    /** The business objects the run mode leaves out, by app id: security.runmode.blacklist.<appNumber> as 'a','b'. */
    public static Map<String, Set<String>> getRunModeBlackList_AppEntMap() {
        Map<String, Set<String>> map = new HashMap<>();
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            String list = RunModeServiceHelper.getEntityNumFromBlacklist(app.getString("number"));
            Set<String> nums = new HashSet<>();
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty()) {
                    nums.add(s.trim().replace("'", ""));
                }
            }
            if (!nums.isEmpty()) {
                map.put(String.valueOf(app.getPkValue()), nums);
            }
        }
        return map;
    }

    /** The names of the business objects of the store, by number. */
    public static Map<String, String> getAllEntNumAndNameMap() {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            map.put(obj.getString("number"), obj.getString("name"));
        }
        return map;
    }

    /** Whether layouts are checked on their own: the system property security.layoutCheckPerm. */
    public static boolean hasEnabledLayoutCheckPerm() {
        return Boolean.parseBoolean(System.getProperty("security.layoutCheckPerm", "false"));
    }

    /** The dimension types a dimension may be assigned in: itself. */
    public static String[] getSuitableDimType(String dimension) {
        return new String[]{dimension};
    }

    /** Whether each business object shows on the permission trees: "false" where its metadata sets "showOnTree" false. */
    public static void getFormShowOnTreeStatusMap(Map<String, Object> params, Map<String, String> statusMap) {
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            FormMetadata meta = FormMetadata.get(obj.getString("number"));
            if (meta != null && Boolean.FALSE.equals(meta.getValue("showOnTree"))) {
                statusMap.put(obj.getString("number"), "false");
            }
        }
    }

    /** Whether the system administration apps are assigned like others: security.sysAuthority. */
    public static boolean isEnableSysAuthority() {
        return Boolean.parseBoolean(System.getProperty("security.sysAuthority", "false"));
    }

    /** A user of the platform's own operators: bos_user's "iscosmic". */
    public static boolean isCosmicUser(long userId) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        return user != null && user.containsProperty("iscosmic") && user.getBoolean("iscosmic");
    }

    /** Whether the product settings' black lists apply: security.productSetting. */
    public static boolean isEnableProductSetting() {
        return Boolean.parseBoolean(System.getProperty("security.productSetting", "false"));
    }

    /** The entity each form works on, "empty" where the form has none. */
    public static Map<String, String> getEntityNumsByFormNums(List<String> formNums) {
        Map<String, String> map = new HashMap<>();
        for (String formNum : formNums) {
            FormMetadata meta = FormMetadata.get(formNum);
            map.put(formNum, meta == null ? "empty" : meta.getEntityId());
        }
        return map;
    }
}
