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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Arrays;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.entity.PermissionControlType;
import kd.bos.metadata.FormMetadata;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

/**
 * Common helpers of the permission service. Its switches are settings (system properties
 * "perm.&lt;name&gt;", off unless set), the data-rule ones the stored switch; operation logs are kept in memory to be read.
 */
public class PermCommonUtil {
    private static boolean setting(String name) {
        return Boolean.parseBoolean(System.getProperty("perm." + name, "false"));
    }

    /** Whether permission changes are logged. */
    public static boolean isEnablePermLog() {
        return param("enablepermlog") || setting("enablePermLog");
    }

    public static boolean isEnableAuthorityChangeNotice() {
        return param("enableauthoritychangenotice") || setting("enableAuthorityChangeNotice");
    }

    /** Whether lists show only the users and data within the administrator's charge. */
    public static boolean isEnableJustShowAdminCharged() {
        return param("enablejustshowadmincharged") || setting("enableJustShowAdminCharged");
    }

    /** Whether assignments carry a validity time (start and end): the setting, or the stored permission parameters. */
    public static boolean isEnableValidateTime() {
        return setting("enableValidateTime") || param("enablevalidatetime");
    }

    /** Whether there is one organisation only. */
    public static boolean isSingleOrg() {
        return DataStore.get().loadAll("bos_org").size() <= 1;
    }

    public static List<String> getCloudIdsFromStdBlackList() {
        return list(System.getProperty("perm.std.blacklist.clouds", ""));
    }

    public static List<String> getAppIdsFromStdBlackList() {
        return list(System.getProperty("perm.std.blacklist.apps", ""));
    }

    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        return list(System.getProperty("perm.std.blacklist.fields." + formNum, ""));
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The text without its backslashes. */
    public static String replaceBackSlach(String text) {
        return text == null ? null : text.replace("\\", "");
    }

    /** Writes an operation log (perm_log). */
    public static void addLog(String opName, String opDescription, String bizObjId, Date operationTime) {
        addLog(opName, opDescription, bizObjId, operationTime, null, null);
    }

    private static void log(String line) {
        FormRuntime.log(line);
    }

