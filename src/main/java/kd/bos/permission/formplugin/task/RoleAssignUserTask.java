/*
 * Runs as a scheduled background task that saves a role's assignments of users to dimension
 * objects (organizations or user groups) from an open form page, and reports progress and results
 * back to that page. execute reads the role from the page model and, depending on dimObjInLeft,
 * hands off to saveDimUser or saveUserDim. Both walk the grid, validate each row and build
 * perm_userrole_multype records, but only for ids the page recorded as possibly changed. Old rows
 * for those ids are deleted and new ones inserted in one transaction on a pool thread, while the
 * task thread polls and advances progress. busiAfterSave then diffs the rows from before and
 * after, clears caches, grants licenses, clears the page's changed-id set, writes the permission
 * log and sends the success notice.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.RoleAssignUserPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
* @Desc 角色分配用户任务，在后台保存角色-维度-用户的分配关系，保存期间向前端反馈进度
*
**/
@Deprecated
public class RoleAssignUserTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(RoleAssignUserTask.class);

	/**
	 * Progress runs 0 and 5, then 10 to 20 while the grid is parsed, then 20 up to 97 while the
	 * save runs, and 98 at the end. The final 98 is sent even when a save method returned early
	 * after an error notice, because those paths return normally rather than throw.
	 */
	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "RoleAssignUserTask_0", "bos-permission-formplugin",
				new Object[0]);
		int progress = 0;
		feedbackProgress(progress, desc, null);

		try {
			// The page id finds the open form whose model holds the grid. The same id later keys
			// the possibly-changed id set read by the save methods.
			String pageId = (String)params.get("pageId");
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
			IDataModel dataModel = view.getModel();

			DynamicObject role = (DynamicObject) dataModel.getValue("role_number");
			// With no role chosen nothing is saved: the page gets an error notice and the task
			// ends normally.
			if (null == role) {
				this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择角色","RoleAssignUserTask_1", "bos-permission-formplugin",
						new Object[0]), null);
				return;
			}
			String roleId = (String) role.getPkValue();
			// This count is only compared against zero in the save methods. An empty grid is
			// rejected when the count is zero and allowed through otherwise.
			Long urCount = PermRoleHelper.getCountByRoleId(roleId);
			// 获取机器人数据
			List<Long> robotIds = PermCommonUtil.getRobotIds();

			desc = ResManager.loadKDString("涉及数据准备完毕，开始获取界面数据。",
					"RoleAssignUserTask_2", "bos-permission-formplugin", new Object[0]);
			progress = 5;
			feedbackProgress(progress, desc, null);

			// The value is unboxed, so a missing parameter throws a NullPointerException that
			// lands in the catch below. True means the grid lists dimension objects, each with its
			// users; false means it lists users, each with their dimension objects.
			boolean dimObjInLeft = (Boolean)params.get("dimObjInLeft");
			if (dimObjInLeft) {
				// 维度在左
				saveDimUser(robotIds, urCount, dataModel, params);
			} else {
				// 用户在左
				saveUserDim(robotIds, urCount, dataModel, params);
			}
			desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。",
					"RoleAssignUserTask_3", "bos-permission-formplugin", new Object[0]);
			progress = 98;
			feedbackProgress(progress, desc, null);
		} catch (Exception e) {
			// Any failure is logged, passed to scheduleExpThrow and then reported as an error
			// notice with the exception message. This includes an ExecutionException from the
			// background save.
			log.warn("RoleAssignUserTask.execute error", e);
			PermFormCommonUtil.scheduleExpThrow(e);
			// 提示前端到底哪里弄错了
			this.wrapFeedBack(false, "errorNotice", String.format(
					ResManager.loadKDString("保存失败或终止操作：%1$s", "RoleAssignUserTask_4", "bos-permission-formplugin", new Object[0]), e.getMessage()), null);
		}
	}

	/**
	 * Handles the layout with users on the left, where each user row carries an orglist of
	 * dimension objects. It validates the rows of possibly-changed users and builds one record per
	 * user and dimension pair. It then submits delete-and-insert plus busiAfterSave to the
	 * permission pool and polls the result. Every validation failure posts a notice and returns
	 * before anything is written, so rows are saved all together or not at all.
	 */
	private void saveUserDim(List<Long> robotIds, Long urCount, IDataModel dataModel, Map<String, Object> params) throws Exception {
		String systemTypeFormplugin = "bos-permission-formplugin";
		try {
			DynamicObjectCollection userCollection = dataModel.getEntryEntity("userlist");
			int userColSize = userCollection.size();
			// With 0 users in the grid the save still proceeds when the role's count is, say, 3.
			// This lets users removed from the grid lose their stored assignments through the
			// delete.
			if (0 == userColSize && 0L == urCount.longValue()) {
				this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请先添加“用户”。","RoleAssignUserTask_5", systemTypeFormplugin, new Object[0]),
						null);
				return;
			}

			String desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析。", "RoleAssignUserTask_6",
					"bos-permission-formplugin", new Object[0]);
			int progress = 10;
			feedbackProgress(progress, desc, null);

			DynamicObject role = (DynamicObject) dataModel.getValue("role_number");
			String roleId = (String) role.getPkValue();
			String ctrlTypeName = (String)params.get("ctrlTypeName");

			// Collects the enabled users that received at least one record; busiAfterSave grants
			// them licenses.
			Set<Long> lisenceUserIds = new HashSet<>(userColSize);
			// 获取可能被修改的用户
			String pageId = (String)params.get("pageId");
			Set<String> mayChangedUserIdSet = RoleAssignUserPlugin.getMayChangedUserId(pageId);

			// When the page recorded no possibly-changed users, nothing is written. busiAfterSave
			// then runs with an empty license set and a null diff, so it clears caches and reports
			// success without writing a log.
			if (CollectionUtils.isEmpty(mayChangedUserIdSet)) {
				// 无需修改，直接执行保存后处理
				this.busiAfterSave(roleId, lisenceUserIds, null, params);
				return;
			}
			// A "null" entry is dropped here, because Long.valueOf would throw
			// NumberFormatException on it. The same set, now all numeric, is later joined into the
			// delete statement.
			mayChangedUserIdSet.remove("null");
			final List<Long> mayChangedUserIdList = mayChangedUserIdSet.stream().map(Long::valueOf).collect(Collectors.toList());

			Set<Object> checkDuplicRoleDimUser = new HashSet<>(userColSize);
			final String curCtrlTypeEntNum = (String)params.get("curCtrlTypeEntNum");
			String dimFieldKey = (String)params.get("dimFieldKey");
			boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
			final List<DynamicObject> saveList = new ArrayList<>(userColSize);
			DynamicObject dimObj = null;
			DynamicObject userObj = null;
			DynamicObject user = null;
			Long dimObjId = null;
			String dimObjName = null;
			Long userId = null;
			String userName = null;
			// These are assigned only when validity checking is enabled. With it disabled, every
			// record is saved with null start and end times.
			Date startTime = null;
			Date endTime = null;
			boolean includeSubOrg = Boolean.FALSE.booleanValue();
			for (int i = 0; i < userColSize; ++i) {
				userObj = (DynamicObject)userCollection.get(i);
				user = userObj.getDynamicObject("user");
				if (null == user) {
					continue;
				}

				userId = user.getLong("id");
				// Users not recorded as possibly changed are skipped. Their stored assignments
				// stay untouched, because the delete only targets the changed ids.
				if (!mayChangedUserIdList.contains(userId)) {
					continue;
				}

				userName = user.getString("name");
				// A single robot user stops the whole save and asks the page to confirm; nothing
				// has been written yet.
				if (robotIds.contains(userId)) {
					// 包含机器人用户，是否保存
					this.wrapFeedBack(false, "confirmRobotUser", null, null);
					return;
				}

				DynamicObjectCollection dimObjs = userObj.getDynamicObjectCollection("orglist");
				int dimObjsSize = dimObjs.size();
				// Every possibly-changed user needs at least one dimension object. An empty
				// orglist stops the save with a message naming the user and the control type.
				if (0 == dimObjsSize) {
					this.wrapFeedBack(false, "errorNotice",
							String.format(ResManager.loadKDString("“%1$s” 未选择%2$s。", "RoleAssignUserTask_7", systemTypeFormplugin, new Object[0]),
									userName, ctrlTypeName), null);
					return;
				}

				for (int j = 0; j < dimObjsSize; ++j) {
					dimObj = (DynamicObject)dimObjs.get(j);
					dimObjId = dimObj.getLong(dimFieldKey + "_id");
					// Rows with a null or 0 dimension id are ignored, not rejected. A user who has
					// only such rows gets no records and so ends up with no assignment after the
					// delete.
					if (null == dimObjId || 0 == dimObjId) {
						continue;
					}

					includeSubOrg = dimObj.getBoolean("org_includesuborg");

					if (enableValidateTime) {
						startTime = (Date)dimObj.get("starttime");
						endTime = (Date)dimObj.get("endtime");
						// Only a start strictly after the end is rejected; equal times or a
						// missing bound are accepted.
						if (startTime != null && endTime != null && startTime.after(endTime)) {
							this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("权限分配有效期配置不正确。",
									"RoleAssignUserTask_8", systemTypeFormplugin, new Object[0]), null);
							return;
						}
					}

					// The duplicate key joins role, control type, dimension id and user id with "_".
					// For example, role R1, type T, dimension 100 and user 5 give "R1_T_100_5". A second identical pair stops the save.
					if (!checkDuplicRoleDimUser.add(roleId + "_" + curCtrlTypeEntNum + "_" + dimObjId + "_" + userId)) {
						dimObjName = dimObj.getString(dimFieldKey + ".name");
						String roleName = role.getString("name");
						this.wrapFeedBack(false, "errorNotice",
								String.format(ResManager.loadKDString(
										"存在重复的角色-用户-%1$s，角色：%2$s，用户：%3$s，%4$s：%5$s。", "RoleAssignUserTask_9", systemTypeFormplugin,
										new Object[0]), ctrlTypeName, roleName, userName, ctrlTypeName, dimObjName),
								null);
						return;
					}

					// The flag is stored as the string "1" or "0", which matches the
					// fisincludesuborg filter used by the delete.
					String fisincludesuborg = Boolean.TRUE.equals(includeSubOrg) ? "1" : "0";
					DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
					saveObj.set("itemclasstypefield", curCtrlTypeEntNum);
					saveObj.set("itemclass", dimObjId);
					saveObj.set("includesuborg", fisincludesuborg);
					saveObj.set("user", userId);
					saveObj.set("role", roleId);
					// Every record written by this task carries source "2".
					saveObj.set("source", "2");
					saveObj.set("starttime", startTime);
					saveObj.set("endtime", endTime);
					saveList.add(saveObj);

					// Licenses go to enabled users only; disabled users still get their records
					// saved.
					if (user.getBoolean("enable")) {
						lisenceUserIds.add(userId);
					}
					desc = ResManager.loadKDString("界面信息解析中。", "RoleAssignUserTask_10", "bos-permission-formplugin",
							new Object[0]);
					// Integer division sets parsing progress. With 3 users, 10 / 3 = 3, so row i =
					// 2 reports 16. With more than 10 users, 10 / userColSize is 0 and progress
					// stays at 10.
					progress = 10 + 10 / userColSize * i;
					feedbackProgress(progress, desc, null);
				}
			}
			// 页面数据解析完成，未发现问题，存数据库
			desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储。", "RoleAssignUserTask_11",
					"bos-permission-formplugin", new Object[0]);
			progress = 20;
			feedbackProgress(progress, desc, null);

			// The stop request is checked only here, after parsing and before the save is
			// submitted.
			if (this.isStop()) {
				this.stop();
			}

			// On the pool thread, the callable reads this role's rows for the changed users before
			// and after saveUserDim2DB, diffs them and runs busiAfterSave. It returns 1 to signal
			// completion. lisenceUserIds and saveList are handed over here and not touched again
			// by the task thread.
			Future<Object> future = PermThreadPools.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					List<PermUserRole> preList = OrgUserHelper.getByRoleAndDim(roleId,null,mayChangedUserIdList,
							null,curCtrlTypeEntNum);
					saveUserDim2DB(roleId, mayChangedUserIdSet, saveList, curCtrlTypeEntNum);
					List<PermUserRole> afterList = OrgUserHelper.getByRoleAndDim(roleId,null,mayChangedUserIdList,
							null,curCtrlTypeEntNum);

					Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
					busiAfterSave(roleId, lisenceUserIds, diffMap, params);
					return 1;
				}
			}, PermTaskType.PERM_ROLEASSIGNUSERTASK);

			Object o = null;
			int target = 98;
			// Polls the future every 500 ms. A timeout or interrupt moves progress up by one
			// through dataSavingProgress, capped at 97, so only the callable's result 1 sets 98
			// and ends the loop. From 20, the bar reaches 97 after 77 timeouts, about 38.5
			// seconds, and then holds. An ExecutionException is not caught here and leaves through
			// the outer catch.
			while (progress < target) {
				try {
					o = future.get(500, TimeUnit.MILLISECONDS);
					if (1 == (Integer)o) {
						progress = target;
					}
				} catch (InterruptedException e) {
					// 等待未完成时顺便推进一下进度
					progress = dataSavingProgress(progress, target);
				} catch (TimeoutException e) {
					// 等待超时时顺便推进一下进度
					progress = dataSavingProgress(progress, target);
				}
			}
		} catch (Exception e) {
			// Logged and rethrown so that execute turns the failure into an error notice.
			log.warn("RoleAssignUserTask.saveUserDim error", e);
			throw e;
		}
	}

	/**
	 * Counterpart of saveUserDim for the layout with dimension objects on the left, each holding a
	 * userlist. Here the possibly-changed ids are dimension ids, and an empty user list is allowed
	 * for single-org control types. The include-subordinate flag and the validity times come from
	 * each user row.
	 */
	private void saveDimUser(List<Long> robotIds, Long urCount, IDataModel dataModel, Map<String, Object> params) throws Exception {
		String systemTypeFormplugin = "bos-permission-formplugin";
		try {
			String ctrlTypeName = (String)params.get("ctrlTypeName");
			DynamicObjectCollection dimObjs = dataModel.getEntryEntity("orglist");
			int dimObjsSize = dimObjs.size();
			// Rejected only when the grid has no dimension objects and the role's count is zero;
			// ctrlTypeName fills the message placeholder.
			if (0 == dimObjsSize && 0L == urCount.longValue()) {
				this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请先选择“%s”。", "RoleAssignUserTask_12", "bos-permission-formplugin", new Object[] {ctrlTypeName}),
						null);
				return;
			}

			String desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析。", "RoleAssignUserTask_6",
					"bos-permission-formplugin", new Object[0]);
			int progress = 10;
			feedbackProgress(progress, desc, null);

			DynamicObject role = (DynamicObject) dataModel.getValue("role_number");
			String roleId = (String) role.getPkValue();

			Set<Long> lisenceUserIds = new HashSet<>(dimObjsSize);

			// 获取可能被修改的维度对象（组织、用户组）
			String pageId = (String)params.get("pageId");
			// Read by page id like the user set, with the ids held as strings.
			Set<String> mayChangedDimIdSet = RoleAssignUserPlugin.getMayChangedDimId(pageId);

			if (CollectionUtils.isEmpty(mayChangedDimIdSet)) {
				// 无需修改，直接执行保存后处理
				this.busiAfterSave(roleId, lisenceUserIds, null, params);
				return;
			}
			// As in saveUserDim, the "null" entry is removed before the ids are converted to Long.
			mayChangedDimIdSet.remove("null");
			final List<Long> mayChangedDimIdList = mayChangedDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());

			Set<Object> checkDuplicRoleDimUser = new HashSet<>(dimObjsSize);
			final String curCtrlTypeEntNum = (String)params.get("curCtrlTypeEntNum");
			String curCtrlType = (String)params.get("curCtrlType");
			String dimFieldKey = (String)params.get("dimFieldKey");
			boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
			boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
			boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
			final List<DynamicObject> saveList = new ArrayList<>(dimObjsSize);
			DynamicObject dimObj = null;
			DynamicObject user = null;
			Long userId = null;
			String userName = null;
			Date starttime = null;
			Date endtime = null;
			Object dimObjId = null;
			String dimObjName = null;
			boolean includeSubOrg = Boolean.FALSE.booleanValue();
			for (int i = 0; i < dimObjsSize; ++i) {
				dimObj = (DynamicObject) dimObjs.get(i);
				dimObjId = dimObj.get(dimFieldKey + "_id");
				// Dimension rows not recorded as possibly changed are skipped, and their stored
				// assignments stay as they are.
				if (!mayChangedDimIdList.contains(dimObjId)) {
					continue;
				}

				// When checkOrgDim is true, the name comes from the referenced object through
				// dimFieldKey; otherwise it comes from the row's dim_name field.
				dimObjName = checkOrgDim ? dimObj.getString(dimFieldKey + ".name") : dimObj.getString("dim_name");

				DynamicObjectCollection userCollection = dimObj.getDynamicObjectCollection("userlist");
				int userColSize = userCollection.size();
				// An empty user list is an error unless the control type is single-org. A
				// single-org dimension with no users adds no records, so its old assignments are
				// simply deleted.
				if (0 == userColSize && !isSingleOrg) {
					this.wrapFeedBack(false, "errorNotice",
							String.format(ResManager.loadKDString("“%s”未添加用户。", "RoleAssignUserTask_13", systemTypeFormplugin, new Object[0]),
									dimObjName), null);
					return;
				}

				for (int j = 0; j < userColSize; ++j) {
					DynamicObject row = (DynamicObject)userCollection.get(j);
					user = (DynamicObject)row.get("user");
					if (null == user) {
						continue;
					}

					userId = user.getLong("id");
					userName = user.getString("name");
					if (robotIds.contains(userId)) {
						// 包含机器人用户，是否保存
						this.wrapFeedBack(false, "confirmRobotUser", null, null);
						return;
					}

					// The times come from the user row under the dimension. As in saveUserDim,
					// they stay null when validity checking is off.
					if (enableValidateTime) {
						starttime = (Date)row.get("starttime");
						endtime = (Date)row.get("endtime");
						if (starttime != null && endtime != null && starttime.after(endtime)) {
							this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("权限分配有效期配置不正确。",
									"RoleAssignUserTask_8", systemTypeFormplugin, new Object[0]), null);
							return;
						}
					}

					includeSubOrg = row.getBoolean("includesub");
					// Uses the same key as saveUserDim, so both layouts detect the same role,
					// dimension and user pairs.
					if (!checkDuplicRoleDimUser.add(roleId + "_" + curCtrlTypeEntNum + "_" + dimObjId + "_" + userId)) {
						String roleName = role.getString("name");
						this.wrapFeedBack(false, "errorNotice",
								String.format(ResManager.loadKDString(
										"存在重复的角色-%1$s-用户，角色：%2$s，%3$s：%4$s，用户：%5$s。", "RoleAssignUserTask_14", systemTypeFormplugin,
										new Object[0]), ctrlTypeName, roleName, ctrlTypeName, dimObjName, userName),
								null);
						return;
					}

					String fisincludesuborg = Boolean.TRUE.equals(includeSubOrg) ? "1" : "0";
					DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
					saveObj.set("itemclasstypefield", curCtrlTypeEntNum);
					saveObj.set("itemclass", dimObjId);
					saveObj.set("includesuborg", fisincludesuborg);
					saveObj.set("user", userId);
					saveObj.set("role", roleId);
					saveObj.set("source", "2");
					saveObj.set("starttime", starttime);
					saveObj.set("endtime", endtime);
					saveList.add(saveObj);

					if (user.getBoolean("enable")) {
						lisenceUserIds.add(userId);
					}
					desc = ResManager.loadKDString("界面信息解析中。", "RoleAssignUserTask_10", "bos-permission-formplugin",
							new Object[0]);
					// Progress steps by dimension row, not by user row. With 4 dimension objects,
					// 10 / 4 = 2, so every user under row i = 3 reports 16.
					progress = 10 + 10 / dimObjsSize * i;
					feedbackProgress(progress, desc, null);
				}
			}
			// 页面数据解析完成，未发现问题，存数据库
			desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储。", "RoleAssignUserTask_11",
					"bos-permission-formplugin", new Object[0]);
			progress = 20;
			feedbackProgress(progress, desc, null);

			if (this.isStop()) {
				this.stop();
			}

			// Same before, save, after and diff sequence as in saveUserDim, but rows are selected
			// by the changed dimension ids instead of user ids.
			Future<Object> future = PermThreadPools.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					List<PermUserRole> preList = OrgUserHelper.getByRoleAndDim(roleId,null,null,mayChangedDimIdList,
							curCtrlTypeEntNum);
					saveDimUser2DB(roleId, mayChangedDimIdSet, saveList, curCtrlTypeEntNum);
					List<PermUserRole> afterList = OrgUserHelper.getByRoleAndDim(roleId,null,null,mayChangedDimIdList,
							curCtrlTypeEntNum);

					Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
					busiAfterSave(roleId, lisenceUserIds, diffMap, params);
					return 1;
				}
			}, PermTaskType.PERM_ROLEASSIGNUSERTASK);

			Object o = null;
			int target = 98;
			while (progress < target) {
				try {
					o = future.get(500, TimeUnit.MILLISECONDS);
					if (1 == (Integer)o) {
						progress = target;
					}
				} catch (InterruptedException e) {
					// 等待未完成时顺便推进一下进度
					progress = dataSavingProgress(progress, target);
				} catch (TimeoutException e) {
					// 等待超时时顺便推进一下进度
					progress = dataSavingProgress(progress, target);
				}
			}
		} catch (Exception e) {
			log.warn("RoleAssignUserTask.saveDimUser error", e);
			throw e;
		}
	}

	/**
	 * Adds one only while progress is below target - 1, so waiting never reports the target
	 * itself. With target 98 it stops at 97 and keeps resending 97 with the storing message.
	 */
	private int dataSavingProgress(int progress, int target) {
		String desc = ResManager.loadKDString("数据存储进行中，请稍后。",
				"RoleAssignUserTask_15", "bos-permission-formplugin", new Object[0]);
		if (progress < target - 1) {
			progress++;
		}
		feedbackProgress(progress, desc, null);
		return progress;
	}

	/**
	* @Description 提示前端
	* @param success true 未发现问题；false有问题
	* @param msgType 消息类型，如 successNotice.成功主动信息；errorNotice.错误主动信息；confirmRobotUser.包含机器人用户确认
	* @param msg 提示内容
	* @param showTime 显示时间，毫秒为单位
	* @return void
	*
	**/
	private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
		// This map is the custom data the page receives. showTime is added only when given: error
		// notices carry none, while the success notice passes 3000 ms.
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
	* @Description 保存后的其他处理
	* @param roleId 角色id
	* @param lisenceUserIds 需要添加许可的启用用户
	* @param diffMap 保存前后的差异
	* @param params 任务参数
	* @return void
	*
	**/
	private void busiAfterSave(String roleId, Set<Long> lisenceUserIds, Map<String, Object> diffMap,
							   Map<String, Object> params) throws Exception {
		// busiAfterSave runs on the pool thread after a save, or directly on the task thread when
		// nothing may have changed. changedUserIdSet gathers users on either side of the diff.
		// With a null or empty diffMap it stays empty and both lists stay empty, which also
		// suppresses the log below.
		Set<Long> changedUserIdSet = new HashSet<>(1);
		List<PermUserRole> delList = new LinkedList<>();
		List<PermUserRole> addList = new LinkedList<>();
		if (!CollectionUtils.isEmpty(diffMap)) {
			delList = (List<PermUserRole>)diffMap.get("del");
			addList = (List<PermUserRole>)diffMap.get("add");
			// A non-empty diffMap is expected to hold both a "del" and an "add" list.
			Set<Long> delUserIdSet = delList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
			changedUserIdSet.addAll(delUserIdSet);
			Set<Long> addUserIdSet = addList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
			changedUserIdSet.addAll(addUserIdSet);
		}

		if (!CollectionUtils.isEmpty(changedUserIdSet)) {
			// 分配行权限前处理
			LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, RequestContext.get().getLang().toString());
			List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
			// 取消显示
			PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdSet), newDRAppEntityList, false);
		}

		// Caches are cleared on every call, including the no-change path, before licenses are
		// granted.
		PermissionServiceHelper.clearAllCache();

		// 按角色关联的应用和实体，给启用的用户添加许可
		Set<String> roleIds = new HashSet<>();
		roleIds.add(roleId);
		Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
		// Licenses cover only the apps and entities tied to this role, and go to the enabled users
		// collected during parsing. On the no-change path this list is empty.
		LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIds), appEntity);

		// 清除可能被修改的维度或用户标志
		String pageId = (String)params.get("pageId");
		boolean dimObjInLeft = (Boolean)params.get("dimObjInLeft");
		// This runs only after the steps above succeed; if any of them throws, the page's
		// possibly-changed set is kept.
		RoleAssignUserPlugin.clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);

		// The log is written only when permission logging is enabled and the diff has at least one
		// deleted or added row. The diff map gains a langStr entry, is serialized to JSON with
		// Jackson and compressed before it is stored as the diff content.
		if (PermCommonUtil.isEnablePermLog() &&
				!(CollectionUtils.isEmpty(diffMap) || (CollectionUtils.isEmpty(delList) && CollectionUtils.isEmpty(addList)))) {
			String opbtn = ConstantsHelper.getSave();
			diffMap.put("langStr", RequestContext.get().getLang().name());
			commRoleAssignOrgUser2PermLog("bar_save", opbtn,
					StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
		}

		// The success notice is sent last and shown for 3000 ms; execute still sends its 98
		// progress after this.
		this.wrapFeedBack(true, "successNotice",
				ResManager.loadKDString("保存成功。", "RoleAssignUserTask_16", "bos-permission-formplugin", new Object[0]), 3000);
	}

	
	/**
	 * @Description 维度用户数据保存数据库操作
	 * @param roleId 角色id
	 * @param mayChangedDimIdSet 可能被改变的维度集合（组织、用户组）
	 * @param saveList 数据实体集合
	 * @param curCtrlTypeEntNum 当前的控制节点
	 */
	private void saveDimUser2DB(String roleId, Set<String> mayChangedDimIdSet,
											  List<DynamicObject> saveList, String curCtrlTypeEntNum) {
		// When there is nothing to delete and nothing to insert, no transaction is opened.
		if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedDimIdSet)) {
			return;
		}
		// The delete and the insert share one required transaction. Any failure marks it for
		// rollback and is rethrown as a KDBizException with code "0" and the original message,
		// which reaches the polling loop as an ExecutionException.
		try (TXHandle txHandle = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(mayChangedDimIdSet)) {
					// 删除被修改的维度（组织、用户组）下该角色的用户分配
					StringBuilder delSb = new StringBuilder();
					delSb.append("delete from t_perm_userrole where froleid = ?");
					// These filters limit the delete to the current control type and to
					// include-subordinate flags "0" and "1", the only values this task writes.
					delSb.append(" and fdimtype = ? and fisincludesuborg in ('0','1')");
					// 只删除用户id大于0的记录
					delSb.append(" and fuserid > 0");
					// 维度id已在此前转换为Long校验过，均为数字
					String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
					delSb.append(" and forgid in (").append(mayChangedDimIdStr).append(")");
					// roleId and curCtrlTypeEntNum are bound as parameters, while the dimension
					// ids are written into the statement from the set.
					DB.execute(DBRoute.base, delSb.toString(), new Object[] {roleId, curCtrlTypeEntNum});
				}

				if (!CollectionUtils.isEmpty(saveList)) {
					// Inserts follow the delete, so each changed dimension ends up with exactly
					// the pairs built from the grid.
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
				}
			} catch (Exception e) {
				txHandle.markRollback();
				log.warn("RoleAssignUserTask.saveDimUser2DB error", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * Deletes every row of the possibly-changed users for this role and control type, across all
	 * dimension objects, then inserts the rebuilt records. Unlike saveDimUser2DB there is no
	 * fuserid > 0 filter, since rows are chosen by user id.
	 */
	private void saveUserDim2DB(String roleId, Set<String> mayChangedUserIdSet,
											  List<DynamicObject> saveList, String curCtrlTypeEntNum) {
		if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedUserIdSet)) {
			return;
		}
		// 用户id已在此前转换为Long校验过，均为数字
		String mayChangedUserIdStr = String.join(",", mayChangedUserIdSet);
		try (TXHandle txHandle = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(mayChangedUserIdSet)) {
					// 删除被修改的用户在该角色和维度类型下的分配
					StringBuilder delSb = new StringBuilder();
					delSb.append("delete from t_perm_userrole where froleid = ?");
					delSb.append(" and fdimtype = ? and fisincludesuborg in ('0','1')");
					delSb.append(" and fuserid in (").append(mayChangedUserIdStr).append(")");
					DB.execute(DBRoute.base, delSb.toString(), new Object[] {roleId, curCtrlTypeEntNum});
				}

				if (!CollectionUtils.isEmpty(saveList)) {
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
				}
			} catch (Exception e) {
				txHandle.markRollback();
				log.warn("RoleAssignUserTask.saveUserDim2DB error", e);
				// Rolls back and rethrows in the same way as saveDimUser2DB.
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}
	
	/**
	 * @Description 记录公共角色分配用户日志
	 * @param op 操作
	 * @param opbtn 操作按钮
	 * @param diffContent 差异化内容，由调用者处理好传入
	 * @param params 任务参数
	 * @return void
	 *
	 **/
	private static void commRoleAssignOrgUser2PermLog(String op, String opbtn, String diffContent, Map<String, Object> params) {
		// The role number is read outside the try so the warning below can name it. The method
		// builds one permission log entry from task parameters and writes it through BDLogHelper.
		// Any exception, such as a missing oper_id parameter, is logged and swallowed, so logging
		// never fails the save or blocks the success notice.
		String opItemNumber = (String)params.get("roleNumber");
		try {
			String opItemId = (String)params.get("roleId");
			String opItemName = (String)params.get("roleName");

			String appId = (String)params.get("appId");
			String formNum = (String)params.get("formNum");
			// The cloud id comes from the app metadata looked up by appId.
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

			boolean dimObjInLeft = (Boolean)params.get("dimObjInLeft");

			Map<String, Object> map = new HashMap<>(20);
			// Each entry gets a new log number from PermLogUtil.
			map.put("number", PermLogUtil.getPermLogFnumber());
			map.put("busi_from",
					kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("common_role_assignuser");
			// If no business type is found, busi_type is stored as an empty string.
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appId);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.task.RoleAssignUserTask.commRoleAssignOrgUser2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("diff_content", diffContent);

			// 操作人和客户端信息从任务参数中获取
			map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
			map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
			// The operation time is taken when the log is written, not when the task started.
			map.put("oper_time", TimeServiceHelper.now());
			map.put("client_type", params.get("client_type"));
			map.put("client_ip", params.get("client_ip"));
			map.put("client_name", params.get("client_name"));

			List<Map<String, Object>> list = new ArrayList<>();
			list.add(map);

			// 写入权限日志
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			log.warn("RoleAssignUserTask.commRoleAssignOrgUser2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}
	
}
