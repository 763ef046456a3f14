/*
 * Saves the edits a user made on the direct function-disable page as a background task, reporting
 * progress to the page as it goes. `dealTask` reads the page's cached state through the page id,
 * turns it into batch parameter rows, and passes them to `saveDisFun2DB`, which writes them to
 * t_perm_disfunperm in one transaction. When permission logging is on, the user's disable list is
 * read before and after the write, and the difference is stored through `signPermLog` and
 * `save2PermLog`. Progress goes 0, 2, 40, 80, 98, and the task ends with a custom-data message
 * built by `wrapFeedBack`.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermMessage;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.ListUtils;

/**
 * 直接禁权-功能禁权界面-提交保存 （多线程）<br>
 */
public class UserAssignDisFunMultiTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(UserAssignDisFunMultiTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserAssignDisFunMultiTask_0",
            "bos-permission-formplugin", new Object[0]);
        // Progress starts at 0 before any work, so the page knows the task has been picked up.
        feedbackProgress(0, desc, null);

        try {
            this.dealTask(params);

            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "UserAssignDisFunMultiTask_1",
                "bos-permission-formplugin", new Object[0]);
            int progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            logger.warn("UserAssignDisFunMultiTask.execute error", e);
            PermFormCommonUtil.scheduleExpThrow(e);

            wrapFeedBack(false, "errorNotice",
                String.format(ResManager.loadKDString("保存失败或终止操作：%1$s", "UserAssignDisFunMultiTask_2",
                    "bos-permission-formplugin", new Object[0]), e.getMessage()), null);
        }
    }

    /**
     * Expects params to hold pageId, userId (a numeric string), userName and userNumber; appId and
     * formNum are read later, only for logging.
     */
    private void dealTask(Map<String, Object> params) throws Exception {
        try {
            String desc = ResManager.loadKDString("直接禁权界面数据获取完毕，准备进行解析。", "UserAssignDisFunMultiTask_3",
                "bos-permission-formplugin", new Object[0]);
            int progress = 2;
            feedbackProgress(progress, desc, null);

            //权限操作行为日志启停参数
            boolean enablePermLog = PermCommonUtil.isEnablePermLog();
            // Captured once so the before and after snapshots are read in the same language.
            String langStr = RequestContext.get().getLang().name();

            String pageId = (String)params.get("pageId");
            String userIdStr = (String)params.get("userId");
            Long userId = Long.valueOf(userIdStr);
            String userName = (String)params.get("userName");
            String userNumber = (String)params.get("userNumber");

            // The page's view is found through the current session, so the task reads exactly the
            // state the page left in its cache.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IPageCache pageCache = view.getPageCache();

            //提供到用户选择的维度值变化的类
            AssignPermCacheUtil assignPermCacheUtil = new AssignPermCacheUtil(pageCache);

            //获取维度信息
            Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();

            //获取用户已经选择维度信息
            Map<String, Map<String, String>> dimAssignInfo = (Map)SerializationUtils.fromJsonString(
                pageCache.get("pgcache_user_assign_dimperm_info"), Map.class);

            //已选择维度信息
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            //已移除维度信息
            Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();
            //原始权限信息
            Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
            // Both funcperm maps are keyed by "dimType|dimId" and hold a JSON list of permission
            // row strings; prepareDisFucPermData compares them.
            Map<String, String> oriFuncPerm = assignPermOriInfoMap.get("tree_funcperm");
            //当前权限信息
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");

            //删除维度数据
            List<Object[]> delDimList = new ArrayList<>(100);
            //新增禁权明细数据
            List<Object[]> addDimDisPermDetailList = new ArrayList<>(100);
            //删除禁权明细数据
            List<Object[]> delDimDisPermDetailList = new ArrayList<>(100);
            //变更是否包含子组织
            List<Object[]> updateIncludeSubDim = new ArrayList<>(100);
            // Written into ffromtypedesc for inserted and updated rows.
            String fromtypedesc = "userdirect_disfun_save";

            // Each control type is stored under both its entity number and its own number, so a
            // dimension type of either form finds the same {number, entity, id, name} array.
            Map<String, String[]> dimTypeInfos = new HashMap<>(16);
            //解析禁权维度
            List<PermCtrlType> permCtrlTypeList =
                IsoDimHelper.getPermCtrlTypeList(new PermCtrlTypeReq());
            for (PermCtrlType ctrlType : permCtrlTypeList) {
                String ctrlTypeId = ctrlType.getId();
                String entityNum = ctrlType.getBizobjectid();
                String number = ctrlType.getNumber();
                String name = ctrlType.getName();
                String[] dataArr = new String[]{number, entityNum, ctrlTypeId, name};
                dimTypeInfos.put(entityNum, dataArr);
                dimTypeInfos.put(number, dataArr);
            }

            // Each removed key "dimType|dimId" becomes a row for the whole-dimension delete, so
            // every disable row for that user and dimension goes.
            for (String sourceKey : removeDimSet) {
                String[] arr = sourceKey.split("\\|");
                String dimType = arr[0];
                String dimIdStr = arr[1];
                String[] suitableDimType = dimTypeInfos.containsKey(dimType) ? dimTypeInfos.get(dimType)
                    : PermCommonUtil.getSuitableDimType(dimType);
                delDimList.add(new Object[]{userId, Long.valueOf(dimIdStr), suitableDimType[1]});
            }

            long currUserId = RequestContext.get().getCurrUserId();
            Date curTime = new Date();

            String dimEntity;
            // Keys with an empty id part, such as "org|", are skipped.
            for (String sourceKey : dimDataChangeSet) {
                String[] dimInfo = sourceKey.split("\\|", -1);
                String dimType = dimInfo[0];
                String dimIdStr = dimInfo[1];
                if (StringUtils.isEmpty(dimIdStr)) {
                    continue;
                }

                Long dimId = Long.valueOf(dimIdStr);
                String dimNum;
                // A type not covered by the control-type list is resolved through
                // getSuitableDimType and then cached under both of its names, so later keys of the
                // same type skip the lookup.
                if (dimTypeInfos.containsKey(dimType)) {
                    String[] suitableDimType = dimTypeInfos.get(dimType);
                    dimNum = suitableDimType[0];
                    dimEntity = suitableDimType[1];
                } else {
                    String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
                    dimNum = suitableDimType[0];
                    dimEntity = suitableDimType[1];

                    dimTypeInfos.put(dimNum, suitableDimType);
                    dimTypeInfos.put(dimEntity, suitableDimType);
                }

                Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimType);
                // Example: a value of "x,1,1" gives includeSub "1", and because field 2 is "1" an
                // update row is queued; with "x,0,0" only the detail diff runs.
                String[] dimPermInfoArr = curDimTypeAssignInfo.get(dimIdStr).split(",");
                //是否包含子组织
                String includeSub = dimPermInfoArr[1];

                boolean changeIncludeSub = "1".equals(dimPermInfoArr[2]);
                if (changeIncludeSub) {
                    // Parameter order matches the placeholders of the UPDATE in saveDisFun2DB.
                    updateIncludeSubDim.add(new Object[]{includeSub, currUserId, curTime, fromtypedesc, userId, dimId, dimEntity});
                }

                this.prepareDisFucPermData(userId, sourceKey, dimId, dimEntity,
                    includeSub, oriFuncPerm, curFuncPerm,
                    addDimDisPermDetailList, delDimDisPermDetailList);
            }

            desc = ResManager.loadKDString("禁用权限界面信息解析完毕，进行数据存储。", "UserAssignDisFunMultiTask_4",
                "bos-permission-formplugin", new Object[0]);
            progress = 40;
            feedbackProgress(progress, desc, null);

            // Cancellation is checked before any database write, so a stopped task leaves the
            // stored data unchanged.
            if (this.isStop()) {
                this.stop();
            }

            List<Map<String, Object>> permLogMapList = new ArrayList<>(10);
            // With logging on, the user's disable list is read just before and just after the
            // save; the snapshots are compared, and the difference is split into pieces that each
            // become one log entry.
            if (enablePermLog) {
                List<LogDimDis> preDimDisList = PermDirectLogHelper.getDimDisListMulti(userId,
                    new HashSet<>(), dimTypeInfos, dimInfoMap, langStr);

                this.saveDisFun2DB(delDimList,
                    updateIncludeSubDim,
                    addDimDisPermDetailList, delDimDisPermDetailList);

                List<LogDimDis> afterDimDisList = PermDirectLogHelper.getDimDisListMulti(userId, new HashSet<>(),
                    dimTypeInfos, dimInfoMap, langStr);

                Map<String, Object> diffDimDisMap = LogDimDis.logCompareMutiThread(preDimDisList, afterDimDisList);
                List<Map<String, Object>> diffDimDisMapList = PermMessage.splitDiffMap(diffDimDisMap);

                for (Map<String, Object> mm : diffDimDisMapList) {
                    Map<String, Object> permLogMap = new HashMap<>(8);
                    permLogMap.put("diffDimDisMap", mm);
                    permLogMapList.add(permLogMap);
                }
            } else {
                this.saveDisFun2DB(delDimList,
                    updateIncludeSubDim,
                    addDimDisPermDetailList, delDimDisPermDetailList);
            }

            //取消一体化缓存
            PermCommonUtil.cancelShowForm(Collections.singletonList(userId), null, false);

            desc = ResManager.loadKDString("数据存储进行中，请稍后。",
                "UserAssignDisFunMultiTask_5",
                "bos-permission-formplugin", new Object[0]);
            progress = 80;
            feedbackProgress(progress, desc, null);

            // Any failure inside logging is caught there, so it cannot turn a completed save into
            // a failure notice.
            this.signPermLog(enablePermLog, userId, userNumber, userName, permLogMapList, params);

            wrapFeedBack(true, "successNotice",
                ResManager.loadKDString("保存成功。",
                    "UserAssignDisFunMultiTask_6",
                    "bos-permission-formplugin", new Object[0]), 3000);
        } catch (Exception e) {
            logger.warn("UserAssignDisFunMultiTask.saveDisablePerm error", e);
            throw e;
        }
    }

    /**
     * Compares the original and current permission lists for one dimension key and adds delete
     * rows for entries that were dropped and insert rows for entries that are new. When the key
     * has no original list, the method returns early and no rows of either kind are produced.
     */
    private void prepareDisFucPermData(Long userId, String sourceKey, Long dimId, String dimEntity,
                                       String includeSub, Map<String, String> oriFuncPerm,
                                       Map<String, String> curFuncPerm,
                                       List<Object[]> addDimDisPermDetailList,
                                       List<Object[]> delDimDisPermDetailList) {
        String sourceStr = oriFuncPerm.get(sourceKey);
        if (StringUtils.isEmpty(sourceStr)) {
            return;
        }

        List<String> oriDetail = SerializationUtils.fromJsonStringToList(sourceStr, String.class);
        List<String> curDetail = SerializationUtils.fromJsonStringToList(curFuncPerm.get(sourceKey), String.class);

        // Both differences are new lists, so the cached lists are left as they are.
        List<String> delPerms = ListUtils.removeAll(oriDetail, curDetail);
        List<String> addPerms = ListUtils.removeAll(curDetail, oriDetail);

        for (String delPerm : delPerms) {
            // Row strings are split on four spaces and need at least 10 fields: index 5 is the app
            // id, index 6 the entity number and index 9 the permission item id. Shorter rows are
            // logged and skipped.
            String[] arr = delPerm.split("    ");
            if (arr.length < 10) {
                logger.debug("arr[]:" + Arrays.toString(arr));
                continue;
            }
            String appId = arr[5];
            String entityNum = arr[6];

            String permItemId = arr[9];
            Object[] delParam = new Object[]{userId, dimId, appId, entityNum, permItemId, dimEntity};
            delDimDisPermDetailList.add(delParam);
        }

        if (null == addPerms || addPerms.isEmpty()) {
            return;
        }

        String fromtypedesc = "userdirect_disfun_save";
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        for (String addPerm : addPerms) {
            //权限记录数据
            String[] arr = addPerm.split("    ");
            if (arr.length < 10) {
                logger.debug("arr[]:" + Arrays.toString(arr));
                continue;
            }
            String appId = arr[5];
            String entityNum = arr[6];

            String permItemId = arr[9];
            // Slot 0 is left empty for the id that saveDisFun2DB fills in; the other twelve values
            // follow the INSERT placeholders after fid, with dimEntity as fdimtype.
            Object[] userPermDetailParam = new Object[]{"", userId, dimId, appId, entityNum, permItemId, dimEntity, includeSub, fromtypedesc,
                currUserId, curTime, currUserId, curTime};
            addDimDisPermDetailList.add(userPermDetailParam);
        }
    }

    /**
     * 在事务中保存禁权数据，异常时回滚
     */
    private void saveDisFun2DB(List<Object[]> delDimList, List<Object[]> updateIncludeSubDim,
                               List<Object[]> addDimDisPermDetailList, List<Object[]> delDimDisPermDetailList) {
        // All four batches share one transaction, and any exception marks it for rollback and is
        // rethrown as KDBizException, so a partial save is not kept.
        try (TXHandle h = TX.required()) {
            try {
                // The deletes run before the update and the inserts, so they cannot remove rows
                // inserted in the same call.
                if (!CollectionUtils.isEmpty(delDimList)) {
                    String sql = "DELETE FROM t_perm_disfunperm WHERE fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, sql, delDimList);
                }

                if (!CollectionUtils.isEmpty(delDimDisPermDetailList)) {
                    String sql =
                        "DELETE FROM t_perm_disfunperm WHERE fuserid = ? AND forgid = ? AND fbizappid = ? AND fentitytypeid = ? AND fpermitemid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, sql, delDimDisPermDetailList);
                }

                if (!CollectionUtils.isEmpty(updateIncludeSubDim)) {
                    String sql =
                        "UPDATE t_perm_disfunperm SET fisincludesuborg = ?, fmodifierid = ?, fmodifytime = ?, ffromtypedesc = ? WHERE fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, sql, updateIncludeSubDim);
                }

                if (!CollectionUtils.isEmpty(addDimDisPermDetailList)) {
                    // Ids are generated in one request for the whole batch and written into slot 0
                    // of each row, in list order.
                    String[] userDisFuncPermIds = DB.genStringIds("t_perm_disfunperm", addDimDisPermDetailList.size());

                    int index = 0;
                    for (Object[] param : addDimDisPermDetailList) {
                        param[0] = userDisFuncPermIds[index++];
                    }

                    String sql =
                        "INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fbizappid, fentitytypeid, fpermitemid, fentryid, ffrom, fbizroleid, fsource, fdimtype, fisincludesuborg, ffromtypedesc, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES " +
                            "(?, ?, ?, ?, ?, ?, ' ', 0, 0, 2, ?, ?, ?, ?, ?, ?, ?) ";

                    DB.executeBatch(DBRoute.permission, sql, addDimDisPermDetailList);
                }
            } catch (Exception e) {
                logger.warn("UserAssignDisFunMultiTask.saveDisFun2DB tx error", e);
                h.markRollback();
                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
            }
        }
    }

    /**
     * Writes one log record per non-empty piece of the difference, adding the language and a
     * single-entry list of affected users to each. Returns at once when logging is off.
     */
    private void signPermLog(boolean enablePermLog, Long userId, String userNumber, String userName,
                             List<Map<String, Object>> permLogMapList, Map<String, Object> params) {
        try {
            if (!enablePermLog) {
                return;
            }

            for (Map<String, Object> permLogMap : permLogMapList) {
                Map<String, Object> diffDimDisFuncMap = (Map)permLogMap.get("diffDimDisMap");
                if (CollectionUtils.isEmpty(diffDimDisFuncMap)) {
                    continue;
                }

                permLogMap.put("langStr", RequestContext.get().getLang().name());
                permLogMap.put("influenceUsers", Collections.singletonList(String.valueOf(userId)));

                String opbtn = ConstantsHelper.getSave();
                this.save2PermLog("baritem_save", opbtn, String.valueOf(userId), userNumber, userName, permLogMap, params);
            }
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiTask.signPermLog error", e);
        }
    }

    /**
     * Builds a single permission log record and sends it through BDLogHelper. The difference map
     * is serialized to JSON and then compressed before it is stored as diff_content. A missing
     * business type gives empty strings, and any exception, including a failed app lookup, is only
     * logged.
     */
    private void save2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName,
                              Map<String, Object> diffLogMap, Map<String, Object> params) {
        try {
            String appId = (String)params.get("appId");
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            String formNum = (String)params.get("formNum");

            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());

            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_disfun_save");
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.UserAssignDisFunMultiTask.save2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);

            String compress = StrUtil.compress((new ObjectMapper()).writeValueAsString(diffLogMap));
            map.put("diff_content", compress);

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.warn("UserAssignDisFunMultiTask.save2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Builds the result map that the page receives through feedbackCustomdata; showTime is
     * included only when it is given, as with the 3000 passed on success.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }

}
