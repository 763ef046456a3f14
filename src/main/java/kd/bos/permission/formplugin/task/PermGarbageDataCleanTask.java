/*
 * Scheduled cleanup of the admin-group permission tables. It first deletes organization and
 * business-unit rows whose organization no longer exists or is absent from the chosen structure
 * views. It then keeps only the highest-id row for each group and organization pair. Next it drops
 * rows that belong to admin groups that no longer exist. Finally it removes user-group and
 * added-user rows whose user is unknown. Each step queries what the earlier deletes left.
 */
package kd.bos.permission.formplugin.task;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 清理权限系统无效数据的定时任务
 *
 */
public class PermGarbageDataCleanTask extends AbstractTask {
	
	private static final Log log = LogFactory.getLog(PermGarbageDataCleanTask.class);
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// An exception stops the remaining steps, but it is only logged, so execute never throws
		// it to the scheduler.
		try {
			clearByOrg();
		} catch (Exception e) {
			log.error("PermGarbageDataCleanTask.execute, 运行异常 ", e);
		}
	}
	
	
	/**
	 * The orphan deletes run first so the duplicate pass below ranks only rows that survived them.
	 */
	private void clearByOrg(){
		// 删除多余业务单元
		DB.execute(DBRoute.permission, "delete from t_perm_admingroupbizunit where forgid not in (select fid from t_org_org)");
		
		// 删除多余组织
		DB.execute(DBRoute.permission, "delete from t_perm_admingrouporg where forgid not in (select fid from t_org_org)");
		
		// 只保留当前组织业务单元
		DB.execute(DBRoute.permission, "delete from t_perm_admingroupbizunit where forgid not in (select forgid from t_org_structure where fviewid = 15)");
		
		// 只保留当前组织
		DB.execute(DBRoute.permission, "delete from t_perm_admingrouporg where forgid not in (select forgid from t_org_structure where fviewid = 1)");
		
		// For the duplicate pass, all ids are read, then the highest id for each (fusergroupid,
		// forgid) pair. The difference is every row that is not the highest for its pair; for
		// example, ids 5, 9 and 12 for one pair keep 12 and delete 5 and 9.
		Set<Long> bizUnitFidSet = new HashSet<>();
		DB.query(DBRoute.permission, "select FID from t_perm_admingroupbizunit", new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					bizUnitFidSet.add(rs.getLong("FID"));
				}
				return null;
			}
			
		});
		Set<Long> bizUnitMaxFidSet = new HashSet<>();
		DB.query(DBRoute.permission, "select MAX(FID) FID from t_perm_admingroupbizunit group by fusergroupid, forgid", new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					bizUnitMaxFidSet.add(rs.getLong("FID"));
				}
				return null;
			}
		});
		// Sets.difference is a view over both sets and is copied into a list before batching.
		Sets.SetView< Long> need2DelBizUnitFidSet = Sets.difference(bizUnitFidSet, bizUnitMaxFidSet);
		if (null != need2DelBizUnitFidSet && !need2DelBizUnitFidSet.isEmpty()) {
			// The ids are split into m roughly equal lists, with m from SqlUtil.getBatchCount
			// given 5000. Each list runs as one batch of single-id deletes.
			int m = SqlUtil.getBatchCount(PermHelperConst.SQL_INSERT_BATCH_NUM_5000, need2DelBizUnitFidSet.size());
			List<List<Long>> avgList = ListUtil.averageAssign(new ArrayList<>(need2DelBizUnitFidSet), m);
			StringBuilder collectSql = new StringBuilder("delete from ");
			collectSql.append("t_perm_admingroupbizunit").append(" where fid = ? ");
			for (List<Long> avg : avgList) {
				List<Object[]> collect = avg.stream().map(x -> new Object[]{x}).collect(Collectors.toList());
				batExecute(collectSql.toString(), collect);
			}
		}
		// Same highest-id pass, applied to organization rows.
		Set<Long> orgFidSet = new HashSet<>();
		DB.query(DBRoute.permission, "select FID from t_perm_admingrouporg", new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					orgFidSet.add(rs.getLong("FID"));
				}
				return null;
			}
			
		});
		
		Set<Long> orgMaxFidSet = new HashSet<>();
		DB.query(DBRoute.permission, "select MAX(FID) FID from t_perm_admingrouporg group by fusergroupid, forgid", new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					orgMaxFidSet.add(rs.getLong("FID"));
				}
				return null;
			}
		
		});
		Sets.SetView<Long> need2DelOrgFidSet = Sets.difference(orgFidSet, orgMaxFidSet);
		if (null != need2DelOrgFidSet && !need2DelOrgFidSet.isEmpty()) {
			int m = SqlUtil.getBatchCount(PermHelperConst.SQL_INSERT_BATCH_NUM_5000, need2DelOrgFidSet.size());
			List<List<Long>> avgList = ListUtil.averageAssign(new ArrayList<>(need2DelOrgFidSet), m);
			StringBuilder collectSql = new StringBuilder("delete from ");
			collectSql.append("t_perm_admingrouporg").append(" where fid = ? ");
			for (List<Long> avg : avgList) {
				List<Object[]> collect = avg.stream().map(x -> new Object[]{x}).collect(Collectors.toList());
				batExecute(collectSql.toString(), collect);
			}
		}
		
        // 清除用户分配的权限组中多余的权限组
        DB.execute(DBRoute.permission, "delete from t_perm_useradmingroup where fadmingroupid not in(select fid from t_perm_admingroup)");
        
        // 清除已不存在的权限组分配的组织、业务单元、应用、附加用户、功能权限等信息
        DB.execute(DBRoute.permission, "delete from t_perm_admingrouporg where fusergroupid not in(select fid from t_perm_admingroup)");
        // The same orphan check is applied to each table that refers to a group through
        // fusergroupid.
        DB.execute(DBRoute.permission, "delete from t_perm_admingroupbizunit where fusergroupid not in(select fid from t_perm_admingroup)");
        DB.execute(DBRoute.permission, "delete from t_perm_admingroupapp where fusergroupid not in(select fid from t_perm_admingroup)");
        DB.execute(DBRoute.permission, "delete from t_perm_admingroupadduser where fusergroupid not in(select fid from t_perm_admingroup)");
        DB.execute(DBRoute.permission, "delete from t_perm_admingroupfunperm where fusergroupid not in(select fid from t_perm_admingroup)");
        
        // 清除关联不存在用户的用户权限组记录、权限组附加用户记录
        delete_perm_useradmingroup_byuser();
	}
	
	/**
	 * Deletes user-group and added-user rows whose fuserid is not in the user id set. The fixed
	 * ids added below keep their rows; for example, a row with fuserid 10 survives even if
	 * getUserIdSet does not return 10.
	 */
	private void delete_perm_useradmingroup_byuser() {
        // 用户ID集合
        Set<Long> allUserIdSet = UserHelper.getUserIdSet(null, null);
        // 加上内置管理员用户
        allUserIdSet.add(1L);
        allUserIdSet.add(2L);
        allUserIdSet.add(3L);
        allUserIdSet.add(10L);
        final List<Object[]> paramsList = new ArrayList<>(10);
        // Every row is read and filtered in memory, and each fid whose user is not in the set is
        // queued for deletion.
        DB.query(DBRoute.permission, "select fid, fuserid from t_perm_useradmingroup", null, rs -> {
            while(rs.next()) {
                Long userId = rs.getLong("fuserid");
                if (!allUserIdSet.contains(userId)) {
                    paramsList.add(new Object[] {rs.getLong("fid")});
                }
            }
            return null;
        });
        if (!paramsList.isEmpty()) {
            // Each queued fid becomes one single-row delete within the batch.
            DB.executeBatch(DBRoute.permission, "delete from t_perm_useradmingroup where fid = ? ", paramsList);
        }

        // The shared list is cleared so ids from the first table are not deleted again from the
        // second table.
        paramsList.clear();
        DB.query(DBRoute.permission, "select fid, fuserid from t_perm_admingroupadduser", null, rs -> {
            while(rs.next()) {
                Long userId = rs.getLong("fuserid");
                if (!allUserIdSet.contains(userId)) {
                    paramsList.add(new Object[] {rs.getLong("fid")});
                }
            }
            return null;
        });
        if (!paramsList.isEmpty()) {
            DB.executeBatch(DBRoute.permission, "delete from t_perm_admingroupadduser where fid = ? ", paramsList);
        }
	}
	
	/**
	 * Runs the statement once for each parameter array on the permission route.
	 */
	private static void batExecute(String collectSql, List<Object[]> collect) {
		DB.executeBatch(DBRoute.permission, collectSql, collect);
	}

}
