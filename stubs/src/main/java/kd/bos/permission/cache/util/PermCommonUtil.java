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

    /** Whether users' passwords may be reset to the initial password: the setting perm.resetpwd.toinitial. */
    public static boolean isEnableResetUsrPwd2Orgnl() {
        return Boolean.parseBoolean(System.getProperty("perm.resetpwd.toinitial", "false"));
    }

    /** Whether users may be mailed a password-reset link: the setting perm.resetpwd.byemail. */
    public static boolean isEnableResetUsrOrgnlPwdByEmail() {
        return Boolean.parseBoolean(System.getProperty("perm.resetpwd.byemail", "false"));
    }

    /** Loads the users the request names, by id. */
    public static kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp getBaseDataDynMap(
            kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq req) {
        kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp resp = new kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp();
        if (req.getUserIdSet() != null) {
            for (Long id : req.getUserIdSet()) {
                kd.bos.dataentity.entity.DynamicObject user = kd.bos.orm.DataStore.get().load("bos_user", id);
                if (user != null) {
                    resp.getUserDynMap().put(id, user);
                }
            }
        }
        return resp;
    }

    /** Turns away a user who is neither a full-function user nor an administrator. */
    public static void showMesIfUserIsNotAdmin(kd.bos.form.events.PreOpenFormEventArgs e) {
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "当前用户不是全功能用户，也不是管理员，不能使用此功能", "PermCommonUtil_0", "bos-permission-cache"));
        }
    }

    /** Whether permission operations are logged in detail: the setting security.permLog, on unless set off. */
    public static boolean isEnablePermLog() {
        return Boolean.parseBoolean(System.getProperty("security.permLog", "true"));
    }

    /**
     * The user fields of an entity (those referring to bos_user) by key with their names, each
     * followed by the user's own fields as "field.userfield".
     */
    public static java.util.Map<String, String> getEntityUserFieldMap(String entityNum) {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNum);
        kd.bos.entity.MainEntityType userType = kd.bos.entity.EntityMetadataCache.getDataEntityType("bos_user");
        if (type == null) {
            return map;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getAllFields().values()) {
            String ref = p instanceof kd.bos.entity.property.MulBasedataProp ? ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId()
                    : p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null;
            if (!"bos_user".equals(ref)) {
                continue;
            }
            String name = nameOf(p);
            map.put(p.getName(), name);
            for (kd.bos.dataentity.metadata.IDataEntityProperty u : userType.getProperties()) {
                if (!"id".equals(u.getName())) {
                    map.put(p.getName() + "." + u.getName(), name + "." + nameOf(u));
                }
            }
        }
        return map;
    }

    /** The reference fields of an entity: key, name and the entity referred to. */
    public static java.util.List<String[]> getEntityBaseDataFieldInfo(String entityNum) {
        java.util.List<String[]> list = new java.util.ArrayList<>();
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNum);
        if (type == null) {
            return list;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getAllFields().values()) {
            String ref = p instanceof kd.bos.entity.property.MulBasedataProp ? ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId()
                    : p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null;
            if (ref != null) {
                list.add(new String[]{p.getName(), nameOf(p), ref});
            }
        }
        return list;
    }

    private static String nameOf(kd.bos.dataentity.metadata.IDataEntityProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
    }

    /** Takes out the columns of fields the standard data blacklists for the entity. */
    public static void removeExtraColumn(java.util.List<java.util.Map<String, Object>> columns, kd.bos.entity.MainEntityType type) {
        java.util.List<String> blacklisted = getFieldKeysFromStdBlackList(type.getName());
        columns.removeIf(c -> blacklisted.contains(String.valueOf(c.get("fieldName"))));
    }

    /** Checks that each condition is on a field of the entity with a compare type; a fault is thrown where asked for. */
    public static boolean validateFilterCondition(kd.bos.entity.MainEntityType type, kd.bos.entity.filter.FilterCondition condition,
            boolean throwException) {
        if (condition == null) {
            return true;
        }
        for (kd.bos.entity.filter.SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName() == null ? "" : row.getFieldName().split("\\.")[0];
            String fault = type.getProperty(field) == null ? "“" + row.getFieldName() + "”不是“" + type.getName() + "”的字段。"
                    : row.getCompareType() == null || row.getCompareType().isEmpty() ? "“" + row.getFieldName() + "”缺少比较方式。" : null;
            if (fault != null) {
                if (throwException) {
                    throw new kd.bos.exception.KDBizException(fault);
                }
                return false;
            }
        }
        return true;
    }

    public static void addLog(String opName, String opDescription, String bizObjID, java.util.Date operationTime) {
        addLog(opName, opDescription, bizObjID, null, "1", "", null, null, null, null, null, null, null);
    }

    public static void addLog(String opName, String opDescription, String bizObjID, java.util.Date operationTime, String bizNumber, String appId) {
        addLog(opName, opDescription, bizObjID, bizNumber, "1", "", null, null, null, null, null, null, appId);
    }

    /** Whether the system has a single organization (bos_org). */
    public static boolean isSingleOrg() {
        return kd.bos.orm.DataStore.get().loadAll("bos_org").size() <= 1;
    }

    /** The clouds the standard data leaves out: the setting product.blacklist.clouds, comma separated. */
    public static java.util.List<String> getCloudIdsFromStdBlackList() {
        return csv(System.getProperty("product.blacklist.clouds", ""));
    }

    /** The apps the standard data leaves out: the setting product.blacklist.apps, comma separated. */
    public static java.util.List<String> getAppIdsFromStdBlackList() {
        return csv(System.getProperty("product.blacklist.apps", ""));
    }

    /** The fields of a form the standard data leaves out: the setting product.blacklist.fields.<form>. */
    public static java.util.List<String> getFieldKeysFromStdBlackList(String formNum) {
        return csv(System.getProperty("product.blacklist.fields." + formNum, ""));
    }

    private static java.util.List<String> csv(String value) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The text with each backslash doubled, so JSON reads it as written. */
    public static String replaceBackSlach(String text) {
        return text == null ? null : text.replace("\\", "\\\\");
    }

    /** Whether users are told of changes to their permissions: the setting perm.authorityChangeNotice. */
    public static boolean isEnableAuthorityChangeNotice() {
        return Boolean.parseBoolean(System.getProperty("perm.authorityChangeNotice", "false"));
    }

    /** Whether administrators see only the users they manage: the setting perm.justShowAdminCharged. */
    public static boolean isEnableJustShowAdminCharged() {
        return Boolean.parseBoolean(System.getProperty("perm.justShowAdminCharged", "false"));
    }

    /** The apps kept for single users: the setting perm.userapps, comma separated. */
    public static java.util.List<String> getAllUserAppIds() {
        return csv(System.getProperty("perm.userapps", ""));
    }

    /** App id to the entity numbers this run mode hides in it. */
    public static java.util.Map<String, java.util.Set<String>> getRunModeBlackList_AppEntMap() {
        java.util.Map<String, java.util.Set<String>> map = new java.util.HashMap<>();
        kd.bos.permission.cache.helper.AppHelper.getAllAppIdNumberMap().forEach((appId, appNumber) -> {
            java.util.Set<String> ents = StrUtil.extractQuotedItemsToSet(
                    kd.bos.servicehelper.runmode.RunModeServiceHelper.getEntityNumFromBlacklist(appNumber));
            if (!ents.isEmpty()) {
                map.put(appId, ents);
            }
        });
        return map;
    }

    /** The deployed entities (t_meta_mainentityinfo) by number, with whether their metadata forbids data permissions. */
    public static java.util.Map<String, kd.bos.entity.PermissionControlType> getPermControlTypeOptimize() {
        java.util.Map<String, kd.bos.entity.PermissionControlType> map = new java.util.HashMap<>();
        java.util.List<String> entNums = kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select fid from t_meta_mainentityinfo", null, rs -> {
            java.util.List<String> list = new java.util.ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
        for (String entNum : entNums) {
            kd.bos.metadata.FormMetadata meta = kd.bos.metadata.FormMetadata.get(entNum);
            map.put(entNum, new kd.bos.entity.PermissionControlType(meta != null && Boolean.TRUE.equals(meta.getValue("forbidDataPerm"))));
        }
        return map;
    }

    public static void closeDataSet(kd.bos.algo.DataSet... dataSets) {
        for (kd.bos.algo.DataSet ds : dataSets) {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
