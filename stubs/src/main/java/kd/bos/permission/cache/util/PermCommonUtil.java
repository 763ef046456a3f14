/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Common helpers of the permission service. Its switches are the permission parameters, which the
 * stand-in reads from the settings (system properties) security.perm.validateTime,
 * security.perm.log, security.perm.oldDataRule and security.perm.justShowAdminCharged; all off
 * unless set.
 */
public class PermCommonUtil {
    private static final Map<String, String> MUTEXES = new HashMap<>();

    public static boolean isEnableValidateTime() {
        return Boolean.getBoolean("security.perm.validateTime");
    }

    public static boolean isEnablePermLog() {
        return Boolean.getBoolean("security.perm.log");
    }

    public static boolean hasEnableOldDataRule() {
        return Boolean.getBoolean("security.perm.oldDataRule");
    }

    public static boolean isEnableJustShowAdminCharged() {
        return Boolean.getBoolean("security.perm.justShowAdminCharged");
    }

    /** The ids of the robot users: the users of the store whose user type is "robot". */
    public static List<Long> getRobotIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id, usertype", null)) {
            if ("robot".equals(user.getString("usertype"))) {
                ids.add(user.getLong("id"));
            }
        }
        return ids;
    }

    /** Refuses, with the message, a user that is disabled. */
    public static void checkUserEnable(Long userId, String message) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id, enable", new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null && !user.getBoolean("enable")) {
            throw new KDBizException(new ErrorCode("checkUserEnable", message));
        }
    }

    /**
     * Forgets, for the users, which forms of the apps' entities they were shown. The stand-in keeps
     * no such memory, so there is nothing to forget.
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appEntities, boolean async) {
    }

    /** Takes the edit lock of a data object for an operation; false where another user holds it. */
    public static synchronized boolean requireOneMutex(String dataObjId, String dataObjNumber, String operationKey,
            String entityKey, String groupId, boolean isStrict, String mutexGroup) {
        String key = entityKey + "|" + operationKey + "|" + dataObjId;
        String me = RequestContext.get().getUserId();
        String holder = MUTEXES.putIfAbsent(key, me);
        return holder == null || holder.equals(me);
    }

    /** Gives the edit lock back. */
    public static synchronized void releasOneMutex(String dataObjId, String operationKey, String entityKey, String groupId) {
        MUTEXES.remove(entityKey + "|" + operationKey + "|" + dataObjId);
    }

    /** Writes an operation log record (t_perm_log) of the form's operation on its object. */
    public static void addLog(Object opItemId, Object opItemName, String formNum, String opItemNumber, String status,
            String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, String[] opDescParams,
            String opDescription, Object diffContent, Object busiType, String appId) {
        DB.execute(DBRoute.log, "insert into t_perm_log (fid, fapp_id, fform_identity, fop, fop_item_number, fdiff_content) "
                + "values (?,?,?,?,?,?)", new Object[]{DB.genLongId("t_perm_log"), appId, formNum, opKey, opItemNumber,
                opDescription});
    }
}
