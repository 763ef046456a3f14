/*
 * Tests the scan-rule list: its rows show item names, new-plan takes the selected rules, rows
 * narrow by group node and filter, a search is kept when a node is clicked, and its operations
 * depend on the user's permissions.
 */
package kd.bos.permission.formplugin.sod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class PermSodRuleListTest extends SodTestBase {
    @Test
    void rowsShowItemNamesAndNewPlanTakesTheSelectedRulesByNumber() {
        // SOD-02 is saved before SOD-01 and selected first, so the test can show that the plan
        // orders rules by number and not by the order in which they were saved or selected.
        Object second = saveRule("SOD-02");
        act("close");
        Object first = saveRule("SOD-01");
        ListView list = (ListView) act("close", "open:perm_sod_rule_list");
        DynamicObject row = list.getRows().get(0);
        assertEquals("Pay", row.get("mainitem"));
        // The row shows the main item's name and the name of the entry's mutex item.
        assertEquals("Audit", row.get("entryentity.mutexitem"));

        FormView plan = act("select:" + second + "," + first, "op:newplan");
        assertEquals("perm_sod_plan", plan.getMetadata().getId());
        // Rules selected in the order second, first reach the plan as first, second, and each
        // becomes one plan entry.
        assertEquals(List.of(first, second), List.copyOf(plan.getFormShowParameter().getCustomParam("perm_sod_rule")));
        assertEquals(2, plan.getModel().getEntryEntity("entryentity").size());

        // showplan opens the plan list, which the log records.
        act("close", "op:showplan");
        assertTrue(log().contains("opened perm_sod_plan list"));
    }

    @Test
    void rowsNarrowedByTheGroupNodeAndTheFilter() {
        saveRule("SOD-01");
        // Rule 9 is inserted directly into group 12, so node 12 shows only it.
        data("{\"perm_sod_rule\": [{\"id\": 9, \"number\": \"SOD-09\", \"group\": 12, \"mainitem\": \"1003\"}]}");
        ListView list = (ListView) act("close", "open:perm_sod_rule_list", "node:treeview/12");
        assertEquals(List.of("SOD-09"), list.getRows().stream().map(r -> r.getString("number")).toList());
        // The number filter and the group node combine. SOD-01 is not in group 12, so the list is
        // empty until node 11 is chosen.
        act("filter:filtercontainerap/number/=/SOD-01");
        assertEquals(0, list.getRows().size());
        act("node:treeview/11");
        assertEquals(List.of("SOD-01"), list.getRows().stream().map(r -> r.getString("number")).toList());
    }

    @Test
    void aGroupNodeClickedAfterASearchKeepsTheSearch() {
        data("{\"perm_sod_rule\": [{\"id\": 21, \"number\": \"SR-T1\", \"group\": 11}, {\"id\": 22, \"number\": \"SR-P1\", \"group\": 12},"
                + " {\"id\": 23, \"number\": \"SR-P2\", \"group\": 12}]}");
        // The filter on SR-P2 or SR-T1 stays in effect after node 12 is clicked, so SR-T1, which
        // is in group 11, is dropped.
        ListView list = (ListView) act("open:perm_sod_rule_list", "filter:filtercontainerap/number/in/SR-P2|SR-T1", "node:treeview/12");
        assertEquals(List.of("SR-P2"), list.getRows().stream().map(r -> r.getString("number")).toList());
    }

    @Test
    void entriesGatedByTheUsersPermission() {
        // User 102 is refused all three operations, each with its own error, and exactly one
        // "opened" line is logged.
        act("user:102", "open:perm_sod_rule_list", "op:newplan", "op:showplan", "op:showreport");
        FormView list = act();
        assertEquals(List.of("error: 无“风险扫描方案”的“新增”权限，请联系管理员。", "error: 无“风险扫描方案”的“查询”权限，请联系管理员。",
                "error: 无“风险报告”的“查询”权限，请联系管理员。"), list.getMessages());
        assertEquals(1, log().stream().filter(l -> l.startsWith("opened")).count());
    }
}
