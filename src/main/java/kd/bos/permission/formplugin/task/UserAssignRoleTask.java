/*
 * Runs a scheduled task that saves a user's common-role assignments from an open permission page
 * and reports progress and result messages back to that page. execute finds the page's data model
 * by pageId and hands it to checkSaveUserRoleDim. That method validates the rows, builds
 * perm_userrole_multype objects for each changed dimension and submits a background job. The job
 * replaces the stored rows, refreshes licences and caches, and writes a permission log entry.
 * Meanwhile the task thread polls the job every 500 ms and advances the progress bar until the job
 * returns 1.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.plugin.UserAssignRolePlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Extends AbstractTask, so progress and custom result data flow to the caller only through
 * feedbackProgress and feedbackCustomdata. No state is kept between runs beyond the static
 * constants.
 */
@Deprecated
public class UserAssignRoleTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(UserAssignRoleTask.class);
    /**
     * Prefix of the page-scoped cache key, built as "mayChangedDimId_" plus pageId, which
     * busiAfterSaveDimRole clears once a save finishes.
     */
    private static final String MAY_CHANGED_DIMID = "mayChangedDimId";
    public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";
    
    @Override
    public void execute(RequestContext rc, Map<String,Object> params) throws KDException {
    	// Progress 0 tells the page the task has started. The save is later reported at 20, then
    	// up to 97 while polling, and 98 when finished.
    	String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserAssignRoleTask_0", "bos-permission-formplugin");
    	feedbackProgress(0, desc, null);

    	try {
    		
			// params must carry pageId, and the page must still be present in the current session,
			// because validation reads its user field and list_org entry rows directly.
			String pageId = (String) params.get("pageId");
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
			IDataModel dataModel = view.getModel();
    		checkSaveUserRoleDim(dataModel, params);
    		
    		desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "UserAssignRoleTask_1", "bos-permission-formplugin");
    		// This 98 is reported even when checkSaveUserRoleDim returned early after a validation
    		// message, because those paths return normally instead of throwing.
    		int progress = 98;
    		feedbackProgress(progress, desc, null);
			
		} catch (Exception e) {
			log.warn("UserAssignRoleTask.execute error", e);
			// The exception first goes to PermFormCommonUtil.scheduleExpThrow. If control comes
			// back, an errorNotice carrying the exception message is sent to the page.
			PermFormCommonUtil.scheduleExpThrow(e);
			wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作：%1$s", "UserAssignRoleTask_2", "bos-permission-formplugin"), e.getMessage()), null);
		}
    }
    
    /**
     * Writes one permission-log record describing a save. params must hold appId, formNum,
     * oper_id, oper_org_id and the client_* values. oper_id and oper_org_id are parsed from their
     * toString form into long. Any exception, including a missing oper_id, is only logged, so a
     * logging failure never undoes or fails the save itself.
     */
    private void userAssignRoleSave2PermLog(String op, String opbtn, String opItemId,String opItemNumber,String opItemName, String diffContent, Map<String, Object> params) {
    	try {
    		String appId = (String) params.get("appId");
    		String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
    		String formNum = (String) params.get("formNum");
    		
    		Map<String,Object> map = new HashMap<String,Object>(20);
        	map.put("number", PermLogUtil.getPermLogFnumber());//编号
        	// When no business type is registered under "userassignrole_save", busi_from and
        	// busi_type are stored as empty strings instead of null.
        	PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userassignrole_save");
        	map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());//业务来源
        	map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());//业务类型
        	map.put("cloud_id", cloudId);//云Id
        	map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));//应用id
        	map.put("form_identity", formNum);//表单标识
        	map.put("op", op);//操作
        	map.put("opbtn", opbtn);//操作标识
        	map.put("interface_method",
        			"kd.bos.permission.formplugin.task.UserAssignRoleTask.userAssignRoleSave2PermLog");//调用接口
        	map.put("op_item_id", opItemId);//操作单据id
        	map.put("op_item_number", opItemNumber);//操作单据number
        	map.put("op_item_name", opItemName);//单据名称
        	map.put("diff_content", diffContent);//日志内容
        	map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
        	map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
        	map.put("oper_time",  TimeServiceHelper.now());
    		map.put("client_type", params.get("client_type"));
    		map.put("client_ip", params.get("client_ip"));
    		map.put("client_name", params.get("client_name"));
        	
        	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        	list.add(map);
        	
        	// The record goes in a one-element list of the PERM log type. The third constructor
        	// argument is passed as true.
        	BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
        	BDLogHelper.addBDLog(info);
    	} catch (Exception e) {
    		log.warn("UserAssignRoleTask.userAssignRoleSave2PermLog error, opItemNumber:{}", opItemNumber, e);
    	}
    }
    
    /**
     * Works out which app/entity forms are affected by the roles that were added or removed, then
     * passes them to cancelShowForm for this one user. diffPURMap is expected to hold "del" and
     * "add" lists of PermUserRole. When the map itself is empty the method returns before
     * cancelShowForm runs.
     */
    private void clearDomainCache(Long userId, Map<String, Object> diffPURMap) {
        List<Long> userIds = new ArrayList<>(10);
        userIds.add(userId);
        List<Map<String, String>> appEntityAllList = new ArrayList<>(16);

        if (CollectionUtils.isEmpty(diffPURMap)) {
            return;
        }
        List<PermUserRole> delList = (List<PermUserRole>) diffPURMap.get("del");
        List<PermUserRole> addList = (List<PermUserRole>) diffPURMap.get("add");
        Set<String> roleIds = delList.stream().map(PermUserRole::getFroleid).collect(Collectors.toSet());
        Set<String> addRoleIdSet = addList.stream().map(PermUserRole::getFroleid).collect(Collectors.toSet());
        // Removed and added role ids are merged into one set, because a role gained or lost can
        // change which forms the user may see.
        roleIds.addAll(addRoleIdSet);
        String langStr = RequestContext.get().getLang().name();

        if (!CollectionUtils.isEmpty(roleIds)) {
            Set<String> appEntityAllSet = new HashSet<>(16);

            // Data-rule entities are read from the old-style rules when that mode is enabled, and
            // from the new-style rules otherwise. Both paths yield "appId|entityId" strings in one
            // set, so duplicates collapse.
            if (PermCommonUtil.hasEnableOldDataRule()) {
                for (String roleId : roleIds) {
                    List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
                    for (LogOldDataRule oldDataRule : oldDataRuleList) {
                        appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
                    }
                }
            } else {
                for (String roleId : roleIds) {
                    LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
                    appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                }
            }

            if (!CollectionUtils.isEmpty(appEntityAllSet)) {
                appEntityAllList = appEntityAllSet.stream().map(x -> {
                    // Split with a limit of 2, so only the first '|' separates the app id from the
                    // entity id. Each result becomes a one-entry map of appId to entityId, for
                    // example "a1|e9" becomes {a1=e9}.
                    String[] split = x.split("\\|", 2);
                    Map<String, String> map = new HashMap<>(2);
                    map.put(split[0], split[1]);
                    return map;
                }).collect(Collectors.toList());
            }
        }
        // 取消显示的表单
        PermCommonUtil.cancelShowForm(userIds, appEntityAllList, false);
    }
    
    /**
     * 清除缓存
     */
    protected void reloadCache(Long userId) {
        // The first three caches are removed only for this userId. The field, data, data-rule and
        // operation-rule caches below are cleared for every user, as are the three CacheMrg types.
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        UserHasPermDimObjCache.removeCache(userId);//全部维度
        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();
        DataRuleCache.removeAllCache();
        OperationRuleObjCache.removeAllCache();
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
        CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
        CacheMrg.clearCache(CacheMrg.getType4UserHasPermItems());
    }
    
    
    /**
     * Validates the page, builds the rows to save, and runs the save in the background while
     * reporting progress. Each validation failure sends an errorNotice and returns normally
     * without saving anything. Only unexpected exceptions are logged and rethrown to execute.
     */
    private void checkSaveUserRoleDim(IDataModel dataModel, Map<String, Object> params) throws Exception {
        String systemTypeFormplugin = "bos-permission-formplugin";	
        try {            
            // 选择的用户
            DynamicObject u = (DynamicObject) dataModel.getValue("user");
            Long uId = (Long) u.getPkValue();
            String userName = u.getString("name");
            Long adminId = RequestContext.get().getCurrUserId();
            // An administrator cannot grant roles to their own account. The check compares the
            // selected user's primary key with the current request user id.
            if (adminId.equals(uId)) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("不允许给自己授权。", "UserAssignRoleTask_3", systemTypeFormplugin), null);
                return;
            }
            // 机器人用户不能授权通用角色
            List<Long> robotIds = PermCommonUtil.getRobotIds();
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("list_org");
            int dimObjsSize = dimObjs.size();
            // A robot user is rejected as soon as list_org has any row, whatever the rows contain.
            if (robotIds.contains(uId) && dimObjsSize > 0) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。", "UserAssignRoleTask_4", systemTypeFormplugin), null);
                return;
            }
            // 选择的维度
            String curCtrlTypeEntityNum = (String) params.get("curCtrlTypeEntityNum");
            String curCtrlTypeName = (String) params.get("curCtrlTypeName");
            Long urCount = OrgUserHelper.getCountByUserId(uId, curCtrlTypeEntityNum);
            // Validation fails only when the page has no dimension rows and the user also has no
            // stored rows for this control-type entity. A user with existing assignments may
            // therefore save an empty grid.
            if (0 == dimObjsSize && 0 == urCount) {
                // 没选择组织
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请先选择“%s”。", "UserAssignRoleTask_5", "bos-permission-formplugin", curCtrlTypeName), null);
                return;                
            }
    
            // 取数完成，开始解析
            String desc = ResManager.loadKDString("通用角色界面数据获取完毕，准备进行解析。", "UserAssignRoleTask_6", "bos-permission-formplugin");
            int progress = 10;
            feedbackProgress(progress, desc, null);
    
            Set<String> roleIdSet = new HashSet<>(8);
    
            // 可能变更的授权维度
            String pageId = (String) params.get("pageId");
            // The set of dimension ids the page flagged as changed is read back by pageId. With
            // none flagged, nothing is written, but licences, the page cache and the success
            // message still run with an empty role set.
            Set<String> mayChangedDimIdSet = UserAssignRolePlugin.getMayChangedDimId(1, pageId);
            if (CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                // 如果没选可变更的维度，则跳过存库步骤，直接执行后续逻辑
                busiAfterSaveDimRole(uId, roleIdSet, pageId);
                return;
            }
            // A literal "null" entry is dropped before the remaining ids are parsed with
            // Long.valueOf. If only "null" was present, the list ends up empty and the loop below
            // skips every row.
            mayChangedDimIdSet.remove("null");
            List<Long> mayChangedDimIdList = mayChangedDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());
            // Holds keys of role id + entity number + dimension id + user id, so the same role
            // picked twice on one dimension row is caught. For example, role R1 twice under org
            // 100 gives the same key and the second add returns false.
            Set<Object> checkDuplicRoleDimUser = new HashSet<>(dimObjsSize);
            
            DynamicObject dimObj = null;
            String roleId = null;
            String roleName = null;
            // starttime and endtime live outside the loop and are set only when validity periods
            // are enabled. When they are disabled, every saved row gets null for both.
            Date starttime = null;
            Date endtime = null;
            Object dimObjId = null;
            String dimObjName = "";
            Boolean includeSubOrg = Boolean.FALSE;
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
           
            String curCtrlType = (String) params.get("curCtrlType");
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            boolean checkOrgDim=IsoDimHelper.checkOrgDim(curCtrlType);
            String dimObjFieldKey="";
            // params must contain isOrgDimType as a Boolean. Unboxing fails if it is missing. The
            // value picks whether the dimension id and name come from org_number_id or dim_num_id.
            boolean isOrgDimType = (boolean) params.get("isOrgDimType");
            if (isOrgDimType) {
                dimObjFieldKey="org_number";
            } else {
                dimObjFieldKey="dim_num";
            }
            List<DynamicObject> saveList = new ArrayList<DynamicObject>(dimObjsSize);
            // 解析数据对象
            for (int i = 0; i < dimObjsSize; ++i) {
                // The current row index is set before each row is read. dimObj itself is read from
                // the collection by index.
                dataModel.setEntryCurrentRowIndex("list_org", i);
                dimObj = (DynamicObject) dimObjs.get(i);
                dimObjId = dimObj.getLong(dimObjFieldKey + "_id");     
                // Rows whose dimension id was not flagged as changed are skipped entirely. Their
                // stored assignments are also left alone, because the delete in saveDimRole2DB is
                // limited to the flagged ids.
                if (mayChangedDimIdList.contains(dimObjId)) {
                    dimObjName = checkOrgDim ? dimObj.getString(dimObjFieldKey + ".name") : dimObj.getString("dim_name");
                    DynamicObjectCollection roleCollection = dimObj.getDynamicObjectCollection("list_role");
                    int roleColSize = roleCollection.size();
                    // An empty role list is an error except for single-org control types. The
                    // message reports the row as i + 1, so the first row reads as row 1.
                    if (0 == roleColSize && !isSingleOrg) {
                        String info=String.format(ResManager.loadKDString("第%1$s行的“%2$s”未选择通用角色。","UserAssignRoleTask_7", "bos-permission-formplugin"), String.valueOf(i + 1), dimObjName);
                        wrapFeedBack(false, "errorNotice", info, null);
                        return;
                    }
                    for (int j = 0; j < roleColSize; ++j) {
                        DynamicObject role_ = (DynamicObject) roleCollection.get(j);
                        // Blank grid lines and lines without a role_number reference are skipped
                        // silently instead of rejected.
                        if (null == role_) {
                            continue ;
                        }
                        DynamicObject role = role_.getDynamicObject("role_number");
                        if (null == role) {
                            continue ;
                        }
                        roleId = role.getString("id");
                        roleName = role.getString("name");
                        // 开始时间、结束时间校验，启用有效期时才校验
                        if (enableValidateTime) {
                            starttime = (Date) role_.get("starttime");
                            endtime = (Date) role_.get("endtime");
                            // The period is rejected only when both dates are set and the start is
                            // after the end. A single open-ended date is accepted.
                            if (starttime != null && endtime != null && starttime.after(endtime)) {
                                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("权限分配有效期配置不正确。", "UserAssignRoleTask_8", systemTypeFormplugin), null);
                                return;
                            }
                        }
                        if (!checkDuplicRoleDimUser.add(roleId + curCtrlTypeEntityNum + dimObjId + uId)) {
                            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("存在重复的用户-%1$s-角色，用户：%2$s，%3$s：%4$s，角色：%5$s。", "UserAssignRoleTask_9", systemTypeFormplugin), curCtrlTypeName, userName, curCtrlTypeName, dimObjName, roleName), null);
                            return;
                        }
                        // 组织维度(是否同时授权给子[组织])
                        includeSubOrg = role_.getBoolean("includesub");
                        // A null includesub counts as false. The flag is stored as the string "1"
                        // or "0".
                        String fisincludesuborg = (null != includeSubOrg && includeSubOrg) ? "1" : "0";
                        DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
                        saveObj.set("itemclasstypefield", curCtrlTypeEntityNum);
                        saveObj.set("itemclass", dimObjId);
                        saveObj.set("includesuborg", fisincludesuborg);
                        saveObj.set("user", uId);
                        saveObj.set("role", roleId);
                        // Source is fixed to "2" for rows created through this task.
                        saveObj.set("source", "2");
                        saveObj.set("starttime", starttime);
                        saveObj.set("endtime", endtime);
                        saveList.add(saveObj);
                        roleIdSet.add(roleId);
                        
                        // 解析中的进度
                        desc = ResManager.loadKDString("通用角色界面信息解析中。", "UserAssignRoleTask_10", "bos-permission-formplugin");
                        // The step uses integer division. With 4 rows, 10 / 4 is 2, so row index 3
                        // reports 16. With more than 10 rows the step is 0 and progress stays at
                        // 10.
                        progress = 10 + ((10 / dimObjsSize) * i);
                        feedbackProgress(progress, desc, null);
                    }
                }
            }
            // 解析中的进度
            desc = ResManager.loadKDString("通用角色界面信息解析完毕，进行数据存储。", "UserAssignRoleTask_11", "bos-permission-formplugin");
            progress = 20;
            feedbackProgress(progress, desc, null);           
            // 在保存之前，先检查一下终止标识
            if (this.isStop()) {
                this.stop();
            }

            // 存库操作异步操作
            Future<Object> future = PermThreadPools.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    List<Long> userIdList = new ArrayList<Long>();
                    userIdList.add(uId);
                    // The before snapshot must be read before saveDimRole2DB runs, and the after
                    // snapshot right after it. Their difference is what drives clearDomainCache
                    // and the permission log.
                    List<PermUserRole> preList = OrgUserHelper.getByDimAndOther(null, null, userIdList, mayChangedDimIdList, curCtrlTypeEntityNum);// 变更前数据
                    saveDimRole2DB(uId, mayChangedDimIdSet, saveList, params);
                    List<PermUserRole> afterList = OrgUserHelper.getByDimAndOther(null, null, userIdList, mayChangedDimIdList, curCtrlTypeEntityNum);// 变更后数据
                    // Licence groups and the page's changed-dimension cache are refreshed before
                    // the diff and cache clearing. The success message is also sent here, from the
                    // background thread.
                    busiAfterSaveDimRole(uId, roleIdSet, pageId);
                    // <del,add>
                    Map<String, Object> diffPURMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    // All CacheMrg caches are cleared first. Forms are then hidden only for the
                    // entities touched by the roles in the diff.
                    CacheMrg.clearAllCache();
                    clearDomainCache(uId, diffPURMap);
                    if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffPURMap)) {
                        Map<String, Object> logMap = new HashMap<>(2);

                        logMap.put("langStr", RequestContext.get().getLang().name());
                        logMap.put("diffPURMap",
                                CollectionUtils.isEmpty(diffPURMap) ? new HashMap<>(1) : diffPURMap);
                        String userName = u.getString("name");
                        String userNumber = u.getString("number");
                        String opbtn = ConstantsHelper.getSave();
                        // The log content is the JSON of langStr and diffPURMap, compressed by
                        // StrUtil.compress. The user's id, number and name identify the logged
                        // item.
                        userAssignRoleSave2PermLog("baritem_save", opbtn, String.valueOf(uId), userNumber, userName, StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)), params);
                    }
                    // The value 1 is the only result the polling loop treats as finished.
                    return 1;
                }
            },PermTaskType.PERM_USERASSIGNROLETASK);
            Object o = null;
            int target = 98;
            // 获取异步操作结果，定时轮询，成功或进度到达98跳出循环，
            while (progress < target) {
                try {
                    o = future.get(500, TimeUnit.MILLISECONDS);
                    if (1 == (Integer) o) {
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    // 获取异步执行结果异常时，提醒用户：数据存储进行中，请稍后。
                    // 并且进度+1;
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    // Each 500 ms timeout adds one to progress. Starting from 20, progress reaches
                    // 97 after 77 timeouts and then holds there until the job finishes.
                    progress = dataSavingProgress(progress, target);
                }
            } 
        } catch (Exception e) {
            log.warn("UserAssignRoleTask.saveDimUser error", e);
            throw e;
        }
    }
    /**
     * Increments progress only while it is below target - 1. With a target of 98 it never passes
     * 97, so only a finished job can move the bar to 98.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc;
        desc = ResManager.loadKDString("数据存储进行中，请稍后。", "UserAssignRoleTask_12", "bos-permission-formplugin");
        if (progress < (target - 1)) {
            ++progress;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }
    /**
     * IO操作，存库
     */
    private void saveDimRole2DB(Long uId, Set<String> mayChangedDimIdSet, List<DynamicObject> saveList, Map<String, Object> params) {
        // Returns only when there are neither rows to insert nor flagged dimension ids. With ids
        // but no rows, the delete still runs, so the user loses every role on those dimensions.
        if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedDimIdSet)) {
            return;
        }
        // The flagged ids are joined into a comma list for the IN clause. The caller already
        // parsed each one as a Long, and a "null" entry was removed from this same set before it
        // reached here.
        String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
        try(TXHandle txHandle = TX.required()){
            try {
                String curCtrlTypeEntityNum = (String)params.get("curCtrlTypeEntityNum");
                StringBuilder delSb = new StringBuilder();
                // The delete is limited to this user, this dimension type, includesuborg values
                // '0' or '1', a non-blank role id, and the flagged org ids. It clears the old
                // assignments before the new rows are saved in the same transaction.
                delSb.append("delete from t_perm_userrole where froleid > ' ' ");
                delSb.append(" and fdimtype = ? and fisincludesuborg in ('0','1')");
                delSb.append(" and fuserid = ?");
                delSb.append(" and forgid in (").append(mayChangedDimIdStr).append(")");
                DB.execute(DBRoute.base, delSb.toString(), new Object[]{curCtrlTypeEntityNum, uId});
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // Marking rollback undoes the delete when the save fails. The error is rethrown as
                // KDBizException, which reaches the poller as an ExecutionException.
                txHandle.markRollback();
                log.warn("UserAssignRoleTask.saveDimRole2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }
    private void busiAfterSaveDimRole(Long uId, Set<String> roleIdSet, String pageId) {
        // Looks up the apps and entities reachable through the saved roles, so licence groups can
        // be added for the user. On the no-change path roleIdSet is empty.
        Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIdSet);
        // 该角色下有新应用，因此需要更新用户许可组别
        LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(uId, appEntityMap);
        // 需要清空可变维度缓存 mayChangedDimId_pageId
        String type = CacheMrg.getType4UserRoleDim();
        String key = MAY_CHANGED_DIMID + "_" + pageId;
        CacheMrg.clearCache(type, key);
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。","UserAssignRoleTask_13",  "bos-permission-formplugin"), 3000);
    }
    
    /**
     * Sends a result map to the page. showTime is added only when non-null; the success message
     * uses 3000, and error notices leave it out.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result;
        result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg); 
        if (null != showTime) {
        	result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }
    
}
