/*
 * Copies fdatachange_type into fdatachange_type_desc in 34 change-set tables wherever the
 * description is not '1', '2' or '3'. Each table is handled in passes of up to 5000 ids with a
 * single IN update. The fixed schedule row is updated only when no table had rows left to change.
 */
package kd.bos.permission.formplugin.task.permlog;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @Description 将权限日志变更集的变更类型描述更新为变更类型
 */
public class PermLogUpdateDatachangeTypeDescTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(PermLogUpdateDatachangeTypeDescTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		try {
			// A HashSet holds the table names, so tables are visited in no set order.
			Set<String> tableSet = new HashSet<>(8);
			tableSet.add("t_perm_log_diff_funcperm");
			tableSet.add("t_perm_log_diff_busiunit");
			tableSet.add("t_perm_log_diff_admorg");
			tableSet.add("t_perm_log_diff_admorgusr");
			tableSet.add("t_perm_log_diff_app");
			tableSet.add("t_perm_log_diff_ugbizrole");
			tableSet.add("t_perm_log_diff_user");
			tableSet.add("t_perm_log_diff_ubizrole");
			tableSet.add("t_perm_log_diff_commrole");
			tableSet.add("t_perm_log_diff_bcperm");
			tableSet.add("t_perm_log_diff_disperm");
			tableSet.add("t_perm_log_diff_dimrange");
			tableSet.add("t_perm_log_diff_fps");
			tableSet.add("t_perm_log_diff_fieldperm");
			tableSet.add("t_perm_log_diff_newdr");
			tableSet.add("t_perm_log_diff_newdrprop");
			tableSet.add("t_perm_log_diff_roleadmgr");
			tableSet.add("t_perm_log_diff_ugroledim");
			tableSet.add("t_perm_log_diff_dimuser");
			tableSet.add("t_perm_log_diff_urdim");
			tableSet.add("t_perm_log_diff_fpsd");
			tableSet.add("t_perm_log_diff_oprdirect");
			tableSet.add("t_perm_log_diff_oprexusr");
			tableSet.add("t_perm_log_diff_oprexusgr");
			tableSet.add("t_perm_log_diff_oprexrole");
			tableSet.add("t_perm_log_diff_usrgrpu");
			tableSet.add("t_perm_log_diff_busirole");
			tableSet.add("t_perm_log_diff_dimrole");
			tableSet.add("t_perm_log_diff_dimdis");
			tableSet.add("t_perm_log_diff_dimfunc");
			tableSet.add("t_perm_log_diff_dimfps");
			tableSet.add("t_perm_log_diff_dimfield");
			tableSet.add("t_perm_log_diff_dimnewdr");
			tableSet.add("t_perm_log_diff_dimnewdrp");
			boolean done = true;
			for (String table : tableSet) {
				boolean b = updateDatachangeTypeDesc(table);
				// The update runs before the && check, so every table is processed even after an
				// earlier one has returned false.
				done = done && b;
			}
			if (done) {
				DB.execute(DBRoute.basedata, "update t_sch_schedule set fstatus = '0' where fid = '4ALYTNFDUIHP' ");
			}
		} catch (Exception e) {
			log.warn("PermLogUpdateDatachangeTypeDescTask.execute, error. ", e);
		}
	}

	private boolean updateDatachangeTypeDesc(String tableName) {
		Set<Long> fidSet = new HashSet<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select top 5000 fid ");
		sb.append(" from ").append(tableName);
		// Under SQL NOT IN, rows whose description is NULL give unknown and are never selected.
		sb.append(" where fdatachange_type_desc not in ('1','2','3') ");
		DB.query(DBRoute.log, sb.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					fidSet.add(rs.getLong("fid"));
				}
				return null;
			}
		});
		if (null == fidSet || fidSet.isEmpty()) {
			return true;
		}
		SqlBuilder updateSql = new SqlBuilder();
		updateSql.append("update ").append(tableName);
		updateSql.append(" set fdatachange_type_desc = fdatachange_type where ");
		// SqlBuilder.appendIn builds the fid IN condition from up to 5000 selected ids, so each
		// pass is a single statement.
		updateSql.appendIn("fid", fidSet.toArray());
		batExecute(updateSql);
		// Returns false after any update, so completion is only reported by a later run that
		// selects nothing.
		return false;
	}

	/**
	 * Runs the built SqlBuilder statement once in the log route.
	 */
	private static void batExecute(SqlBuilder sql) {
		DB.execute(DBRoute.log, sql);
	}
}
