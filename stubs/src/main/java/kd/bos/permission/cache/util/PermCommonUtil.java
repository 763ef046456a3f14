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
 * "perm.&lt;name&gt;", off unless set); operation logs are kept in memory to be read.
 */
public class PermCommonUtil {
    private static final List<String> LOGS = new ArrayList<>();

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

    public static void addLog(String opName, String opDescription, String bizObjId, String billNo, String result, String opKey,
                              MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String[] opDescParams,
                              String oldOpDescription, String[] opNameParams, String[] oldOpNameParams, String appId) {
        String name = opName != null ? opName : opNameBridge == null ? null : opNameBridge.loadKDString();
        String desc = opDescription != null ? opDescription : opDescBridge == null ? oldOpDescription : opDescBridge.loadKDString();
        addLog(name, desc, bizObjId, null, null, appId);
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

    /** Only administrators and super users may open a permission page. */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isAdminUser(userId) && !PermissionServiceHelper.isSuperUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("只有管理员才能访问当前页面。", "PermCommonUtil_0", "bos-permission-cache"));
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

    public static boolean hasEnableOldDataRule() {
        return setting("enableOldDataRule");
    }

    public static boolean hasEnableRoleDataRuleNewModel() {
        return setting("enableRoleDataRuleNewModel");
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

    /** The run mode's blacklist: app id to the entity numbers hidden (setting perm.runmode.blacklist "appId:ent;ent,..."). */
    public static Map<String, Set<String>> getRunModeBlackList_AppEntMap() {
        Map<String, Set<String>> map = new HashMap<>();
        for (String part : System.getProperty("perm.runmode.blacklist", "").split(",")) {
            String[] kv = part.split(":");
            if (kv.length == 2) {
                Set<String> ents = map.computeIfAbsent(kv[0], k -> new HashSet<>());
                Collections.addAll(ents, kv[1].split(";"));
            }
        }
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

    /** How permission is controlled on each business object of the store: "forbidDataPerm" in its metadata. */
    public static Map<String, PermissionControlType> getPermControlTypeOptimize() {
        Map<String, PermissionControlType> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            FormMetadata meta = FormMetadata.get(obj.getString("number"));
            map.put(obj.getString("number"), new PermissionControlType(meta != null && Boolean.TRUE.equals(meta.getValue("forbidDataPerm"))));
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
}
