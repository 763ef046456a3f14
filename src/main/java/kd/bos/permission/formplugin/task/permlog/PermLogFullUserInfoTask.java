/*
 * Fills user details into two dimension diff tables for rows whose fuser_id is 0. For each table
 * it joins up to 5000 such rows to t_perm_log and takes fop_item_id as the user id. It loads those
 * users in one call, then batch-updates the id, name, number and username by log id. Nothing here
 * updates a schedule row.
 */
package kd.bos.permission.formplugin.task.permlog;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @Description 补充权限日志变更集中userId为0的userInfo
 */
public class PermLogFullUserInfoTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(PermLogFullUserInfoTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		try {
			dealUserDirectOrDisPerm("t_perm_log_diff_dimfunc");
			dealUserDirectOrDisPerm("t_perm_log_diff_dimdis");
		} catch (Exception e) {
			log.warn("PermLogFullUserInfoTask.execute, error. ", e);
		}
	}

	/**
	 * 按权限日志的操作对象补充用户信息
	 * t_perm_log_diff_dimfunc
	 * t_perm_log_diff_dimdis
	 */
	private static void dealUserDirectOrDisPerm(String tableName) {
		// Keyed by log id, so several diff rows under one log produce only one entry.
		Map<Long, Long> permLogIdUserIdMap = new HashMap<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select top 5000 a.fid, a.fop_item_id");
		sb.append(" from t_perm_log a");
		sb.append(" inner join ").append(tableName).append(" b on b.fperm_logid = a.fid");
		sb.append(" where b.fuser_id = 0 ");
		DB.query(DBRoute.log, sb.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					permLogIdUserIdMap.put(rs.getLong("fid"), rs.getLong("fop_item_id"));
				}
				return null;
			}
		});
		if (null == permLogIdUserIdMap || permLogIdUserIdMap.isEmpty()) {
			return;
		}

		// 批量获取用户信息
		Map<Long, User> allUserInfo = UserHelper.getUserInfoMapByIds(permLogIdUserIdMap.values().stream().collect(Collectors.toSet()), null);

		// 拼装批量更新数据
		List<Object[]> updateParamList = new ArrayList<>(10);
		for (Map.Entry<Long, Long> permLogIdUserId : permLogIdUserIdMap.entrySet()) {
			Long permLogId = permLogIdUserId.getKey();
			Long userId = permLogIdUserId.getValue();
			// JDBC getLong returns 0 for SQL NULL, so a zero log id or user id also covers missing
			// values.
			if (null == permLogId || Objects.equals(0L, permLogId) || null == userId || Objects.equals(0L, userId)) {
				continue;
			}
			User user = allUserInfo.get(userId);
			if (null == user) {
				// Users that cannot be found are skipped, and their rows keep fuser_id 0 until a
				// later run.
				continue;
			}
			updateParamList.add(new Object[]{user.getFid(), user.getFtruename(), user.getFnumber(), user.getFusername(), permLogId});
		}
		if (null == updateParamList || updateParamList.isEmpty()) {
			return;
		}

		StringBuilder updateSql = new StringBuilder();
		updateSql.append("update ").append(tableName);
		// Updates every diff row under each log id, not only the rows that were selected.
		updateSql.append(" set fuser_id = ?, fuser_name = ?, fuser_number = ?, fuser_username = ? where fperm_logid = ?");
		batExecute(updateSql.toString(), updateParamList);
	}

	private static void batExecute(String sql, List<Object[]> collect) {
		DB.executeBatch(DBRoute.log, sql, collect);
	}
}
