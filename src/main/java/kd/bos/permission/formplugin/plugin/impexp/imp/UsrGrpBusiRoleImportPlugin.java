/*
 * Imports user-group to business-role assignment rows in batches, checking each batch against the
 * permission service before it is saved. setContext hides two radio fields on the import form and
 * records which list form launched the import. beforeSave first caches shared options in the
 * import context. It then gathers role and group numbers from the rows, looks up the matching
 * roles, groups and existing assignments, and asks the service to validate the rows. Rows that
 * fail are logged and dropped. save hands the ids of saved rows, plus an optional permission-log
 * request, to the service's after-save step.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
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
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.imp.UsrGrpBusiRoleImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpBusiRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.usrgrpbusirole.GetUsrGrpBusiRoleReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;
import kd.bos.permission.service.UsrGrpBusiRoleService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Batch import plugin that keeps its cross-batch state only in the ImportContext options map. The
 * keys it uses are permImportFormNum, enableValidateTime and the two import-form sets.
 */
public class UsrGrpBusiRoleImportPlugin extends BatchImportPlugin {
    
    /**
     * Used only for warnings from setContext and from row processing in beforeSave; these go to
     * the server log, not the import log.
     */
    private static final Log log = LogFactory.getLog(UsrGrpBusiRoleImportPlugin.class);
    
    /**
     * 强制批量
     * @return true
     */
    protected boolean isForceBatch() {
        // Always returns true, so rows are always handled in batches and beforeSave and save each
        // receive a list of rows.
        return true;
    }
    
    /**
     * 批量导入数量
     * @return 批量导入数量
     */
    @Override
    protected int getBatchImportSize() {
        // Keeps the inherited batch size; overriding it here is the single place to change how
        // many rows each beforeSave and save call receives.
        return super.getBatchImportSize();
    }
    
    /**
     * 注入上下文信息
     * @param rc 请求上下文
     * @param ctx 导入上下文
     * @param startArgs -
     * @return 返回
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            // The form view is held in a private field named "view" on the context, so it is read
            // by reflection. Any failure in this block is caught below, so import still proceeds
            // without the hidden fields or the form number option.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            formView.setVisible(Boolean.FALSE, new String[] {"radiofield1", "radiofield2"});
            IFormView parentView = formView.getParentView();
            if (parentView instanceof ListView) {
                String billFormId = ((ListView)parentView).getBillFormId();
                // Records the bill form of the launching list. getBusitype later tests this value
                // against the two import-form sets to pick the log business type. When the parent
                // is not a ListView the option stays absent and the default business type is used.
                ctx.addOption("permImportFormNum", billFormId);
            }
        } catch (Exception e) {
            log.warn("UsrGrpBusiRoleImportPlugin.setContext error", e);
        }
        // Runs after the option is added, so the parent setup sees the same context with the
        // option already set.
        return super.setContext(rc, ctx, startArgs);
    }
    
    /**
     * 设置默认导入的类型为新增
     * @return 返回
     */
    public String getDefaultImportType() {
        // Preselects "new" as the import mode. beforeSave still reads the mode actually chosen
        // from the "importtype" option.
        return "new";
    }
    
