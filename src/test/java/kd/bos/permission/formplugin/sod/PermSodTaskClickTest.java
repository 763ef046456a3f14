/*
 * Checks the task click on a finished scan. PermSodPlanTest.executePlan runs a plan, and taskclick
 * must then open perm_sod_report_list with that task id as parameter "task", list the single
 * plan's one report, and leave the task unqueryable.
 */
package kd.bos.permission.formplugin.sod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.schedule.form.JobForm;

class PermSodTaskClickTest extends SodTestBase {
    @Test
    void clickOnTheEndedScanOpensItsReportsAndClearsTheTask() {
        PermSodPlanTest.executePlan();
        String task = JobForm.lastTaskId();
        ListView reports = (ListView) act("close", "taskclick");
        assertEquals("perm_sod_report_list", reports.getMetadata().getId());
        assertEquals(task, reports.getFormShowParameter().getCustomParam("task"));
        assertEquals(1, reports.getRows().size());
        assertEquals(DataStore.get().loadAll("perm_sod_plan").get(0).getPkValue(), reports.getRows().get(0).get("plan_id"));
        assertNull(JobForm.queryTask(task));
    }
}
