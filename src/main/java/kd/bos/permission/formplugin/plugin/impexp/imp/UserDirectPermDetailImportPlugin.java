/*
 * Customizes the batch import of user direct permission rows. setContext hides the new/override
 * choice and records the calling list's form id and dimension type as context options, and
 * buildMainEntityType rewrites a copy of the entity type so the dimension-type field can be
 * written. For each batch, beforeSave fills import-wide caches into the context options and
 * records rows whose includesub value is not a known yes/no value. save then builds a check
 * request from the batch, merges service and pre-save failures, logs them, and removes failed
 * rows. It stamps dimension type and source type on the remaining rows before the parent save.
 * setContext must run before beforeSave, and beforeSave before save, because each reads options
 * the previous one wrote.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ItemClassTypeProp;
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
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.UserDirectPermService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class UserDirectPermDetailImportPlugin extends BatchImportPlugin {

    /**
     * Receives warnings from context setup and from per-row save failures. Those failures are also
     * reported to the import logger.
     */
    private static final Log log = LogFactory.getLog(UserDirectPermDetailImportPlugin.class);

    /**
     * 批量导入时是否启动后台队列异步处理，true为异步，false为同步
     */
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 批量导入时，单次保存的最大条数
     */
    @Override
    protected int getBatchImportSize() {
        return super.getBatchImportSize();
    }

    /**
     * 设置导入上下文参数
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // The import context exposes its form view only through a private field named view, so the
        // view is read by reflection. Any failure here is only logged and the parent setContext
        // still runs, so the options below may then be absent.
        try {
            // 设置导入类型选项不可见：选择新增还是覆盖
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            formView.setVisible(Boolean.FALSE, "radiofield1", "radiofield2");

            // 根据调用入口设置一些特殊参数值
            IFormView parentView = formView.getParentView();
            Object dimTypeBigObj = null;
            // The form id and dimension are read only when the import is opened from a list view.
            // From any other parent, the dimension falls back to DIM_ORG below.
            if (parentView instanceof ListView) {
                // 格式标识
                String billFormId = ((ListView) parentView).getBillFormId();
                // Stored as a context option under permImportFormNum. Nothing in this class reads
                // it back.
                ctx.addOption("permImportFormNum", billFormId);
                // 维度标识
                dimTypeBigObj = parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
            }

            // Example: a list opened without FormShowParam_dimension yields DIM_ORG. Any other
            // value is turned into a string. PERM_IMPORT_DIMTYPE later limits the permission-item
            // query in commonParam2Ctx and is passed to the service check in save.
            String dimTypeBig = null == dimTypeBigObj ? "DIM_ORG" : String.valueOf(dimTypeBigObj);
            ctx.addOption("PERM_IMPORT_DIMTYPE", dimTypeBig);
        } catch (Exception e) {
            log.warn("UserDirectPermImportPlugin.setContext error", e);
        }
        // Always delegates, even after a caught failure, so the base import setup is never
        // skipped.
        return super.setContext(rc, ctx, startArgs);
    }

    /**
     * 覆盖组织维度的维度编码字段
     */
    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        try {
            // The parent's type is cloned before it is changed, so the rewrite works on a separate
            // copy rather than on the object the parent returned.
            MainEntityType entityType = super.buildMainEntityType(billdata);
            entityType = (MainEntityType) entityType.clone();
            String controlFlag = "dimtype";
            // IsoDimHelper rewrites the dimtype field on the copy. The property is then fetched
            // again by the same key and forced editable, so the import can write a value into it.
            IsoDimHelper.rewriteMainEntityType(controlFlag, null, entityType);
            BasedataEntityType bdet = (BasedataEntityType) entityType;
            if (null == bdet) {
                // 理论不会为null
                return entityType;
            }

            // 重新设置为可编辑
            ItemClassTypeProp dimentitynum = (ItemClassTypeProp) bdet.getProperty(controlFlag);
            if (null != dimentitynum) {
                dimentitynum.setEditable(true);
            }

            // 更新 MainEntityType
            this.mainEntityType = entityType;
            return entityType;
        } catch (CloneNotSupportedException e) {
            // 理论不会出现
            throw new RuntimeException(e);
        }
    }

    /**
     * 设置覆盖条件字段
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        // Offers only the entity's number property as the override match field. Properties are
        // scanned, and the one whose name equals getNumberProperty is added with its display name
        // as label. The list is empty when metadata is absent or the entity has no number
        // property.
        List<ComboItem> items = new ArrayList<>();

        String billFormId = getBillFormId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(billFormId);
        if (null == met) {
            // 理论不会为null
            return items;
        }
        BasedataEntityType bdet = (BasedataEntityType) met;
        if (null == bdet) {
            // 理论不会为null
            return items;
        }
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
     * 默认导入类型
     */
    public String getDefaultImportType() {
        // Rows default to the new import type. save rejects any import type that EnumsImportType
        // cannot resolve.
        return "new";
    }

    /**
     * An empty or null batch goes straight to the parent without loading any caches. Otherwise
     * only the includesub column is checked here, and failures are keyed by each row's start
     * index. Rows without includesub are not checked at this stage.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // 空包校验
        if (null == billdatas || billdatas.isEmpty()) {
            super.beforeSave(billdatas, logger);
            return;
        }

        // Must run first, because yesNoMap is read on the next line and is only certain to exist
        // after this call fills it.
        commonParam2Ctx();

        // 校验失败结果
        Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);
        Map<String, String> yesNoMap = (Map<String, String>) ctx.getOption().get("yesNoMap");

        ImportBillData bill;
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext();) {
            bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }

            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }
            if (!data.containsKey("includesub")) {
                continue;
            }
            String includesuborg = data.getString("includesub");
            // The value is compared against the map's values, not its keys. A value outside
            // EnumsYesNo's values records one message for that row. The row is not removed here
            // but later, in save, when failures are merged.
            if (!yesNoMap.values().contains(includesuborg)) {
                beforeSaveFailedErrorMap
                        .computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10)).add(String.format(
                        ResManager.loadKDString("分配组织及下级“%1$s”不存在。", "UserRoleImportPlugin_2", "bos-permission-formplugin", new Object[0]),
                        includesuborg));
                continue;
            }
        }

        // Stored even when empty, so that save reads this batch's pre-save failures from the
        // context.
        ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);
        super.beforeSave(billdatas, logger);
    }

    /**
     * Validates and filters one batch, then saves the surviving rows through the parent. It
     * returns the parent's result, or null when the parent returns no result or no data.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 校验导入类型
        Object currentImportType = ctx.getOption().get("importtype");
        // An importtype option that cannot be resolved aborts the whole batch with KDBizException
        // before any row is checked.
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            throw new KDBizException(
                    ResManager.loadKDString("非法的导入类型。", "RoleAndFuncImportPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
        // 根据导入类型，设置关键字
        List<String> keyFieldList = null;
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            // KeyFields is a comma-separated list, and empty segments are dropped; for example,
            // "number,,user" gives [number, user]. When the option is absent, the list stays null
            // and is passed on as null.
            keyFieldList = Arrays.stream(((String)keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
        }

        Map<String, PermCtrlType> bigPermCtrlTypeMap = (Map<String, PermCtrlType>) ctx.getOption().get("bigPermCtrlTypeMap");
        // 初始化逻辑失败数据
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);
        // 组装数据包 + 批量导入前校验校验数据包 + 返回处理结果
        Object beforeSaveFailedErrorMapObj = ctx.getOption().get("beforeSaveFailedErrorMap");
        // Pre-save failures are copied into new lists in paramFailedErrorMap, which is also handed
        // to wrapPermBeforeSaveCheckReq. This leaves the lists held in the context option
        // unchanged.
        Map<Integer, List<String>> beforeSaveFailedErrorMap =
                null == beforeSaveFailedErrorMapObj ? new HashMap<>(0) :
                        (Map<Integer, List<String>>) beforeSaveFailedErrorMapObj;
        for (Map.Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10))
                    .addAll(value);
        }

        PermBeforeSaveCheckReq req =
                wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList, bigPermCtrlTypeMap,
                        paramFailedErrorMap);
        // The import-wide caches from commonParam2Ctx are added, under their context option names,
        // to the same parameter map that already holds the per-batch lookups.
        req.getCheckNeedParamMap().put("PERM_IMPORT_DIMTYPE", (String) ctx.getOption().get("PERM_IMPORT_DIMTYPE"));
        req.getCheckNeedParamMap().put("yesNoMap", (Map<String, String>) ctx.getOption().get("yesNoMap"));
        req.getCheckNeedParamMap().put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        req.getCheckNeedParamMap().put("plainPermItemSet", (Set<PermItem>) ctx.getOption().get("plainPermItemSet"));
        req.getCheckNeedParamMap().put("appNumEntNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("appNumEntNumSetMap"));
        req.getCheckNeedParamMap().put("entNumPermItemNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("entNumPermItemNumSetMap"));
        req.getCheckNeedParamMap().put("adminChargeAppSet", (Set<String>) ctx.getOption().get("adminChargeAppSet"));
        req.getCheckNeedParamMap().put("allAppInfo", (Map<String, AppInfo>) ctx.getOption().get("allAppInfo"));
        req.getCheckNeedParamMap().put("allPermItemNumberIdMap", (Map<String, String>) ctx.getOption().get("allPermItemNumberIdMap"));

        // The service returns passed beans and failure messages keyed by row. Rows are matched
        // back by start index, the value set as line number on each bean.
        PermCheckResp resp = getUserDirectPermService().beforeSaveCheck(req);
        Map<Integer, UserDirectPermImportBean> passedMap = resp.getPassedMap();
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();

        // A null failure map from the service is replaced with an empty one, so local failures can
        // still be merged into it.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }
        // Local failures are appended to the service's list for the same row, so one row can carry
        // messages from both stages. Entries with a null row or an empty list are skipped.
        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10))
                    .addAll(value);
        }

        // Every message is written to the import log against its row number before any row is
        // removed.
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            value.stream().forEach(x -> logger.log(row, x));
        }

        // Looked up once per batch. If no business type is found, rows are stamped with import as
        // their source type.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirectlist_import", false);
        ImportBillData bill;
        JSONObject data;
        // An explicit iterator is used so removeRecord can delete rows in place. The parent save
        // therefore sees only rows that passed both stages.
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext();) {
            bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            data = bill.getData();
            if (null == data) {
                continue;
            }

            try {
                int row = bill.getStartIndex();
                // 导入前校验失败的：移除记录
                if (failedErrorMap.containsKey(row)) {
                    removeRecord(logger, it, bill);
                    continue;
                }

                // 覆盖字段值
                UserDirectPermImportBean importBean = passedMap.get(row);
                // A row with no failure but also no passed bean is dropped as well, so only rows
                // the service explicitly passed reach the save.
                if (null == importBean) {
                    removeRecord(logger, it, bill);
                    continue;
                }
                replaceFieldValue(importBean, data, permLogBusiType);
            } catch (Throwable throwable) {
                // An error on one row is logged and reported, and then only that row is removed;
                // the loop goes on with the next row. The report is attached to the start index of
                // the failing row.
                log.warn("UserDirectPermImportPlugin.save error.", throwable);
                // The full throwable is written to the import log only when the system parameter
                // allows stack traces. Otherwise a fixed message is written.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(),ResManager.loadKDString("数据包校验出现异常,请查看日志分析。", "RoleAndFuncImportPlugin_1", "bos-permission-formplugin", new Object[0]));
                }
                removeRecord(logger, it, bill);
            }
        }


        // 保存接口处理：父类处理
        ApiResult apiResult = super.save(rowdatas, logger);
        if (null == apiResult) {
            return null;
        }
        Object apiData = apiResult.getData();
        if (null == apiData) {
            return null;
        }

        // 收集保存成功的id
        Set<String> mainIdSet = new HashSet<>(8);
        // The parent's data is read as a list of maps holding success and id entries. An id is
        // collected only when success is TRUE and the id is non-empty.
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>) apiData;
        Boolean success;
        String successMainId;
        for (Map<String, Object> map : saveResult) {
            success = (Boolean) map.get("success");
            successMainId = (String) map.get("id");
            if (Boolean.TRUE.equals(success) && !StringUtils.isEmpty(successMainId)) {
                mainIdSet.add(successMainId);
            }
        }
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return apiResult;
        }

        return apiResult;
    }

    private static void removeRecord(ImportLogger logger, Iterator<ImportBillData> it, ImportBillData bill) {
        it.remove();
        logger.fail();
        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
    }

    private static UserDirectPermService getUserDirectPermService() {
        // Looked up by service name on every call, and the result is cast to
        // UserDirectPermService.
        return (UserDirectPermService)PermServiceFactory.getService("UserDirectPermService");
    }

    /**
     * 填充公共参数，缓存生命周期为一次导入
     */
    private void commonParam2Ctx() {
        // Each cache is loaded only when its option is absent. The first non-empty batch therefore
        // pays for the lookups, and later batches of the same import reuse them.
        Object yesNoMapObj = ctx.getOption().get("yesNoMap");
        if (null == yesNoMapObj) {
            Map<String, String> yesNoMap = EnumsYesNo.getMap();
            ctx.addOption("yesNoMap", yesNoMap);
        }

        Object bigPermCtrlTypeMapObj = ctx.getOption().get("bigPermCtrlTypeMap");
        if (null == bigPermCtrlTypeMapObj) {
            // Built from a request with every filter null. The map is keyed by big dimension type,
            // which wrapPermBeforeSaveCheckReq looks up from the import_dimtype column.
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);
            Map<String, PermCtrlType> bigPermCtrlTypeMap =
                    IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);
            ctx.addOption("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        }

        Object plainPermItemSetObj = ctx.getOption().get("plainPermItemSet");
        if (null == plainPermItemSetObj) {
            GetPlainPermItemListReq req = new GetPlainPermItemListReq();
            // Only permission items of the import's dimension type are loaded, and only the app,
            // entity and permission item number fields are requested.
            req.setDimType(String.valueOf(ctx.getOption().get("PERM_IMPORT_DIMTYPE")));
            req.setReturnByField(true);
            req.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
            List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);
            Set<PermItem> plainPermItemSet = new HashSet<>(plainPermItemList);
            ctx.addOption("plainPermItemSet", plainPermItemSet);

            Map<String, Set<String>> appNumEntNumSetMap = new HashMap<>(8);
            Map<String, Set<String>> entNumPermItemNumSetMap = new HashMap<>(8);
            // Both indexes are built from the same item set inside the same guarded block, so they
            // always exist together with plainPermItemSet. Example: items (app A, form F, item P1)
            // and (A, F, P2) give A→{F} and F→{P1, P2}.
            for (PermItem permItem : plainPermItemSet) {
                appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8)).add(permItem.getEntityNumber());
                entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8)).add(permItem.getPermItemNumber());
            }
            ctx.addOption("appNumEntNumSetMap", appNumEntNumSetMap);
            ctx.addOption("entNumPermItemNumSetMap", entNumPermItemNumSetMap);
        }

        // The admin-charged apps are looked up for the user running the import, whose id comes
        // from the current request context.
        long currUserId = RequestContext.get().getCurrUserId();
        Object adminChargeAppSetObj = ctx.getOption().get("adminChargeAppSet");
        if (null == adminChargeAppSetObj) {
            Set<String> adminChargeAppSet = new HashSet<>(AdminPermCache.getAdminChargeApps(Long.valueOf(currUserId), null));
            ctx.addOption("adminChargeAppSet", adminChargeAppSet);
        }

        // App info and the number-to-id map of all permission items are cached in the same way,
        // once for the whole import.
        Object allAppInfoObj = ctx.getOption().get("allAppInfo");
        if (null == allAppInfoObj) {
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            ctx.addOption("allAppInfo", allAppInfo);
        }

        Object allPermItemNumberIdMapObj = ctx.getOption().get("allPermItemNumberIdMap");
        if (null == allPermItemNumberIdMapObj) {
            Map<String, String> allPermItemNumberIdMap = PermItemHelper.getAllPermItemNumberIdMap();
            ctx.addOption("allPermItemNumberIdMap", allPermItemNumberIdMap);
        }
    }

    /**
     * 覆盖一些字段值
     */
    private static void replaceFieldValue(UserDirectPermImportBean importBean, JSONObject data,
        PermLogBusiType permLogBusiType) {
        // 数据包中添加：维度类型、来源业务类型
        data.put("dimtype", importBean.getDimType());
        // dimtype is overwritten with the small dimension type resolved for this row when the
        // request was built. Source type falls back to the literal import when no log business
        // type exists for userdirectlist_import.
        data.put("fromtypedesc", null == permLogBusiType ? "import" : permLogBusiType.getBusiType());

    }


    /**
     * 封装批量导入前校验的请求
     */
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas,
        EnumsImportType enumsImportType, List<String> keyFieldList, Map<String, PermCtrlType> bigPermCtrlTypeMap,
        Map<Integer, List<String>> paramFailedErrorMap) {
        // 构造需要校验的批量导入bean
        List<UserDirectPermImportBean> importBeanList = new ArrayList<>(billdatas.size());
        // Distinct numbers and ids are collected across the batch, so each lookup below runs once
        // per batch rather than once per row.
        Set<String> userNumSet = new HashSet<>(8);
        Set<String> appNumSet = new HashSet<>(8);
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        Map<String, Set<String>> dimTypeSmallDimNumSetMap = new HashMap<>(8);
        // The importing user's id is used below to ask which dimensions and users that
        // administrator may manage.
        long currUserId = RequestContext.get().getCurrUserId();
        UserDirectPermImportBean importBean = null;
        ImportBillData bill;
        JSONObject data = null;
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext();) {
            bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            data = bill.getData();
            if (data == null) {
                continue;
            }

            // One bean is created per non-empty row. Its line number is set to the row's start
            // index so save can match service results back to rows.
            importBean = new UserDirectPermImportBean();
            importBean.setLineNum(bill.getStartIndex());

            String userNumber = "";
            // Reference columns arrive as JSON objects whose importprop entry names the key that
            // holds the imported value. For example, {importprop: number, number: U01} yields U01.
            // An absent object or key leaves the empty string.
            JSONObject user = data.getJSONObject("user");
            if (null != user) {
                String importprop = user.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    userNumber = user.getString(importprop);
                    if (StringUtils.isNotEmpty(userNumber)) {
                        userNumSet.add(userNumber);
                    }
                }
            }
            importBean.setUserNumber(userNumber);

            String dimTypeBig = "";
            if (data.containsKey("import_dimtype")) {
                JSONObject import_dimtype = data.getJSONObject("import_dimtype");
                if (null != import_dimtype) {
                    String importprop = import_dimtype.getString("importprop");
                    if (StringUtils.isNotEmpty(importprop)) {
                        dimTypeBig = import_dimtype.getString(importprop);
                    }
                }
            }
            // The big dimension type from the sheet is mapped to a control type, whose bizobjectid
            // becomes the small dimension type. An unknown big type leaves dimType empty, and the
            // dimension lookups below skip empty types.
            String dimType = "";
            PermCtrlType permCtrlType = bigPermCtrlTypeMap.get(dimTypeBig);
            if (null != permCtrlType) {
                dimType = permCtrlType.getBizobjectid();
            }
            importBean.setDimType(dimType);
            importBean.setDimTypeBig(dimTypeBig);

            String dimNum = "";
            JSONObject itemclass = data.getJSONObject("dimid");
            if (null != itemclass) {
                String importprop = itemclass.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    dimNum = itemclass.getString(importprop);
                }
            }
            importBean.setDimNum(dimNum);
            // Every row is grouped by its small dimension type, including an empty type or empty
            // number. Entries with an empty type are filtered out when the lookups run.
            dimTypeSmallDimNumSetMap.computeIfAbsent(dimType, k -> new HashSet<>(8)).add(dimNum);

            // getBooleanValue gives false when includesub is absent or null, so such rows are
            // imported as not including subordinates.
            Boolean includesuborg = data.getBooleanValue("includesub");
            importBean.setIncludeSub(includesuborg);

            String appNum = "";
            JSONObject bizapp = data.getJSONObject("bizapp");
            if (null != bizapp) {
                String importprop = bizapp.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    appNum = bizapp.getString(importprop);
                    if (StringUtils.isNotEmpty(appNum)) {
                        appNumSet.add(appNum);
                    }
                }
            }
            importBean.setAppNumber(appNum);

            String entNum = "";
            JSONObject entitytype = data.getJSONObject("entitytype");
            if (null != entitytype) {
                String importprop = entitytype.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    entNum = entitytype.getString(importprop);
                    if (StringUtils.isNotEmpty(entNum)) {
                        entNumSet.add(entNum);
                    }
                }
            }
            importBean.setEntityNumber(entNum);

            String permItemId = "";
            String permItemNum = "";
            JSONObject permitem = data.getJSONObject("permitem");
            if (null != permitem) {
                // The permission item may carry an id, a number or both. Each is collected into
                // its own set, and the two sets are looked up separately later.
                if (permitem.containsKey("id") && StringUtils.isNotEmpty(permitem.getString("id"))) {
                    permItemId = permitem.getString("id");
                    permItemIdSet.add(permItemId);
                }
                if (permitem.containsKey("number") && StringUtils.isNotEmpty(permitem.getString("number"))) {
                    permItemNum = permitem.getString("number");
                    permItemNumSet.add(permItemNum);
                }
            }
            importBean.setPermItemId(permItemId);
            importBean.setPermItemNumber(permItemNum);

            importBeanList.add(importBean);
        }

        Map<String, Object> importCheckParamMap = new HashMap<>(8);

        Map<String, Set<User>> userNumMap;
        Map<String, Boolean> userNumExistMap;
        userNumMap = new HashMap<>(1);
        userNumExistMap = new HashMap<>(1);
        // User lookups are skipped when no row named a user, which leaves empty maps rather than
        // null.
        if (CollectionUtils.isNotEmpty(userNumSet)) {
            userNumMap = UserHelper.getUserMap(userNumSet, "number");
            userNumExistMap = PermVerifyUtil.getExistMapByNum("bos_user", userNumSet);
        }
        importCheckParamMap.put("userNumMap", userNumMap);
        importCheckParamMap.put("userNumExistMap", userNumExistMap);

        // These four maps are keyed by small dimension type. They stay empty when no row resolved
        // a dimension type, and dimIdSet then stays null.
        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = new HashMap<>(1);;
        Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(1);
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = new HashMap<>(1);;
        Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = new HashMap<>(1);
        Set<Long> dimIdSet = null;
        if (null != dimTypeSmallDimNumSetMap && !dimTypeSmallDimNumSetMap.isEmpty()) {
            int size = dimTypeSmallDimNumSetMap.size();
            dimTypeDimNumDimMap = new HashMap<>(size);
            dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(size);;
            dimTypeDimNumExistMap = new HashMap<>(size);;
            dimTypeAdminHasPermUserMap = new HashMap<>(size);
            dimIdSet = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> dimTypeSmallDimNumSet : dimTypeSmallDimNumSetMap.entrySet()) {
                String dimTypeSmall = dimTypeSmallDimNumSet.getKey();
                Set<String> dimNumSet = dimTypeSmallDimNumSet.getValue();
                // Example: rows with dimension type T1 (numbers 01 and 02) plus rows with an empty
                // type give a single pass, for T1 only.
                if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimNumSet)) {
                    continue;
                }
                // 获取一批维度数据
                Map<String, Set<Dim>> dimNumDimSetMap =
                        IsoDimHelper.getDimSetMap(dimNumSet, "number", dimTypeSmall);
                dimTypeDimNumDimMap.put(dimTypeSmall, dimNumDimSetMap);

                // 检查管理员是否拥有维度的权限
                Set<Long> oneDimIdSet = dimNumDimSetMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());
                GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj = PermCtrlTypeService.getAdminHasPermPermCtrlObj(
                        new GetHasPermPermCtrlObjReq(dimTypeSmall, currUserId, oneDimIdSet, dimNumSet));
                dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);

                // 判断维度是否存在
                Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
                dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);

                // 检查管理员是否拥有用户的权限
                GetHasPermUserResp adminHasPermUser = PermCtrlTypeService.getAdminHasPermUser(
                        new GetHasPermUserReq(dimTypeSmall, currUserId, null, userNumSet));
                dimTypeAdminHasPermUserMap.put(dimTypeSmall, adminHasPermUser);

                dimIdSet.addAll(oneDimIdSet);
            }
        }
        importCheckParamMap.put("dimTypeDimNumDimMap", dimTypeDimNumDimMap);
        importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap", dimTypeAdminHasPermPermCtrlObjMap);
        importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);
        importCheckParamMap.put("dimTypeAdminHasPermUserMap", dimTypeAdminHasPermUserMap);

        // Fetches existing function dimensions for the batch's users, apps, forms, permission
        // items and dimensions in one call. The dimension types passed are only those that got a
        // lookup entry above.
        Map<String, UserFuncDim> userFuncDimMap =
                UserDirectPermService.getUserFuncDimMap(
                        new GetUserFuncDimReq(Integer.valueOf(1), null, null, userNumSet,
                                null, appNumSet, entNumSet, permItemIdSet, permItemNumSet,
                                dimTypeDimNumDimMap.keySet(), dimIdSet, null));
        importCheckParamMap.put("userFuncDimMap", userFuncDimMap);

        // The app, form and permission item maps stay null rather than empty when the batch has no
        // such numbers, and the check parameters then hold null under those keys.
        Map<String, Set<App>> appMap = null;
        if (CollectionUtils.isNotEmpty(appNumSet)) {
            appMap = AppHelper.getAppMap(appNumSet, "number");
        }
        importCheckParamMap.put("appMap", appMap);

        // 实体数据包-控制类型
        Map<String, Set<Entity>> entMap = null;
        Map<String, String> formCtrlTypeMap = null;
        if (CollectionUtils.isNotEmpty(entNumSet)) {
            entMap = FormHelper.getEntMap(entNumSet, "number");
            // Control types are fetched for every form in the batch. formCtrlTypeMap stays null
            // when none are returned.
            Map<String, PermissionControlType> permControlTypeMap =
                    PermCommonUtil.getPermControlType(entNumSet);
            if (null != permControlTypeMap && !permControlTypeMap.isEmpty()) {
                formCtrlTypeMap = new HashMap<>(permControlTypeMap.size());
                for (Map.Entry<String, PermissionControlType> permControlType : permControlTypeMap.entrySet()) {
                    String key = permControlType.getKey();
                    PermissionControlType value = permControlType.getValue();
                    if (StringUtils.isEmpty(key) || null == value) {
                        continue;
                    }

                    // 仅将控制功能、控制对象非空且有维度的加入这个MAP
                    boolean controlFunction = value.isControlFunction();
                    if (! controlFunction) {
                        continue;
                    }
                    boolean emptyObject = value.isEmptyObject();
                    if (emptyObject) {
                        continue;
                    }
                    String dimension = value.getDimension();
                    if (StringUtils.isEmpty(dimension)) {
                        continue;
                    }

                    // Maps the form number to its control dimension. Example: a form that controls
                    // functions, has a non-empty control object and has dimension D maps to D. A
                    // form that fails any test is absent from the map.
                    formCtrlTypeMap.put(key, dimension);
                }
            }
        }
        importCheckParamMap.put("entMap", entMap);
        importCheckParamMap.put("formCtrlTypeMap", formCtrlTypeMap);

        Map<String, Set<PermItem>> permItemMap = null;
        Map<String, PermItem> permItemExistMap = null;
        // Permission items named by number are grouped by number. Items named by id go through a
        // separate id lookup into permItemExistMap.
        if (CollectionUtils.isNotEmpty(permItemNumSet)) {
            permItemMap = PermItemHelper.getPermItemMap(permItemNumSet, "number");
        }
        if (CollectionUtils.isNotEmpty(permItemIdSet)) {
            permItemExistMap = PermItemHelper.getPermItemMap(permItemIdSet);
        }
        importCheckParamMap.put("permItemMap", permItemMap);
        importCheckParamMap.put("permItemExistMap", permItemExistMap);

        // The request carries the parsed beans, the import type, the key fields and the per-batch
        // lookups. save adds the import-wide caches to the same parameter map afterwards.
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        req.setNeedCheckBeanList(importBeanList);
        req.setCheckNeedParamMap(importCheckParamMap);

        return req;
    }
}
