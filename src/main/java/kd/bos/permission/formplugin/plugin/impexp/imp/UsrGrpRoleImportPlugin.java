/*
 * Imports rows that assign permission roles to user groups, each scoped by a dimension type and a
 * dimension, with optional validity times and an include-subordinates flag. setContext hides two
 * radio fields and records the form id of the calling list. beforeSave fills shared lookups into
 * the import context once and flags rows whose includesub value is not a known yes/no value. save
 * builds one import bean per row with wrapPermBeforeSaveCheckReq and runs the UsrGrpRoleService
 * check, then logs and removes failing rows and rewrites the fields of the rows that pass. It then
 * delegates the real save to the base plugin and hands the saved ids to afterMainEntitySave.
 * Stages share state only through ctx options such as yesNoMap, bigPermCtrlTypeMap,
 * enableValidateTime, beforeSaveFailedErrorMap and permImportFormNum, so beforeSave must run
 * before save for each batch.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.imp.UsrGrpComRoleImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;
import kd.bos.permission.service.UsrGrpRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class UsrGrpRoleImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(UsrGrpRoleImportPlugin.class);

    /**
     * Always returns true, asking BatchImportPlugin for forced batch handling.
     */
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        return super.getBatchImportSize();
    }

    // 隐藏导入界面的单选字段，并记录来源列表的表单编码
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            // The import context's view is read by reflection from a declared field named view. If
            // that field is absent, is not an IFormView, or any step throws, the exception is only
            // logged and the base setContext still runs. The import then goes on with the radio
            // fields visible and without permImportFormNum.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);

            formView.setVisible(Boolean.FALSE, "radiofield1", "radiofield2");

            IFormView parentView = formView.getParentView();
            // permImportFormNum is recorded only when the import was opened from a list view.
            // getBusitype later matches it against the two layout form sets, and when it is absent
            // the business type falls back to common_role_assignusrgrplist_import.
            if (parentView instanceof ListView) {
                String billFormId = ((ListView) parentView).getBillFormId();
                ctx.addOption("permImportFormNum", billFormId);
            }

        } catch (Exception e) {
            log.warn("UsrGrpRoleImportPlugin.setContext error", e);
        }
        return super.setContext(rc, ctx, startArgs);
    }

    // 特殊处理过这个主实体类型的基础资料类型属性
    // 根据维度类型基础资料的属性性质来取值
    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        try {
            // The type from super is cloned before it is rewritten, so the IsoDimHelper rewrite
            // and the setEditable change apply to this copy and not to the instance super
            // returned. The copy is then stored in super.mainEntityType so later base steps use
            // the rewritten type.
            MainEntityType entityType = super.buildMainEntityType(billdata);
            entityType = (MainEntityType) entityType.clone();

            // dimtype is both the control flag handed to IsoDimHelper and the property made
            // editable. replaceFieldValue later writes the resolved business object id into this
            // same data key.
            String controlFlag = "dimtype";
            IsoDimHelper.rewriteMainEntityType(controlFlag, null, entityType);

            BasedataEntityType bdet = (BasedataEntityType) entityType;
            if (null == bdet) {
                return entityType;
            }

            // When the entity has no dimtype property, nothing is made editable and the clone is
            // still stored and returned.
            ItemClassTypeProp dimentitynum = (ItemClassTypeProp) bdet.getProperty(controlFlag);
            if (null != dimentitynum) {
                dimentitynum.setEditable(true);
            }

            super.mainEntityType = entityType;
            return entityType;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Offers only the entity's number property as a choice. For example, if the number property is
     * named number, the result is one ComboItem holding its display name and number. An empty list
     * comes back when the bill form has no cached metadata or no number property is set.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        String billFormId = this.getBillFormId();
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

    // 默认按新增导入
    public String getDefaultImportType() {
        return "new";
    }

    // 处理includesub属性不存在情况
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // A null or empty batch skips both the option setup and the includesub check, so no
        // beforeSaveFailedErrorMap is written for this call.
        if (null == billdatas || billdatas.isEmpty()) {
            super.beforeSave(billdatas, logger);
            return;
        }

        // Must run before the next read: it puts yesNoMap into the options if it is missing, and
        // the includesub check below dereferences that map.
        commonParam2Ctx();

        // Keyed by the row's start index, the same key save uses to merge errors and drop rows.
        Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);

        Map<String, String> yesNoMap = (Map<String, String>) this.ctx.getOption().get("yesNoMap");

        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext(); ) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }

            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }

            // Rows without an includesub key are not checked here. wrapPermBeforeSaveCheckReq
            // later reads the flag with fastjson getBooleanValue, which yields false for a missing
            // key.
            if (!data.containsKey("includesub")) {
                continue;
            }

            String includesuborg = data.getString("includesub");
            // The raw cell text is compared with the map's values, not its keys, so a cell holding
            // only a key of yesNoMap is still reported as missing. A failing row is only recorded
            // here and is still passed on to save.
            if (!yesNoMap.values().contains(includesuborg)) {
                beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10)).add(String.format(ResManager.loadKDString("分配组织及下级“%1$s”不存在。", "UserRoleImportPlugin_2", "bos-permission-formplugin", new Object[0]), includesuborg));
            }
        }

        // The map is replaced on every non-empty batch, so errors from one batch do not carry into
        // the next; save merges it into its own error map.
        this.ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);

        super.beforeSave(billdatas, logger);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // An unknown import type throws before any row is checked, failing the whole batch.
        Object currentImportType = this.ctx.getOption().get("importtype");
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            // 非法的导入类型。
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。", "RoleAndFuncImportPlugin_0", "bos-permission-formplugin", new Object[0]));
        }

        List<String> keyFieldList = null;
        // KeyFields is a comma-separated string and empty pieces are dropped, so number,,name
        // becomes [number, name]. When the option is absent the list stays null and is passed to
        // the check request as null.
        Object keyFields = this.ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            keyFieldList = Arrays.stream(((String) keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
        }

        Map<String, PermCtrlType> bigPermCtrlTypeMap = (Map<String, PermCtrlType>) this.ctx.getOption().get("bigPermCtrlTypeMap");

        // The direct unboxing relies on commonParam2Ctx having stored enableValidateTime during
        // beforeSave.
        boolean enableValidateTime = (boolean) this.ctx.getOption().get("enableValidateTime");

        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);

        // The includesub errors are copied into a fresh map so that wrapPermBeforeSaveCheckReq can
        // append date-format errors for the same rows without changing the stored option.
        Object beforeSaveFailedErrorMapObj = this.ctx.getOption().get("beforeSaveFailedErrorMap");
        Map<Integer, List<String>> beforeSaveFailedErrorMap = null == beforeSaveFailedErrorMapObj ? new HashMap<>(0) : (Map<Integer, List<String>>) beforeSaveFailedErrorMapObj;
        for (Map.Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }

        // 前置检查
        PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList,
            bigPermCtrlTypeMap, paramFailedErrorMap);

        // The check service receives the cached lookups from the options alongside the maps built
        // by wrapPermBeforeSaveCheckReq.
        req.getCheckNeedParamMap().put("yesNoMap", (Map<String, String>) this.ctx.getOption().get("yesNoMap"));
        req.getCheckNeedParamMap().put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        req.getCheckNeedParamMap().put("enableValidateTime", enableValidateTime);

        PermCheckResp resp = getUsrGrpRoleService().beforeSaveCheck(req);

        Map<Integer, UsrGrpComRoleImportBean> passedMap = resp.getPassedMap();
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();
        // Local errors (includesub and date format) are appended after the service's errors for
        // the same row, so a row can carry messages from both sources. Entries with a null row or
        // no messages are ignored.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }

        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }

            failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }

        // Every message is written to the import logger under its row index before the rows are
        // removed, so a failure is reported even though its row is then dropped.
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }

            value.stream().forEach(x -> logger.log(row, x));
        }

        Object permImportFormNumObj = this.ctx.getOption().get("permImportFormNum");
        Set<String> roleAssignusrGrpListImportFormSet = null == this.ctx.getOption().get("roleAssignusrGrpListImportFormSet") ?
            new HashSet<>(0) : (Set<String>) this.ctx.getOption().get("roleAssignusrGrpListImportFormSet");
        Set<String> usrGrpAssignRoleListImportFormSet = null == this.ctx.getOption().get("usrGrpAssignRoleListImportFormSet") ?
            new HashSet<>(0) : (Set<String>) this.ctx.getOption().get("usrGrpAssignRoleListImportFormSet");

        // The business type is computed once per batch and passed to replaceFieldValue for every
        // surviving row.
        String busitype = getBusitype(permImportFormNumObj, roleAssignusrGrpListImportFormSet, usrGrpAssignRoleListImportFormSet);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busitype, false);

        // 过滤掉检查失败的行
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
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
                if (failedErrorMap.containsKey(row)) {
                    removeRecord(logger, it, bill);
                    continue;
                }

                UsrGrpComRoleImportBean importBean = passedMap.get(row);
                // A row missing from both maps is also removed and counted as failed, but no
                // message is logged for it.
                if (null == importBean) {
                    removeRecord(logger, it, bill);
                    continue;
                }

                // This mutates the JSON that the base save persists, so the values written here
                // are what gets stored.
                replaceFieldValue(importBean, data, enableValidateTime, permLogBusiType);
            } catch (Throwable throwable) {
                log.warn("UsrGrpRoleImportPlugin.save error.", throwable);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常,请查看日志分析。", "RoleAndFuncImportPlugin_1", "bos-permission-formplugin", new Object[0]));
                }

                removeRecord(logger, it, bill);
            }
        }

        // The base plugin saves the remaining rows. A null result or null data returns null and
        // skips afterMainEntitySave, so no after-save processing or permission log happens for
        // that batch.
        ApiResult apiResult = super.save(rowdatas, logger);

        if (null == apiResult) {
            return null;
        }

        Object apiData = apiResult.getData();
        if (null == apiData) {
            return null;
        }

        Set<String> mainIdSet = new HashSet<>(8);

        // The save result is a list of maps holding success and id. Only entries with success true
        // and a non-null, non-zero id are kept, as strings. For example, {success:true,id:0} and
        // {success:false,id:5} are both skipped.
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>) apiData;
        for (Map<String, Object> map : saveResult) {
            Boolean success = (Boolean) map.get("success");
            Long uniqueKey = (Long) map.get("id");
            if (!Boolean.TRUE.equals(success) || null == uniqueKey || Objects.equals(0L, uniqueKey)) {
                continue;
            }

            mainIdSet.add(String.valueOf(uniqueKey));
        }

        // permLogReq is null when permission logging is disabled, and the after-save request is
        // built with it either way.
        PermLogReq permLogReq = wrapPermLogReq();
        UsrGrpComRoleAfterSaveReq afterSaveReq = PermBuilder.of(UsrGrpComRoleAfterSaveReq::new)
            .with(PermOperationReq::setEnumsImportType, enumsImportType)
            .with(PermOperationReq::setPermLogReq, permLogReq)
            .with(PermOperationReq::setMainIdSet, mainIdSet).build();

        // Called even when mainIdSet is empty, for example when every saved row failed.
        getUsrGrpRoleService().afterMainEntitySave(afterSaveReq);

        return apiResult;
    }

    /**
     * Removes the current row through the iterator, so it may only be called while iterating that
     * same list. fail() counts one failure and signTotalRow adds the row span: start 5 and end 7
     * give 3.
     */
    private static void removeRecord(ImportLogger logger, Iterator<ImportBillData> it, ImportBillData bill) {
        it.remove();
        logger.fail();
        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
    }

    private PermLogReq wrapPermLogReq() {
        // Without permission logging enabled, no request is built and null is returned.
        if (!PermCommonUtil.isEnablePermLog()) {
            return null;
        }

        // The app number is chosen by precedence: the form show parameter app id first, then the
        // check-right app id, then the context app id.
        String appNum = "";
        String formShowParameterAppId = this.ctx.getFormShowParameterAppId();
        if (StringUtils.isNotEmpty(formShowParameterAppId)) {
            appNum = formShowParameterAppId;
        }

        String checkRightAppId = this.ctx.getCheckRightAppId();
        if (StringUtils.isEmpty(appNum) && StringUtils.isNotEmpty(checkRightAppId)) {
            appNum = checkRightAppId;
        }

        if (StringUtils.isEmpty(appNum)) {
            appNum = this.ctx.getAppId();
        }

        // App info is resolved from appNum. If its id is empty, the app id is looked up from the
        // bill form number instead. The cloud id is read using the resulting app id.
        String appId = AppHelper.getMetaAppInfo(appNum).getId();
        String formNum = this.ctx.getBillFormId();
        String appIdByFormNum = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;
        String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();

        PermLogReq permLogReq = new PermLogReq();

        Object permImportFormNumObj = this.ctx.getOption().get("permImportFormNum");
        Set<String> roleAssignusrGrpListImportFormSet = null == this.ctx.getOption().get("roleAssignusrGrpListImportFormSet") ?
            new HashSet<>(0) : (Set<String>) this.ctx.getOption().get("roleAssignusrGrpListImportFormSet");
        Set<String> usrGrpAssignRoleListImportFormSet = null == this.ctx.getOption().get("usrGrpAssignRoleListImportFormSet") ?
            new HashSet<>(0) : (Set<String>) this.ctx.getOption().get("usrGrpAssignRoleListImportFormSet");
        String busitype = getBusitype(permImportFormNumObj, roleAssignusrGrpListImportFormSet, usrGrpAssignRoleListImportFormSet);

        // Unlike save, this uses the one-argument getPermLogBusiType. When no type is found,
        // busiFrom and busiType become empty strings.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busitype);

        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(formNum);
        permLogReq.setAppId(appIdByFormNum);
        permLogReq.setCloudId(cloudId);
        permLogReq.setOp("importdata");
        permLogReq.setOpbtn(ConstantsHelper.getImportData());
        permLogReq.setInterfaceMethod("UsrGrpRoleImportPlugin.wrapPermLogReq");
        permLogReq.setOperTime(TimeServiceHelper.now());
        // Client type and IP come from the current request context, not the import context.
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());

        return permLogReq;
    }

    /**
     * Returns the default when the form number is missing or in neither set. The role set is
     * tested first, so a form in both sets gets common_role_assignusrgrplist_import.
     */
    private static String getBusitype(Object permImportFormNumObj, Set<String> roleAssignusrGrpListImportFormSet, Set<String> usrGrpAssignRoleListImportFormSet) {
        String busitype = "common_role_assignusrgrplist_import";
        if (null != permImportFormNumObj) {
            String permImportFormNum = (String) permImportFormNumObj;
            if (roleAssignusrGrpListImportFormSet.contains(permImportFormNum)) {
                busitype = "common_role_assignusrgrplist_import";
            } else if (usrGrpAssignRoleListImportFormSet.contains(permImportFormNum)) {
                busitype = "usrgrpassignrolelist_import";
            }
        }
        return busitype;
    }

    /**
     * Fetched by name from the factory on each call; no instance is kept.
     */
    private static UsrGrpRoleService getUsrGrpRoleService() {
        return (UsrGrpRoleService) PermServiceFactory.getService("UsrGrpRoleService");
    }

    /**
     * Each option is computed only when it is not yet in the context, so the lookups run on the
     * first non-empty batch and later batches reuse them. save and the check service read these
     * same values.
     */
    private void commonParam2Ctx() {
        Object yesNoMapObj = this.ctx.getOption().get("yesNoMap");
        if (null == yesNoMapObj) {
            Map<String, String> yesNoMap = EnumsYesNo.getMap();
            this.ctx.addOption("yesNoMap", yesNoMap);
        }

        Object bigPermCtrlTypeMapObj = this.ctx.getOption().get("bigPermCtrlTypeMap");
        if (null == bigPermCtrlTypeMapObj) {
            // Built from a request with every argument null. Its keys are matched against the
            // value read through import_dimtype's import property in wrapPermBeforeSaveCheckReq.
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);
            Map<String, PermCtrlType> bigPermCtrlTypeMap = IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);
            this.ctx.addOption("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        }

        Object enableValidateTimeObj = this.ctx.getOption().get("enableValidateTime");
        if (null == enableValidateTimeObj) {
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            this.ctx.addOption("enableValidateTime", enableValidateTime);
        }

        Object roleAssignusrGrpListImportFormSetObj = this.ctx.getOption().get("roleAssignusrGrpListImportFormSet");
        if (null == roleAssignusrGrpListImportFormSetObj) {
            // The form numbers tied to these two layouts decide the log business type in
            // getBusitype.
            Set<String> roleAssignusrGrpListImportFormSet = FormHelper.getIgnoreRefEntNumSet("perm_roleusrgrp_layout");
            this.ctx.addOption("roleAssignusrGrpListImportFormSet", roleAssignusrGrpListImportFormSet);
        }

        Object usrGrpAssignRoleListImportFormSetObj = this.ctx.getOption().get("usrGrpAssignRoleListImportFormSet");
        if (null == usrGrpAssignRoleListImportFormSetObj) {
            Set<String> usrGrpAssignRoleListImportFormSet = FormHelper.getIgnoreRefEntNumSet("perm_usrgrprole_layout");
            this.ctx.addOption("usrGrpAssignRoleListImportFormSet", usrGrpAssignRoleListImportFormSet);
        }
    }

    private static void replaceFieldValue(UsrGrpComRoleImportBean importBean, JSONObject data, boolean enableValidateTime,
                                          PermLogBusiType permLogBusiType) {
        // Overwrites the imported dimtype with the bean's resolved business object id, which is an
        // empty string when the big type was not found in bigPermCtrlTypeMap.
        data.put("dimtype", importBean.getDimType());

        // 不导入启用时间属性
        if (!enableValidateTime) {
            // With validity time disabled, the start and end times are cleared so they are not
            // stored, even if they parsed correctly.
            data.put("starttime", null);
            data.put("endtime", null);
        }

        // Records the business type code, or import when no log business type was found.
        data.put("fromtypedesc", null == permLogBusiType ? "import" : permLogBusiType.getBusiType());
    }

    // 导入数据前处理，判断用户组、权限角色、维度等 是否存在。
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas, EnumsImportType enumsImportType,
                                                              List<String> keyFieldList, Map<String, PermCtrlType> bigPermCtrlTypeMap,
                                                              Map<Integer, List<String>> paramFailedErrorMap) {
        // Builds one bean per non-empty row and collects number sets, so roles, user groups and
        // dimensions are each queried once per batch rather than once per row.
        List<UsrGrpComRoleImportBean> importBeanList = new ArrayList<>(billdatas.size());

        Set<String> roleNumSet = new HashSet<>(8);
        Set<String> usrGrpNumSet = new HashSet<>(8);
        Map<String, Set<String>> dimTypeSmallDimNumSetMap = new HashMap<>(8);

        UsrGrpComRoleImportBean importBean = null;
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext(); ) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }

            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }

            importBean = new UsrGrpComRoleImportBean();

            int startIndex = bill.getStartIndex();
            importBean.setLineNum(startIndex);

            // 角色
            String roleNumber = "";
            // Each basedata cell is a JSON object whose importprop names which of its own keys
            // holds the value. For example, {"importprop":"number","number":"R01"} yields R01.
            // Only non-empty values go into the lookup sets, while the bean still records an empty
            // value.
            JSONObject role = data.getJSONObject("role");
            if (null != role) {
                String importprop = role.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    roleNumber = role.getString(importprop);
                    if (StringUtils.isNotEmpty(roleNumber)) {
                        roleNumSet.add(roleNumber);
                    }
                }
            }
            importBean.setRoleNum(roleNumber);

            // 被分配的用户组
            String usrGrpNumber = "";
            JSONObject usrgrp = data.getJSONObject("usrgrpid");
            if (null != usrgrp) {
                String importprop = usrgrp.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    usrGrpNumber = usrgrp.getString(importprop);
                    if (StringUtils.isNotEmpty(usrGrpNumber)) {
                        usrGrpNumSet.add(usrGrpNumber);
                    }
                }
            }
            importBean.setUsrGrpNumber(usrGrpNumber);

            // 维度类型
            String dimTypeBig = "";
            // import_dimtype gives the big dimension type, which bigPermCtrlTypeMap maps to a
            // business object id. Unknown or missing big types leave dimType empty.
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
            PermCtrlType permCtrlType = bigPermCtrlTypeMap.get(dimTypeBig);
            if (null != permCtrlType) {
                dimType = permCtrlType.getBizobjectid();
            }

            importBean.setDimType(dimType);
            importBean.setDimTypeBig(dimTypeBig);

            // 维度
            String dimNum = "";
            JSONObject itemclass = data.getJSONObject("dimid");
            if (null != itemclass) {
                String importprop = itemclass.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    dimNum = itemclass.getString(importprop);
                }
            }

            importBean.setDimNum(dimNum);
            // Dimension numbers are grouped under the resolved type, including empty numbers. The
            // group with an empty type is skipped when the lookups run.
            dimTypeSmallDimNumSetMap.computeIfAbsent(dimType, k -> new HashSet<>(8)).add(dimNum);

            // Only the first 19 characters are parsed with yyyy-MM-dd HH:mm:ss, so anything after
            // the seconds is ignored. A shorter string makes substring throw, which records a
            // format error and leaves the time null. The bean is still added, and save later drops
            // the row through paramFailedErrorMap.
            String startTimeStr = StringUtils.isEmpty(data.getString("starttime")) ? "" : data.getString("starttime");
            Date startTime = null;
            try {
                startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19),
                    "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                paramFailedErrorMap.computeIfAbsent(startIndex, k -> new ArrayList<>(10)).add(ResManager.loadKDString("“生效时间”格式错误。", "UserRoleImportPlugin_0", "bos-permission-formplugin", new Object[0]));
            }
            importBean.setStartTime(startTime);

            String endTimeStr = StringUtils.isEmpty(data.getString("endtime")) ? "" : data.getString("endtime");
            Date endTime = null;
            try {
                endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19),
                    "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                paramFailedErrorMap.computeIfAbsent(startIndex, k -> new ArrayList<>(10)).add(ResManager.loadKDString("“失效时间”格式错误。", "UserRoleImportPlugin_1", "bos-permission-formplugin", new Object[0]));
            }
            importBean.setEndTime(endTime);

            // 分配组织及下级
            Boolean includesuborg = data.getBooleanValue("includesub");
            importBean.setIncludeSub(includesuborg);

            importBeanList.add(importBean);
        }

        Map<String, Object> importCheckParamMap = new HashMap<>(8);

        Map<String, Set<ComRole>> roleNumberComRoleMap = new HashMap<>(1);
        // The current user's id limits each dimension type to the objects that this administrator
        // may assign.
        long currUserId = RequestContext.get().getCurrUserId();
        // Lookups are skipped when no numbers were collected, and the maps then stay empty.
        if (CollectionUtils.isNotEmpty(roleNumSet)) {
            roleNumberComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNumSet, "number");
        }
        importCheckParamMap.put("roleNumberComRoleMap", roleNumberComRoleMap);
        Map<String, Set<UsrGrp>> usrGrpNumMap = new HashMap<>(1);
        if (CollectionUtils.isNotEmpty(usrGrpNumSet)) {
            usrGrpNumMap = UserGroupHelper.getUsrGrpMap(usrGrpNumSet, "number");
        }
        importCheckParamMap.put("usrGrpNumMap", usrGrpNumMap);

        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = new HashMap<>(1);
        Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(1);
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = new HashMap<>(1);

        Set<Long> dimIdSet = null;
        // For each resolved type with numbers, the code resolves the dimensions by number, asks
        // which ones the current administrator may assign, and records which numbers exist. The
        // matched ids from every type are gathered into dimIdSet, which stays null when there are
        // no groups.
        if (null != dimTypeSmallDimNumSetMap && !dimTypeSmallDimNumSetMap.isEmpty()) {
            int size = dimTypeSmallDimNumSetMap.size();

            dimTypeDimNumDimMap = new HashMap<>(size);
            dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(size);
            dimTypeDimNumExistMap = new HashMap<>(size);

            dimIdSet = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> dimTypeSmallDimNumSet : dimTypeSmallDimNumSetMap.entrySet()) {
                String dimTypeSmall = dimTypeSmallDimNumSet.getKey();
                Set<String> dimNumSet = dimTypeSmallDimNumSet.getValue();
                if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimNumSet)) {
                    continue;
                }

                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumSet, "number", dimTypeSmall);
                dimTypeDimNumDimMap.put(dimTypeSmall, dimNumDimSetMap);

                // Collects the ids of every dimension matched by any number of this type,
                // flattening duplicates.
                Set<Long> oneDimIdSet = dimNumDimSetMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());

                // 维度类型项目当前管理员角色作为管理范围
                GetHasPermPermCtrlObjReq req = new GetHasPermPermCtrlObjReq(dimTypeSmall, currUserId, oneDimIdSet, dimNumSet);
                GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj = PermCtrlTypeService.getAdminHasPermPermCtrlObj(req);
                dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);

                Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
                dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);

                dimIdSet.addAll(oneDimIdSet);
            }
        }

        importCheckParamMap.put("dimTypeDimNumDimMap", dimTypeDimNumDimMap);
        importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap", dimTypeAdminHasPermPermCtrlObjMap);
        importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);

        // The ids of all matched roles and user groups, together with the dimension types and ids,
        // feed a single query for existing user group role dimension records. The check service
        // receives the result as usrGrpRoleDimMap.
        Set<String> roleIdSet = roleNumberComRoleMap.values().stream().flatMap(x -> x.stream()).map(ComRole::getId).collect(Collectors.toSet());
        Set<Long> usrGrpIdSet = usrGrpNumMap.values().stream().flatMap(x -> x.stream()).map(UsrGrp::getUserGroupId).collect(Collectors.toSet());

        Map<String, UsrGrpRoleDim> usrGrpRoleDimMap = UsrGrpRoleService.getUsrGrpRoleDimMap(new GetUsrGrpRoleDimReq(1, null, usrGrpIdSet,
            null, roleIdSet, null, dimTypeDimNumDimMap.keySet(), dimIdSet, null));
        importCheckParamMap.put("usrGrpRoleDimMap", usrGrpRoleDimMap);

        // The request carries the import type, key fields, beans and lookups; save adds the cached
        // option maps to its parameter map afterwards.
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        req.setNeedCheckBeanList(importBeanList);
        req.setCheckNeedParamMap(importCheckParamMap);

        return req;
    }

}
