/*
 * Runs after a batch of rule-to-object assignments is saved. It clears both operation-rule caches
 * and writes enable or disable operation logs with before and after snapshots for each saved row.
 * It then cancels shown form data rights for the affected app and entity pairs. Rule details are
 * gathered once per rule id and shared by every row that references that rule. Before saving,
 * OperationRuleObjSaveValidator is registered to validate the data.
 */
package kd.bos.permission.formplugin.oprule;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.model.LogOprEvent;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.permission.log.service.PermLogService;

public class OperationRuleObjSavePlugin extends AbstractOperationServicePlugIn {
    // 引入日志类
    protected static final Log logger = LogFactory.getLog(OperationRuleObjSavePlugin.class);

    /**
     * Returns an empty mutable map when the operation has no variables, so callers can call get()
     * without a null check.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = (null == variables ? new HashMap<>(8) : variables);
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OperationRuleObjSaveValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Both caches are cleared on every save, before and regardless of whether any row produces
        // a log entry.
        CacheMrg.clearCache(CacheMrg.getType4OperationRule());
        CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
        this.permHandle(e.getDataEntities());
    }

    private void permHandle(DynamicObject[] dataEntities) {
        int count = dataEntities.length;
        // An empty batch returns here with no logs and no call to cancel form data rights; the
        // caches have already been cleared.
        if (count == 0) {
            return;
        }

        // Rows are split by their objenabled flag into two maps keyed by row id, which are logged
        // under different business types.
        Map<String, Map<String, Object>> enableLogMap = new HashMap<>(count);
        Map<String, Map<String, Object>> disableLogMap = new HashMap<>(count);
        List<Map<String, String>> appEntityList = new ArrayList<>(count);
        // Holds rule info per rule id, so rows that share a rule take the rule name and text
        // from whichever row referenced that rule first.
        Map<String, LogOprInfo> ruleLogInfoMap = new HashMap<>(count);

        for (DynamicObject obj : dataEntities) {
            //引用的特殊数据权限规则
            DynamicObject ruleObj = obj.getDynamicObject("operationrule");
            //业务对象
            DynamicObject entityObj = obj.getDynamicObject("entitytype");
            // Rows without a rule or business object are skipped entirely: no log entry and no
            // app/entity pair.
            if (ruleObj == null || entityObj == null) {
                continue;
            }

            // A fresh object per row receives copies of the shared rule fields, so setting
            // row-specific fields never changes the cached rule info.
            LogOprInfo logOprInfo = new LogOprInfo();
            boolean enable = obj.getBoolean("objenabled");
            LogOprInfo ruleInfo = this.getRuleInfo(enable, ruleObj, ruleLogInfoMap);
            logOprInfo.setOperationRuleId(ruleInfo.getOperationRuleId());
            logOprInfo.setName(ruleInfo.getName());
            logOprInfo.setPublicYesOrNo(ruleInfo.getPublicYesOrNo());
            logOprInfo.setPresetYesOrNo(ruleInfo.getPresetYesOrNo());
            logOprInfo.setRuleText(ruleInfo.getRuleText());
            logOprInfo.setOperationKey(enable ? "enable" : "disable");
            logOprInfo.setOperation(enable ? ConstantsHelper.getEnable() : ConstantsHelper.getDisable());

            String id = obj.getString("id");
            Map<String, Map<String, Object>> oprLogMap = enable ? enableLogMap : disableLogMap;
            Map<String, Object> logInfoMap = new HashMap<>(4);
            oprLogMap.put(id, logInfoMap);
            logInfoMap.put("esloginfo", logOprInfo);
            logOprInfo.setOperationRuleObjId(id);

            logOprInfo.setEntityId(entityObj.getPkValue().toString());
            logOprInfo.setEntityName(entityObj.getString("name"));

            //业务应用
            DynamicObject appObj = obj.getDynamicObject("bizapp");
            if (appObj != null) {
                logOprInfo.setAppId(appObj.getPkValue().toString());
                logOprInfo.setAppName(appObj.getString("name"));
            }

            // The snapshots hold the opposite state as "pre" and the new state as "after". For
            // example, enabling gives pre objenabled "0" and after "1". Each snapshot is
            // serialized right away, so reusing one object for both is fine.
            if (enable) {
                logOprInfo.setObjenabled("0");
                logInfoMap.put("pre_data", this.getChangeData(logOprInfo));

                logOprInfo.setObjenabled("1");
                logInfoMap.put("after_data", this.getChangeData(logOprInfo));
            } else {
                logOprInfo.setObjenabled("1");
                logInfoMap.put("pre_data", this.getChangeData(logOprInfo));

                logOprInfo.setObjenabled("0");
                logInfoMap.put("after_data", this.getChangeData(logOprInfo));
            }

            // One single-entry map per row. The app id key is null when the row has no bizapp.
            Map<String, String> appEntityMap = new HashMap<>(1);
            appEntityMap.put(logOprInfo.getAppId(), logOprInfo.getEntityId());
            appEntityList.add(appEntityMap);
        }
        String opFormNum = "perm_operationruleassign";
        Map<String, String> variables = this.getOptionVariables();
        // The current app number comes from the "appnumber" option variable and is null if it was
        // not passed.
        String currbizappnum = variables.get("appnumber");
        String opAppId = AppHelper.getCurAppId(opFormNum, currbizappnum);
        // Each log type is written only when it has at least one row.
        if (null != enableLogMap && !enableLogMap.isEmpty()) {
            OprLogHelper.add(PermLogService.getPermLogBusiType("opr_enable"), enableLogMap, opFormNum, opAppId);
        }

        if (null != disableLogMap && !disableLogMap.isEmpty()) {
            OprLogHelper.add(PermLogService.getPermLogBusiType("opr_disable"), disableLogMap, opFormNum, opAppId);
        }

        // Receives every collected app/entity pair from this save.
        PermFormCommonUtil.cancelShowFormDataRights(appEntityList);
    }

    /**
     * Builds the rule info only on a cache miss; later rows with the same rule id get the same
     * instance back.
     */
    private LogOprInfo getRuleInfo(boolean enable, DynamicObject ruleObj, Map<String, LogOprInfo> ruleLogInfoMap) {
        String ruleId = ruleObj.getString("id");
        LogOprInfo ruleInfo = ruleLogInfoMap.get(ruleId);
        if (ruleInfo == null) {
            ruleInfo = new LogOprInfo();
            ruleLogInfoMap.put(ruleId, ruleInfo);
            ruleInfo.setOperationRuleId(ruleId);
            ruleInfo.setName(ruleObj.getString("name"));
            ruleInfo.setPublicYesOrNo((ruleObj.getBoolean("ispublic") ? "1" : "0"));
            ruleInfo.setPresetYesOrNo((ruleObj.getBoolean("ispreset") ? "1" : "0"));
            ruleInfo.setRuleText(PermCommonUtil.replaceBackSlach(ruleObj.getString("rule")));

            if (enable) {
                ruleInfo.setOperationKey("enable");
                ruleInfo.setOperation(ConstantsHelper.getEnable());
            } else {
                ruleInfo.setOperationKey("disable");
                ruleInfo.setOperation(ConstantsHelper.getDisable());
            }
        }

        return ruleInfo;
    }

    /**
     * Serializes a LogOprEvent that carries empty lists. If serialization fails, a warning is
     * logged and null is returned, so that snapshot is stored as null.
     */
    private String getChangeData(LogOprInfo logOprInfo) {
        try {
            LogOprEvent logEvent = new LogOprEvent(logOprInfo, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
            String data = new ObjectMapper().writeValueAsString(logEvent);
            return data;
        } catch (JsonProcessingException e) {
            logger.warn("解析特殊数据权限操作前数据失败：" + logOprInfo.getName(), e);
        }

        return null;
    }
}
