/*
 * Fills in missing columns in permission-log change-set tables in bounded passes: app numbers
 * where the app number is a single space, and role ids where the role id is 0 or a single space.
 * Each helper follows the same path: select up to 5000 pending keys from the log route, look them
 * up through a cache helper, then run one batched update keyed on that value. A helper returns
 * true only when its select finds nothing pending. The fixed schedule row is updated only after a
 * run in which all 21 tables report nothing left.
 */
package kd.bos.permission.formplugin.task.permlog;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;

/**
 * @Description 补充权限日志变更集fappnum、froleidfrolenumber
 */
public class PermLogFullAppNumAndRoleIdTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(PermLogFullAppNumAndRoleIdTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		try {
			// Each table is handled by its own statement, so all of them are processed on every
			// run. A true result means that table was already complete before this run began.
			boolean done1 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG", "fapp_num", "fapp_num", "fapp_id");
			boolean done2 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_ARCHIVE", "fapp_num", "fapp_num", "fapp_id");
			boolean done3 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_APP", "fapp_num", "fapp_num", "fapp_id");
			boolean done4 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_BCPERM", "fapp_num", "fapp_num", "fapp_id");
			boolean done5 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_DIMDIS", "fapp_num", "fapp_num", "fapp_id");
			boolean done6 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_DIMFIELD", "fapp_num", "fapp_num", "fapp_id");
			boolean done7 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_DIMFPS", "fapp_num", "fapp_num", "fapp_id");
			boolean done8 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_DIMFUNC", "fapp_num", "fapp_num", "fapp_id");
			boolean done9 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_DIMNEWDR", "fapp_num", "fapp_num", "fapp_id");
			boolean done10 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_DIMNEWDRP", "fapp_num", "fapp_num", "fapp_id");
			boolean done11 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_DISPERM", "fapp_num", "fapp_num", "fapp_id");
			boolean done12 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_FIELDPERM", "fapp_num", "fapp_num", "fapp_id");
			boolean done13 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_FPS", "fapp_num", "fapp_num", "fapp_id");
			boolean done15 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_FUNCPERM", "fapp_num", "fapp_num", "fapp_id");
			boolean done16 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_NEWDR", "fapp_num", "fapp_num", "fapp_id");
			boolean done17 = fullAppNum("top 5000 fapp_id as appId", "T_PERM_LOG_DIFF_NEWDRPROP", "fapp_num", "fapp_num", "fapp_id");

			// Role-id tables are looked up by role number. T_PERM_LOG_DIFF_URDIM stores the id in
			// froleid, while the other role tables use frole_id.
			boolean done19 = fullComRoleId("top 5000 frole_number as roleNum", "T_PERM_LOG_DIFF_URDIM", "froleid", "froleid", "frole_number");
			boolean done20 = fullComRoleId("top 5000 frole_number as roleNum", "T_PERM_LOG_DIFF_COMMROLE", "frole_id", "frole_id", "frole_number");
			boolean done21 = fullComRoleId("top 5000 frole_number as roleNum", "T_PERM_LOG_DIFF_DIMROLE", "frole_id", "frole_id", "frole_number");
			boolean done22 = fullBizRoleId("top 5000 frole_number as roleNum", "T_PERM_LOG_DIFF_BUSIROLE", "frole_id", "frole_id", "frole_number");
			boolean done23 = fullBizRoleId("top 5000 frole_number as roleNum", "T_PERM_LOG_DIFF_UBIZROLE", "frole_id", "frole_id", "frole_number");

			// A table that was updated in this run reports false. So the first run that finds
			// nothing pending anywhere is the one that passes this check.
			if (done1 && done2 && done3 && done4 && done5 &&
					done6 && done7 && done8 && done9 && done10 &&
					done11 && done12 && done13 && done15 && done16 &&
					done17 && done19 && done20 && done21 && done22 &&
					done23) {
				// Sets fstatus to '0' on a single fixed t_sch_schedule row in the basedata route.
				DB.execute(DBRoute.basedata, "update t_sch_schedule set fstatus = '0' where fid = '4=LDMB8JO=U7' ");
			}
		} catch (Exception e) {
			// The exception is logged and not rethrown. Any tables after the failing call are
			// skipped for this run, and the schedule row is left unchanged.
			log.warn("PermLogFullAppNumAndRoleIdTask.execute, error. ", e);
		}
	}

	/**
	 * Fills the business-role id column from the role number for rows whose id is 0. It returns
	 * true only when the select finds no such rows; otherwise it returns false, whether or not an
	 * update ran.
	 */
	private boolean fullBizRoleId(String selectProps, String tableName, String selectWhereField, String updateField, String updateWhereField) {
		Set<String> bizRoleNumSet = new HashSet<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(selectProps);
		sb.append(" from ").append(tableName);
		// The set keeps each number once. If 5000 selected rows share 2 role numbers, only 2
		// updates are built.
		sb.append(" where ").append(selectWhereField).append(" = 0 ");
		DB.query(DBRoute.log, sb.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					bizRoleNumSet.add(rs.getString("roleNum"));
				}
				return null;
			}
		});
		if (null == bizRoleNumSet || bizRoleNumSet.isEmpty()) {
			return true;
		}
		Map<String, Long> numIdMap = PermBusiRoleHelper.getNumIdMap(bizRoleNumSet);
		List<Object[]> updateParamList = new ArrayList<>(10);
		for (String bizRoleNum : bizRoleNumSet) {
			if (StringUtils.isEmpty(bizRoleNum)) {
				continue;
			}
			Long bizRoleId = numIdMap.get(bizRoleNum);
			if (null == bizRoleId) {
				// An unknown number gets -1 rather than 0. The row then no longer matches the "=
				// 0" filter and is not selected again.
				bizRoleId = -1L;
			}
			updateParamList.add(new Object[]{bizRoleId, bizRoleNum});
		}
		if (null == updateParamList || updateParamList.isEmpty()) {
			// Reached when every selected number was empty. It returns false with no update, so
			// those rows stay pending.
			return false;
		}
		StringBuilder updateSql = new StringBuilder();
		updateSql.append("update ").append(tableName);
		updateSql.append(" set ").append(updateField).append(" = ? ");
		// Matching on the role number updates every row in the table that has that number, not
		// only the rows in the 5000-row batch.
		updateSql.append(" where ").append(updateWhereField).append(" = ? ");
		batExecute(updateSql.toString(), updateParamList);
		return false;
	}

	/**
	 * Same flow as fullBizRoleId, but for common and dimension role tables. Pending rows have a
	 * single-space id, and the lookup returns string ids.
	 */
	private boolean fullComRoleId(String selectProps, String tableName, String selectWhereField, String updateField, String updateWhereField) {
		Set<String> roleNumSet = new HashSet<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(selectProps);
		sb.append(" from ").append(tableName);
		sb.append(" where ").append(selectWhereField).append(" = ' ' ");
		DB.query(DBRoute.log, sb.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					roleNumSet.add(rs.getString("roleNum"));
				}
				return null;
			}
		});
		if (null == roleNumSet || roleNumSet.isEmpty()) {
			return true;
		}
		Map<String, String> roleNumIdMap = PermRoleHelper.getRoleNumIdMap(roleNumSet);
		List<Object[]> updateParamList = new ArrayList<>(10);
		for (String roleNum : roleNumSet) {
			if (StringUtils.isEmpty(roleNum)) {
				continue;
			}
			String roleId = roleNumIdMap.get(roleNum);
			if (StringUtils.isEmpty(roleId)) {
				// Falling back to the non-empty role number still takes the row out of the
				// single-space filter, so it is not selected again.
				roleId = roleNum;
			}
			updateParamList.add(new Object[]{roleId, roleNum});
		}
		if (null == updateParamList || updateParamList.isEmpty()) {
			return false;
		}
		StringBuilder updateSql = new StringBuilder();
		updateSql.append("update ").append(tableName);
		updateSql.append(" set ").append(updateField).append(" = ? ");
		updateSql.append(" where ").append(updateWhereField).append(" = ? ");
		batExecute(updateSql.toString(), updateParamList);
		return false;
	}

	/**
	 * Fills the app-number column from the app id for rows whose number is a single space. The
	 * true/false rules are the same as for the role helpers.
	 */
	private static boolean fullAppNum(String selectProps, String tableName, String selectWhereField, String updateField, String updateWhereField) {
		Set<String> appIdSet = new HashSet<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(selectProps);
		sb.append(" from ").append(tableName);
		sb.append(" where ").append(selectWhereField).append(" = ' ' ");
		DB.query(DBRoute.log, sb.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					appIdSet.add(rs.getString("appId"));
				}
				return null;
			}
		});
		if (null == appIdSet || appIdSet.isEmpty()) {
			return true;
		}
		Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
		List<Object[]> updateParamList = new ArrayList<>(10);
		// Every selected id is updated. Ids the helper does not return fall back to the id itself.
		for (String appId : appIdSet) {
			if (StringUtils.isEmpty(appId)) {
				continue;
			}
			String oriAppNum = appIdOriNumMap.get(appId);
			if (StringUtils.isEmpty(oriAppNum)) {
				// Falls back to the app id itself, so the column becomes non-blank.
				oriAppNum = appId;
			}
			updateParamList.add(new Object[]{oriAppNum, appId});
		}
		if (null == updateParamList || updateParamList.isEmpty()) {
			return false;
		}
		StringBuilder updateSql = new StringBuilder();
		updateSql.append("update ").append(tableName);
		updateSql.append(" set ").append(updateField).append(" = ? ");
		updateSql.append(" where ").append(updateWhereField).append(" = ? ");
		batExecute(updateSql.toString(), updateParamList);
		return false;
	}

	/**
	 * Runs one statement in the log route once for each parameter array. For example, three arrays
	 * give three executions of the same update.
	 */
	private static void batExecute(String sql, List<Object[]> collect) {
		DB.executeBatch(DBRoute.log, sql, collect);
	}
}
