/*
 * Runs PermLogUpdateDatachangeTypeDescTask, which overwrites fdatachange_type_desc with
 * fdatachange_type in log diff tables, a limited number of rows per run. It reports done through
 * fstatus in t_sch_schedule.
 */
package kd.bos.permission.formplugin.task.permlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.permission.formplugin.task.TaskTestBase;

class PermLogUpdateDatachangeTypeDescTaskTest extends TaskTestBase {
    private static final String TASK = "task:kd.bos.permission.formplugin.task.permlog.PermLogUpdateDatachangeTypeDescTask";

    @Test
    void copiesTheChangeTypeIntoItsDescriptionInPassesOf5000() {
        // The 5001 user rows are one more than a single run converts. The dimfunc rows show that a
        // differing description is replaced, even the numeric '1'.
        sql("INSERT INTO t_sch_schedule VALUES ('4ALYTNFDUIHP', '1');"
                + "\nINSERT INTO t_perm_log_diff_user (fid, fdatachange_type, fdatachange_type_desc) SELECT x, '1', 'added' FROM SYSTEM_RANGE(1, 5001);"
                + "\nINSERT INTO t_perm_log_diff_dimfunc (fid, fdatachange_type, fdatachange_type_desc) VALUES (1, '2', 'removed'), (2, '3', '1');");

        act(TASK);
        // The first run converts 5000 user rows and also both dimfunc rows. Since 5000 plus 2
        // exceeds 5000, the limit holds per table, not across the whole run.
        assertEquals(List.of("5000"), rows("select count(*) from t_perm_log_diff_user where fdatachange_type_desc = '1'"));
        assertEquals(List.of("1,2,2", "2,3,1"), rows("select fid, fdatachange_type, fdatachange_type_desc from t_perm_log_diff_dimfunc order by fid"));
        assertEquals(List.of("1"), rows("select fstatus from t_sch_schedule"));

        act(TASK);
        assertEquals(List.of("5001"), rows("select count(*) from t_perm_log_diff_user where fdatachange_type_desc = '1'"));
        // The second run converts the last user row but still reports status 1; only the third
        // run, with nothing left, sets 0.
        assertEquals(List.of("1"), rows("select fstatus from t_sch_schedule"));

        act(TASK);
        assertEquals(List.of("0"), rows("select fstatus from t_sch_schedule"));
    }
}