    /** Only administrators and super users may open a permission page. */
    public static void showMesIfUserIsNotAdmin(kd.bos.form.events.PreOpenFormEventArgs e) {
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "只有管理员才能访问当前页面。", "PermCommonUtil_0", "bos-permission-cache"));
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

    /** Brings the page already open forward instead of opening it again. */
    public static void redirectToExistedPage(String pageId, IFormView view) {
        FormView page = FormRuntime.getView(pageId);
        if (page != null) {
            FormRuntime.activate(page);
        }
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

    /** Refuses, with the message, a user who is disabled. */
    public static void checkUserEnable(Long userId, String message) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        if (user != null && !user.getBoolean("enable")) {
            throw new KDBizException(message);
        }
    }

    /**
     * The robot users: the stored users marked "isrobot", or of user type "robot" (setting
     * perm.robotUserType, "8" by default).
     */
    public static List<Long> getRobotIds() {
        List<Long> ids = new ArrayList<>();
        String robotType = System.getProperty("perm.robotUserType", "8");
        for (kd.bos.dataentity.entity.DynamicObject user : kd.bos.orm.DataStore.get().loadAll("bos_user")) {
            if (user.containsProperty("isrobot") && user.getBoolean("isrobot")
                    || user.containsProperty("usertype") && robotType.equals(user.getString("usertype"))) {
                ids.add(user.getLong("id"));
            }
        }
        return ids;
    }

    /** Whether the old data rules are on: the stored switch (perm_olddataruleenable, row 1), off where none is stored. */
    public static boolean hasEnableOldDataRule() {
        return dataRuleSwitch("enable_olddatarule");
    }

    /** Whether roles' data rules are kept in the new model: the stored switch, off where none is stored. */
    public static boolean hasEnableRoleDataRuleNewModel() {
        return dataRuleSwitch("enable_roledr_newmodel");
    }

    private static boolean dataRuleSwitch(String field) {
        DynamicObject row = DataStore.get().load("perm_olddataruleenable", 1L);
        return row != null && row.getBoolean(field);
    }

    public static boolean hasEnabledLayoutCheckPerm() {
        return setting("enableLayoutCheckPerm");
    }

    public static boolean isEnableSysAuthority() {
        return setting("enableSysAuthority");
    }

    public static boolean isEnableProductSetting() {
        return setting("enableProductSetting");
    }

    /** The user of the id is the platform's own (cosmic) user: the user numbered "cosmic". */
    public static boolean isCosmicUser(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{new QFilter("id", "=", userId)});
        return user != null && "cosmic".equals(user.getString("number"));
    }

    /**
     * The dimension of a control type, given by its number, entity or id (perm_ctrltype):
     * {number, entity, id, name}. A type not stored keeps the name given: {upper case, name, name, null}.
     */
    public static String[] getSuitableDimType(String dimType) {
        for (DynamicObject t : QueryServiceHelper.query("perm_ctrltype", "id,number,entity,name", null)) {
            if (dimType != null && (dimType.equalsIgnoreCase(t.getString("number")) || dimType.equals(t.getString("entity"))
                    || dimType.equals(t.getString("id")))) {
                return new String[]{t.getString("number"), t.getString("entity"), t.getString("id"), t.getString("name")};
            }
        }
        return new String[]{dimType == null ? null : dimType.toUpperCase(), dimType, dimType, null};
    }

    /** The stored user types (bos_usertype), their names by key. */
    public static Map<Long, String> getBosUserTypeMap() {
        Map<Long, String> map = new java.util.LinkedHashMap<>();
        for (DynamicObject t : DataStore.get().loadAll("bos_usertype")) {
            map.put(t.getLong("id"), t.getString("name"));
        }
        return map;
    }

    /** Offers the user types as the combo's items. */
    public static void buildUserTypeMulCombo(ComboEdit comboEdit) {
        if (comboEdit == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        for (Map.Entry<Long, String> e : getBosUserTypeMap().entrySet()) {
            items.add(new ComboItem(new LocaleString(e.getValue()), String.valueOf(e.getKey())));
        }
        comboEdit.setComboItems(items);
    }

    /** The users holding any of the roles (t_perm_userrole). */
    public static List<Long> getInfluencedUserByRole(List<String> roleIds) {
        List<Long> users = new ArrayList<>();
        for (String roleId : roleIds) {
            DB.query(DBRoute.permission, "select distinct fuserid from t_perm_userrole where froleid = ?", new Object[]{roleId}, rs -> {
                while (rs.next()) {
                    users.add(rs.getLong(1));
                }
                return null;
            });
        }
        return users;
    }

    /** Keeps the forms shown on the trees: a form whose dimension differs from the tree's is hidden where dimDiffHide is "1". */
    public static void getFormShowOnTreeStatusMap(Map<String, Object> paraMap, Map<String, String> ifControlMap) {
        if (paraMap == null || ifControlMap == null || !"1".equals(String.valueOf(paraMap.get("dimDiffHide")))) {
            return;
        }
        Object dimension = paraMap.get("dimension");
        for (DynamicObject f : QueryServiceHelper.query("perm_formctrltype", "entity,ctrltype", null)) {
            if (dimension != null && !dimension.equals(f.getString("ctrltype"))) {
                ifControlMap.put(f.getString("entity"), "false");
            }
        }
    }

    /**
     * The run mode's blacklist: app id to the entity numbers hidden, those of the setting
     * perm.runmode.blacklist ("appId:ent;ent,...") and those the run mode hides in each app.
     */
    public static Map<String, Set<String>> getRunModeBlackList_AppEntMap() {
        Map<String, Set<String>> map = new HashMap<>();
        for (String part : System.getProperty("perm.runmode.blacklist", "").split(",")) {
            String[] kv = part.split(":");
            if (kv.length == 2) {
                Set<String> ents = map.computeIfAbsent(kv[0], k -> new HashSet<>());
                Collections.addAll(ents, kv[1].split(";"));
            }
        }
        kd.bos.permission.cache.helper.AppHelper.getAllAppIdNumberMap().forEach((appId, appNumber) -> {
            Set<String> ents = StrUtil.extractQuotedItemsToSet(
                    kd.bos.servicehelper.runmode.RunModeServiceHelper.getEntityNumFromBlacklist(appNumber));
            if (!ents.isEmpty()) {
                map.computeIfAbsent(appId, k -> new HashSet<>()).addAll(ents);
            }
        });
        return map;
    }

    /** The entity of each form (t_meta_formdesign's form number to its entity number). */
    public static Map<String, String> getEntityNumsByFormNums(List<String> formNums) {
        Map<String, String> map = new HashMap<>();
        for (String formNum : formNums) {
            DB.query(DBRoute.meta, "select fentityid from t_meta_formdesign where fnumber = ?", new Object[]{formNum}, rs -> {
                if (rs.next()) {
                    map.put(formNum, rs.getString(1));
                }
                return null;
            });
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

    public static void addLog(String opName, String opDescription, String bizObjId, Date operationTime, String clientIp, String appId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("perm_log");
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("bizobjid", bizObjId);
        log.set("optime", operationTime == null ? new Date() : operationTime);
        log.set("appid", appId);
        log.set("user", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{log});
        log(bizObjId + " " + opName + ": " + opDescription);
    }

    /** Old-style administrators (perm_admin) are still enabled users. */
    public static boolean hasEnableOldAdmin() {
        return !kd.bos.orm.DataStore.get().query("perm_admin",
                new QFilter[]{new QFilter("user.enable", "=", true)}).isEmpty();
    }
    private static boolean param(String key) {
        List<DynamicObject> params = DataStore.get().loadAll("bos_perm_param");
        return !params.isEmpty() && params.get(0).getBoolean(key);
    }

    /** Hides (or shows) the columns of a list or F7 list. */
    public static void listAndF7HideOrShowColumn(BeforeCreateListColumnsArgs args, Set<String> columns, boolean hide) {
        for (ListColumn column : args.<ListColumn>getListColumns()) {
            if (columns.contains(column.getKey())) {
                column.setVisible(!hide);
            }
        }
    }

    /** Refuses, with the message, a robot user. */
    public static void checkRobots(Long userId, String message) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        if (user != null && user.getBoolean("isrobot")) {
            throw new KDBizException(message);
        }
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

    /**
     * Forgets, for the users, which forms of the apps' entities they were shown. The stand-in keeps
     * no such memory, so there is nothing to forget.
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appEntities, boolean async) {
    }

    /**
     * The deployed entities (t_meta_mainentityinfo) and the business objects of the store
     * (bos_objecttype) by number, with whether their metadata forbids data permissions.
     */
    public static java.util.Map<String, kd.bos.entity.PermissionControlType> getPermControlTypeOptimize() {
        java.util.Map<String, kd.bos.entity.PermissionControlType> map = new java.util.HashMap<>();
        java.util.List<String> entNums = kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select fid from t_meta_mainentityinfo", null, rs -> {
            java.util.List<String> list = new java.util.ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            if (!entNums.contains(obj.getString("number"))) {
                entNums.add(obj.getString("number"));
            }
        }
        for (String entNum : entNums) {
            kd.bos.metadata.FormMetadata meta = kd.bos.metadata.FormMetadata.get(entNum);
            map.put(entNum, new kd.bos.entity.PermissionControlType(meta != null && Boolean.TRUE.equals(meta.getValue("forbidDataPerm"))));
        }
        return map;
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

    /** The names of the business objects of the store, by number. */
    public static Map<String, String> getAllEntNumAndNameMap() {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            map.put(obj.getString("number"), obj.getString("name"));
        }
        return map;
    }

    /** The names of the user types of a comma-joined id string (bos_usertype), comma-joined. */
    public static String getUserTypeNameStrByIdStr(String idStr) {
        if (idStr == null || idStr.trim().isEmpty()) {
            return "";
        }
        Map<Long, String> types = getBosUserTypeMap();
        List<String> names = new ArrayList<>();
        for (String id : idStr.split(",")) {
            if (!id.trim().isEmpty()) {
                String name = types.get(Long.valueOf(id.trim()));
                names.add(name == null ? id.trim() : name);
            }
        }
        return String.join(",", names);
    }

    /** The name of a dimension (perm_ctrltype), given by its number, entity or id. */
    public static String getDimTypeName(String dimType) {
        String[] dim = getSuitableDimType(dimType);
        DynamicObject t = QueryServiceHelper.queryOne("perm_ctrltype", "name", new QFilter[]{new QFilter("id", "=", dim[2])});
        return t == null ? null : t.getString("name");
    }

    /** The apps every user may use (setting perm.alluser.apps, comma separated). */
    public static List<String> getAllUserAppIds() {
        List<String> ids = new ArrayList<>();
        for (String s : System.getProperty("perm.alluser.apps", "").split(",")) {
            if (!s.trim().isEmpty()) {
                ids.add(s.trim());
            }
        }
        return ids;
    }

    /** The users holding the role (t_perm_userrole). */
    public static List<Long> getUserByRole(String roleId) {
        return new ArrayList<>(new java.util.LinkedHashSet<>(getInfluencedUserByRole(Collections.singletonList(roleId))));
    }

    /** The rows of the data set the filter lets through. */
    public static DataSet dateSetFilterByQfilter(DataSet dataSet, QFilter filter) {
        return dataSet.filter(filter.toCurrentString());
    }

    /**
     * The condition with the permission service's own compare types made plain for the entity; the
     * stand-in's conditions hold plain compare types only, so it is the condition given.
     */
    public static kd.bos.entity.filter.FilterCondition replacePermFilterCondition(Object view, String formId,
            kd.bos.entity.MainEntityType entityType, boolean isList, kd.bos.entity.filter.FilterCondition condition, boolean isRole) {
        return condition;
    }

    /** The filter as a reader sees it: each condition's field caption, compare type and values, joined by "and". */
    public static String filterObjectToString(kd.bos.entity.filter.FilterObject filterObject) {
        List<String> parts = new ArrayList<>();
        String and = filterObject.getFilterMetaData().getLogics().get(0).getName();
        for (kd.bos.entity.filter.SimpleFilterRow row : filterObject.getCondition().getFilterRow()) {
            kd.bos.entity.filter.FieldName field = kd.bos.entity.EntityTypeUtil.getORMFieldName(row.getFieldName(), filterObject.getDataType());
            String caption = field != null && field.getFieldCaption() != null ? field.getFieldCaption().getLocaleValue() : row.getFieldName();
            parts.add(caption + " " + row.getCompareType() + " " + String.join(",", row.getValue()));
        }
        return String.join(" " + and + " ", parts);
    }

    /** Offers the dimensions (perm_ctrltype) as the types the field may name: entity to name. */
    public static void buildDimTypeItemClassType(kd.bos.form.field.ItemClassTypeEdit edit) {
        if (edit == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject t : QueryServiceHelper.query("perm_ctrltype", "entity,name", null)) {
            items.add(new ComboItem(new LocaleString(t.getString("name")), t.getString("entity")));
        }
        edit.setComboItems(items);
    }

    /**
     * Writes a permission operation log entry (perm_log); the stand-in also shows it in the log the
     * user sees: form, business number, operation, status ("1" success) and description. A name or
     * description given as text goes before the one of its bridge.
     */
    public static void addLog(String opName, String opDescription, String formNum, String bizNumber, String status,
            String opBtn, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String[] opDescParam,
            String oldOpDescription, Object opNameParams, Object oldOpNameParams, String appId) {
        String name = opName != null ? opName : opNameBridge == null ? null : opNameBridge.loadKDString();
        String desc = opDescription != null ? opDescription : opDescBridge == null ? null : opDescBridge.loadKDString();
        if (desc != null && opDescParam != null && opDescParam.length > 0) {
            desc = String.format(desc, (Object[]) opDescParam);
        }
        if (desc == null) {
            desc = oldOpDescription;
        }
        FormRuntime.log("permission log [" + appId + "] " + formNum + (bizNumber == null ? "" : " " + bizNumber) + " "
                + opBtn + " " + ("1".equals(status) ? "ok" : "failed") + ": " + name + " / " + desc);
        addLog(name, desc, formNum, null, null, appId);
    }

    public static boolean isSuperUser(long userId) {
        return PermissionServiceHelper.isSuperUser(userId);
    }

    /** Whether users' passwords may be reset to the initial password: the setting perm.resetpwd.toinitial. */
    public static boolean isEnableResetUsrPwd2Orgnl() {
        return setting("resetpwd.toinitial");
    }

    /** Whether users may be mailed a password-reset link: the setting perm.resetpwd.byemail. */
    public static boolean isEnableResetUsrOrgnlPwdByEmail() {
        return setting("resetpwd.byemail");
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

    /** The parts of a tree node id after its prefix ("entity#<entityNum>@<appId>" gives {appId, entityNum}). */
    public static String[] getPermInfoFromNodeId(String prefix, String nodeId) {
        String rest = nodeId.startsWith(prefix) ? nodeId.substring(prefix.length()) : nodeId;
        String[] numApp = rest.split("@", 2);
        return numApp.length < 2 ? new String[]{"", numApp[0]} : new String[]{numApp[1], numApp[0]};
    }

    /** Refuses a filter condition on a field the entity does not hold. */
    public static void validateFilterCondition(String entityNumber, kd.bos.entity.filter.FilterCondition condition) {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber);
        for (kd.bos.entity.filter.SimpleFilterRow row : condition.getFilterRow()) {
            if (type == null || QFilter.resolve(type, row.getFieldName()) == null) {
                throw new kd.bos.exception.KDBizException(String.format(
                        kd.bos.dataentity.resource.ResManager.loadKDString("过滤条件的字段“%s”不存在。", "PermCommonUtil_filterfield",
                                "bos-permission-cache"), row.getFieldName()));
            }
        }
    }

    /** The entity type with the field of each entry given taken as the entry's control-type field; the stand-in's is kept as it is. */
    public static kd.bos.entity.MainEntityType getNewEntityType(kd.bos.entity.MainEntityType originalEntityType, Map<String, String> entryFieldMap) {
        return originalEntityType;
    }

    /**
     * The filter a data rule (a filter condition as JSON) sets on the entity: its rows, each on a
     * field the entity holds, all to be met.
     */
    public static QFilter getQFilterFromEntNumRuleJson(String entityNum, String ruleJson) {
        kd.bos.entity.filter.FilterCondition condition = kd.bos.dataentity.serialization.SerializationUtils
                .fromJsonString(ruleJson, kd.bos.entity.filter.FilterCondition.class);
        validateFilterCondition(entityNum, condition);
        QFilter filter = null;
        for (kd.bos.entity.filter.SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType() == null ? "=" : row.getCompareType();
            Object value = "in".equals(cp) || "not in".equals(cp) ? row.getValue()
                    : row.getValue() == null || row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter one = new QFilter(row.getFieldName(), cp, value);
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }
}
