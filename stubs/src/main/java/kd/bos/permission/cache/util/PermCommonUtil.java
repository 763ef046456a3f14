/*
 * Stand-in for the permission service layer, which cannot be had here: the permission settings
 * come from the stand-in's stored parameters (bos_perm_param, the first row; off where none), the
 * product's standard blacklists from settings (system properties, comma separated), the mutexes
 * are held in memory by user.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListColumn;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class PermCommonUtil {
    private static boolean param(String key) {
        List<DynamicObject> params = DataStore.get().loadAll("bos_perm_param");
        return !params.isEmpty() && params.get(0).getBoolean(key);
    }

    /** Whether lists show only the users and data within the administrator's charge. */
    public static boolean isEnableJustShowAdminCharged() {
        return param("enablejustshowadmincharged");
    }

    /** Whether assignments carry a validity time (start and end). */
    public static boolean isEnableValidateTime() {
        return param("enablevalidatetime");
    }

    /** Whether permission changes are logged. */
    public static boolean isEnablePermLog() {
        return param("enablepermlog");
    }

    public static boolean isEnableAuthorityChangeNotice() {
        return param("enableauthoritychangenotice");
    }

    /** Hides (or shows) the columns of a list or F7 list. */
    public static void listAndF7HideOrShowColumn(BeforeCreateListColumnsArgs args, Set<String> columns, boolean hide) {
        for (ListColumn column : args.getListColumns()) {
            if (columns.contains(column.getKey())) {
                column.setVisible(!hide);
            }
        }
    }

    /** Refuses, with the message, a user who is disabled. */
    public static void checkUserEnable(Long userId, String message) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        if (user != null && !user.getBoolean("enable")) {
            throw new KDBizException(message);
        }
    }

    /** Refuses, with the message, a robot user. */
    public static void checkRobots(Long userId, String message) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        if (user != null && user.getBoolean("isrobot")) {
            throw new KDBizException(message);
        }
    }

    /** Brings the page already open forward instead of opening it again. */
    public static void redirectToExistedPage(String pageId, IFormView view) {
        FormView page = FormRuntime.getView(pageId);
        if (page != null) {
            FormRuntime.activate(page);
        }
    }

    private static final Map<String, String> MUTEXES = new HashMap<>();

    /** Takes the lock of an object's operation for the current user; false where another user holds it. */
    public static synchronized boolean requireOneMutex(String dataId, String number, String opKey, String entity,
                                                       String operationKey, boolean isStrict, String groupId) {
        String key = entity + "|" + dataId + "|" + opKey;
        String user = RequestContext.get().getUserId();
        String holder = MUTEXES.putIfAbsent(key, user);
        return holder == null || holder.equals(user);
    }

    /** Whether there is one organisation only. */
    public static boolean isSingleOrg() {
        return DataStore.get().loadAll("bos_org").size() <= 1;
    }

    /** Writes the operation log (bos_operationlog). */
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
        addLog(opName, opDescription, bizObjID, operationTime, null, null);
    }

    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime,
                              String clientIp, String appId) {
        DynamicObject log = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("bos_operationlog"));
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("bizobjid", bizObjID);
        log.set("optime", operationTime == null ? new Date() : operationTime);
        log.set("bizappid", appId);
        log.set("user", RequestContext.get().getCurrUserId());
        DataStore.get().save(log);
    }

    private static List<String> setting(String key) {
        String v = System.getProperty(key, "");
        List<String> list = new ArrayList<>();
        for (String s : Arrays.asList(v.split(","))) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    public static List<String> getCloudIdsFromStdBlackList() {
        return setting("perm.std.blacklist.clouds");
    }

    public static List<String> getAppIdsFromStdBlackList() {
        return setting("perm.std.blacklist.apps");
    }

    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        return setting("perm.std.blacklist.fields." + formNum);
    }

    /** The text without its backslashes. */
    public static String replaceBackSlach(String text) {
        return text == null ? null : text.replace("\\", "");
    }

    /** How permissions control each stored business object of these numbers (bos_entityobject). */
    public static Map<String, kd.bos.entity.PermissionControlType> getPermControlType(Set<String> entNums) {
        Map<String, kd.bos.entity.PermissionControlType> map = new HashMap<>();
        for (DynamicObject e : DataStore.get().loadAll("bos_entityobject")) {
            if (entNums.contains(e.getString("number"))) {
                map.put(e.getString("number"), new kd.bos.entity.PermissionControlType(e.getBoolean("controlfunction"),
                        e.getString("dimension")));
            }
        }
        return map;
    }

    /** The stored user types (bos_usertype), their names by key. */
    public static Map<Long, String> getBosUserTypeMap() {
        Map<Long, String> map = new java.util.LinkedHashMap<>();
        for (DynamicObject t : DataStore.get().loadAll("bos_usertype")) {
            map.put(t.getLong("id"), t.getString("name"));
        }
        return map;
    }
}
