/*
 * Tests the batch form that assigns one operation rule, given as operationrule_id, to many objects
 * picked from a list. stored and gridObjects return the rule's persisted links and the grid's
 * object column, so each test compares store and form side by side. Picked objects are stored as
 * soon as the picker returns. Deleting a grid row disables its link rather than removing it.
 */
package kd.bos.permission.formplugin.oprule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

class OperationRuleBatchAssignTest extends OpRuleTestBase {
    /**
     * Opens the batch form for rule 7001 from OpRuleTestBase.
     */
    private static final String BATCH = "open:perm_opruleassign_batch?operationrule_id=7001";

    /**
     * Same format as OperationRuleAssignTest.stored, with disabled links ending in " off".
     */
    private static List<String> stored() {
        return DataStore.get().loadAll("perm_operationruleobj").stream()
                .map(o -> o.getString("operationrule_id") + ":" + o.getString("entitytype_id") + "/" + o.getString("bizapp_id")
                        + (o.getBoolean("objenabled") ? "" : " off"))
                .sorted().collect(Collectors.toList());
    }

    private static List<String> gridObjects(FormView view) {
        return view.getModel().getEntryEntity("operationruleobj_list").stream()
                .map(r -> r.getString("entitytype_id")).collect(Collectors.toList());
    }

    @Test
    void objectsPickedAreAssignedToTheRuleAndListed() {
        FormView view = act(BATCH, "item:advcontoolbarap/bar_add", "select:apx_bill,ap_pay", "return");
        // apx_bill is stored under AP, the app its extension app APX names as master.
        assertEquals(List.of("7001:ap_pay/AP", "7001:apx_bill/AP"), stored());
        assertEquals(List.of("apx_bill", "ap_pay"), gridObjects(view));
        assertEquals("未添加", view.getModel().getValue("director", 0));
        assertTrue(view.getMessages().contains("result: 保存 保存成功。"));
    }

    @Test
    void pickerOmitsAssignedObjectsAndExtensionObjectsGoToTheOriginalApp() {
        data("{\"perm_operationruleobj\": [{\"id\": \"61\", \"operationrule\": \"7001\", \"entitytype\": \"ap_pay\","
                + " \"bizapp\": \"AP\", \"objenabled\": true},"
                + " {\"id\": \"62\", \"operationrule\": \"7001\", \"entitytype\": \"ap_bill\", \"bizapp\": \"AP\", \"objenabled\": false}]}");
        FormView view = act(BATCH);
        assertEquals(List.of("ap_pay"), gridObjects(view));
        // The picker leaves out ap_pay, whose link is enabled, but still offers ap_bill, whose
        // link 62 is disabled.
        ListView picker = (ListView) act("item:advcontoolbarap/bar_add");
        assertEquals(List.of("ap_bill", "apx_bill", "ar_memo", "ar_rec"),
                picker.getRows().stream().map(r -> r.getString("id")).sorted().collect(Collectors.toList()));
        act("select:ap_bill,apx_bill", "return");
        // Picking ap_bill ends with a single enabled ap_bill link, not a second row.
        assertEquals(List.of("7001:ap_bill/AP", "7001:ap_pay/AP", "7001:apx_bill/AP"), stored());
        // New rows come first in pick order, ahead of the ap_pay row that was already listed.
        assertEquals(List.of("ap_bill", "apx_bill", "ap_pay"), gridObjects(view));
    }

    @Test
    void objectsLackingTheRulesOperationOrFieldAreRefusedAndTheOthersAssigned() {
        // Each picked object is checked on its own. ar_rec lacks the org field and ar_memo the
        // audit operation, so only ap_pay is stored and each refused object gets its own error.
        FormView view = act(BATCH, "item:advcontoolbarap/bar_add", "select:ar_rec,ar_memo,ap_pay", "return");
        assertEquals(List.of("7001:ap_pay/AP"), stored());
        assertEquals(List.of("ap_pay"), gridObjects(view));
        assertTrue(view.getMessages().contains("error: “Receipt”不存在“组织（org）”属性。"));
        assertTrue(view.getMessages().contains("error: “Memo”不存在“审核（audit）”操作。"));
    }

    @Test
    void deletedRowTakesItsObjectOffTheRule() {
        FormView view = act(BATCH, "item:advcontoolbarap/bar_add", "select:apx_bill,ap_pay", "return",
                "rows:operationruleobj_list/1", "item:advcontoolbarap/deleteentry");
        assertEquals(List.of("7001:ap_pay/AP off", "7001:apx_bill/AP"), stored());
        assertEquals(List.of("apx_bill"), gridObjects(view));
    }

    @Test
    void ruleNoLongerStoredIsReported() {
        // Rule 7999 is not in the fixture, so the data-missing error is the only message.
        FormView view = act("open:perm_opruleassign_batch?operationrule_id=7999");
        assertEquals(List.of("error: 数据已不存在，请刷新或关闭页面。"), view.getMessages());
    }

    @Test
    void userAdministeringNoAppSeesNoObjects() {
        // Acting as user 102, even the stored ap_pay link is kept out of the grid.
        data("{\"perm_operationruleobj\": [{\"id\": \"61\", \"operationrule\": \"7001\", \"entitytype\": \"ap_pay\","
                + " \"bizapp\": \"AP\", \"objenabled\": true}]}");
        FormView view = act("user:102", BATCH);
        assertTrue(gridObjects(view).isEmpty());
    }
}
