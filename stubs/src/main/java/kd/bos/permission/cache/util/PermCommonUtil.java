/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.FormRuntime;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Common helpers of the permission service. Its switches are settings (system properties
 * "perm.&lt;name&gt;", off unless set); operation logs are kept in memory to be read.
 */
public class PermCommonUtil {
    private static final List<String> LOGS = new ArrayList<>();

    private static boolean setting(String name) {
        return Boolean.getBoolean("perm." + name);
    }

    public static boolean isEnablePermLog() {
        return setting("enablePermLog");
    }

    public static boolean isEnableAuthorityChangeNotice() {
        return setting("enableAuthorityChangeNotice");
    }

    public static boolean isEnableJustShowAdminCharged() {
        return setting("enableJustShowAdminCharged");
    }

    public static boolean isEnableValidateTime() {
        return setting("enableValidateTime");
    }

    public static boolean isSingleOrg() {
        return setting("singleOrg");
    }

    /** The lists of the standard product's black list: settings, comma separated. */
    public static List<String> getCloudIdsFromStdBlackList() {
        return list("stdBlackList.clouds");
    }

    public static List<String> getAppIdsFromStdBlackList() {
        return list("stdBlackList.apps");
    }

    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        return list("stdBlackList.fields." + formNum);
    }

    private static List<String> list(String name) {
        List<String> values = new ArrayList<>();
        for (String v : System.getProperty("perm." + name, "").split(",")) {
            if (!v.trim().isEmpty()) {
                values.add(v.trim());
            }
        }
        return values;
    }

    /** A rule text with its doubled backslashes made single. */
    public static String replaceBackSlach(String rule) {
        return rule == null ? null : rule.replace("\\\\", "\\");
    }

    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
        log(bizObjID + " " + opName + ": " + opDescription);
    }

    public static void addLog(String opName, String opDescription, String bizObjID, String number, Date operationTime,
                              String appId) {
        log(bizObjID + " " + opName + ": " + opDescription);
    }

    /** An operation log: the object, its number, the result ("1" success), the operation and its description. */
    public static void addLog(String opName, String opNameZhCn, String bizObjID, String number, String result, String op,
                              MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, Object[] opDescParams,
                              String opDescription, Object reserved1, Object reserved2, String appId) {
        log(bizObjID + " " + number + " " + op + " " + result + ": " + opDescription);
    }

    private static synchronized void log(String line) {
        LOGS.add(line);
    }

    public static synchronized List<String> getLogs() {
        return new ArrayList<>(LOGS);
    }

    public static synchronized void clearLogs() {
        LOGS.clear();
    }

    /** Opening a form is refused to a user who is neither a super user nor an administrator. */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                    "PermCommonUtil_0", "bos-permission-common"));
        }
    }

    /** Takes the lock of an object for an operation; false where another user holds it. */
    public static boolean requireOneMutex(String objId, String objNumber, String operationKey, String entityNum,
                                          String operationName, boolean isStrict, String groupId) {
        return MutexHelper.require(entityNum, operationKey, objId);
    }

    public static void releasOneMutex(String objId, String operationKey, String entityNum, String operationName) {
        MutexHelper.release(entityNum, operationKey, objId);
    }

    /** Brings an open page to the front: here the page stays open and the user works in it again. */
    public static void redirectToExistedPage(String pageId, IFormView view) {
        FormRuntime.log("returned to page " + pageId);
    }

    /** The base-data fields of an entity, key to name; an entry's as "entry.field". */
    public static java.util.Map<String, String> getEntityBaseDataField(String entityNum) {
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
        if (entityNum == null || kd.bos.metadata.FormMetadata.get(entityNum) == null) {
            return fields;
        }
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNum);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                fields.put(p.getName(), p.getDisplayName().getLocaleValue());
            } else if (p instanceof kd.bos.entity.property.EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                for (kd.bos.dataentity.metadata.IDataEntityProperty e : ((kd.bos.entity.property.EntryProp) p).getItemType().getProperties()) {
                    if (e instanceof kd.bos.entity.property.BasedataProp) {
                        fields.put(p.getName() + "." + e.getName(), e.getDisplayName().getLocaleValue());
                    }
                }
            }
        }
        return fields;
    }

    /** The entities the base-data fields of these entities refer to. */
    public static java.util.Set<String> getEntityBaseDataType(java.util.List<String> entityNums) {
        java.util.Set<String> types = new java.util.LinkedHashSet<>();
        for (String entityNum : entityNums) {
            if (entityNum == null || kd.bos.metadata.FormMetadata.get(entityNum) == null) {
                continue;
            }
            kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNum);
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                if (p instanceof kd.bos.entity.property.BasedataProp) {
                    types.add(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId());
                } else if (p instanceof kd.bos.entity.property.EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                    for (kd.bos.dataentity.metadata.IDataEntityProperty e : ((kd.bos.entity.property.EntryProp) p).getItemType().getProperties()) {
                        if (e instanceof kd.bos.entity.property.BasedataProp) {
                            types.add(((kd.bos.entity.property.BasedataProp) e).getBaseEntityId());
                        }
                    }
                }
            }
        }
        return types;
    }

    /** How many values a user-group rule's field may hold: setting perm.grpRefValueMaxCount, 1000 by default. */
    public static int getGrpRefValueMaxCount() {
        return Integer.getInteger("perm.grpRefValueMaxCount", 1000);
    }

    /** The apps and entities a business role reaches: its own permissions and its common roles'. */
    public static java.util.Map<String, java.util.List<String>> getAppEntityByBizRole(Long bizRoleId) {
        java.util.Map<String, java.util.List<String>> map = new java.util.LinkedHashMap<>();
        for (kd.bos.permission.api.BizRoleInfo.BizRolePerm perm : kd.bos.permission.cache.BizRoleService.getBizRolePermByBizRoleId(bizRoleId)) {
            java.util.List<String> ents = map.computeIfAbsent(perm.getBizappid(), k -> new java.util.ArrayList<>());
            if (!ents.contains(perm.getEntitytypeid())) {
                ents.add(perm.getEntitytypeid());
            }
        }
        for (kd.bos.permission.log.model.LogCommonRole role : kd.bos.permission.log.helper.PermBusiRoleLogHelper.getCommonRoleList(bizRoleId, null)) {
            kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "select distinct fbizappid, fentitytypeid from t_perm_rolepermdetial where froleid = ?",
                    new Object[]{role.getRoleId()}, rs -> {
                        while (rs.next()) {
                            java.util.List<String> ents = map.computeIfAbsent(rs.getString(1), k -> new java.util.ArrayList<>());
                            if (!ents.contains(rs.getString(2))) {
                                ents.add(rs.getString(2));
                            }
                        }
                        return null;
                    });
        }
        return map;
    }

    /** Refuses a disabled user with the message given. */
    public static void checkUserEnable(Long userId, String message) {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.orm.DataStore.get().load("bos_user", userId);
        if (user == null || !user.getBoolean("enable")) {
            throw new kd.bos.exception.KDBizException(message);
        }
    }

    /** The robot users: the stored users of user type "robot" (setting perm.robotUserType, "8" by default). */
    public static List<Long> getRobotIds() {
        List<Long> ids = new ArrayList<>();
        String robotType = System.getProperty("perm.robotUserType", "8");
        for (kd.bos.dataentity.entity.DynamicObject user : kd.bos.orm.DataStore.get().loadAll("bos_user")) {
            if (user.containsProperty("usertype") && robotType.equals(user.getString("usertype"))) {
                ids.add(user.getLong("id"));
            }
        }
        return ids;
    }
}
