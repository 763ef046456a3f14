/*
 * Saves a role's assignments to user groups, the rows of t_perm_usrgrprole, as a scheduled
 * background task, using edits held in a form view's page cache. execute reports progress and
 * calls dealMainBusi. dealMainBusi turns three page-cache entries into delete, insert and update
 * parameters, then hands the save to a permission thread pool while the task thread polls the
 * future and feeds back progress. The worker snapshots the affected assignments, runs save2DB in
 * one transaction, snapshots again, and passes the difference to busiAfterSave. busiAfterSave
 * refreshes form visibility, licences, the permission log and caches, then sends the final notice.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.service.UserGroupService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The class has no instance fields, so everything a run needs comes through params and the page
 * cache of the view named by params.get("pageId").
 */
public class RoleAssignUsrGrpMultiTask extends AbstractTask {

	private final static Log log = LogFactory.getLog(RoleAssignUsrGrpMultiTask.class);
	private static String systemTypeFormplugin = "bos-permission-formplugin";
	private static final String ROLE = "role";

	// 页面缓存key
	private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
	/**
	 * Page-cache entry holding a JSON map whose values are JSON arrays of DimUserEdit; each edit's
	 * DataStatus decides whether it becomes an insert, update or delete parameter row.
	 */
	private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
	// 用于批量补充数据的缓存key
	private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";

	/**
	 * End time written on every row created from the batch-add page-cache entry, whose keys are
	 * either usrgrp$groupId... or dimType$dimId... and whose values list the opposite side of each
	 * pairing.
	 */
	private static final String ENDTIMECONST = "2999-12-31 23:59:59";

