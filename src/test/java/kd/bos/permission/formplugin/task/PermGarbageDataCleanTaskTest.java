/*
 * Runs PermGarbageDataCleanTask against hand-built administrator-group tables and reads back the
 * surviving rows with rows. The first test seeds each kind of stale row once, so each assertion
 * shows one cleaning rule. The second fills two tables with thousands of copies of one pair, to
 * check that only the newest copy is kept when many rows go. Values are inserted by position, so
 * they follow each table's column order, with fid first.
 */
package kd.bos.permission.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PermGarbageDataCleanTaskTest extends TaskTestBase {
    @Test
    void cleansTheAdministratorGroupTables() {
        data("{\"bos_user\": [{\"id\": 101, \"number\": \"u101\", \"name\": \"Zhang\", \"enable\": true}]}");
        // organisations 100, 200, 300 exist (400 no longer); 100 and 200 lie in view 1, 100 and 300 in view 15;
        // groups 1 and 2 exist (3 no longer); user 10 is built in, 999 is unknown
        sql("INSERT INTO t_org_org VALUES (100), (200), (300);"
                + "\nINSERT INTO t_org_structure VALUES (100, 1), (200, 1), (100, 15), (300, 15);"
                + "\nINSERT INTO t_perm_admingroup VALUES (1), (2);"
                + "\nINSERT INTO t_perm_admingrouporg VALUES (1, 1, 100), (5, 1, 100), (2, 1, 400), (3, 1, 300), (4, 3, 200), (6, 2, 200);"
                + "\nINSERT INTO t_perm_admingroupbizunit VALUES (1, 1, 100), (7, 1, 100), (2, 1, 200), (3, 2, 300), (4, 1, 400), (8, 3, 300);"
                + "\nINSERT INTO t_perm_admingroupapp VALUES (1), (3);"
                + "\nINSERT INTO t_perm_admingroupfunperm VALUES (2), (3);"
                + "\nINSERT INTO t_perm_useradmingroup VALUES (1, 101, 1), (2, 999, 1), (3, 10, 1), (4, 101, 3);"
                + "\nINSERT INTO t_perm_admingroupadduser VALUES (1, 1, 101), (2, 1, 999), (3, 3, 101);");

        act("task:kd.bos.permission.formplugin.task.PermGarbageDataCleanTask");

        // The last log entry shows that the task ran to completion.
        assertEquals("task COMPLETED", log().get(log().size() - 1));
        // In the org table, row 1 loses to its newer duplicate 5, row 2 points at missing org 400,
        // row 3 at org 300, which is not in view 1, and row 4 at missing group 3. Row 6 stays.
        assertEquals(List.of("5,1,100", "6,2,200"), rows("select * from t_perm_admingrouporg order by fid"));
        // The business-unit table checks view 15 instead: row 1 loses to duplicate 7, row 2 has
        // org 200 outside view 15, row 4 has missing org 400 and row 8 has missing group 3.
        assertEquals(List.of("3,2,300", "7,1,100"), rows("select * from t_perm_admingroupbizunit order by fid"));
        // The single-column tables keep only rows of existing groups, so 3 is removed from both
        // the app table and the function-permission table.
        assertEquals(List.of("1"), rows("select * from t_perm_admingroupapp"));
        assertEquals(List.of("2"), rows("select * from t_perm_admingroupfunperm"));
        // Here the middle value is the user. Unknown user 999 and missing group 3 are removed,
        // while built-in user 10 stays even though it has no bos_user row.
        assertEquals(List.of("1,101,1", "3,10,1"), rows("select * from t_perm_useradmingroup order by fid"));
        // In this table the group comes before the user, so row 2 (user 999) and row 3 (group 3)
        // go.
        assertEquals(List.of("1,1,101"), rows("select * from t_perm_admingroupadduser order by fid"));
    }

    @Test
    void keepsTheNewestRowOfAPairOverSeveralDeleteBatches() {
        sql("INSERT INTO t_org_org VALUES (100);"
                + "\nINSERT INTO t_org_structure VALUES (100, 1), (100, 15);"
                + "\nINSERT INTO t_perm_admingroup VALUES (1);"
                + "\nINSERT INTO t_perm_admingrouporg SELECT x, 1, 100 FROM SYSTEM_RANGE(1, 10001);"
                + "\nINSERT INTO t_perm_admingroupbizunit SELECT x, 1, 100 FROM SYSTEM_RANGE(1, 5001);");

        act("task:kd.bos.permission.formplugin.task.PermGarbageDataCleanTask");

        // Only the copy with the highest fid survives in each table.
        assertEquals(List.of("10001,1,100"), rows("select * from t_perm_admingrouporg"));
        assertEquals(List.of("5001,1,100"), rows("select * from t_perm_admingroupbizunit"));
    }
}
