/*
 * Runs PermLogFullAppNumAndRoleIdTask, which fills blank app numbers and role ids in
 * permission-log tables, and checks the result with rows. A single space marks an unfilled text
 * column, and 0 an unfilled business-role id. Each test runs the task twice. The first run does
 * the filling and leaves fstatus in t_sch_schedule at 1, and a later run with nothing left to fill
 * sets it to 0.
 */
package kd.bos.permission.formplugin.task.permlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.permission.formplugin.task.TaskTestBase;

class PermLogFullAppNumAndRoleIdTaskTest extends TaskTestBase {
    private static final String TASK = "task:kd.bos.permission.formplugin.task.permlog.PermLogFullAppNumAndRoleIdTask";

    @Test
    void fillsAppNumbersAndRoleIdsFromTheStoredAppsAndRoles() {
        // app 2B4TN5J8XOZ6 (secm) is in the test's app metadata
        data("{\"perm_role\": [{\"id\": 1001, \"number\": \"R_PAY\", \"name\": \"Pay\"}],"
                + " \"perm_busirole\": [{\"id\": 2001, \"number\": \"B_SALE\", \"name\": \"Sale\"}]}");
        // Funcperm row 2 already holds secm and must keep it. The role rows carry only a role
        // number and leave the id to be filled.
        sql("INSERT INTO t_sch_schedule VALUES ('4=LDMB8JO=U7', '1');"
                + "\nINSERT INTO t_perm_log (fid, fapp_id, fapp_num) VALUES (1, '2B4TN5J8XOZ6', ' ');"
                + "\nINSERT INTO t_perm_log_diff_funcperm (fid, fapp_id, fapp_num) VALUES (1, '2B4TN5J8XOZ6', ' '), (2, '2B4TN5J8XOZ6', 'secm');"
                + "\nINSERT INTO t_perm_log_diff_urdim (fid, froleid, frole_number) VALUES (1, ' ', 'R_PAY'), (2, ' ', 'R_GONE');"
                + "\nINSERT INTO t_perm_log_diff_commrole (fid, frole_id, frole_number) VALUES (1, ' ', 'R_PAY');"
                + "\nINSERT INTO t_perm_log_diff_busirole (fid, frole_id, frole_number) VALUES (1, 0, 'B_SALE'), (2, 0, 'B_GONE');");

        act(TASK);
        assertEquals(List.of("secm"), rows("select fapp_num from t_perm_log"));
        assertEquals(List.of("secm", "secm"), rows("select fapp_num from t_perm_log_diff_funcperm order by fid"));
        // an unknown common role keeps its number, an unknown business role gets -1
        assertEquals(List.of("1001", "R_GONE"), rows("select froleid from t_perm_log_diff_urdim order by fid"));
        // Common role R_PAY resolves to 1001 through perm_role, in both urdim and commrole.
        assertEquals(List.of("1001"), rows("select frole_id from t_perm_log_diff_commrole"));
        // Business role B_SALE resolves to 2001 through perm_busirole.
        assertEquals(List.of("2001", "-1"), rows("select frole_id from t_perm_log_diff_busirole order by fid"));
        // After the first run the status is still 1; only the second run, finding nothing to fill,
        // sets it to 0.
        assertEquals(List.of("1"), rows("select fstatus from t_sch_schedule"));

        act(TASK);
        assertEquals(List.of("0"), rows("select fstatus from t_sch_schedule"));
    }

    @Test
    void fillsAnUnknownAppWithItsIdAndThenReportsDone() {
        // app GONE is not in the app metadata
        sql("INSERT INTO t_sch_schedule VALUES ('4=LDMB8JO=U7', '1');"
                + "\nINSERT INTO t_perm_log (fid, fapp_id, fapp_num) VALUES (1, 'GONE', ' ');");

        act(TASK);
        // With no metadata for GONE, the app id itself becomes the number. The row is then no
        // longer blank, so the next run reports done.
        assertEquals(List.of("GONE"), rows("select fapp_num from t_perm_log"));

        act(TASK);
        assertEquals(List.of("0"), rows("select fstatus from t_sch_schedule"));
    }
}