	/**
	 * Progress 98 is reported whenever dealMainBusi returns normally, including the early return
	 * for a missing role; the success or warning notice itself is sent from busiAfterSave inside
	 * the worker thread.
	 */
	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "RoleAssignUsrGrpMultiTask_0", systemTypeFormplugin,
				new Object[0]);
		feedbackProgress(0, desc, null);
		try {
			dealMainBusi(params);
			desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "RoleAssignUsrGrpMultiTask_1", systemTypeFormplugin,
					new Object[0]);
			int progress = 98;
			feedbackProgress(progress, desc, null);
		} catch (Exception e) {
			// Worker failures arrive here as the ExecutionException rethrown by dealMainBusi, so
			// the error notice carries that exception's message.
			log.warn("RoleAssignUsrGrpMultiTask.execute error", e);
			PermFormCommonUtil.scheduleExpThrow(e);
			wrapFeedBack(false, "errorNotice",
					String.format(ResManager.loadKDString("保存失败或终止操作：%1$s", "RoleAssignUsrGrpMultiTask_2", systemTypeFormplugin, new Object[0]), e.getMessage()),
					null);
		}
	}

	/**
	 * Prepares all write parameters on the task thread, then runs the save on a pool thread and
	 * blocks in cycle2GetDataSaveProgress until it finishes or fails; progress climbs 5, 15, 25
	 * during preparation.
	 */
	private void dealMainBusi(Map<String, Object> params) throws Exception {
		try {
			String pageId = (String) params.get("pageId");
			// The view is fetched without plugins because only its page cache is used, both here
			// and again by save2DB inside the worker.
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
			String roleId = (String) params.get("roleId");
			// Without a role nothing is read or written; the user gets an error notice and the
			// method returns normally.
			if (StringUtils.isEmpty(roleId)) {
				wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择角色", "RoleAssignUsrGrpMultiTask_3", systemTypeFormplugin, new Object[0]),
						null);
				return;
			}
			int progress = 5;
			feedbackProgress(progress,
					ResManager.loadKDString("界面数据获取完毕，准备进行解析。", "RoleAssignUsrGrpMultiTask_4", systemTypeFormplugin, new Object[0]), null);
			// 被删除的左表情况
			Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(roleId, view, pageId);
			progress = 15;
			feedbackProgress(progress, ResManager.loadKDString("界面信息解析中。", "RoleAssignUsrGrpMultiTask_5", systemTypeFormplugin, new Object[0]), null);
			// 对应已加载和修改的权限项
			Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(roleId, view, pageId, params);
			progress = 25;
			feedbackProgress(progress, ResManager.loadKDString("界面信息解析中。", "RoleAssignUsrGrpMultiTask_5", systemTypeFormplugin, new Object[0]), null);
			//补充保存的数据
			//{usrgrp$同事组id：[certdept$dept组织id,certdept$dept组织id2]}
			Set<String> dimType4log = new HashSet<>(8);
			Set<Long> dimId4log = new HashSet<>(8);
			Set<Long> usrGrpId4log = new HashSet<>(8);
			// With logging on, batch-add keys widen the scope of the before/after snapshots: key
			// usrgrp$7$8 adds group ids 7 and 8, key certdept$1$2 adds type certdept and dim ids 1
			// and 2.
			if (PermCommonUtil.isEnablePermLog()) {
				String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
				if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
					Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
					if (null != batchAddDataMap && !batchAddDataMap.isEmpty()) {
						Set<String> keySet = batchAddDataMap.keySet();
						for (String key : keySet) {
							if (key.contains("usrgrp$")) {
								String[] usrGrpSplit = key.split("\\$");
								if (usrGrpSplit.length == 0) {
									continue;
								}
								// Index 0 is the usrgrp marker, so ids start at index 1;
								// Long.valueOf throws on a non-numeric segment, which aborts the
								// whole task.
								for (int i = 1; i < usrGrpSplit.length; i++) {
									String usrGrpId = usrGrpSplit[i];
									usrGrpId4log.add(Long.valueOf(usrGrpId));
								}
							} else {
								String[] dimSplit = key.split("\\$");
								if (dimSplit.length == 0) {
									continue;
								}
								String dimType = dimSplit[0];
								dimType4log.add(dimType);
								for (int i = 1; i < dimSplit.length; i++) {
									Long dimId = Long.valueOf(dimSplit[i]);
									dimId4log.add(dimId);
								}
							}
						}
					}
				}
			}
			// The stop request is checked once, just before submission; the polling loop below
			// does not check it again.
			if (this.isStop()) {
				this.stop();
			}
			// The worker merges the three log scopes into the sets stored in
			// notLoadedButDelDataParamMap (those sets are mutated in place), then reads, saves,
			// reads again and diffs. Returning 1 is the exact value cycle2GetDataSaveProgress
			// treats as completion.
			Future<Object> saveDataFuture = PermThreadPools.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					//日志
					Set<String> dimTypeForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("dimTypeForlogSet");
					dimTypeForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
					dimTypeForlogSet.addAll(dimType4log);
					Set<Long> dimIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("dimIdForlogSet");
					dimIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
					dimIdForlogSet.addAll(dimId4log);
					Set<Long> usrGrpIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("usrGrpIdForlogSet");
					usrGrpIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("usrGrpIdForlogSet"));
					usrGrpIdForlogSet.addAll(usrGrpId4log);
					// This snapshot must be taken before save2DB; taken after it, both lists would
					// match and busiAfterSave would see no change.
					List<UgRoleDim> preList = UserGroupHelper.getPURList(Sets.newHashSet(roleId), null, usrGrpIdForlogSet, dimIdForlogSet, dimTypeForlogSet,
							true);
					save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId,params);
					List<UgRoleDim> afterList = UserGroupHelper.getPURList(Sets.newHashSet(roleId), null, usrGrpIdForlogSet, dimIdForlogSet, dimTypeForlogSet,
							true);
					//变化了多少数据
					Map<String, Object> diffMap = UgRoleDim.logCompareMutiThread(preList, afterList);
					busiAfterSave(roleId, diffMap, params);
					return 1;
				}
			}, PermTaskType.PERM_ROLEASSIGNUSRGRPMULTITASK);

			// Polling starts at the current progress of 25 and aims for 98; a worker exception
			// escapes as ExecutionException and is logged and rethrown by the catch below.
			cycle2GetDataSaveProgress(progress, saveDataFuture, 98);
		} catch (Exception e) {
			log.warn("RoleAssignUsrGrpMultiTask.dealMainBusi error", e);
			throw e;
		}
	}

	/**
	 * Works from the diff of assignment rows: users of changed groups lose cached forms for the
	 * affected apps and entities, users of newly assigned groups get licence groups, the change is
	 * logged, caches are cleared, and finally a success notice is sent, possibly listing
	 * unassigned dim types.
	 */
	private void busiAfterSave(String roleId, Map<String, Object> diffMap, Map<String, Object> params) throws Exception {
		Set<Long> changedUsrGrpIdSet = new HashSet<>(1);
		Set<Long> lisenceUserIdSet = new HashSet<>(1);
		List<UgRoleDim> delList = new LinkedList<>();
		List<UgRoleDim> addList = new LinkedList<>();
		Set<String> roleIds = new HashSet<>(8);
		if (!CollectionUtils.isEmpty(diffMap)) {
			// The diff map's "del" and "add" lists may be missing or empty, hence the null checks
			// that follow; the initial empty lists only matter when diffMap itself is empty.
			delList = (List<UgRoleDim>) diffMap.get("del");
			addList = (List<UgRoleDim>) diffMap.get("add");
			if (null != addList && !addList.isEmpty()) {
				for (UgRoleDim ugRoleDim : addList) {
					roleIds.add(ugRoleDim.getRoleId());
					Long addUsrGrpId = ugRoleDim.getUsrGrpId();
					changedUsrGrpIdSet.add(addUsrGrpId);
					// Licence users come only from added rows: every user of each group that
					// gained an assignment.
					lisenceUserIdSet.addAll(UserGroupService.getUsersIdByUsrGrpId(addUsrGrpId));
				}
			}
			if (null != delList && !delList.isEmpty()) {
				for (UgRoleDim ugRoleDim : delList) {
					roleIds.add(ugRoleDim.getRoleId());
					changedUsrGrpIdSet.add(ugRoleDim.getUsrGrpId());
				}
			}
		}
		// Forms are cancelled only when some group changed and the diff named at least one role;
		// the app/entity pairs come from that role's data rules.
		if (!CollectionUtils.isEmpty(changedUsrGrpIdSet)) {
			Set<Long> changedUserIdList = UserGroupService.getUsersIdByUsrGrpIds(new ArrayList<>(changedUsrGrpIdSet));
			List<Map<String, String>> appEntityAllList = new ArrayList<>(16);
			if (!CollectionUtils.isEmpty(roleIds)) {
				String langStr = RequestContext.get().getLang().name();
				Set<String> appEntityAllSet = new HashSet<>(16);
				// The old and new data-rule models both yield strings of the form appId|entityId,
				// so the branch below is shared.
				if (PermCommonUtil.hasEnableOldDataRule()) {
					for (String id : roleIds) {
						List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(id, langStr);
						for (LogOldDataRule oldDataRule : oldDataRuleList) {
							appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
						}
					}
				} else {
					for (String id : roleIds) {
						LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(id, langStr);
						appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
					}
				}
				if (!CollectionUtils.isEmpty(appEntityAllSet)) {
					appEntityAllList = appEntityAllSet.stream().map(x -> {
						// Limit 2 splits at the first | only; "a|b" becomes the single-entry map
						// {a=b}, one map per pair, as cancelShowForm expects.
						String[] split = x.split("\\|", 2);
						Map<String, String> map = new HashMap<>(2);
						map.put(split[0], split[1]);
						return map;
					}).collect(Collectors.toList());
					PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdList), appEntityAllList, false);
				}
			}
		}
		// Called on every save, even when no group was added and the user list is empty.
		Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(Sets.newHashSet(roleId));
		LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIdSet), appEntity);
		if (PermCommonUtil.isEnablePermLog()) {
			// A log record is written only when rows were really added or removed. langStr is put
			// into diffMap before serialization, so the compressed JSON carries the request
			// language.
			if (!CollectionUtils.isEmpty(diffMap) && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
				String opbtn = ConstantsHelper.getSave();
				diffMap.put("langStr", RequestContext.get().getLang().name());
				commRoleAssignUsrGrpMulti2PermLog("baritem_save", opbtn, StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
			}
		}

		// Caches are cleared after the writes and before the dim-type check below reads role data.
		PermissionServiceHelper.clearAllCache();

		// 若为单组织版、则无需再查询 未被授权 之权限类型
		if (!PermFormCommonUtil.isSingleOrg("bos_org")) {
			Set<String> roleIdSet = new HashSet<>(1);
			roleIdSet.add(roleId);

			// The dim types the role owns are compared with those actually assigned to user
			// groups; only multi-org setups run this check.
			Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
			Set<String> roleHasDimTypes = roleDimTypeSetMap.get(roleId);
			if(roleHasDimTypes != null && !roleHasDimTypes.isEmpty()) {
				// Only control types whose fsystreefilter is '1' count as assigned, because of the
				// join condition.
				String sql = "select distinct ugr.fdimtype from t_perm_usrgrprole ugr join t_perm_ctrltype ct on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ugr.froleid = ?";
				List<String> roleAssignDimTypes = DB.query(DBRoute.permission, sql, new Object[] { roleId }, resultSet -> {
					List<String> result = new ArrayList<>(10);
					while(resultSet.next()) {
						result.add(resultSet.getString("fdimtype"));
					}
					return result;
				});
				// Example: the role has {A, B, bos_objecttype} and A is assigned, so {B} remains
				// and the warning names B; bos_objecttype is never reported.
				roleAssignDimTypes.forEach(roleHasDimTypes::remove);

				roleHasDimTypes.remove("bos_objecttype");

				if(!roleHasDimTypes.isEmpty()) {
					// roleAssignDimTypes 表述 该角色 已分配给 用户组 的权限类型
					// roleHasDimTypes 剩余的元素 表述 该角色 拥有 但 未分配给 用户组 的权限类型
					StringBuilder dontAssignDimType = new StringBuilder();
					DynamicObjectCollection dimTypeObjCol = QueryServiceHelper.query("perm_ctrltype", "name", new QFilter[] { new QFilter("bizobjectid", "in", roleHasDimTypes)});
					for(DynamicObject dimTypeObj : dimTypeObjCol) {
						// Each name is wrapped in full-width quotes and followed by a full-width
						// comma; deleteCharAt drops the trailing comma. If no perm_ctrltype row
						// matches, the builder stays empty and the plain success notice is sent.
						dontAssignDimType.append("“").append(dimTypeObj.getString("name")).append("”，");
					}
					if(dontAssignDimType.length() != 0) {
						dontAssignDimType.deleteCharAt(dontAssignDimType.length() - 1);
						// The warning stays visible for 8000 ms against 3000 ms for the plain
						// notice; return prevents sending both.
						wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。存在未授权的权限类型：%s。如不授权则会影响权限类型对应内容不可使用，请关注。", "RoleAssignUsrGrpMultiTask_6", "bos-permission-formplugin", new Object[]{dontAssignDimType.toString()}), 8000);
						return;
					}

				}
			}
		}

		wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUsrGrpMultiTask_7", "bos-permission-formplugin", new Object[0]), 3000);
	}
	/**
	 * Writes one PERM basic-data log record for the save; every failure inside is caught and only
	 * logged, so logging can never undo or fail the save.
	 */
	private void commRoleAssignUsrGrpMulti2PermLog(String op, String opbtn, String diffContent, Map<String, Object> params) {
		String opItemNumber = (String) params.get("roleNumber");
		try {
			String opItemId = (String) params.get("roleId");
			String opItemName = (String) params.get("roleName");
			String appId = (String) params.get("appId");
			String formNum = (String) params.get("formNum");
			// Any failure from here on, including a missing app, is handled by the catch below.
			String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
			Map<String, Object> map = new HashMap<>(20);
			map.put("number", PermLogUtil.getPermLogFnumber());
			// The busi_from value depends on the launching form's number passed in params.
			map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));

			PermLogBusiType permLogBusiType = getPermLogBusiType(params);
			// Same busi type as getFromtypedesc, so the log and the rows' ffromtypedesc agree.
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appId);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method",
					"kd.bos.permission.formplugin.task.RoleAssignUsrGrpMultiTask.commRoleAssignUsrGrpMulti2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("diff_content", diffContent);
			// oper_id and oper_org_id must be present and numeric in params; otherwise parsing
			// throws and the record is skipped.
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
			log.warn("RoleAssignUsrGrpMultiTask.commRoleAssignUsrGrpMulti2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}

	/**
	 * Runs every write for one save inside a required transaction; any exception marks it for
	 * rollback and is rethrown as a KDBizException with error code "0" and the cause's message.
	 */
	private static void save2DB(Map<String, Object> notLoadedButDelDataParamMap, Map<String, Object> loadedAndModifiedDataParamMap, String pageId, Map<String, Object> params) {
		try (TXHandle txHandle = TX.required()) {
			try {
				//delete
				List<Object[]> notLoadedButDelDataParamList = (List<Object[]>) notLoadedButDelDataParamMap.get("deleteParamList");
				// The two left-side deletes are independent: the user-group batch delete runs when
				// it has parameters, and the fid-based builder runs whenever it was built.
				if (!notLoadedButDelDataParamList.isEmpty()) {
					String notLoadedButDelDataSql = (String) notLoadedButDelDataParamMap.get("deleteSql");
					DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, notLoadedButDelDataParamList);
				}
				if (notLoadedButDelDataParamMap.get("deleteSqlBuilder") != null) {
					DB.execute(DBRoute.permission, (SqlBuilder) notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
				}
				//insert
				List<Object[]> insertParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("insertParamList");
				// Edited rows are written in the order insert, update, delete, each as one batch
				// and skipped when its list is empty.
				if (!insertParamList.isEmpty()) {
					String insertSql = (String) loadedAndModifiedDataParamMap.get("insertSql");
					DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
				}
				//update
				List<Object[]> updateParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("updateParamList");
				if (!updateParamList.isEmpty()) {
					String updateSql = (String) loadedAndModifiedDataParamMap.get("updateSql");
					DB.executeBatch(DBRoute.permission, updateSql, updateParamList);
				}
				//delete
				List<Object[]> deleteParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("deleteParamList");
				if (!deleteParamList.isEmpty()) {
					String deleteSql = (String) loadedAndModifiedDataParamMap.get("deleteSql");
					DB.executeBatch(DBRoute.permission, deleteSql, deleteParamList);
				}
				//用于补充的数据
				IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
				// Batch-add rows go last, inside the same transaction, so a failure there also
				// rolls back every earlier write.
				String roleId =(String) params.get("roleId");
				saveBatchAddData(roleId, view, params);
			} catch (Exception e) {
				txHandle.markRollback();
				log.warn("RoleAssignUsrGrpMultiTask.save2DB error", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * Reads the batch-add map and inserts only those role–dim–group combinations not already
	 * stored; entries with an empty or missing list are skipped.
	 */
	private static void saveBatchAddData(String roleId, IFormView view, Map<String, Object> params) {
		String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
		if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
			Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
			if (null != batchAddDataMap && !batchAddDataMap.isEmpty()) {
				//{usrgrp$同事组id：[certdept$dept组织id,certdept$dept组织id2]}
				for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
					String key = entry.getKey();
					List<String> value = entry.getValue();
					if (null == value || value.isEmpty()) {
						continue;
					}
					// A usrgrp$ key means groups were picked with dims as values; any other key
					// means dims were picked with groups as values.
					if (key.contains("usrgrp$")) {
						saveUsrGrpLeft(roleId, key, value, params);
					} else {
						saveUsrGrpRight(roleId, key, value, params);
					}
				}
			}
		}
	}

	/**
	 * Builds candidates dimType$dimId$usrGrpId. Example: key certdept$1$2 with value [usrgrp$9]
	 * gives certdept$1$9 and certdept$2$9; only dimType is fixed for the whole key.
	 */
	private static void saveUsrGrpRight(String roleId, String key, List<String> value, Map<String, Object> params) {
		String[] dimSplit = key.split("\\$");
		if (dimSplit.length == 0) {
			return;
		}
		//查询数据库的条件
		Set<String> queryDBDimTypeSet = new HashSet<>(8);
		Set<Long> queryDBDimIdSet = new HashSet<>(8);
		Set<Long> queryDBUsrGrpIdSet = new HashSet<>(8);
		Set<String> dimUsrGrpStrSet = new HashSet<>(8);
		String dimType = dimSplit[0];
		queryDBDimTypeSet.add(dimType);
		for (int i = 1; i < dimSplit.length; i++) {
			//先查前面，塞一批后再查后面
			if (dimUsrGrpStrSet.size() > 1000000) {
				Set<String> dbDimUsrGrpStrSet = UserGroupService.getDimUsrGrpStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet,
						queryDBUsrGrpIdSet, false);
				Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUsrGrpStrSet, dbDimUsrGrpStrSet);
				handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet, params);
				dimUsrGrpStrSet.clear();
				queryDBDimIdSet.clear();
				queryDBUsrGrpIdSet.clear();
			}
			Long dimId = Long.valueOf(dimSplit[i]);
			queryDBDimIdSet.add(dimId);
			for (String v : value) {
				// Each value has the form usrgrp$groupId; index 1 is the group id.
				String usrGrpId = v.split("\\$")[1];
				queryDBUsrGrpIdSet.add(Long.valueOf(usrGrpId));
				// dimType$dimId$usrGrpId
				dimUsrGrpStrSet.add(dimType + "$" + dimId + "$" + usrGrpId);
			}
		}
		Set<String> dbDimUsrGrpStrSet = UserGroupService.getDimUsrGrpStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUsrGrpIdSet,
				false);
		// The difference keeps candidates the service did not return, so its strings must use the
		// same dimType$dimId$usrGrpId form.
		Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUsrGrpStrSet, dbDimUsrGrpStrSet);
		handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet, params);
	}

	/**
	 * Mirror of saveUsrGrpRight: the key lists group ids and each value is dimType$dimId. Example:
	 * key usrgrp$9 with value [certdept$1] gives the candidate certdept$1$9.
	 */
	private static void saveUsrGrpLeft(String roleId, String key, List<String> value, Map<String, Object> params) {
		//usrgrp$同事组id
		String[] usrGrpSplit = key.split("\\$");
		if (usrGrpSplit.length == 0) {
			return;
		}
		Set<String> queryDBDimTypeSet = new HashSet<>(8);
		Set<Long> queryDBDimIdSet = new HashSet<>(8);
		Set<Long> queryDBUsrGrpIdSet = new HashSet<>(8);
		Set<String> dimUsrGrpStrSet = new HashSet<>(8);
		for (int i = 1; i < usrGrpSplit.length; i++) {
			//先查前面，塞一批后再查后面
			if (dimUsrGrpStrSet.size() > 1000000) {
				Set<String> dbDimUsrGrpStrSet = UserGroupService.getDimUsrGrpStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet,
						queryDBUsrGrpIdSet, false);
				Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUsrGrpStrSet, dbDimUsrGrpStrSet);
				handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet, params);
				dimUsrGrpStrSet.clear();
				queryDBDimIdSet.clear();
				queryDBUsrGrpIdSet.clear();
			}
			String usrGrpId = usrGrpSplit[i];
			queryDBUsrGrpIdSet.add(Long.valueOf(usrGrpId));
			//查dimtype和dimid
			for (String v : value) {
				//dimType = certdept, dimId = dept组织id
				dimUsrGrpStrSet.add(v + "$" + usrGrpId);
				// Dim types and ids are re-added for every group, so after a mid-loop flush the
				// query sets again cover all values.
				String[] split = v.split("\\$");
				queryDBDimTypeSet.add(split[0]);
				queryDBDimIdSet.add(Long.valueOf(split[1]));
			}
		}
		Set<String> dbDimUsrGrpStrSet = UserGroupService.getDimUsrGrpStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUsrGrpIdSet,
				false);
		Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUsrGrpStrSet, dbDimUsrGrpStrSet);
		handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet, params);
	}

	//{certdept$63530423440733414$63644371463195277,certdept$63640446428723776$63644371463195277}
	private static void handleInsertParamListAndSave(String roleId, Sets.SetView<String> dbNotExistsDimUsrGrpSet, Map<String, Object> params) {
		// size() walks the whole set view; one generated id is used per inserted row.
		int size = dbNotExistsDimUsrGrpSet.size();
		//获取主键id
		long[] ids = DB.genLongIds("t_perm_usrgrprole", size);
		// The insert lists neither fincludesub nor fstarttime, so those columns keep their
		// database defaults on batch-added rows.
		Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
		int index = 0;
		List<Object[]> insertParamList = new ArrayList<>(size);
		String fromtypedesc = getFromtypedesc(params);
		long currUserId = RequestContext.get().getCurrUserId();
		Date curTime = new Date();
		// Each element is dimType$dimId$usrGrpId, so split indexes 0, 1 and 2 are type, dim id and
		// group id.
		for (String dimUser : dbNotExistsDimUsrGrpSet) {
			//dimType = certdept, dimId = dept组织id, usrGrpId=同事组id
			String[] split = dimUser.split("\\$");
			long dimId = Long.parseLong(split[1]);
			long usrGrpId = Long.parseLong(split[2]);
			insertParamList.add(new Object[] {
					//t_perm_usrgrprole
					ids[index++], dimId, usrGrpId, roleId, split[0], defalueEndTime, fromtypedesc, currUserId, curTime, currUserId, curTime });
		}
		if (null != insertParamList && !insertParamList.isEmpty()) {
			String batchAddInsertSql = "insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fdimtype,fendtime, ffromtypedesc, fcreatorid, fcreatetime, fmodifierid, fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?)";
			DB.executeBatch(DBRoute.permission, batchAddInsertSql, insertParamList);
		}
	}

	/**
	 * Returns the SQL templates and their parameter lists for edited rows, plus their dims and
	 * groups for the log scope. The lists default to empty, so save2DB can always call isEmpty on
	 * them.
	 */
	private Map<String, Object> getLoadedAndModifiedDataParam(String roleId, IFormView view, String pageId, Map<String, Object> params) {
		Set<String> dimTypeForlogSet = new HashSet<>(8);
		Set<Long> dimIdForlogSet = new HashSet<>(8);
		Set<Long> usrGrpIdForlogSet = new HashSet<>(8);
		Map<String, Object> map = new HashMap<>(8);
		map.put("dimTypeForlogSet", dimTypeForlogSet);
		map.put("dimIdForlogSet", dimIdForlogSet);
		map.put("usrGrpIdForlogSet", usrGrpIdForlogSet);
		//insert
		StringBuilder insertSql = new StringBuilder(
				"insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fincludesub,  fdimtype, fstarttime, fendtime, ffromtypedesc, fcreatorid, fcreatetime, fmodifierid, fmodifytime) ");
		insertSql.append("values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
		map.put("insertSql", insertSql.toString());
		map.put("insertParamList", new ArrayList<>(1));
		//update
		StringBuilder updateSql = new StringBuilder(
				"update t_perm_usrgrprole set fincludesub = ? , fstarttime = ? , fendtime = ?, ffromtypedesc = ?, fmodifierid = ?, fmodifytime = ? ");
		updateSql.append(" where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");
		map.put("updateSql", updateSql.toString());
		map.put("updateParamList", new ArrayList<>(1));
		//delete
		StringBuilder deleteSql = new StringBuilder(
				"delete from t_perm_usrgrprole where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");
		map.put("deleteSql", deleteSql.toString());
		map.put("deleteParamList", new ArrayList<>(1));
		Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap(view);
		Collection<String> values = loadedAndModifiedDataMap.values();
		if (!values.isEmpty()) {
			List<DimUserEdit> dimUserEdits = new ArrayList<>(10);
			for (String value : values) {
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
			}
			int size = dimUserEdits.size();
			// One id is generated per edit, but only INSERT edits consume one; the rest go unused.
			long[] ids = DB.genLongIds("t_perm_usrgrprole", size);
			int index = 0;
			List<Object[]> insertParamList = new ArrayList<>(size);
			List<Object[]> updateParamList = new ArrayList<>(size);
			List<Object[]> deleteParamList = new ArrayList<>(size);
			String fromtypedesc = getFromtypedesc(params);
			long currUserId = RequestContext.get().getCurrUserId();
			Date curTime = new Date();
			for (DimUserEdit dimUserEdit : dimUserEdits) {
				DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
				Long dimId = dimUserEdit.getDimId();
				Long usrGrpId = dimUserEdit.getUsrGrpId();
				Boolean includeSub = dimUserEdit.getIncludeSub();
				String dimType = dimUserEdit.getDimType();
				Date startTime = dimUserEdit.getStartTime();
				Date endTime = dimUserEdit.getEndTime();
				// Array order follows the placeholders: insert values in column order; update SET
				// values first, then the WHERE keys role, dim id, dim type and group id.
				if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
					insertParamList.add(new Object[] { ids[index++], dimId, usrGrpId, roleId, includeSub, dimType, startTime, endTime, fromtypedesc,
							currUserId, curTime, currUserId, curTime });
				} else if (DimUserEdit.DataStatus.UPDATE.equals(dataStatus)) {
					updateParamList.add(new Object[] { includeSub, startTime, endTime, fromtypedesc, currUserId, curTime, roleId, dimId, dimType, usrGrpId });
				} else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
					deleteParamList.add(new Object[] { roleId, dimId, dimType, usrGrpId });
				}
				// Every edit, whatever its status, widens the log scope.
				dimTypeForlogSet.add(dimType);
				dimIdForlogSet.add(dimId);
				usrGrpIdForlogSet.add(usrGrpId);
			}
			map.put("insertParamList", insertParamList);
			map.put("updateParamList", updateParamList);
			map.put("deleteParamList", deleteParamList);
		}
		return map;
	}

	/**
	 * Both this value and the log's busi_type fall back to an empty string when no busi type is
	 * configured.
	 */
	private static String getFromtypedesc(Map<String, Object> params) {
		PermLogBusiType permLogBusiType = getPermLogBusiType(params);
		return null == permLogBusiType ? "" : permLogBusiType.getBusiType();
	}

	private static PermLogBusiType getPermLogBusiType(Map<String, Object> params) {
		// params is ignored; the busi type always comes from the fixed key
		// common_role_assigndimusrgrp.
		return PermLogService.getPermLogBusiType("common_role_assigndimusrgrp");
	}

	/**
	 * Side effect: when the entry is missing or empty, a serialized empty map is written back to
	 * the cache before the empty map is returned.
	 */
	private Map<String, String> getLoadedAndModifiedDataMap(IFormView view) {
		IPageCache pageCache = view.getPageCache();
		String json = pageCache.get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
		if (StringUtils.isEmpty(json)) {
			Map<String, String> map = new HashMap<String, String>(8);
			pageCache.put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
			return map;
		} else {
			return (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
		}
	}

	/**
	 * Builds deletes for left-side items that were removed before being loaded. Entries are
	 * type$id: usrgrp entries drop all of the role's rows for that group, while others drop only
	 * rows matching that exact dim type and id.
	 */
	private Map<String, Object> getNotLoadedButDelDataParam(String roleId, IFormView view, String pageId) {
		Set<String> dimTypeForlogSet = new HashSet<>(8);
		Set<Long> dimIdForlogSet = new HashSet<>(8);
		Set<Long> usrGrpIdForlogSet = new HashSet<>(8);
		//deleteSql
		Map<String, Object> map = new HashMap<>(8);
		map.put("deleteSql", "");
		map.put("deleteParamList", new ArrayList<>(1));
		map.put("dimTypeForlogSet", dimTypeForlogSet);
		map.put("dimIdForlogSet", dimIdForlogSet);
		map.put("usrGrpIdForlogSet", usrGrpIdForlogSet);
		// 被删除的左表
		String delDimIds = view.getPageCache().get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
		// The "[]" check skips parsing when the cached list is an empty JSON array.
		if (!StringUtils.isEmpty(delDimIds) && !Objects.equals("[]", delDimIds)) {
			List<String> delLeftIdsList = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
			//delete
			List<Object[]> deleteParamList = new ArrayList<>(delLeftIdsList.size());
			// dimType与dimId拼接
			Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
			for (String delLeftIds : delLeftIdsList) {
				String[] split = delLeftIds.split("\\$");
				if ("usrgrp".equals(split[0])) {
					usrGrpIdForlogSet.add(Long.valueOf(split[1]));
				} else {
					String dimType = split[0];
					Long dimId = Long.valueOf(split[1]);
					dimTypeForlogSet.add(dimType);
					dimIdForlogSet.add(dimId);
					// Type and id are concatenated without a separator to match
					// CONCAT(fdimtype,fdimid) in the query.
					delDimInfoStrSet.add(dimType + dimId);
				}
			}
			if (!CollectionUtils.isEmpty(delDimInfoStrSet)) {
				SqlBuilder sb = new SqlBuilder();
				sb.append("select CONCAT(fdimtype,fdimid) as res, fid ");
				sb.append("from t_perm_usrgrprole ");
				// 按角色、权限类型和维度id过滤，再在内存中匹配拼接值
				sb.append(" where froleid = ?", roleId);
				if (!CollectionUtils.isEmpty(dimTypeForlogSet)) {
					sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
				}
				if (!CollectionUtils.isEmpty(dimIdForlogSet)) {
					sb.appendIn(" and fdimid ", dimIdForlogSet.toArray());
				}
				Set<Long> delUsrGrpRoleIds = DB.query(DBRoute.basedata, sb, rs -> {
					Set<Long> result = new HashSet<>(10);
					while (rs.next()) {
						String res = rs.getString("res");

						if (delDimInfoStrSet.contains(res)) {
							result.add(rs.getLong("fid"));
						}
					}
					return result;
				});

				if (!delUsrGrpRoleIds.isEmpty()) {
					//按照fid删除，打包成一条语句全删了
					SqlBuilder sqlBuilder = new SqlBuilder();
					sqlBuilder.append("delete from t_perm_usrgrprole ");
					sqlBuilder.appendIn(" where fid ", delUsrGrpRoleIds.toArray());
					map.put("deleteSqlBuilder", sqlBuilder);
				}
			}


			//用户组id拼接为in条件
			if (null != usrGrpIdForlogSet && !usrGrpIdForlogSet.isEmpty()) {
				// The group ids are parsed Long values joined with commas into the IN list; the
				// single [roleId] row makes executeBatch run the statement once.
				List<String> usrGrpIdList = usrGrpIdForlogSet.stream().map(e -> String.valueOf(e)).collect(Collectors.toList());
				String usrGrpIdStr = String.join(",", usrGrpIdList);
				map.put("deleteSql", "delete from t_perm_usrgrprole where froleid = ? and fusrgrpid in (" + usrGrpIdStr + ")");
				deleteParamList.add(new Object[] { roleId });
				map.put("deleteParamList", deleteParamList);
			}
		}
		return map;
	}

	/**
	 * Description 周期性循环获取数据处理过程并反馈展示保存进度
	 * 
	 * @param progress       循环当前进度
	 * @param saveDataFuture execute() saveData
	 * @param target         目标进度
	 * @throws ExecutionException 获取数据处理报错
	 */
	private void cycle2GetDataSaveProgress(int progress, Future<Object> saveDataFuture, int target) throws ExecutionException {
		// The loop ends only when the worker returns 1; timeouts and interrupts merely advance the
		// bar. An ExecutionException from get is not caught and leaves the method.
		Object o = null;
		while (progress < target) {
			try {
				o = saveDataFuture.get(500L, TimeUnit.MILLISECONDS);
				if (1 == (int) o) {
					progress = target;
				}
			} catch (InterruptedException e) {
				progress = dataSavingProgress(progress, target);
			} catch (TimeoutException e) {
				progress = dataSavingProgress(progress, target);
			}
		}
		// With the usual start of 25 below the target, the loop can end only with o equal to 1.
		// This blocking get runs only when the loop was skipped because progress already met the
		// target.
		if (o == null || 1 != (int) o) {
			try {
				saveDataFuture.get();
			} catch (InterruptedException e) {
				log.warn("RoleAssignUsrGrpMultiTask_cycle2GetDataSaveProgress saveDataFuture.get error.", e);
				wrapFeedBack(false, "errorNotice",
						String.format(ResManager.loadKDString("保存失败或终止操作：%1$s", "RoleAssignUsrGrpMultiTask_2", systemTypeFormplugin, new Object[0]), e.getMessage()),
						null);
			}
		}
	}

	/**
	 * Description 等待数据保存过程的进度
	 * 
	 * @param progress 起始进度
	 * @param target   目标进度
	 * @return 返回当前进度
	 */
	private int dataSavingProgress(int progress, int target) {
		String desc = ResManager.loadKDString("数据存储进行中，请稍后。", "RoleAssignUsrGrpMultiTask_8", systemTypeFormplugin,
				new Object[0]);
		// Progress is capped at target − 1: 96 becomes 97, and 97 stays 97, so only completion
		// reaches the target.
		if (progress < target - 1) {
			progress++;
		}
		feedbackProgress(progress, desc, null);
		return progress;
	}

	/**
	 * Sends the result to the caller as custom data; showTime is included only when given, and the
	 * error notices pass null.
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
