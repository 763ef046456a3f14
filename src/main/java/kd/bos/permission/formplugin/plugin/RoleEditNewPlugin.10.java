/*
 * Handles the operations raised on the common-role edit form. It blocks field-permission edits on
 * apps outside the current administrator's charge, and caches which grid rows are being deleted.
 * On save it works out what is to be deleted and added for function permissions, field permission
 * schemes, field permissions, data rules and admin-group links, and writes each set as JSON into
 * the operation's OperateOption variables for the save operation to read. State moves between
 * operations through page-cache keys such as "datarule_change", "afterCopyData", "dataRuleCache"
 * and "adminGrp_change". On save a role id must exist before any of the diff helpers run, because
 * they key their results by it.
 */
package kd.bos.permission.formplugin.plugin;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Helpers used here but not declared here, such as getPermPageCacheUtil, getFocusEntityInfo,
 * fullDelOperationOption and the other getWillDelAndAdd* methods, are reached through the
 * supertypes.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
    
    /**
     * 是否处于启用‘通用角色数据规则新模型’
     */
    protected boolean hasEnableRoleDataRuleNewModel = false;

    private static final Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    /**
     * 数据设置左侧只显示有数据权限的实体
     * 
     * @param roleId - 当前角色id
     * @return 实体key列表（实体编码@应用id），无数据时返回null
     */
    @Deprecated
    protected List<String> getDataPermInfoFromDataSetUp(String roleId) {
        List<String> tempEntityKeys = new ArrayList<>();

        // An empty or null role id returns null rather than an empty list, so callers must handle
        // null.
        if (StringUtils.isEmpty(roleId)) {
            return null;
        }

        StringBuilder sbSelFields = new StringBuilder("datapermid");
        // Loads only the datapermid reference of every perm_roledataperm row bound to the role.
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load(
                "perm_roledataperm", sbSelFields.toString(),
                new QFilter[] {new QFilter("role.id", "=", roleId)});

        // No rows, or a null first row, also yields null.
        if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0
                || arrRoleDataPerm[0] == null) {
            return null;
        }

        //当前角色对应的所有数据权限id
        int arrRoleDataPermSize = arrRoleDataPerm.length;
        List<String> dataPermIds = new ArrayList<>(arrRoleDataPermSize);
        for (DynamicObject userDataPerm : arrRoleDataPerm) {
            // The referenced data-permission id is read through the "datapermid.id" path, so the
            // list has one id per loaded row and may contain duplicates.
            String dataPermId = userDataPerm.getString("datapermid.id");
            dataPermIds.add(dataPermId);
        }

        StringBuilder sbSelDataPermFields =
                new StringBuilder("entitytypelist.entitytype").append(", ")
                        .append("entitytypelist.bizapp");
        // Fetches every referenced perm_dataperm with an "in" filter, selecting only the entity
        // type and app columns of its entitytypelist entries.
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
                sbSelDataPermFields.toString(),
                new QFilter[] {new QFilter("id", "in", dataPermIds)});
        if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
            return null;
        }
        // Only the first loaded data permission's entries are turned into keys; any further loaded
        // perm_dataperm objects are not read.
        DynamicObject dataPerm = arrDataPerm[0];
        DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");

        if (dataPermEntry == null || dataPermEntry.size() == 0) {
            return null;
        }

        for (DynamicObject dataPermEntryRow : dataPermEntry) {
            String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
            String tempAppId = dataPermEntryRow.getString("bizapp.id");
            // The key joins entity number and app id with "@". For example, entity "e1" in app
            // "a1" gives "e1@a1".
            String tempEntityKey = tempEntityNum + "@" + tempAppId;
            tempEntityKeys.add(tempEntityKey);
        }

        return tempEntityKeys;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Runs the superclass handling first; a cancel set there is not checked before the logic
        // below.
        super.beforeDoOperation(e);
        String opKey = null;
        // Only FormOperate sources are handled, because the operate key and OperateOption both
        // come from the FormOperate.
        if (e.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate)e.getSource();
            opKey = formOperate.getOperateKey();

            String showFormSpecial = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
            // When the form is opened with FormShowParam_ShowForSpecialUser set to "true", the
            // admin-charge check is skipped entirely.
            if (!"true".equals(showFormSpecial)) {
                if (opKey.contains("fps") || opKey.equals("choosefield") || opKey.equals("deleteentry")) {
                    // An empty charge list means no app restriction is applied, so the operation
                    // continues unchecked.
                    List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
                    if (!adminChargeApps.isEmpty()) {
                        String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
                        // Element 0 of the focus info is used as the app id, so the check runs
                        // only when the field-permission tree has a focused node with at least two
                        // parts.
                        if (entityInfo != null && entityInfo.length > 1) {
                            String appId = entityInfo[0];
                            // The set holds at most the focused app, and only when that app is not
                            // in the admin's charge.
                            Set<String> appNotInCharge = new HashSet<>(1);
                            if (!adminChargeApps.contains(appId)) {
                                appNotInCharge.add(appId);
                            }

                            String operationName = null;
                            // Operate keys that contain "fps" but are not listed here leave
                            // operationName null and pass without a message.
                            if ("newentry_fps".equals(opKey)
                                    || "newentry_fps_sensitive".equals(opKey) || "choosefield".equals(opKey)) {
                                operationName = ResManager.loadKDString("新增字段权限", "RoleEditNewPlugin_32", "bos-permission-formplugin");
                            } else if ("deleteentry_fps_sensitive".equals(opKey)
                                    || "deleteentry_fps".equals(opKey) || "deleteentry".equals(opKey)) {
                                operationName = ResManager.loadKDString("移除字段权限", "RoleEditNewPlugin_33", "bos-permission-formplugin");
                            }

                            if (operationName != null) {
                                String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false, appNotInCharge, operationName);
                                // A non-empty message from PermFormCommonUtil means the app is out
                                // of charge, so the operation is cancelled with an error
                                // notification.
                                if (StringUtils.isNotEmpty(notInChargeAppMes)) {
                                    getView().showErrorNotification(notInChargeAppMes);
                                    e.setCancel(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            
            if ("deleteentry".equals(opKey)) {
                EntryGrid eg = getControl("list_fieldperm");
                int[] selRows = eg.getSelectRows();
                // With no selected field rows there is nothing to remove, so the delete is
                // cancelled without a message.
                if (selRows == null || selRows.length == 0) {
                    e.setCancel(true);
                    return;
                }
                
                int selRowsLength = selRows.length;
                List<String> forDelFields = new ArrayList<>(selRowsLength);
                for (int i = 0; i < selRowsLength; i++) {
                    forDelFields.add((String)getModel().getValue("fieldperm_fieldnum", selRows[i]));
                }
                // The field numbers of the selected rows are cached as a JSON list under
                // pageCache_temp_delField for later steps to read.
                getPermPageCacheUtil().put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));

            } else if (Objects.equals("deleteentry_fps", opKey)) {
                // Both field-permission-scheme grids go through opDelFpsEntry, each with its own
                // entry key, tag and page-cache key.
                opDelFpsEntry("entryentity_fps", e, "fps", "pageCache_temp_delFps");
                
            } else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
                opDelFpsEntry("entryentity_fps_sensitive", e, "fps_sensitive", "pageCache_temp_delFps_sensitive");
                
            } else if ("save".equals(opKey)) {
                // A failed validation cancels the save before any id is generated or any option
                // variable is written.
                if(!validateBeforeSave()) {
                    e.setCancel(true);
                    return;
                }

                //当前界面的全局变量值
                String hasEnableRoleDrNewMdlFlag = getPermPageCacheUtil().get("pageCacheKey_hasEnableRoleDataRuleNewModel");
                    
                // The first save on this page records the flag. A later save whose flag differs is
                // cancelled with a message asking the user to reopen the form. For example, cached
                // "false" against a current "true" cancels.
                if (StringUtils.isEmpty(hasEnableRoleDrNewMdlFlag)) {
                    getPermPageCacheUtil().put("pageCacheKey_hasEnableRoleDataRuleNewModel", 
                        String.valueOf(this.hasEnableRoleDataRuleNewModel));
                    
                } else if (!String.valueOf(this.hasEnableRoleDataRuleNewModel).equals(hasEnableRoleDrNewMdlFlag)) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("当前界面打开时，通用角色新规则新模型开关状态和当前时刻的状态不一致，请重新打开表单，不要继续操作。", "RoleEditNewPlugin_35", "bos-permission-formplugin"));
                    return;
                }

                //当前角色id
                String roleId = (String)getModel().getDataEntity().getPkValue();
                // The log type is chosen before an id is generated, so a new role is still logged
                // as an add after it receives its id below.
                String permlogBusiType = StringUtils.isEmpty(roleId) ? "common_role_add_save"
                        : "common_role_modify_save";
                if (StringUtils.isEmpty(roleId)) {
                    // A new role gets its id now because every diff helper below is keyed by
                    // roleId, and getWillDelAndAddAdmGrp returns early on an empty id.
                    roleId = DB.genStringId("t_perm_role");
                    getModel().getDataEntity().set("id", roleId);
                }

                // Each pair of maps below is filled by its helper and written into the operation's
                // option as JSON strings under fixed variable names.
                OperateOption option = formOperate.getOption();
                //功能权限
                Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap = new HashMap<>(8);
                Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap = new HashMap<>(8);
                getWillDelAndAddFuncPerm(roleId, willDelFuncPermMap, willAddFuncPermMap);
                option.setVariableValue("willDelFuncPermMap", SerializationUtils.toJsonString(willDelFuncPermMap));
                option.setVariableValue("willAddFuncPermMap", SerializationUtils.toJsonString(willAddFuncPermMap));
                
                //字段权限方案
                Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap = new HashMap<>(8);
                Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap = new HashMap<>(8);
                getWillDelAndAddFps(roleId, willDelFpsMap, willAddFpsMap);
                option.setVariableValue("willDelFpsMap", SerializationUtils.toJsonString(willDelFpsMap));
                option.setVariableValue("willAddFpsMap", SerializationUtils.toJsonString(willAddFpsMap));
                
                //字段权限
                Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap = new HashMap<>(8);
                Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap = new HashMap<>(8);
                getWillDelAndAddFieldPerm(roleId, willDelRoleFieldPermMap, willAddRoleFieldPermMap);
                option.setVariableValue("willDelRoleFieldPermMap", SerializationUtils.toJsonString(willDelRoleFieldPermMap));
                option.setVariableValue("willAddRoleFieldPermMap", SerializationUtils.toJsonString(willAddRoleFieldPermMap));

                //数据规则(如果已启用角色数据规则新模型，则为读取最新配置，否则读取已废弃方法'dataRuleCache')
                boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

                if (hasEnableRoleDataRuleNewModel) {
                    //数据规则新模型
                    Map<String, List<NewDrPerm>> willDelDrPermMap = new HashMap<>(8);
                    Map<String, List<NewDrPerm>> willAddDrPermMap = new HashMap<>(8);
                    Map<String, List<NewDrPrPerm>> willDelDrPrMap = new HashMap<>(8);
                    Map<String, List<NewDrPrPerm>> willAddDrPrMap = new HashMap<>(8);
                    getWillDelAndAddNewDrMdl(roleId, willDelDrPermMap, willAddDrPermMap, willDelDrPrMap, willAddDrPrMap);
                    // The cast to Object makes Java's overload resolution pick a toJsonStr that
                    // takes Object; the legacy branch below passes its typed maps directly.
                    option.setVariableValue("willDelDrPermMap", DataRuleInfoSerializeUtil.toJsonStr((Object) willDelDrPermMap)); 
                    option.setVariableValue("willAddDrPermMap", DataRuleInfoSerializeUtil.toJsonStr((Object) willAddDrPermMap));
                    option.setVariableValue("willDelDrPrMap", DataRuleInfoSerializeUtil.toJsonStr((Object) willDelDrPrMap));
                    option.setVariableValue("willAddDrPrMap", DataRuleInfoSerializeUtil.toJsonStr((Object) willAddDrPrMap)); 

                } else {
                    //数据规则既有模型（已废弃）
                    Map<String, DataRulesInfo> willDelDrMap = new HashMap<>(8);
                    Map<String, DataRulesInfo> willAddDrMap = new HashMap<>(8);
                    // The legacy path builds its diff from the "dataRuleCache" page-cache entry
                    // and fills only the two maps keyed by role id.
                    getWillDelAndAddDr(roleId, willDelDrMap, willAddDrMap);
                    option.setVariableValue("willDelDrMap", DataRuleInfoSerializeUtil.toJsonStr(willDelDrMap));
                    option.setVariableValue("willAddDrMap", DataRuleInfoSerializeUtil.toJsonStr(willAddDrMap));
                }
                
                Set<String> willDelAdmGroupRoleIdSet = new HashSet<>(8);
                // The set receives this role's id only if the admin-group entries were changed on
                // this page.
                getWillDelAndAddAdmGrp(roleId, willDelAdmGroupRoleIdSet);
                option.setVariableValue("willDelAdmGroupRoleIdSet", SerializationUtils.toJsonString(willDelAdmGroupRoleIdSet));

                // Passes the save operation constant, the add-or-modify log type and a caller
                // identifier used for the operation log.
                fullDelOperationOption(option, "save", ConstantsHelper.getSave(), permlogBusiType,
                    "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");

            } else if ("delete".equals(opKey)) {
                fullDelOperationOption(formOperate.getOption(), "delete", ConstantsHelper.getDel(),
                    "common_role_del", "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");
                
            } else if ("disable".equals(opKey) || "enable".equals(opKey)) {
                OperateOption option = formOperate.getOption();
                // Disable and enable share one call; the constant and log type are chosen from the
                // operate key.
                fullDelOperationOption(option, opKey, "disable".equals(opKey) ? ConstantsHelper.getDisable() : ConstantsHelper.getEnable(),
                    "disable".equals(opKey) ? "common_role_disable" : "common_role_enable",
                    "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");
                
            } else if ("newentry_datarule".equals(opKey)) {
                String treeNodeIsReportForm = getPermPageCacheUtil().get("treeNodeIsReportForm");
                
                // A report-type tree node cannot take data rules, so the add is cancelled with a
                // message.
                if ("true".equals(treeNodeIsReportForm)) {
                    getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。", "RoleEditNewPlugin_28", "bos-permission-formplugin"));
                    e.setCancel(true);
                }
                
                String[] entityInfo = getFocusEntityInfo("tree_datarule");
                // Without a focused data-rule tree node whose second part is set, the add is
                // cancelled with an error notification.
                if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                    getView().showErrorNotification(getMessage1());
                    e.setCancel(true);
                    return;
                }
                //标记是否打开过规则
                getPermPageCacheUtil().put("datarule_change", "true");

            } else if ("newentry_bddatarule".equals(opKey)) {
                // Adding a basic-data rule needs the same focused-node check but does not set the
                // data-rule change mark.
                String[] entityInfo = getFocusEntityInfo("tree_datarule");
                
                if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                    getView().showErrorNotification(getMessage1());
                    e.setCancel(true);
                    return;
                }

            } else if ("newentry_fps".equals(opKey) || "newentry_fps_sensitive".equals(opKey)) {
                // Both field-permission-scheme grids require a focused field-permission tree node
                // before a row can be added.
                String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
                
                if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                    getView().showErrorNotification(getMessage1());
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Fills the set only when "adminGrp_change" is present in the page cache, so it holds either
     * nothing or just this role's id.
     */
    private void getWillDelAndAddAdmGrp(String roleId, Set<String> willDelAdmGroupRoleIdSet) {
        if (StringUtils.isEmpty(roleId)) {
            logger.warn("roleId is null or empty!");
            return;
        }

        //管理员组分录是否发生过变更
        String adminGrpEntryChange = getPermPageCacheUtil().get("adminGrp_change");
        if (StringUtils.isEmpty(adminGrpEntryChange)) {
            return;
        }

        willDelAdmGroupRoleIdSet.add(roleId);
    }

    /**
     * @param roleId - 当前角色id
     * @param willDelDrMap - 封装到此map中，表示将要删除的
     * @param willAddDrMap - 封装到此map中，表示将要新增的
     */
    @Deprecated
    private void getWillDelAndAddDr(String roleId, Map<String, DataRulesInfo> willDelDrMap, Map<String, DataRulesInfo> willAddDrMap) {
        //数据规则是否发生改变
        boolean dataRuleChange = "true".equals(getPermPageCacheUtil().get("datarule_change"));
        //是否是复制数据
        boolean ifAfterCopyData = "true".equals(getPermPageCacheUtil().get("afterCopyData"));
        // The rules are rebuilt only if a data rule was opened on this page or the role was
        // created by copying.
        if (!dataRuleChange && !ifAfterCopyData) {
            logger.debug("RoleEditNewPlugin: 数据规则未变更并且不是复制角色。");
            return;
        }

        String allDataRuleJsonStr = getPermPageCacheUtil().get("dataRuleCache");
        if(StringUtils.isEmpty(allDataRuleJsonStr)) {
            logger.debug("RoleEditNewPlugin: 未找到需要保存的数据规则。");
            return;
        }
        // The cache holds a JSON object mapping each entity key to its rule JSON or to the
        // "flag_EmptyData" marker.
        Map<String, String> entDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
        if (CollectionUtils.isEmpty(entDataRuleMap)) {
            logger.debug("RoleEditNewPlugin: 未找到需要保存的数据规则。");
            return;
        }

        //封装多个实体数据规则
        DataRulesInfo forAddDataRulesInfo = new DataRulesInfo();
        DataRulesInfo forDelDataRulesInfo = new DataRulesInfo();
        // The timestamp runs to milliseconds, and the container number is roleId plus "_" plus
        // that timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String dateStr = sdf.format(new Date());
        String dataRulesInfoNum = roleId + "_" + dateStr;
        forAddDataRulesInfo.setNumber(dataRulesInfoNum);
        ILocaleString name = new LocaleString();
        // The name is stored under the current language only, with the number as its text.
        name.put(Lang.get().name(), dataRulesInfoNum);
        forAddDataRulesInfo.setName(name);

        int entDataRuleMapSize = entDataRuleMap.size();
        List<kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo> forDelList = new ArrayList<>(entDataRuleMapSize);
        List<kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo> forAddList = new ArrayList<>(entDataRuleMapSize);

        for (Map.Entry<String, String> entry : entDataRuleMap.entrySet()) {
            String entityKey = entry.getKey();
            if (StringUtils.isEmpty(entityKey)) {
                continue;
            }

            Object entDataRuleInfoObj = entry.getValue();
            if (entDataRuleInfoObj == null) {
                continue;
            }

            String entDataRuleInfo = "";
            // After JSON parsing a value may not be a String, so non-strings are serialized back
            // to JSON before use.
            if (entDataRuleInfoObj instanceof String) {
                entDataRuleInfo = (String)entDataRuleInfoObj;
            } else {
                entDataRuleInfo = SerializationUtils.toJsonString(entDataRuleInfoObj);
            }
            if (StringUtils.isEmpty(entDataRuleInfo)) {
                continue;
            }

            String entityNum = getEntityNumFromEntityKey(entityKey);
            String appId = getAppIdFromEntityKey(entityKey);

            //空对象，表示当前实体数据无权，即需要删除当前实体的数据规则
            if ("flag_EmptyData".equals(entDataRuleInfo)) {
                kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo forDelDrei = new kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo();
                forDelDrei.setAppId(appId);
                forDelDrei.setEntityNum(entityNum);
                forDelList.add(forDelDrei);
                continue;
            }

            DataRuleInfo dataRuleInfoFromJson;
            try {
                dataRuleInfoFromJson = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleInfo);

                if (dataRuleInfoFromJson == null) {
                    // A null parse result ends the whole method, so no entries collected so far
                    // reach either output map.
                    return;
                }

                // For a copied role the id is cleared so the rule is saved as new. A non-empty
                // number is replaced by entityKey_roleId_timestamp and also used as the name, for
                // example "e1@a1_r1_" followed by the timestamp.
                if (ifAfterCopyData) {
                    //如果是复制数据，则需重置id和编码，避免id相同，本次保存视为新增
                    dataRuleInfoFromJson.setId(null);

                    String oldDataRuleNum = dataRuleInfoFromJson.getNumber();
                    if (StringUtils.isNotEmpty(oldDataRuleNum)) {
                        String newDataRuleNum = entityKey + "_" + roleId + "_" + dateStr;
                        dataRuleInfoFromJson.setNumber(newDataRuleNum);
                        dataRuleInfoFromJson.setName(new LocaleString(newDataRuleNum));
                    }
                }
            } catch (Exception e) {
                // Any parse or copy failure is logged and ends the method, so no data rules are
                // saved for any entity in this call.
                logger.warn("数据规则方案有问题, 未保存数据规则。", e);
                return;
            }

            kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo drei =
                new kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo();
            drei.setAppId(appId);
            drei.setEntityNum(entityNum);
            drei.setDataRule(dataRuleInfoFromJson);
            forAddList.add(drei);
        }

        //如果有数据，则进行保存
        if (!CollectionUtils.isEmpty(forDelList)) {
            forDelDataRulesInfo.setEntryInfos(forDelList);
            willDelDrMap.put(roleId, forDelDataRulesInfo);
        }

        if (!CollectionUtils.isEmpty(forAddList)) {
            forAddDataRulesInfo.setEntryInfos(forAddList);
            willAddDrMap.put(roleId, forAddDataRulesInfo);
        }
    }
}
