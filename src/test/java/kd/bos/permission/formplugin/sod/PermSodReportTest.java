/*
 * Tests the scan report list and its detail list, each starting from the report list reached after
 * executePlan has run one plan for user 101. The tests cover opening details and the rule from
 * them, narrowing details by group node and filter, deletion that removes details too, rescans
 * that need an enabled plan and the scan permission, the delete settings with their clean-up, and
 * a report list opened for one task.
 */
package kd.bos.permission.formplugin.sod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

class PermSodReportTest extends SodTestBase {
    /**
     * Runs one plan and then closes the result-confirm form, which leaves the report list as the
     * returned view.
     */
    private static ListView reportList() {
        PermSodPlanTest.executePlan();
        return (ListView) act("op:showreport", "close");
    }

    @Test
    void reportOpensItsDetailsWithNamesAndTheRuleOpensFromThere() {
        ListView reports = reportList();
        DynamicObject report = DataStore.get().loadAll("perm_sod_report").get(0);
        // The number link on row 0 opens its details. The details page id joins the report list's
        // page id and the report key with "|", so page "P" and report 5 give "P|5".
        ListView details = (ListView) act("link:number@0");
        assertEquals("风险报告详情-" + report.getString("number"), details.getTitle());
        assertEquals("1", details.getModel().getValue("runstatus"));
        assertEquals(reports.getPageId() + "|" + report.getPkValue(), details.getPageId());
        DynamicObject row = details.getRows().get(0);
        // The detail row shows the item names Pay and Audit.
        assertEquals("Pay", row.get("mainitem"));
        assertEquals("Audit", row.get("mutexitem"));

        // The rule_name link opens the rule form with SOD-01 loaded.
        FormView rule = act("link:rule_name@0");
        assertEquals("perm_sod_rule", rule.getMetadata().getId());
        assertEquals("SOD-01", rule.getModel().getValue("number"));
    }

    @Test
    void detailsNarrowedByTheRuleGroupNodeAndTheFilter() {
        reportList();
        // The one detail belongs to group 11: node 12 shows nothing and node 11 shows it. A filter
        // on user u102 then empties the list, because the detail is for user 101.
        ListView details = (ListView) act("link:number@0", "node:treeview/12");
        assertEquals(0, details.getRows().size());
        act("node:treeview/11");
        assertEquals(1, details.getRows().size());
        act("filter:filtercontainerap/user.number/=/u102");
        assertEquals(0, details.getRows().size());
    }

    @Test
    void deletingReportsRemovesTheirDetails() {
        ListView reports = reportList();
        // Deleting the report also removes its details, and the open list refreshes to empty.
        act("select:" + reports.getRows().get(0).get("id"), "op:delete");
        assertTrue(DataStore.get().loadAll("perm_sod_report").isEmpty());
        assertTrue(DataStore.get().loadAll("perm_sod_reportdetail").isEmpty());
        assertEquals(0, reports.getRows().size());
    }

    @Test
    void rescanNeedsThePermissionAndAnEnabledPlan() {
        ListView reports = reportList();
        Object reportId = reports.getRows().get(0).get("id");
        // A rescan from the report list writes a second report, which the list shows.
        act("select:" + reportId, "op:execute");
        assertEquals(2, reports.getRows().size());

        DynamicObject plan = DataStore.get().loadAll("perm_sod_plan").get(0);
        // The plan is disabled directly in storage. A rescan then only gives a tip, and the stored
        // report count stays at 2.
        plan.set("enable", false);
        DataStore.get().save(plan);
        act("select:" + reportId, "op:execute");
        assertTrue(reports.getMessages().contains("tip: 已为禁用状态的方案，不执行扫描。"));
        assertEquals(2, DataStore.get().loadAll("perm_sod_report").size());

        // User 102 lacks the scan permission, so execute is refused with an error.
        act("user:102", "select:" + reportId, "op:execute");
        assertTrue(reports.getMessages().contains("error: 您没有“风险扫描方案”的“扫描”权限，请联系管理员。"));
    }

    @Test
    void deleteSettingsSavedThenTheCleanUpKeepsTheNewestReportOfEachPlan() {
        ListView reports = reportList();
        act("select:" + reports.getRows().get(0).get("id"), "op:execute");
        assertEquals(2, reports.getRows().size());
        // Saving the settings with sodreportplanexpire 1 runs the clean-up at once, so of the two
        // reports and their details one of each remains.
        FormView settings = act("op:deleteconfig", "set:sodreportplanexpire=1", "op:save");
        assertEquals(1, DataStore.get().loadAll("perm_sod_report").size());
        assertEquals(1, DataStore.get().loadAll("perm_sod_reportdetail").size());

        act("close");
        assertEquals(1, reports.getRows().size());
        // The saved setting reads back as 1 when the settings form is reopened.
        assertEquals(1, act("op:deleteconfig").getModel().getValue("sodreportplanexpire"));
        assertEquals("perm_sod_reportdeleteconf", settings.getMetadata().getId());
    }

    @Test
    void reportListNarrowedByTheTaskItIsOpenedFor() {
        PermSodPlanTest.executePlan();
        // The task of the first report is kept. A second execution from the plan list then writes
        // another report.
        String task = DataStore.get().loadAll("perm_sod_report").get(0).getString("task");
        act("close", "close", "close", "open:perm_sod_plan_list", "select:" + DataStore.get().loadAll("perm_sod_plan").get(0).getPkValue(),
                "op:execute", "close");
        // The list is opened directly with a taskFilter parameter, and it shows only the report
        // whose task matches.
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId("perm_sod_report_list");
        p.setCustomParam("taskFilter", task);
        ListView byTask = (ListView) kd.bos.mvc.FormRuntime.show(p, null);
        assertEquals(1, byTask.getRows().size());
        assertEquals(task, byTask.getRows().get(0).get("task"));
    }
}
