/*
 * Backfills t_perm_log_ent from 16 permission-log diff tables, one bounded query per table. Each
 * query reads up to 5000 (log id, entity) pairs that are not yet in t_perm_log_ent and merges them
 * into one map keyed by log id. PermLogService.saveInfluenceEnt is then called once per log id.
 * The fixed schedule row is updated only when a run finds nothing new in any table.
 */
package kd.bos.permission.formplugin.task.permlog;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @Description 面向权限日志表，逐表补充权限日志变更集影响实体t_perm_log_ent
 */
public class PermLogFullInfluenceEntTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(PermLogFullInfluenceEntTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		try {
			// A HashSet keeps each table name once, so adding the same name twice has no effect,
			// and it visits tables in no set order.
			Set<String> tableSet = new HashSet<>(8);
			tableSet.add("t_perm_log_diff_dimnewdr");
			tableSet.add("t_perm_log_diff_dimnewdrp");
			tableSet.add("t_perm_log_diff_funcperm");
			tableSet.add("t_perm_log_diff_disperm");
			tableSet.add("t_perm_log_diff_bcperm");
			tableSet.add("t_perm_log_diff_newdrprop");
			tableSet.add("t_perm_log_diff_newdr");
			tableSet.add("t_perm_log_diff_fieldperm");
			tableSet.add("t_perm_log_diff_fps");
			tableSet.add("t_perm_log_diff_drinfo");
			tableSet.add("t_perm_log_diff_fpsd");
			tableSet.add("t_perm_log_diff_oprinfo");
			tableSet.add("t_perm_log_diff_dimdis");
			tableSet.add("t_perm_log_diff_dimfield");
			tableSet.add("t_perm_log_diff_dimfps");
			tableSet.add("t_perm_log_diff_dimfunc");
			tableSet.add("t_perm_log_diff_funcperm");
			boolean done = doBusi(tableSet);
			if (done) {
				DB.execute(DBRoute.basedata, "update t_sch_schedule set fstatus = '0' where fid = '4=NSZ=HJDSFT' ");
			}
		} catch (Exception e) {
			log.warn("PermLogFullInfluenceEntTask.execute error. ", e);
		}
	}

	private boolean doBusi(Set<String> tableSet) {
		// One log id can collect entity values from several tables, because every table writes
		// into this shared map.
		Map<Long, Set<String>> permLogIdEntSetMap = new HashMap<>(8);
		for (String tableName : tableSet) {
			getPermLogIdEntSetMap(permLogIdEntSetMap, tableName);
		}
		if (null == permLogIdEntSetMap || permLogIdEntSetMap.isEmpty()) {
			return true;
		}
		for (Map.Entry<Long, Set<String>> permLogIdEntSet : permLogIdEntSetMap.entrySet()) {
			Long permLogId = permLogIdEntSet.getKey();
			Set<String> entNumSet = permLogIdEntSet.getValue();
			// JDBC getLong returns 0 for SQL NULL, so 0 covers null log ids. Those entries and
			// empty sets are skipped.
			if (null == permLogId || Objects.equals(0L, permLogId) || null == entNumSet || entNumSet.isEmpty()) {
				continue;
			}
			PermLogService.saveInfluenceEnt(permLogId, entNumSet);
		}
		// Returns false whenever any pairs were found, so completion is only reported by a later
		// run that finds none.
		return false;
	}

	/**
	 * Adds up to 5000 rows from one table into the shared map. Two tables keep the entity in
	 * fentity_num; all others keep it in fentity_id.
	 */
	private static void getPermLogIdEntSetMap(final Map<Long, Set<String>> permLogIdEntSetMap, String tableName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select top 5000 a.fperm_logid as permLogId ");
		boolean entField_fentityNum = isEntFieldFentityNum(tableName);
		if (entField_fentityNum) {
			sb.append(" , a.fentity_num as entNum ");
		} else {
			sb.append(" , a.fentity_id as entNum ");
		}
		sb.append(" from ").append(tableName).append(" a ");
		// 跳过t_perm_log_ent中已存在的影响实体
		sb.append(" where not exists (select 1 from t_perm_log_ent b where b.fperm_logid=a.fperm_logid  ");
		if (entField_fentityNum) {
			sb.append(" and b.fent_num = a.fentity_num ");
		} else {
			sb.append(" and b.fent_num = a.fentity_id ");
		}
		sb.append(" ) ");
		sb.append(" and a.fperm_logid is not null and a.fperm_logid != 0 ");
		if (entField_fentityNum) {
			// Rows whose entity column is a single space are never collected.
			sb.append(" and a.fentity_num != ' ' ");
		} else {
			sb.append(" and a.fentity_id != ' ' ");
		}
		DB.query(DBRoute.log, sb.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					permLogIdEntSetMap.computeIfAbsent(rs.getLong("permLogId"), k -> new HashSet<>(8))
							.add(rs.getString("entNum"));
				}
				return null;
			}
		});
	}

	private static boolean isEntFieldFentityNum(String tableName) {
		return Objects.equals("t_perm_log_diff_fps", tableName) || Objects.equals("t_perm_log_diff_dimfps", tableName);
	}
}
