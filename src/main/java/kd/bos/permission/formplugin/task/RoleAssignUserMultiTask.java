/*
 * Saves, as a scheduled background task, the users a role is assigned to by dimension, as edited on
 * the role's multi-dimension assignment page (RoleAssignUserMultiPlugin). Like the user-group and
 * the user-side tasks beside it, it reads the page's cache through the page id: left rows deleted
 * before they were loaded ("user$id" or "dimType$id"), loaded rows marked insert, update or delete
 * (DimUserEdit lists), and batch-added pairs ("user$u1$u2" to "dimType$dimId", or "dimType$d1$d2" to
 * "user$userId"). They become t_perm_userrole writes, run in one transaction on the permission
 * thread pool while this thread reports progress; caches are then cleared and the result is fed
 * back to the page.
 */
package kd.bos.permission.formplugin.task;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: 通用角色按维度分配用户，后台异步任务
 **/
public class RoleAssignUserMultiTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RoleAssignUserMultiTask.class);
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
    /** End time of the rows made from batch-added pairs. */
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";
    /**
     * Fourteen placeholders in the order in which getLoadedAndModifiedDataParam and
     * getBatchAddDataParam build insert rows; the user id is the third value, which save2DB reads
     * back as insert[2].
     */
    private static final String INSERT_SQL = "insert into t_perm_userrole(fid, forgid, fuserid, froleid, fisincludesuborg, "
            + "fsource, fdimtype, fstarttime, fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, fmodifierfield, "
            + "fmodifydatefield) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Progress is 0 on entry and 98 once dealMainBusi returns. Any exception is logged and passed
     * to PermFormCommonUtil.scheduleExpThrow; if that returns, the page gets an errorNotice
     * carrying the exception message.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "RoleAssignUserMultiTask_0", SYSTEM_TYPE), null);
        try {
            dealMainBusi(params);
            feedbackProgress(98, ResManager.loadKDString("操作处理完毕，请等待页面加载。", "RoleAssignUserMultiTask_1", SYSTEM_TYPE), null);
        } catch (Exception e) {
            log.warn("RoleAssignUserMultiTask.execute error", e);
            PermFormCommonUtil.scheduleExpThrow(e);
            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作：%1$s",
                    "RoleAssignUserMultiTask_2", SYSTEM_TYPE), e.getMessage()), null);
        }
    }

    /**
     * All three parameter sets are parsed from the page cache before anything is submitted, so a
     * malformed cache entry fails before any write begins.
     */
    private void dealMainBusi(Map<String, Object> params) throws Exception {
        String pageId = (String) params.get("pageId");
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        String roleId = (String) params.get("roleId");
        // An empty roleId ends the work with an error notice and no writes.
        if (StringUtils.isEmpty(roleId)) {
            wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择角色", "RoleAssignUserMultiTask_3", SYSTEM_TYPE), null);
            return;
        }
        feedbackProgress(5, ResManager.loadKDString("界面数据获取完毕，准备进行解析。", "RoleAssignUserMultiTask_4", SYSTEM_TYPE), null);
        IPageCache pageCache = view.getPageCache();
        List<Object[]> notLoadedButDelParamList = getNotLoadedButDelDataParam(roleId, pageCache);
        feedbackProgress(15, ResManager.loadKDString("界面信息解析中。", "RoleAssignUserMultiTask_5", SYSTEM_TYPE), null);
        Map<String, List<Object[]>> loadedAndModifiedParamMap = getLoadedAndModifiedDataParam(roleId, pageCache);
        List<Object[]> batchAddParamList = getBatchAddDataParam(roleId, pageCache);
        int progress = 25;
        feedbackProgress(progress, ResManager.loadKDString("界面信息解析中。", "RoleAssignUserMultiTask_5", SYSTEM_TYPE), null);
        // Stop requests are checked once, here, before the writes are submitted; the waiting loop
        // below does not check again.
        if (this.isStop()) {
            this.stop();
        }
        // Writing, licensing, cache clearing and the success notice all run on the permission
        // pool. The lambda returns 1, so a non-null result ends the wait loop below.
        Future<Object> future = PermThreadPools.submit(() -> {
            Set<Long> userIds = save2DB(notLoadedButDelParamList, loadedAndModifiedParamMap, batchAddParamList);
            busiAfterSave(roleId, userIds);
            return 1;
        }, PermTaskType.PERM_ROLEASSIGNUSERTASK);
        Object o = null;
        // Polls every 500 ms, and each timeout raises progress by one up to 97. For example, from
        // 25 it reaches 97 after 72 timeouts, about 36 seconds, and then holds, leaving 98 for
        // execute. A failure in the pooled work comes out of future.get as an ExecutionException,
        // which is not caught here and propagates to execute.
        while (o == null) {
            try {
                o = future.get(500L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                progress = progress < 97 ? progress + 1 : progress;
                feedbackProgress(progress, ResManager.loadKDString("数据存储进行中，请稍后。", "RoleAssignUserMultiTask_6",
                        SYSTEM_TYPE), null);
            }
        }
    }

    /**
     * Deletes of left rows removed before they were loaded: "user$id" drops all of the user's rows
     * of the role, "dimType$id" those of the member.
     */
    private List<Object[]> getNotLoadedButDelDataParam(String roleId, IPageCache pageCache) {
        List<Object[]> paramList = new ArrayList<>();
        String delLeftIds = pageCache.get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        // An absent entry or an empty JSON array gives no deletes.
        if (StringUtils.isEmpty(delLeftIds) || Objects.equals("[]", delLeftIds)) {
            return paramList;
        }
        for (Object delLeftId : SerializationUtils.fromJsonString(delLeftIds, List.class)) {
            // Splits on a literal dollar sign: "user$42" gives ["user","42"]. Any other first part
            // is taken as the dimension type, and the second part must parse as a long or
            // Long.valueOf throws.
            String[] split = String.valueOf(delLeftId).split("\\$");
            if ("user".equals(split[0])) {
                // Each entry pairs the SQL with its argument array, which save2DB unpacks as
                // delete[0] and delete[1].
                paramList.add(new Object[] {"delete from t_perm_userrole where froleid = ? and fuserid = ?",
                        new Object[] {roleId, Long.valueOf(split[1])}});
            } else {
                paramList.add(new Object[] {"delete from t_perm_userrole where froleid = ? and fdimtype = ? and forgid = ?",
                        new Object[] {roleId, split[0], Long.valueOf(split[1])}});
            }
        }
        return paramList;
    }

    /** Inserts, updates and deletes of the loaded rows, by their status. */
    private Map<String, List<Object[]>> getLoadedAndModifiedDataParam(String roleId, IPageCache pageCache) {
        List<Object[]> insertParamList = new ArrayList<>();
        List<Object[]> updateParamList = new ArrayList<>();
        List<Object[]> deleteParamList = new ArrayList<>();
        // All three lists are present even when the cache is empty, so save2DB can take them by
        // key without null checks.
        Map<String, List<Object[]>> map = new HashMap<>(4);
        map.put("insert", insertParamList);
        map.put("update", updateParamList);
        map.put("delete", deleteParamList);
        String json = pageCache.get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            return map;
        }
        List<DimUserEdit> dimUserEdits = new ArrayList<>();
        // The cached map's keys are not used; each non-empty value is a JSON list of DimUserEdit
        // objects, and all the lists are merged into one.
        for (Object value : SerializationUtils.fromJsonString(json, Map.class).values()) {
            if (value != null && !StringUtils.isEmpty(String.valueOf(value))) {
                dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(String.valueOf(value), DimUserEdit.class));
            }
        }
        // One user id and one timestamp serve as both creator and modifier for every row of this
        // save.
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        for (DimUserEdit edit : dimUserEdits) {
            DimUserEdit.DataStatus dataStatus = edit.getDataStatus();
            if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                // Values follow INSERT_SQL: the dimension id goes to forgid, includeSub counts
                // only when it is exactly TRUE (null gives false), and the source is "2".
                insertParamList.add(new Object[] {DB.genStringId("t_perm_userrole"), edit.getDimId(), edit.getUserId(), roleId,
                        Boolean.TRUE.equals(edit.getIncludeSub()), "2", edit.getDimType(), edit.getStartTime(), edit.getEndTime(),
                        "roleassignuser_save", currUserId, curTime, currUserId, curTime});
            } else if (DimUserEdit.DataStatus.UPDATE.equals(dataStatus)) {
                // Values follow the update SQL in save2DB: the three set values, then modifier and
                // time, then the key columns role, dimension id, dimension type and user.
                updateParamList.add(new Object[] {Boolean.TRUE.equals(edit.getIncludeSub()), edit.getStartTime(), edit.getEndTime(),
                        currUserId, curTime, roleId, edit.getDimId(), edit.getDimType(), edit.getUserId()});
            } else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                // Key values follow the order of the delete SQL in save2DB; edits with any other
                // status, or a null one, add nothing.
                deleteParamList.add(new Object[] {roleId, edit.getDimId(), edit.getDimType(), edit.getUserId()});
            }
        }
        return map;
    }

    /** Inserts of the batch-added pairs that are not stored yet. */
    private List<Object[]> getBatchAddDataParam(String roleId, IPageCache pageCache) {
        List<Object[]> paramList = new ArrayList<>();
        String json = pageCache.get(PGCACHE_BATCHADDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            return paramList;
        }
        // dimType$dimId$userId of every pair the batch adds
        Set<String> dimUserStrSet = new HashSet<>();
        Map<String, Object> batchAddDataMap = SerializationUtils.fromJsonString(json, Map.class);
        for (Map.Entry<String, Object> entry : batchAddDataMap.entrySet()) {
            String[] keySplit = entry.getKey().split("\\$");
            for (Object item : (List<?>) entry.getValue()) {
                String[] itemSplit = String.valueOf(item).split("\\$");
                // Index 0 of the key is the type, so each further id in the key pairs with the
                // item. For example, key "user$7$8" with item "org$100" gives "org$100$7" and
                // "org$100$8", and key "org$100$101" with item "user$7" gives "org$100$7" and
                // "org$101$7". The set drops pairs that are added twice.
                for (int i = 1; i < keySplit.length; i++) {
                    if ("user".equals(keySplit[0])) {
                        dimUserStrSet.add(itemSplit[0] + "$" + itemSplit[1] + "$" + keySplit[i]);
                    } else {
                        dimUserStrSet.add(keySplit[0] + "$" + keySplit[i] + "$" + itemSplit[1]);
                    }
                }
            }
        }
        if (dimUserStrSet.isEmpty()) {
            return paramList;
        }
        Set<String> dimTypes = new HashSet<>();
        Set<Long> dimIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        for (String dimUser : dimUserStrSet) {
            String[] split = dimUser.split("\\$");
            dimTypes.add(split[0]);
            dimIds.add(Long.valueOf(split[1]));
            userIds.add(Long.valueOf(split[2]));
        }
        // Stored pairs are looked up across every collected type, dimension id and user id for
        // this role, and the difference below keeps only pairs missing from that result, so
        // re-adding a stored pair writes nothing.
        Set<String> stored = OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), dimTypes, dimIds, userIds, false);
        Date endTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        for (String dimUser : Sets.difference(dimUserStrSet, stored)) {
            String[] split = dimUser.split("\\$");
            // Batch rows never include subordinate units, have no start time and end at
            // ENDTIMECONST; the dimension id and user id are parsed back from the pair string.
            paramList.add(new Object[] {DB.genStringId("t_perm_userrole"), Long.valueOf(split[1]), Long.valueOf(split[2]), roleId,
                    false, "2", split[0], null, endTime, "roleassignuser_save", currUserId, curTime, currUserId, curTime});
        }
        return paramList;
    }

    /** Runs every write in one transaction; gives the users whose rows were written. */
    private static Set<Long> save2DB(List<Object[]> notLoadedButDelParamList, Map<String, List<Object[]>> loadedAndModifiedParamMap,
            List<Object[]> batchAddParamList) {
        Set<Long> userIds = new HashSet<>();
        try (TXHandle txHandle = TX.required()) {
            try {
                // Deletes of unloaded left rows run first. A "user$id" delete removes every row of
                // that user for the role, so running it after the inserts would also remove rows
                // just added.
                for (Object[] delete : notLoadedButDelParamList) {
                    DB.execute(DBRoute.permission, (String) delete[0], (Object[]) delete[1]);
                }
                List<Object[]> insertParamList = loadedAndModifiedParamMap.get("insert");
                // Batch inserts are appended to the map's own insert list, so one batch statement
                // writes both kinds and the user collection below covers both.
                insertParamList.addAll(batchAddParamList);
                if (!insertParamList.isEmpty()) {
                    DB.executeBatch(DBRoute.permission, INSERT_SQL, insertParamList);
                }
                List<Object[]> updateParamList = loadedAndModifiedParamMap.get("update");
                if (!updateParamList.isEmpty()) {
                    DB.executeBatch(DBRoute.permission, "update t_perm_userrole set fisincludesuborg = ?, fstarttime = ?, "
                            + "fendtime = ?, fmodifierfield = ?, fmodifydatefield = ? where froleid = ? and forgid = ? "
                            + "and fdimtype = ? and fuserid = ?", updateParamList);
                }
                List<Object[]> deleteParamList = loadedAndModifiedParamMap.get("delete");
                if (!deleteParamList.isEmpty()) {
                    DB.executeBatch(DBRoute.permission, "delete from t_perm_userrole where froleid = ? and forgid = ? "
                            + "and fdimtype = ? and fuserid = ?", deleteParamList);
                }
                // User ids come only from inserted rows, read as their third value; updated and
                // deleted rows add none.
                for (Object[] insert : insertParamList) {
                    userIds.add((Long) insert[2]);
                }
            } catch (Exception e) {
                // The transaction is marked for rollback before it closes, and the error is
                // rethrown as KDBizException with the original message, which reaches execute
                // through the future.
                txHandle.markRollback();
                log.warn("RoleAssignUserMultiTask.save2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
        return userIds;
    }

    /** Licences for the users given rows, cleared caches, then the success notice. */
    private void busiAfterSave(String roleId, Set<Long> userIds) {
        // Licences are added for the inserted users against the apps and entities of the role. The
        // cache clear and the success notice follow only if that call returns.
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(Sets.newHashSet(roleId));
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIds), appEntity);
        PermissionServiceHelper.clearAllCache();
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUserMultiTask_7", SYSTEM_TYPE), 3000);
    }

    /**
     * Builds the map the page receives as custom data: a success flag, a message type (errorNotice
     * or successNotice here) and the text, with showTime added only when one is given.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }
}
