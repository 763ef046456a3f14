/*
 * Saves, as a scheduled background task, the role assignments a user has edited on an assign-role
 * form page. It reads the edits from that page's cache: deleted entries that were never loaded,
 * loaded rows marked insert, update or delete, and batch-add keys. It turns them into SQL text and
 * parameter lists, then submits the save to the permission thread pool while the task thread polls
 * the Future and reports progress. The writes run in one transaction. When permission logging is
 * on, user-role rows are read before and after the save, and their difference drives the operation
 * log, licence assignment and form-display updates. All permission caches are then cleared, and
 * the result reaches the page as a feedbackCustomdata map.
 */
package kd.bos.permission.formplugin.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.UserRoleService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: 用户分配角色，后台异步任务
 **/
public class UserAssignRoleMultiTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(UserAssignRoleMultiTask.class);
    /**
     * Resource project key passed to most ResManager.loadKDString calls here; busiAfterSave passes
     * the same text as a literal.
     */
    private static String systemTypeFormplugin = "bos-permission-formplugin";
    /**
     * Passed to ConstantsHelper.getUserRoleTooMuchDesc to build the "too many roles" message for
     * the user side.
     */
    private static final String USER = "user";
    /**
     * Page-cache key holding a JSON list of entries deleted before their rows were loaded; each
     * entry is either dimType$dimId for a left-side group or role$roleId for a right-side group.
     */
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
    //已加载且有修改的数据
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
    //批量新增的数据
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
    private static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";
    /**
     * End time written on every row created by handleInsertParamListAndSave, parsed with the
     * pattern yyyy-MM-dd HH:mm:ss.
     */
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";

    /**
     * Task entry point. It reports progress 0, runs dealMainBusi, then reports 98 with a "wait for
     * the page to load" message. An early return inside dealMainBusi, such as a missing userId,
     * still reaches the 98 report after its own error feedback. Any exception is logged, passed to
     * PermFormCommonUtil.scheduleExpThrow, and then reported to the page as an errorNotice
     * carrying the exception message.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务",
                "UserAssignRoleMultiTask_0", systemTypeFormplugin);
        feedbackProgress(0, desc, null);
        try {
            dealMainBusi(params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。",
                    "UserAssignRoleMultiTask_1", systemTypeFormplugin);
            // 98 is the same ceiling that cycle2GetDataSaveProgress climbs to, so the bar does not
            // move backwards when this final message is sent.
            int progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            log.warn("UserAssignRoleMultiTask.execute error", e);
            PermFormCommonUtil.scheduleExpThrow(e);
            wrapFeedBack(false, "errorNotice",
                    String.format(ResManager.loadKDString("保存失败或终止操作：%1$s",
                            "UserAssignRoleMultiTask_2", systemTypeFormplugin), e.getMessage()), null);
        }
    }

    /**
     * Runs the steps in a fixed order: read the page, build the not-loaded-delete parameters,
     * build the loaded-edit parameters, collect the batch-add log keys, submit the save Callable,
     * then block in cycle2GetDataSaveProgress until the Callable returns. The parameter maps are
     * built on this thread, and the Callable only reads and merges them.
     */
    private void dealMainBusi(Map<String, Object> params) throws Exception {
        //(1)获取页面基本数据
        try {
            String pageId = (String) params.get("pageId");
            // The view is looked up by pageId without plugins; its page cache is the only source
            // of the edited data, so pageId must point at the open assign-role page.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            String userId = (String)params.get("userId");
            // Without a user nothing is parsed or saved; the page receives an errorNotice and the
            // method returns normally.
            if (StringUtils.isEmpty(userId)) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择用户", "UserAssignRoleMultiTask_3", systemTypeFormplugin), null);
                return;
            }
            // Fixed progress steps 5, 15 and 25 mark the parsing phases; 25 is where the polling
            // loop starts counting.
            int progress = 5;
            feedbackProgress(progress, ResManager.loadKDString("界面数据获取完毕，准备进行解析。",
                    "UserAssignRoleMultiTask_4", systemTypeFormplugin), null);
            //(2)获取被删除的数据sql
            Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(userId, view, pageId);
            progress = 15;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中。",
                    "UserAssignRoleMultiTask_5", systemTypeFormplugin), null);
            //(3)获取已加载且有修改的数据sql，操作日志需要
            Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(userId, view, pageId);

            //(4)操作日志，增加的数据
            progress = 25;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中。",
                    "UserAssignRoleMultiTask_5", systemTypeFormplugin), null);
            // These sets are filled only when permission logging is on. They widen the
            // before/after queries so that combinations added through batch add also appear in the
            // log diff.
            Set<String> dimType4log = new HashSet<>(8);
            Set<Long> dimId4log = new HashSet<>(8);
            Set<String> roleId4log = new HashSet<>(8);
            if(PermCommonUtil.isEnablePermLog()) {
                String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
                if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
                } else {
                    // Keys look like role$r1$r2 for right-side groups and T$5$6 for left-side
                    // groups. For example, "role$r1$r2" adds r1 and r2 to roleId4log (index 0 is
                    // skipped), and "T$5$6" adds type T and ids 5 and 6.
                    Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                    if (null == batchAddDataMap || batchAddDataMap.isEmpty()) {

                    } else {
                        Set<String> keySet = batchAddDataMap.keySet();
                        for (String key : keySet) {
                            // The match uses contains, not a prefix test, so any key holding
                            // "role$" anywhere takes the role branch.
                            if (key.contains("role$")) {//右侧用户组
                                String[] roleSplit = key.split("\\$");
                                // A key made only of separators splits to an empty array, because
                                // Java drops trailing empty strings; such keys are skipped.
                                if (roleSplit.length == 0) {
                                    continue;
                                }
                                for (int i = 1; i < roleSplit.length; i++) {
                                    String roleId = roleSplit[i];
                                    roleId4log.add(roleId);
                                }
                            } else {//左侧用户组
                                String[] dimSplit = key.split("\\$");
                                if (dimSplit.length == 0) {
                                    continue;
                                }
                                String dimType = dimSplit[0];
                                dimType4log.add(dimType);
                                for (int i = 1; i < dimSplit.length; i++) {
                                    // A non-numeric id throws NumberFormatException here, which
                                    // propagates up to execute and is reported as an errorNotice.
                                    Long dimId = Long.valueOf(dimSplit[i]);
                                    dimId4log.add(dimId);
                                }
                            }
                        }
                    }
                }
            }
            // The stop request is checked only here, before the save is submitted.
            if (isStop()) {
                this.stop();
            }

            //(9)保存,删除以前的，新增loadedAndModifiedDataParamList
            Future<Object> saveDataFuture = PermThreadPools.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    //(0)更新操作日志用的维度、角色，合并
                    Set<String> dimTypeForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("dimTypeForlogSet");
                    dimTypeForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
                    dimTypeForlogSet.addAll(dimType4log);

                    Set<Long> dimIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("dimIdForlogSet");
                    dimIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
                    dimIdForlogSet.addAll(dimId4log);

                    Set<String> roleIdForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("roleIdForlogSet");
                    roleIdForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("roleIdForlogSet"));
                    roleIdForlogSet.addAll(roleId4log);
                    //（1）操作日志前置数据
                    List<PermUserRole> preList = new ArrayList<>(1);
                    //（2）操作日志后置数据
                    List<PermUserRole> afterList = new ArrayList<>(1);
                    //（3）初始化插入、更新数据
                    if (PermCommonUtil.isEnablePermLog()) {//权限日志开启
                        // The param map always holds lists, so the null fallbacks never apply on
                        // the paths shown.
                        List<Object[]> insertParamList = null == loadedAndModifiedDataParamMap.get("insertParamList") ? new ArrayList<>(0) : (List<Object[]>) loadedAndModifiedDataParamMap.get("insertParamList");
                        List<Object[]> updateParamList = null == loadedAndModifiedDataParamMap.get("updateParamList") ? new ArrayList<>(0) : (List<Object[]>) loadedAndModifiedDataParamMap.get("updateParamList");
                        //(4)用户单一维度角色数不能超过上限
                        if (PermHelperConst.ONEDIM_USERROLE_MAXNUM < (insertParamList.size()+updateParamList.size())) {
                            wrapFeedBack(false, "tooMuch", ConstantsHelper.getUserRoleTooMuchDesc(USER), 10000);
                            return 1;
                        }

                        // Caps the role and dimension id sets before they become IN lists in the
                        // two getPURList queries.
                        if (roleIdForlogSet.size() > PermHelperConst.CONST_100000
                                ||dimIdForlogSet.size() > PermHelperConst.CONST_100000) {
                            wrapFeedBack(false, "tooMuch", ConstantsHelper.getUserRoleSqlTooLongDesc(), 10000);
                            return 1;
                        }
                        // The same filter is read once before and once after save2DB, so
                        // logCompareMutiThread can compare matching snapshots of this user's rows.
                        preList = OrgUserHelper.getPURList(roleIdForlogSet, null, Sets.newHashSet(Long.valueOf(userId)),
                                dimIdForlogSet, dimTypeForlogSet, false);
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId, userId);
                        afterList = OrgUserHelper.getPURList(roleIdForlogSet, null, Sets.newHashSet(Long.valueOf(userId)),
                                dimIdForlogSet, dimTypeForlogSet, false);
                    } else {
                        // With logging off, preList and afterList stay empty, and only the save
                        // itself runs before busiAfterSave.
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId, userId);
                    }

                    //(10)操作日志,增删改数据对比
                    Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    //(11)保存后续操作
                    busiAfterSave(userId, diffMap, params);
                    return 1;
                }
            }, PermTaskType.PERM_USERASSIGNROLEMULTITASK);

            //(12)循环获取执行结果，更新进度
            cycle2GetDataSaveProgress(progress, saveDataFuture, 98);
        } catch (Exception e) {
            log.warn("UserAssignRoleMultiTask.dealMainBusi error", e);
            throw e;
        }
    }

    //保存后续操作
    private void busiAfterSave(String userId, Map<String, Object> diffPURMap, Map<String, Object> params) throws Exception {
        //(1)查找用户的所有角色变更的角色单据 获取涉及到的lisence的用户
        List<Long> changedUserIdList = Lists.newArrayList(Long.valueOf(userId));
        // Licence users come only from added rows, so licences are assigned only for new
        // assignments. Role ids come from both added and deleted rows, because both change which
        // app entities are affected.
        Set<Long> lisenceUserIdSet = new HashSet<>(1);
        List<PermUserRole> delList = new LinkedList<>();
        List<PermUserRole> addList = new LinkedList<>();
        Set<String> roleIds = new HashSet<>(8);
        // With logging off the diff carries no added or deleted rows, so no role ids or licence
        // users are collected here.
        if (!CollectionUtils.isEmpty(diffPURMap)) {
            delList = (List<PermUserRole>) diffPURMap.get("del");
            addList = (List<PermUserRole>) diffPURMap.get("add");
            if (null == addList || addList.isEmpty()) {

            } else {
                for (PermUserRole permUserRole : addList) {
                    roleIds.add(permUserRole.getFroleid());
                    lisenceUserIdSet.add(permUserRole.getFuserid());
                }
            }

            if (null == delList || delList.isEmpty()) {

            } else {
                for (PermUserRole permUserRole : delList) {
                    roleIds.add(permUserRole.getFroleid());
                }
            }
        }

        // The list is built with the current user, so this check always passes.
        if (!CollectionUtils.isEmpty(changedUserIdList)) {
            List<Map<String, String>> appEntityAllList = new ArrayList<>(16);
            if (!CollectionUtils.isEmpty(roleIds)) {
                String langStr = RequestContext.get().getLang().name();
                Set<String> appEntityAllSet = new HashSet<>(16);
                // The old and new data-rule models expose app/entity pairs differently; both are
                // reduced to "appId|entityId" strings in one set, which removes duplicates across
                // roles.
                if (PermCommonUtil.hasEnableOldDataRule()) {
                    for(String roleId : roleIds){
                        List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
                        for(LogOldDataRule oldDataRule : oldDataRuleList){
                            appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
                        }
                    }
                } else {
                    LogNewDataRuleWrapper newDataRule;
                    for(String roleId : roleIds){
                        newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
                        appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                    }
                }

                if (!CollectionUtils.isEmpty(appEntityAllSet)) {
                    // Each pair becomes a one-entry map. Splitting with limit 2 keeps everything
                    // after the first "|" in the entity part; for example "a1|e1" gives {a1=e1}.
                    appEntityAllList = appEntityAllSet.stream().map(x -> {
                        String[] split = x.split("\\|", 2);
                        Map<String, String> map1 = new HashMap<>(2);
                        map1.put(split[0], split[1]);
                        return map1;
                    }).collect(Collectors.toList());
                    //(4)更新单据首次显示
                    PermCommonUtil.cancelShowForm(changedUserIdList, appEntityAllList, false);
                }
            }
        }
        // Called even when roleIds is empty, so the licence call below always runs, possibly with
        // an empty user list.
        Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        //(7)分配商业授权
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIdSet), appEntityMap);
        //(8)保存操作日志
        if(PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffPURMap)) {
            // The log is written only when the diff has at least one added or deleted row; a
            // missing list is replaced by an empty one before the call.
            if (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList)) {
                delList = null == delList ? new ArrayList<>(0) : delList;
                addList = null == addList ? new ArrayList<>(0) : addList;
                UserRoleService.roleAssignUserDim2PermLogCommon(addList, null, delList, getPermLogReq(params), true);
            }
        }
        //(9)清缓存
        PermissionServiceHelper.clearAllCache();
        wrapFeedBack(true, "successNotice",
                ResManager.loadKDString("保存成功。",
                        "UserAssignRoleMultiTask_6", "bos-permission-formplugin"), 3000);
    }

    /**
     * Builds the log request from the task params. The cloud id comes from the app metadata for
     * appId. The business type and source fall back to empty strings when the userassignrole_save
     * lookup returns null.
     */
    private PermLogReq getPermLogReq(Map<String, Object> params) {
        String opItemId = (String) params.get("userId");
        String opItemNumber = (String) params.get("userNumber");
        String opItemName =  (String) params.get("userName");
        String appId =  (String) params.get("appId");
        String formNum = (String) params.get("formNum");
        String client_ip = (String) params.get("client_ip");
        String client_type =  (String) params.get("client_type");
        //云
        String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
        PermLogReq req = new PermLogReq();
        //（7）业务类型（In_Bus_Type）userassignrole_save
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userassignrole_save");
        req.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        req.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        req.setCloudId(cloudId);
        req.setAppId(appId);
        req.setFormIdentity(formNum);
        // （5）调用的操作（能唯一定位到页面按钮、表单操作的具体操作）
        req.setOp("baritem_save");
        req.setOpbtn(ConstantsHelper.getSave());
        //（8）相关接口方法
        req.setInterfaceMethod("UserAssignRoleMultiTask.getPermLogReq");
        req.setOpItemId(opItemId);
        req.setOpItemNumber(opItemNumber);
        req.setOpItemName(opItemName);
        req.setOperTime(TimeServiceHelper.now());
        req.setClientIp(client_ip);
        req.setClientType(client_type);

        return req;
    }

    //    保存到数据库,新增，删除，更新
    private static void save2DB(Map<String, Object> notLoadedButDelDataParamMap,
                                Map<String, Object> loadedAndModifiedDataParamMap,
                                String pageId, String userId) {
        // All writes share one TX.required scope. Not-loaded deletes run first, then inserts,
        // updates and deletes of loaded rows, then batch add. Any exception marks the transaction
        // for rollback and is rethrown as a KDBizException with error code "0" and the original
        // message.
        try (TXHandle txHandle = TX.required()) {
            try {
                //新增，删除，更新
                List<Object[]> notLoadedButDelDataParamList = (List<Object[]>) notLoadedButDelDataParamMap.get("deleteParamList");
                // deleteParamList is filled only by the role-based delete, whose SQL carries the
                // role ids inline and takes one parameter row holding the user id.
                if (!notLoadedButDelDataParamList.isEmpty()) {
                    String notLoadedButDelDataSql = (String) notLoadedButDelDataParamMap.get("deleteSql");

                    DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, notLoadedButDelDataParamList);
                }
                // The fid-based delete built by getNotLoadedButDelDataParam runs as well, when one
                // was built.
                if (notLoadedButDelDataParamMap.get("deleteSqlBuilder") != null) {
                    DB.execute(DBRoute.permission, (SqlBuilder) notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
                }

                // getLoadedAndModifiedDataParam always stores lists under these keys, so the
                // isEmpty checks cannot hit null.
                List<Object[]> insertParamList = (List<Object[]>) (loadedAndModifiedDataParamMap.get("insertParamList"));
                if (!insertParamList.isEmpty()) {
                    String insertSql = (String) loadedAndModifiedDataParamMap.get("insertSql");
                    DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
                }
                List<Object[]> updateParamList = (List<Object[]>) (loadedAndModifiedDataParamMap.get("updateParamList"));
                if (!updateParamList.isEmpty()) {
                    String updateSql = (String) loadedAndModifiedDataParamMap.get("updateSql");
                    DB.executeBatch(DBRoute.permission, updateSql, updateParamList);
                }
                List<Object[]> deleteParamList = (List<Object[]>) (loadedAndModifiedDataParamMap.get("deleteParamList"));
                if (!deleteParamList.isEmpty()) {
                    String deleteSql = (String) loadedAndModifiedDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, deleteSql, deleteParamList);
                }
                //（3）批量新增数据
                IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
                saveBatchAddData(userId, view);
            } catch (Exception e) {
                // The original exception is only logged; callers see only its message.
                txHandle.markRollback();
                log.warn("UserAssignRoleMultiTask.save2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Does nothing when the cache entry or the parsed map is empty. Entries with an empty value
     * list are skipped. role$ keys go to saveRoleLeft and all other keys go to saveRoleRight.
     */
    private static void saveBatchAddData(String userId, IFormView view) {
        String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
            return;
        }
        // The JSON is parsed into a raw Map; the values are treated as lists of "$"-separated
        // strings.
        Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
        if (null == batchAddDataMap || batchAddDataMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, List<String>>> entries = batchAddDataMap.entrySet();
        String key;
        List<String> value;
        for (Map.Entry<String, List<String>> entry : entries) {
            key = entry.getKey();
            value = entry.getValue();
            if (null == value || value.isEmpty()) {
                continue;
            }
            if (key.contains("role$")) {//右侧用户组
                saveRoleLeft(userId, key, value);
            } else {//左侧用户组
                saveRoleRight(userId, key, value);
            }
        }
    }

    //左侧用户组，key=dimType$dimId$dimId
    private static void saveRoleRight(String userId, String key, List<String> value) {
        // Handles a key of the form dimType$dimId$dimId. Each value string supplies a role id at
        // split index 1. The method builds every dimId × role pair as dimType$dimId$roleId; for
        // example, key "T$5$6" with values ["x$r1","x$r2"] gives T$5$r1, T$5$r2, T$6$r1 and
        // T$6$r2. Pairs already in the database for this user are removed, and the rest are
        // inserted.
        String[] dimSplit = key.split("\\$");
        if (dimSplit.length == 0) {
            return;
        }
        //定义一个临时变量给数据库字段查询使用，(dimType,dimId,roleId)
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);
        //待保存的维度角色组合，dimType$dimId$roleId
        Set<String> dimRoleStrSet = new HashSet<>(8);
        String dimType = dimSplit[0];
        queryDBDimTypeSet.add(dimType);
        for (int i = 1; i < dimSplit.length; i++) {
            // The size check runs before each dimension is added, so a flushed batch can exceed
            // one million by up to one dimension's worth of roles.
            if (dimRoleStrSet.size() > 1000000) {//超过100W时先分批保存
                //(1)从数据库中(数据库不存在)获取已分配的数据进行过滤
                Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet,
                        queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);
                //unionWithDB取差集的前集合，则为不存在DB中的集合
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
                handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);
                // The id sets are cleared with the pending pairs so that the next batch queries
                // only its own ids; the type set is kept because a key holds a single type.
                dimRoleStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }
            Long dimId = Long.valueOf(dimSplit[i]);
            queryDBDimIdSet.add(dimId);
            for (String v : value) {
                String roleId = v.split("\\$")[1];
                queryDBRoleIdSet.add(roleId);
                dimRoleStrSet.add(dimType + "$" + dimId + "$" + roleId);
            }
        }

        //(1)从数据库中(数据库不存在)获取已分配的数据进行过滤
        Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);
        //unionWithDB取差集的前集合，则为不存在DB中的集合
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
        handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);
    }

    //右侧用户组，key=role$roleId$roleId
    private static void saveRoleLeft(String userId, String key, List<String> value) {
        // Handles a key of the form role$roleId$roleId, where each value string is dimType$dimId.
        // The pair string is value + "$" + roleId; for example, "role$r1" with ["T$5","U$6"] gives
        // T$5$r1 and U$6$r1. Index 0 ("role") is skipped by starting at 1.
        String[] roleSplit = key.split("\\$");
        if (roleSplit.length == 0) {
            return;
        }
        //定义一个临时变量给数据库字段查询使用，(dimType,dimId,roleId)
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);
        //待保存的维度角色组合，dimType$dimId$roleId
        Set<String> dimRoleStrSet = new HashSet<>(8);
        //List<String> value, String -->dimType$dimId
        for (int i = 1; i < roleSplit.length; i++) {
            // Same flush rule as in saveRoleRight. Here the type set is also kept across batches,
            // while the dimension and role id sets are cleared.
            if (dimRoleStrSet.size() > 1000000) {//超过100W时先分批保存
                //(1)从数据库中(数据库不存在)获取已分配的数据进行过滤
                Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet,
                        queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);
                //unionWithDB取差集的前集合，则为不存在DB中的集合
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
                handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);
                dimRoleStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }
            String roleId = roleSplit[i];
            queryDBRoleIdSet.add(roleId);
            for (String v : value) {
                // The pair string is built before the split, so a value without a second segment
                // still enters the set before split[1] throws.
                dimRoleStrSet.add(v + "$" + roleId);
                String[] split = v.split("\\$");
                queryDBDimTypeSet.add(split[0]);
                queryDBDimIdSet.add(Long.valueOf(split[1]));
            }
        }

        //(1)从数据库中(数据库不存在)获取已分配的数据进行过滤
        Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet,
                queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);
        //unionWithDB取差集的前集合，则为不存在DB中的集合
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
        handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);
    }

    private static void handleInsertParamListAndSave(String userId, Sets.SetView<String> dbNotExistsDimUserSet) {
        // Returns before generating ids when there is nothing to insert. Otherwise it requests
        // exactly size ids in one call and consumes one per pair in iteration order.
        int size = dbNotExistsDimUserSet.size();
        if (size == 0) {
            return;
        }
        String[] ids = DB.genStringIds("t_perm_userrole", size);
        Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
        //(2)整理需要新增的用户角色记录
        int index = 0;
        List<Object[]> insertParamList = new ArrayList<>(size);
        String fromtypedesc = "userassignrole_save";
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        // Each pair splits into type, dimension id and role id. Every row gets the same end time,
        // source value, fromtypedesc, creator, modifier and timestamp; start time and include-sub
        // columns are not set.
        for (String dimUser : dbNotExistsDimUserSet) {//dimType$orgId$roleId
            String[] split = dimUser.split("\\$");
            long dimId = Long.parseLong(split[1]);
            String roleId = split[2];
            insertParamList.add(new Object[]{ids[index++], dimId, Long.valueOf(userId), roleId,
                    '2', split[0], defalueEndTime, fromtypedesc,
                    currUserId, curTime, currUserId, curTime});
        }

        if (null == insertParamList || insertParamList.isEmpty()) {
        } else {
            // The 12 placeholders match the 12 values added per row above, in the same order.
            String batchAddInsertSql = "insert into t_perm_userrole(fid, forgid, fuserid, froleid," +
                    "fsource, fdimtype," +
                    "fendtime, ffromtypedesc, " +
                    "fcreaterfield, fcreatedatefield, " +
                    "fmodifierfield, fmodifydatefield) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?,?)";
            //（3）保存用户组数据
            DB.executeBatch(DBRoute.permission, batchAddInsertSql, insertParamList);
        }
    }


    //(1)获取已加载且有修改的数据sql，操作日志需要
    private Map<String, Object> getLoadedAndModifiedDataParam(String userId, IFormView view, String pageId) {
        //定义需要记录的操作日志维度、角色内容set集合，包含loadedAndModifiedDataParamMap的，包括新增，更新，删除等
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);

        Map<String, Object> map = new HashMap<>(8);
        //操作日志需要记录的相关的维度、角色
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);

        //(1)将分配的数据集合进行解析转换
        StringBuilder insertSql = new StringBuilder("insert into t_perm_userrole(fid, forgid, " +
                "fuserid, froleid, fisincludesuborg, fsource, fdimtype, " +
                "fstarttime, fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, " +
                "fmodifierfield, fmodifydatefield) ").append("values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // The 14 placeholders line up with the insert row built below: id, dimension, user, role,
        // include-sub, source, type, start, end, fromtypedesc, then creator and modifier with
        // their times.
        map.put("insertSql", insertSql.toString());
        //初始化一个批量插入的数据sql值
        map.put("insertParamList", new ArrayList<>(1));

        // The SET values come first and the four WHERE keys last, matching the order of the update
        // parameter arrays.
        StringBuilder updateSql = new StringBuilder("update t_perm_userrole set fisincludesuborg = ? , " +
                "fstarttime = ? , fendtime = ? , ffromtypedesc = ?," +
                " fmodifierfield = ?, fmodifydatefield = ? ")
                .append(" where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");
        map.put("updateSql", updateSql.toString());
        //初始化一个批量更新的数据sql值
        map.put("updateParamList", new ArrayList<>(1));

        StringBuilder deleteSql = new StringBuilder("delete from t_perm_userrole where " +
                "froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");
        map.put("deleteSql", deleteSql.toString());
        //初始化一个批量删除的数据sql值
        map.put("deleteParamList", new ArrayList<>(1));

        //(1)获取已加载且有修改过的数据map
        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap(view);

        // Each cached value is a JSON list of DimUserEdit; blank values are skipped.
        Collection<String> values = loadedAndModifiedDataMap.values();
        if (values.isEmpty()) {
            // 已加载且有修改的数据为空
        } else {
            //有需要的进行编辑的数据
            List<DimUserEdit> dimUserEdits = new ArrayList<>(10);
            for (String value : values) {
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
            }
            int size = dimUserEdits.size();
            // Ids are generated for every edit, but only inserts consume them. The index advances
            // only on INSERT, so it never passes size.
            String[] ids = DB.genStringIds("t_perm_userrole", size);
            int index = 0;
            List<Object[]> insertParamList = new ArrayList<>(size);
            List<Object[]> updateParamList = new ArrayList<>(size);
            List<Object[]> deleteParamList = new ArrayList<>(size);
            String fromtypedesc = "userassignrole_save";
            long currUserId = RequestContext.get().getCurrUserId();
            Date curTime = new Date();
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                Long dimId = dimUserEdit.getDimId();
                String roleId = dimUserEdit.getRoleId();
                Boolean includeSub = dimUserEdit.getIncludeSub();
                String dimType = dimUserEdit.getDimType();
                Date startTime = dimUserEdit.getStartTime();
                Date endTime = dimUserEdit.getEndTime();
                // Edits whose status is none of INSERT, UPDATE or DELETE produce no SQL, but their
                // dimension and role still enter the log sets below.
                if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                    insertParamList.add(new Object[]{ids[index++], dimId, Long.valueOf(userId), roleId, includeSub,
                            '2', dimType, startTime, endTime, fromtypedesc, currUserId, curTime, currUserId, curTime});
                } else if (DimUserEdit.DataStatus.UPDATE.equals(dataStatus)) {
                    updateParamList.add(new Object[]{includeSub, startTime, endTime, fromtypedesc, currUserId, curTime, roleId, dimId, dimType, Long.valueOf(userId)});
                } else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    deleteParamList.add(new Object[]{roleId, dimId, dimType, Long.valueOf(userId)});
                }
                // Every edit feeds the log sets, so the before/after snapshots cover updated and
                // deleted rows as well as inserted ones.
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                roleIdForlogSet.add(roleId);
            }
            map.put("insertParamList", insertParamList);
            map.put("updateParamList", updateParamList);
            map.put("deleteParamList", deleteParamList);
        }
        return map;
    }

    // 获取已加载且有修改的数据
    private Map<String, String> getLoadedAndModifiedDataMap(IFormView view) {
        // When the cache has no entry, an empty JSON map is written back and an empty map is
        // returned, so later reads find a value.
        IPageCache pageCache = view.getPageCache();
        String json = pageCache.get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            Map<String, String> map = new HashMap<>(8);
            pageCache.put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
            return map;
        } else {
            return SerializationUtils.fromJsonString(json, Map.class);
        }
    }

    /**
     * 获取未加载但被删除的数据的sql参数
     */
    private Map<String, Object> getNotLoadedButDelDataParam(String userId, IFormView view, String pageId) {
        //定义需要记录的操作日志维度、角色内容set集合，不包含loadedAndModifiedDataParamMap的
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);

        Map<String, Object> map = new HashMap<>(8);
        map.put("deleteSql", "");
        //初始化一个批量删除的数据sql值
        map.put("deleteParamList", new ArrayList<>(1));
        //操作日志需要记录的相关的维度、角色
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);
        //(1)获取已删除的维度列表
        //未加载但被删除的leftDim
        String delDimIds = view.getPageCache().get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        // "[]" is the serialized form of an empty list and is treated like a missing entry.
        if (StringUtils.isEmpty(delDimIds) || Objects.equals("[]", delDimIds)) {
            //无删除的数据
        } else {
            //删除的数据
            List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
            List<Object[]> deleteParamList = new ArrayList<>(delLeftIdsList.size());
            //需要从数据库删除的数据
            Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
            //PGCACHE_NOTLOADEDBUTDEL_LEFTIDS存储的左侧用户组id或者右侧的用户组id，类似 role$roleId
            for (String delLeftIds : delLeftIdsList) {
                String[] split = delLeftIds.split("\\$");
                if ("role".equals(split[0])) {//这是右侧用户组数据，
                    roleIdForlogSet.add(split[1]);
                } else {//这是左侧用户组数据
                    String dimType = split[0];
                    Long dimId = Long.valueOf(split[1]);
                    dimTypeForlogSet.add(dimType);
                    dimIdForlogSet.add(dimId);
                    // The type and id are joined with no separator to match
                    // CONCAT(fdimtype,forgid) in the query; for example, "T" and 5 give "T5".
                    delDimInfoStrSet.add(dimType + dimId);
                }
            }

            //(2) 找数据库中与其匹配的数据
            if (!CollectionUtils.isEmpty(delDimInfoStrSet)) {
                SqlBuilder sb = new SqlBuilder();
                sb.append("select CONCAT(fdimtype,forgid) as res, fid ");
                sb.append("from t_perm_userrole ");
                sb.append(" where fuserid = ?", Long.valueOf(userId));
                if (!CollectionUtils.isEmpty(dimTypeForlogSet)) {
                    sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
                }
                if (!CollectionUtils.isEmpty(dimIdForlogSet)) {
                    // The IN filters take all types and all ids separately, so cross pairs can
                    // come back. Deleting T$5 and U$6 also returns rows for T6 and U5, which the
                    // delDimInfoStrSet check then drops.
                    sb.appendIn(" and forgid ", dimIdForlogSet.toArray());
                }//其中dimtype加orgid=CONCAT(fdimtype,forgid),将dimtype和orgid都有的取出来再判断delDimInfoStrSet是否包含该key值
                Set<String> delUserRoleIds = DB.query(DBRoute.basedata, sb,
                        rs -> {
                            Set<String> result = new HashSet<>(10);
                            while (rs.next()) {
                                String res = rs.getString("res");
                                if (delDimInfoStrSet.contains(res)) {
                                    result.add(rs.getString("fid"));
                                }
                            }
                            return result;
                        });

                // The delete is stored rather than run, so it executes inside save2DB's
                // transaction.
                if (delUserRoleIds.isEmpty()) {
                    //不做任何操作
                } else {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("delete from t_perm_userrole ");
                    sqlBuilder.appendIn(" where fid ", delUserRoleIds.toArray());
                    map.put("deleteSqlBuilder", sqlBuilder);
                }
            }

            //（2）找角色匹配
            if (null == roleIdForlogSet || roleIdForlogSet.isEmpty()) {

            } else {
                // The ids are placed inline in the SQL text because the IN list has a variable
                // length; only the user id remains a bound parameter.
                StringBuilder roleIdStr = new StringBuilder();
                for (String roleId : roleIdForlogSet) {
                    //转义单引号，防止拼接sql被注入
                    roleIdStr.append('\'').append(roleId.replace("'", "''")).append("',");
                }
                //去除最后一个逗号
                roleIdStr.deleteCharAt(roleIdStr.length() - 1);
                map.put("deleteSql", new StringBuilder("delete from t_perm_userrole " +
                        "where fuserid = ? and froleid in (").append(roleIdStr).append(")").toString());
                deleteParamList.add(new Object[]{Long.valueOf(userId)});
                map.put("deleteParamList", deleteParamList);
            }
        }
        return map;
    }

    /**
     * @description: 循环获取数据保存线程的执行情况
     */
    private void cycle2GetDataSaveProgress(int progress, Future<Object> saveDataFuture, int target) throws ExecutionException {
        // Polls the Future every 500 ms. Each timeout or interrupt moves progress up by one
        // through dataSavingProgress, which never goes past target-1. Only a result of 1 sets
        // progress to target and ends the loop. For example, starting at 25 with target 98,
        // progress stops at 97 after 72 timeouts and the loop keeps waiting. A failure inside the
        // Callable escapes as an ExecutionException.
        Object o = null;
        while (progress < target) {
            try {
                o = saveDataFuture.get(500, TimeUnit.MILLISECONDS);
                if (1 == (int) o) {
                    progress = target;
                }
            } catch (InterruptedException e) {
                progress = dataSavingProgress(progress, target);
            } catch (TimeoutException e) {
                progress = dataSavingProgress(progress, target);
            }
        }
        // The loop can exit without a result of 1 only when the starting progress is already at or
        // above target; in that case the method blocks here until the save ends.
        if (null == o || 1 != (int) o) {//结果未获取到时再次等待保存线程结束
            try {
                saveDataFuture.get();
            } catch (InterruptedException e) {
                log.warn("UserAssignRoleMultiTask_cycle2GetDataSaveProgress saveDataFuture.get error.", e);
                wrapFeedBack(false, "errorNotice",
                        String.format(ResManager.loadKDString("保存失败或终止操作：%1$s", "UserAssignRoleMultiTask_2", systemTypeFormplugin), e.getMessage()), null);
            }
        }
    }

    /**
     * Adds one per call, but stops at target-1 so that only a finished save can reach the target
     * value.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc;
        desc = ResManager.loadKDString("数据存储进行中，请稍后。",
                "UserAssignRoleMultiTask_7", systemTypeFormplugin);
        if (progress < target - 1) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * Sends the page a map with success, msgType and msg, plus showTime only when one is given.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime){
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }

}
