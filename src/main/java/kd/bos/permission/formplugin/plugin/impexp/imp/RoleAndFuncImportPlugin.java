/*
 * Imports roles together with their admin-group assignment entries and function-permission
 * entries, checking each bill and converting it before the base batch importer saves it.
 * setContext stores the dimension type of the calling list in the import context. beforeSave loads
 * shared lookup data into the context options, turns role-type ids into names and records early
 * per-row errors. save wraps every bill into a check request, has the role service validate it,
 * logs and drops bills that fail, writes resolved ids back into the bills that pass, and saves
 * what remains. The context options are the state shared between phases, so beforeSave must run
 * before save for the same batch.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.ComRoleGroupHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsEnable;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsUseScope;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.imp.ComRoleImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.ComRoleService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 角色导入
 *
 */
public class RoleAndFuncImportPlugin extends BatchImportPlugin {


    private static final Log log = LogFactory.getLog(RoleAndFuncImportPlugin.class);

    /**
     * Reads the private view field of the import context by reflection to reach the form that
     * opened the import. When that form's parent is a list view, its custom parameter
     * FormShowParam_dimension supplies the dimension type. Any reflection or cast failure is only
     * logged, so the base setContext always runs and the import can continue without the option.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            IFormView parentView = formView.getParentView();
            Object dimTypeBigObj = null;
            if (parentView instanceof ListView) {
                dimTypeBigObj = parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
            }
            // Example: no list parent, or a list without the parameter, gives "DIM_ORG"; a
            // parameter value is stored as its string form.
            String dimTypeBig = (null == dimTypeBigObj) ? "DIM_ORG" : String.valueOf(dimTypeBigObj);
            // commonParam2Ctx reads this option to load permission items for the same dimension,
            // and fullReqCheckNeedParamMap passes it on to the check service.
            ctx.addOption("PERM_IMPORT_DIMTYPE", dimTypeBig);
        } catch (Exception e) {
            log.warn("RoleAndFuncImportPlugin.setContext error", e);
        }
        return super.setContext(rc, ctx, startArgs);
    }


    /**
     * Replaces the combo items of the roletype field with the platform's user types, so imported
     * role-type values are matched against the user types that exist now and not only against the
     * designed items.
     */
    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        try {
            MainEntityType entityType = super.buildMainEntityType(billdata);
            // The combo items below are edited through this clone, not through the object the base
            // method returned.
            entityType = (MainEntityType) entityType.clone();

            BasedataEntityType bdet = (BasedataEntityType) entityType;
            if (null == bdet) {
                return entityType;
            }
            // roletype is read as a multi-select combo, so one role can carry several user types
            // separated by commas.
            MulComboProp usertype = (MulComboProp) bdet.getProperty("roletype");
            if (null != usertype) {
                List<ValueMapItem> comboItems = usertype.getComboItems();
                Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
                // A null or empty user-type map leaves the designed combo items in place instead
                // of clearing them to nothing.
                if (null != bosUserTypeMap && !bosUserTypeMap.isEmpty()) {
                    comboItems.clear();
                    // Each user type becomes one item whose value is the id as text and whose
                    // label is the type name; id 5 named X gives value "5", label X.
                    for (Map.Entry<Long, String> bosUserType : bosUserTypeMap.entrySet()) {
                        ValueMapItem valueMapItem = new ValueMapItem();
                        String key = String.valueOf(bosUserType.getKey());
                        valueMapItem.setValue(key);
                        valueMapItem.setName(new LocaleString(bosUserType.getValue()));
                        comboItems.add(valueMapItem);
                    }
                }
            }
            return entityType;
        } catch (Exception e) {
            log.error("RoleAndFuncImportPlugin_buildMainEntityType_error.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the key-field choices for override imports: only the entity's number property is
     * offered, as a display name and property name pair. If the entity has no number property the
     * list is empty.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String billFormId = this.getBillFormId();
        // The entity type is taken from the metadata cache by the bill form id and must be a
        // basedata type for the cast below.
        MainEntityType met = EntityMetadataCache.getDataEntityType(billFormId);
        BasedataEntityType bdet = (BasedataEntityType) met;
        // 获取主实体标识属性
        String numberProperty = bdet.getNumberProperty();
        if (StringUtils.isNotEmpty(numberProperty)) {
            for (IDataEntityProperty p : met.getProperties()) {
                if (Objects.equals(numberProperty, p.getName())) {
                    items.add(new ComboItem(p.getDisplayName(), p.getName()));
                }
            }
        }
        return items;
    }

    /**
     * Returns early to the base method for a null or empty batch, skipping all lookups. Otherwise
     * it first fills the shared context options, then walks each bill: role-type ids are turned
     * into names, a createadmingrp reference without a name is flagged, and every assignment entry
     * whose rolemodifiable text is not a known label is flagged. Errors are only recorded here;
     * bills stay in the list until save removes them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        if (null == billdatas || billdatas.isEmpty()) {
            super.beforeSave(billdatas, logger);
            return;
        }
        // Must run before rolemodifiableMap is read, because on the first batch that option is
        // only created inside this call.
        commonParam2Ctx();
        //校验所属管理员组名称和允许修改通用角色的取值
        Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);
        Map<String, String> rolemodifiableMap = (Map<String, String>) ctx.getOption().get("rolemodifiableMap");
        Iterator<ImportBillData> it = billdatas.iterator();
        for (; it.hasNext(); ) {
            ImportBillData bill = it.next();
            // Empty bills and bills without a data package are skipped by every loop in this
            // class.
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }
            String roletype = data.getString("roletype");
            // Role-type text like "1,2" is rewritten in place to the matching names so the base
            // importer matches it against the combo labels.
            if (StringUtils.isNotEmpty(roletype)) {
                //类型编码转为类型名称
                sureUserTypeIsName(roletype, data);
            }
            Object createadmingrpObj = data.get("createadmingrp");
            if (null != createadmingrpObj) {
                JSONObject createadmingrp = (JSONObject) createadmingrpObj;
                // The reference object exists but carries no name key, so the owning admin group
                // cannot be resolved by name and the bill is marked failed.
                if (!createadmingrp.containsKey("name")) {
                    beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10)).add(String.format(ResManager.loadKDString("所属管理员组名称未设置或为空。", "RoleAndFuncImportPlugin_3", "bos-permission-formplugin")));
                }
            }
            if (data.containsKey("entry_assign_admingrp")) {
                JSONArray entry_assign_admingrpArr = data.getJSONArray("entry_assign_admingrp");
                if (null != entry_assign_admingrpArr && entry_assign_admingrpArr.size() > 0) {
                    for (int i = 0; i < entry_assign_admingrpArr.size(); i++) {
                        Object entry_assign_admingrpObj = entry_assign_admingrpArr.get(i);
                        if (null != entry_assign_admingrpObj) {
                            JSONObject entry_assign_admingrp = (JSONObject) entry_assign_admingrpObj;
                            if (entry_assign_admingrp.containsKey("rolemodifiable")) {
                                String rolemodifiable = entry_assign_admingrp.getString("rolemodifiable");
                                // The comparison is against the map's values, the display labels,
                                // not its keys; wrapPermBeforeSaveCheckReq later maps the label
                                // back to its key.
                                if (!rolemodifiableMap.values().contains(rolemodifiable)) {
                                    beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex() + i, k -> new ArrayList<>(10)).add(String.format(ResManager.loadKDString("允许修改通用角色“%1$s”不存在。", "RoleAndFuncImportPlugin_2", "bos-permission-formplugin"), rolemodifiable));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Set on every call, so the map of the previous batch is replaced rather than merged; save
        // reads it back under this key.
        ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);
        super.beforeSave(billdatas, logger);
    }

    /**
     * 类型编码转为类型名称
     *
     * @param roletype
     */
    private static void sureUserTypeIsName(String roletype, JSONObject data) {
        // The text is treated as ids only when every non-empty comma token parses as a long: "1,2"
        // is treated as ids, while other text is left untouched. For ids, empty tokens are
        // dropped, repeats collapse into a set, and each id is mapped to its name and joined with
        // commas.
        String[] split = roletype.split(",");
        if (null != split && split.length > 0) {
            boolean isNumber = true;
            String str = split[0];
            try {
                // The parse is only a test; its result is discarded.
                Long.valueOf(str);
                for (String token : split) {
                    if (StringUtils.isNotEmpty(token)) {
                        Long.valueOf(token);
                    }
                }
            } catch (NumberFormatException e) {
                isNumber = false;
            }
            if (isNumber) {
                Set<Long> userTypeIds = Arrays.stream(split).filter(x -> StringUtils.isNotEmpty(x)).map(Long::valueOf).collect(Collectors.toSet());
                if (null != userTypeIds && !userTypeIds.isEmpty()) {
                    Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
                    // Names follow the set's iteration order, which need not match the order the
                    // ids appeared in the file.
                    String userTypeNames = userTypeIds.stream().map(x -> bosUserTypeMap.get(x)).collect(Collectors.joining(","));
                    data.put("roletype", userTypeNames);
                }
            }
        }
    }

    /**
     * Validates the whole batch in one service call and saves only the bills that pass. Errors
     * come from two sources, beforeSave and the service, and are merged per row before logging.
     * Each failing or unmatched bill is removed from rowdatas and counted as failed; passing bills
     * get resolved ids written into their data before the base save runs on what is left.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The import type chosen for the run must map to a known enum value; otherwise the whole
        // batch is rejected with a business exception before any bill is touched.
        Object currentImportType = ctx.getOption().get("importtype");
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            // 异常——非法导入类型
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。", "RoleAndFuncImportPlugin_0", "bos-permission-formplugin"));
        }
        List<String> keyFieldList = new ArrayList<>(0);
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            // KeyFields is comma separated; "number," becomes ["number"] because empty tokens are
            // dropped. A missing option leaves the list empty.
            keyFieldList = Arrays.stream(((String) keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
        }
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);
        Object beforeSaveFailedErrorMapObj = ctx.getOption().get("beforeSaveFailedErrorMap");
        // If beforeSave never stored the option, the batch is treated as having no earlier errors.
        Map<Integer, List<String>> beforeSaveFailedErrorMap = (null == beforeSaveFailedErrorMapObj) ? new HashMap<>(0) : (Map<Integer, List<String>>) beforeSaveFailedErrorMapObj;
        for (Map.Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            // Copies the earlier errors into a fresh map so merging below does not change the map
            // stored in the context.
            paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }
        Map<String, String> rolemodifiableMap = (Map<String, String>) ctx.getOption().get("rolemodifiableMap");
        //构建保存前校验请求
        PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList, paramFailedErrorMap, rolemodifiableMap);
        // Must follow the wrap call: the wrapped request's parameter map is the one created inside
        // wrapPermBeforeSaveCheckReq, and this adds the cached context data to that same map.
        fullReqCheckNeedParamMap(req);
        // The service returns the beans that passed, keyed by row, and the messages of rows that
        // failed.
        PermCheckResp resp = getComRoleService().beforeSaveCheck(req);
        Map<Integer, ComRoleImportBean> passedMap = resp.getPassedMap();
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();
        // The service may return no error map; an empty one keeps the merge and lookups below free
        // of null checks.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }
        // A row can end up with both service messages and earlier messages; both are kept under
        // the same key.
        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null != row && null != value && !value.isEmpty()) {
                failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
            }
        }
        // Every message is logged against its row before any bill is removed, so the counts done
        // in removeRecord come after the messages.
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null != row && null != value && !value.isEmpty()) {
                value.stream().forEach(x -> logger.log(row, x));
            }
        }
        Iterator<ImportBillData> it = rowdatas.iterator();
        for (; it.hasNext(); ) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (null == data) {
                continue;
            }
            // Removal goes through the iterator so the loop stays valid while rowdatas shrinks.
            try {
                int row = bill.getStartIndex();
                // Any error keyed at any of the bill's rows, from the service or from beforeSave,
                // removes the whole bill, even when the service also passed it.
                if (failedErrorMap.keySet().stream().anyMatch(k -> null != k && k >= row && k <= bill.getEndIndex())) {
                    removeRecord(logger, it, bill);
                    continue;
                }
                ComRoleImportBean importBean = passedMap.get(row);
                // A bill that is neither failed nor passed is removed too, so only bills the
                // service returned a bean for reach the save.
                if (null == importBean) {
                    removeRecord(logger, it, bill);
                    continue;
                }
                // 替换单据包内的字段值==> bizdomain id, roletype, createadmingrp id, group id
                replaceFieldValue(importBean, data);
            } catch (Throwable t) {
                log.warn("RoleAndFuncImportPlugin.save error.", t);
                // The exception is logged against the start row of this bill; the
                // full stack trace is logged only when the system parameter asks for it, otherwise
                // a fixed message.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), t);
                } else {
                    logger.log(bill.getStartIndex(),
                            ResManager.loadKDString("数据包校验出现异常,请查看日志分析。", "RoleAndFuncImportPlugin_1", "bos-permission-formplugin"));
                }
                removeRecord(logger, it, bill);
            }
        }
        // 此处直接保存
        return super.save(rowdatas, logger);
    }

    /**
     * Removes the current bill through the caller's iterator, marks one failure and adds the
     * bill's row span to the total; a bill on rows 5 to 7 adds 3. The iterator must be positioned
     * on this bill.
     */
    private static void removeRecord(ImportLogger logger, Iterator<ImportBillData> it, ImportBillData bill) {
        it.remove();
        logger.fail();
        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
    }

    private static ComRoleService getComRoleService() {
        // Looked up by name from the permission service factory on every call; nothing is cached
        // here.
        ComRoleService comRoleService = (ComRoleService) PermServiceFactory.getService("ComRoleService");
        return comRoleService;
    }

    @SuppressWarnings("unchecked")
    private void fullReqCheckNeedParamMap(PermBeforeSaveCheckReq req) {
        req.getCheckNeedParamMap().put("PERM_IMPORT_DIMTYPE", (String) ctx.getOption().get("PERM_IMPORT_DIMTYPE"));
        req.getCheckNeedParamMap().put("plainPermItemSet", (Set<PermItem>) ctx.getOption().get("plainPermItemSet"));
        req.getCheckNeedParamMap().put("appNumEntNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("appNumEntNumSetMap"));
        req.getCheckNeedParamMap().put("entNumPermItemNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("entNumPermItemNumSetMap"));
        req.getCheckNeedParamMap().put("adminChargeAppSet", (Set<String>) ctx.getOption().get("adminChargeAppSet"));
        req.getCheckNeedParamMap().put("allAppInfo", (Map<String, AppInfo>) ctx.getOption().get("allAppInfo"));
        req.getCheckNeedParamMap().put("bosUserTypeMap", (Map<Long, String>) ctx.getOption().get("bosUserTypeMap"));
        req.getCheckNeedParamMap().put("useScopeMap", (Map<String, String>) ctx.getOption().get("useScopeMap"));
        req.getCheckNeedParamMap().put("enableMap", (Map<String, String>) ctx.getOption().get("enableMap"));
        req.getCheckNeedParamMap().put("rolemodifiableMap", (Map<String, String>) ctx.getOption().get("rolemodifiableMap"));
        req.getCheckNeedParamMap().put("admGrpMapOfUser", (Map<String, Set<AdmGroup>>) ctx.getOption().get("admGrpMapOfUser"));
        req.getCheckNeedParamMap().put("admGrpF7Map", (Map<String, Set<AdmGroup>>) ctx.getOption().get("admGrpF7Map"));
        req.getCheckNeedParamMap().put("allPermItemNumberIdMap", (Map<String, String>) ctx.getOption().get("allPermItemNumberIdMap"));
    }

    /**
     * Loads shared lookup data into the import context options. Each entry is loaded only when its
     * option is absent, so later batches of the same import reuse what the first batch loaded
     * instead of querying again.
     */
    private void commonParam2Ctx() {
        //1、权限项相关
        Object plainPermItemSetObj = ctx.getOption().get("plainPermItemSet");
        // Permission items are loaded for the dimension type with only app, entity and item
        // numbers returned, then indexed two ways. Items (A,E1,p1), (A,E1,p2), (A,E2,p1) give app
        // map A to {E1,E2} and entity map E1 to {p1,p2}, E2 to {p1}.
        if (null == plainPermItemSetObj) {
            GetPlainPermItemListReq req = new GetPlainPermItemListReq();
            req.setDimType(String.valueOf(ctx.getOption().get("PERM_IMPORT_DIMTYPE")));
            req.setReturnByField(true);
            req.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
            List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);
            Set<PermItem> plainPermItemSet = new HashSet<>(plainPermItemList);
            // The two index maps are built only together with the item set, so they are present
            // exactly when it is.
            ctx.addOption("plainPermItemSet", plainPermItemSet);
            Map<String, Set<String>> appNumEntNumSetMap = new HashMap<>(8);
            Map<String, Set<String>> entNumPermItemNumSetMap = new HashMap<>(8);
            for (PermItem permItem : plainPermItemSet) {
                appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8)).add(permItem.getEntityNumber());
                entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8)).add(permItem.getPermItemNumber());
            }
            ctx.addOption("appNumEntNumSetMap", appNumEntNumSetMap);
            ctx.addOption("entNumPermItemNumSetMap", entNumPermItemNumSetMap);
        }
        //2、用户维度信息获取
        long currUserId = RequestContext.get().getCurrUserId();
        Object adminChargeAppSetObj = ctx.getOption().get("adminChargeAppSet");
        // Apps the current user may administer, copied into a set.
        if (null == adminChargeAppSetObj) {
            //当前用户可管理业务应用编码集合
            Set<String> adminChargeAppSet = new HashSet<>(AdminPermCache.getAdminChargeApps(Long.valueOf(currUserId), null));
            ctx.addOption("adminChargeAppSet", adminChargeAppSet);
        }
        Object allAppInfoObj = ctx.getOption().get("allAppInfo");
        if (null == allAppInfoObj) {
            //全部应用信息
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            ctx.addOption("allAppInfo", allAppInfo);
        }
        //3、枚举与用户类型映射
        Object bosUserTypeMapObj = ctx.getOption().get("bosUserTypeMap");
        // User-type id to name map; buildMainEntityType and sureUserTypeIsName fetch the same map
        // directly rather than through this option.
        if (null == bosUserTypeMapObj) {
            Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
            ctx.addOption("bosUserTypeMap", bosUserTypeMap);
        }
        Object useScopeMapObj = ctx.getOption().get("useScopeMap");
        if (null == useScopeMapObj) {
            Map<String, String> useScopeMap = EnumsUseScope.getMap();
            ctx.addOption("useScopeMap", useScopeMap);
        }
        Object enableMapObj = ctx.getOption().get("enableMap");
        if (null == enableMapObj) {
            Map<String, String> enableMap = EnumsEnable.getMap();
            ctx.addOption("enableMap", enableMap);
        }
        Object rolemodifiableMapObj = ctx.getOption().get("rolemodifiableMap");
        // Yes/no map used for rolemodifiable: beforeSave checks imported labels against its
        // values, and wrapPermBeforeSaveCheckReq turns a label back into its key, where key "1"
        // means modifiable.
        if (null == rolemodifiableMapObj) {
            Map<String, String> rolemodifiableMap = EnumsYesNo.getMap();
            ctx.addOption("rolemodifiableMap", rolemodifiableMap);
        }
        //4、管理组相关
        Object admGrpMapOfUserObj = ctx.getOption().get("admGrpMapOfUser");
        // The current user's admin groups are keyed by name, while the F7 map below is keyed by
        // number.
        if (null == admGrpMapOfUserObj) {
            Map<String, Set<AdmGroup>> admGrpMapOfUser = AdminGroupHelper.getAdmGrpMap(currUserId, "name");
            ctx.addOption("admGrpMapOfUser", admGrpMapOfUser);
        }
        Object admGrpF7MapObj = ctx.getOption().get("admGrpF7Map");
        if (null == admGrpF7MapObj) {
            Map<String, Set<AdmGroup>> admGrpF7Map = AdminGroupHelper.getAdmGrpF7Map("number", null);
            ctx.addOption("admGrpF7Map", admGrpF7Map);
        }
        //5、权限项编码与id的映射
        Object allPermItemNumberIdMapObj = ctx.getOption().get("allPermItemNumberIdMap");
        // Permission item number to id map, passed to the check service.
        if (null == allPermItemNumberIdMapObj) {
            Map<String, String> allPermItemNumberIdMap = PermItemHelper.getAllPermItemNumberIdMap();
            ctx.addOption("allPermItemNumberIdMap", allPermItemNumberIdMap);
        }
    }


    /**
     * 替换单据包内的字段值==> bizdomain id, roletype, createadmingrp id, group id
     *
     * @param importBean
     * @param data
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void replaceFieldValue(ComRoleImportBean importBean, JSONObject data) {
        // bizdomain 要替换字段 id
        if (data.containsKey("bizdomain")) {
            // Writes the ids resolved by the check service into the bill's reference objects, so
            // the base save binds bizdomain, createadmingrp and group by id rather than by
            // imported text. Each reference is cast to a map when its key is present.
            Map<String, String> bizdomain = (Map) data.get("bizdomain");
            bizdomain.put("id", importBean.getBizDomainId());
        }
        // 要替换字段 roletype
        if (data.containsKey("roletype")) {
            // The role type is replaced wholesale with the bean's user-type value.
            data.put("roletype", importBean.getUserType());
        }
        // 创建管理员组
        if (data.containsKey("createadmingrp")) {
            Map<String, String> createadmingrp = (Map) data.get("createadmingrp");
            createadmingrp.put("id", importBean.getCreateAdminGrp());
        }
        // 角色分组
        if (data.containsKey("group")) {
            Map<String, String> group = (Map) data.get("group");
            group.put("id", importBean.getGroupId());
        }

        // Scope decides below which entries keep their ids and whether the assignment entries
        // survive.
        String usescope = data.getString("usescope");

        //角色单据体id情况如果是新增不能带分录id
        OperationTypeEnum operationTypeEnum = importBean.getOperationTypeEnum();
        // For a role being added, entry ids from the file are blanked so every entry is created
        // new rather than matched to existing rows. Assignment entries are blanked only when the
        // scope is ASSIGN; permission entries always.
        if (OperationTypeEnum.ADD == operationTypeEnum) {
            //分配管理员组
            if (StringUtils.isNotEmpty(usescope) && EnumsUseScope.ASSIGN.getType().equals(usescope)) {
                JSONArray entry_assign_admingrpArr = data.getJSONArray("entry_assign_admingrp");
                if (null != entry_assign_admingrpArr && entry_assign_admingrpArr.size() > 0) {
                    for (Object entry_assign_admingrpObj : entry_assign_admingrpArr) {
                        if (null == entry_assign_admingrpObj) {
                            continue;
                        }
                        JSONObject entry_assign_admingrp = (JSONObject) entry_assign_admingrpObj;
                        entry_assign_admingrp.put("admgrp_entryid", "");
                    }
                }
            }
            //角色功能
            JSONArray import_entry_funcpermArr = data.getJSONArray("import_entry_funcperm");
            if (null != import_entry_funcpermArr && import_entry_funcpermArr.size() > 0) {
                for (Object import_entry_funcpermObj : import_entry_funcpermArr) {
                    if (null == import_entry_funcpermObj) {
                        continue;
                    }
                    JSONObject import_entry_funcperm = (JSONObject) import_entry_funcpermObj;
                    import_entry_funcperm.put("funcperm_entryid", "");
                }
            }
        }
        //非分配范围时清空分配管理员组分录
        if (StringUtils.isNotEmpty(usescope) && !EnumsUseScope.ASSIGN.getType().equals(usescope)) {
            // Any non-empty scope other than ASSIGN empties the assignment entries so none are
            // saved; an empty scope leaves them unchanged.
            JSONArray entry_assign_admingrpArr = data.getJSONArray("entry_assign_admingrp");
            if (null != entry_assign_admingrpArr) {
                entry_assign_admingrpArr.clear();
            }
        }
    }

    /**
     * 构建保存前校验请求
     *
     * @param billdatas
     * @param enumsImportType
     * @param keyFieldList
     * @param paramFailedErrorMap
     * @param rolemodifiableMap
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas, EnumsImportType enumsImportType, List<String> keyFieldList
            , Map<Integer, List<String>> paramFailedErrorMap, Map<String, String> rolemodifiableMap) {
        // Turns each bill into a ComRoleImportBean keyed by business key plus start row,
        // collecting every role number, role name, admin group, role group, dimension type, app,
        // entity and permission item the bills mention. It then loads each kind in one lookup and
        // stores the results in the check parameter map; a kind with an empty set is not queried
        // and its entry is null.
        Map<String, ComRoleImportBean> comRoleImportBeanMap = new LinkedHashMap<>(8);
        Map<String, Object> importCheckParamMap = new HashMap<>(8);
        Set<String> roleNumSet = new HashSet<>(8);
        Set<String> roleNameSet = new HashSet<>(8);
        Set<String> createAdminGrpNameSet = new HashSet<>(8);
        Set<String> roleGroupNumSet = new HashSet<>(8);
        Set<String> dimTypeBigSet = new HashSet<>(8);
        Set<String> adminGrpNumSet = new HashSet<>(8);
        Set<String> appNumSet = new HashSet<>(8);
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        ComRoleImportBean comRoleImportBean = null;
        List<ComRoleAdminGrp> comRoleAdminGrpList = null;
        ComRoleAdminGrp comRoleAdminGrp = null;
        List<ComRoleFuncPerm> funcPermList = null;
        ComRoleFuncPerm comRoleFuncPerm = null;
        Iterator<ImportBillData> it = billdatas.iterator();
        for (; it.hasNext(); ) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }
            // Missing id and number become empty strings so key building and setters never see
            // null.
            String id = StringUtils.isEmpty(data.getString("id")) ? "" : data.getString("id");
            String number = StringUtils.isEmpty(data.getString("number")) ? "" : data.getString("number");
            String name = "";
            Object nameObj = data.get("name");
            if (null != nameObj && nameObj instanceof Map) {
                Map<String, String> nameMap = (Map<String, String>) nameObj;
                if (null != nameMap && !nameMap.isEmpty()) {
                    // Only the name in the current request language is used; a name given only in
                    // other languages leaves name empty.
                    String curLangName = nameMap.get(RequestContext.get().getLang().name());
                    if (StringUtils.isNotEmpty(curLangName)) {
                        name = curLangName;
                    }
                }
            }
            String busiUniqueStr = "";
            // NEW keys on number plus name; override types key on number only when number is a key
            // field; other types have an empty key. With the start row appended, NEW, number R01,
            // name Admin, row 4 gives "R01Admin|4", so bills with the same number still get
            // separate beans.
            if (EnumsImportType.NEW == enumsImportType) {
                busiUniqueStr = number + name;
            } else if (EnumsImportType.OVERRIDE == enumsImportType || EnumsImportType.OVERRIDENEW == enumsImportType) {
                if (keyFieldList.contains("number")) {
                    busiUniqueStr += number;
                }
            }
            int startIndex = bill.getStartIndex();
            int endIndex = bill.getEndIndex();
            //按起始行号区分单据
            if (endIndex >= startIndex) {
                busiUniqueStr = busiUniqueStr.concat("|").concat(String.valueOf(startIndex));
                comRoleImportBean = comRoleImportBeanMap.get(busiUniqueStr);
                if (null == comRoleImportBean) {
                    comRoleImportBean = new ComRoleImportBean();
                    comRoleImportBean.setLineNum(startIndex);
                }
            }
            comRoleImportBean.setId(id);
            comRoleImportBean.setNumber(number);
            comRoleImportBean.setName(name);
            if (StringUtils.isNotEmpty(number)) {
                roleNumSet.add(number);
            }
            if (StringUtils.isNotEmpty(name)) {
                roleNameSet.add(name);
            }
            JSONObject bizdomain = data.getJSONObject("bizdomain");
            if (null != bizdomain) {
                // importprop names which property of the reference carries the imported value;
                // importprop "number" reads bizdomain.number. Group, dimension type, admin group,
                // cloud, app and entity references are read the same way.
                String importprop = bizdomain.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    String appNum = bizdomain.getString(importprop);
                    if (StringUtils.isNotEmpty(appNum)) {
                        comRoleImportBean.setBizDomainNumber(appNum);
                    }
                }
            }
            String roletype = data.getString("roletype");
            // By now beforeSave has turned role-type ids into names, so the bean carries the name
            // text.
            comRoleImportBean.setUserType(roletype);
            Object createadmingrpObj = data.get("createadmingrp");
            if (null != createadmingrpObj) {
                String createadmingrpName = "";
                JSONObject createadmingrp = (JSONObject) createadmingrpObj;
                if (createadmingrp.containsKey("name")) {
                    createadmingrpName = createadmingrp.getString("name");
                } else {
                    //根据列名取列值——
                    String importprop = createadmingrp.getString("importprop");
                    if (StringUtils.isNotEmpty(importprop) && Objects.equals("name", importprop)) {
                        createadmingrpName = createadmingrp.getString(importprop);
                    }
                }
                // The bean keeps the full text while each comma-separated name goes into the
                // lookup set; "G1,G2" adds G1 and G2.
                if (StringUtils.isNotEmpty(createadmingrpName)) {
                    String[] split = createadmingrpName.split(",");
                    if (null != split && split.length > 0) {
                        comRoleImportBean.setCreateAdminGrpName(createadmingrpName);
                        createAdminGrpNameSet.addAll(Arrays.stream(split).collect(Collectors.toSet()));
                    }
                }
            }
            String usescope = data.getString("usescope");
            comRoleImportBean.setUseScope(usescope);
            Object remarkObj = data.get("remark");
            if (null != remarkObj && remarkObj instanceof Map) {
                Map<String, String> remarkMap = (Map<String, String>) remarkObj;
                if (null != remarkMap && !remarkMap.isEmpty()) {
                    String remark = remarkMap.get(RequestContext.get().getLang().name());
                    if (StringUtils.isNotEmpty(remark)) {
                        comRoleImportBean.setRemark(remark);
                    }
                }
            }
            String enable = data.getString("enable");
            comRoleImportBean.setEnable(enable);
            //角色分组
            Object groupObj = data.get("group");
            if (null != groupObj) {
                JSONObject group = (JSONObject) groupObj;
                String importprop = group.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    String groupNumber = group.getString(importprop);
                    if (StringUtils.isNotEmpty(groupNumber)) {
                        comRoleImportBean.setGroupNum(groupNumber);
                        roleGroupNumSet.add(groupNumber);
                    }
                }
            }
            //控制维度
            JSONObject dimtypeidObj = data.getJSONObject("dimtypeid");
            if (null != dimtypeidObj) {
                JSONObject dimtypeid = dimtypeidObj;
                String importprop = dimtypeid.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    String dimtypeBig = dimtypeid.getString(importprop);
                    if (StringUtils.isNotEmpty(dimtypeBig)) {
                        comRoleImportBean.setDimTypeId(dimtypeBig);
                        dimTypeBigSet.add(dimtypeBig);
                    }
                }
            }
            //角色分配管理组单据体
            JSONArray entry_assign_admingrpArr = data.getJSONArray("entry_assign_admingrp");
            if (null != entry_assign_admingrpArr && entry_assign_admingrpArr.size() > 0) {
                comRoleAdminGrpList = new ArrayList<>(entry_assign_admingrpArr.size());
                for (int i = 0; i < entry_assign_admingrpArr.size(); i++) {
                    Object entry_assign_admingrpObj = entry_assign_admingrpArr.get(i);
                    if (null == entry_assign_admingrpObj) {
                        continue;
                    }
                    comRoleAdminGrp = new ComRoleAdminGrp();
                    // Entry line numbers are start row plus entry index, the same keys beforeSave
                    // used; a null entry is skipped but still uses up its index.
                    comRoleAdminGrp.setLineNum(startIndex + i);
                    comRoleAdminGrp.setRoleNumber(number);
                    JSONObject entry_assign_admingrp = (JSONObject) entry_assign_admingrpObj;
                    String admgrp_entryid = entry_assign_admingrp.getString("admgrp_entryid");
                    comRoleAdminGrp.setEntryId(admgrp_entryid);
                    JSONObject admingrpJSONObject = entry_assign_admingrp.getJSONObject("admingrp");
                    if (null != admingrpJSONObject) {
                        String importprop = admingrpJSONObject.getString("importprop");
                        if (StringUtils.isNotEmpty(importprop)) {
                            String admingrpNum = admingrpJSONObject.getString(importprop);
                            if (StringUtils.isNotEmpty(admingrpNum)) {
                                comRoleAdminGrp.setAdminGroupNumber(admingrpNum);
                                adminGrpNumSet.add(admingrpNum);
                            }
                        }
                    }
                    String rolemodifiable = entry_assign_admingrp.getString("rolemodifiable");
                    // Maps the imported label back to its key: key "1" gives true, any other
                    // matching key false; a label with no match leaves modifiable unset.
                    for (Map.Entry<String, String> rolemodifiableMM : rolemodifiableMap.entrySet()) {
                        if (Objects.equals(rolemodifiable, rolemodifiableMM.getValue())) {
                            comRoleAdminGrp.setModifiable(StringUtils.isNotEmpty(rolemodifiableMM.getKey()) && Objects.equals("1", rolemodifiableMM.getKey()) ? Boolean.TRUE : Boolean.FALSE);
                        }
                    }
                    comRoleAdminGrpList.add(comRoleAdminGrp);
                }
                comRoleImportBean.setComRoleAdminGrpList(comRoleAdminGrpList);
            }
            //角色功能权限分录
            JSONArray import_entry_funcpermArr = data.getJSONArray("import_entry_funcperm");
            if (null != import_entry_funcpermArr && import_entry_funcpermArr.size() > 0) {
                funcPermList = new ArrayList<>(import_entry_funcpermArr.size());
                for (int i = 0; i < import_entry_funcpermArr.size(); i++) {
                    Object import_entry_funcpermObj = import_entry_funcpermArr.get(i);
                    if (null == import_entry_funcpermObj) {
                        continue;
                    }
                    comRoleFuncPerm = new ComRoleFuncPerm();
                    comRoleFuncPerm.setLineNum(startIndex + i);
                    comRoleFuncPerm.setRoleNumber(number);
                    JSONObject import_entry_funcperm = (JSONObject) import_entry_funcpermObj;
                    String funcperm_entryid = import_entry_funcperm.getString("funcperm_entryid");
                    comRoleFuncPerm.setEntryId(funcperm_entryid);
                    JSONObject import_cloudJSONObject = import_entry_funcperm.getJSONObject("import_cloud");
                    if (null != import_cloudJSONObject) {
                        String importprop = import_cloudJSONObject.getString("importprop");
                        if (StringUtils.isNotEmpty(importprop)) {
                            String cloudNum = import_cloudJSONObject.getString(importprop);
                            if (StringUtils.isNotEmpty(cloudNum)) {
                                comRoleFuncPerm.setCloudNumber(cloudNum);
                            }
                        }
                    }
                    JSONObject import_appJSONObject = import_entry_funcperm.getJSONObject("import_app");
                    if (null != import_appJSONObject) {
                        String importprop = import_appJSONObject.getString("importprop");
                        if (StringUtils.isNotEmpty(importprop)) {
                            String appNum = import_appJSONObject.getString(importprop);
                            if (StringUtils.isNotEmpty(appNum)) {
                                comRoleFuncPerm.setAppNumber(appNum);
                                appNumSet.add(appNum);
                            }
                        }
                    }
                    JSONObject import_entJSONObject = import_entry_funcperm.getJSONObject("import_ent");
                    if (null != import_entJSONObject) {
                        String importprop = import_entJSONObject.getString("importprop");
                        if (StringUtils.isNotEmpty(importprop)) {
                            String entNum = import_entJSONObject.getString(importprop);
                            if (StringUtils.isNotEmpty(entNum)) {
                                comRoleFuncPerm.setEntityNumber(entNum);
                                entNumSet.add(entNum);
                            }
                        }
                    }
                    JSONObject import_permitemJSONObject = import_entry_funcperm.getJSONObject("import_permitem");
                    //id、number可二选一
                    if (null != import_permitemJSONObject) {
                        // Id and number are both read when present, so a permission item may be
                        // named by either or both.
                        if (import_permitemJSONObject.containsKey("id")) {
                            if (StringUtils.isNotEmpty(import_permitemJSONObject.getString("id"))) {
                                String permItemId = import_permitemJSONObject.getString("id");
                                comRoleFuncPerm.setPermItemId(permItemId);
                                permItemIdSet.add(permItemId);
                            }
                        }
                        if (import_permitemJSONObject.containsKey("number")) {
                            if (StringUtils.isNotEmpty(import_permitemJSONObject.getString("number"))) {
                                String permItemNum = import_permitemJSONObject.getString("number");
                                comRoleFuncPerm.setPermItemNumber(permItemNum);
                                permItemNumSet.add(permItemNum);
                            }
                        }
                    }
                    funcPermList.add(comRoleFuncPerm);
                }
                comRoleImportBean.setFuncPermList(funcPermList);
            }
            // putIfAbsent keeps the first bean under a key, and the linked map keeps bills in file
            // order for the service.
            comRoleImportBeanMap.putIfAbsent(busiUniqueStr, comRoleImportBean);
        }
        Map<String, Set<ComRole>> roleNumberComRoleMap = null;
        Map<String, Set<ComRoleAdminGrp>> roleNumAdmGrpSetMap = null;
        Map<String, Set<ComRoleFuncPerm>> roleNumPermSetMap = null;
        Map<String, Boolean> roleNumCanModifyRoleMap = null;
        // For known role numbers this loads the existing roles, their admin group entries, their
        // permissions, and whether the current user may modify each role.
        if (!CollectionUtils.isEmpty(roleNumSet)) {
            roleNumberComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNumSet, "number");
            roleNumAdmGrpSetMap = PermRoleHelper.getAdmGrpSetMap(roleNumSet, "number");
            roleNumPermSetMap = PermRoleHelper.getRolePermSetMap(roleNumSet, "number");
            roleNumCanModifyRoleMap = AdminGroupService.canModifyRole(Long.valueOf(RequestContext.get().getCurrUserId()), roleNumSet);
        }
        // Keys are put even when the lookup was skipped, so the service always finds them, with
        // null meaning nothing to check.
        importCheckParamMap.put("roleNumberComRoleMap", roleNumberComRoleMap);
        importCheckParamMap.put("roleNumAdmGrpSetMap", roleNumAdmGrpSetMap);
        importCheckParamMap.put("roleNumPermSetMap", roleNumPermSetMap);
        importCheckParamMap.put("roleNumCanModifyRoleMap", roleNumCanModifyRoleMap);
        Map<String, Set<ComRole>> roleNameComRoleMap = null;
        if (!CollectionUtils.isEmpty(roleNameSet)) {
            roleNameComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNameSet, "name");
        }
        importCheckParamMap.put("roleNameComRoleMap", roleNameComRoleMap);
        //此处用的是名称
        Map<String, Set<AdmGroup>> createAdminGrpMap = null;
        if (!CollectionUtils.isEmpty(createAdminGrpNameSet)) {
            // Owning admin groups are looked up by name here, while assignment groups are looked
            // up by number further down.
            createAdminGrpMap = AdminGroupHelper.getAdminGrpMap(createAdminGrpNameSet, "name");
        }
        importCheckParamMap.put("createAdminGrpMap", createAdminGrpMap);
        Map<String, Set<ComRoleGroup>> roleGroupMap = null;
        if (!CollectionUtils.isEmpty(roleGroupNumSet)) {
            roleGroupMap = ComRoleGroupHelper.getNumberGroupMap(roleGroupNumSet);
        }
        importCheckParamMap.put("roleGroupMap", roleGroupMap);
        Map<String, PermCtrlType> bigPermCtrlTypeMap = null;
        if (!CollectionUtils.isEmpty(dimTypeBigSet)) {
            // Only the dimension type set is given to the control-type query; the other criteria
            // are left null.
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, dimTypeBigSet, null, null);
            bigPermCtrlTypeMap = IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);
        }
        importCheckParamMap.put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        Map<String, Set<AdmGroup>> numAdmGroupMap = null;
        if (!CollectionUtils.isEmpty(adminGrpNumSet)) {
            numAdmGroupMap = AdminGroupHelper.getAdminGrpMap(adminGrpNumSet, "number");
        }
        importCheckParamMap.put("numAdmGroupMap", numAdmGroupMap);
        Map<String, Boolean> appNumExistMap = null;
        if (CollectionUtils.isNotEmpty(appNumSet)) {
            // Apps, entities and permission item numbers are only checked for existence by number,
            // giving a number to exists map for each.
            appNumExistMap = PermVerifyUtil.getExistMapByNum("bos_devportal_bizapp", appNumSet);
        }
        importCheckParamMap.put("appNumExistMap", appNumExistMap);
        Map<String, Boolean> entNumExistMap = null;
        if (CollectionUtils.isNotEmpty(entNumSet)) {
            entNumExistMap = PermVerifyUtil.getExistMapByNum("bos_entityobject", entNumSet);
        }
        importCheckParamMap.put("entNumExistMap", entNumExistMap);
        Map<String, Boolean> permItemNumExistMap = null;
        Map<String, PermItem> permItemExistMap = null;
        if (CollectionUtils.isNotEmpty(permItemNumSet)) {
            permItemNumExistMap = PermVerifyUtil.getExistMapByNum("perm_permitem", permItemNumSet);
        }
        if (CollectionUtils.isNotEmpty(permItemIdSet)) {
            // Permission items given by id are resolved to full items, unlike those given by
            // number.
            permItemExistMap = PermItemHelper.getPermItemMap(permItemIdSet);
        }
        importCheckParamMap.put("permItemNumExistMap", permItemNumExistMap);
        importCheckParamMap.put("permItemExistMap", permItemExistMap);
        // The parameter map set here is later extended by fullReqCheckNeedParamMap with the cached
        // context data.
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        req.setNeedCheckBeanMap(comRoleImportBeanMap);
        req.setCheckNeedParamMap(importCheckParamMap);
        return req;
    }

}
