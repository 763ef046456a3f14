/*
 * Runs as a background scheduled task that saves one user's direct permission assignment, made on
 * a form page, for every dimension object (such as an organization) listed there. execute reports
 * progress and calls dealMainBusi, which finds the open page by pageId, validates it, builds
 * t_perm_userperm rows in the loop and detail rows on a thread pool through
 * wrapDetailParamCallable, and rewrites functional permissions per changed dimension. It then
 * rewrites field permissions with saveFieldPerm, and data rules with either saveDataPerm (old data
 * rules) or saveDataRule (new data rules), depending on the hasEnableOldDataRule parameter. Before
 * and after each stage it takes a snapshot, and signPermLog writes only the differences at the
 * end. The page cache, reached through PermPageCacheUtil, is shared state: trees, dataPermCache,
 * fieldPermCache and dataRuleCache are read from it and written back to it. All results reach the
 * page through feedbackProgress and wrapFeedBack.
 */
package kd.bos.permission.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DimNewDrWrapperHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermMessage;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.bean.UserBdPropRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleDimBean;
import kd.bos.permission.formplugin.bean.UserPermItemRuleBean;
import kd.bos.permission.formplugin.enumeration.DataStatus;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.DimNewDrPrPerm;
import kd.bos.permission.model.perm.DimNewDrWrapper;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 文件名称: UserDirectAssignPermTask
 * </p>
 * <b>功能描述:</b>
 * <p>
 * 个体授权保存时的后台任务
 * </p>
 *
 */
