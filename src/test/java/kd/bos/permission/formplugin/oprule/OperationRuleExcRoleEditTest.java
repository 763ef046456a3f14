/*
 * Tests the excepted-role editor of an operation rule, which lists picked roles as entry rows and
 * on OK rewrites the perm_exceptrole records of the opened rule object. The stored helper reduces
 * records to sorted "rule:role" strings. One test saves a pick and checks that the dialog closes.
 * The other checks that stored roles come back preselected and that returning an empty selection
 * deletes all of the rule's records.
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

class OperationRuleExcRoleEditTest extends OpRuleTestBase {
    /**
     * The sorted "rule:role" strings make assertions independent of the store's order.
     */
    private static List<String> stored() {
        return DataStore.get().loadAll("perm_exceptrole").stream()
                .map(d -> d.getString("operationruleobj_id") + ":" + d.getString("role_id")).sorted().collect(Collectors.toList());
    }

    @Test
    void exceptedRolesPickedAreSavedAndTheDialogCloses() {
        FormView view = act("open:perm_exceptrole_edit" + RULE_OBJ, "item:advcontoolbarap/btnnew", "select:1001,1002", "return");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        act("click:btnok");
        assertTrue(view.isClosed());
        assertEquals(List.of("5001:1001", "5001:1002"), stored());
    }

    @Test
    void reopenedRolesStayPickedAndAnEmptyListRemovesThemAll() {
        data("{\"perm_exceptrole\": [{\"id\": 1, \"operationruleobj\": 5001, \"role\": \"1001\"},"
                + " {\"id\": 2, \"operationruleobj\": 5002, \"role\": \"1001\"}]}");
        act("open:perm_exceptrole_edit" + RULE_OBJ, "item:advcontoolbarap/btnnew", "select:1002", "return", "click:btnok");
        // Role 1001 was already stored for 5001 and comes back selected, so adding 1002 gives
        // both; rule 5002's record is untouched.
        assertEquals(List.of("5001:1001", "5001:1002", "5002:1001"), stored());

        FormView view = act("open:perm_exceptrole_edit" + RULE_OBJ);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        ((ListView) act("item:advcontoolbarap/btnnew")).clearSelection();
        // The selection was cleared before returning, so the entry is emptied and OK deletes every
        // 5001 record while 5002's record stays.
        act("return", "click:btnok");
        assertEquals(List.of("5002:1001"), stored());
    }
}