    /**
     * 导入前校验
     * @param rowdatas -
     * @param logger -
     */
    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        // The import type is resolved again for every batch. An unknown value aborts the whole
        // batch with a business exception before any row is checked.
        Object currentImportType = ctx.getOption().get("importtype");
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            // 非法的导入类型
            throw new KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString("非法的导入类型。",
                "RoleAndFuncImportPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
        List<String> keyFieldList = null;
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            // KeyFields is a comma-separated list; blank pieces are dropped, so "number,,name"
            // becomes [number, name]. The list stays null when the option is absent.
            keyFieldList = Arrays.stream(((String)keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x))
                .collect(Collectors.toList());
        }
        // Must run before the next read: it guarantees enableValidateTime is present in the
        // options, so the unboxing cast cannot meet a null.
        commonParam2Ctx();
        // 是否启用生失效时间
        boolean enableValidateTime = (boolean)ctx.getOption().get("enableValidateTime");
        
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);
        
        // 封装必须的参数
        PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList,
            paramFailedErrorMap);
        
        // 传入启用失效时间标识
        req.getCheckNeedParamMap().put("enableValidateTime", enableValidateTime);
        
        // The service returns rows that passed, keyed by start row index, and error messages for
        // rows that failed, also keyed by row.
        PermCheckResp resp = getUsrGrpBusiRoleService().beforeSaveCheck(req);
        
        // 通过校验的数据
        Map<Integer, UsrGrpBusiRoleImportBean> passedMap =
            (Map<Integer, UsrGrpBusiRoleImportBean>)resp.getPassedMap();
        
        // 失败列表
        Map<Integer, List<String>> failedErrorMap =
            (Map<Integer, List<String>>)resp.getFailedErrorMap();
        // The service may return no error map; an empty one keeps the merge and removal steps
        // below working.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }
        // Merges the locally gathered parameter errors into the service errors per row, appending
        // to any list the row already has. Rows with null keys or empty lists are skipped.
        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }
        // 设置失败错误信息日志
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            value.stream().forEach(x -> logger.log(row, x));
        }
        
        Object permImportFormNumObj = ctx.getOption().get("permImportFormNum");
        // These sets were cached by commonParam2Ctx; the empty-set fallback keeps getBusitype from
        // failing if an option is missing.
        Set<String> busiRoleAssignUsrGrpListImportFormSet =
            null == ctx.getOption().get("busiRoleAssignUsrGrpListImportFormSet") ? new HashSet<>(0)
                : ((Set<String>)ctx.getOption().get("busiRoleAssignUsrGrpListImportFormSet"));
        Set<String> usrGrpAssignBusiRoleListImportFormSet =
            null == ctx.getOption().get("usrGrpAssignBusiRoleListImportFormSet") ? new HashSet<>(0)
                : ((Set<String>)ctx.getOption().get("usrGrpAssignBusiRoleListImportFormSet"));
        String busitype = getBusitype(permImportFormNumObj, busiRoleAssignUsrGrpListImportFormSet,
            usrGrpAssignBusiRoleListImportFormSet);
        // The business type is resolved once per batch and reused for every passed row in
        // replaceFieldValue.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(
            busitype, false);
        
        // An explicit iterator is needed because failed and faulty rows are removed in place, so
        // the later save step never sees them.
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext();) {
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
                // Failure is matched on the row's start index, which must equal the line number
                // given to the import bean in wrapPermBeforeSaveCheckReq.
                if (failedErrorMap.containsKey(row)) {
                    // 移除失败的行
                    it.remove();
                    logger.fail();
                    // Counts every source line the bill spans; for example, start 5 and end 7 add
                    // 3 rows to the total.
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                }
                
                replaceFieldValue(passedMap, data, row, enableValidateTime,
                   permLogBusiType);
                
            } catch (Throwable throwable) {
                // 导入异常的行
                log.warn("UsrGrpBusiRoleImportPlugin.save error.", throwable);
                // The system parameter decides whether the full stack trace or a fixed localized
                // message is shown in the import log.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(),
                        // 数据包校验出现异常,请查看日志分析。
                        kd.bos.dataentity.resource.ResManager.loadKDString("数据包校验出现异常,请查看日志分析。",
                            "RoleAndFuncImportPlugin_1", "bos-permission-formplugin", new Object[0]));
                }
                // 移除异常的行
                it.remove();
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }
    
    
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Saving is left to the parent. A null result or null data returns null right away and
        // skips the after-save step.
        ApiResult apiResult = super.save(rowdatas, logger);
        if (null == apiResult) {
            return null;
        }
        Object apiData = apiResult.getData();
        if (null == apiData) {
            return null;
        }
        Set<String> mainIdSet = new HashSet<>(8);
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>)apiData;
        // Each result entry is a map holding a "success" flag and the saved "id". Only successful
        // entries with a non-null, non-zero id are collected, as strings.
        for (Map<String, Object> map : saveResult) {
            Boolean success = (Boolean)map.get("success");
            Long userbusiroleId = (Long)map.get("id");
            // 收集保存成功的主键
            if (Boolean.TRUE.equals(success) && null != userbusiroleId
                && !Objects.equals(0L, userbusiroleId)) {
                mainIdSet.add(String.valueOf(userbusiroleId));
            }
        }
        // Null when permission logging is off; the after-save request then carries no log request.
        PermLogReq permLogReq = wrapPermLogReq();
        
        Object currentImportType = ctx.getOption().get("importtype");
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        // The import type is checked again here, so save fails with the same message even if it is
        // reached with a changed or missing option.
        if (null == enumsImportType) {
            // 非法的导入类型
            throw new KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString("非法的导入类型。",
                "RoleAndFuncImportPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
        UsrGrpBusiRoleAfterSaveReq afterSaveReq = PermBuilder.of(UsrGrpBusiRoleAfterSaveReq::new)
            .with(UsrGrpBusiRoleAfterSaveReq::setMainIdSet, mainIdSet)
            .with(UsrGrpBusiRoleAfterSaveReq::setEnumsImportType, enumsImportType)
            .with(UsrGrpBusiRoleAfterSaveReq::setPermLogReq, permLogReq)
            .build();
        // Runs only after the parent save has returned, so the service works on ids that already
        // exist.
        getUsrGrpBusiRoleService().afterMainEntitySave(afterSaveReq);
        return apiResult;
    }
    
    
    private PermLogReq wrapPermLogReq() {
        // Logging is off, so none of the app, form or client details below are gathered.
        if (!PermCommonUtil.isEnablePermLog()) {
            return null;
        }
        // The app number is taken from the first non-empty source: the form show parameter app id,
        // then the check-right app id, then the context app id.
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
        String appId = AppHelper.getMetaAppInfo(appNum).getId();
        String formNum = ctx.getBillFormId();
        // When the meta app has no id, the app id is resolved from the bill form number instead.
        String appIdByFormNum = StringUtils.isEmpty(appId) ?
            BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;
        // The cloud id is looked up from the app id as resolved above, including the form-number
        // fallback.
        String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();
        PermLogReq permLogReq = new PermLogReq();
        
        Object permImportFormNumObj = ctx.getOption().get("permImportFormNum");
        Set<String> busiRoleAssignUsrGrpListImportFormSet =
            null == ctx.getOption().get("busiRoleAssignUsrGrpListImportFormSet") ? new HashSet<>(0)
                : ((Set<String>)ctx.getOption().get("busiRoleAssignUsrGrpListImportFormSet"));
        Set<String> usrGrpAssignBusiRoleListImportFormSet =
            null == ctx.getOption().get("usrGrpAssignBusiRoleListImportFormSet") ? new HashSet<>(0)
                : ((Set<String>)ctx.getOption().get("usrGrpAssignBusiRoleListImportFormSet"));
        String busitype = getBusitype(permImportFormNumObj, busiRoleAssignUsrGrpListImportFormSet,
            usrGrpAssignBusiRoleListImportFormSet);
 
        // If no business type is found, both business fields fall back to empty strings rather
        // than null.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busitype);
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(formNum);
        permLogReq.setAppId(appIdByFormNum);
        permLogReq.setCloudId(cloudId);
        permLogReq.setOp("importdata");
        permLogReq.setOpbtn(ConstantsHelper.getImportData());
        permLogReq.setInterfaceMethod("UsrGrpBusiRoleImportPlugin.wrapPermLogReq");
        permLogReq.setOperTime(TimeServiceHelper.now());
        // Client type and IP come from the current thread's request context, so this must run on
        // the request thread.
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }
    
    private static UsrGrpBusiRoleService getUsrGrpBusiRoleService() {
        // Looks the service up by name on every call and casts it; nothing is cached in the
        // plugin.
        return (UsrGrpBusiRoleService)PermServiceFactory.getService("UsrGrpBusiRoleService");
    }
    
    /**
     * Fills each shared option only when it is absent, so the parameter lookup and both form-set
     * lookups run once per import, not once per batch.
     */
    private void commonParam2Ctx() {
        Object enableValidateTimeObj = ctx.getOption().get("enableValidateTime");
        if (null == enableValidateTimeObj) {
            // The system setting for effective and expiry times is read once and stored as a
            // Boolean, which beforeSave then unboxes.
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            // 启用生效时间和失效时间标识
            ctx.addOption("enableValidateTime", enableValidateTime);
        }
        Object busiRoleAssignUsrGrpListImportFormSetObj =
            ctx.getOption().get("busiRoleAssignUsrGrpListImportFormSet");
        if (null == busiRoleAssignUsrGrpListImportFormSetObj) {
            // Collects the form numbers tied to the business-role assign-user-group layout;
            // getBusitype tests the launching form number against this set.
            Set<String> busiRoleAssignUsrGrpListImportFormSet = FormHelper.getIgnoreRefEntNumSet(
                new String[] {"perm_bizroleusrgrp_layout"});
            ctx.addOption("busiRoleAssignUsrGrpListImportFormSet",
                busiRoleAssignUsrGrpListImportFormSet);
        }
        
        Object usrGrpAssignBusiRoleListImportFormSetObj =
            ctx.getOption().get("usrGrpAssignBusiRoleListImportFormSet");
        if (null == usrGrpAssignBusiRoleListImportFormSetObj) {
            // Same for the user-group assign-business-role layout, which selects the other
            // business type.
            Set<String> usrGrpAssignBusiRoleListImportFormSet = FormHelper.getIgnoreRefEntNumSet(
                new String[] {"perm_usrgrpbizrole_layout"});
            ctx.addOption("usrGrpAssignBusiRoleListImportFormSet",
                usrGrpAssignBusiRoleListImportFormSet);
        }
    }
    
    private static void replaceFieldValue(Map<Integer, UsrGrpBusiRoleImportBean> passedMap,
        JSONObject data, int row, boolean enableValidateTime,
        PermLogBusiType permLogBusiType) {
        // 业务角色成员关系
        UsrGrpBusiRoleImportBean importBean = passedMap.get(row);
        // Only rows that passed the check are changed; a row missing from the map keeps its data
        // as read.
        if (null == importBean) {
            return;
        }

        // 数据来源类型
        data.put("fromtypedesc", null == permLogBusiType ? "import" :
            permLogBusiType.getBusiType());
    }
    
    private static String getBusitype(final Object permImportFormNumObj,
        final Set<String> busiRoleAssignUsrGrpListImportFormSet,
        final Set<String> usrGrpAssignBusiRoleListImportFormSet) {
        // The default applies when no form number was recorded or when it is in neither set.
        String busitype = "busi_role_assignusrgrplist_import";
        if (null != permImportFormNumObj) {
            String permImportFormNum = (String) permImportFormNumObj;
            // The first set is checked first, so a form number in both sets gets the business-role
            // assign-user-group type.
            if (busiRoleAssignUsrGrpListImportFormSet.contains(permImportFormNum)) {
                busitype = "busi_role_assignusrgrplist_import";
            } else if (usrGrpAssignBusiRoleListImportFormSet.contains(permImportFormNum)) {
                busitype = "usrgrpassignbusirolelist_import";
            }
        }
        return busitype;
    }
    
    /**
     * Turns the batch rows into import beans and runs bulk lookups, so the service can check every
     * row from maps instead of querying per row.
     */
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas,
        EnumsImportType enumsImportType, List<String> keyFieldList,
        Map<Integer, List<String>> paramFailedErrorMap) {
        // 待校验的导入行数据
        List<UsrGrpBusiRoleImportBean> importBeanList = new ArrayList<>(billdatas.size());
        // 业务角色编码Set
        final Set<String> busiRoleNumSet = new HashSet<>(8);
        // 用户组编码Set
        final Set<String> usrGrpNumSet = new HashSet<>(8);
        // Reassigned for every row, so each row added to the list is a separate bean.
        UsrGrpBusiRoleImportBean importBean = null;
        
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext();) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }
            importBean = new UsrGrpBusiRoleImportBean();
            // The bean's line number is the bill's start index; beforeSave relies on this to match
            // service results back to rows.
            importBean.setLineNum(bill.getStartIndex());

            String busiRoleNumber = "";
            // 业务角色
            JSONObject role = data.getJSONObject("bizrole");
            if (null != role) {
                // "importprop" names which property of the bizrole object holds the value. For
                // example, importprop "number" makes the role number come from
                // role.getString("number").
                String importprop = role.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    busiRoleNumber = role.getString(importprop);
                    if (StringUtils.isNotEmpty(busiRoleNumber)) {

                        // Blank numbers are kept on the bean as "" but left out of the lookup set,
                        // so the service can report them per row.
                        busiRoleNumSet.add(busiRoleNumber);
                    }
                }
            }
            // The role number is set even when empty, so every bean carries both numbers for the
            // check.
            importBean.setBusiRoleNum(busiRoleNumber);
            String usrGrpNumber = "";
            JSONObject usergroup = data.getJSONObject("usergroup");
            if (null != usergroup) {
                String importprop = usergroup.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    // Read the same way as the business role, through the group's own importprop.
                    usrGrpNumber = usergroup.getString(importprop);
                    if (StringUtils.isNotEmpty(usrGrpNumber)) {
                        usrGrpNumSet.add(usrGrpNumber);
                    }
                }
            }
            importBean.setUsrGrpNumber(usrGrpNumber);
            importBeanList.add(importBean);
        }

        Map<String, Object> importCheckParamMap = new HashMap<>(8);
        // 业务角色Map
        Map<String, Set<BusiRole>> busiRoleNumBusiRoleMap = new HashMap<>(1);
        // The role query is skipped when no row gave a role number; the service then receives an
        // empty map.
        if (CollectionUtils.isNotEmpty(busiRoleNumSet)) {
            // 查询业务角色映射关系(根据编码映射)
            busiRoleNumBusiRoleMap =
                PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(busiRoleNumSet,
                    "number");
        }
        importCheckParamMap.put("busiRoleNumBusiRoleMap", busiRoleNumBusiRoleMap);
        // key_usrGrpNumber
        Map<String, Set<UsrGrp>> usrGrpNumMap = new HashMap<>(1);
        // The group query is likewise skipped when no group numbers were found.
        if (CollectionUtils.isNotEmpty(usrGrpNumSet)) {
            // 查询用户组(根据编码映射)
            usrGrpNumMap = UserGroupHelper.getUsrGrpMap(usrGrpNumSet,
                "number");
        }
        importCheckParamMap.put("usrGrpNumMap", usrGrpNumMap);
        
        // 已存在的用户组业务角色关系
        Map<String, UsrGrpBusiRole> usrGrpBusiRoleMap = UsrGrpBusiRoleService.getUsrGrpBusiRoleMap(
            new GetUsrGrpBusiRoleReq(1, null, null, usrGrpNumSet, null, busiRoleNumSet));
        importCheckParamMap.put("usrGrpBusiRoleMap", usrGrpBusiRoleMap);
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        // Beans keep the order of the rows, skipping empty bills and bills without data.
        req.setNeedCheckBeanList(importBeanList);
        req.setCheckNeedParamMap(importCheckParamMap);
        return req;
    }
    
}
