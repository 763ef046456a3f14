/*
 * Runs PermLogFullUserInfoTask, which takes the user of each log from t_perm_log.fop_item_id and
 * copies its id, name, number and username into that log's rows in t_perm_log_diff_dimfunc and
 * t_perm_log_diff_dimdis.
 */
package kd.bos.permission.formplugin.task.permlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.permission.formplugin.task.TaskTestBase;

class PermLogFullUserInfoTaskTest extends TaskTestBase {
    @Test
    void fillsTheUserOfEachLogIntoItsDimensionRows() {
        data("{\"bos_user\": [{\"id\": 101, \"number\": \"u101\", \"name\": \"Zhang\", \"username\": \"zhang\"},"
                + " {\"id\": 102, \"number\": \"u102\", \"name\": \"Li\", \"username\": \"li\"}]}");
        // logs 10 and 11 were made on users 101 and 102; log 12 on a user that no longer exists
        sql("INSERT INTO t_perm_log (fid, fop_item_id) VALUES (10, 101), (11, 102), (12, 999);"
                + "\nINSERT INTO t_perm_log_diff_dimfunc (fid, fperm_logid, fuser_id) VALUES (1, 10, 0), (2, 10, 0), (3, 11, 0);"
                + "\nINSERT INTO t_perm_log_diff_dimdis (fid, fperm_logid, fuser_id) VALUES (1, 11, 0), (2, 12, 0);");

        act("task:kd.bos.permission.formplugin.task.permlog.PermLogFullUserInfoTask");

        // One select, ordered by fid, is formatted for both tables.
        String select = "select fid, fuser_id, fuser_name, fuser_number, fuser_username from %s order by fid";
        assertEquals(List.of("1,101,Zhang,u101,zhang", "2,101,Zhang,u101,zhang", "3,102,Li,u102,li"),
                rows(String.format(select, "t_perm_log_diff_dimfunc")));
        // Row 2 belongs to log 12, whose user 999 has no bos_user row, so it keeps user id 0 and
        // null names.
        assertEquals(List.of("1,102,Li,u102,li", "2,0,null,null,null"), rows(String.format(select, "t_perm_log_diff_dimdis")));
    }
}