@Deprecated
public class UserDirectAssignPermTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(UserDirectAssignPermTask.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class; several
     * calls pass the same text as a literal, so changing this value does not change those calls.
     */
    private static String systemTypeFormplugin = "bos-permission-formplugin";

    /**
     * Prefix of the distributed cache key that holds the dimension ids that may have changed;
     * getMayChangedDimId appends an underscore and the page id, so page "p1" reads key
     * "directMayChangedDimId_p1".
     */
    private static final String DIRECT_MAY_CHANGED_DIMID = "directMayChangedDimId";

    /**
     * Entry point for the scheduler. params must carry pageId, curCtrlType, curCtrlTypeEntNum,
     * curCtrlTypeName and a Boolean hasEnableOldDataRule; that last value is unboxed, so if it is
     * missing the cast throws inside dealMainBusi. Early returns in dealMainBusi send their own
     * feedback first and then still reach the 98 progress step here.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // 任务开始进度
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务",
                "UserDirectAssignPermTask_0", systemTypeFormplugin, new Object[0]);
        // Progress starts at 0; later steps go up to 98 and never report 100.
        feedbackProgress(0, desc, null);
        try {
            // Every exception from dealMainBusi, including the one it rethrows after its own
            // failure logging, ends in the catch block below. On that path the page may receive
            // two error feedbacks: one from dealMainBusi and one from this method.
            dealMainBusi(params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。",
                    "UserDirectAssignPermTask_1", systemTypeFormplugin, new Object[0]);
            int progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            log.warn("UserDirectAssignPermTask.execute error", e);
            // The exception is passed to PermFormCommonUtil.scheduleExpThrow before any feedback
            // is built; the generic "save failed" message below is sent only if that call returns
            // normally.
            PermFormCommonUtil.scheduleExpThrow(e);
            wrapFeedBack(false, "errorNotice",
                    String.format(ResManager.loadKDString("保存失败：%s",
                            "UserDirectAssignPermTask_2", systemTypeFormplugin,
                            new Object[0]), e.getMessage()), null);
        }
    }

    /**
     * Runs the whole save in a fixed order: basic checks, functional permission parsing and
     * storage, license registration, field permissions, data rules, and finally the permission
     * log. Each failed check sends its own error feedback and returns without writing anything.
     * Once the functional delete-and-insert has run, a later failure leaves the earlier stages
     * written, because each stage commits on its own.
     */
    private void dealMainBusi(final Map<String, Object> params) throws Exception {
        String pageId = (String) params.get("pageId");
        // The view is fetched without plugins from the current session, so the page must still be
        // open. The task reads and changes that page's live model and page cache directly.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        IDataModel dataModel = view.getModel();
        // The user value is read outside the try block so that the catch block can still use user
        // and dataModel when it writes the failure log.
        DynamicObject user = (DynamicObject) dataModel.getValue("user");
        Long uId = user.getLong("id");
        try {
            //任务开始进度
            String desc = ResManager.loadKDString("启动业务操作基本校验。",
                    "UserDirectAssignPermTask_3", systemTypeFormplugin,
                    new Object[0]);
            int progress = 2;
            feedbackProgress(progress, desc, null);

            // An id of 0 is treated the same as a missing id: the save stops with a "user does not
            // exist" error.
            if (null == uId || 0 == uId) {
                wrapFeedBack(false, "errorNotice",
                        ResManager.loadKDString("保存失败:当前用户不存在", "UserDirectAssignPermTask_4",
                                systemTypeFormplugin, new Object[0]), null);
                return;
            }

            // An operator may not grant permissions to themselves. The check compares the
            // logged-in user id with the target user id.
            Long adminId = RequestContext.get().getCurrUserId();
            if (adminId.equals(uId)) {
                wrapFeedBack(false, "errorNotice",
                        ResManager.loadKDString("不允许给自己授权", "UserDirectAssignPermTask_5",
                                systemTypeFormplugin, new Object[0]), null);
                return;
            }

            // 获取当前的维度上下文信息
            String curCtrlTypeEntNum = (String) params.get("curCtrlTypeEntNum");
            String curCtrlTypeName = (String) params.get("curCtrlTypeName");

            //获取界面中的维度对象(机构)
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("orglist");
            int dimObjsSize = dimObjs.size();
            // The number of rows already stored for this user and dimension entity decides whether
            // an empty page list is allowed. For example, 0 page rows and 3 stored rows passes, so
            // the save can go on and remove the stored permissions. 0 page rows and 0 stored rows
            // fails with a "please choose first" message.
            Long urCount = DirectAuthorizeHelper.getCountByUserId(uId, curCtrlTypeEntNum);
            if (0 == dimObjsSize && 0 == urCount) {
                wrapFeedBack(false, "errorNotice",
                        ResManager.loadKDString("请先选择“%s”。", "UserDirectAssignPermTask_6",
                                "bos-permission-formplugin", new Object[] { curCtrlTypeName }), null);
                return;
            }

            // 校验数据规则
            if (!checkDataRuleCanSave(params, view)) {
                return;
            }

            // Builds the set of dimension ids, as strings, that this save may rewrite. It combines
            // the ids cached for this page with, in old mode, every dimension that has pending
            // data permission entries. Every write below is limited to this set.
            Set<String> finalMayChangedDimId = getFinalMayChangedDimIds(params, view);
            // The literal text "null" is removed because each member is later parsed with
            // Long.valueOf, both in the collect list and in the SQL IN lists, and that text would
            // fail to parse.
            finalMayChangedDimId.remove("null");
            // If no dimension may have changed, nothing is written and the page receives the
            // normal success message, shown for 3000.
            if (CollectionUtils.isEmpty(finalMayChangedDimId)) {
                wrapFeedBack(true, "successNotice",
                        ResManager.loadKDString("保存成功。", "UserDirectAssignPermTask_7",
                                systemTypeFormplugin, new Object[0]), 3000);
                return;
            }

            desc = ResManager.loadKDString("业务操作基本校验完毕，准备获取【功能权限】数据并解析。",
                    "UserDirectAssignPermTask_8", systemTypeFormplugin,
                    new Object[0]);
            progress = 5;
            feedbackProgress(progress, desc, null);
            // 功能权限数据解析、生成功能权限底层数据
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
            // The application number was placed in the page cache when the form was shown. It is
            // passed to the tree utility that rebuilds the user's permission data for each
            // dimension.
            String appNum = permPageCacheUtil.get("FormShowParam_appNum");
            TreeView funcPermTreeView = (TreeView) view
                    .getControl("tree_funcperm");
            //支持字段权限，初始化字段权限树控件
            TreeView fieldPermTreeView = (TreeView) view
                    .getControl("tree_fieldperm");
            //支持数据权限，初始化数据权限树控件
            TreeView dataPermTreeView = (TreeView) view
                    .getControl("tree_dataperm");

            String curCtrlType = (String) params.get("curCtrlType");
            // getSuitableDimType returns a pair. Element 1 is the dimension type stored in
            // t_perm_userpermdetail and used for the functional log snapshots; element 0 is used
            // further down for the field permission log snapshots.
            String detailDimType = PermCommonUtil.getSuitableDimType(curCtrlType)[1];
            // One id is reserved for every page row, whether or not the row is later skipped, and
            // mainFIds[i] always belongs to row i. An id reserved for a skipped row is simply not
            // used.
            long[] mainFIds = DB.genLongIds("t_perm_userperm", dimObjsSize);
            // checkOrgDim decides both which column holds the dimension id (see getCurDimObjIdStr)
            // and whether the display name comes from the org reference or from dim_name.
            boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
            //判断当前界面是否为“单页签机构”类型,是则可取消“机构内容不能为空"的前端效验
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);

            // These are reused across loop iterations; each dimension's values are copied into its
            // own paraMap before the callable is submitted, so later iterations do not change an
            // earlier task's input.
            DynamicObject dimObj = null;
            String dimObjName = "";

            //组装功能权限底层数据
            List<Future> busiFutureList = new ArrayList<>(dimObjsSize);
            //t_perm_userperm
            List<Object[]> mParamList = new ArrayList<>(5);
            Object[] mParamObj = null;

            // For each page row whose dimension is in the changed set: check that its functional
            // tree cache is not empty, submit a detail-building task to the thread pool, and queue
            // the t_perm_userperm row. No database write happens inside this loop.
            for (int i = 0; i < dimObjsSize; i++) {
                dimObj = (DynamicObject) dimObjs.get(i);
                // A null row stops the whole save before any write. Like the other row messages,
                // this one passes the 1-based row number.
                if (null == dimObj) {
                    wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("第%1$s行的%2$s为空。",
                            "UserDirectAssignPermTask_9",
                            systemTypeFormplugin, new Object[0]), i + 1,
                            curCtrlTypeName), null);
                    return;
                }
                String curDimObjIdStr = getCurDimObjIdStr(checkOrgDim, dimObj, curCtrlType);
                // The id must be numeric. A missing or non-numeric id throws here, and the
                // exception goes to the catch block of this method.
                Long curDimObjId = Long.parseLong(curDimObjIdStr);
                // Rows outside the changed set are left alone. Their stored rows are not deleted
                // either, because the deletes in saveFuncPerm2DB are limited to the same set.
                if (!finalMayChangedDimId.contains(curDimObjIdStr)) {
                    continue;
                }
                if (checkOrgDim) {
                    DynamicObject curDimObj = dimObj.getDynamicObject("org_number");
                    dimObjName = curDimObj.getString("name");
                } else {
                    dimObjName = dimObj.getString("dim_name");
                }
                //统一树回显缓存逻辑，避免获取结果不一致
                String cacheKey = new StringBuilder("nodeMap").append('$').append(curDimObjId).toString();
                Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, cacheKey, null);
                // An empty functional tree for a dimension is an error on multi-row pages,
                // reported with the 1-based row number, for example row index 2 shows as row 3. On
                // a single-organization page the row is skipped without a message, and no
                // t_perm_userperm row is queued for it.
                if (null == nodeMap || nodeMap.isEmpty()) {
                    if (!isSingleOrg) {
                        wrapFeedBack(false, "errorNotice",
                                String.format(ResManager.loadKDString("%1$s列表第%2$s行的“%3$s”未分配功能权限。",
                                        "UserDirectAssignPermTask_10",
                                        systemTypeFormplugin, new Object[0]),
                                        PermCommonUtil.getDimTypeName(curCtrlType), String.valueOf(i + 1), dimObjName),
                                null);
                        return;
                    }
                    continue;
                }
                //获取构造t_perm_userperm表参数的必要信息
                //获取“是否包含子级”信息
                boolean includeSubOrg = dimObj.getBoolean("org_include_sub_org");
                String mainFId = String.valueOf(mainFIds[i]);
                //将相关信息放入paraMap
                Map<String, Object> paraMap = new HashMap<>(16);
                //用户
                paraMap.put("uId", uId);
                //当前应用
                paraMap.put("appNum", appNum);
                //当前组织
                paraMap.put("curDimObjId", curDimObjId);
                //是否包含子级
                paraMap.put("includeSubOrg", includeSubOrg);
                //维度类型
                paraMap.put("detailDimType", detailDimType);
                //功能权限树
                paraMap.put("funcPermTreeView", funcPermTreeView);
                //字段权限树
                paraMap.put("fieldPermTreeView", fieldPermTreeView);
                //数据权限树
                paraMap.put("dataPermTreeView", dataPermTreeView);
                //影响当前页面用户或机构
                paraMap.put("finalMayChangedDimId", finalMayChangedDimId);
                //组织名称
                paraMap.put("dimObjName", dimObjName);
                //当前组织索引
                paraMap.put("index", i);
                //主表fid
                paraMap.put("mainFId", mainFId);
                //全部权限树
                TreeView allFuncPermTreeView = (TreeView) view.getControl("tree_allfunctionperm");
                paraMap.put("allFuncPermTreeView", allFuncPermTreeView);
                //当前控制类型
                paraMap.put("curCtrlType", curCtrlType);
                // Futures are collected in submission order, and they are read back in that order
                // after the loop, so results are merged in page row order.
                Future future = PermThreadPools.submit(wrapDetailParamCallable(paraMap), PermTaskType.PERM_USERDIRECTASSIGNPERMTASK);
                busiFutureList.add(future);

                //组装t_perm_userperm表参数
                mParamObj = new Object[] {mainFId, uId, curDimObjId, includeSubOrg, curCtrlType};
                mParamList.add(mParamObj);

                desc = ResManager.loadKDString("【功能权限】数据解析中。",
                        "UserDirectAssignPermTask_11",
                        "bos-permission-formplugin", new Object[0]);
                // Integer division spreads the range 5 to 25 over the rows. With 4 rows the step
                // is 5, giving 5, 10, 15, 20. With more than 20 rows, 20 / size is 0 and the
                // progress stays at 5 until the fixed value 25 below.
                progress = 5 + ((20 / dimObjsSize) * i);
                feedbackProgress(progress, desc, null);
            }

            List<Object[]> dParamList = new LinkedList<>();
            Map<String, Object> futureMap;
            Map<String, Set<String>> appEntityTempMap = new HashMap<>(dimObjsSize);
            // get() waits for each detail task in turn. If a task threw, get() throws an
            // ExecutionException and this method's catch block handles it. A non-empty
            // busiCheckMsg stops the save through showErrorNotification instead of wrapFeedBack;
            // nothing has been written to the database at that point.
            for (Future busiFuture : busiFutureList) {
                futureMap = (Map<String, Object>) busiFuture.get();
                String busiCheckMsg = (String) futureMap.get("busiCheckMsg");
                if (StringUtils.isNotEmpty(busiCheckMsg)) {
                    view.showErrorNotification(busiCheckMsg);
                    return;
                }
                List<Object[]> dParamList_future = (List<Object[]>) futureMap.get("dParamList");
                dParamList.addAll(dParamList_future);

                Map<String, Set<String>> appEntityMap_future = (Map<String, Set<String>>) futureMap.get("appEntityMap");
                // Merges each dimension's app-to-entities map into one map, keyed by application
                // id, for the license registration below.
                appEntityTempMap.putAll(appEntityMap_future);
            }

            // The results of these helper calls are not used here. They are all made before the
            // before-and-after log snapshots are taken.
            AppHelper.getAllCloudMap();
            AppHelper.getAllAppIdNameMap();
            String langStr = RequestContext.get().getLang().name();
            FormHelper.getAllEntityNameMap(langStr);
            PermItemHelper.getAllPermItemIdNameMap();
            List<Long> mayChangedDimIds = finalMayChangedDimId
                    .parallelStream().map(x -> Long.valueOf(x)).collect(Collectors.toList());
            // The ids are parsed from the same string set used everywhere else, so any non-numeric
            // member would throw here before any write.
            IsoDimHelper.getDimMap(mayChangedDimIds, detailDimType);

            Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(langStr);
            Map<String, Object> dimTypeMap = permCtrlTypeMap.get(detailDimType);
            String dimTypeName = (String) dimTypeMap.get("fname");
            //处理完成的进度
            desc = ResManager.loadKDString("【功能权限】数据解析完毕，准备进行数据存储。",
                    "UserDirectAssignPermTask_12",
                    "bos-permission-formplugin", new Object[0]);
            progress = 25;
            feedbackProgress(progress, desc, null);

            //判断是否停止任务
            if (isStop()) stop();

            //saveFuncPerm
            List<Map<String, Object>> permLogMapList = new ArrayList<>(10);
            //saveFuncPerm2DB
            Map<String, String[]> dimTypeInfos = new HashMap<>(16);
            // The empty array is passed with the detail dimension type to the log helpers to limit
            // the functional snapshots to that type.
            dimTypeInfos.put(detailDimType, new String[0]);
            // 前数据
            List<LogDimFunc> preFuncPermList = PermDirectLogHelper.getFuncPermListMulti(uId, finalMayChangedDimId, dimTypeInfos);
            // 重新保存数据
            saveFuncPerm2DB(uId, detailDimType, finalMayChangedDimId, mParamList, dParamList, params);
            // 保存后数据
            List<LogDimFunc> afterFuncPermList = PermDirectLogHelper.getFuncPermListMulti(uId, finalMayChangedDimId, dimTypeInfos);
            Map<String, Object> diffDimFuncMap = LogDimFunc.logCompareMutiThread(preFuncPermList, afterFuncPermList);
            // 分割map
            List<Map<String, Object>> diffDimFuncMapList = PermMessage.splitDiffMap(diffDimFuncMap);
            for (Map<String, Object> mm : diffDimFuncMapList) {
                Map<String, Object> permLogMap = new HashMap<>(3);
                permLogMap.put("diffDimFuncMap", mm);
                permLogMapList.add(permLogMap);
            }

            //notifyTooMuchAssignPerm
            notifyTooMuchAssignPerm(view);
            //clearDimObjPageCache
            clearDimObjPageCache(mayChangedDimIds, view);
            //licenseServiceHelperLic
            if (null != appEntityTempMap && !appEntityTempMap.isEmpty()) {
                Map<String, List<String>> appEntityMap = new HashMap<>(appEntityTempMap.size());
                for (Map.Entry<String, Set<String>> entry : appEntityTempMap.entrySet()) {
                    appEntityMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(uId, appEntityMap);
            }

            //处理完成的进度
            desc = ResManager.loadKDString("【功能权限】处理完毕，开始处理【字段权限】。",
                    "UserDirectAssignPermTask_13",
                    "bos-permission-formplugin", new Object[0]);
            progress = 33;
            feedbackProgress(progress, desc, null);

            // Holds the same ids as mayChangedDimIds, parsed again in order. saveFieldPerm rewrites field
            // permissions only for these dimensions.
            List<Long> forDelDimObjIds = finalMayChangedDimId
                    .stream().map(x -> Long.valueOf(x)).collect(Collectors.toList());

            // Field permissions are logged under element 0 of the dimension type pair, while
            // functional permissions use element 1.
            String bigDimType = PermCommonUtil.getSuitableDimType(curCtrlType)[0];
            Map<String, String[]> dimTypeInfos2 = new HashMap<>(16);
            dimTypeInfos2.put(bigDimType, new String[0]);
            // 字段权限前数据
            List<LogDimField> preFieldPermList = PermDirectLogHelper.getFieldPermListMulti(uId, finalMayChangedDimId, dimTypeInfos2);
            // 保存字段权限
            saveFieldPerm(uId, forDelDimObjIds, view, params);
            // 字段权限后数据
            List<LogDimField> afterFieldPermList = PermDirectLogHelper.getFieldPermListMulti(uId, finalMayChangedDimId, dimTypeInfos2);
            // 字段权限对比
            Map<String, Object> diffDimFieldMap = LogDimField.logCompareMutiThread(preFieldPermList, afterFieldPermList);
            // 分割map
            List<Map<String, Object>> diffDimFieldMapList = PermMessage.splitDiffMap(diffDimFieldMap);
            for (Map<String, Object> mm : diffDimFieldMapList) {
                Map<String, Object> permLogMap = new HashMap<>(3);
                permLogMap.put("diffDimFieldMap", mm);
                permLogMapList.add(permLogMap);
            }

            //任务开始进度
            desc = ResManager.loadKDString("【字段权限】处理完毕，开始处理【数据规则】。",
                    "UserDirectAssignPermTask_14",
                    "bos-permission-formplugin", new Object[0]);
            progress = 60;
            feedbackProgress(progress, desc, null);

            //支持数据权限
            boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
            if (hasEnableOldDataRule) {
                //单据私有数据规则
                //包含哪些功能权限
                Set<Long> preDimId = preFuncPermList.stream().map(x -> x.getDimId()).collect(Collectors.toSet());
                Set<Long> afterDimId = afterFuncPermList.stream().map(x -> x.getDimId()).collect(Collectors.toSet());
                List<Long> realDelDimIds = ListUtil.removeAll(new LinkedList<>(preDimId), new LinkedList<>(afterDimId));
                // 保存数据规则
                saveDataPerm(realDelDimIds, view, params);
            } else {
                //新数据规则
                // 单据前数据
                Map<Long, Map<String, Object>> allDrDetailMap = DrHelper.getAllDrDetailMap();
                Map<String, Object> paraMap = new HashMap<>(8);
                String uIdStr = String.valueOf(uId);
                // The snapshot map is keyed by user id as a string, so the same string is used
                // below to pick this user's wrapper from both snapshots.
                Set<String> userIdSet = Sets.newHashSet(uIdStr);
                paraMap.put("userIdSet", userIdSet);
                paraMap.put("allDrDetailMap", allDrDetailMap);
                Map<String, DimNewDrWrapper> preDimNewDrWrapperMap = DimNewDrWrapperHelper
                        .getUserIdDimNewDrWrapperMapByUser(paraMap);
                // 保存数据规则
                saveDataRule(uId, view, params);
                // 单据后数据
                Map<String, DimNewDrWrapper> afterDimNewDrWrapperMap = DimNewDrWrapperHelper
                        .getUserIdDimNewDrWrapperMapByUser(paraMap);
                // 比较
                Map<String, Object> diffDrAndPrMap = DimNewDrWrapperHelper.compare(preDimNewDrWrapperMap.get(uIdStr),
                        afterDimNewDrWrapperMap.get(uIdStr));
                Map<String, Object> permLogMap = new HashMap<>(3);
                permLogMap.put("diffDrAndPrMap", diffDrAndPrMap);
                permLogMapList.add(permLogMap);
            }

            //任务开始进度
            desc = ResManager.loadKDString("【数据规则】处理完毕，开始执行后续业务逻辑。",
                    "UserDirectAssignPermTask_15",
                    "bos-permission-formplugin", new Object[0]);
            progress = 80;
            feedbackProgress(progress, desc, null);

            // Read once at the end. When it is off, signPermLog writes nothing, although the
            // snapshots above have already been taken.
            boolean enablePermLog = PermCommonUtil.isEnablePermLog();
            String userName = user.getString("name");
            String userNumber = user.getString("number");
            // saveDifferentToLog 日志
            signPermLog(enablePermLog, permLogMapList, "baritem_save", uId, userNumber, userName, view);
            wrapFeedBack(true, "successNotice",
                    ResManager.loadKDString("保存成功。", "UserDirectAssignPermTask_7",
                            systemTypeFormplugin, new Object[0]), 3000);
        } catch (Exception e) {
            // On failure, an operation log entry marked as failed is written for the target user,
            // the error goes to the page, and the exception is rethrown so execute also handles
            // it.
            log.warn("UserDirectAssignPermTask.dealMainBusi error", e);
            String name = user.getString("name");
            String number = user.getString("number");
            // The form number and its application id identify where the failed operation happened
            // in the operation log.
            String formNum = dataModel.getDataEntityType().getName();
            String curLogAppId = AppHelper.getCurAppId(formNum, view.getFormShowParameter().getAppId());
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("直接授权",
                    "UserDirectAssignPermTask_16", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对用户：%1$s，直接授权，操作失败。",
                    "UserDirectAssignPermMultiTask_15", "bos-permission-formplugin");
            // The single parameter fills the %1$s in the description, so the logged text reads as
            // a failed direct grant to that user's name.
            String[] opDescParam = new String[1];
            opDescParam[0] = name;
            String oldOpDescription = String.format(ResManager.loadKDString("对用户：%1$s，直接授权，操作失败。",
                    "UserDirectAssignPermMultiTask_15", "bos-permission-formplugin", new Object[0]), name);
            PermCommonUtil.addLog(null, null, formNum, number, "0", "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, curLogAppId);
            PermFormCommonUtil.scheduleExpThrow(e);
            wrapFeedBack(false, "errorNotice",
                    String.format(ResManager.loadKDString("保存失败：%s",
                            "UserDirectAssignPermTask_2", systemTypeFormplugin,
                            new Object[0]), e.getMessage()), null);
            // Rethrowing makes execute's catch run as well, which passes the exception to
            // scheduleExpThrow once more and may send a second error message.
            throw e;
        }
    }

    /**
     * Each map in permLogMapList is built with one difference section: functional, field, field
     * row condition or new data rule. The sections are checked in that order, and a map is logged
     * through toPermLog as soon as one section is found non-empty; maps with empty differences are
     * skipped. Any exception is logged and swallowed, so a logging failure never turns a finished
     * save into a failure.
     */
    private void signPermLog(boolean enablePermLog, List<Map<String, Object>> permLogMapList, String itemKey, Long userId, String userNumber, String userName, IFormView view) {
        try {
            if (enablePermLog) {
                for (Map<String, Object> permLogMap : permLogMapList) {
                    // 功能权限日志 add del
                    Map<String, Object> diffDimFuncMap = null == permLogMap.get("diffDimFuncMap") ? new HashMap<>(0) : (Map<String, Object>) permLogMap.get("diffDimFuncMap");
                    List<LogDimFunc> addLogDimFunc = null == diffDimFuncMap.get("add") ? new ArrayList<>(0) : (List<LogDimFunc>) diffDimFuncMap.get("add");
                    List<LogDimFunc> delLogDimFunc = null == diffDimFuncMap.get("del") ? new ArrayList<>(0) : (List<LogDimFunc>) diffDimFuncMap.get("del");
                    // Logs when the functional difference has at least one added or one removed
                    // entry. For example, add = [x] and del = [] is logged; add = [] and del = []
                    // falls through to the next section.
                    if(!kd.bos.orm.util.CollectionUtils.isEmpty(diffDimFuncMap) && !(kd.bos.orm.util.CollectionUtils.isEmpty(addLogDimFunc) && kd.bos.orm.util.CollectionUtils.isEmpty(delLogDimFunc))){
                        toPermLog(itemKey, userId, userNumber, userName, view, permLogMap);
                        continue;
                    }

                    // 字段权限日志
                    Map<String, Object> diffDimFieldMap = null == permLogMap.get("diffDimFieldMap") ? new HashMap<>(0) : (Map<String, Object>) permLogMap.get("diffDimFieldMap");
                    List<LogDimField> delLogDimField = null == diffDimFieldMap.get("del") ? new ArrayList<>(0) : (List<LogDimField>) diffDimFieldMap.get("del");
                    List<LogDimField> addLogDimField = null == diffDimFieldMap.get("add") ? new ArrayList<>(0) : (List<LogDimField>) diffDimFieldMap.get("add");
                    // The field difference is checked in the same way as the functional one: it
                    // must have at least one added or removed entry.
                    if(!kd.bos.orm.util.CollectionUtils.isEmpty(diffDimFieldMap) && !(kd.bos.orm.util.CollectionUtils.isEmpty(delLogDimField) && kd.bos.orm.util.CollectionUtils.isEmpty(addLogDimField))){
                        toPermLog(itemKey, userId, userNumber, userName, view, permLogMap);
                        continue;
                    }

                    // 字段行过滤权限条件
                    Map<String, Object> diffDimFpsMap = null == permLogMap.get("diffDimFpsMap") ? new HashMap<>(0) : (Map<String, Object>) permLogMap.get("diffDimFpsMap");
                    List<UserFieldPermScheme> delListUserFieldPermScheme = null == diffDimFpsMap.get("del") ? new ArrayList<>(0) : (List<UserFieldPermScheme>) diffDimFpsMap.get("del");
                    List<UserFieldPermScheme> addListUserFieldPermScheme = null == diffDimFpsMap.get("add") ? new ArrayList<>(0) : (List<UserFieldPermScheme>) diffDimFpsMap.get("add");
                    if(!kd.bos.orm.util.CollectionUtils.isEmpty(diffDimFpsMap) && !(kd.bos.orm.util.CollectionUtils.isEmpty(delListUserFieldPermScheme) && kd.bos.orm.util.CollectionUtils.isEmpty(addListUserFieldPermScheme))){
                        toPermLog(itemKey, userId, userNumber, userName, view, permLogMap);
                        continue;
                    }

                    // The new data rule difference has two parts, rules (newDrMap) and
                    // rule-property links (newDrPrMap), each with delete, add and update lists.
                    // The map is logged unless all six lists are empty.
                    Map<String, Object> diffDrAndPrMap = null == permLogMap.get("diffDrAndPrMap") ? new HashMap<>(0) : (Map<String, Object>) permLogMap.get("diffDrAndPrMap");
                    if(!kd.bos.orm.util.CollectionUtils.isEmpty(diffDrAndPrMap)){
                        Map<String, Object> newDrMap = null == diffDrAndPrMap.get("newDrMap") ? new HashMap<>(0) : (Map<String, Object>) diffDrAndPrMap.get("newDrMap");
                        List<DimNewDrPerm> delDr = null == newDrMap.get("delDr") ? new ArrayList<>(0) : (List<DimNewDrPerm>) newDrMap.get("delDr");
                        List<DimNewDrPerm> addDr = null == newDrMap.get("addDr") ? new ArrayList<>(0) : (List<DimNewDrPerm>) newDrMap.get("addDr");
                        List<DimNewDrPerm> updateDr = null == newDrMap.get("updateDr") ? new ArrayList<>(0) : (List<DimNewDrPerm>) newDrMap.get("updateDr");
                        Map<String, Object> newDrPrMap = null == diffDrAndPrMap.get("newDrPrMap") ? new HashMap<>(0) : (Map<String, Object>) diffDrAndPrMap.get("newDrPrMap");
                        List<DimNewDrPrPerm> delDrPr = null == newDrPrMap.get("delDrPr") ? new ArrayList<>(0) : (List<DimNewDrPrPerm>) newDrPrMap.get("delDrPr");
                        List<DimNewDrPrPerm> addDrPr = null == newDrPrMap.get("addDrPr") ? new ArrayList<>(0) : (List<DimNewDrPrPerm>) newDrPrMap.get("addDrPr");
                        List<DimNewDrPrPerm> updateDrPr = null == newDrPrMap.get("updateDrPr") ? new ArrayList<>(0) : (List<DimNewDrPrPerm>) newDrPrMap.get("updateDrPr");
                        boolean dr = kd.bos.orm.util.CollectionUtils.isEmpty(delDr) && kd.bos.orm.util.CollectionUtils.isEmpty(addDr) && kd.bos.orm.util.CollectionUtils.isEmpty(updateDr);
                        boolean drPr = kd.bos.orm.util.CollectionUtils.isEmpty(delDrPr) && kd.bos.orm.util.CollectionUtils.isEmpty(addDrPr) && kd.bos.orm.util.CollectionUtils.isEmpty(updateDrPr);
                        if (dr && drPr) {
                            continue;
                        }
                        toPermLog(itemKey, userId, userNumber, userName, view, permLogMap);
                    }
                }
            }
        } catch (Exception e) {
            // 签入单据日志
            log.warn("UserDirectAssignPerm.signPermLog error", e);
        }
    }

    /**
     * Adds the language and the affected user id to the same map that is then logged, serializes
     * the map with Jackson, and compresses the text with StrUtil.compress before writing it. A
     * JsonProcessingException goes to signPermLog's catch block.
     */
    private void toPermLog(String itemKey, Long userId, String userNumber, String userName, IFormView view, Map<String, Object> permLogMap) throws JsonProcessingException {
        permLogMap.put("langStr", RequestContext.get().getLang().name());
        permLogMap.put("influenceUsers", Collections.singletonList(String.valueOf(userId)));
        // The button constant comes from ConstantsHelper, so every record written by this class
        // has the same opbtn value.
        String opbtn = ConstantsHelper.getSave();
        userDirectSave2PermLog(itemKey, opbtn, String.valueOf(userId), userNumber, userName,
                StrUtil.compress(new ObjectMapper().writeValueAsString(permLogMap)), view);
    }

    /**
     * 个体授权保存到权限日志
     *
     * @param op
     * @param opbtn
     * @param opItemId
     * @param opItemNumber
     * @param opItemName
     * @param diffContent
     * @param view
     **/
    private void userDirectSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String diffContent, IFormView view) {
        // Builds one record for the base-data log service, of the permission log type. It holds
        // the form and app context, the business type looked up under "userdirect_save", the
        // target user as op item, the compressed difference, and the operator and client details
        // from the request context. Failures are logged with the user number and swallowed.
        try {
            //单据所属云平台应用信息
            IDataModel iDataModel = view.getModel();
            String formNum = iDataModel.getDataEntityType().getName();
            String appId = AppHelper.getCurAppId(formNum, view.getFormShowParameter().getAppId());
            // The cloud id is taken from the metadata of the application resolved for this form.
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

            //个体授权保存后入权限日志
            Map<String, Object> map = new HashMap<>(32);
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_save");
            // If the business type is not registered, both busi_from and busi_type are stored as
            // empty strings instead of null.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserDirectAssignPermTask.userDirectSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            // client_type and client_name are both filled from RequestContext.getClient().
            map.put("client_type", RequestContext.get().getClient());
            map.put("client_ip", RequestContext.get().getLoginIP());
            map.put("client_name", RequestContext.get().getClient());
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The list always holds one record. The third constructor argument is passed as true.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("UserDirectAssignPermTask.userDirectSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Splits the comma-separated custom parameter FormShowParam_dimensionObjIds into trimmed ids
     * and skips empty parts, so "1001,,1002" gives ["1001", "1002"]. If the parameter is absent or
     * empty, the result is an empty list.
     */
    private List<String> getDimObjIdsFromFsp(IFormView view) {
        List<String> resultList = new ArrayList<>();
        String dimObjIds = (String) view.getFormShowParameter()
                .getCustomParam("FormShowParam_dimensionObjIds");
        if (StringUtils.isNotEmpty(dimObjIds)) {
            String[] arrDimObjId = dimObjIds.split(",");
            for (String dimObjId : arrDimObjId) {
                if (StringUtils.isEmpty(dimObjId)) {
                    continue;
                }
                dimObjId = dimObjId.trim();
                resultList.add(dimObjId);
            }
        }
        return resultList;
    }

    /**
     * Loads the user's perm_userperm rows (id, org and includesuborg) for the current control
     * type. When the form was opened with specific dimension ids, only those ids are loaded. Rows
     * whose dimension object no longer exists are then removed.
     */
    private DynamicObject[] loadFuncPermDimObjInfo(Long userId,
                                                   IFormView view, Map<String, Object> inParams) {
        // 构建查询条件
        String curCtrlType = (String) inParams.get("curCtrlType");

        StringBuilder sbSeletedField = new StringBuilder();
        sbSeletedField.append("id").append(", ")
                .append("org").append(", ")
                .append("includesuborg");

        List<String> dimObjStrIds = getDimObjIdsFromFsp(view);
        // Each id from the form parameter must be numeric; Long::valueOf throws on any other text.
        List<Long> dimObjIds = dimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter[] arrQFilter = null;
        // Without form ids the filter loads all of the user's rows for this control type instead
        // of none.
        if (dimObjIds != null && dimObjIds.size() > 0) {
            arrQFilter = new QFilter[] {
                    new QFilter("user", "=", userId),
                    new QFilter("dimtype", "=", curCtrlType),
                    new QFilter("org", "in", dimObjIds)
            };
        } else {
            arrQFilter = new QFilter[] {
                    new QFilter("user", "=", userId),
                    new QFilter("dimtype", "=", curCtrlType)
            };
        }
        DynamicObject[] arrUserPermObj = BusinessDataServiceHelper
                .load("perm_userperm", sbSeletedField.toString(),
                        arrQFilter);
        // 过滤掉已经被删除的维度值。一般是在基础资料中被删除，但在权限体系中其关联的权限记录还存在。
        arrUserPermObj = filterDimObjId(arrUserPermObj, inParams);
        return arrUserPermObj;
    }

    /**
     * 过滤掉已经被删除的维度值。一般是在基础资料中被删除，但在权限体系中其关联的权限记录还存在。
     *
     * @param arrUserPermObj
     * @return
     */
    private DynamicObject[] filterDimObjId(DynamicObject[] arrUserPermObj, Map<String, Object> inParams) {
        if (arrUserPermObj == null || arrUserPermObj.length == 0) {
            // A null or empty input gives an empty array instead of null, so callers can loop over
            // the result directly.
            return new DynamicObject[0];
        }

        int arrUserPermObjLength = arrUserPermObj.length;
        List<DynamicObject> newList = new ArrayList<DynamicObject>(arrUserPermObjLength);
        List<Long> tempIdList = new ArrayList<Long>(arrUserPermObjLength);

        for (int i = 0; i < arrUserPermObjLength; i++) {
            DynamicObject tempDObj = arrUserPermObj[i];
            newList.add(tempDObj);
            String dimObjId = tempDObj.getString("org_id");
            // Each row's org_id must be numeric for the existence query; a missing value makes
            // parseLong throw.
            tempIdList.add(Long.parseLong(dimObjId));
        }

        // 开始过滤
        String curCtrlTypeEntNum = (String) inParams.get("curCtrlTypeEntNum");
        // One query checks all ids at once; only the id field is loaded, because only the
        // existence of the object matters.
        DynamicObject[] existArray = BusinessDataServiceHelper.load(curCtrlTypeEntNum, "id",
                new QFilter[] {
                        new QFilter("id", "in", tempIdList)
                });
        List<DynamicObject> existList = new ArrayList<DynamicObject>(existArray.length);
        for (DynamicObject existObj : existArray) {
            existList.add(existObj);
        }

        for (Iterator<DynamicObject> iterator = newList.iterator(); iterator.hasNext();) {
            DynamicObject curObj = iterator.next();
            String curId = curObj.getString("org_id");
            boolean ifFound = false;
            for (Iterator<DynamicObject> iterator2 = existList.iterator(); iterator2.hasNext();) {
                DynamicObject existObj = iterator2.next();
                String existId = existObj.getString("id");
                if (curId.equals(existId)) {
                    // 找到移除
                    iterator2.remove();
                    ifFound = true;
                    break;
                }
            }
            if (!ifFound) {
                iterator.remove();
            }
        }

        DynamicObject[] result = newList.toArray(new DynamicObject[0]);
        return result;
    }

    /**
     * 选中维度列表的某行，包括触发单击后的行为。
     *
     * @param rowIndex
     * @param view
     */
    private void selectDimObjListRow(int rowIndex, IFormView view) {
        EntryGrid eg = (EntryGrid) view.getControl(getLeftEntryControlKey());
        IDataModel iDataModel = view.getModel();
        int entryCount = iDataModel
                .getEntryRowCount(getLeftEntryControlKey());
        if (entryCount == 0) {
            return;
        }
        // rowIndex is 0-based, so a grid with 3 rows accepts indexes 0 to 2.
        if (rowIndex + 1 > entryCount) {
            return;
        }

        eg.selectRows(rowIndex);

        // 模拟单击，从而触发数据规则、功能树的处理。
        eg.getEntryState().selectRow(rowIndex);
        eg.getEntryState().setFocusRow(rowIndex);
        eg.entryRowClick(rowIndex);
    }

    private String getLeftEntryControlKey() {
        return "orglist";
    }

    /**
     * Refills the dimension grid with one row per permission record, sorted by org_id ascending.
     * Values are set between beginInit and endInit, then the grid is refreshed once. The row count
     * must equal funcPermInfo.length, because batchCreateNewEntryRow makes exactly that many rows.
     */
    private void fillDimObjList(DynamicObject[] funcPermInfo, IFormView view,
                                Map<String, Object> inParams) {
        String curCtrlTypeEntNum = (String) inParams.get("curCtrlTypeEntNum");
        String curCtrlTypeFieldKey = (String) inParams
                .get("curCtrlTypeFieldKey");
        IDataModel model = view.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(getLeftEntryControlKey(), funcPermInfo.length);
        List<DynamicObject> list = Arrays.stream(funcPermInfo).sorted(Comparator.comparing(x -> x.getLong("org_id"))).collect(Collectors.toList());
        for (int i = 0; i < list.size(); i++) {
            DynamicObject curDimObjInfo = list.get(i);
            model.setValue("org_id", curDimObjInfo.get("org_id"), i);
            model.setValue("dimentitynum", curCtrlTypeEntNum, i);
            // Setting the reference field by id lets the model resolve the object; its name is
            // then read back on the next line to fill dim_name.
            model.setValue(curCtrlTypeFieldKey, curDimObjInfo.get("org_id"),
                    i);
            // The cast expects the reference to be found. A dimension object that no longer exists
            // would leave this null; loadFuncPermDimObjInfo filters such rows out before this
            // point.
            DynamicObject dimObj = (DynamicObject) model.getValue(
                    curCtrlTypeFieldKey, i);
            model.setValue("dim_name", dimObj.getString("name"), i);
            model.setValue("org_include_sub_org",
                    curDimObjInfo.get("includesuborg"), i);
        }
        model.endInit();
        view.updateView(getLeftEntryControlKey());
    }

    /**
     * 清除界面的维度列表供新数据加载。
     *
     * @param view
     *            当前viewApi对象
     */
    private void clearDimObjList(IFormView view) {
        // Removes every row of the orglist grid, so the list can be filled again from scratch.
        IDataModel iDataModel = view.getModel();
        iDataModel.deleteEntryData(getLeftEntryControlKey());
    }

    /**
     * Rebuilds the user's new-style data rule model from the database for the current dimension
     * entity: t_perm_userdatarule rows become permission item rules and t_perm_userdatarule_prop
     * rows become base-data property rules. Rows are grouped under one dimension bean per dimId. A
     * bean created here has status NONE, so a freshly loaded model contains nothing to save.
     */
    private UserDataRuleBean getUserDataRuleBeanFromData(IFormView view, Map<String, Object> inParams) {
        String curCtrlTypeEntNum = (String) inParams.get("curCtrlTypeEntNum");
        IDataModel iDataModel = view.getModel();
        Long userId = ((DynamicObject)iDataModel.getValue("user")).getLong("id");
        UserDataRuleBean userDataRuleBean = new UserDataRuleBean();
        userDataRuleBean.setUserId(userId);
        List<UserDataRuleDimBean> dimList = userDataRuleBean.getDimList();

        // The table and column names are fixed; only the user id and the dimension type are bound
        // as parameters.
        String permItemSql = new StringBuilder()
                .append("select fid, fdimid, fisincludesub, fappid, fentitynum, fpermitemid, fdataruleid ")
                .append("from t_perm_userdatarule ")
                .append("where fuserid = ? and fdimtype = ? order by fdimid asc ")
                .toString();
        DB.query(DBRoute.permission, permItemSql, new Object[]{ userId, curCtrlTypeEntNum },
        rs -> {
            while (rs.next()) {
                Long curDimId = rs.getLong("fdimid");
                // A dimension found in either table gets one bean. Its include-subordinates flag
                // is taken from the first row read for that dimension.
                UserDataRuleDimBean curDimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curDimId);
                if (curDimBean == null) {
                    curDimBean = new UserDataRuleDimBean();
                    dimList.add(curDimBean);
                    curDimBean.setDimId(rs.getLong("fdimid"));
                    curDimBean.setIsIncludeSub(rs.getBoolean("fisincludesub"));
                    curDimBean.setDimType(curCtrlTypeEntNum);
                    curDimBean.setDataStatus(DataStatus.NONE);
                }

                List<UserPermItemRuleBean> permItemRules = curDimBean.getPermItemRules();
                UserPermItemRuleBean upir = new UserPermItemRuleBean();
                upir.setId(rs.getLong("fid"));
                upir.setAppId(rs.getString("fappid"));
                upir.setEntityNum(rs.getString("fentitynum"));
                upir.setPermItemId(rs.getString("fpermitemid"));
                upir.setDataRuleId(rs.getLong("fdataruleid"));
                permItemRules.add(upir);
            }
            return userDataRuleBean;
        });

        String bdPropSql = new StringBuilder()
                .append("select fid, fdimid, fisincludesub, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid ")
                .append("from t_perm_userdatarule_prop ")
                .append("where fuserid = ? and fdimtype = ? order by fdimid asc ")
                .toString();
        // Property rule rows join the same dimension beans built by the first query, so a
        // dimension that has rows in both tables appears once with both rule lists.
        DB.query(DBRoute.permission, bdPropSql, new Object[]{ userId, curCtrlTypeEntNum },
        rs -> {
            while (rs.next()) {
                Long curDimId = rs.getLong("fdimid");
                UserDataRuleDimBean curDimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curDimId);
                if (curDimBean == null) {
                    curDimBean = new UserDataRuleDimBean();
                    dimList.add(curDimBean);
                    curDimBean.setDimId(rs.getLong("fdimid"));
                    curDimBean.setIsIncludeSub(rs.getBoolean("fisincludesub"));
                    curDimBean.setDimType(curCtrlTypeEntNum);
                    curDimBean.setDataStatus(DataStatus.NONE);
                }

                List<UserBdPropRuleBean> bdPropRules = curDimBean.getBdPropRules();
                UserBdPropRuleBean ubpr = new UserBdPropRuleBean();
                ubpr.setId(rs.getLong("fid"));
                ubpr.setAppId(rs.getString("fappid"));
                ubpr.setEntityNum(rs.getString("fentitynum"));
                ubpr.setPropKey(rs.getString("fpropkey"));
                ubpr.setPropEntNum(rs.getString("fpropentnum"));
                ubpr.setDataRuleId(rs.getLong("fdataruleid"));
                bdPropRules.add(ubpr);
            }
            return userDataRuleBean;
        });

        return userDataRuleBean;
    }

    /**
     * Returns the data rule model held in the page cache under dataRuleCache. An empty value, or
     * the literal text "null", makes it load from the database and cache the result. Edits made on
     * the page are expected to be stored in this cached JSON, with status flags set on the beans.
     */
    private UserDataRuleBean getUserDataRuleBeanFromCache(IFormView view, Map<String, Object> inParams) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        final String jsonStr = permPageCacheUtil.getBigObject("dataRuleCache");
        // The text "null" is what the JSON serializer writes for a null object, so it is treated
        // the same as an empty entry.
        if (StringUtils.isEmpty(jsonStr) || "null".equals(jsonStr)) {
            // 缓存中没有，从数据库中获取。
            UserDataRuleBean udrb = getUserDataRuleBeanFromData(view, inParams);
            permPageCacheUtil.putBigObject("dataRuleCache", SerializationUtils.toJsonString(udrb));
            return udrb;
        }
        return SerializationUtils.fromJsonString(jsonStr, UserDataRuleBean.class);
    }

    /**
     * 保存数据规则
     *
     * @param userId
     * @param view
     * @param inParams
     * @return 保存成功或无需保存时为true
     */
    protected boolean saveDataRule(Long userId, IFormView view, Map<String, Object> inParams) {
        // 把数据处理成规范的格式
        UserDataRuleBean userDataRuleBeanFromCache = getUserDataRuleBeanFromCache(view, inParams);
        if (userDataRuleBeanFromCache == null) {
            log.debug("UserDirectAssignPermTask: 未找到需要保存数据规则的内容。");
            return true;
        }
        List<UserDataRuleDimBean> dimList = userDataRuleBeanFromCache.getDimList();
        if (dimList == null || dimList.isEmpty()) {
            log.debug("UserDirectAssignPermTask: 未找到需要保存数据规则的内容。");
            return true;
        }

        // The labeled break stops both the inner and the outer loop at the first bean that needs
        // saving. An unchanged model therefore returns true without opening a transaction.
        boolean needSaveDataFound = false;
        loop1:
        for (UserDataRuleDimBean userDataRuleDimBean : dimList) {
            if (userDataRuleDimBean == null) {continue;}

            DataStatus dataStatus = userDataRuleDimBean.getDataStatus();
            if (dataStatus != null && dataStatus != DataStatus.NONE) {
                needSaveDataFound = true;
                break loop1;
            }

            List<UserPermItemRuleBean> permItemRules = userDataRuleDimBean.getPermItemRules();
            for (UserPermItemRuleBean permItemRule : permItemRules) {
                DataStatus permItemDataStatus = permItemRule.getDataStatus();
                if (permItemDataStatus != null && permItemDataStatus != DataStatus.NONE) {
                    needSaveDataFound = true;
                    break loop1;
                }
            }

            List<UserBdPropRuleBean> bdPropRules = userDataRuleDimBean.getBdPropRules();
            for (UserBdPropRuleBean bdPropRule : bdPropRules) {
                DataStatus bdPropDataStatus = bdPropRule.getDataStatus();
                if (bdPropDataStatus != null && bdPropDataStatus != DataStatus.NONE) {
                    needSaveDataFound = true;
                    break loop1;
                }
            }
        }
        if (!needSaveDataFound) {
            log.debug("UserDirectAssignPermTask: 未找到需要保存数据规则的内容。");
            return true;
        }

        long currUserId = RequestContext.get().getCurrUserId();
        Date currTime = new Date();

        // 开始处理数据保存，组装预处理的数据
        List<Long> forDelDimObjIds = new ArrayList<Long>();
        Map<Long, Boolean> forUpdDimObjMap = new HashMap<Long, Boolean>();
        List<Long> forDelPermItemRulePkIds = new ArrayList<Long>();
        Map<Long, Long> forUpdPermItemRuleMap = new HashMap<Long, Long>();
        List<Long> forDelBdPropRulePkIds = new ArrayList<Long>();
        Map<Long, Long> forUpdBdPropRuleMap = new HashMap<Long, Long>();
        List<Object[]> forInsPermItemRuleSqlInfo = new ArrayList<Object[]>();
        List<Object[]> forInsBdPropRuleSqlInfo = new ArrayList<Object[]>();
        for (UserDataRuleDimBean dimBean : dimList) {
            DataStatus dataStatus = dimBean.getDataStatus();

            // A deleted dimension only needs its dimension-wide delete; its rule beans are
            // skipped, because that delete removes all of its rows.
            if (DataStatus.DELETE == dataStatus) {
                forDelDimObjIds.add(dimBean.getDimId());
                continue;
            } else if (DataStatus.INSERT == dataStatus) {
                forDelDimObjIds.add(dimBean.getDimId());
            } else if (DataStatus.UPDATE == dataStatus) {
                Boolean isIncludeSub = dimBean.getIsIncludeSub();
                // A null include-subordinates flag is stored as false, here and in both insert
                // tuples below.
                if (isIncludeSub == null) {
                    isIncludeSub = Boolean.FALSE;
                }
                forUpdDimObjMap.put(dimBean.getDimId(), isIncludeSub);
            }

            List<UserPermItemRuleBean> permItemRules = dimBean.getPermItemRules();
            for (UserPermItemRuleBean permItemRule : permItemRules) {
                DataStatus permItemDataStatus = permItemRule.getDataStatus();
                Long permItemRulePkId = permItemRule.getId();
                // A key of null or 0 means the rule was never stored. DELETE and UPDATE are
                // skipped for such rules, because there is no row for them to affect.
                boolean permItemRulePkIdEmpty = (permItemRulePkId == null || permItemRulePkId.equals(0L));
                Long dataRuleId = permItemRule.getDataRuleId();
                if (permItemDataStatus == null || permItemDataStatus == DataStatus.NONE) {
                    continue;
                }

                if (DataStatus.DELETE == permItemDataStatus) {
                    if (permItemRulePkIdEmpty) {
                        continue;
                    }
                    forDelPermItemRulePkIds.add(permItemRulePkId);
                    continue;
                }

                if (DataStatus.UPDATE == permItemDataStatus) {
                    if (permItemRulePkIdEmpty) {
                        continue;
                    }
                    forUpdPermItemRuleMap.put(permItemRulePkId, dataRuleId);
                    continue;
                }

                if (DataStatus.INSERT == permItemDataStatus) {
                    String appId = permItemRule.getAppId();
                    String entityNum = permItemRule.getEntityNum();
                    String permItemId = permItemRule.getPermItemId();

                    Long dimId = dimBean.getDimId();
                    String dimType = dimBean.getDimType();
                    Boolean isIncludeSub = dimBean.getIsIncludeSub();
                    if (isIncludeSub == null) {
                        isIncludeSub = Boolean.FALSE;
                    }

                    // The tuple order is appId, entityNum, permItemId, dataRuleId, dimId, dimType,
                    // isIncludeSub. This matches the insert columns from fappid onward; the
                    // generated id and the user id are put in front later.
                    Object[] permItemRuleSqlParam = new Object[] {
                        appId, entityNum, permItemId, dataRuleId, dimId, dimType, isIncludeSub
                    };
                    forInsPermItemRuleSqlInfo.add(permItemRuleSqlParam);
                }
            }

            List<UserBdPropRuleBean> bdPropRules = dimBean.getBdPropRules();
            for (UserBdPropRuleBean bdPropRule : bdPropRules) {
                DataStatus bdPropRuleDataStatus = bdPropRule.getDataStatus();
                Long bdPropRulePkId = bdPropRule.getId();
                boolean bdPropRulePkIdEmpty = (bdPropRulePkId == null || bdPropRulePkId.equals(0L));
                Long dataRuleId = bdPropRule.getDataRuleId();
                if (bdPropRuleDataStatus == null || bdPropRuleDataStatus == DataStatus.NONE) {
                    continue;
                }

                if (DataStatus.DELETE == bdPropRuleDataStatus) {
                    if (bdPropRulePkIdEmpty) {
                        continue;
                    }
                    forDelBdPropRulePkIds.add(bdPropRulePkId);
                    continue;
                }

                if (DataStatus.UPDATE == bdPropRuleDataStatus) {
                    if (bdPropRulePkIdEmpty) {
                        continue;
                    }
                    forUpdBdPropRuleMap.put(bdPropRulePkId, dataRuleId);
                    continue;
                }

                if (DataStatus.INSERT == bdPropRuleDataStatus) {
                    String appId = bdPropRule.getAppId();
                    String entityNum = bdPropRule.getEntityNum();
                    String propKey = bdPropRule.getPropKey();
                    String propEntNum = bdPropRule.getPropEntNum();
                    String dimType = dimBean.getDimType();
                    Long dimId = dimBean.getDimId();
                    Boolean isIncludeSub = dimBean.getIsIncludeSub();

                    if (isIncludeSub == null) {
                        isIncludeSub = Boolean.FALSE;
                    }

                    // For property rules dimType comes before dimId, because the property insert
                    // lists fdimtype before fdimid. Keep the two in the same order if either one
                    // changes.
                    Object[] bdPropRuleSqlParam = new Object[] {
                        appId, entityNum, propKey, propEntNum, dataRuleId, dimType, dimId, isIncludeSub
                    };
                    forInsBdPropRuleSqlInfo.add(bdPropRuleSqlParam);
                }
            }
        }

        // 正式处理，涉及批量的数据库操作，所以需要事务。
        String curCtrlTypeEntNum = (String) inParams.get("curCtrlTypeEntNum");
        // Every statement below runs in one required transaction; any exception marks it for
        // rollback and the method returns false.
        try (TXHandle h = TX.required()) {
            try {
                // ---------------------------------------------------------------------------------------------------------
                // 先处理删除分条数据，要注意维度类型
                if (!forDelDimObjIds.isEmpty()) {
                    List<Object[]> delDimObjSqlParams = new ArrayList<Object[]>(8);
                    for (Long forDelDimObjId : forDelDimObjIds) {
                        // Both the rule table and the property table are cleared for each
                        // dimension, using the dimension type from the task parameters.
                        Object[] params = new Object[] {
                            userId,
                            forDelDimObjId,
                            curCtrlTypeEntNum
                        };
                        delDimObjSqlParams.add(params);
                    }
                    String delPermItemRuleDimObjSql = "delete from t_perm_userdatarule where fuserid = ? and fdimid = ? and fdimtype = ? ";
                    String delBdPropRuleDimObjSql = "delete from t_perm_userdatarule_prop where fuserid = ? and fdimid = ? and fdimtype = ? ";
                    DB.executeBatch(DBRoute.permission, delPermItemRuleDimObjSql, delDimObjSqlParams);
                    DB.executeBatch(DBRoute.permission, delBdPropRuleDimObjSql, delDimObjSqlParams);
                }

                if (!forDelPermItemRulePkIds.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<Object[]>(8);
                    for (Long pkId : forDelPermItemRulePkIds) {
                        paramList.add(new Object[] {pkId});
                    }
                    String delPermItemRulePkIdSql = "delete from t_perm_userdatarule where fid = ? ";
                    DB.executeBatch(DBRoute.permission, delPermItemRulePkIdSql, paramList);
                }

                if (!forDelBdPropRulePkIds.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<Object[]>(8);
                    for (Long pkId : forDelBdPropRulePkIds) {
                        paramList.add(new Object[] {pkId});
                    }
                    String delBdPropRulePkIdSql = "delete from t_perm_userdatarule_prop where fid = ? ";
                    DB.executeBatch(DBRoute.permission, delBdPropRulePkIdSql, paramList);
                }

                // ---------------------------------------------------------------------------------------------------------
                if (!forUpdDimObjMap.isEmpty()) {
                    List<Object[]> updateDimObjSqlParams = new ArrayList<Object[]>(8);
                    // For example, dimension 1001 with status UPDATE and include-subordinates true
                    // sets fisincludesub to true on all of the user's rows for 1001 in both
                    // tables, and records the modify time and the modifier.
                    for (Map.Entry<Long, Boolean> forUpdateDimObjEntry : forUpdDimObjMap.entrySet()) {
                        Long dimObjId = forUpdateDimObjEntry.getKey();
                        Boolean isIncludeSub = forUpdateDimObjEntry.getValue();
                        Object[] params = new Object[] {
                            isIncludeSub, currTime, currUserId, userId, dimObjId, curCtrlTypeEntNum
                        };
                        updateDimObjSqlParams.add(params);
                    }

                    String updPermItemRuleDimObjSql = "update t_perm_userdatarule "
                            + " set fisincludesub = ?, fmodifytime = ? , fmodifierid = ?  where fuserid = ? and fdimid = ? and fdimtype = ? ";
                    String updBdPropRuleDimObjSql = "update t_perm_userdatarule_prop "
                            + "set fisincludesub = ?, fmodifytime = ? , fmodifierid = ?  where fuserid = ? and fdimid = ? and fdimtype = ? ";
                    DB.executeBatch(DBRoute.permission, updPermItemRuleDimObjSql, updateDimObjSqlParams);
                    DB.executeBatch(DBRoute.permission, updBdPropRuleDimObjSql, updateDimObjSqlParams);
                }

                // The map is keyed by the stored row key, so two updates of the same rule keep the
                // last data rule id.
                if (!forUpdPermItemRuleMap.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<Object[]>(8);
                    for (Map.Entry<Long, Long> entry : forUpdPermItemRuleMap.entrySet()) {
                        paramList.add(new Object[] {
                                entry.getValue(), currTime, currUserId, entry.getKey()
                        });
                    }
                    String updPermItemRuleIdSql = "update t_perm_userdatarule set fdataruleid = ?, fmodifytime = ? , fmodifierid = ?  where fid = ? ";
                    DB.executeBatch(DBRoute.permission, updPermItemRuleIdSql, paramList);
                }

                if (!forUpdBdPropRuleMap.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<Object[]>(8);
                    for (Map.Entry<Long, Long> entry : forUpdBdPropRuleMap.entrySet()) {
                        paramList.add(new Object[] {
                                entry.getValue(), currTime, currUserId, entry.getKey()
                        });
                    }
                    String updBdPropRuleIdSql = "update t_perm_userdatarule_prop  set fdataruleid = ?, fmodifytime = ? , fmodifierid = ?  where fid = ? ";
                    DB.executeBatch(DBRoute.permission, updBdPropRuleIdSql, paramList);
                }

                // ---------------------------------------------------------------------------------------------------------
                if (!forInsPermItemRuleSqlInfo.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<Object[]>(8);
                    String insertPermItemRuleSql = new StringBuilder()
                            .append("insert into t_perm_userdatarule(")
                            .append("fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, ")
                            .append("fdimtype, fisincludesub, fcreatetime, fcreatorid) ")
                            .append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ")
                            .toString();
                    // One id is generated per insert tuple, and the id at index i goes with tuple
                    // i.
                    long[] genLongIds = DB.genLongIds("t_perm_userdatarule", forInsPermItemRuleSqlInfo.size());
                    for (int i = 0; i < forInsPermItemRuleSqlInfo.size(); i++) {
                        Object[] tempParams = forInsPermItemRuleSqlInfo.get(i);
                        Object[] newParams = new Object[] {
                            genLongIds[i],
                            userId,
                            tempParams[0],
                            tempParams[1],
                            tempParams[2],
                            tempParams[3],
                            tempParams[4],
                            tempParams[5],
                            tempParams[6],
                            currTime,
                            currUserId
                        };
                        paramList.add(newParams);
                    }
                    DB.executeBatch(DBRoute.permission, insertPermItemRuleSql, paramList);
                }

                if (!forInsBdPropRuleSqlInfo.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<Object[]>(8);
                    String insertBdPropRuleSql = new StringBuilder()
                            .append("insert into t_perm_userdatarule_prop(")
                            .append("fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, ")
                            .append("fdimtype, fdimid, fisincludesub, fcreatetime, fcreatorid) ")
                            .append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ")
                            .toString();
                    long[] genLongIds = DB.genLongIds("t_perm_userdatarule_prop", forInsBdPropRuleSqlInfo.size());
                    for (int i = 0; i < forInsBdPropRuleSqlInfo.size(); i++) {
                        Object[] tempParams = forInsBdPropRuleSqlInfo.get(i);
                        Object[] newParams = new Object[] {
                            genLongIds[i],
                            userId,
                            tempParams[0],
                            tempParams[1],
                            tempParams[2],
                            tempParams[3],
                            tempParams[4],
                            tempParams[5],
                            tempParams[6],
                            tempParams[7],
                            currTime,
                            currUserId
                        };
                        paramList.add(newParams);
                    }
                    DB.executeBatch(DBRoute.permission, insertBdPropRuleSql, paramList);

                }
                // 重新加载缓存
                userDataRuleBeanFromCache = getUserDataRuleBeanFromData(view, inParams);
                setUserDataRuleBeanToCache(userDataRuleBeanFromCache, view);
            } catch (Exception e1) {
                // The exception is logged, the transaction rolled back, and the error is
                // rethrown so that dealMainBusi reports the failure.
                log.warn(e1);
                h.markRollback();
                throw new KDBizException(new ErrorCode("0", e1.getMessage()), new Object[]{});
            }
        }

        return true;
    }

    /**
     * Replaces the page's dataRuleCache entry with the given model as JSON.
     */
    private void setUserDataRuleBeanToCache(UserDataRuleBean userDataRuleBean, IFormView view) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        permPageCacheUtil.putBigObject("dataRuleCache", SerializationUtils.toJsonString(userDataRuleBean));
    }

    /**
     * Reads the old-mode data permission cache: dimension id mapped to node id, mapped to a pair
     * of rule JSON and status. An empty cache gives an empty map. After the JSON round trip the
     * pairs come back as lists instead of arrays.
     */
    private Map<String, Map<String, Object>> loadAllDimObjDataPermFromPageCache(IFormView view) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Map<String, Object>> ruleMap = new HashMap<String, Map<String, Object>>(8);
        if(StringUtils.isNotEmpty(jsonRuleMap)){
            ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /**
     * Maps each page row's dimension id to its include-subordinates flag; if the same id appears
     * on two rows, the later row wins.
     */
    private Map<Long, Boolean> getDimObjIncludeSubInfo(IFormView view) {
        Map<Long, Boolean> result = new HashMap<Long, Boolean>();

        IDataModel iDataModel = view.getModel();
        DynamicObjectCollection dimObjColFromUI = iDataModel.getEntryEntity(getLeftEntryControlKey());
        for (DynamicObject row : dimObjColFromUI) {
            Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
            if (dimObjIdFromView == null) {
                continue;
            }
            Boolean includeSub = row.getBoolean("org_include_sub_org");
            result.put(dimObjIdFromView, includeSub);
        }

        return result;
    }

    /**
     * Collects the org_id text of every dimension row in page order. The value is cast to String,
     * so the field must hold text.
     */
    private List<String> getAllDimObjIdsList(IFormView view) {
        IDataModel iDataModel = view.getModel();
        int count = iDataModel.getEntryRowCount(getLeftEntryControlKey());
        List<String> result = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            String dimObjId = (String) iDataModel.getValue("org_id", i);
            result.add(dimObjId);
        }
        return result;
    }

    /**
     * Scans the grid each time it is called. saveDataPerm calls it once per cached dimension, so
     * the cost grows with rows multiplied by cache entries.
     */
    private boolean checkIfExistInDimObjEntryGrid(String strDimObjId, IFormView view) {
        String[] allDimObjIds = getAllDimObjIdsList(view).toArray(new String[0]);
        for (String temp : allDimObjIds) {
            if (temp.equals(strDimObjId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A node counts as present when the tree cache under cacheKey has an entry for it. Nodes
     * removed from the tree are then dropped from the data permission cache by the caller.
     */
    private boolean checkIfExistInDataPermTree(String cacheKey, String focusNodeId, IFormView view) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map<String, List<String>> dataTreeNodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, cacheKey, null);
        if (dataTreeNodeMap.get(focusNodeId) == null) {
            return false;
        }
        return true;
    }

    /**
     * 把新的规则插入到分条上
     *
     * @param appId
     * @param entityNum
     * @param dataPermRule
     * @param dataPermDObj
     * @param forInsertDataPermObj
     */
    private void insertDataPermEntryRow(String appId, String entityNum, String dataPermRule, DynamicObject dataPermDObj,
            Set<DynamicObject> forInsertDataPermObj) {
        // The result of this call is not used; any exception it throws stops the save before the
        // row is added.
        PermCommonUtil.getQFilterFromEntNumRuleJson(entityNum, dataPermRule);
        DynamicObjectCollection doc = dataPermDObj
                .getDynamicObjectCollection("entitytypelist");
        IDataEntityType entryRowType = doc.getDynamicObjectType();
        DynamicObject newEntryRow = new DynamicObject(
                (DynamicObjectType) entryRowType);
        newEntryRow.set("entitytype", entityNum);
        newEntryRow.set("bizapp", appId);

        newEntryRow.set("rule", dataPermRule);
        doc.add(newEntryRow);
        forInsertDataPermObj.add(dataPermDObj);
    }

    /**
     * 把分条规则删除
     *
     * @param pAppId
     * @param entityNum
     * @param dataPermDObj
     * @param forUpdateDataPermObj
     * @param forDelObjDataPermId
     *            分条规则全部删除后，记录待删除的数据权限Id
     */
    private void deleteDataPermEntryRow(String pAppId, String entityNum,
            DynamicObject dataPermDObj,
            Set<DynamicObject> forUpdateDataPermObj, Set<String> forDelObjDataPermId) {
        if (dataPermDObj != null) {
            String dataPermId = dataPermDObj.getString("id");
            DynamicObjectCollection doc = dataPermDObj
                    .getDynamicObjectCollection("entitytypelist");
            for (Iterator<DynamicObject> iterator = doc.iterator(); iterator
                    .hasNext();) {
                DynamicObject row = iterator.next();
                Object entityTypeDobj = row.get("entitytype");
                String curEntityTypeId = "";
                if (entityTypeDobj instanceof String) {
                    curEntityTypeId = (String) entityTypeDobj;
                } else if (entityTypeDobj instanceof DynamicObject) {
                    curEntityTypeId = ((DynamicObject) entityTypeDobj)
                            .getString("id");
                }

                Object bizAppDObj = row.get("bizapp");
                String bizAppId = "";
                if (bizAppDObj instanceof String) {
                    bizAppId = (String) bizAppDObj;
                } else if (bizAppDObj instanceof DynamicObject) {
                    bizAppId = ((DynamicObject) bizAppDObj).getString("id");
                }

                // Rows with a null entitytype are never removed, because they cannot match an
                // entity number.
                if (entityTypeDobj != null && entityNum.equals(curEntityTypeId) && pAppId.equals(bizAppId)) {
                    iterator.remove();
                }
            }

            // An empty object is both marked for deletion here and placed in the update set on the
            // next line.
            if (doc.size() == 0) {
                forDelObjDataPermId.add(dataPermId);
            }
            forUpdateDataPermObj.add(dataPermDObj);
        }
    }

    /**
     * Replaces the rule of the first row that matches both the entity and the application, then
     * stops. If no row matches, nothing changes, but the object is still added to the update set.
     */
    private void updateDataPermEntryRow(String pAppId, String pEntityNum,
            String pDataPermRule, DynamicObject pDataPermDObj,
            Set<DynamicObject> pForUpdateDataPermObj) {
        if (pDataPermDObj != null) {
            // As with inserts, the result of this call is not used; any exception it throws stops
            // the update before the row changes.
            PermCommonUtil.getQFilterFromEntNumRuleJson(pEntityNum, pDataPermRule);

            DynamicObjectCollection doc = pDataPermDObj
                    .getDynamicObjectCollection("entitytypelist");
            for (DynamicObject row : doc) {
                Object entityTypeDObj = row.get("entitytype");
                Object bizAppDObj = row.get("bizapp");
                if (entityTypeDObj == null) {
                    continue;
                }

                String curEntityTypeId = "";
                if (entityTypeDObj instanceof String) {
                    curEntityTypeId = (String) entityTypeDObj;
                } else if (entityTypeDObj instanceof DynamicObject) {
                    curEntityTypeId = ((DynamicObject) entityTypeDObj)
                            .getString("id");
                }

                String bizAppId = "";
                if (bizAppDObj instanceof String) {
                    bizAppId = (String) bizAppDObj;
                } else if (bizAppDObj instanceof DynamicObject) {
                    bizAppId = ((DynamicObject) bizAppDObj).getString("id");
                }

                if (pEntityNum.equals(curEntityTypeId) && pAppId.equals(bizAppId)) {
                    row.set("rule", pDataPermRule);
                    break;
                }
            }
            pForUpdateDataPermObj.add(pDataPermDObj);
        }
    }

    /**
     * 获取维度列表中对应行是否包含子级
     *
     * @param dimObjId
     * @param view
     * @return
     */
    private Boolean getIsIncludeSub(Long dimObjId, IFormView view) {
        if (dimObjId == null) {
            return Boolean.FALSE;
        }
        // 获取页面中是否勾选包含子级
        IDataModel iDataModel = view.getModel();
        DynamicObjectCollection dimObjColFromUI = iDataModel.getEntryEntity(getLeftEntryControlKey());
        for (int i = 0; i < dimObjColFromUI.size(); i++) {
            DynamicObject row = (DynamicObject) dimObjColFromUI.get(i);
            Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
            if (dimObjIdFromView != null
                    && dimObjId.equals(dimObjIdFromView)) {
                return row.getBoolean("org_include_sub_org");
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 主要用来加入到 <br>
     * t_perm_userdataperm <br>
     *
     * @param dataPermDObj
     * @param forInsertObjDataPermObj
     * @param strDimObjId
     * @param view
     * @param params
     */
    private void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj,
            String strDimObjId, IFormView view, Map<String, Object> params) {
        String curCtrlType = (String) params.get("curCtrlType");
        IDataModel iDataModel = view.getModel();
        Long userId = ((DynamicObject)iDataModel.getValue("user")).getLong("id");
        String dataPermId = dataPermDObj.getString("id");
        DynamicObject userDataPerm = BusinessDataServiceHelper
                .newDynamicObject("perm_userdataperm");
        Boolean isIncludeSub = getIsIncludeSub(Long.parseLong(strDimObjId), view);
        userDataPerm.set("dataperm", dataPermId);
        userDataPerm.set("user", userId);
        userDataPerm.set("org", Long.parseLong(strDimObjId));
        userDataPerm.set("dimtype", curCtrlType);
        userDataPerm.set("includesuborg", isIncludeSub);

        forInsertObjDataPermObj.add(userDataPerm);
    }

    /**
     * 保存数据权限
     *
     * @param forDelDimObjIds
     * @param view
     * @param params
     */
    private void saveDataPerm(List<Long> forDelDimObjIds, IFormView view, Map<String, Object> params) {
        String curCtrlType = (String) params.get("curCtrlType");
        IDataModel iDataModel = view.getModel();
        Long userId = ((DynamicObject)iDataModel.getValue("user")).getLong("id");
        // 集合里的元素
        // appId|entityid
        Set<String> influenceForm = new HashSet<>(16);

        // Dimensions that lost all functional permissions have their data permissions and links
        // deleted. The affected app and entity pairs are recorded first, so the notification below
        // can reach the forms that used them.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forDelDimObjIds)) {
            DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query(
                    "perm_userdataperm",
                    "dataperm",
                    new QFilter[] { new QFilter("user", "=", userId),
                            new QFilter("org", "in", forDelDimObjIds),
                            new QFilter("dimtype", "=", curCtrlType) });

            List<String> dataPermIds = new ArrayList<String>();

            if (userDataPermDoc != null && !userDataPermDoc.isEmpty()) {
                for (DynamicObject userUserPermDObj : userDataPermDoc) {
                    String dataPermId = userUserPermDObj.getString("dataperm");
                    dataPermIds.add(dataPermId);
                }
            }

            // 批量删除数据权限
            if (dataPermIds != null && !dataPermIds.isEmpty()) {
                DynamicObject[] deleteDataPerm = BusinessDataServiceHelper
                        .load("perm_dataperm",
                                "entitytypelist.entitytype, entitytypelist.bizapp",
                                new QFilter[] { new QFilter("id", "in", dataPermIds) });
                for (DynamicObject dataPerm : deleteDataPerm) {
                    String entityNum = dataPerm.getString("entitytypelist.entitytype");
                    String bizAppId = dataPerm.getString("entitytypelist.bizapp");
                    // Each pair is stored as "appId|entity"; the notification step splits it again
                    // at the pipe.
                    influenceForm.add(bizAppId + "|"
                            + entityNum);
                }

                DeleteServiceHelper.delete("perm_dataperm",
                        new QFilter[] { new QFilter("id", "in", dataPermIds) });
            }

            DeleteServiceHelper.delete("perm_userdataperm",
                    new QFilter[] { new QFilter("user", "=", userId),
                            new QFilter("org", "in", forDelDimObjIds),
                            new QFilter("dimtype", "=", curCtrlType) });
        }

        Map<String, Map<String, Object>> allDimObjDataPermCache =
                loadAllDimObjDataPermFromPageCache(view);

        StringBuilder sbSelFields = new StringBuilder();
        sbSelFields.append("dataperm")
                .append(", ").append("org")
                .append(", ").append("dimtype")
                .append(", ")
                .append("includesuborg")
                .append(", ").append("id");

        DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper
                .load("perm_userdataperm",
                        sbSelFields.toString(), new QFilter[] {
                                new QFilter("user", "=", userId),
                                new QFilter("dimtype", "=", curCtrlType) });

        Set<DynamicObject> forUpdateUserDataPermDObjs = new HashSet<DynamicObject>();

        Map<String, String> dimObjMapFromDB = new HashMap<String, String>();
        Map<Long, Boolean> includeSubInfoFromDB = new HashMap<Long, Boolean>();
        // key: dimObjId value:userDataPermObj
        Map<Long, DynamicObject> dimObjAndUserDataPermObjMap = new HashMap<Long, DynamicObject>();

        // Builds three lookups from the remaining links: dimension id to data permission id,
        // dimension id to stored include-subordinates flag, and dimension id to the link object.
        if (arrUserDataPerm != null && arrUserDataPerm.length > 0) {
            for (int i = 0; i < arrUserDataPerm.length; i++) {
                DynamicObject userDataPerm = arrUserDataPerm[i];
                if (userDataPerm != null) {
                    Long dimObjId = userDataPerm.getLong("org");
                    boolean includeSub = userDataPerm.getBoolean("includesuborg");
                    String dataPermId = userDataPerm.getString("dataperm");
                    String strDimObjId = String.valueOf(dimObjId);
                    dimObjMapFromDB.put(strDimObjId, dataPermId);

                    includeSubInfoFromDB.put(dimObjId, includeSub);
                    dimObjAndUserDataPermObjMap.put(dimObjId, userDataPerm);
                }
            }

            // 以页面上为准
            Map<Long, Boolean> dimObjIncludeSubFromView = getDimObjIncludeSubInfo(view);
            for (Map.Entry<Long, Boolean> entry : includeSubInfoFromDB.entrySet()) {
                Long dimObjIdFromDB = entry.getKey();
                Boolean includeSubFromDB = entry.getValue();
                if (dimObjIdFromDB == null
                        || dimObjIdFromDB.equals(0L)) {
                    continue;
                }

                if (includeSubFromDB == null) {
                    includeSubFromDB = Boolean.FALSE;
                }

                Boolean includeSubFromView = dimObjIncludeSubFromView.get(dimObjIdFromDB);
                if (includeSubFromView == null) {
                    includeSubFromView = Boolean.FALSE;
                }

                if (!includeSubFromDB.equals(includeSubFromView)) {
                    DynamicObject userDataPermObj = dimObjAndUserDataPermObjMap.get(dimObjIdFromDB);
                    userDataPermObj.set("includesuborg", includeSubFromView);
                    forUpdateUserDataPermDObjs.add(userDataPermObj);
                }
            }
        }

        StringBuilder sbSelDataPermFields = new StringBuilder();

        sbSelDataPermFields
                .append("entitytypelist.entitytype")
                .append(", ")
                .append("entitytypelist.bizapp")
                .append(", ")
                .append("entitytypelist.rule")
                .append(", ")
                .append("id");

        // Loads every data permission still linked to the user, with its entity rows, so the
        // cached edits can be applied to existing objects.
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
                sbSelDataPermFields.toString(), new QFilter[] {
                        new QFilter("id", "in", dimObjMapFromDB.values())
                });
        Map<String, DynamicObject> dataPermFromDB = new HashMap<String, DynamicObject>(
                arrDataPerm.length);

        for (DynamicObject curDataPerm : arrDataPerm) {
            String dataPermId = curDataPerm.getString("id");
            dataPermFromDB.put(dataPermId, curDataPerm);
        }

        // allDimObjDataPermCache {key:orgId; value:{{entity:[rule, status]}, ...}, ...}
        Set<DynamicObject> forInsertUserDataPermDObjs = new HashSet<DynamicObject>();
        Set<String> forDelUserDataPermDObjs = new HashSet<String>();

        // 保存需要删除的t_perm_dataperm id
        Set<String> forDelDataPermIds = new HashSet<String>();
        Set<DynamicObject> forInsertDataPermDObjs = new HashSet<DynamicObject>();
        Set<DynamicObject> forUpdateDataPermDObjs = new HashSet<DynamicObject>();

        // 保存需要删除的机构缓存key
        List<String> forDelDimObjCache = new ArrayList<String>();
        // 保存需要删除的树节点缓存key
        List<String> forDelEntityCache = new ArrayList<String>();

        ORM orm = ORM.create();
        // The first pass only counts the cached dimensions that are on the page but have no data
        // permission yet, so that all new ids can be generated in one call. The second loop must
        // apply the same skip rule so that it uses exactly that many ids.
        int emptyDataPermDObjCount = 0;
        for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
            String strDimObjId = entry.getKey();
            if (!checkIfExistInDimObjEntryGrid(strDimObjId, view)) {
                continue;
            }
            DynamicObject dataPermDObj = null;
            if (dimObjMapFromDB.get(strDimObjId) != null) {
                dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
            }
            if (dataPermDObj == null) {
                emptyDataPermDObjCount++;
            }
        }

        String[] emptyDataPermIds = orm.genStringIds("perm_dataperm",
                emptyDataPermDObjCount);
        int emptyDataPermIdsIndex = 0;

        // Applies each dimension's cached node entries. Dimensions no longer on the page are
        // removed from the cache after the loop. A dimension without a stored data permission gets
        // a new object using the next pre-generated id.
        for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
            String strDimObjId = entry.getKey();
            if (!checkIfExistInDimObjEntryGrid(strDimObjId, view)) {
                // 不存在时加到要移除的机构缓存列表中
                forDelDimObjCache.add(strDimObjId);
                continue;
            }

            // 缓存中获取的根据实体类型存入的权限Map
            Map<String, Object> entityCacheMap = entry.getValue();
            DynamicObject dataPermDObj = null;

            if (dimObjMapFromDB.get(strDimObjId) != null) {
                dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
            }

            boolean dataPermDObjIfNull = false;
            if (dataPermDObj == null) {
                dataPermDObjIfNull = true;
                // A new data permission gets the same generated value as id and number. Its status
                // and enable values are fixed literals.
                dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
                String dataPermId = emptyDataPermIds[emptyDataPermIdsIndex++];
                dataPermDObj.set("id", dataPermId);
                dataPermDObj.set("number", dataPermId);
                dataPermDObj.set("status", "C");
                dataPermDObj.set("enable", "1");
                dataPermDObj.set("creator", RequestContext.get().getUserId());
                dataPermDObj.set("createtime", new Date());
            }

            // 循环该维度下缓存的全部权限
            for (Iterator<String> treeNodeKeySetIter = entityCacheMap.keySet().iterator(); treeNodeKeySetIter.hasNext();) {
                String curNodeId = treeNodeKeySetIter.next();
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);
                String cacheKey = new StringBuilder().append("nodeMap")
                        .append('$').append(strDimObjId)
                        .toString();
                // 节点不存在时加到要移除的节点缓存列表中
                if (!checkIfExistInDataPermTree(cacheKey, curNodeId, view)) {
                    forDelEntityCache.add(curNodeId);
                    continue;
                }

                //dataPerm [entity:[rule, status],...]
                String[] dataPermArr = getStrArrFromDataPermissionMap(entityCacheMap, curNodeId);
                // Entries with status "0" have already been applied or need no action, and a
                // missing or malformed pair is ignored; neither changes the database.
                if (dataPermArr == null || dataPermArr.length != 2 || "0".equals(dataPermArr[1])) {
                    continue;
                }

                // Status values follow recordDataPermToCache: 1 adds a rule row, 2 removes the
                // rows of the entity, 3 replaces the rule.
                if ("1".equals(dataPermArr[1])) {
                    // 新增
                    insertDataPermEntryRow(appId, entityNum, dataPermArr[0],
                            dataPermDObj, forInsertDataPermDObjs);
                } else if ("2".equals(dataPermArr[1])) {
                    // 删除
                    deleteDataPermEntryRow(appId, entityNum, dataPermDObj,
                            forUpdateDataPermDObjs, forDelDataPermIds);
                } else if ("3".equals(dataPermArr[1])) {
                    // 更新
                    updateDataPermEntryRow(appId, entityNum, dataPermArr[0],
                            dataPermDObj, forUpdateDataPermDObjs);
                }
                influenceForm.add(appId + "|" + entityNum);
                // 标志置零，下次不再操作缓存
                entityCacheMap.put(curNodeId, new String[] { dataPermArr[0], "0" });
            }

            // 收集数据，用于保存t_perm_userdataperm
            if (dataPermDObjIfNull) {
                // 如果原来没值才插入
                insertObjDataPerm(dataPermDObj, forInsertUserDataPermDObjs, strDimObjId, view, params);
            }

            // For each data permission marked for deletion, the links pointing to it are
            // queued for deletion as well.
            if (!forDelDataPermIds.isEmpty()) {
                // 放要删除的userdataperm id
                // t_perm_userdataperm
                for (DynamicObject userDataPerm : arrUserDataPerm) {
                    String dataPermId = userDataPerm.getString("dataperm");
                    String userDataPermId = userDataPerm.getString("id");
                    if (forDelDataPermIds.contains(dataPermId)) {
                        forDelUserDataPermDObjs.add(userDataPermId);
                    }
                }
            }

            // 将变化的存入到缓存
            for (String forDelNodeKey : forDelEntityCache) {
                entityCacheMap.remove(forDelNodeKey);
            }
            allDimObjDataPermCache.put(strDimObjId, entityCacheMap);
        }

        // 遍历结束后再移除不存在的机构缓存，避免遍历中修改集合
        for (String forDelDimObjId : forDelDimObjCache) {
            allDimObjDataPermCache.remove(forDelDimObjId);
        }

        // 需要删除的分条
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forDelDataPermIds)) {
            IDataEntityType idet = EntityMetadataCache
                    .getDataEntityType("perm_dataperm");
            DeleteServiceHelper.delete(idet,
                    forDelDataPermIds.toArray(new String[0]));
        }

        boolean needClearDynamicCache = false;

        //t_perm_dataperm
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forInsertDataPermDObjs)) {
            SaveServiceHelper
                    .save(forInsertDataPermDObjs.toArray(new DynamicObject[0]));
            forUpdateDataPermDObjs.removeAll(forInsertDataPermDObjs);
            needClearDynamicCache = true;
        }

        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forUpdateDataPermDObjs)) {
            SaveServiceHelper
                    .save(forUpdateDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        //t_perm_userdataperm
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forDelUserDataPermDObjs)) {
            IDataEntityType idet = EntityMetadataCache
                    .getDataEntityType("perm_userdataperm");
            DeleteServiceHelper.delete(idet,
                    forDelUserDataPermDObjs.toArray(new String[0]));
            needClearDynamicCache = true;
        }

        //t_perm_userdataperm
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forInsertUserDataPermDObjs)) {
            SaveServiceHelper.save(forInsertUserDataPermDObjs
                    .toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        //t_perm_userdataperm
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forUpdateUserDataPermDObjs)) {
            SaveServiceHelper.save(forUpdateUserDataPermDObjs
                    .toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        // Cached form data rights are cancelled only when change notification is on and something
        // was saved or at least one app and entity pair was affected. Each "app|entity" pair
        // becomes a one-entry map, for example "app1|bill1" becomes {"app1": "bill1"}. A failure
        // is only logged.
        if (PermCommonUtil.isEnableAuthorityChangeNotice() &&
                (needClearDynamicCache || !kd.bos.orm.util.CollectionUtils.isEmpty(influenceForm))) {
            try {
                //处理字符串 转换成客户端格式
                // {"bizapp1":"entity1","bizapp2":"entity2","bizapp3":"entity3"}
                List<Map<String, String>> influenceBizEntityInfo = new ArrayList<Map<String, String>>(influenceForm.size());
                for (String info : influenceForm) {
                    String[] infoArr = info.split("\\|");
                    Map<String, String> infoMap = new HashMap<String, String>(1);
                    // bizapp2:entity2
                    infoMap.put(infoArr[0], infoArr[1]);
                    influenceBizEntityInfo.add(infoMap);
                }

                List<Long> userIds = new ArrayList<Long>(10);
                userIds.add(userId);
                FormConfigFactory.cancelShowFormDataRights(userIds, influenceBizEntityInfo);
            } catch (Exception e) {
                // 捕获异常，不影响单据的正常保存
                log.warn("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
            }
        }

        // 最后把数据存入缓存中
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        // The cache is written back even when nothing changed, keeping the "0" status marks and
        // the removed dimensions and nodes.
        permPageCacheUtil.put("dataPermCache",
                SerializationUtils.toJsonString(allDimObjDataPermCache));
    }

    /**
     * Reads fieldPermCache: dimension id mapped to "entityNum@appId", mapped to a list of field
     * maps with fieldperm_fieldnum and fieldperm_rowcondition. An empty cache gives an empty map.
     */
    private Map getFieldPermInfoFromCache(IFormView view) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map resultMap = null;
        String jsonStr = permPageCacheUtil.get("fieldPermCache");
        if (StringUtils.isEmpty(jsonStr)) {
            resultMap = new HashMap();
        } else {
            resultMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        }

        return resultMap;
    }

    /**
     * Maps each page row's org_id text to its raw include-subordinates value; if an id appears
     * twice, the later row wins.
     */
    private Map<String, Object> getAllDimObjIds(IFormView view) {
        IDataModel iDataModel = view.getModel();
        int count = iDataModel.getEntryRowCount(getLeftEntryControlKey());
        Map<String, Object> result = new HashMap<String, Object>(count);
        for (int i = 0; i < count; i++) {
            String dimObjId = (String) iDataModel.getValue("org_id", i);
            Object includeSubOrg = iDataModel.getValue("org_include_sub_org", i);
            result.put(dimObjId, includeSubOrg);
        }
        return result;
    }

    /**
     * 获取树节点缓存中全部实体的key（entityNum@appId）
     *
     * @param cacheKey 缓存key
     * @param view
     * @return
     */
    private List<String> getAllEntityKey(String cacheKey, IFormView view) {
        String strOrgId = null;
        if (cacheKey.contains("$")) {
            strOrgId = cacheKey.substring(cacheKey.indexOf('$') + 1);
        }
        Long orgId = strOrgId != null ? Long.valueOf(Long.parseLong(strOrgId)) : null;
        if (orgId == null) {
            TreeView funcPermTreeView = (TreeView) view.getControl("tree_funcperm");
            cacheKey = new StringBuilder().append("nodeMap").append('$').append(funcPermTreeView.getKey())
                    .toString();
        } else {
            cacheKey = "nodeMap";
        }
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, cacheKey, orgId);

        List<String> entityKeyList = new ArrayList<String>();
        for (String nodeId : nodeMap.keySet()) {
            // Only nodes whose id contains "#entity" are entity nodes; application and other nodes
            // are ignored.
            if (nodeId.contains("#entity")) {
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                String entityKey = new StringBuilder()
                        .append(entityNum).append("@").append(appId).toString();
                entityKeyList.add(entityKey);
            }
        }
        return entityKeyList;
    }

    /**
     * 保存字段权限信息对象
     *
     * @param objFieldPermObj
     *            t_perm_userfieldperm
     * @param cacheMap
     *            entityNum@appId, 该实体下选中的字段集合
     * @param forDelFieldPermObj
     *            待删除的字段权限Id
     * @param forDelObjFieldPermObj
     *            待删除的用户字段权限Id
     * @param fieldPermKey
     * @param fieldPermIdKey
     * @return 一对一
     */
    private DynamicObject saveFieldPermObj(DynamicObject objFieldPermObj, Map<String, List<Map<String, String>>> cacheMap,
                                           List<String> forDelFieldPermObj, List<String> forDelObjFieldPermObj, String fieldPermKey, String fieldPermIdKey) {
        //给perm_fieldperm赋值
        ORM orm = ORM.create();
        DynamicObject fieldPermObj = objFieldPermObj.getDynamicObject(fieldPermKey);
        if (fieldPermObj == null) {
            fieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
            String newId = orm.genStringId("perm_fieldperm");
            String newNum = orm.genStringId("perm_fieldperm");
            fieldPermObj.set("number", newNum);
            fieldPermObj.set("id", newId);
            objFieldPermObj.set(fieldPermKey, fieldPermObj);
        } else {
            // The existing object is reloaded with its number, entity, app, field name and row
            // condition, so the rows can be compared by value.
            String fieldPermId = objFieldPermObj.getString(fieldPermIdKey);
            QFilter[] arrFieldPermQFilter = {new QFilter("id", "=", fieldPermId)};
            StringBuilder sbFieldPermField = new StringBuilder();
            sbFieldPermField.append("number").append(", ")
                    .append("entitytype").append(", ")
                    .append("bizapp").append(", ")
                    .append("fieldname").append(", ")
                    .append("rowcondition");

            DynamicObject[] arrFieldPermObj = BusinessDataServiceHelper
                    .load("perm_fieldperm", sbFieldPermField.toString(), arrFieldPermQFilter);
            if (arrFieldPermObj != null && arrFieldPermObj.length > 0) {
                fieldPermObj = arrFieldPermObj[0];
                objFieldPermObj.set(fieldPermKey, fieldPermObj);
            }
        }

        DynamicObjectCollection fieldPermRule = fieldPermObj.getDynamicObjectCollection("fieldrule");
        // 首先进行移除操作，移除掉的为用户取消打钩的。
        if (fieldPermRule != null) {
            // entityNum@appId
            Iterator<DynamicObject> iterator = fieldPermRule.iterator();
            // 首先去掉缓存中没有的，缓存中不存在一定是要移除的。
            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();
                String entityNumFromDB = row.getString("entitytype.id");
                String appIdFromDB = row.getString("bizapp.id");
                String fieldNumFromDB = row.getString("fieldname");
                String entityKeyFromDB = new StringBuilder().append(entityNumFromDB).append("@").append(appIdFromDB).toString();
                boolean ifFound = false;
                // 首先从缓存中找
                loop1: for (Map.Entry<String, List<Map<String, String>>> entry : cacheMap.entrySet()) {
                    String entityKeyFromCache = entry.getKey();
                    List<Map<String, String>> fieldPermRuleFromCache = entry.getValue();
                    for (Map<String, String> rowMap : fieldPermRuleFromCache) {
                        String fieldNumFromCache = rowMap.get("fieldperm_fieldnum");
                        if (entityKeyFromCache.equals(entityKeyFromDB) && fieldNumFromCache.equals(fieldNumFromDB)) {
                            ifFound = true;
                            break loop1;
                        }
                    }
                }
                if (!ifFound) {
                    iterator.remove();
                }

            }
        }

        // 其次把缓存中不在DB中的数据加进来
        List<DynamicObject> forAddEntryRows = new ArrayList<DynamicObject>();
        for (Map.Entry<String, List<Map<String, String>>> entry : cacheMap.entrySet()) {
            String entityKeyFromCache = entry.getKey();
            // Cache keys must contain '@'; the entity number is the text before the first '@' and
            // the app id is the text after it.
            String entityNumFromCache = entityKeyFromCache.substring(0, entityKeyFromCache.indexOf('@'));
            String appIdFromCache = entityKeyFromCache.substring(entityKeyFromCache.indexOf('@') + 1);
            // 获取缓存中的字段
            List<Map<String, String>> fieldPermRuleFromCache = entry.getValue();
            // An empty field list means every field of that entity was unticked. All its rows are
            // removed, and if the object has no rows left it is put on the delete list along with
            // its user link, each only once.
            if (fieldPermRuleFromCache == null || fieldPermRuleFromCache.size() == 0) {
                // 缓存中该实体的字段已清空，要删除该实体对应的权限信息
                if (fieldPermRule != null) {
                    Iterator<DynamicObject> iterator = fieldPermRule.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject row = iterator.next();
                        String appIdFromDB = row.getString("bizapp.id");
                        String entityNumFromDB = row.getString("entitytype.id");
                        String entKeyFromDB = new StringBuilder()
                                .append(entityNumFromDB).append("@").append(appIdFromDB).toString();
                        if (entityKeyFromCache.equals(entKeyFromDB)) {
                            iterator.remove();
                        }
                    }
                    // 字段规则中已经没有数据了，要删除分条数据
                    if (fieldPermRule.size() == 0) {
                        if (!forDelFieldPermObj.contains(fieldPermObj.getString("id"))) {
                            forDelFieldPermObj.add(fieldPermObj.getString("id"));
                        }
                        String objFieldPermId = objFieldPermObj.getString("id");
                        if (StringUtils.isNotEmpty(objFieldPermId)
                                && !forDelObjFieldPermObj.contains(objFieldPermObj.getString("id"))) {
                            forDelObjFieldPermObj.add(objFieldPermObj.getString("id"));
                        }
                    }
                }
                continue;
            }

            forAddEntryRows.clear();
            for (Map<String, String> rowMap : fieldPermRuleFromCache) {
                // 判断DB是否包含缓存中的数据
                String fieldNumFromCache = rowMap.get("fieldperm_fieldnum");
                String rowConditionFromCache = rowMap.get("fieldperm_rowcondition");
                boolean ifFound = false;

                if (fieldPermRule != null) {
                    loop3: for (DynamicObject row : fieldPermRule) {
                        String entityNumFromDB = row.getString("entitytype.id");
                        String appIdFromDB = row.getString("bizapp.id");
                        String fieldNumFromDB = row.getString("fieldname");
                        String entityKeyFromDB = new StringBuilder()
                                .append(entityNumFromDB).append("@").append(appIdFromDB).toString();
                        if (entityKeyFromCache.equals(entityKeyFromDB) &&
                                fieldNumFromCache.equals(fieldNumFromDB)) {
                            ifFound = true;
                            // 已经存在
                            // 更新行过滤条件。
                            row.set("rowcondition", rowConditionFromCache);
                            break loop3;
                        }
                    }
                }

                // 已经找到的数据，不用添加
                if (ifFound) {
                    continue;
                }

                // 未找到则需要添加
                IDataEntityType fieldPermRuleRowType =
                        ((EntryProp) fieldPermObj.getDynamicObjectType().getProperty(
                                "fieldrule")).getItemType();
                DynamicObject entryRow = new DynamicObject(
                        (DynamicObjectType) fieldPermRuleRowType);
                entryRow.set("bizapp", appIdFromCache);
                entryRow.set("entitytype", entityNumFromCache);
                entryRow.set("fieldname", fieldNumFromCache);
                //行过滤条件，可能为null
                entryRow.set("rowcondition", rowConditionFromCache);
                forAddEntryRows.add(entryRow);
            }

            for (DynamicObject forAddEntryRow : forAddEntryRows) {
                fieldPermRule.add(forAddEntryRow);
                // 要避免fieldperm对象本身被删除
                if (forDelFieldPermObj.contains(fieldPermObj.getString("id"))) {
                    forDelFieldPermObj.remove(fieldPermObj.getString("id"));
                }
                // 要避免fieldperm对应的中间表t_perm_userfieldperm被删除
                if (forDelObjFieldPermObj.contains(objFieldPermObj.getString("id"))) {
                    forDelObjFieldPermObj.remove(objFieldPermObj.getString("id"));
                }
            }
        }

        fieldPermObj.set("fieldrule", fieldPermRule);
        return fieldPermObj;
    }

    /**
     * Builds a new perm_userfieldperm link, with the include-subordinates value from the page,
     * together with its field permission, for one dimension. Entity keys no longer in that
     * dimension's tree are dropped first. Removing through the key-set iterator also removes them
     * from cacheMap itself, which is the map held inside the caller's fieldPermCache. An empty
     * cache, before or after pruning, returns an empty map, and the caller skips the dimension.
     */
    private Map<String, Object> saveFieldPermByEntityCache(Long dimObjId,
                                                           Object includeSubOrg, Long userId, Map<String, List<Map<String, String>>> cacheMap, String cacheKey, IFormView view, Map<String, Object> params) {
        HashMap<String, Object> returnMap = new HashMap<String, Object>(1);

        if (kd.bos.orm.util.CollectionUtils.isEmpty(cacheMap)) {
            return returnMap;
        }

        String curCtrlType = null;

        // 因为有可能删除缓存，所以需要缓存field
        Set<String> entityKeyCacheSet = cacheMap.keySet();

        if (!kd.bos.orm.util.CollectionUtils.isEmpty(entityKeyCacheSet)) {
            List<String> allEntityKeyList = getAllEntityKey(cacheKey, view);
            // 将字段缓存信息与之对照，没有的就删除
            for (Iterator<String> iterator = entityKeyCacheSet.iterator(); iterator
                    .hasNext();) {
                String entityKey = iterator.next();
                if (!allEntityKeyList.contains(entityKey)) {
                    iterator.remove();
                }
            }
        }

        if (kd.bos.orm.util.CollectionUtils.isEmpty(cacheMap)) {
            return returnMap;
        }

        // 用户字段权限t_perm_userfieldperm
        DynamicObject userFieldPermObj = BusinessDataServiceHelper
                .newDynamicObject("perm_userfieldperm");
        userFieldPermObj.set("user", userId);
        userFieldPermObj.set("org", dimObjId);
        curCtrlType = (String) params.get("curCtrlType");
        userFieldPermObj.set("dimtype", curCtrlType);

        userFieldPermObj.set("includesuborg", includeSubOrg);

        // 字段权限t_perm_fieldperm
        List<String> forDelFieldPermObj = new ArrayList<String>();
        //t_perm_userfieldperm
        List<String> forDelUserFieldPermObj = new ArrayList<String>();
        // The link object is new, so it has no field permission yet, and saveFieldPermObj builds
        // the field permission from the cache alone.
        DynamicObject fieldPermObj = saveFieldPermObj(userFieldPermObj, cacheMap,
                forDelFieldPermObj, forDelUserFieldPermObj, "fieldperm",
                "fieldperm.id");
        returnMap.put("forDelFieldPermObj", forDelFieldPermObj);
        returnMap.put("forDelUserFieldPermObj", forDelUserFieldPermObj);
        returnMap.put("fieldPermObj", fieldPermObj);
        returnMap.put("userFieldPermObj", userFieldPermObj);

        return returnMap;
    }

    /**
     * 保存字段权限
     *
     * @param userId
     * @param forDelDimObjIds
     * @param view
     * @param params
     */
    protected void saveFieldPerm(Long userId, List<Long> forDelDimObjIds, IFormView view, Map<String, Object> params) {
        Map<String, LinkedList<DynamicObject>> map = new HashMap<>(2);
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache =
                getFieldPermInfoFromCache(view);

        //key dimobjid ； value 是否包含下级
        Map<String, Object> allDimObjIds = getAllDimObjIds(view);

        Map<String, Object> returnMap = null;

        String key;
        for (Map.Entry<String, Object> dimObjInfo : allDimObjIds.entrySet()) {
            key = dimObjInfo.getKey();
            Long keyLong = Long.parseLong(key);
            // Page rows outside the changed dimensions are skipped, matching the delete filters
            // below.
            if (!forDelDimObjIds.contains(keyLong)) {
                continue;
            }

            // 用户 =》 实体 、实体下字段集合
            Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(key);
            if (kd.bos.orm.util.CollectionUtils.isEmpty(entityCache)) {
                continue;
            }
            // The key "tree_fieldperm$<id>" is only used so that getAllEntityKey can pull the org
            // id out of it.
            String cacheKey = new StringBuilder().append(
                    "tree_fieldperm").append('$').append(key).toString();
            // 是否包含子组织
            returnMap = saveFieldPermByEntityCache(keyLong, dimObjInfo.getValue(),
                    userId, entityCache, cacheKey, view, params);
            if (kd.bos.orm.util.CollectionUtils.isEmpty(returnMap)) {
                continue;
            }
            Object fieldPermObj = returnMap.get("fieldPermObj");
            if (null != fieldPermObj) {
                map.computeIfAbsent("fieldPermObj", k -> new LinkedList<>()).add((DynamicObject) fieldPermObj);
            }
            Object userFieldPermObj = returnMap.get("userFieldPermObj");
            if (null != userFieldPermObj) {
                map.computeIfAbsent("userFieldPermObj", k -> new LinkedList<>()).add((DynamicObject) userFieldPermObj);
            }
        }

        String curCtrlType = (String) params.get("curCtrlType");
        DynamicObjectCollection userFieldPermDoc = QueryServiceHelper.query(
                "perm_userfieldperm",
                "fieldperm.id",
                new QFilter[] { new QFilter("user", "=", userId),
                        new QFilter("org", "in", forDelDimObjIds),
                        new QFilter("dimtype", "=", curCtrlType) });

        // The ids are collected before the transaction, because the links that point to them are
        // deleted inside it.
        Set<String> fieldPermIdSet = userFieldPermDoc.stream().map(x -> x.getString("fieldperm.id")).collect(Collectors.toSet());

        // Deletes run before saves, so after the transaction only the newly built objects remain
        // for these dimensions. Any failure rolls back both deletes and saves and is rethrown as
        // KDBizException for dealMainBusi's catch block.
        try (TXHandle h = TX.required()) {
            try {
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(fieldPermIdSet)) {
                    DeleteServiceHelper.delete("perm_fieldperm",
                            new QFilter[] { new QFilter("id", "in", fieldPermIdSet) });
                }
                DeleteServiceHelper.delete("perm_userfieldperm",
                        new QFilter[] { new QFilter("user", "=", userId),
                                new QFilter("org", "in", forDelDimObjIds),
                                new QFilter("dimtype", "=", curCtrlType) });

                LinkedList<DynamicObject> fieldPermObjList = map.get("fieldPermObj");
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(fieldPermObjList)) {
                    SaveServiceHelper.save(fieldPermObjList.toArray(new DynamicObject[fieldPermObjList.size()]));
                }

                LinkedList<DynamicObject> userFieldPermObjList = map.get("userFieldPermObj");
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(userFieldPermObjList)) {
                    SaveServiceHelper.save(userFieldPermObjList.toArray(new DynamicObject[userFieldPermObjList.size()]));
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermTask.saveFieldPerm tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[]{});
            }
        }
    }

    /**
     * 清除维度对象对应的树页面缓存
     *
     * @param forDelDimObjIds
     * @param view
     */
    private void clearDimObjPageCache(List<Long> forDelDimObjIds, IFormView view) {
        for (int i = 0; i < forDelDimObjIds.size(); i++) {
            Long delDimObjId = forDelDimObjIds.get(i);
            if (delDimObjId == null || delDimObjId == 0) {
                continue;
            }

            String cacheKeyFuncPerm = new StringBuilder()
                    .append("tree_funcperm").append('$')
                    .append(delDimObjId).toString();

            String cacheKeyFieldPerm = new StringBuilder()
                    .append("tree_fieldperm").append('$')
                    .append(delDimObjId).toString();

            String cacheKeyDataPerm = new StringBuilder()
                    .append("tree_dataperm").append('$')
                    .append(delDimObjId).toString();

            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
            permPageCacheUtil.remove(cacheKeyFuncPerm);
            permPageCacheUtil.remove(cacheKeyFieldPerm);
            permPageCacheUtil.remove(cacheKeyDataPerm);
        }
    }

    /**
     * 检测权限分配项是否过大
     *
     * @param view
     * @return
     */
    private boolean notifyTooMuchAssignPerm(IFormView view) {
        String strUserId = (String) view.getFormShowParameter().getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = String.valueOf(RequestContext.get().getCurrUserId());
        }
        Long userId = Long.valueOf(strUserId);
        int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
        if (assignPermCount > 400000) {
            // 弹框提示
            wrapFeedBack(false, "showMess",
                    ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                            "UserDirectAssignPermTask_19", systemTypeFormplugin, new Object[0]),
                    null);
            return true;
        }
        return false;
    }

    /**
     * t_perm_userperm / t_perm_userpermdetail
     *
     * @param mParamList
     * @param dParamList
     * @param inParams
     */
    private void saveFuncPerm2DB(Long uId, String detailDimType,
                                 Set<String> mayChangedDimId, List<Object[]> mParamList,
                                 List<Object[]> dParamList, Map<String, Object> inParams) {
        try {
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(mayChangedDimId)) {
                String curCtrlType = (String) inParams.get("curCtrlType");
                List<String> mayChangedDimIdList = mayChangedDimId.stream().map(String::valueOf).collect(Collectors.toList());
                // The ids are joined straight into the IN list, so every member must already be
                // numeric; dealMainBusi parses each one with Long.valueOf before calling this.
                String mayChangedDimIdSte = String.join(",", mayChangedDimIdList);
                //t_perm_userpermdetail
                DB.execute(DBRoute.permission,
                        "delete from t_perm_userpermdetail where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimId in(" + mayChangedDimIdSte + ") and fdimtype = ? ",
                        new Object[] { uId, detailDimType });
                //t_perm_userperm
                DB.execute(DBRoute.permission,
                        "delete from t_perm_userperm where fuserid = ? and forgid in(" + mayChangedDimIdSte + ") and fdimtype = ? ",
                        new Object[] { uId, curCtrlType });
            }
            //t_perm_userperm
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(mParamList)) {
                String mainTSql = "insert into t_perm_userperm (fid, fuserid, forgid, fisincludesuborg, fdimtype) values(?,?,?,?,?)";
                SqlUtil.asyncInsertThrowE(mParamList, mainTSql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata);
            }
            //t_perm_userpermdetail
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(dParamList)) {
                String detailSql = "insert into t_perm_userpermdetail "
                        + "(fid, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid , fsource, fuserid, fdimid, fisincludesub, fdimtype) "
                        + "values(?,?,?,?,?,?,?,?,?,?,?,?)";
                SqlUtil.asyncInsertThrowE(dParamList, detailSql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata);
            }
        } catch (Exception e) {
            log.warn("UserDirectAssignPermTask.saveFuncPerm2DB tx error", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 功能权限赋值操作详情信息集合
     * 封装callable，为多线程异步赋值做准备
     *
     * @param paraMap 参数装配
     * @return callable
     */
    private Callable<Map<String, Object>> wrapDetailParamCallable(Map<String, Object> paraMap) {
        return new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                Map<String, Object> map = new HashMap<>(3);
                //t_perm_userpermdetail
                map.put("dParamList", new ArrayList<>(1));
                //必要信息
                map.put("busiCheckMsg", "");
                map.put("appEntityMap", new HashMap<>(1));
                try {
                    Long userId = (Long) paraMap.get("uId");
                    String appNum = (String) paraMap.get("appNum");
                    Long curDimObjId = (Long) paraMap.get("curDimObjId");
                    boolean includeSubOrg = (boolean) paraMap.get("includeSubOrg");
                    String detailDimType = (String) paraMap.get("detailDimType");
                    TreeView funcPermTreeView = (TreeView) paraMap.get("funcPermTreeView");
                    TreeView fieldPermTreeView = (TreeView) paraMap.get("fieldPermTreeView");
                    TreeView dataPermTreeView = (TreeView) paraMap.get("dataPermTreeView");
                    Set<String> finalMayChangedDimId = (Set<String>) paraMap.get("finalMayChangedDimId");
                    String dimObjName = (String) paraMap.get("dimObjName");
                    int i = (Integer) paraMap.get("index");
                    String mainFId = (String) paraMap.get("mainFId");
                    TreeView allFuncPermTreeView = (TreeView) paraMap.get("allFuncPermTreeView");
                    String curCtrlType = (String) paraMap.get("curCtrlType");
                    String curDimObjIdStr = String.valueOf(curDimObjId);

                    //全部权限树的json重新赋给tree
                    Map<String, Object> treeParaMap = new HashMap<>(16);
                    treeParaMap.put("allFuncPermTreeView", allFuncPermTreeView);
                    treeParaMap.put("userTreeViews", new TreeView[] { funcPermTreeView, fieldPermTreeView, dataPermTreeView });
                    treeParaMap.put("pIds", Collections.singleton(curDimObjIdStr));
                    treeParaMap.put("pAppNum", appNum);
                    treeParaMap.put("pDimension", curCtrlType);
                    treeParaMap.put("curorgId", curDimObjId);
                    treeParaMap.put("pEnable", true);
                    treeParaMap.put("customParam", null);
                    // The tree utility rebuilds the user's current functional permission data for
                    // this one dimension from the full tree and the three user trees, using the
                    // app number and control type.
                    UserFuncPermTreeUtil util = new UserFuncPermTreeUtil(treeParaMap);
                    List<Map<String, String>> userPermInfoList = util.getCurPermData();
                    if (kd.bos.orm.util.CollectionUtils.isEmpty(userPermInfoList)) {
                        String info = String.format(ResManager.loadKDString("%1$s列表第%2$s行的“%3$s”未分配功能权限。",
                                "UserDirectAssignPermTask_10",
                                systemTypeFormplugin, new Object[0]),
                                PermCommonUtil.getDimTypeName(curCtrlType), String.valueOf(i + 1), dimObjName);
                        map.put("busiCheckMsg", info);
                        return map;
                    }

                    //t_perm_userperm
                    int size = userPermInfoList.size();
                    // One global id per permission entry; detailFIds[j] is the detail row id of
                    // entry j.
                    long[] detailFIds = DB.genGlobalLongIds(size);
                    //app_entity
                    Map<String, Set<String>> appEntityMap = new HashMap<>(8);
                    //t_perm_userpermdetail
                    List<Object[]> dParamList = new ArrayList<>(size);
                    Object[] dParamObj;
                    for (int j = 0; j < size; j++) {
                        Map<String, String> data = userPermInfoList.get(j);
                        if (!finalMayChangedDimId.contains(curDimObjIdStr)) {
                            continue;
                        }
                        //组装t_perm_userpermdetail表参数
                        String appId = data.get("appId");
                        String entityNum = data.get("entityNumber");
                        String permItemId = data.get("permItemId");
                        // The element order matches the detail insert: main row id, detail id,
                        // sequence 0, a fixed control mode literal, permission item, entity, app,
                        // a fixed source literal, user, dimension, include-subordinates flag,
                        // detail dimension type.
                        dParamObj = new Object[] {mainFId, detailFIds[j], 0, "10", permItemId, entityNum, appId,
                            "1", userId, curDimObjId, includeSubOrg, detailDimType };
                        dParamList.add(dParamObj);

                        //组装license
                        //appId:[entityNum]
                        appEntityMap.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
                    }

                    map.put("dParamList", dParamList);
                    map.put("appEntityMap", appEntityMap);
                    return map;
                } catch (Exception e) {
                    log.warn("UserDirectAssignPermTask.wrapDetailParamCallable error.", e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[]{});
                }
            }
        };
    }

    /**
     * Chooses the page column that holds the dimension id: org_id for organization dimensions,
     * org_number_id for the two model control types named here, and dim_num_id for every other
     * type.
     */
    private String getCurDimObjIdStr(boolean checkOrgDim, DynamicObject dimObj, String curCtrlType) {
        //组装t_perm_userperm表参数
        if (checkOrgDim) {
            return dimObj.getString("org_id");
        } else if ("DIM_BCM_MODEL".equals(curCtrlType) || "bcm_model".equals(curCtrlType)) {
            return dimObj.getString("org_number_id");
        } else if ("DIM_EPM_MODEL".equals(curCtrlType)) {
            return dimObj.getString("dim_num_id");
        } else {
            return dimObj.getString("dim_num_id");
        }
    }

    /**
     * 记录数据变更标记
     *
     * @param view
     *            当前viewApi对象
     */
    protected void recordDataChangeFlag(IFormView view) {
        IDataModel iDataModel = view.getModel();
        Boolean ifDataChanged = (Boolean) iDataModel.getValue("datachangeflag");
        iDataModel.setValue("datachangeflag", !ifDataChanged);
    }

    /**
     * 记录数据权限
     *
     * @param focusNodeId
     *            焦点节点Id
     * @param dataPermJson
     *            数据权限
     * @param dataStatus 数据状态 0不需要操作、1新增、2删除、3更新
     * @param dimObjId
     *            维度对象Id
     * @param view
     *            当前viewApi对象
     */
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson,
                                         String dataStatus, String dimObjId, IFormView view) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Map<String, String[]>> ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);

        String strDimObjId = String.valueOf(getCurSelDimObjId(view));
        Map<String, String[]> dimObjRuleMap = null;
        if (StringUtils.isNotEmpty(dimObjId)) {
            dimObjRuleMap = ruleMap.get(dimObjId);
        } else {
            dimObjRuleMap = ruleMap.get(strDimObjId);
        }

        if (dimObjRuleMap == null) {
            dimObjRuleMap = new HashMap<String, String[]>();
        }

        String realFocusNodeId = getRealPreviousFoucusNodeId(focusNodeId);

        dimObjRuleMap.put(realFocusNodeId, new String[] { dataPermJson, dataStatus });

        if (StringUtils.isNotEmpty(dimObjId)) {
            ruleMap.put(dimObjId, dimObjRuleMap);
        } else {
            ruleMap.put(strDimObjId, dimObjRuleMap);
        }

        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
    }

    /**
     * Gives the page cache key for the entities that already have a data permission on one org,
     * for example "1001" gives "pageCache_hasSetDataPerm_1001". Empty, "-1" and "null" all share
     * the base key.
     */
    public String getPageCacheSetDataPermKey(String orgId) {
        if (StringUtils.isNotEmpty(orgId)
                && !"-1".equals(orgId)
                && !"null".equals(orgId)) {
            return "pageCache_hasSetDataPerm_" + orgId;
        } else {
            return "pageCache_hasSetDataPerm";
        }
    }

    /**
     * Reads a node's [rule, status] pair whether it is still a String array or has become a list
     * after a JSON round trip. A list shorter than 2, a missing node or any other value type gives
     * null.
     */
    protected String[] getStrArrFromDataPermissionMap(Map<String, Object> orgRuleMap, String nodeId) {
        Object orgRuleMapValue = orgRuleMap.get(nodeId);
        String[] arrDataPerm = null;
        if (orgRuleMapValue instanceof List) {// JSON
            List<String> valueList = (List<String>) orgRuleMapValue;
            if (valueList == null || valueList.size() < 2) {
                return null;
            }
            arrDataPerm = new String[] { valueList.get(0), valueList.get(1) };
        } else if (orgRuleMapValue instanceof String[]) {
            arrDataPerm = (String[]) orgRuleMapValue;
        }
        return arrDataPerm;
    }

    /**
     * Returns the text after the first '$', so "a$b" gives "b" and "a$b$c" gives "b$c". Ids
     * without '$', and null, are returned unchanged.
     */
    protected String getRealPreviousFoucusNodeId(String previousFocusNodeId) {
        String realPreviousFocusNodeId = null;
        if (previousFocusNodeId != null && previousFocusNodeId.contains("$")) {
            realPreviousFocusNodeId = previousFocusNodeId
                    .substring(previousFocusNodeId.indexOf('$') + 1,
                            previousFocusNodeId.length());
        } else {
            realPreviousFocusNodeId = previousFocusNodeId;
        }

        return realPreviousFocusNodeId;
    }

    /**
     * Returns true when the request query string contains one of ac=release, ac=close, ac=loadData
     * or ac=selectTab as a whole parameter, for example "ac=close&x=1". Tree loading is skipped
     * for these requests.
     */
    private boolean reqReturn() {
        String queryString = RequestContext.get().getQueryString();
        log.debug("\n reqReturn, queryString:{}", queryString);
        if (StringUtils.isNotEmpty(queryString)) {
            String[] split = queryString.split("&");
            log.debug("\n reqReturn, queryString:{}, split:{}",
                    queryString, JSON.toJSONString(split));
            boolean present = Arrays.stream(split)
                    .filter(x -> "ac=release".equals(x) ||
                            "ac=close".equals(x) ||
                            "ac=loadData".equals(x) ||
                            "ac=selectTab".equals(x))
                    .findFirst().isPresent();
            log.debug("\n reqReturn, queryString:{}, split:{}, present:{}",
                    queryString, JSON.toJSONString(split), present);
            if (present) {
                return true;
            }
        }
        log.debug("\n reqReturn, queryString:{}, after", queryString);
        return false;
    }

    /**
     * Turns the selected grid rows into dimension ids. No selection, or the select-all marker
     * {-1}, gives an empty list. Indexes past the last row are skipped, and a row with an empty
     * org_id adds -1.
     */
    private List<Long> getCurSelDimObjIds(IFormView view) {
        EntryGrid eg = (EntryGrid) view.getControl(getLeftEntryControlKey());
        int[] rows = eg.getSelectRows();
        if (rows == null || rows.length == 0) {
            return new ArrayList<Long>();
        }
        // selectAll的情况下返回{-1}
        int rowsLength = rows.length;
        if (1 == rowsLength && -1 == rows[0]) {
            return new ArrayList<Long>();
        }
        List<Long> dimObjIds = new ArrayList<Long>(rowsLength);
        IDataModel iDataModel = view.getModel();
        DynamicObjectCollection entryEntity = iDataModel.getEntryEntity(getLeftEntryControlKey());
        int entrySize = entryEntity.size();
        for (int i = 0; i < rowsLength; i++) {
            if (rows[i] > entrySize - 1) {
                continue;
            }
            String strDimObjId = ((DynamicObject) entryEntity.get(rows[i])).getString("org_id");
            Long dimObjId = null;
            if (StringUtils.isNotEmpty(strDimObjId)) {
                dimObjId = Long.parseLong(strDimObjId);
            } else {
                dimObjId = -1L;
            }
            dimObjIds.add(dimObjId);
        }
        return dimObjIds;
    }

    /**
     * Returns null for the requests listed in reqReturn, or when no row is selected. Otherwise it
     * builds the tree utility from the full tree and the three user trees for the selected
     * dimensions, with the focused one as current, and calls initListener before returning it.
     */
    private UserFuncPermTreeUtil initialUserFuncPermTreeUtil(
            String appNum, String permDimType, Map<String, Object> inParams, IFormView view) {

        if (reqReturn()) {
            return null;
        }

        UserFuncPermTreeUtil userFuncPermTreeUtil = null;
        List<Long> dimObjIds = getCurSelDimObjIds(view);
        // 将当前焦点行记录下来
        Long curDimObjId = getCurSelDimObjId(view);
        // 当选择机构不为空才加载功能权限树
        if (dimObjIds != null && dimObjIds.size() > 0) {

            // 全部的功能权限树
            TreeView allFuncPermTreeView = (TreeView) view
                    .getControl("tree_allfunctionperm");

            TreeView funcPermTreeView = (TreeView) view
                    .getControl("tree_funcperm");
            //支持字段权限，初始化字段权限树控件
            TreeView fieldPermTreeView = (TreeView) view
                    .getControl("tree_fieldperm");
            //支持数据权限，初始化数据权限树控件
            TreeView dataPermTreeView = (TreeView) view
                    .getControl("tree_dataperm");

            userFuncPermTreeUtil = new UserFuncPermTreeUtil(
                    allFuncPermTreeView,
                    new TreeView[] { funcPermTreeView, fieldPermTreeView, dataPermTreeView },
                    dimObjIds,
                    appNum,
                    permDimType,
                    curDimObjId);
            userFuncPermTreeUtil.initListener();
        }
        return userFuncPermTreeUtil;
    }

    /**
     * Compares the rule stored in the cache for the previously focused node with the filter grid's
     * current condition and records the result. Empty before and valid now gives status 1; both
     * present but different gives 3; present before and empty now gives 2; the same text records
     * nothing. Each recorded change also flips the data change flag and updates the set of entity
     * keys with a data permission for that org in the page cache.
     */
    protected void checkAndUpdateDataPermStatus(String previousFocusNodeId,
            Map<String, Object> orgRuleMap, Map<String, Object> inParams,
            IFormView view) {
        String realPreviousFocusNodeId = getRealPreviousFoucusNodeId(previousFocusNodeId);
        String[] arrDataPerm = getStrArrFromDataPermissionMap(orgRuleMap,
                realPreviousFocusNodeId);

        FilterGrid filterGrid = (FilterGrid) view.getControl("filtergrid_dataperm");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterRowList = fc.getFilterRow();
        // 目标数据规则是否是符合要求的，是否为空
        boolean validFilterCondition = false;
        String newDataPermJson = null;
        // A condition with no filter rows counts as empty, so clearing every row of the grid
        // deletes the rule.
        if (filterRowList == null || filterRowList.isEmpty()) {// 不合规
            validFilterCondition = false;
        } else {
            validFilterCondition = true;
            newDataPermJson = SerializationUtils.toJsonString(fc);
        }
        // orgRuleMap must carry "orgId" as a String array; recordPreviousDataPerm puts it there
        // before calling.
        String orgId = ((String[]) orgRuleMap.get("orgId"))[0];
        List<String> hasSetEntityKeysList = new ArrayList<String>();
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        // 应用编码
        String appNum = permPageCacheUtil.get("FormShowParam_appNum");
        // 维度类型
        String curCtrlType = (String) inParams.get("curCtrlType");
        UserFuncPermTreeUtil userFuncPermTreeUtil = initialUserFuncPermTreeUtil(appNum, curCtrlType, inParams, view);
        if (userFuncPermTreeUtil != null) {
            hasSetEntityKeysList = userFuncPermTreeUtil
                    .getHasSetPermEntityKeys(getPageCacheSetDataPermKey(orgId));
        }

        Set<String> hasSetEntityKeysSet = new HashSet<String>();
        if (null != hasSetEntityKeysList && hasSetEntityKeysList.size() > 0) {
            hasSetEntityKeysSet = new HashSet<String>(hasSetEntityKeysList);
        }

        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(previousFocusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(previousFocusNodeId);
        // Entity keys use the form "entityNum@appId", the same form getAllEntityKey produces.
        String entityKey = entityNum + '@' + appId;

        hasSetEntityKeysList = new ArrayList<String>(hasSetEntityKeysSet);
        if (arrDataPerm == null || StringUtils.isEmpty(arrDataPerm[0])) {
            // 之前的是空
            if (validFilterCondition) {
                // 保存的是一个新的数据规则
                hasSetEntityKeysSet.add(entityKey);
                recordDataPermToCache(previousFocusNodeId, newDataPermJson, "1", orgId, view);
                recordDataChangeFlag(view);
            }
        } else {
            // 之前的有数据
            if (StringUtils.isNotEmpty(newDataPermJson)) {
                if (!arrDataPerm[0].equals(newDataPermJson)) {// 更新数据规则
                    recordDataPermToCache(previousFocusNodeId, newDataPermJson, "3", orgId, view);
                    recordDataChangeFlag(view);
                }
            } else {// 删除数据规则
                hasSetEntityKeysSet.remove(entityKey);
                recordDataPermToCache(previousFocusNodeId, newDataPermJson, "2", orgId, view);
                recordDataChangeFlag(view);
            }
        }

        hasSetEntityKeysList = new ArrayList<String>(hasSetEntityKeysSet);
        permPageCacheUtil.put(getPageCacheSetDataPermKey(orgId), SerializationUtils.toJsonString(hasSetEntityKeysList));
    }

    /**
     * Reads the dimension ids the page marked as possibly changed from the distributed user-direct
     * functional permission cache, under "directMayChangedDimId_<pageId>". A missing entry gives a
     * new empty set. The set is deserialized fresh, so the changes callers make to it are not
     * written back by this code.
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        // 从缓存中获取可能发生变更的维度Id
        String mayChangedDimIdPageCacheKey = new StringBuilder()
                .append(DIRECT_MAY_CHANGED_DIMID).append('_')
                .append(pageId).toString();
        String removeLeftDimIdStr = CacheMrg.getCache(CacheMrg
                .getType4UserDirectFunPerm(), mayChangedDimIdPageCacheKey);
        if (StringUtils.isNotEmpty(removeLeftDimIdStr)) {
            return SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
        } else {
            return new HashSet<String>(1);
        }
    }

    /**
     * Returns the org id of the focused dimension row, or -1 when no row is focused or its org_id
     * is empty.
     */
    private Long getCurSelDimObjId(IFormView view) {
        IDataModel dataModel = view.getModel();
        Long dimObjId = null;
        int focusRow = dataModel.getEntryCurrentRowIndex(getLeftEntryControlKey());
        if (focusRow == -1) {
            return -1L;
        }
        String strDimObjId = (String) dataModel.getValue("org_id", focusRow);
        if (StringUtils.isNotEmpty(strDimObjId)) {
            dimObjId = Long.parseLong(strDimObjId);
        } else {
            return -1L;
        }
        return dimObjId;
    }

    /**
     * 在切换焦点节点时，保存之前所编辑的焦点节点的数据规则
     *
     * @param params
     * @param view
     */
    protected void recordPreviousDataPerm(Map<String, Object> params, IFormView view) {
        // 是否启用旧数据规则
        boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
        if (!hasEnableOldDataRule) {
            return;
        }

        PermPageCacheUtil permPageCacheUtil =
                new PermPageCacheUtil(view.getPageCache());

        // 数据规则保存操作发生前的焦点节点Id
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        // 数据规则保存操作发生前所选择的机构Id
        String previousSelDimObjId = permPageCacheUtil.get("pagecache_dataperm_previous_orgId");

        // 没有选中节点，未触发数据权限过滤框的使用。
        if (previousFocusNodeId == null || !previousFocusNodeId.contains("#entity")) {// 排除其他节点
            return;
        }
        String dataPermCache = permPageCacheUtil.get("dataPermCache");
        if (StringUtils.isEmpty(dataPermCache)) {
            return;
        }
        Map<String, Map<String, Object>> ruleMap = SerializationUtils.fromJsonString(dataPermCache, Map.class);

        Long dimObjId = getCurSelDimObjId(view);

        String strDimObjId = String.valueOf(dimObjId);
        // Without a recorded previous dimension, the currently focused row's id is used, or -1 if
        // there is none.
        if (StringUtils.isEmpty(previousSelDimObjId)) {
            previousSelDimObjId = strDimObjId;
        }
        Map<String, Object> dimObjRuleMap = ruleMap.get(previousSelDimObjId);

        if (dimObjRuleMap == null) {
            dimObjRuleMap = new HashMap<String, Object>();
        }
        dimObjRuleMap.put("orgId", new String[] { previousSelDimObjId });

        checkAndUpdateDataPermStatus(previousFocusNodeId, dimObjRuleMap, params, view);
    }

    /**
     * Starts from the cached changed ids. In old mode it first saves the pending filter grid edit,
     * then adds every dimension in dataPermCache that has a non-empty entry map, for example cache
     * {1001: {...}, 1002: {}} adds "1001". The edit must be saved before the cache is read, so
     * that a dimension edited just before saving is included.
     */
    private Set<String> getFinalMayChangedDimIds(Map<String, Object> params, IFormView view) {
        String pageId = (String) params.get("pageId");
        // 是否启用旧数据规则
        boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
        Set<String> mayChangedDimId = getMayChangedDimId(pageId);
        if (hasEnableOldDataRule) {
            recordPreviousDataPerm(params, view);
            PermPageCacheUtil permPageCacheUtil =
                    new PermPageCacheUtil(view.getPageCache());
            String dataPermCache = permPageCacheUtil.get("dataPermCache");
            if (StringUtils.isEmpty(dataPermCache)) {
                return mayChangedDimId;
            }
            Map<String, Map<String, Object>> ruleMap = SerializationUtils.fromJsonString(dataPermCache, Map.class);
            for (Map.Entry<String, Map<String, Object>> map : ruleMap.entrySet()) {
                String key = map.getKey();
                Map<String, Object> value = map.getValue();
                if (kd.bos.orm.util.CollectionUtils.isEmpty(value)) {
                    continue;
                }
                mayChangedDimId.add(key);
            }
        }
        return mayChangedDimId;
    }

    /**
     * New-mode check of the two data rule grids. Every data rule row needs both a permission item
     * and a scheme, and every base-data row needs a scheme. The first bad row sends a matching
     * error and returns false. An end index of 0 is treated as an empty grid and skipped.
     */
    private boolean checkDataRuleCanSave(Map<String, Object> params, IFormView view) {
        // 是否启用旧数据规则
        boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
        if (hasEnableOldDataRule) {
            return true;
        }
        // 数据规则的权限项和方案名称不能为空
        EntryGrid dataRuleEntryGrid = (EntryGrid) view.getControl("entryentity_datarule");
        if (dataRuleEntryGrid.getEntryData().getEndIndex() != 0) {
            DynamicObject[] dynamicObjects = dataRuleEntryGrid.getEntryData().getDataEntitys();
            for (DynamicObject object : dynamicObjects) {
                Object permitem = object.get("permitem");
                Object datarule = object.get("datarule");
                if (permitem != null && datarule == null) {
                    wrapFeedBack(false, "errorNotice",
                            ResManager.loadKDString("数据规则的“方案名称”不能为空。",
                                    "UserDirectAssignPermTask_20", systemTypeFormplugin,
                                    new Object[0]),
                            null);
                    return false;
                } else if (permitem == null && datarule != null) {
                    wrapFeedBack(false, "errorNotice",
                            ResManager.loadKDString("数据规则的“权限项”不能为空。",
                                    "UserDirectAssignPermTask_21", systemTypeFormplugin,
                                    new Object[0]),
                            null);
                    return false;
                } else if (permitem == null){
                    wrapFeedBack(false, "errorNotice",
                            ResManager.loadKDString("数据规则的“权限项”和“方案名称”不能为空。",
                                    "UserDirectAssignPermTask_22", systemTypeFormplugin,
                                    new Object[0]), null);
                    return false;
                }
            }
        }
        // 基础资料数据范围的方案名称不能为空
        EntryGrid bdEntryGrid = (EntryGrid) view.getControl("entryentity_bddatarule");
        if (bdEntryGrid.getEntryData().getEndIndex() != 0) {
            DynamicObject[] dynamicObjects = bdEntryGrid.getEntryData().getDataEntitys();
            for (DynamicObject object : dynamicObjects) {
                Object bddatarule = object.get("bddatarule");
                if (null == bddatarule) {
                    wrapFeedBack(false, "errorNotice",
                            ResManager.loadKDString("页签“基础资料数据范围”中的“方案名称”不能为空。",
                                    "UserDirectAssignPermTask_23", systemTypeFormplugin,
                                    new Object[0]), null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends a custom feedback map with success, msgType and msg. showTime is included only when it
     * is given; this class passes 3000 for success messages and null otherwise. The msgType values
     * used here are errorNotice, successNotice and showMess.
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
