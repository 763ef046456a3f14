/*
 * Runs as a scheduled background task that saves one user's directly assigned permissions, as
 * edited on a page, and reports progress and results back to that page. execute calls
 * dealMainBusi, which reads the page cache through AssignPermCacheUtil, compares original and
 * current snapshots per dimension checkbox, and fills parameter lists for function permissions,
 * field permissions, field permission schemes, and either data permissions or data rules. One save
 * method per kind then writes those lists, each inside its own TX.required scope. When logging is
 * enabled, before/after snapshots are turned into permission log records. App/entity pairs
 * collected along the way drive a cache refresh at the end.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DimNewDrWrapperHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermMessage;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFps;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.DimNewDrPrPerm;
import kd.bos.permission.model.perm.DimNewDrWrapper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Relies on AbstractTask for feedbackProgress, isStop, stop and feedbackCustomdata and keeps no
 * instance state. Every value lives in locals of dealMainBusi and is passed down to the prepare
 * and save methods as mutable collections that those methods fill.
 */
public class UserDirectAssignPermMultiTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(UserDirectAssignPermMultiTask.class);

    /**
     * Reports progress 0 before any work and 98 after dealMainBusi returns normally. The success
     * notice is already sent from inside dealMainBusi, so the 98 step only follows it. Any
     * exception is logged here, passed to PermFormCommonUtil.scheduleExpThrow and then reported to
     * the page as an errorNotice that includes the exception message. This includes failures while
     * dealMainBusi reads its parameters outside its own try.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserDirectAssignPermMultiTask_0", "bos-permission-formplugin");
        feedbackProgress(0, desc, null);

        try {
            // 处理业务逻辑
            dealMainBusi(params);

            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "UserDirectAssignPermMultiTask_1", "bos-permission-formplugin");
            // 进度更新
            int progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            log.warn("UserDirectAssignPermMultiTask.execute error", e);
            // 异常抛出
            PermFormCommonUtil.scheduleExpThrow(e);
            // 异常通知异步线程
            wrapFeedBack(false, "errorNotice", String.format(
                    ResManager.loadKDString("保存失败或终止操作：%1$s", "UserDirectAssignPermMultiTask_2", "bos-permission-formplugin"),
                    e.getMessage()), null, null);
        }
    }

    /**
     * 处理主要业务 <br>
     * 1.解析参数 <br>
     * 2.比对原有权限与当前权限，准备变更内容 <br>
     * 3.保存变更内容、记录日志、刷新缓存 <br>
     * 4.提示保存成功或失败 <br>
     */
    @SuppressWarnings("unchecked")
    private void dealMainBusi(Map<String, Object> params) throws Exception {
        // 1.参数解析
        long creator = RequestContext.get().getCurrUserId();
        // The page id, user id, name and number arrive as strings in params. These reads and the
        // view lookup below sit outside the inner try. So a missing key or a non-numeric userId
        // fails before the failure operation log can be written, and only execute handles it.
        String pageId = (String) params.get("pageId");
        String userIdStr = (String) params.get("userId");
        Long userId = Long.valueOf(userIdStr);
        String userName = (String) params.get("userName");
        String userNumber = (String) params.get("userNumber");

        // 获取页面对象缓存、数据模型
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        IPageCache pageCache = view.getPageCache();
        IDataModel model = view.getModel();
        try {
            // 2.1基本数据校验
            String desc = ResManager.loadKDString("启动业务操作基本校验。", "UserDirectAssignPermMultiTask_3", "bos-permission-formplugin");
            int progress = 2;
            feedbackProgress(progress, desc, null);

            // All change sets and snapshot maps below are read through this helper from the same
            // page cache. They therefore describe the state the page held when the task started,
            // not anything the page does while the task runs.
            AssignPermCacheUtil assignPermCacheUtil = new AssignPermCacheUtil(pageCache);

            // Chooses between the older data permission tables and the data rule tables. Exactly
            // one of the two branches runs, both in the per-checkbox loop and in the save phase,
            // for the whole task. The value must be present as a boolean, because a missing key
            // fails on unboxing.
            boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
            // Read once so that the same decision governs every before/after snapshot pair below.
            // When it is false, the save methods run without the extra snapshot queries and
            // permLogMapList stays empty.
            boolean enablePermLog = PermCommonUtil.isEnablePermLog();

            // 维度分配的权限数据(当期)
            Map<String, Map<String, String>> dimAssignInfo =
                    (Map<String, Map<String, String>>) SerializationUtils
                            .fromJsonString(pageCache.get("pgcache_user_assign_dim_info"), Map.class);
            // 有数据变化的复选框的集合
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            // 新增的复选框的集合
            Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
            // 删除的复选框的集合
            Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();
            // 变更字段权限的复选框集合
            Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
            // 删除字段权限的复选框集合
            Set<String> removeFieldPermDimSet = assignPermCacheUtil.getRemoveFieldPermDimSet();
            // 变更数据权限的复选框集合
            Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
            // 删除数据权限的复选框集合
            Set<String> removeDataPermDimSet = assignPermCacheUtil.getRemoveDataPermDimSet();
            // 变更数据规则的复选框集合
            Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
            // 删除数据规则的复选框集合
            Set<String> removeDataRuleDimSet = assignPermCacheUtil.getRemoveDataRuleDimSet();
            // 字段权限类型：变更的复选框的集合
            Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
            // 字段权限类型：删除权限的复选框的集合
            Set<String> removeFpsDimSet = assignPermCacheUtil.getRemoveFpsDimSet();

            // Keyed by tree name (tree_funcperm, tree_fieldperm, tree_dataperm, tree_datarule),
            // then by sourceKey in the form dimType|dimId. Each value is a JSON string whose shape
            // depends on the tree, and the matching prepare method parses it.
            Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
            // 维度分配的权限数据(原始)-功能权限
            Map<String, String> oriFuncPerm = assignPermOriInfoMap.get("tree_funcperm");
            // 维度分配的权限数据(原始)-字段权限
            Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
            // 维度分配的权限数据(原始)-数据权限
            Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
            // 维度分配的权限数据(原始)-数据规则
            Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");

            // The current snapshots share the originals' keys, so each prepare method can look up
            // both sides of one checkbox with the same sourceKey and diff them.
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            // 维度分配的权限数据(当期)
            Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
            Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
            Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
            Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

            // 1.准备 功能权限 变更数据
            List<Object[]> addDimList = new ArrayList<>(100);// 新增功能权限
            // Each list holds JDBC batch parameter rows whose element order must match the
            // placeholders of the statement that consumes it in saveFuncPerm2DB. Detail deletions
            // are kept as a set of fentryid values instead of rows, because they are deleted in
            // one IN statement rather than a batch.
            List<Object[]> delDimList = new ArrayList<>(100);// 删除功能权限
            List<Object[]> updateIncludeSubDim = new ArrayList<>(100);// 修改包含子次功能权限
            List<Object[]> addDimPermDetailList = new ArrayList<>(100);// 新增功能权限分录
            Set<String> delDimPermDetailEntryIdSet = new HashSet<>(100);// 删除功能权限分录

            // 2.准备 字段权限 变更数据
            List<Object[]> addFieldPermList = new ArrayList<>(100);// 新增字段权限
            // Rows for saveFieldPerm and saveFps. Header inserts and user-link inserts for field
            // permissions are only queued for checkboxes that had no field permission id yet.
            List<Object[]> delFieldPermList = new ArrayList<>(100);// 删除字段权限
            List<Object[]> addUserFieldPermList = new ArrayList<>(100);// 新增字段用户关联
            List<Object[]> updateIncludeSubDimFieldPerm = new ArrayList<>(100);// 修改包含子次的字段权限
            List<Object[]> addFieldPermDetailList = new ArrayList<>(100);// 新增字段权限分录
            List<Object[]> delFieldPermDetailList = new ArrayList<>(100);// 删除字段权限分录
            List<Object[]> delUserFpsList = new ArrayList<>(100);// 删除用户字段权限类型
            List<Object[]> updateIncludeSubDimFps = new ArrayList<>(100);// 修改包含子次的字段权限类型
            List<Object[]> delUserFpsDetailList = new ArrayList<>(100);// 删除用户的某些字段权限类型
            List<Object[]> addUserFpsDetailList = new ArrayList<>(100);// 新增用户的某些字段权限类型

            // 3.准备 数据权限 变更数据
            List<Object[]> addDataPermList = new ArrayList<>(100);// 数据权限-新增
            // Rows for saveDataPerm. They are filled only when hasEnableOldDataRule is true, and
            // otherwise stay empty.
            List<Object[]> delDataPermList = new ArrayList<>(100);// 数据权限-删除
            List<Object[]> addUserDataPermList = new ArrayList<>(100);// 用户的数据权限表-新增
            List<Object[]> updateIncludeSubDimDataPerm = new ArrayList<>(100);// 修改包含子次的数据权限
            List<Object[]> addDataPermDetailList = new ArrayList<>(100);// 数据权限分录-新增的
            List<Object[]> delDataPermDetailList = new ArrayList<>(100);// 数据权限分录-删除的

            // 4.准备 数据规则 变更数据
            List<Object[]> delUserDataRuleList = new ArrayList<>(100);// 数据规则-删除
            // Rows for saveDataRule, filled only when hasEnableOldDataRule is false. Mapping-type
            // rules go to t_perm_userdatarule and base-data-type rules go to
            // t_perm_userdatarule_prop.
            List<Object[]> updateIncludeSubDimDataRule = new ArrayList<>(100);// 数据规则-包含子次变更
            List<Object[]> addUserDataRuleDetailList = new ArrayList<>(100);// 数据规则-数据映射型-分录-新增的
            List<Object[]> delUserDataRuleDetailList = new ArrayList<>(100);// 数据规则-数据映射型-分录-删除的
            List<Object[]> addUserBdDataRuleDetailList = new ArrayList<>(100);// 数据规则-基础资料型-分录-新增的
            List<Object[]> delUserBdDataRuleDetailList = new ArrayList<>(100);// 数据规则-基础资料型-分录-删除的

            // 保存-1-功能权限
            Map<String, Map<String, String>> updateDimInfo = new HashMap<>(16);
            // updateDimInfo is sent back with the success notice so the page can store the ids
            // this save created, per tree and per sourceKey. A single space as a value marks a
            // permission that was removed as a whole.
            Map<String, String> newPermIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_funcperm", newPermIdMap);
            // 保存-2-字段权限
            Map<String, String> newFieldPermIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_fieldperm", newFieldPermIdMap);
            // 保存-3-数据权限
            Map<String, String> newDataPermIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_dataperm", newDataPermIdMap);
            // 保存-4-数据规则
            Map<String, String> newDataRuleIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_datarule", newDataRuleIdMap);

            // Maps appId to the entity numbers of newly added function permission details. It is
            // later passed, as lists, with the user id to
            // LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj.
            Map<String, Set<String>> appEntityTempMap = new HashMap<>(50);
            // 受影响的实体，用于刷新缓存，结构：appId|entityNum
            Set<String> influenceEntity = new HashSet<>(100);

            // 先处理取消选中的复选框：功能权限、字段权限、数据权限、数据规则的删除
            Set<String> dimIdStrSet = new HashSet<>(dimDataChangeSet.size());
            // Fully unticked checkboxes are queued first, and their dim ids also join dimIdStrSet
            // so the before/after log snapshots cover dimensions that disappear. Only the third
            // part, the userPermId, is needed. saveFuncPerm2DB deletes the header and every detail
            // row carrying that fid.
            for (String dimInfo : removeDimSet) {
                // 数据结构：dimType|dimId|userPermId
                String[] arr = dimInfo.split("\\|");
                dimIdStrSet.add(arr[1]);
                delDimList.add(new Object[]{arr[2]});
            }
            // Each entry is already a user field permission id. saveFieldPerm uses it to delete
            // the detail rows, the user links and the header in that order.
            for (String userFieldPermId : removeFieldPermDimSet) {
                // 参数：id
                delFieldPermList.add(new Object[]{userFieldPermId});
            }
            // One builder is reused for the ad hoc queries below and is cleared with setLength(0)
            // before each new statement.
            StringBuilder sql = new StringBuilder();
            if (!CollectionUtils.isEmpty(removeFpsDimSet)) {
                // Scheme removal is keyed only by user, dimension id and dimension type, so every
                // scheme under that dimension is dropped. The row order user, dimId, type matches
                // the first DELETE in saveFps.
                for (String dimKey : removeFpsDimSet) {
                    // 数据结构：dimType|dimId
                    String[] arr = dimKey.split("\\|");
                    String type = arr[0];
                    Long dimId = Long.valueOf(arr[1]);
                    delUserFpsList.add(new Object[]{userId, dimId, type});
                }
            }
            sql.setLength(0);
            if (!CollectionUtils.isEmpty(removeDataPermDimSet)) {
                StringBuilder userDataPermParam = new StringBuilder();
                Set<String> dataPermInfluenceEntity;
                // The affected app/entity pairs are read from t_perm_datapermentry now, before
                // saving. saveDataPerm deletes these entry rows, and the pairs are still needed
                // afterwards for the cache refresh.
                for (String userDataPermId : removeDataPermDimSet) {
                    // 参数：id
                    delDataPermList.add(new Object[]{userDataPermId});

                    userDataPermParam.append("'").append(userDataPermId).append("',");
                }
                // The ids are inlined as quoted literals. For ids 11 and 12 the builder holds
                // '11','12', and cutting the last character leaves '11','12'. The isEmpty guard
                // ensures at least one id was appended, so the cut character is always that
                // trailing comma.
                userDataPermParam.deleteCharAt(userDataPermParam.length() - 1);// 去除末尾的','

                sql.append("select distinct fbizappid, fentitytypeid from t_perm_datapermentry"
                        + " where fid in (").append(userDataPermParam).append(") ");
                // The handler turns each row into an appId|entityNum key, the same format
                // influenceEntity uses throughout.
                dataPermInfluenceEntity = DB.query(DBRoute.permission, sql.toString(), rs -> {
                    Set<String> result = new HashSet<>(50);
                    while (rs.next()) {
                        String appId = rs.getString("fbizappid");
                        String entityNum = rs.getString("fentitytypeid");
                        result.add(appId + "|" + entityNum);
                    }
                    return result;
                });
                influenceEntity.addAll(dataPermInfluenceEntity);
            }
            sql.setLength(0);
            if (!CollectionUtils.isEmpty(removeDataRuleDimSet)) {
                StringBuilder userDataRuleParam = new StringBuilder();
                // Same pre-delete capture for data rules, but the dimension ids are joined
                // unquoted, so dims 5 and 7 give the IN list 5,7. saveDataRule clears both rule
                // tables for each removed dimension, so both are queried for affected entities.
                for (String dimKey : removeDataRuleDimSet) {
                    // 数据结构：dimType|dimId
                    String[] arr = dimKey.split("\\|");
                    String type = arr[0];
                    Long dimId = Long.valueOf(arr[1]);
                    // 参数：用户id、维度id、维度
                    delUserDataRuleList.add(new Object[]{userId, dimId, type});

                    userDataRuleParam.append(dimId).append(",");
                }
                userDataRuleParam.deleteCharAt(userDataRuleParam.length() - 1);// 去除末尾的','

                // 影响的业务实体缓存
                Set<String> dataRuleInfluenceEntity;
                // Also filtered by this user, so rule rows that other users hold under the same
                // dimension ids do not add entities to the refresh.
                sql.append(
                                "SELECT DISTINCT fappid, fentitynum FROM t_perm_userdatarule WHERE fuserid = ").append(userId)
                        .append(" AND fdimid IN (").append(userDataRuleParam).append(") ");
                dataRuleInfluenceEntity = DB.query(DBRoute.permission, sql.toString(), rs -> {
                    Set<String> result = new HashSet<>(50);
                    while (rs.next()) {
                        String appId = rs.getString("fappid");
                        String entityNum = rs.getString("fentitynum");
                        result.add(appId + "|" + entityNum);
                    }
                    return result;
                });
                influenceEntity.addAll(dataRuleInfluenceEntity);
                sql.setLength(0);
                // 查询基础资料型数据规则影响的实体
                sql.append(
                                "SELECT DISTINCT fappid, fentitynum FROM t_perm_userdatarule_prop WHERE fuserid = ").append(userId)
                        .append(" AND fdimid IN (").append(userDataRuleParam).append(") ");

                // Base-data-type rules are stored in their own table, so its app/entity pairs are
                // collected separately and merged into influenceEntity.
                Set<String> dataRulePropInfluenceEntity;
                dataRulePropInfluenceEntity = DB.query(DBRoute.permission, sql.toString(), rs -> {
                    Set<String> result = new HashSet<>(50);
                    while (rs.next()) {
                        String appId = rs.getString("fappid");
                        String entityNum = rs.getString("fentitynum");
                        result.add(appId + "|" + entityNum);
                    }
                    return result;
                });
                influenceEntity.addAll(dataRulePropInfluenceEntity);
            }
            // Cursors into the pre-generated id arrays below. Each cursor advances only when an id
            // is actually taken, so ids are handed out in the iteration order of dimDataChangeSet.
            int permIndex = 0, fieldPermIndex = 0, userFieldPermIndex = 0, dataPermIndex = 0, userDataPermIndex = 0;
            // 准备批量插入的主键的ID，用于关联
            String[] userPermNewIds = new String[0];// 用户功能权限关联关系
            // Ids are generated in bulk up front. userPermNewIds is sized by addDimSet, so every
            // checkbox in dimDataChangeSet whose cached userPermId is empty must also be in
            // addDimSet. The field and data permission arrays are sized by their change sets, and
            // ids are drawn only for members of those sets.
            if (!CollectionUtils.isEmpty(addDimSet)) {
                userPermNewIds = DB.genStringIds("t_perm_userperm", addDimSet.size());
            }
            String[] fieldPermNewIds = new String[0];// 字段权限
            String[] userFieldPermNewIds = new String[0];// 用户字段权限关联关系
            if (!CollectionUtils.isEmpty(changeFieldPermDimSet)) {
                // The header and its user link each get their own id from separate arrays. Within
                // one checkbox both are drawn together, so the two cursors stay equal.
                fieldPermNewIds = DB.genStringIds("t_perm_fieldperm", changeFieldPermDimSet.size());
                userFieldPermNewIds = DB.genStringIds("t_perm_userfieldperm", changeFieldPermDimSet.size());
            }
            String[] dataPermNewIds = new String[0];// 数据权限
            String[] userDataPermNewIds = new String[0];// 用户数据权限关联关系
            if (!CollectionUtils.isEmpty(changeDataPermDimSet)) {
                dataPermNewIds = DB.genStringIds("t_perm_dataperm", changeDataPermDimSet.size());
                userDataPermNewIds = DB.genStringIds("t_perm_userdataperm", changeDataPermDimSet.size());
            }

            // Maps both the control type number and its business object id to {number, entity,
            // ctrlTypeId, name}, so a dimType from the page resolves whichever form it uses. The
            // same map is passed to the log helpers, which therefore see both forms as well.
            Map<String, String[]> dimTypeInfos = new HashMap<>(16);
            List<PermCtrlType> permCtrlTypeList = IsoDimHelper
                    .getPermCtrlTypeList(new PermCtrlTypeReq());
            for (PermCtrlType ctrlType : permCtrlTypeList) {
                String ctrlTypeId = ctrlType.getId();
                String entityNum = ctrlType.getBizobjectid();
                String number = ctrlType.getNumber();
                String name = ctrlType.getName();
                String[] dataArr = {number, entityNum, ctrlTypeId, name};
                dimTypeInfos.put(entityNum, dataArr);
                dimTypeInfos.put(number, dataArr);
            }

            // 处理剩余复选框的数据变更
            for (String sourceKey : dimDataChangeSet) {
                // sourceKey ->dimType|dimId
                String[] dimInfo = sourceKey.split("\\|", -1);
                // sourceKey is dimType|dimId. Keys whose id part is empty or the text null are
                // skipped before Long.valueOf, so they neither consume ids nor join the log
                // snapshot.
                String dimType = dimInfo[0];
                String dimIdStr = dimInfo[1];
                if (StringUtils.isEmpty(dimIdStr) || "null".equals(dimIdStr.trim())) {
                    continue;
                }
                // Recorded before any parsing can fail, so the pre-save and post-save log queries
                // cover every changed dimension.
                dimIdStrSet.add(dimIdStr);
                Long dimId = Long.valueOf(dimIdStr);
                String dimNum, dimEntity;
                if (dimTypeInfos.containsKey(dimType)) {
                    String[] suitableDimType = dimTypeInfos.get(dimType);
                    dimNum = suitableDimType[0];
                    dimEntity = suitableDimType[1];
                } else {
                    String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
                    dimNum = suitableDimType[0];
                    dimEntity = suitableDimType[1];
                    // Types outside the control type list are resolved by
                    // PermCommonUtil.getSuitableDimType and cached under both their number and
                    // their entity, so later checkboxes of the same type skip the call. Only
                    // indices 0 and 1 are read here.
                    dimTypeInfos.put(dimNum, suitableDimType);
                    dimTypeInfos.put(dimEntity, suitableDimType);
                }

                // dimAssignInfo is keyed by dimType, then by dimId, and its comma-separated value
                // is read from index 1 on. For parts 1 to 5 of 1, 0, 901, 902, 903, the dimension
                // includes subordinates, that flag did not change, and function, field and data
                // permissions 901, 902 and 903 already exist. An empty id part means that
                // permission does not exist yet.
                Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimType);
                // 下标1起依次为：包含子次,包含子次是否变化,功能权限id,字段权限id,数据权限id
                String[] dimPermInfoArr = curDimTypeAssignInfo.get(dimIdStr).split(",");
                String includeSub = dimPermInfoArr[1];
                // Only the literal 1 counts as changed. Any other text in that part leaves every
                // include-subordinates update below unqueued.
                boolean changeIncludeSub = "1".equals(dimPermInfoArr[2]);
                String userPermId = dimPermInfoArr[3]; // 1.复选框的功能权限ID
                String userFieldPermId = dimPermInfoArr[4]; // 2.复选框的字段权限ID
                String userDataPermId = dimPermInfoArr[5]; // 3.复选框的数据权限ID
                // 1-功能权限
                String tempUserPermId = "";
                if (StringUtils.isEmpty(userPermId)) {
                    tempUserPermId = userPermNewIds[permIndex++];
                }
                prepareFucPermData(userId, userPermId, tempUserPermId, sourceKey, dimId, dimNum, dimEntity,
                        includeSub, changeIncludeSub, oriFuncPerm, curFuncPerm, newPermIdMap, updateIncludeSubDim,
                        addDimList, addDimPermDetailList, delDimPermDetailEntryIdSet, appEntityTempMap);

                // 2-字段权限
                // a.包含子次变化，修改字段权限的包含子次
                // b.字段权限变化：若无原有字段权限，需要新建；再处理明细差异
                if (changeIncludeSub) {
                    // Include-subordinates changes are queued for field permissions, schemes and
                    // data permissions or rules for every changed checkbox, whether or not their
                    // details changed. The row order includeSub, id, user, dimId, dimNum matches
                    // the UPDATE in saveFieldPerm.
                    updateIncludeSubDimFieldPerm.add(
                            new Object[]{includeSub, userFieldPermId, userId, dimId, dimNum});// 参数：包含子次、用户字段权限id、用户、维度id、维度
                }
                // When no field permission exists yet, a header row is queued that reuses its id
                // as fnumber. A user link row is also queued, and the new id is recorded for the
                // page before prepareFieldPermData diffs details against it.
                if (changeFieldPermDimSet.contains(sourceKey)) {
                    String tempUserFieldPermId = "";
                    if (StringUtils.isEmpty(userFieldPermId)) {
                        tempUserFieldPermId = fieldPermNewIds[fieldPermIndex++];
                        newFieldPermIdMap.put(sourceKey, tempUserFieldPermId);
                        addFieldPermList.add(new Object[]{tempUserFieldPermId, tempUserFieldPermId});

                        // The link row order is id, user, dimension id, dimension type, includeSub
                        // and header id, matching the INSERT into t_perm_userfieldperm. It stores
                        // the same includeSub the header was created with.
                        String id = userFieldPermNewIds[userFieldPermIndex++];
                        addUserFieldPermList.add(new Object[]{id, userId, dimId, dimNum,
                                includeSub, tempUserFieldPermId});
                    }
                    prepareFieldPermData(userFieldPermId, tempUserFieldPermId, sourceKey, oriFieldPerm, curFieldPerm,
                            delFieldPermList, addFieldPermDetailList, delFieldPermDetailList, newFieldPermIdMap);
                }

                // 2-字段权限类型
                if (changeIncludeSub) {
                    // Scheme and data rule tables are keyed by dimEntity, while the permission
                    // link tables use dimNum. Both values come from the same dimTypeInfos entry.
                    updateIncludeSubDimFps.add(new Object[]{includeSub, userId, dimId, dimEntity});
                }
                if (changeFpsDimSet.contains(sourceKey)) {
                    // 找出存在差异的字段权限类型明细
                    prepareFpsData(userId, sourceKey, dimId, dimEntity, includeSub, creator, oriFieldPerm, curFieldPerm,
                            addUserFpsDetailList, delUserFpsDetailList);
                }

                // 3-数据权限
                // A部分：变更t_perm_userdataperm的“包含子次”字段
                // B部分：变更t_perm_dataperm及相关表数据
                if (hasEnableOldDataRule) {
                    // A new data permission header and link are created only when
                    // prepareDataPermData reports at least one non-empty rule. When none is found,
                    // the drawn data permission id is skipped, and nothing is recorded for the
                    // page.
                    String tempUserDataPermId;
                    boolean needAddUserPerm;
                    if (changeIncludeSub) {
                        updateIncludeSubDimDataPerm
                                .add(new Object[]{includeSub, userDataPermId, userId, dimId, dimNum});// 参数：包含子次、用户数据权限id、用户、维度id、维度
                    }
                    if (changeDataPermDimSet.contains(sourceKey)) {
                        // 若无原有数据权限，使用新的数据权限id
                        tempUserDataPermId = "";
                        if (StringUtils.isEmpty(userDataPermId)) {
                            tempUserDataPermId = dataPermNewIds[dataPermIndex++];
                        }
                        needAddUserPerm = prepareDataPermData(userDataPermId, tempUserDataPermId, sourceKey, oriDataPerm,
                                curDataPerm, delDataPermList, addDataPermDetailList, delDataPermDetailList,
                                influenceEntity, newDataPermIdMap);
                        if (needAddUserPerm) {
                            newDataPermIdMap.put(sourceKey, tempUserDataPermId);
                            // The header row stores C and 1 in fstatus and fenable and reuses its
                            // id as fnumber, matching the INSERT into t_perm_dataperm.
                            addDataPermList.add(new Object[]{tempUserDataPermId, tempUserDataPermId, "C", "1"});

                            String id = userDataPermNewIds[userDataPermIndex++];
                            addUserDataPermList.add(new Object[]{id, userId, dimId, dimNum,
                                    includeSub, tempUserDataPermId});
                        }
                    }
                } else {
                    // 4-数据规则
                    // 4.1修改数据规则中“包含子次”的值
                    if (changeIncludeSub) {
                        // 参数：包含子次、用户、维度id、维度
                        updateIncludeSubDimDataRule.add(new Object[]{includeSub, userId, dimId, dimEntity});
                    }
                    // 4.2处理数据规则:
                    // 比较原始记录与当期记录的“实体+操作+数据规则”串：新的有旧的没有则新增，旧的有新的没有则删除
                    if (changeDataRuleDimSet.contains(sourceKey)) {
                        // Only checkboxes in changeDataRuleDimSet are diffed. The
                        // include-subordinates update just above still reaches both rule tables
                        // for the dimension even when no rule changed.
                        prepareDataRuleData(userId, sourceKey, dimId, dimEntity, includeSub, creator,
                                oriDataRule, curDataRule,
                                addUserDataRuleDetailList, delUserDataRuleDetailList, addUserBdDataRuleDetailList,
                                delUserBdDataRuleDetailList, influenceEntity);
                    }
                }
            }

            // Progress 25 marks the end of the preparation phase. Up to here only reads and id
            // generation have happened.
            desc = ResManager.loadKDString("【功能权限】数据解析完毕，准备进行数据存储。", "UserDirectAssignPermMultiTask_4", "bos-permission-formplugin");
            progress = 25;
            feedbackProgress(progress, desc, null);
            // The only stop check sits here, after parsing and before any save method runs. Once
            // saving has started, the task runs to the end or fails.
            if (this.isStop()) {
                this.stop();
            }
            // 保存权限到日志中所需的参数map，先集中存放，统一处理
            List<Map<String, Object>> permLogMapList = new ArrayList<>(10);
            // The pre-save snapshot must be read before saveFuncPerm2DB and the post-save one
            // after it, because the log diff compares two database states rather than the queued
            // rows. dimIdStrSet limits both reads to the dimensions touched here.
            if (enablePermLog) {
                // 1.功能权限
                // 功能权限变更之前数据
                List<LogDimFunc> preFuncPermList = PermDirectLogHelper.getFuncPermListMulti(userId,
                        dimIdStrSet, dimTypeInfos);
                // 功能权限保存数据库
                saveFuncPerm2DB(delDimList, addDimList, updateIncludeSubDim, addDimPermDetailList,
                        delDimPermDetailEntryIdSet);
                // 功能权限变更之后数据
                List<LogDimFunc> afterFuncPermList = PermDirectLogHelper.getFuncPermListMulti(userId,
                        dimIdStrSet, dimTypeInfos);
                Map<String, Object> diffDimFuncMap = LogDimFunc
                        .logCompareMutiThread(preFuncPermList, afterFuncPermList);
                // The diff is split by PermMessage.splitDiffMap, and each part is wrapped in its
                // own map under a kind key. permLogMapList therefore holds one diff per entry, and
                // signPermLog writes at most one record per entry.
                List<Map<String, Object>> diffDimFuncMapList = PermMessage.splitDiffMap(diffDimFuncMap);
                for (Map<String, Object> mm : diffDimFuncMapList) {
                    Map<String, Object> permLogMap = new HashMap<>(3);
                    permLogMap.put("diffDimFuncMap", mm);
                    permLogMapList.add(permLogMap);
                }
            } else {
                saveFuncPerm2DB(delDimList, addDimList, updateIncludeSubDim, addDimPermDetailList,
                        delDimPermDetailEntryIdSet);
            }
            // Runs after function permissions are written, so the count includes this save. It
            // only sends a showMess warning and never stops the task.
            notifyTooMuchAssignPerm(view);

            // Sets are copied into lists because the license service takes Map<String,
            // List<String>>. Nothing is sent when no function permission detail was added.
            if (!appEntityTempMap.isEmpty()) {
                Map<String, List<String>> appEntityMap = new HashMap<>(appEntityTempMap.size());
                for (Map.Entry<String, Set<String>> entry : appEntityTempMap.entrySet()) {
                    appEntityMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userId, appEntityMap);
            }

            desc = ResManager.loadKDString("【功能权限】处理完毕，开始处理【字段权限】。", "UserDirectAssignPermMultiTask_5", "bos-permission-formplugin");
            progress = 33;
            feedbackProgress(progress, desc, null);
            // Same snapshot, save, snapshot pattern as for function permissions, using field
            // permission snapshots limited to dimIdStrSet and the diffDimFieldMap key.
            if (enablePermLog) {
                // 2.字段权限
                // 字段权限变更前数据
                List<LogDimField> preFieldPermList = PermDirectLogHelper.getFieldPermListMulti(userId,
                        dimIdStrSet, dimTypeInfos);
                // 字段权限保存数据库
                saveFieldPerm(delFieldPermList, addFieldPermList, updateIncludeSubDimFieldPerm, addUserFieldPermList,
                        addFieldPermDetailList, delFieldPermDetailList);
                // 字段权限变更后数据
                List<LogDimField> afterFieldPermList = PermDirectLogHelper.getFieldPermListMulti(userId,
                        dimIdStrSet, dimTypeInfos);
                Map<String, Object> diffDimFieldMap = LogDimField.logCompareMutiThread(preFieldPermList,
                        afterFieldPermList);
                List<Map<String, Object>> diffDimFieldMapList = PermMessage.splitDiffMap(diffDimFieldMap);
                for (Map<String, Object> mm : diffDimFieldMapList) {
                    Map<String, Object> permLogMap = new HashMap<>(3);
                    permLogMap.put("diffDimFieldMap", mm);
                    permLogMapList.add(permLogMap);
                }
            } else {
                saveFieldPerm(delFieldPermList, addFieldPermList, updateIncludeSubDimFieldPerm, addUserFieldPermList,
                        addFieldPermDetailList, delFieldPermDetailList);
            }

            // Scheme diffs compare the user's whole scheme set from UserHelper.getFpsSetMap rather
            // than only the touched dimensions, and they use LogDimFps.logCompare.
            if (enablePermLog) {
                // 字段权限类型-变更前查询结果
                Set<Long> userIdSet = Sets.newHashSet(userId);
                Map<Long, Set<UserFieldPermScheme>> preFpsSetMap = UserHelper
                        .getFpsSetMap(userIdSet);
                Set<UserFieldPermScheme> preUserFieldPermSchemesSet = preFpsSetMap.get(userId);
                saveFps(delUserFpsList, updateIncludeSubDimFps, addUserFpsDetailList, delUserFpsDetailList);
                Map<Long, Set<UserFieldPermScheme>> afterFpsSetMap = UserHelper
                        .getFpsSetMap(userIdSet);
                Set<UserFieldPermScheme> afterUserFieldPermSchemesSet = afterFpsSetMap.get(userId);
                Map<String, Object> diffDimFpsMap = LogDimFps.logCompare(preUserFieldPermSchemesSet,
                        afterUserFieldPermSchemesSet);
                List<Map<String, Object>> diffDimFpsMapList = PermMessage.splitDiffMap(diffDimFpsMap);
                for (Map<String, Object> mm : diffDimFpsMapList) {
                    Map<String, Object> permLogMap = new HashMap<>(3);
                    permLogMap.put("diffDimFpsMap", mm);
                    permLogMapList.add(permLogMap);
                }
            } else {
                saveFps(delUserFpsList, updateIncludeSubDimFps, addUserFpsDetailList, delUserFpsDetailList);
            }

            desc = ResManager.loadKDString("【字段权限】处理完毕，开始处理【数据规则】。", "UserDirectAssignPermMultiTask_6", "bos-permission-formplugin");
            progress = 60;
            feedbackProgress(progress, desc, null);
            // 3.数据权限
            if (hasEnableOldDataRule) {
                // Only the storage model chosen by hasEnableOldDataRule is saved. The other
                // model's lists were never filled during preparation.
                saveDataPerm(delDataPermList, addDataPermList, updateIncludeSubDimDataPerm, addUserDataPermList,
                        addDataPermDetailList, delDataPermDetailList);
            } else {
                // 4.数据规则
                Map<Long, Map<String, Object>> allDrDetailMap = DrHelper.getAllDrDetailMap();
                // Data rule snapshots are built per user from the full rule detail map. The user
                // id goes in as a string set, and the wrapper maps are keyed by that string, so
                // uIdStr is used for both lookups.
                Map<String, Object> paraMap = new HashMap<>(8);
                String uIdStr = String.valueOf(userId);
                paraMap.put("userIdSet", Sets.newHashSet(uIdStr));
                paraMap.put("allDrDetailMap", allDrDetailMap);
                if (enablePermLog) {
                    // 根据前后的数据规则map，比对数据规则变化
                    Map<String, DimNewDrWrapper> preDimNewDrWrapperMap = DimNewDrWrapperHelper
                            .getUserIdDimNewDrWrapperMapByUser(paraMap);
                    saveDataRule(delUserDataRuleList, updateIncludeSubDimDataRule, addUserDataRuleDetailList,
                            delUserDataRuleDetailList, addUserBdDataRuleDetailList, delUserBdDataRuleDetailList);
                    Map<String, DimNewDrWrapper> afterDimNewDrWrapperMap = DimNewDrWrapperHelper
                            .getUserIdDimNewDrWrapperMapByUser(paraMap);
                    // The data rule diff is added as a single log entry without splitting, unlike
                    // the other kinds.
                    Map<String, Object> diffDrAndPrMap = DimNewDrWrapperHelper
                            .compare(preDimNewDrWrapperMap.get(uIdStr), afterDimNewDrWrapperMap.get(uIdStr));
                    Map<String, Object> permLogMap = new HashMap<>(3);
                    permLogMap.put("diffDrAndPrMap", diffDrAndPrMap);
                    permLogMapList.add(permLogMap);
                } else {
                    saveDataRule(delUserDataRuleList, updateIncludeSubDimDataRule, addUserDataRuleDetailList,
                            delUserDataRuleDetailList, addUserBdDataRuleDetailList, delUserBdDataRuleDetailList);
                }
            }
            desc = ResManager.loadKDString("【数据规则】处理完毕，开始执行后续业务逻辑。", "UserDirectAssignPermMultiTask_7", "bos-permission-formplugin");
            progress = 80;
            feedbackProgress(progress, desc, null);

            // Permission log records are written only after all saves. signPermLog catches its own
            // errors, so a logging failure cannot fail or undo the save.
            signPermLog(enablePermLog, permLogMapList, "baritem_save", userId, userNumber, userName, view);
            // 权限缓存刷新
            List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceEntity.size());
            // Each appId|entityNum key becomes a one-entry map from appId to entity number, so
            // app1|ent1 becomes {app1=ent1}. That list is passed to cancelShowForm together with
            // this single user.
            for (String info : influenceEntity) {
                // influenceEntity 影响的实体缓存，用于缓存刷新，结构：appId|entityNum
                String[] infoArr = info.split("\\|");
                Map<String, String> infoMap = new HashMap<>(1);
                infoMap.put(infoArr[0], infoArr[1]);
                influenceBizEntityInfo.add(infoMap);
            }
            // Called last so the refresh sees every save. The success notice that follows carries
            // a show time of 3000 and the new id map for the page.
            PermCommonUtil.cancelShowForm(Collections.singletonList(userId), influenceBizEntityInfo, false);
            // 刷新当前页面，并提示保存成功
            wrapFeedBack(true, "successNotice",
                    ResManager.loadKDString("保存成功。", "UserDirectAssignPermMultiTask_8",
                            "bos-permission-formplugin"), 3000, updateDimInfo);
        } catch (Exception e) {
            // On failure in the main phase, an operation log is written through
            // PermCommonUtil.addLog using the page's form name and app, with userName filling the
            // description. The error then goes to scheduleExpThrow, is reported as an errorNotice
            // and is rethrown, so execute handles it again.
            log.warn("UserDirectAssignPermMultiTask.dealMainBusi error", e);
            // 日志记录
            String formNum = model.getDataEntityType().getName();
            String curLogAppId = AppHelper.getCurAppId(formNum, view.getFormShowParameter().getAppId());
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("直接授权", "UserDirectAssignPermMultiTask_9", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对用户：%1$s，直接授权，操作失败。", "UserDirectAssignPermMultiTask_15", "bos-permission-formplugin");
            String[] oPDescparam = {userName};
            String defaultOpDescription = String.format(
                    ResManager.loadKDString("对用户：%1$s，直接授权，操作失败。", "UserDirectAssignPermMultiTask_15", "bos-permission-formplugin"),
                    userName);
            PermCommonUtil.addLog(null, null, formNum, userNumber, "0",
                    "save", opNameLangEnumBridge, opDescLangEnumBridge, oPDescparam, defaultOpDescription, null, null, curLogAppId);
            // 异常抛出
            PermFormCommonUtil.scheduleExpThrow(e);
            // 异常通知异步线程
            wrapFeedBack(false, "errorNotice",
                    String.format(ResManager.loadKDString("保存失败：%s", "UserDirectAssignPermMultiTask_12", "bos-permission-formplugin"),
                            e.getMessage()),
                    null, null);
            throw e;
        }
    }

    /**
     * 处理功能权限：新增、删除差异内容 <br>
     * 1.原有权限集合和界面权限集合求差集<br>
     * 2.找到需要删除的权限分录，放到delDimPermDetailEntryIdSet集合中 <br>
     * 3.新增的权限分录放到addDimPermDetailList集合中 <br>
     */
    private void prepareFucPermData(Long userId, String userPermId, String tempUserPermId, String sourceKey, Long dimId,
                                    String dimNum, String dimEntity,
                                    String includeSub, boolean changeIncludeSub, Map<String, String> oriFuncPerm,
                                    Map<String, String> curFuncPerm, Map<String, String> newPermIdMap,
                                    List<Object[]> updateIncludeSubDim, List<Object[]> addDimList,
                                    List<Object[]> addDimPermDetailList,
                                    Set<String> delDimPermDetailEntryIdSet,
                                    Map<String, Set<String>> appEntityTempMap) {
        // All rows and updates queued in one call share this source tag, operator and timestamp,
        // and the same Date object is placed in every row.
        String fromtypedesc = "userdirect_save";
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();

        // 1-1.判断有无原功能权限，若无则将新id作为原数据
        boolean exists;
        // A new checkbox takes the pre-drawn id. The id is recorded in newPermIdMap for the page,
        // a header row is queued, and every current detail counts as an addition because there is
        // nothing to compare against.
        if (StringUtils.isEmpty(userPermId)) {
            userPermId = tempUserPermId;
            newPermIdMap.put(sourceKey, userPermId);
            // 添加用户功能权限关联记录
            Object[] userPermParam = {userPermId, userId, dimNum, dimId, includeSub};
            addDimList.add(userPermParam);
            // 处理新增的权限详细数据-遍历现有数据，将所有做为新增的参数
            List<String> curDetail = SerializationUtils
                    .fromJsonStringToList(curFuncPerm.get(sourceKey), String.class);
            String[] arr;
            for (String userPermDetailInfo : curDetail) {
                // 以4个空格分隔，下标5：appId，6：entityNumber，9：permItemId
                arr = userPermDetailInfo.split("    ");
                String appId = arr[5];
                String entityNumber = arr[6];
                if (arr.length < 10) {
                    log.debug("arr[]:" + Arrays.toString(arr));
                    continue;
                }
                String permItemId = arr[9];
                // The empty second element is the fentryid slot, which saveFuncPerm2DB fills with
                // a generated id. Index 0 stays the header id used as fid.
                Object[] userPermDetailParam = {
                        // 引用主表id
                        userPermId, "", userId, dimEntity, dimId, includeSub, appId, entityNumber, permItemId,
                        fromtypedesc,
                        currUserId, curTime, currUserId, curTime};
                addDimPermDetailList.add(userPermDetailParam);
                // Every added detail also records its app and entity for the license step in
                // dealMainBusi.
                appEntityTempMap.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNumber);
            }
        } else {
            // For an existing header, the include-subordinates change is a single row that
            // saveFuncPerm2DB uses twice. Elements 0 and 4 update the header, and all five update
            // every detail row of that header, including modifier, time and source tag.
            if (changeIncludeSub) {
                // 1-2有原功能权限，则更新包含子次值以及修改人、修改时间
                updateIncludeSubDim.add(new Object[]{includeSub, currUserId, curTime, fromtypedesc, userPermId});
            }

            // 1-3找出存在差异的权限明细
            String sourceStr = oriFuncPerm.get(sourceKey);
            // Without an original snapshot the method returns before diffing, so neither deletions
            // nor additions, nor the header existence check, happen for this checkbox.
            if (StringUtils.isEmpty(sourceStr)) {
                return;
            }
            List<String> oriDetail = SerializationUtils
                    .fromJsonStringToList(sourceStr, String.class);
            List<String> curDetail = SerializationUtils
                    .fromJsonStringToList(curFuncPerm.get(sourceKey), String.class);
            // The differences compare whole detail strings, so a detail whose string changed in
            // any part counts as one deletion plus one addition.
            Set<String> delPerms = Sets.difference(new HashSet<>(oriDetail), new HashSet<>(curDetail));
            Set<String> addPerms = Sets.difference(new HashSet<>(curDetail), new HashSet<>(oriDetail));
            int delSize = delPerms.size();
            if (delSize > 0) {
                // Deletes need each detail's fentryid, which the snapshot strings do not carry. So
                // the app, entity and item of each removed detail, and their concatenation, are
                // collected for a database lookup.
                Set<String> appIdSet = new HashSet<>(delSize);
                Set<String> entNumSet = new HashSet<>(delSize);
                Set<String> permItemIdSet = new HashSet<>(delSize);
                // 在原有权限里面删除的权限
                Set<String> delDimPermDetailStrSet = new HashSet<>(delSize);
                String[] arr;
                String appId, entityNum, permItemId;
                for (String delPerm : delPerms) {
                    arr = delPerm.split("    ");
                    appId = arr[5];
                    entityNum = arr[6];
                    if (arr.length < 10) {
                        log.debug("arr[]:" + Arrays.toString(arr));
                        continue;
                    }
                    permItemId = arr[9];
                    appIdSet.add(appId);
                    entNumSet.add(entityNum);
                    permItemIdSet.add(permItemId);
                    delDimPermDetailStrSet.add(appId + entityNum + permItemId);
                }
                if (!CollectionUtils.isEmpty(delDimPermDetailStrSet)) {
                    // The lookup goes by user, dimension id and dimension type rather than by the
                    // cached userPermId, so detail rows under any header for that dimension are
                    // found.
                    SqlBuilder sb0 = new SqlBuilder();
                    sb0.append("select fid ");
                    sb0.append("from t_perm_userperm ");
                    sb0.append(" where fuserid = ? ", userId);
                    sb0.append(" and forgid = ? ", dimId);
                    sb0.append(" and fdimtype = ? ", dimNum);

                    Set<String> userPermIds = new HashSet<>(8);
                    DB.query(DBRoute.basedata, sb0, new ResultSetHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws SQLException {
                            while (rs.next()) {
                                String userPermId = rs.getString("fid");
                                userPermIds.add(userPermId);
                            }
                            return null;
                        }
                    });

                    // The three IN filters accept any combination of the collected values, so a
                    // row is kept only when its concatenated app+entity+item is one of the removed
                    // keys. With (A,E1,P1) and (B,E2,P2) removed, a row (A,E2,P2) passes the
                    // filters, but AE2P2 is not in the set, so it stays.
                    SqlBuilder sb = new SqlBuilder();
                    sb.append("select CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as res, fentryid ");
                    sb.append("from t_perm_userpermdetail");
                    sb.appendIn(" where fid ", userPermIds.toArray());
                    if (!CollectionUtils.isEmpty(appIdSet)) {
                        sb.appendIn(" and fbizappid", appIdSet.toArray());
                    }
                    if (!CollectionUtils.isEmpty(entNumSet)) {
                        sb.appendIn(" and fentitytypeid ", entNumSet.toArray());
                    }
                    if (!CollectionUtils.isEmpty(permItemIdSet)) {
                        sb.appendIn(" and fpermitemid ", permItemIdSet.toArray());
                    }
                    DB.query(DBRoute.basedata, sb, new ResultSetHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws SQLException {
                            while (rs.next()) {
                                String res = rs.getString("res");
                                if (delDimPermDetailStrSet.contains(res)) {
                                    delDimPermDetailEntryIdSet.add(rs.getString("fentryid"));
                                }
                            }
                            return null;
                        }
                    });
                }
            }

            // 处理新增的权限详细数据
            if (null == addPerms || addPerms.isEmpty()) {
                // 没有需要新增的，直接返回
                return;
            }
            // Additions follow the same part layout and skip rule as the new-checkbox path and are
            // attached to the existing header id.
            String[] arr;
            String appId, entityNum, permItemId;
            for (String addPerm : addPerms) {
                arr = addPerm.split("    ");
                appId = arr[5];
                entityNum = arr[6];
                if (arr.length < 10) {
                    log.debug("arr[]:" + Arrays.toString(arr));
                    continue;
                }
                permItemId = arr[9];
                // currUserId ,curTime ,currUserId ,curTime | 创建人、创建时间，修改人、修改时间
                Object[] userPermDetailParam = {
                        // 引用主表id
                        userPermId, "", userId, dimEntity, dimId, includeSub, appId, entityNum, permItemId,
                        fromtypedesc,
                        currUserId, curTime, currUserId, curTime};
                addDimPermDetailList.add(userPermDetailParam);
                appEntityTempMap.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
            }

            // 查询是否存在需要新增的userPermId
            exists = QueryServiceHelper.exists("perm_userperm", new QFilter[]{new QFilter("id", "=", userPermId)});
            if (!exists) {
                newPermIdMap.put(sourceKey, userPermId);
                // 添加用户功能权限关联记录
                Object[] userPermParam = {userPermId, userId, dimNum, dimId, includeSub};
                addDimList.add(userPermParam);
            }
        }
    }

    /**
     * 处理字段权限 <br>
     * 1.若无原有字段权限，将当期字段权限明细全部作为新增 <br>
     * 2.若有原有字段权限，比对原有与当期明细，得出删除和新增的明细 <br>
     */
    @SuppressWarnings("unchecked")
    private void prepareFieldPermData(String userFieldPermId, String tempUserFieldPermId, String sourceKey,
                                      Map<String, String> oriFieldPerm, Map<String, String> curFieldPerm,
                                      List<Object[]> delFieldPermList,
                                      List<Object[]> addFieldPermDetailList, List<Object[]> delFieldPermDetailList,
                                      Map<String, String> newFieldPermIdMap) {
        // 若无历史内容，直接保存新内容；若无新内容，无需处理
        if (StringUtils.isEmpty(userFieldPermId)) {
            // For a new field permission, only the current snapshot is read. A missing or empty
            // snapshot queues no details, but the header and link queued by the caller are still
            // inserted.
            String detailStr = curFieldPerm.get(sourceKey);
            if (StringUtils.isEmpty(detailStr)) {
                return;
            }

            Map<String, Map<String, Map<String, String>>> entityFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
                    .fromJsonString(detailStr, Map.class);
            if (null == entityFieldPerm || entityFieldPerm.isEmpty()) {
                return;
            }
            String entityNum;
            for (Map.Entry<String, Map<String, Map<String, String>>> entry : entityFieldPerm.entrySet()) {
                // An empty node key ends the method and drops any remaining nodes of this
                // checkbox, whereas empty node values are skipped one at a time.
                String nodeId = entry.getKey();// 格式：entity#实体编码@应用id
                // 1).先校验nodeId的有效性
                if (StringUtils.isEmpty(nodeId)) {
                    return;
                }
                // 2).根据#|@将nodeId数据进行截取
                int start = nodeId.indexOf('#');
                int end = nodeId.indexOf('@');
                entityNum = nodeId.substring(start + 1, end);
                String appId = nodeId.substring(end + 1);
                Map<String, Map<String, String>> value = entry.getValue();
                if (null == value || value.isEmpty()) {
                    continue;
                }
                for (Map.Entry<String, Map<String, String>> nodeFieldPerm : value.entrySet()) {
                    // Only the pgcache_fieldpermdetail section holds field rules, and other
                    // sections of the node are ignored here.
                    if (!Objects.equals("pgcache_fieldpermdetail", nodeFieldPerm.getKey())) {
                        continue;
                    }
                    Map<String, String> fpTypeFieldPerm = nodeFieldPerm.getValue();
                    if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
                        continue;
                    }
                    for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
                        if (StringUtils.isEmpty(fpTypeFP.getValue())) {
                            continue;
                        }
                        // 值格式：字段名|控制模式|其余内容
                        String[] arr = fpTypeFP.getValue().split("\\|", 3);
                        // Split with limit 3, so anything after the second bar stays in the third
                        // part. For amount|1|rest, the field is amount and the control mode is 1,
                        // while a value with fewer than three parts is ignored.
                        if (null == arr || !Objects.equals(3, arr.length)) {
                            continue;
                        }
                        // Index 0 is the fentryid slot that saveFieldPerm overwrites, and the
                        // trailing 0 is fseq.
                        addFieldPermDetailList.add(new Object[]{"fentryid", tempUserFieldPermId, appId, entityNum,
                                arr[0], arr[1], 0});
                    }
                }
            }
        } else {
            // 原数据不为空，找出差异
            String oriDataStr = oriFieldPerm.get(sourceKey);
            if (StringUtils.isEmpty(oriDataStr)) {
                return;
            }
            Set<String> oriSet, curSet;
            // 按照组装的“appId|实体|字段名|控制模式”串匹配
            oriSet = getFieldPermDetailSet(sourceKey, oriFieldPerm);
            curSet = getFieldPermDetailSet(sourceKey, curFieldPerm);

            // 当期字段权限为空时，删除整个字段权限
            if (CollectionUtils.isEmpty(curSet)) {
                // 将原有权限数据全部删除
                delFieldPermList.add(new Object[]{userFieldPermId});
                // 字段权限为空
                newFieldPermIdMap.put(sourceKey, " ");
                // 判断后，直接返回
                return;
            }

            // 对比两个set
            Set<String> delSet = Sets.difference(new HashSet<>(oriSet), new HashSet<>(curSet));
            Set<String> addSet = Sets.difference(new HashSet<>(curSet), new HashSet<>(oriSet));

            // 处理delSet
            String[] delArr;
            // Deletes match on app, entity and field only. Changing app1|ent1|amount|1 to
            // app1|ent1|amount|2 deletes the old row and inserts a new one, and saveFieldPerm runs
            // detail deletes before inserts, which keeps the new row.
            for (String delInfo : delSet) {
                delArr = delInfo.split("\\|");
                delFieldPermDetailList.add(new Object[]{userFieldPermId, delArr[0], delArr[1], delArr[2]});
            }
            // 处理addSet
            String[] addArr;
            for (String addInfo : addSet) {
                addArr = addInfo.split("\\|");
                addFieldPermDetailList.add(
                        // entryid,主表id,appid,entity,字段名,控制模式,seq
                        new Object[]{"fentryid", userFieldPermId, addArr[0], addArr[1], addArr[2], addArr[3], 0});
            }
        }
    }

    /**
     * Flattens one checkbox's field permission JSON into app|entity|field|mode strings, reading
     * only pgcache_fieldpermdetail entries and taking app and entity from
     * PermCommonUtil.getPermInfoFromNodeId. A missing snapshot or the literal [] yields an empty
     * set. Empty keys, empty sections and values with fewer than three parts are skipped without
     * ending the parse.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> getFieldPermDetailSet(String sourceKey, Map<String, String> curFieldPerm) {
        Set<String> curSet = new HashSet<>(8);
        String curFieldPermStr = curFieldPerm.get(sourceKey);
        if (StringUtils.isEmpty(curFieldPermStr) || "[]".equals(curFieldPermStr)) {
            // 无字段权限内容，返回空集合
            return curSet;
        }
        // 解析字段权限，生成“appId|实体|字段名|控制模式”集合
        String nodeId;
        Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
                .fromJsonString(curFieldPermStr, Map.class);
        for (Map.Entry<String, Map<String, Map<String, String>>> curDimFieldPermOne : curDimFieldPerm.entrySet()) {
            nodeId = curDimFieldPermOne.getKey();
            Map<String, Map<String, String>> nodeFieldPerm = curDimFieldPermOne.getValue();
            // 先校验nodeId、节点内容是否为空，为空则跳过
            if (StringUtils.isEmpty(nodeId) || null == nodeFieldPerm || nodeFieldPerm.isEmpty()) {
                continue;
            }
            // 从nodeId中解析appId和entityNum
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String appId = nodeInfoArr[0];
            String entityNum = nodeInfoArr[1];
            for (Map.Entry<String, Map<String, String>> nodeFieldPermOne : nodeFieldPerm.entrySet()) {
                if (!Objects.equals("pgcache_fieldpermdetail", nodeFieldPermOne.getKey())) {
                    continue;
                }
                Map<String, String> fpTypeFieldPerm = nodeFieldPermOne.getValue();
                if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
                    continue;
                }
                for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
                    if (StringUtils.isEmpty(fpTypeFP.getValue())) {
                        continue;
                    }
                    // 值格式：字段名|控制模式|其余内容
                    String[] arr = fpTypeFP.getValue().split("\\|", 3);
                    if (null == arr || !Objects.equals(3, arr.length)) {
                        continue;
                    }
                    curSet.add(appId + "|" + entityNum + "|" + arr[0] + "|" + arr[1]);
                }
            }
        }
        return curSet;

    }

    /**
     * 处理数据权限：若无原有数据权限，当期数据权限全部作为新增；否则比对原有与当期内容，得出删除和新增的明细。
     *
     * @return 是否需要新增数据权限及用户关联记录
     */
    @SuppressWarnings("unchecked")
    private boolean prepareDataPermData(String userDataPermId, String tempUserDataPermId, String sourceKey,
                                        Map<String, String> oriDataPerm, Map<String, String> curDataPerm,
                                        List<Object[]> delDataPermList,
                                        List<Object[]> addDataPermDetailList, List<Object[]> delDataPermDetailList,
                                        Set<String> influenceEntity,
                                        Map<String, String> newDataPermIdMap) {
        String nodeId, appId, entityNum, rule;

        // 不存在原数据，有新数据时，就需要新增数据权限
        boolean needAddUserPerm = false;
        // For a new data permission, every non-empty rule in the current snapshot becomes a detail
        // row under tempUserDataPermId. The method returns true only if at least one such row was
        // queued, which tells the caller to create the header and link.
        if (StringUtils.isEmpty(userDataPermId)) {
            // 新增的数据权限，影响的实体需要刷新缓存
            String detailStr = curDataPerm.get(sourceKey);
            if (StringUtils.isNotEmpty(detailStr)) {
                Map<String, String> dimCurDataPerm = (Map<String, String>) SerializationUtils
                        .fromJsonString(detailStr, Map.class);
                for (Map.Entry<String, String> entry : dimCurDataPerm.entrySet()) {
                    // 先将nodeId进行拆分，获取实体
                    nodeId = entry.getKey();
                    // Same entity#number@appId layout as in prepareFieldPermData. Each queued pair
                    // also joins influenceEntity for the cache refresh.
                    int start = nodeId.indexOf('#');
                    int end = nodeId.indexOf('@');
                    entityNum = nodeId.substring(start + 1, end);
                    appId = nodeId.substring(end + 1);
                    rule = entry.getValue();
                    // 规则为空则跳过
                    if (StringUtils.isEmpty(rule)) {
                        continue;
                    }
                    needAddUserPerm = true;
                    addDataPermDetailList.add(new Object[]{"fentryid",
                            // 引用主表id
                            tempUserDataPermId, appId, entityNum, rule, 0});
                    influenceEntity.add(appId + "|" + entityNum);
                }
            }
        } else {
            // 原有数据存在，需要找出差异内容delSet、addSet
            String oriDataStr = oriDataPerm.get(sourceKey);
            // For an existing permission, the original snapshot is already a JSON set of
            // app|entity|rule strings. The current one is a node-to-rule map that is flattened
            // here into the same form. Without an original snapshot nothing is queued.
            if (StringUtils.isNotEmpty(oriDataStr)) {
                Set<String> oriSet, curSet;
                oriSet = (Set<String>) SerializationUtils.fromJsonString(oriDataStr, Set.class);
                // 当期权限内容放入curSet中
                curSet = new HashSet<>(50);
                Map<String, String> dimCurDataPerm = (Map<String, String>) SerializationUtils
                        .fromJsonString(curDataPerm.get(sourceKey), Map.class);
                for (Map.Entry<String, String> curEntry : dimCurDataPerm.entrySet()) {
                    nodeId = curEntry.getKey();
                    rule = curEntry.getValue();
                    if (StringUtils.isEmpty(rule)) {
                        continue;
                    }
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    appId = nodeInfoArr[0];
                    entityNum = nodeInfoArr[1];
                    curSet.add(appId + "|" + entityNum + "|" + rule);
                }
                // 当期数据权限为空时，删除整个数据权限
                if (CollectionUtils.isEmpty(curSet)) {
                    // 将原有权限数据全部删除
                    delDataPermList.add(new Object[]{userDataPermId});
                    // An empty current set queues removal of the whole data permission and reports
                    // a space for the page. The set differences below still run, so detail deletes
                    // for the same id are queued as well.
                    newDataPermIdMap.put(sourceKey, " ");
                }
                // 对比两个set 集合的差异
                Set<String> delSet = Sets.difference(new HashSet<>(oriSet), new HashSet<>(curSet));
                Set<String> addSet = Sets.difference(new HashSet<>(curSet), new HashSet<>(oriSet));
                // 处理delSet
                String[] delArr;
                // Deletes match on app and entity only. A rule change from app1|ent1|r1 to
                // app1|ent1|r2 deletes the app1/ent1 row and inserts r2, because saveDataPerm runs
                // detail deletes before inserts. Every affected pair joins influenceEntity.
                for (String delInfo : delSet) {
                    delArr = delInfo.split("\\|");
                    delDataPermDetailList.add(new Object[]{userDataPermId, delArr[0], delArr[1]});
                    influenceEntity.add(delArr[0] + "|" + delArr[1]);
                }
                // 处理addSet
                String[] addArr;
                for (String addInfo : addSet) {
                    addArr = addInfo.split("\\|");
                    rule = addArr[2];
                    if (StringUtils.isEmpty(rule)) {
                        continue;
                    }
                    addDataPermDetailList.add(
                            // entryid,主表id,appid,entity,rule,seq
                            new Object[]{"fentryid", userDataPermId, addArr[0], addArr[1], rule, 0});
                    influenceEntity.add(addArr[0] + "|" + addArr[1]);
                }
            }
        }

        // Stays false on the existing-permission path, since the header and link already exist
        // there.
        return needAddUserPerm;
    }

    /**
     * 处理数据规则：比对原有与当期数据规则 <br>
     * 分为数据映射型（pgcache_datarule）和基础资料型（pgcache_bddatarule），分别得出删除和新增的明细 <br>
     */
    @SuppressWarnings("unchecked")
    private void prepareDataRuleData(Long userId, String sourceKey, Long dimId,
                                     String dimEntity, String includeSub, Long creator, Map<String, String> oriDataRule,
                                     Map<String, String> curDataRule,
                                     List<Object[]> addUserDataRuleDetailList,
                                     List<Object[]> delUserDataRuleDetailList,
                                     List<Object[]> addUserBdDataRuleDetailList,
                                     List<Object[]> delUserBdDataRuleDetailList,
                                     Set<String> influenceEntity) {
        // 原始数据存在时才进行后续处理
        String nodeId;
        String permItemId;
        String appId;
        String entityNum;
        // Nothing is done unless an original snapshot exists. Each snapshot maps a node id to
        // sections: in pgcache_datarule, a permission item maps to a rule id, and
        // pgcache_bddatarule values are appended raw after app|entity.
        String oriDimDataRuleStr = oriDataRule.get(sourceKey);
        if (StringUtils.isNotEmpty(oriDimDataRuleStr)) {
            // 原始数据映射型、基础资料型集合
            Set<String> oriDataRuleSettingSet = new HashSet<>(50);
            Set<String> oriBdDataRuleSettingSet = new HashSet<>(50);
            // appId|实体|操作|数据规则id
            StringBuilder permSetting = new StringBuilder();

            // The same builder serves every key and is reset after each append, so keys never
            // carry leftovers from the previous entry.
            Map<String, Map<String, Map<String, String>>> oriDimDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
                    .fromJsonString(oriDimDataRuleStr, Map.class);
            for (Map.Entry<String, Map<String, Map<String, String>>> nodeEntryInfo : oriDimDataRule.entrySet()) {
                nodeId = nodeEntryInfo.getKey();
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                appId = nodeInfoArr[0];
                entityNum = nodeInfoArr[1];
                Map<String, Map<String, String>> oriNodeSetting = nodeEntryInfo.getValue();
                Map<String, String> oriNodeDataRule = oriNodeSetting.get("pgcache_datarule");
                // 操作：数据规则id
                if (oriNodeDataRule != null) {
                    for (Map.Entry<String, String> dataRuleEntry : oriNodeDataRule.entrySet()) {
                        permItemId = dataRuleEntry.getKey();
                        String dataRuleId = dataRuleEntry.getValue();
                        permSetting.append(appId).append("|").append(entityNum).append("|").append(permItemId).append("|")
                                .append(dataRuleId);
                        oriDataRuleSettingSet.add(permSetting.toString());
                        permSetting.setLength(0);
                    }
                }
                Map<String, String> oriNodeBdDataRule = oriNodeSetting.get("pgcache_bddatarule");
                if (oriNodeBdDataRule != null) {
                    // Base-data rule values must themselves carry three bar-separated parts
                    // (property key, property entity and rule id), because the diff below reads
                    // them as arr[2] to arr[4].
                    for (String bdDataRule : oriNodeBdDataRule.values()) {
                        permSetting.append(appId).append("|").append(entityNum).append("|").append(bdDataRule);
                        oriBdDataRuleSettingSet.add(permSetting.toString());
                        permSetting.setLength(0);
                    }
                }
            }
            // 2.获取当期数据对象
            Set<String> curDataRuleSettingSet = new HashSet<>(50);
            Set<String> curBdDataRuleSettingSet = new HashSet<>(50);
            // A missing current snapshot leaves both current sets empty, so every original rule of
            // this checkbox becomes a deletion.
            String curDimDataRuleStr = curDataRule.get(sourceKey);
            if (StringUtils.isNotEmpty(curDimDataRuleStr)) {
                Map<String, Map<String, Map<String, String>>> curDimDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
                        .fromJsonString(curDimDataRuleStr, Map.class);
                for (Map.Entry<String, Map<String, Map<String, String>>> nodeEntryInfo : curDimDataRule
                        .entrySet()) {
                    nodeId = nodeEntryInfo.getKey();
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    appId = nodeInfoArr[0];
                    entityNum = nodeInfoArr[1];
                    Map<String, Map<String, String>> curNodeSetting = nodeEntryInfo.getValue();
                    Map<String, String> curNodeDataRule = curNodeSetting.get("pgcache_datarule");
                    if (curNodeDataRule != null) {
                        for (Map.Entry<String, String> dataRuleEntry : curNodeDataRule.entrySet()) {
                            permItemId = dataRuleEntry.getKey();
                            String dataRuleId = dataRuleEntry.getValue();
                            permSetting.append(appId).append("|").append(entityNum).append("|").append(permItemId).append("|")
                                    .append(dataRuleId);
                            curDataRuleSettingSet.add(permSetting.toString());
                            permSetting.setLength(0);
                        }
                    }
                    Map<String, String> curNodeBdDataRule = curNodeSetting.get("pgcache_bddatarule");
                    if (curNodeBdDataRule != null) {
                        for (String bdDataRule : curNodeBdDataRule.values()) {
                            permSetting.append(appId).append("|").append(entityNum).append("|").append(bdDataRule);
                            curBdDataRuleSettingSet.add(permSetting.toString());
                            permSetting.setLength(0);
                        }
                    }
                }
            }
            // 3.比较并保存操作差异
            String[] arr;
            // Mapping-type deletes are keyed by app, entity and permission item. When
            // app1|ent1|view|100 becomes app1|ent1|view|200, the view row is deleted and a row
            // with rule 200 is inserted, because saveDataRule runs detail deletes before inserts.
            Set<String> delDataRuleSet = Sets.difference(new HashSet<>(oriDataRuleSettingSet),
                    new HashSet<>(curDataRuleSettingSet));
            for (String permStr : delDataRuleSet) {
                // 拆分得到：appId|实体|操作|数据规则id
                arr = permStr.split("\\|");
                // 参数：用户，appId，实体，操作，维度id，维度类型
                delUserDataRuleDetailList.add(new Object[]{userId, arr[0], arr[1], arr[2], dimId, dimEntity});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }
            // 4.1处理数据映射型新增数据
            Set<String> addDataRuleSet = Sets.difference(new HashSet<>(curDataRuleSettingSet),
                    new HashSet<>(oriDataRuleSettingSet));
            for (String permStr : addDataRuleSet) {
                arr = permStr.split("\\|");
                // fid and fcreatetime are placeholders that saveDataRule replaces with a generated
                // long id and the current time. The rule id is parsed with Long.valueOf, so a
                // non-numeric id throws here.
                addUserDataRuleDetailList.add(new Object[]
                        // fid,fuserid,fappid,fentitynum,fpermitemid,fdataruleid,fdimid,fdimtype,fisincludesub,fcreatetime,fcreatorid
                        {"fid", userId, arr[0], arr[1], arr[2], Long.valueOf(arr[3]), dimId, dimEntity, includeSub,
                                "fcreatetime", creator});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }

            // 5.1基础资料型删除数据
            Set<String> delBdDataRuleSet = Sets.difference(new HashSet<>(oriBdDataRuleSettingSet),
                    new HashSet<>(curBdDataRuleSettingSet));
            // Base-data deletes are keyed by property key, so every rule for that property under
            // this app, entity, user and dimension is removed.
            for (String permStr : delBdDataRuleSet) {
                arr = permStr.split("\\|");
                // fuserid,fappid,fentitynum,fpropkey,fdimid,fdimtype
                delUserBdDataRuleDetailList.add(new Object[]{userId, arr[0], arr[1], arr[2], dimId, dimEntity});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }
            // 5.2基础资料型新增数据
            Set<String> addBdDataRuleSet = Sets.difference(new HashSet<>(curBdDataRuleSettingSet),
                    new HashSet<>(oriBdDataRuleSettingSet));
            for (String permStr : addBdDataRuleSet) {
                arr = permStr.split("\\|");
                // Twelve elements, whose placeholders at indexes 0 and 10 saveDataRule replaces.
                // The rule id, taken from the fifth part, is parsed as a long.
                addUserBdDataRuleDetailList.add(new Object[]
                        // fid,fuserid,fappid,fentitynum,fpropkey,fpropentnum,fdataruleid,fdimid,fdimtype,
                        // fisincludesub,fcreatetime,fcreatorid
                        {"fid", userId, arr[0], arr[1], arr[2], arr[3], Long.valueOf(arr[4]), dimId, dimEntity, includeSub,
                                "fcreatetime", creator});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }
        }
    }

    /**
     * 处理字段权限类型 <br>
     * 比对原有与当期的字段权限类型（敏感字段与普通字段），得出删除和新增的明细 <br>
     */
    @SuppressWarnings("unchecked")
    private void prepareFpsData(Long userId, String sourceKey, Long dimId,
                                String dimEntity, String includeSub, Long creator, Map<String, String> oriFieldPerm,
                                Map<String, String> curFieldPerm,
                                List<Object[]> addUserFpsDetailList, List<Object[]> delUserFpsDetailList) {
        // 1.原始字段权限类型集合
        Set<String> oriFpsSettingSet = new HashSet<>(50);
        String nodeId;
        String appId;
        String entityNum;
        // Scheme ids are the keys of the pgcache_fpssensitive and pgcache_fps sections of the
        // field permission JSON, collected as app|entity|schemeId. A missing snapshot or the
        // literal [] contributes an empty set, so every scheme on the other side becomes an
        // addition or a deletion.
        String oriDimFieldPermStr = oriFieldPerm.get(sourceKey);
        if (StringUtils.isNotEmpty(oriDimFieldPermStr) && !"[]".equals(oriDimFieldPermStr)) {
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
                    .fromJsonString(oriDimFieldPermStr, Map.class);
            if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
                for (Map.Entry<String, Map<String, Map<String, String>>> nodeDimFieldPerm : dimCurFieldPerm
                        .entrySet()) {
                    nodeId = nodeDimFieldPerm.getKey();
                    if (StringUtils.isEmpty(nodeId)) {
                        continue;
                    }
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    // Nodes whose key does not yield exactly an app and an entity are skipped.
                    if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) {
                        continue;
                    }
                    appId = nodeInfoArr[0];
                    entityNum = nodeInfoArr[1];
                    Map<String, Map<String, String>> nodeFieldPerm = nodeDimFieldPerm.getValue();
                    if (CollectionUtils.isEmpty(nodeFieldPerm)) {
                        continue;
                    }
                    Map<String, String> fpTypeFieldPerm_sensitive = nodeFieldPerm
                            .get("pgcache_fpssensitive");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm_sensitive)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm_sensitive.entrySet()) {
                            String fpdIs = one.getKey();// 字段权限类型id
                            oriFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);
                        }
                    }
                    Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fps");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm.entrySet()) {
                            String fpdIs = one.getKey();// 字段权限类型id
                            oriFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);
                        }
                    }
                }
            }
        }
        // 2.当期字段权限类型集合
        Set<String> curFpsSettingSet = new HashSet<>(50);
        String curDimFieldPermStr = curFieldPerm.get(sourceKey);
        if (StringUtils.isNotEmpty(curDimFieldPermStr) && !"[]".equals(curDimFieldPermStr)) {
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
                    .fromJsonString(curDimFieldPermStr, Map.class);
            if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
                for (Map.Entry<String, Map<String, Map<String, String>>> nodeDimFieldPerm : dimCurFieldPerm
                        .entrySet()) {
                    nodeId = nodeDimFieldPerm.getKey();
                    if (StringUtils.isEmpty(nodeId)) {
                        continue;
                    }
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) {
                        continue;
                    }
                    appId = nodeInfoArr[0];
                    entityNum = nodeInfoArr[1];
                    Map<String, Map<String, String>> nodeFieldPerm = nodeDimFieldPerm.getValue();
                    if (CollectionUtils.isEmpty(nodeFieldPerm)) {
                        continue;
                    }
                    Map<String, String> fpTypeFieldPerm_sensitive = nodeFieldPerm
                            .get("pgcache_fpssensitive");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm_sensitive)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm_sensitive.entrySet()) {
                            String fpdIs = one.getKey();// 字段权限类型id
                            curFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);
                        }
                    }
                    Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fps");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm.entrySet()) {
                            String fpdIs = one.getKey();// 字段权限类型id
                            curFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);
                        }
                    }
                }
            }
        }
        // 3.比较并保存操作差异
        String[] arr;
        // 3.1处理删除数据
        Set<String> delFpdSet = Sets.difference(new HashSet<>(oriFpsSettingSet),
                new HashSet<>(curFpsSettingSet));
        // Only keys that split into exactly three parts are used, and the scheme id is parsed as a
        // long for ffieldpermschemeid. The row order matches the detail DELETE in saveFps.
        for (String permStr : delFpdSet) {
            arr = permStr.split("\\|");
            if (null == arr || !Objects.equals(3, arr.length)) {
                continue;
            }
            // fuserid,fappid,fentnum,ffieldpermschemeid,fdimid,fdimtype
            delUserFpsDetailList.add(new Object[]{userId, arr[0], arr[1], Long.valueOf(arr[2]), dimId, dimEntity});
        }
        // 3.2处理新增数据
        Set<String> addFpdSet = Sets.difference(new HashSet<>(curFpsSettingSet),
                new HashSet<>(oriFpsSettingSet));
        for (String permStr : addFpdSet) {
            arr = permStr.split("\\|");
            if (null == arr || !Objects.equals(3, arr.length)) {
                continue;
            }
            // fid and fcreatetime are placeholders that saveFps overwrites at indexes 0 and 8.
            addUserFpsDetailList.add(new Object[]{
                    // fid,fuserid,fappid,fentnum,ffieldpermschemeid,fdimid,fdimtype,fincludesub,fcreatetime,fcreatorid
                    "fid", userId, arr[0], arr[1], Long.valueOf(arr[2]), dimId, dimEntity, includeSub, "fcreatetime",
                    creator});
        }
    }

    /**
     * Writes one permission log per entry of permLogMapList that holds real changes. It checks
     * function, field, scheme and data rule diffs in that order and moves to the next entry after
     * the first match. Missing maps or lists are replaced by empty ones, and any exception is
     * logged and swallowed.
     */
    @SuppressWarnings("unchecked")
    private void signPermLog(boolean enablePermLog, List<Map<String, Object>> permLogMapList, String itemKey,
                             Long userId, String userNumber, String userName, IFormView view) {
        try {
            if (enablePermLog) {
                // 逐条判断是否有差异内容，有则写日志
                for (Map<String, Object> permLogMap : permLogMapList) {
                    // 1.功能权限
                    Map<String, Object> diffDimFuncMap = null == permLogMap.get("diffDimFuncMap") ? new HashMap<>(0)
                            : (Map<String, Object>) permLogMap.get("diffDimFuncMap");
                    List<LogDimFunc> addLogDimFunc = null == diffDimFuncMap.get("add") ? new ArrayList<>(0)
                            : (List<LogDimFunc>) diffDimFuncMap.get("add");
                    List<LogDimFunc> delLogDimFunc = null == diffDimFuncMap.get("del") ? new ArrayList<>(0)
                            : (List<LogDimFunc>) diffDimFuncMap.get("del");
                    if (!CollectionUtils.isEmpty(diffDimFuncMap)
                            && (!CollectionUtils.isEmpty(addLogDimFunc) || !CollectionUtils.isEmpty(delLogDimFunc))) {
                        toPermLog(itemKey, userId, userNumber, userName, view, permLogMap);
                        continue;
                    }
                    // 2.字段权限
                    Map<String, Object> diffDimFieldMap = null == permLogMap.get("diffDimFieldMap") ? new HashMap<>(0)
                            : (Map<String, Object>) permLogMap.get("diffDimFieldMap");
                    List<LogDimField> delLogDimField = null == diffDimFieldMap.get("del") ? new ArrayList<>(0)
                            : (List<LogDimField>) diffDimFieldMap.get("del");
                    List<LogDimField> addLogDimField = null == diffDimFieldMap.get("add") ? new ArrayList<>(0)
                            : (List<LogDimField>) diffDimFieldMap.get("add");
                    if (!CollectionUtils.isEmpty(diffDimFieldMap)
                            && (!CollectionUtils.isEmpty(delLogDimField) || !CollectionUtils.isEmpty(addLogDimField))) {
                        toPermLog(itemKey, userId, userNumber, userName, view, permLogMap);
                        continue;
                    }
                    // 3.字段权限类型
                    Map<String, Object> diffDimFpsMap = null == permLogMap.get("diffDimFpsMap") ? new HashMap<>(0)
                            : (Map<String, Object>) permLogMap.get("diffDimFpsMap");
                    List<UserFieldPermScheme> delListUserFieldPermScheme = null == diffDimFpsMap.get("del")
                            ? new ArrayList<>(0)
                            : (List<UserFieldPermScheme>) diffDimFpsMap.get("del");
                    List<UserFieldPermScheme> addListUserFieldPermScheme = null == diffDimFpsMap.get("add")
                            ? new ArrayList<>(0)
                            : (List<UserFieldPermScheme>) diffDimFpsMap.get("add");
                    if (!CollectionUtils.isEmpty(diffDimFpsMap) && (!CollectionUtils.isEmpty(delListUserFieldPermScheme)
                            || !CollectionUtils.isEmpty(addListUserFieldPermScheme))) {
                        toPermLog(itemKey, userId, userNumber, userName, view, permLogMap);
                        continue;
                    }
                    // 4.数据规则
                    Map<String, Object> diffDrAndPrMap = null == permLogMap.get("diffDrAndPrMap") ? new HashMap<>(0)
                            : (Map<String, Object>) permLogMap.get("diffDrAndPrMap");
                    // For data rules, both the rule diff and the rule-property diff count, and
                    // updates count as well as additions and deletions.
                    if (!CollectionUtils.isEmpty(diffDrAndPrMap)) {
                        Map<String, Object> newDrMap = null == diffDrAndPrMap.get("newDrMap") ? new HashMap<>(0)
                                : (Map<String, Object>) diffDrAndPrMap.get("newDrMap");
                        List<DimNewDrPerm> delDr = null == newDrMap.get("delDr") ? new ArrayList<>(0)
                                : (List<DimNewDrPerm>) newDrMap.get("delDr");
                        List<DimNewDrPerm> addDr = null == newDrMap.get("addDr") ? new ArrayList<>(0)
                                : (List<DimNewDrPerm>) newDrMap.get("addDr");
                        List<DimNewDrPerm> updateDr = null == newDrMap.get("updateDr") ? new ArrayList<>(0)
                                : (List<DimNewDrPerm>) newDrMap.get("updateDr");
                        Map<String, Object> newDrPrMap = null == diffDrAndPrMap.get("newDrPrMap") ? new HashMap<>(0)
                                : (Map<String, Object>) diffDrAndPrMap.get("newDrPrMap");
                        List<DimNewDrPrPerm> delDrPr = null == newDrPrMap.get("delDrPr") ? new ArrayList<>(0)
                                : (List<DimNewDrPrPerm>) newDrPrMap.get("delDrPr");
                        List<DimNewDrPrPerm> addDrPr = null == newDrPrMap.get("addDrPr") ? new ArrayList<>(0)
                                : (List<DimNewDrPrPerm>) newDrPrMap.get("addDrPr");
                        List<DimNewDrPrPerm> updateDrPr = null == newDrPrMap.get("updateDrPr") ? new ArrayList<>(0)
                                : (List<DimNewDrPrPerm>) newDrPrMap.get("updateDrPr");
                        if (!CollectionUtils.isEmpty(delDr) || !CollectionUtils.isEmpty(addDr)
                                || !CollectionUtils.isEmpty(updateDr)
                                || !CollectionUtils.isEmpty(delDrPr) || !CollectionUtils.isEmpty(addDrPr)
                                || !CollectionUtils.isEmpty(updateDrPr)) {
                            toPermLog(itemKey, userId, userNumber, userName, view, permLogMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("UserDirectAssignPermMultiTask.signPermLog error", e);
        }
    }

    /**
     * Adds the current language and the affected user id to the entry itself, serializes it with
     * Jackson and compresses the JSON with StrUtil.compress. The result becomes the record's diff
     * content. A serialization error propagates to signPermLog, which catches it.
     */
    private void toPermLog(String itemKey, Long userId, String userNumber, String userName, IFormView view,
                              Map<String, Object> permLogMap) throws JsonProcessingException {
        permLogMap.put("langStr", RequestContext.get().getLang().name());// 语言类型
        permLogMap.put("influenceUsers", Collections.singletonList(String.valueOf(userId)));
        String opbtn = ConstantsHelper.getSave();
        userDirectSave2PermLog(itemKey, opbtn, String.valueOf(userId), userNumber, userName,
                StrUtil.compress(new ObjectMapper().writeValueAsString(permLogMap)),
                view);
    }

    /**
     * 用户直接授权权限日志
     *
     * @param op               操作标识
     * @param opbtn            菜单/按钮
     * @param opItemId         操作对象id
     * @param opItemNumber     操作对象编码
     * @param opItemName       操作对象名称
     * @param diffContent      变更内容
     * @param view 页面
     */
    private void userDirectSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber,
                                           String opItemName, String diffContent, IFormView view) {
        // The form identity and app come from the page view, and the cloud id from that app's
        // metadata. A failure in any lookup or in BDLogHelper.addBDLog is logged with the user
        // number and swallowed.
        try {
            IDataModel iDataModel = view.getModel();
            String formNum = iDataModel.getDataEntityType().getName();// 记录页面Identity
            String appId = AppHelper.getCurAppId(formNum, view.getFormShowParameter().getAppId());// 获取appid
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>(32);
            // busi_from and busi_type fall back to empty strings when no business type is
            // registered under userdirect_save.
            map.put("number", PermLogUtil.getPermLogFnumber());
            // 权限日志业务场景
            PermLogBusiType permLogBusiType = PermLogService
                    .getPermLogBusiType("userdirect_save");
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method",
                    "kd.bos.permission.formplugin.plugin.UserDirectAssignPermMultiTask.userDirectSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            map.put("oper_id", RequestContext.get().getCurrUserId());// 操作人员Id
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("client_type", RequestContext.get().getClient());// 客户端
            map.put("client_ip", RequestContext.get().getLoginIP());// 客户端IP
            map.put("client_name", RequestContext.get().getClient());// 终端名称

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The single record is wrapped as a PERM type log before being handed to BDLogHelper.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("UserDirectAssignPermMultiTask.userDirectSave2PermLog error, opItemNumber:{}",
                    opItemNumber, e);
        }
    }

    /**
     * 保存字段权限类型到数据库
     */
    private void saveFps(List<Object[]> delUserFpsList, List<Object[]> updateIncludeSubDimFps,
                         List<Object[]> addUserFpsDetailList, List<Object[]> delUserFpsDetailList) {
        // Applies scheme changes in the order whole-dimension deletes, detail deletes,
        // include-subordinates updates, then inserts, so re-added schemes survive their own
        // deletion. Any exception marks rollback and is rethrown as KDBizException with the
        // original message.
        try (TXHandle h = TX.required()) {
            try {
                String sql;
                // 1.1 数据删除：字段权限类型-->按维度全部删除
                sql = "DELETE FROM t_perm_userfieldscheme WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                if (!CollectionUtils.isEmpty(delUserFpsList)) {
                    DB.executeBatch(DBRoute.permission, sql, delUserFpsList);
                }
                // 1.2 删除相关权限明细数据
                if (!CollectionUtils.isEmpty(delUserFpsDetailList)) {
                    sql = "DELETE FROM t_perm_userfieldscheme WHERE fuserid = ? AND fappid = ? AND fentnum = ? AND ffieldpermschemeid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, sql, delUserFpsDetailList);
                }
                // 1.3 修改用户的某个字段权限类型的包含子次信息
                if (!CollectionUtils.isEmpty(updateIncludeSubDimFps)) {
                    sql = "UPDATE t_perm_userfieldscheme SET fincludesub  = ? WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, sql, updateIncludeSubDimFps);
                }
                // 1.4 添加权限明细
                Date now = TimeServiceHelper.now();
                if (!CollectionUtils.isEmpty(addUserFpsDetailList)) {
                    // Ids are generated as longs here, not during preparation, and one
                    // TimeServiceHelper timestamp is written into every inserted row.
                    long[] userFpsIds = DB.genLongIds("t_perm_userfieldscheme", addUserFpsDetailList.size());
                    int index = 0;
                    for (Object[] param : addUserFpsDetailList) {
                        param[0] = userFpsIds[index++];
                        param[8] = now;
                    }
                    sql = "INSERT INTO t_perm_userfieldscheme (fid, fuserid, fappid, fentnum, ffieldpermschemeid, fdimid, fdimtype, fincludesub, fcreatetime, fcreatorid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, sql, addUserFpsDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveFps tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * 保存权限数据规则到数据库
     */
    private void saveDataRule(List<Object[]> delUserDataRuleList, List<Object[]> updateIncludeSubDimDataRule,
                              List<Object[]> addUserDataRuleDetailList, List<Object[]> delUserDataRuleDetailList,
                              List<Object[]> addUserBdDataRuleDetailList, List<Object[]> delUserBdDataRuleDetailList) {
        // Follows the same order as saveFps. A removed dimension clears both rule tables with the
        // same user/dimension/type rows, and an include-subordinates change is applied to both
        // tables with the same rows.
        try (TXHandle h = TX.required()) {
            try {
                String sql, delUserDataRuleSql, delUserBdDataRuleSql;
                // 1.1 数据删除，按维度全部删除
                // 1.1.1 数据映射型
                delUserDataRuleSql = "DELETE FROM t_perm_userdatarule WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                // 1.1.2 基础资料型
                delUserBdDataRuleSql = "DELETE FROM t_perm_userdatarule_prop WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                // The mapping-type table is cleared before the base-data-type table, and both run
                // inside the same transaction scope.
                if (!CollectionUtils.isEmpty(delUserDataRuleList)) {
                    // 1）先删数据映射型中的全部数据
                    DB.executeBatch(DBRoute.permission, delUserDataRuleSql, delUserDataRuleList);
                    // 2）再删基础资料型中的全部数据
                    DB.executeBatch(DBRoute.permission, delUserBdDataRuleSql, delUserDataRuleList);
                }

                // 1.2 删除相关权限明细数据
                // 1.2.1数据映射型删除分录
                if (!CollectionUtils.isEmpty(delUserDataRuleDetailList)) {
                    delUserDataRuleSql = "DELETE FROM t_perm_userdatarule WHERE fuserid = ? AND fappid = ? AND fentitynum = ? AND fpermitemid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, delUserDataRuleSql, delUserDataRuleDetailList);
                }
                // 1.2.2基础资料型
                if (!CollectionUtils.isEmpty(delUserBdDataRuleDetailList)) {
                    delUserBdDataRuleSql = "DELETE FROM t_perm_userdatarule_prop WHERE fuserid = ? AND fappid = ? AND fentitynum = ? AND fpropkey = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, delUserBdDataRuleSql, delUserBdDataRuleDetailList);
                }

                // 1.3 修改用户数据规则的包含子次信息
                if (!CollectionUtils.isEmpty(updateIncludeSubDimDataRule)) {
                    String updateUserDataRuleSql = "UPDATE t_perm_userdatarule SET fisincludesub  = ? WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                    String updateUserBdDataRuleSql = "UPDATE t_perm_userdatarule_prop SET fisincludesub  = ? WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserDataRuleSql, updateIncludeSubDimDataRule);
                    DB.executeBatch(DBRoute.permission, updateUserBdDataRuleSql, updateIncludeSubDimDataRule);
                }

                // 1.4 添加权限明细
                Date now = TimeServiceHelper.now();
                // 1.4.1 数据映射型新增
                if (!CollectionUtils.isEmpty(addUserDataRuleDetailList)) {
                    long[] userDataRuleIds = DB.genLongIds("t_perm_userdatarule", addUserDataRuleDetailList.size());
                    int index = 0;
                    for (Object[] param : addUserDataRuleDetailList) {
                        // Index 9 is fcreatetime for mapping-type rows. Base-data rows have one
                        // more column, so their time slot is index 10.
                        param[0] = userDataRuleIds[index++];
                        param[9] = now;
                    }
                    sql = "INSERT INTO t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fdimtype, fisincludesub, fcreatetime, fcreatorid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, sql, addUserDataRuleDetailList);
                }
                // 1.4.2 基础资料型新增
                if (!CollectionUtils.isEmpty(addUserBdDataRuleDetailList)) {
                    long[] userBdDataRuleIds = DB.genLongIds("t_perm_userdatarule_prop",
                            addUserBdDataRuleDetailList.size());
                    int index = 0;
                    for (Object[] param : addUserBdDataRuleDetailList) {
                        param[0] = userBdDataRuleIds[index++];
                        param[10] = now;
                    }
                    sql = "INSERT INTO t_perm_userdatarule_prop (fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fdimtype, fisincludesub, fcreatetime, fcreatorid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, sql, addUserBdDataRuleDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveDataRule tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * 保存数据权限到数据库
     */
    private void saveDataPerm(List<Object[]> delDataPermList, List<Object[]> addDataPermList,
                              List<Object[]> updateIncludeSubDimDataPerm, List<Object[]> addUserDataPermList,
                              List<Object[]> addDataPermDetailList, List<Object[]> delDataPermDetailList) {
        // Whole-permission removal deletes entry rows, user links and then the header, all keyed
        // by the data permission id. Then come detail deletes, include-subordinates updates, and
        // header, link and entry inserts, so new entries are written after their header. Failures
        // mark rollback and are rethrown as KDBizException.
        try (TXHandle h = TX.required()) {
            try {
                String delFieldPermDetailSql, delUserFieldPermSql, delFieldPermSql;
                // 1.1 数据删除：数据权限-->全部删除
                delFieldPermDetailSql = "DELETE FROM t_perm_datapermentry WHERE fid = ?";
                delUserFieldPermSql = "DELETE FROM t_perm_userdataperm WHERE fdatapermid = ?";
                delFieldPermSql = "DELETE FROM t_perm_dataperm WHERE fid = ?";
                if (!CollectionUtils.isEmpty(delDataPermList)) {
                    // 1）删除数据权限分录表
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delDataPermList);
                    // 2）删除用户数据权限表
                    DB.executeBatch(DBRoute.permission, delUserFieldPermSql, delDataPermList);
                    // 3）删除数据权限表
                    DB.executeBatch(DBRoute.permission, delFieldPermSql, delDataPermList);
                }

                // 1.2 删除相关权限明细数据
                // 参数：主表id,appid,实体
                if (!CollectionUtils.isEmpty(delDataPermDetailList)) {
                    delFieldPermDetailSql = "DELETE FROM t_perm_datapermentry WHERE fid = ? AND fbizappid = ? AND fentitytypeid = ? ";
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delDataPermDetailList);
                }

                // 修改用户的某个数据权限的包含子次信息
                if (!CollectionUtils.isEmpty(updateIncludeSubDimDataPerm)) {
                    String updateUserFieldPermSql = "UPDATE t_perm_userdataperm SET fisincludesuborg  = ? WHERE fdatapermid = ? AND fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserFieldPermSql, updateIncludeSubDimDataPerm);
                }

                // 添加权限
                if (!CollectionUtils.isEmpty(addDataPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_dataperm (fid, fnumber, fstatus, fenable) VALUES (?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addDataPermList);
                }

                // 添加用户数据权限关联记录
                if (!CollectionUtils.isEmpty(addUserDataPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_userdataperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, fdatapermid) VALUES (?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addUserDataPermList);
                }

                // 添加权限明细
                if (!CollectionUtils.isEmpty(addDataPermDetailList)) {
                    // Entry ids are generated as strings and written into index 0, replacing the
                    // fentryid placeholder. Elements 1 to 5 follow the INSERT column order.
                    String[] keyArr = DB.genStringIds("t_perm_datapermentry", addDataPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addDataPermDetailList) {
                        param[0] = keyArr[index++];
                    }
                    String insertFieldPermSql = "INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule, fseq) VALUES (?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addDataPermDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveDataPerm tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * 保存字段权限到数据库
     */
    private void saveFieldPerm(List<Object[]> delFieldPermList, List<Object[]> addFieldPermList,
                               List<Object[]> updateIncludeSubDimFieldPerm, List<Object[]> addUserFieldPermList,
                               List<Object[]> addFieldPermDetailList, List<Object[]> delFieldPermDetailList) {
        // Same order as saveDataPerm: whole removals delete details, user links and then headers;
        // then detail deletes, include-subordinates updates, header and link inserts, and detail
        // inserts. Failures mark rollback and are rethrown.
        try (TXHandle h = TX.required()) {
            try {
                String delFieldPermDetailSql, delUserFieldPermSql, delFieldPermSql;
                // 1.1 数据删除：字段权限-->全部删除
                delFieldPermDetailSql = "DELETE FROM t_perm_fieldpermdetail WHERE fid = ?";
                delUserFieldPermSql = "DELETE FROM t_perm_userfieldperm WHERE ffieldpermid = ?";
                delFieldPermSql = "DELETE FROM t_perm_fieldperm WHERE fid = ?";
                if (!CollectionUtils.isEmpty(delFieldPermList)) {
                    // 1）删除字段权限详情表
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delFieldPermList);
                    // 2）删除用户字段权限表
                    DB.executeBatch(DBRoute.permission, delUserFieldPermSql, delFieldPermList);
                    // 3）删除字段权限表
                    DB.executeBatch(DBRoute.permission, delFieldPermSql, delFieldPermList);
                }

                // 1.2 删除相关权限明细数据
                // 参数：主表id,appid,实体,字段名
                if (!CollectionUtils.isEmpty(delFieldPermDetailList)) {
                    // The four parameters come from the delete rows built in prepareFieldPermData:
                    // header id, app, entity and field name. The control mode is not matched.
                    delFieldPermDetailSql = "DELETE FROM t_perm_fieldpermdetail WHERE fid = ? AND fbizappid = ? AND fentitytypeid = ? AND ffieldname = ?";
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delFieldPermDetailList);
                }

                // 修改用户的某个字段权限的包含子次信息
                if (!CollectionUtils.isEmpty(updateIncludeSubDimFieldPerm)) {
                    String updateUserFieldPermSql = "UPDATE t_perm_userfieldperm SET fisincludesuborg  = ? WHERE ffieldpermid = ? AND fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserFieldPermSql, updateIncludeSubDimFieldPerm);
                }

                // 添加权限
                if (!CollectionUtils.isEmpty(addFieldPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_fieldperm (fid, fnumber) VALUES (?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addFieldPermList);
                }

                // 添加用户字段权限关联记录
                if (!CollectionUtils.isEmpty(addUserFieldPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_userfieldperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, ffieldpermid) VALUES (?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addUserFieldPermList);
                }

                // 添加权限明细
                if (!CollectionUtils.isEmpty(addFieldPermDetailList)) {
                    String[] keyArr = DB.genStringIds("t_perm_fieldpermdetail", addFieldPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addFieldPermDetailList) {
                        param[0] = keyArr[index++];
                    }
                    String insertFieldPermSql = "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode, fseq) VALUES (?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addFieldPermDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveFieldPerm tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Counts the directly assigned permission rows of the page's paramUserId, or of the current
     * user when the page has none. Once the count exceeds 400000, it warns through a showMess
     * feedback and returns whether it warned. The user id here is the page parameter, not the
     * userId task parameter.
     */
    private boolean notifyTooMuchAssignPerm(IFormView view) {
        String strUserId = (String) view.getFormShowParameter().getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = String.valueOf(RequestContext.get().getCurrUserId());
        }
        Long userId = Long.valueOf(strUserId);
        // 当前用户直接分配的权限数据量
        int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
        if (assignPermCount > 400000) {
            wrapFeedBack(false, "showMess",
                    ResManager.loadKDString(
                            "当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                            "UserDirectAssignPermMultiTask_13", "bos-permission-formplugin"),
                    null, null);
            return true;
        }
        return false;
    }

    /**
     * 保存功能权限到数据库
     */
    private void saveFuncPerm2DB(List<Object[]> delDimList, List<Object[]> addDimList,
                                 List<Object[]> updateIncludeSubDim, List<Object[]> addDimPermDetailList,
                                 Set<String> delDimPermDetailEntryIdSet) {
        // For removed checkboxes, deletes remove the header and then all its details by fid.
        // Individual detail entries are then deleted in one IN statement by fentryid.
        // Include-subordinates updates follow, and headers are inserted before their details.
        // Failures mark rollback and are rethrown as KDBizException.
        try (TXHandle h = TX.required()) {
            try {
                String sql;
                // 1.1 数据删除：功能权限-->全部删除
                if (!CollectionUtils.isEmpty(delDimList)) {
                    sql = "DELETE FROM t_perm_userperm WHERE fid = ? ";
                    DB.executeBatch(DBRoute.permission, sql, delDimList);
                    sql = "DELETE FROM t_perm_userpermdetail WHERE fid = ? ";
                    DB.executeBatch(DBRoute.permission, sql, delDimList);
                }

                // 1.2 按分录id删除相关权限明细数据
                if (!CollectionUtils.isEmpty(delDimPermDetailEntryIdSet)) {
                    SqlBuilder sb = new SqlBuilder();
                    sb.append("DELETE FROM t_perm_userpermdetail");
                    sb.appendIn(" where fentryid ", delDimPermDetailEntryIdSet.toArray());
                    DB.execute(DBRoute.basedata, sb);
                }

                // 修改用户的某个功能权限的包含子次信息
                if (!CollectionUtils.isEmpty(updateIncludeSubDim)) {
                    // 权限表-包含子次
                    sql = "UPDATE t_perm_userperm SET fisincludesuborg = ? where fid = ? ";
                    // The header UPDATE takes only includeSub and the header id, so each
                    // five-element row is cut down to elements 0 and 4.
                    List<Object[]> includeSubParams = updateIncludeSubDim.stream().map(x -> new Object[]{x[0], x[4]}).collect(Collectors.toList());
                    DB.executeBatch(DBRoute.permission, sql, includeSubParams);
                    // 权限详情表-包含子次、修改人&时间
                    sql = "UPDATE t_perm_userpermdetail SET fisincludesub = ?, fmodifierid = ?, fmodifytime = ?, ffromtypedesc = ? where fid = ? ";
                    DB.executeBatch(DBRoute.permission, sql, updateIncludeSubDim);
                }

                // 添加权限
                if (!CollectionUtils.isEmpty(addDimList)) {
                    sql = "INSERT INTO t_perm_userperm (fid, fuserid, fdimtype, forgid, fisincludesuborg) VALUES (?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, sql, addDimList);
                }

                // 添加权限明细
                if (!CollectionUtils.isEmpty(addDimPermDetailList)) {
                    String[] userPermDetailIds = DB.genStringIds("t_perm_userpermdetail", addDimPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addDimPermDetailList) {
                        // Only index 1, fentryid, is replaced. fseq, fcontrolmode, fsource and
                        // fbizroleid are literals in the statement, which leaves 14 placeholders
                        // for the 14-element rows from prepareFucPermData.
                        param[1] = userPermDetailIds[index++];
                    }
                    sql = "INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid, fseq, fcontrolmode, fsource, fbizroleid, ffromtypedesc, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, '10', '1', 0, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, sql, addDimPermDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveFuncPerm2DB tx error", e);
                // Unlike the other save methods, this rethrows with only the message, without an
                // ErrorCode.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Builds the custom feedback map the page reads: success, msgType and msg always, and showTime
     * and updateDimInfo only when given. The success notice passes 3000 and the new id map, while
     * error and warning notices pass neither.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime, Map<String, Map<String, String>> updateDimInfo) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        if (null != updateDimInfo) {
            result.put("updateDimInfo", updateDimInfo);
        }
        feedbackCustomdata(result);
    }
}
