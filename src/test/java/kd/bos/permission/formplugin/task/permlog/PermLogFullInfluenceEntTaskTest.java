/*
 * Runs PermLogFullInfluenceEntTask, which collects the entities each permission log touched from
 * the diff tables into t_perm_log_ent, one row per log and entity. The task is run until it
 * reports done. The first run writes the rows and leaves fstatus at 1; the second finds nothing
 * new and sets it to 0.
 */
package kd.bos.permission.formplugin.task.permlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.permission.formplugin.task.TaskTestBase;

class PermLogFullInfluenceEntTaskTest extends TaskTestBase {
    private static final String TASK = "task:kd.bos.permission.formplugin.task.permlog.PermLogFullInfluenceEntTask";

    @Test
    void storesTheEntitiesEachLogInfluencedOnce() {
        // the entity of a FPS row stands in fentity_num, of the others in fentity_id; log 11 already holds bos_org
        sql("INSERT INTO t_sch_schedule VALUES ('4=NSZ=HJDSFT', '1');"
                + "\nINSERT INTO t_perm_log_diff_funcperm (fid, fperm_logid, fentity_id) VALUES (1, 10, 'bos_user'), (2, 10, 'bos_org');"
                + "\nINSERT INTO t_perm_log_diff_fps (fid, fperm_logid, fentity_num) VALUES (1, 10, 'bos_user'), (2, 10, 'perm_role');"
                + "\nINSERT INTO t_perm_log_diff_dimfunc (fid, fperm_logid, fentity_id) VALUES (1, 11, ' '), (2, 11, 'bos_org');"
                + "\nINSERT INTO t_perm_log_ent (fid, fperm_logid, fent_num) VALUES (1, 11, 'bos_org');");

        act(TASK);
        String select = "select fperm_logid, fent_num from t_perm_log_ent order by fperm_logid, fent_num";
        // bos_user appears in two tables for log 10 but is stored once. Log 11 keeps only its
        // existing bos_org row: the blank entity is skipped and the second bos_org is not added
        // again.
        assertEquals(List.of("10,bos_org", "10,bos_user", "10,perm_role", "11,bos_org"), rows(select));
        assertEquals(List.of("1"), rows("select fstatus from t_sch_schedule"));

        act(TASK);
        // The second run adds no row.
        assertEquals(4, rows(select).size());
        assertEquals(List.of("0"), rows("select fstatus from t_sch_schedule"));
    }

    @Test
    void leavesRowsWithoutALogIdAndThenReportsDone() {
        // Rows with a null or zero log id are not treated as logs, so a single run finds nothing
        // and already sets status 0.
        sql("INSERT INTO t_sch_schedule VALUES ('4=NSZ=HJDSFT', '1');"
                + "\nINSERT INTO t_perm_log_diff_funcperm (fid, fperm_logid, fentity_id) VALUES (1, NULL, 'bos_user'), (2, 0, 'bos_org');");

        act(TASK);
        assertEquals(List.of(), rows("select fperm_logid from t_perm_log_ent"));
        assertEquals(List.of("0"), rows("select fstatus from t_sch_schedule"));
    }
}
