/*
 * Tests scan plans that are created from a saved rule through the rule list's new-plan operation,
 * using saveRule and act. executePlan is also used by PermSodReportTest: it saves rule SOD-01,
 * creates an enabled plan whose user filter matches u101, saves and executes it, and returns the
 * plan key. The tests check numbering, the report and detail rows, the result-confirm form, the
 * filters after reopening, disabled plans, and running again from the plan list.
 */
package kd.bos.permission.formplugin.sod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

class PermSodPlanTest extends SodTestBase {
    /** A plan of one rule whose user condition admits the user 101, saved and executed; its key. */
    protected static Object executePlan() {
        Object rule = saveRule("SOD-01");
        // "close" first shuts the rule form left open by saveRule. The plan is then created from
        // the selected rule and enabled.
        FormView plan = act("close", "open:perm_sod_rule_list", "select:" + rule, "op:newplan", "set:enable=true",
                "filter:userfiltergridap/number/in/u101");
        act("op:saveandexecute");
        return plan.getModel().getDataEntity().getPkValue();
    }

    @Test
    void executedPlanIsNumberedScannedAndItsResultOpensTheReports() {
        Object planId = executePlan();
        DynamicObject plan = DataStore.get().load("perm_sod_plan", planId);
        // Both the number and the name come from the plan key, so a plan with key 5 gets "RP-5".
        assertEquals("RP-" + planId, plan.getString("number"));
        assertEquals("RP-" + planId, plan.getString("name"));
        assertTrue(plan.getString("userfilter_tag").contains("u101"));

        DynamicObject report = DataStore.get().loadAll("perm_sod_report").get(0);
        assertEquals("RPT-" + report.getPkValue(), report.getString("number"));
        // The user filter admits only user 101, so the report counts one user and its single
        // detail belongs to 101.
        assertEquals(1, report.getInt("total"));
        DynamicObject detail = DataStore.get().loadAll("perm_sod_reportdetail").get(0);
        assertEquals(101L, detail.getLong("user_id"));
        assertEquals("RPD-" + detail.getPkValue(), detail.getString("number"));

        // Calling act with no commands returns the result-confirm form left open by the scan. Its
        // total matches the report's total of 1.
        FormView result = act();
        assertEquals("perm_sod_resultconfirm", result.getMetadata().getId());
        assertEquals(1, result.getModel().getValue("total"));

        // showreport opens the report list, and the confirm form is then closed. The list receives
        // the plan key as a set in its plan parameter.
        ListView reports = (ListView) act("op:showreport", "close");
        assertEquals("perm_sod_report_list", reports.getMetadata().getId());
        assertEquals(Set.of(planId), reports.getFormShowParameter().getCustomParam("plan"));
        assertEquals(1, reports.getRows().size());
    }

    @Test
    void filterConditionsComeBackOnReopen() {
        Object planId = executePlan();
        FormView plan = act("close", "close", "open:perm_sod_plan@" + planId);
        kd.bos.form.control.FilterGrid grid = plan.getControl("userfiltergridap");
        // The user filter value u101 and the first two filter columns, number and name, are
        // restored when the saved plan is reopened.
        assertEquals("u101", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue().get(0));
        assertEquals(List.of("number", "name"), grid.getFilterColumns().subList(0, 2).stream()
                .map(c -> c.get("fieldName")).toList());
    }

    @Test
    void disabledPlanIsNotScanned() {
        Object rule = saveRule("SOD-01");
        // enable is never set here, so the plan is saved disabled. Execution is refused and no
        // report is written.
        FormView plan = act("close", "open:perm_sod_rule_list", "select:" + rule, "op:newplan", "op:saveandexecute");
        assertTrue(plan.getMessages().contains("error: 已为禁用状态的方案，不执行扫描。"));
        assertTrue(DataStore.get().loadAll("perm_sod_report").isEmpty());
    }

    @Test
    void planListExecutesTheSelectedPlansAndShowsTheirReports() {
        Object planId = executePlan();
        // After the earlier forms are closed, executing the same plan from the plan list writes a
        // second report, and showreport then lists both.
        ListView list = (ListView) act("op:showreport", "close", "close", "close", "open:perm_sod_plan_list");
        act("select:" + planId, "op:execute");
        assertEquals(2, DataStore.get().loadAll("perm_sod_report").size());
        assertEquals("perm_sod_resultconfirm", act().getMetadata().getId());
        ListView reports = (ListView) act("close", "op:showreport");
        assertEquals(2, reports.getRows().size());
        assertEquals("perm_sod_plan_list", list.getMetadata().getId());
    }
}
