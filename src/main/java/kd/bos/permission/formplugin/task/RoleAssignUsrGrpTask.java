/*
 * Saves the role, dimension and user-group assignments edited on a form page as a background
 * scheduled task, and reports progress and results back to that page. execute reads the page's
 * data model through the page id in params, and saveDimUsrGrp builds perm_usrgrprole rows only for
 * the dimension ids the page marks as possibly changed. It rejects dimensions with no group and
 * rejects duplicates. The database write runs on a permission thread pool, which snapshots the
 * assignments before and after saveDimUsrGrp2DB and diffs them, while the calling thread polls the
 * future and moves progress forward. busiAfterSave then refreshes data-rule forms for affected
 * users, clears caches, assigns licences, clears the page cache, writes a permission log when
 * enabled and reports success.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.RoleAssignUserPlugin;
import kd.bos.permission.formplugin.RoleAssignUsrGrpPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.service.UserGroupService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 用于角色权限分配用户组的处理(业务后台调度器)
 */
@Deprecated
public class RoleAssignUsrGrpTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(RoleAssignUsrGrpTask.class);

    /**
     * Progress goes to 0, then 5, then through the save path's own steps, and to 98 at the end.
     * Any exception is logged, passed to PermFormCommonUtil.scheduleExpThrow, and then reported to
     * the page as an error notice that carries the exception message.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "RoleAssignUsrGrpTask_0", "bos-permission-formplugin", new Object[0]);
        feedbackProgress(0, desc, null);
        try {
            String pageId = (String)params.get("pageId");
            // The view is taken from the current session without plugins, so the task reads the
            // model state the user edited. If the page id has no live view, the exception from
            // getModel is handled by the catch below.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            DynamicObject role = (DynamicObject)dataModel.getValue("role_number");
            // Nothing is saved without a selected role. The error notice is the only feedback, and
            // progress stays at 0.
            if (null == role) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择角色", "RoleAssignUsrGrpTask_1", "bos-permission-formplugin", new Object[0]), null);
                return;
            }
            String roleId = (String)role.getPkValue();
            // Counts the user-group rows already stored for the role. An empty entry list is still
            // accepted when this count is non-zero, so stored rows of changed dimensions can be
            // deleted with nothing put back.
            Long ugrCount = UserGroupHelper.getCountByRoleId(roleId);
            desc = ResManager.loadKDString("涉及数据准备完毕，开始获取界面数据。", "RoleAssignUsrGrpTask_2", "bos-permission-formplugin", new Object[0]);
            int progress = 5;
            feedbackProgress(progress, desc, null);
            // The save runs only when the dimension is on the left. When the flag is false the
            // task goes straight to 98. A missing key fails when it is unboxed and is reported
            // through the catch.
            boolean dimObjInLeft = (boolean)params.get("dimObjInLeft");
            if (dimObjInLeft) {
                this.saveDimUsrGrp(ugrCount, dataModel, params);
            }
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "RoleAssignUsrGrpTask_3", "bos-permission-formplugin", new Object[0]);
            progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            log.warn("RoleAssignUsrGrpTask.execute error", e);
            PermFormCommonUtil.scheduleExpThrow(e);
            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作：%1$s", "RoleAssignUsrGrpTask_4", "bos-permission-formplugin", new Object[0]), e.getMessage()), null);
        }
    }

    /**
     * Collects new rows from the dimlist entries, then waits on a pooled save and moves progress
     * from 10 up to 98. Each validation failure sends an error notice and returns before anything
     * is written. Exceptions are logged and rethrown to execute.
     */
    private void saveDimUsrGrp(Long ugrCount, IDataModel dataModel, Map<String, Object> params) throws Exception {
        String systemTypeFormplugin = "bos-permission-formplugin";
        try {
            String ctrlTypeName = (String)params.get("ctrlTypeName");
            // 获取界面上维度数据信息
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("dimlist");
            int dimObjsSize = dimObjs.size();
            // When both the screen and the database are empty there is nothing to save or remove,
            // so the user is asked to choose one first. ctrlTypeName fills the %s placeholder.
            if (0 == dimObjsSize && 0L == ugrCount) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请先选择“%s”。", "RoleAssignUsrGrpTask_5", systemTypeFormplugin, new Object[]{ctrlTypeName}), null);
                return;
            }
            String desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析。", "RoleAssignUsrGrpTask_6", systemTypeFormplugin, new Object[0]);
            int progress = 10;
            feedbackProgress(progress, desc, null);
            DynamicObject role = (DynamicObject)dataModel.getValue("role_number");
            String roleId = (String)role.getPkValue();
            // 需分配许可的用户id
            Set<Long> lisenceUserIds = new HashSet<>(16);
            String pageId = (String)params.get("pageId");
            // 可能变化的维度id
            Set<String> mayChangedDimIdSet = RoleAssignUsrGrpPlugin.getMayChangedDimId(pageId);
            if (CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                this.busiAfterSave(roleId, lisenceUserIds, null, params);
                return;
            }
            // A "null" entry would break Long.valueOf on the next line, so it is removed first.
            // Any other non-numeric id still throws NumberFormatException, which reaches execute.
            mayChangedDimIdSet.remove("null");
            // The Long copy is used for matching entry ids and for the before/after snapshot
            // queries. The String set is kept for the delete statement.
            Set<Long> mayChangedDimIdSetL = mayChangedDimIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            // 用于角色-维度-用户组查重
            Set<Object> checkDuplicRoleDimUsrGrp = new HashSet<>(dimObjsSize);
            // 当前操作的维度
            String curCtrlTypeEntNum = (String)params.get("curCtrlTypeEntNum");
            String curCtrlType = (String)params.get("curCtrlType");
            String dimFieldKey = (String)params.get("dimFieldKey");
            // isSingleOrg lifts the rule that each changed dimension needs at least one user
            // group. checkOrgDim decides where the dimension's display name is read from.
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
            List<DynamicObject> saveList = new ArrayList<>(dimObjsSize);
            DynamicObject dimObj = null;
            DynamicObject usrGrp = null;
            Object dimObjId = null;
            String dimObjName = null;
            Long usrGrpId = null;
            String usrGrpName = null;
            Boolean includeSubOrg = Boolean.FALSE;
            // 遍历分录并封装角色-维度-用户组数据
            for (int i = 0; i < dimObjsSize; ++i) {
                dimObj = (DynamicObject)dimObjs.get(i);
                dimObjId = dimObj.get(dimFieldKey + "_id");
                // Unchanged entries are skipped, so their stored rows are neither deleted nor
                // inserted again.
                if (!mayChangedDimIdSetL.contains(dimObjId)) {
                    continue;
                }
                // Organisation dimensions take their name from the referenced record. Other
                // dimensions use the entry's dim_name column.
                dimObjName = checkOrgDim ? dimObj.getString(dimFieldKey + ".name") : dimObj.getString("dim_name");
                DynamicObjectCollection usrGrpCollection = dimObj.getDynamicObjectCollection("usrgrplist");
                int usrGrpColSize = usrGrpCollection.size();
                // 未设置用户组且不是单组织时提示
                if (0 == usrGrpColSize && !isSingleOrg) {
                    wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("“%s”未添加用户组。", "RoleAssignUsrGrpTask_7", systemTypeFormplugin, new Object[0]), dimObjName), null);
                    return;
                }
                for (int j = 0; j < usrGrpColSize; ++j) {
                    DynamicObject row = (DynamicObject)usrGrpCollection.get(j);
                    usrGrp = (DynamicObject)row.get("usrgrp");
                    // Grid rows with no group selected are ignored and not reported.
                    if (null == usrGrp) {
                        continue;
                    }
                    usrGrpId = usrGrp.getLong("id");
                    usrGrpName = usrGrp.getString("name");
                    includeSubOrg = row.getBoolean("includesub");
                    if (!checkDuplicRoleDimUsrGrp.add(roleId + "_" + curCtrlTypeEntNum + "_" + dimObjId + "_" + usrGrpId)) {
                        String roleName = role.getString("name");
                        wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("存在重复的角色-%1$s-用户组，角色：%2$s，%3$s：%4$s，用户组：%5$s。", "RoleAssignUsrGrpTask_8", systemTypeFormplugin, new Object[0]), ctrlTypeName, roleName, ctrlTypeName, dimObjName, usrGrpName), null);
                        return;
                    }
                    // includeSubOrg[1] excludeSubOrg[0]
                    String fisincludesuborg = !includeSubOrg ? "0" : "1";
                    DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
                    saveObj.set("dimtype", curCtrlTypeEntNum);
                    saveObj.set("dimid", dimObjId);
                    saveObj.set("includesub", fisincludesuborg);
                    saveObj.set("usrgrpid", usrGrpId);
                    saveObj.set("role", roleId);
                    saveList.add(saveObj);
                    // All members of every assigned group are gathered for licence assignment
                    // after the save. The set keeps a user only once.
                    lisenceUserIds.addAll(UserGroupService.getUsersIdByUsrGrpId(usrGrpId));
                    desc = ResManager.loadKDString("界面信息解析中。", "RoleAssignUsrGrpTask_9", "bos-permission-formplugin", new Object[0]);
                    // Parsing is mapped onto 10 to 19 percent using integer division on the entry
                    // index. For example, with 4 entries, i = 0, 1, 2, 3 gives 10, 12, 15, 17.
                    // Every group in the same entry reports the same value.
                    progress = 10 + 10 * i / dimObjsSize;
                    feedbackProgress(progress, desc, null);
                }
            }
            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储。", "RoleAssignUsrGrpTask_10", "bos-permission-formplugin", new Object[0]);
            progress = 20;
            feedbackProgress(progress, desc, null);
            // A stop request is honoured here, after parsing and before the write is submitted.
            if (this.isStop()) {
                this.stop();
            }
            // The snapshots and the write run in one callable, so the diff reflects exactly this
            // save. roleId, the id sets, saveList and params are captured, so they must stay
            // effectively final.
            Future<Object> future = PermThreadPools.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // 保存前的角色-用户组-维度数据
                    Set<String> roleIdSet = Collections.singleton(roleId);
                    List<UgRoleDim> preList = UserGroupHelper.getUsrGrpRoleList(roleIdSet, null, null, mayChangedDimIdSetL, curCtrlTypeEntNum);
                    RoleAssignUsrGrpTask.this.saveDimUsrGrp2DB(roleId, mayChangedDimIdSet, saveList, curCtrlTypeEntNum);
                    // 保存后的角色-用户组-维度数据
                    List<UgRoleDim> afterList = UserGroupHelper.getUsrGrpRoleList(roleIdSet, null, null, mayChangedDimIdSetL, curCtrlTypeEntNum);
                    // diffMap carries "del" and "add" lists of UgRoleDim, which busiAfterSave uses
                    // for affected groups and the log.
                    Map<String, Object> diffMap = UgRoleDim.logCompareMutiThread(preList, afterList);
                    RoleAssignUsrGrpTask.this.busiAfterSave(roleId, lisenceUserIds, diffMap, params);
                    return 1;
                }
            }, PermTaskType.PERM_ROLEASSIGNUSRGRPTASK);
            // Waits in 500 ms slices. Each timeout or interrupt moves progress up by one, to at
            // most 97. Only the callable's result of 1 sets progress to 98 and ends the loop. A
            // failure inside the callable comes out of get as ExecutionException, which is not
            // caught here and reaches the outer catch.
            Object o = null;
            int target = 98;
            while (progress < target) {
                try {
                    o = future.get(500L, TimeUnit.MILLISECONDS);
                    if ((Integer)o == 1) {
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    progress = this.dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = this.dataSavingProgress(progress, target);
                }
            }
        } catch (Exception e) {
            log.warn("RoleAssignUsrGrpTask.saveDimUsrGrp error", e);
            throw e;
        }
    }

    /**
     * Moves progress up only while it is below target - 1, so the final step is left to the
     * finished future. With target 98, progress 96 becomes 97, and 97 stays 97.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后。", "RoleAssignUsrGrpTask_11", "bos-permission-formplugin", new Object[0]);
        if (progress < target - 1) {
            ++progress;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * Builds the custom data the page reads: success flag, message type, message text, and
     * showTime only when it is given. The success path gives 3000.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        this.feedbackCustomdata(result);
    }

    /**
     * Runs after every successful pass, whether or not rows changed, and always ends with a
     * success notice. diffMap is null when no dimension was marked as changed.
     */
    private void busiAfterSave(String roleId, Set<Long> lisenceUserIds, Map<String, Object> diffMap, Map<String, Object> params) throws Exception {
        List<UgRoleDim> delList;
        // Empty defaults let the checks below work when there is no diff.
        Set<Long> changedUsrGrpIdSet = new HashSet<>(1);
        delList = new LinkedList<>();
        List<UgRoleDim> addList = new LinkedList<>();
        if (null != diffMap && !diffMap.isEmpty()) {
            delList = (List)diffMap.get("del");
            addList = (List)diffMap.get("add");
            Set<Long> delUsrGrpIdSet = delList.stream().map(UgRoleDim::getUsrGrpId).collect(Collectors.toSet());
            changedUsrGrpIdSet.addAll(delUsrGrpIdSet);
            Set<Long> addUsrGrpIdSet = addList.stream().map(UgRoleDim::getUsrGrpId).collect(Collectors.toSet());
            changedUsrGrpIdSet.addAll(addUsrGrpIdSet);
        }
        // Members of any group that was added or removed get their data-rule forms processed with
        // the role's new data-rule app and entity list.
        if (!CollectionUtils.isEmpty(changedUsrGrpIdSet)) {
            // 用户组变化后，处理组内成员的数据规则相关表单
            Set<Long> changedUserIdSet = UserGroupHelper.getUserListBySet(changedUsrGrpIdSet);
            LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, RequestContext.get().getLang().toString());
            List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
            PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdSet), newDRAppEntityList, false);
        }
        // Caches are cleared on every path, including when nothing changed.
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
        // 用户许可分配
        Set<String> roleIds = new HashSet<>();
        roleIds.add(roleId);
        // Licences are granted, for the apps and entities the role covers, to every member
        // gathered while parsing. The user list is empty when no dimension was processed.
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIds), appEntity);
        // 清除当前操作页面关联选中缓存
        String pageId = (String)params.get("pageId");
        boolean dimObjInLeft = (boolean)params.get("dimObjInLeft");
        // The page's record of possibly changed ids is cleared on every path, so the next save
        // starts fresh.
        RoleAssignUserPlugin.clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);
        // 基础数据日志添加
        if (PermCommonUtil.isEnablePermLog() && null != diffMap && !diffMap.isEmpty() && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
            String opbtn = ConstantsHelper.getSave();
            diffMap.put("langStr", RequestContext.get().getLang().name());
            commRoleAssignDimUsrGrp2PermLog("bar_save", opbtn, StrUtil.compress((new ObjectMapper()).writeValueAsString(diffMap)), params);
        }
        this.wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUsrGrpTask_12", "bos-permission-formplugin", new Object[0]), 3000);
    }

    /**
     * 保存授权数据到DB
     * @param roleId
     * @param mayChangedDimIdSet
     * @param saveList
     * @param curCtrlTypeEntNum
     */
    private void saveDimUsrGrp2DB(String roleId, Set<String> mayChangedDimIdSet, List<DynamicObject> saveList, String curCtrlTypeEntNum) {
        // Runs in one required transaction. It deletes all rows for this role and dimension type
        // whose dimension id is in the changed set, then inserts the rebuilt rows. A changed
        // dimension left with no groups therefore ends up with no rows. Any failure marks a
        // rollback and is rethrown as KDBizException with the original message.
        if (!CollectionUtils.isEmpty(saveList) || !CollectionUtils.isEmpty(mayChangedDimIdSet)) {
            TXHandle txHandle = TX.required();
            Throwable throwable = null;
            try {
                try {
                    if (!CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                        StringBuilder delSb = new StringBuilder();
                        delSb.append("delete from t_perm_usrgrprole where froleid = ?");
                        delSb.append(" and fdimtype = ? and fincludesub in ('0','1')");
                        // The ids go straight into the IN list as literals, so each must be
                        // numeric. Earlier, saveDimUsrGrp converts every id with Long.valueOf
                        // before this point.
                        String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
                        delSb.append(" and fdimid in (").append(mayChangedDimIdStr).append(")");
                        DB.execute(DBRoute.base, delSb.toString(), new Object[]{roleId, curCtrlTypeEntNum});
                    }
                    if (!CollectionUtils.isEmpty(saveList)) {
                        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                    }
                } catch (Exception e1) {
                    txHandle.markRollback();
                    log.warn("RoleAssignUsrGrpTask.saveDimUsrGrp2DB error", e1);
                    throw new KDBizException(new ErrorCode("0", e1.getMessage()), new Object[0]);
                }
            } catch (Throwable throwable1) {
                throwable = throwable1;
                throw throwable1;
            } finally {
                if (txHandle != null) {
                    if (throwable != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                    } else {
                        txHandle.close();
                    }
                }
            }
        }
    }

    /**
     * Builds one permission log record for the role from params and hands it to BDLogHelper. The
     * record covers role id, number and name, app and cloud, form, operator, organisation and
     * client. Any error, such as a missing oper_id or an unknown appId, is only logged with the
     * role number, so the already committed save is unaffected.
     */
    private static void commRoleAssignDimUsrGrp2PermLog(String op, String opbtn, String diffContent, Map<String, Object> params) {
        String opItemNumber = (String)params.get("roleNumber");
        try {
            String opItemId = (String)params.get("roleId");
            String opItemName = (String)params.get("roleName");
            String appId = (String)params.get("appId");
            String formNum = (String)params.get("formNum");
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            boolean dimObjInLeft = (boolean)params.get("dimObjInLeft");
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));
            // The business type depends on which side the dimension was on. An unknown type is
            // stored as an empty string.
            PermLogBusiType permLogBusiType = dimObjInLeft ? PermLogService.getPermLogBusiType("common_role_assigndimusrgrp") : PermLogService.getPermLogBusiType("common_role_assignusrgrpdim");
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.RoleAssignUsrGrpTask.commRoleAssignDimUsrGrp2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            // The ids are parsed through toString, so they may arrive as numbers or as numeric
            // strings. A missing key throws and ends in the catch.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("RoleAssignUsrGrpTask.commRoleAssignDimUsrGrp2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }
}
