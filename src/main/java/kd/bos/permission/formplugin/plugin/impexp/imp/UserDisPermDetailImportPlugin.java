/*
 * Imports rows that assign permission items to users under a dimension, such as an organization,
 * checking every row against the permission service before saving. setContext copies the calling
 * list's form number and chosen dimension type into the import context's options. beforeSave loads
 * the shared lookup data into those options once and flags rows whose "includesub" value is not
 * allowed. save turns the rows and the preloaded options into one check request, logs and removes
 * every row that fails, stamps the passing rows, and lets the base class save them. It then
 * reloads what was saved and hands it to the service's after-save step together with a permission
 * log request. save reads options that beforeSave stores, so beforeSave has to run for a batch
 * before save does.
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
import kd.bos.permission.cache.helper.ConstantsHelper;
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
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.imp.UserDisPermImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectDisPermAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.req.user.GetUserDisFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.UserDisPermService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * All state shared between the hooks lives in the import context's string-keyed option map, not in
 * fields of this class.
 */
public class UserDisPermDetailImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(UserDisPermDetailImportPlugin.class);

    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        return super.getBatchImportSize();
    }

    /**
     * Reaches the import form's view through reflection and hides its two default radio fields.
     * When the parent is a list, it stores that list's form number as "permImportFormNum" and the
     * list's "FormShowParam_dimension" custom parameter as the dimension type. Any exception is
     * only logged as a warning: the options are then simply missing, and the base setContext still
     * runs.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {

            // getDeclaredField searches only the runtime class of ctx itself. If that class does
            // not declare "view", a NoSuchFieldException is raised and handled by the catch below.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);

            // 获取导入界面的view对象
            IFormView formView = (IFormView) view.get(ctx);
            // 隐藏默认的两个单选框
            formView.setVisible(Boolean.FALSE, new String[] {"radiofield1", "radiofield2"});

            // 当前界面的父界面(列表),即单据列表
            IFormView parentView = formView.getParentView();

            // This stays null when the parent view is not a ListView, and the dimension type then
            // falls back to "DIM_ORG".
            Object dimTypeBigObj = null;

            if (parentView instanceof ListView) {
                String billFormId = ((ListView)parentView).getBillFormId();
                ctx.addOption("permImportFormNum", billFormId);

                dimTypeBigObj =
                    parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
            }

            // 此量纲指的是容易理解的量纲，不是实现层面的量纲，关联的权限控制类型编码
            String dimTypeBig =
                (null == dimTypeBigObj) ? "DIM_ORG" : String.valueOf(dimTypeBigObj);

            // commonParam2Ctx reads this option to pick the permission items, and save forwards it
            // to the check service. With no custom parameter the value is "DIM_ORG".
            ctx.addOption("PERM_IMPORT_DIMTYPE", dimTypeBig);


        } catch (Exception e) {
            // 不影响功能，只报警告日志
            log.warn("UserDisPermDetailImportPlugin.setContext error", e);
        }

        // This call sits outside the try, so base initialisation happens even when the reflective
        // step failed.
        return super.setContext(rc, ctx, startArgs);
    }

    /**
     * 构建数据实体对象，此处进行数据实体动态字段处理
     */
    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {

        // Clones the type built by the base class and rewrites the clone's "dimtype" field through
        // IsoDimHelper, so the instance the base returned is left unchanged. Only
        // CloneNotSupportedException is caught, and it is rethrown unchecked. A "dimtype" property
        // that is not an ItemClassTypeProp would raise ClassCastException out of this method.
        try {
            MainEntityType entityType = super.buildMainEntityType(billdata);
            entityType = (MainEntityType) entityType.clone();

            String controlFlag = "dimtype";

            IsoDimHelper.rewriteMainEntityType(controlFlag, null, entityType);
            BasedataEntityType bdet = (BasedataEntityType) entityType;

            if (null == bdet) {
                return entityType;
            }

            ItemClassTypeProp dimentitynum = (ItemClassTypeProp) bdet.getProperty(controlFlag);

            if (null != dimentitynum) {
                // replaceFieldValue later writes the resolved dimension type into each row's
                // "dimtype" field, and the property is made editable here.
                dimentitynum.setEditable(true);
            }

            // Stores the rewritten copy in the base class field, so base steps that read
            // mainEntityType get the copy.
            super.mainEntityType = entityType;
            return super.mainEntityType;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Offers as override fields only the property whose name matches the entity's number property.
     * The result is an empty list when the metadata is missing or the entity has no number
     * property. Example: a number property named "number" gives one item pairing that property's
     * display name with "number".
     */
    public List<ComboItem> getOverrideFieldsConfig() {

        List<ComboItem> items = new ArrayList<>();
        // 单据本身的ID
        String billFormId = getBillFormId();

        MainEntityType met = EntityMetadataCache.getDataEntityType(billFormId);
        if (null == met) {
            return items;
        }

        BasedataEntityType bdet = (BasedataEntityType) met;

        if (null == bdet) {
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
     * 获取默认导入方式
     */
    public String getDefaultImportType() {
        // Always proposes "new". save still resolves the real import type from the "importtype"
        // option.
        return "new";
    }

    /**
     * An empty or null batch goes straight to the base class without loading options. Otherwise
     * the shared lookups are preloaded, and each row's "includesub" cell is checked against the
     * yes/no map. Rows are not removed here: the messages are stored under
     * "beforeSaveFailedErrorMap", and save merges them with the service's findings.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        if (null == billdatas || billdatas.isEmpty()) {
            super.beforeSave(billdatas, logger);
            return;
        }

        // 预加载公共的参数
        commonParam2Ctx();

        // key(excel中行索引) -> 错误信息
        Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);

        // commonParam2Ctx has just stored this map if it was absent, so it is never null here.
        Map<String, String> yesNoMap = (Map<String, String>) ctx.getOption().get("yesNoMap");

        Iterator<ImportBillData> it = billdatas.iterator();

        while (it.hasNext()) {
            ImportBillData bill = it.next();

            if (bill.isEmpty()) {
                continue;
            }

            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }

            // Rows without an "includesub" cell are not checked here.
            if (!data.containsKey("includesub")) {
                continue;
            }

            String includesuborg = data.getString("includesub");

            // The cell text is compared with the map's values, not its keys. Any other text, for
            // example "maybe", gets a message naming that text.
            if (!yesNoMap.values().contains(includesuborg)) {
                // Errors are keyed by the row's start index, the same key that save and the
                // service use for the row.
                beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex(),
                    k -> new ArrayList<>(10))
                        .add(String.format(ResManager.loadKDString("分配组织及下级“%1$s”不存在。",
                            "UserRoleImportPlugin_2", "bos-permission-formplugin", new Object[0]),
                            includesuborg));
            }

        }

        // A fresh map replaces the option for every batch, so errors from an earlier batch never
        // reach a later one.
        ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);

        super.beforeSave(billdatas, logger);
    }

    /**
     * Runs the service check on the whole batch, logs each row's errors, and drops every row that
     * failed or was not approved. Passing rows get service-resolved values, and the base save
     * stores them. Afterwards the ids of successfully saved records are reloaded as user
     * assignments and passed to afterMainEntitySave.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        Object currentImportType = this.ctx.getOption().get("importtype");

        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);

        // An unknown import type aborts the whole batch with a KDBizException before any row is
        // checked.
        if (null == enumsImportType) {
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。",
                "RoleAndFuncImportPlugin_0", "bos-permission-formplugin", new Object[0]));
        }

        List<String> keyFieldList = null;
        Object keyFields = this.ctx.getOption().get("KeyFields");
        // "KeyFields" is a comma-separated list, and empty pieces are dropped. For example,
        // "number,,name" becomes [number, name]. The list stays null when the option is absent.
        if (!Objects.isNull(keyFields)) {
            keyFieldList = Arrays.stream(((String)keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x))
                .collect(Collectors.toList());
        }

        Map<String, PermCtrlType> bigPermCtrlTypeMap =
            (Map<String, PermCtrlType>) this.ctx.getOption().get("bigPermCtrlTypeMap");

        // Starts as a row-by-row copy of the beforeSave errors. A missing option counts as no
        // errors.
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);

        Object beforeSaveFailedErrorMapObj =
            this.ctx.getOption().get("beforeSaveFailedErrorMap");

        Map<Integer, List<String>> beforeSaveFailedErrorMap =
            (null == beforeSaveFailedErrorMapObj) ? new HashMap<>(0)
                : (Map<Integer, List<String>>) beforeSaveFailedErrorMapObj;

        for (Map.Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap
            .entrySet()) {

            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();

            paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }

        PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType,
            keyFieldList, bigPermCtrlTypeMap, paramFailedErrorMap);

        // The service's check reads these preloaded lookups from the request map under the same
        // names that the context options use.
        req.getCheckNeedParamMap().put("PERM_IMPORT_DIMTYPE",
            (String) this.ctx.getOption().get("PERM_IMPORT_DIMTYPE"));

        req.getCheckNeedParamMap().put("yesNoMap",
            (Map<String, String>) this.ctx.getOption().get("yesNoMap"));

        req.getCheckNeedParamMap().put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);

        req.getCheckNeedParamMap().put("plainPermItemSet",
            (Set<PermItem>) this.ctx.getOption().get("plainPermItemSet"));

        req.getCheckNeedParamMap().put("appNumEntNumSetMap",
            (Map<String, Set<String>>) this.ctx.getOption().get("appNumEntNumSetMap"));
        req.getCheckNeedParamMap().put("entNumPermItemNumSetMap",
            (Map<String, Set<String>>) this.ctx.getOption().get("entNumPermItemNumSetMap"));
        req.getCheckNeedParamMap().put("adminChargeAppSet",
            (Set<String>) this.ctx.getOption().get("adminChargeAppSet"));
        req.getCheckNeedParamMap().put("allAppInfo", (Map<String, AppInfo>) this.ctx.getOption()
            .get("allAppInfo"));
        req.getCheckNeedParamMap().put("allPermItemNumberIdMap",
            (Map<String, String>) this.ctx.getOption().get("allPermItemNumberIdMap"));

        // The response splits rows into passedMap, which maps a row index to its checked bean, and
        // failedErrorMap, which maps a row index to its messages.
        PermCheckResp resp = getUserDisPermService().beforeSaveCheck(req);

        Map<Integer, UserDisPermImportBean> passedMap = resp.getPassedMap();
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();

        // A null error map becomes empty so the merge and the later containsKey calls work.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }

        // Merges in the beforeSave errors, so a row fails when either check flagged it. Entries
        // with a null key or no messages are skipped.
        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap
            .entrySet()) {

            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();

            if (null == row || null == value || value.isEmpty()) {
                continue;
            }

            failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }

        // 记录各行的错误信息
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();

            if (null == row || null == value || value.isEmpty()) {
                continue;
            }

            value.stream().forEach(x -> {
                logger.log(row, x);
            });
        }

        // When no business type is found, replaceFieldValue falls back to "import".
        PermLogBusiType permLogBusiType =
            PermLogService.getPermLogBusiType("userdirect_disfunlist_import", false);

        Iterator<ImportBillData> it = rowdatas.iterator();

        while (it.hasNext()) {
            ImportBillData bill = it.next();

            if (bill.isEmpty()) {
                continue;
            }

            JSONObject data = bill.getData();
            if (null == data) {
                continue;
            }

            try {
                int row = bill.getStartIndex();

                // Rows are removed through the iterator. Removing them from the list directly
                // during this loop would throw ConcurrentModificationException.
                if (failedErrorMap.containsKey(row)) {
                    removeRecord(logger, it, bill);
                    continue;
                }

                UserDisPermImportBean importBean = passedMap.get(row);
                // A row with no error but also no approved bean is dropped too, so only rows the
                // service approved reach the base save.
                if (null == importBean) {
                    removeRecord(logger, it, bill);
                    continue;
                }

                replaceFieldValue(importBean, data, permLogBusiType);

            } catch (Throwable throwable) {
                // An unexpected failure is logged against the row that failed. The detail shown
                // depends on the stack-trace system parameter, and the row is then dropped.
                log.warn("UserDisPermDetailImportPlugin.save error.", throwable);

                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(),
                        ResManager.loadKDString("数据包校验出现异常,请查看日志分析。",
                            "RoleAndFuncImportPlugin_1", "bos-permission-formplugin", new Object[0]));
                }
                removeRecord(logger, it, bill);
            }

        }

        // Only the approved rows left in rowdatas are saved by the base class.
        ApiResult res = super.save(rowdatas, logger);

        // When the base returns no result, or a result without data, this method returns null and
        // the after-save step is skipped.
        if (null == res) {
            return null;
        }

        Object data = res.getData();

        if (null == data) {
            return null;
        }

        Set<String> mainIdSet = new HashSet<>(8);

        // The data is read as a list of maps, each holding a "success" flag and the saved record's
        // "id".
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>) data;

        for (Map<String, Object> map : saveResult) {

            Boolean success = (Boolean) map.get("success");

            String successMainId = (String) map.get("id");

            // Only records that saved successfully and have a non-empty id count.
            if (Boolean.TRUE.equals(success) && !StringUtils.isEmpty(successMainId)) {
                mainIdSet.add(successMainId);
            }
        }

        // If nothing was saved, the result is returned without the after-save step.
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return res;
        }

        // The saved records are reloaded by id so that the after-save step gets one set of
        // assignments per user.
        Map<Long, Set<UserFuncDim>> addUserDisUFDMap = getAddUserDisUFDMap(mainIdSet);

        // 权限日志Req
        PermLogReq permLogReq = wrapPermLogReq();

        // 保存后针对单据用户分配额外处理的Req
        UserDirectDisPermAfterSaveReq afterSaveReq =
            PermBuilder.of(UserDirectDisPermAfterSaveReq::new)
                .with(PermOperationReq::setEnumsImportType, enumsImportType)
                .with(PermOperationReq::setPermLogReq, permLogReq)
                .with(UserDirectDisPermAfterSaveReq::setAddUserUFDMap, addUserDisUFDMap)
                .build();

        // 保存后针对单据用户分配额外处理
        getUserDisPermService().afterMainEntitySave(afterSaveReq);

        // When permission logging is disabled, the after-save request carries a null log request.
        return res;
    }

    /**
     * Removes the current row through the iterator, counts one failure, and records how many sheet
     * rows the record covered. For example, start index 5 and end index 7 give 3 rows.
     */
    private static void removeRecord(ImportLogger logger, Iterator<ImportBillData> it,
        ImportBillData bill) {
        it.remove();

        // 标记导入失败
        logger.fail();

        // 手动标记单张单据占用的数据行
        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
    }

    /**
     * Queries with return type 2 by saved record id, then groups the returned assignments by user
     * id and skips null entries. Example: two assignments for user 100 end up in one set under key
     * 100.
     */
    private static Map<Long, Set<UserFuncDim>> getAddUserDisUFDMap(Set<String> mainIdSet) {
        // 针对保存结果处理
        // Key(用户ID) -> val(分配的功能量纲)
        Map<Long, Set<UserFuncDim>> addUserDisUFDMap = new HashMap<>(8);

        GetUserDisFuncDimReq req = new GetUserDisFuncDimReq();
        req.setReturnType(2);
        req.setMainIdSet(mainIdSet);

        // Key(单据ID) -> 系统标准对象
        Map<String, UserFuncDim> userDisFuncDimMap = UserDisPermService.getUserFuncDimMap(req);

        for (Map.Entry<String, UserFuncDim> userDisFuncDim : userDisFuncDimMap.entrySet()) {

            UserFuncDim value = userDisFuncDim.getValue();
            if (null == value) {
                continue;
            }

            addUserDisUFDMap.computeIfAbsent(value.getUserId(), k -> new HashSet<>(8)).add(value);
        }

        return addUserDisUFDMap;
    }

    /**
     * 构建权限日志参数
     *
     * @return 权限日志参数对象
     */
    private PermLogReq wrapPermLogReq() {
        // Returns null when permission logging is off. The app number comes from the form show
        // parameter's app, then the check-right app, then the context app, taking the first that
        // is not empty. The app id comes from that app's metadata, with a lookup by form number
        // used only when that id is empty.
        if (!PermCommonUtil.isEnablePermLog()) {
            return null;
        }

        String appNum = "";
        String formShowParameterAppId = ctx.getFormShowParameterAppId();

        if (StringUtils.isNotEmpty(formShowParameterAppId)) {
            appNum = formShowParameterAppId;
        }
        String checkRightAppId = ctx.getCheckRightAppId();
        if (StringUtils.isEmpty(appNum) && StringUtils.isNotEmpty(checkRightAppId)) {
            appNum = checkRightAppId;
        }
        if (StringUtils.isEmpty(appNum)) {
            appNum = ctx.getAppId();
        }

        // getMetaAppInfo is dereferenced directly, so an app number without metadata raises a
        // NullPointerException here.
        String appId = AppHelper.getMetaAppInfo(appNum).getId();

        String formNum = ctx.getBillFormId();
        // 获取应用id（可能为null）
        String appIdByFormNum = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;

        // 获取cloudid
        String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();

        PermLogReq permLogReq = new PermLogReq();

        PermLogBusiType permLogBusiType =
            PermLogService.getPermLogBusiType("userdirect_disfunlist_import");

        // A missing business type leaves both the source and the type as empty strings.
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(formNum);
        permLogReq.setAppId(appIdByFormNum);
        permLogReq.setCloudId(cloudId);

        permLogReq.setOp("importdata");
        permLogReq.setOpbtn(ConstantsHelper.getImportData());
        permLogReq.setInterfaceMethod("UserDisPermDetailImportPlugin.wrapPermLogReq");

        // The time, client type and IP are taken from the current request when this request is
        // built.
        permLogReq.setOperTime(TimeServiceHelper.now());
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());

        return permLogReq;
    }

    /**
     * Looks the service up by name on every call and casts it to UserDisPermService.
     */
    private static UserDisPermService getUserDisPermService() {
        return (UserDisPermService) PermServiceFactory.getService("UserDisPermService");
    }

    /**
     * 前置参数预加Ctx
     */
    private void commonParam2Ctx() {

        // Each option is loaded only when absent. After the first batch of an import context,
        // later batches reuse the same lookups instead of querying again.
        Object yesNoMapObj = ctx.getOption().get("yesNoMap");
        if (null == yesNoMapObj) {
            Map<String, String> yesNoMap = EnumsYesNo.getMap();
            ctx.addOption("yesNoMap", yesNoMap);
        }

        Object bigPermCtrlTypeMapObj = ctx.getOption().get("bigPermCtrlTypeMap");
        if (null == bigPermCtrlTypeMapObj) {

            // Key(业务类型编码) -> val(权限控制类型对象)
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);

            Map<String, PermCtrlType> bigPermCtrlTypeMap =
                IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);

            ctx.addOption("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        }

        Object plainPermItemSetObj = ctx.getOption().get("plainPermItemSet");
        if (null == plainPermItemSetObj) {
            GetPlainPermItemListReq req = new GetPlainPermItemListReq();
            // If setContext could not store the dimension type, String.valueOf turns the missing
            // value into the text "null".
            req.setDimType(String.valueOf(ctx.getOption().get("PERM_IMPORT_DIMTYPE")));
            // Only the app, entity and permission item numbers are requested, and they are all the
            // two indexes below read.
            req.setReturnByField(true);
            req.setReturnFieldSet(
                Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));

            List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);

            // Copying into a set collapses items that PermItem's equals treats as duplicates.
            Set<PermItem> plainPermItemSet = new HashSet<>(plainPermItemList);

            ctx.addOption("plainPermItemSet", plainPermItemSet);

            // Builds two indexes: app number to entity numbers, and entity number to permission
            // item numbers. Example: (A,E1,P1), (A,E1,P2), (A,E2,P1) give A→{E1,E2}, E1→{P1,P2}
            // and E2→{P1}. Both are built in this branch, so they exist exactly when
            // plainPermItemSet does.
            Map<String, Set<String>> appNumEntNumSetMap = new HashMap<>(8);
            Map<String, Set<String>> entNumPermItemNumSetMap = new HashMap<>(8);
            for (PermItem permItem : plainPermItemSet) {

                appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8))
                    .add(permItem.getEntityNumber());

                entNumPermItemNumSetMap
                    .computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8))
                    .add(permItem.getPermItemNumber());
            }

            ctx.addOption("appNumEntNumSetMap", appNumEntNumSetMap);
            ctx.addOption("entNumPermItemNumSetMap", entNumPermItemNumSetMap);
        }

        long currUserId = RequestContext.get().getCurrUserId();
        Object adminChargeAppSetObj = ctx.getOption().get("adminChargeAppSet");
        if (null == adminChargeAppSetObj) {
            // These are the apps the current user administers, computed for whichever user runs
            // the first batch.
            Set<String> adminChargeAppSet =
                new HashSet<>(AdminPermCache.getAdminChargeApps(currUserId, null));
            ctx.addOption("adminChargeAppSet", adminChargeAppSet);
        }

        Object allAppInfoObj = ctx.getOption().get("allAppInfo");

        if (null == allAppInfoObj) {
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            ctx.addOption("allAppInfo", allAppInfo);
        }

        Object allPermItemNumberIdMapObj = ctx.getOption().get("allPermItemNumberIdMap");
        if (null == allPermItemNumberIdMapObj) {
            Map<String, String> allPermItemNumberIdMap =
                PermItemHelper.getAllPermItemNumberIdMap();

            ctx.addOption("allPermItemNumberIdMap", allPermItemNumberIdMap);
        }

    }

    /**
     * Writes the dimension type the service resolved into "dimtype". "fromtypedesc" gets the log
     * business type, or "import" when none was found.
     */
    private static void replaceFieldValue(UserDisPermImportBean importBean,
        JSONObject data, PermLogBusiType permLogBusiType) {

        data.put("dimtype", importBean.getDimType());
        data.put("fromtypedesc",
            null == permLogBusiType ? "import" : permLogBusiType.getBusiType());
    }

    /**
     * Turns each non-empty row into a check bean and collects the user, app, entity and permission
     * item numbers, plus the dimension numbers per dimension type. This lets every lookup run once
     * per batch instead of once per row. Each reference cell is a JSON object whose "importprop"
     * names the key holding the value. For example, {"importprop":"number","number":"u01"} yields
     * "u01". The lookups are gathered into one parameter map on the request.
     */
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas,
        EnumsImportType enumsImportType, List<String> keyFieldList,
        Map<String, PermCtrlType> bigPermCtrlTypeMap,
        Map<Integer, List<String>> paramFailedErrorMap) {

        List<UserDisPermImportBean> importBeanList = new ArrayList<>(billdatas.size());

        Set<String> userNumSet = new HashSet<>(8);
        Set<String> appNumSet = new HashSet<>(8);
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);

        /** 量纲实现类型编码 -> 量纲编码（注：根据量纲实现类型+量纲值进行查询） */
        Map<String, Set<String>> dimTypeSmallDimNumSetMap = new HashMap<>(8);

        long currUserId = RequestContext.get().getCurrUserId();

        UserDisPermImportBean importBean = null;
        for (ImportBillData bill : billdatas) {

            if (bill.isEmpty()) {
                continue;
            }

            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }

            importBean = new UserDisPermImportBean();
            // The bean's line number is the row's start index, the key later used for passedMap
            // and failedErrorMap.
            importBean.setLineNum(bill.getStartIndex());

            // ⭐系统分配需要补充的参数

            // 用户编码
            String userNumber = "";
            JSONObject user = data.getJSONObject("user");

            if (null != user) {

                String importprop = user.getString("importprop");
                // Without an "importprop", the user number stays empty and is left out of the
                // lookup set.
                if (StringUtils.isNotEmpty(importprop)) {
                    userNumber = user.getString(importprop);

                    if (StringUtils.isNotEmpty(userNumber)) {
                        userNumSet.add(userNumber);
                    }
                }
            }

            importBean.setUserNumber(userNumber);

            /**
             * ⭐量纲类型
             */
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

            String dimType = "";

            // The cell holds a permission control type code, and its business object id becomes
            // the dimension type used for queries. An empty or unknown code leaves the dimension
            // type empty.
            PermCtrlType permCtrlType = bigPermCtrlTypeMap.get(dimTypeBig);
            if (null != permCtrlType) {
                // 获取对应的业务实体ID
                dimType = permCtrlType.getBizobjectid();
            }

            importBean.setDimType(dimType);
            importBean.setDimTypeBig(dimTypeBig);


            /**
             * 量纲
             */
            String dimNum = "";
            JSONObject itemclass = data.getJSONObject("dimid");

            if (null != itemclass) {
                String importprop = itemclass.getString("importprop");

                if (StringUtils.isNotEmpty(importprop)) {
                    dimNum = itemclass.getString(importprop);
                }
            }

            importBean.setDimNum(dimNum);

            // Groups dimension numbers by dimension type, empty ones included. Example: (T1,d1),
            // (T1,d2), (T2,d1) give T1→{d1,d2} and T2→{d1}.
            dimTypeSmallDimNumSetMap.computeIfAbsent(dimType, k -> new HashSet<>(8)).add(dimNum);

            // 是否包含下级组织
            Boolean includesuborg = data.getBooleanValue("includesub");
            // fastjson's getBooleanValue yields false for an absent cell, so a missing
            // "includesub" becomes false here.
            importBean.setIncludeSub(includesuborg);

            // 业务应用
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

            // 单据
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

            // 查看ID还是编码
            String permItemId = "";
            String permItemNum = "";
            JSONObject permitem = data.getJSONObject("permitem");

            if (null != permitem) {

                // A permission item can be given by id, by number, or by both. Each non-empty
                // value goes into its own lookup set.
                if (permitem.containsKey("id")
                    && StringUtils.isNotEmpty(permitem.getString("id"))) {
                    permItemId = permitem.getString("id");
                    permItemIdSet.add(permItemId);
                }

                if (permitem.containsKey("number")
                    && StringUtils.isNotEmpty(permitem.getString("number"))) {
                    permItemNum = permitem.getString("number");
                    permItemNumSet.add(permItemNum);
                }
            }
            importBean.setPermItemId(permItemId);
            importBean.setPermItemNumber(permItemNum);

            importBeanList.add(importBean);
        }

        Map<String, Object> importCheckParamMap = new HashMap<>(8);

        /** ⭐通用校验参数 */

        Map<String, Set<User>> userNumMap = new HashMap<>(1);
        Map<String, Boolean> userNumExistMap = new HashMap<>(1);

        // User queries run only when some row named a user. Otherwise both maps stay empty rather
        // than null.
        if (CollectionUtils.isNotEmpty(userNumSet)) {
            userNumMap =
                UserHelper.getUserMap(userNumSet, "number");
            userNumExistMap = PermVerifyUtil.getExistMapByNum("bos_user", userNumSet);
        }

        importCheckParamMap.put("userNumMap", userNumMap);
        importCheckParamMap.put("userNumExistMap", userNumExistMap);

        /** ⭐非通用校验参数 */

        // 量纲实现编码 -> Map(量纲编码->量纲对象集合)
        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = new HashMap<>(1);
        Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(1);
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = new HashMap<>(1);
        Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = new HashMap<>(1);

        Set<Long> dimIdSet = null;

        // Per dimension type, this loads the dimensions by number, the objects and users the
        // current user may assign under that type, and which numbers exist. dimIdSet stays null
        // when no rows were processed.
        if (null != dimTypeSmallDimNumSetMap && !dimTypeSmallDimNumSetMap.isEmpty()) {
            // Key(量纲) -> Map(量纲编码 -> 量纲对象集合)
            int size = dimTypeSmallDimNumSetMap.size();
            dimTypeDimNumDimMap = new HashMap<>(size);
            dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(size);
            dimTypeDimNumExistMap = new HashMap<>(size);
            dimTypeAdminHasPermUserMap = new HashMap<>(size);

            dimIdSet = new HashSet<>(8);

            for (Map.Entry<String, Set<String>> dimTypeSmallDimNumSet : dimTypeSmallDimNumSetMap
                .entrySet()) {
                String dimTypeSmall = dimTypeSmallDimNumSet.getKey();
                Set<String> dimNumSet = dimTypeSmallDimNumSet.getValue();

                // Groups with an empty dimension type, such as rows whose type code was unknown,
                // get no dimension lookups.
                if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimNumSet)) {
                    continue;
                }

                // 量纲编码 -> 量纲对象集合
                Map<String, Set<Dim>> dimNumDimSetMap =
                        IsoDimHelper.getDimSetMap(dimNumSet, "number", dimTypeSmall);

                dimTypeDimNumDimMap.put(dimTypeSmall, dimNumDimSetMap);

                // All dimension ids matched under this type feed the admin check and, through
                // dimIdSet, the assignment query below.
                Set<Long> oneDimIdSet = dimNumDimSetMap.values().stream()
                        .flatMap(x -> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());

                // 当前登录人分配用户权限的组织
                GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj = PermCtrlTypeService
                        .getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimTypeSmall,
                                currUserId, oneDimIdSet, dimNumSet));

                dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);

                Map<String, Boolean> dimNumExistMap =
                        PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
                dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);

                // 当前登录人分配用户权限的用户
                GetHasPermUserResp adminHasPermUser = PermCtrlTypeService.getAdminHasPermUser(
                        new GetHasPermUserReq(dimTypeSmall, currUserId, null, userNumSet));

                // The permitted-users query uses every user number in the batch, not only the
                // users of rows with this dimension type.
                dimTypeAdminHasPermUserMap.put(dimTypeSmall, adminHasPermUser);

                dimIdSet.addAll(oneDimIdSet);
            }
        }

        importCheckParamMap.put("dimTypeDimNumDimMap", dimTypeDimNumDimMap);
        importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap",
            dimTypeAdminHasPermPermCtrlObjMap);
        importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);
        importCheckParamMap.put("dimTypeAdminHasPermUserMap", dimTypeAdminHasPermUserMap);

        // ⭐用户分配功能量纲Map
        Map<String, UserFuncDim> userDisFuncDimMap = UserDisPermService.getUserFuncDimMap(
                new GetUserDisFuncDimReq(1, null, null, userNumSet, null, appNumSet, entNumSet,
                        permItemIdSet, permItemNumSet, dimTypeDimNumDimMap.keySet(), dimIdSet, null));

        // These are the existing assignments matching the collected numbers, queried with return
        // type 1 and limited to dimension types that produced lookups.
        importCheckParamMap.put("userDisFuncDimMap", userDisFuncDimMap);

        Map<String, Set<App>> appMap = null;

        // Unlike the user maps, appMap stays null when no row named an app.
        if (CollectionUtils.isNotEmpty(appNumSet)) {
            appMap = AppHelper.getAppMap(appNumSet, "number");
        }

        importCheckParamMap.put("appMap", appMap);

        Map<String, Set<Entity>> entMap = null;

        // 标准单据编码 -> 量纲类型
        Map<String, String> formCtrlTypeMap = null;

        // Keeps a form-to-dimension entry only for entities that control functions, are not marked
        // as empty objects, and have a dimension. An entity that fails any of these has no entry
        // in formCtrlTypeMap.
        if (CollectionUtils.isNotEmpty(entNumSet)) {
            entMap = FormHelper.getEntMap(entNumSet, "number");

            Map<String, PermissionControlType> permControlTypeMap =
                    PermCommonUtil.getPermControlType(entNumSet);

            if (null != permControlTypeMap && !permControlTypeMap.isEmpty()) {
                formCtrlTypeMap = new HashMap<>(permControlTypeMap.size());

                for (Map.Entry<String, PermissionControlType> permControlType : permControlTypeMap
                    .entrySet()) {
                    String key = permControlType.getKey();
                    PermissionControlType value = permControlType.getValue();

                    if (StringUtils.isEmpty(key) || null == value) {
                        continue;
                    }

                    boolean controlFunction = value.isControlFunction();
                    if (!controlFunction) {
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

                    formCtrlTypeMap.put(key, dimension);
                }
            }
        }

        importCheckParamMap.put("entMap", entMap);
        importCheckParamMap.put("formCtrlTypeMap", formCtrlTypeMap);

        /** 权限功能相关参数 */

        Map<String, Set<PermItem>> permItemMap = null;
        Map<String, PermItem> permItemExistMap = null;

        // Permission items given by number are looked up by number, and items given by id are
        // looked up by id. Each map stays null when its set is empty.
        if (CollectionUtils.isNotEmpty(permItemNumSet)) {
            permItemMap = PermItemHelper.getPermItemMap(permItemNumSet, "number");
        }

        if (CollectionUtils.isNotEmpty(permItemIdSet)) {
            permItemExistMap = PermItemHelper.getPermItemMap(permItemIdSet);
        }

        importCheckParamMap.put("permItemMap", permItemMap);
        importCheckParamMap.put("permItemExistMap", permItemExistMap);

        // save adds the preloaded context lookups to this request's parameter map before sending
        // it.
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        req.setNeedCheckBeanList(importBeanList);
        req.setCheckNeedParamMap(importCheckParamMap);

        return req;
    }
}
