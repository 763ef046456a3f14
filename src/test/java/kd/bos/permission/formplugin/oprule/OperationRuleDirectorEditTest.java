/*
 * Tests the director editor of an operation rule. A user picker adds director rows, each row
 * carrying the director's departments, and OK writes one perm_director record per director and
 * department under the opened rule object. The stored helper flattens that table into sorted
 * "rule:director/org" strings, so the assertions do not depend on load order. The tests cover
 * saving, rewriting records on reopen, the required-department check, dropping unchecked rows and
 * refusing an ordinary user.
 */
package kd.bos.permission.formplugin.oprule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

class OperationRuleDirectorEditTest extends OpRuleTestBase {
    /**
     * Each record becomes one string, for example rule 5001, director 101 and org 201 give
     * "5001:101/201". The list is sorted so two runs that store the same set always compare equal.
     */
    private static List<String> stored() {
        return DataStore.get().loadAll("perm_director").stream()
                .map(d -> d.getString("operationruleobj_id") + ":" + d.getString("director_id") + "/" + d.getString("org_id"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void directorsPickedWithTheirDepartmentsAreSaved() {
        FormView view = act("open:perm_director_edit" + RULE_OBJ, "item:advcontoolbarap/btnnew", "select:101,102", "return",
                "click:btnok");
        assertTrue(view.getMessages().contains("success: 保存成功。"));
        // Picking two directors yields one record each, pairing 101 with 201 and 102 with 202, all
        // under rule 5001.
        assertEquals(List.of("5001:101/201", "5001:102/202"), stored());
        // The first row also shows the picked user's position, filled in when the picker returns.
        assertEquals("Manager", view.getModel().getValue("position", 0));
    }

    @Test
    void reopenedDirectorKeepsOneRowAndSavingReplacesTheRecords() {
        data("{\"perm_director\": [{\"id\": 1, \"operationruleobj\": 5001, \"director\": 101, \"org\": 201},"
                + " {\"id\": 2, \"operationruleobj\": 5001, \"director\": 101, \"org\": 202},"
                + " {\"id\": 3, \"operationruleobj\": 5002, \"director\": 102, \"org\": 202}]}");
        FormView view = act("open:perm_director_edit" + RULE_OBJ);
        // Records 1 and 2 share rule 5001 and director 101, so they fold into a single row. Record
        // 3 belongs to rule 5002 and is not loaded here.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        // The folded row's dept collection holds both orgs, 201 and 202, from the two merged
        // records.
        assertEquals(2, view.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("dept").size());

        ListView picker = (ListView) act("item:advcontoolbarap/btnnew");
        // The picker opens with the director already on the form (101) preselected, while all four
        // candidate users stay listed.
        assertEquals(List.of(101L), List.of(picker.getSelectedRows().getPrimaryKeyValues()));
        assertEquals(4, picker.getRows().size());
        act("select:102", "return", "click:btnok");
        // Director 101 keeps both departments, 102 is added with 202, and rule 5002's record is
        // left as it was.
        assertEquals(List.of("5001:101/201", "5001:101/202", "5001:102/202", "5002:102/202"), stored());
        // Record 1 is gone even though its values survive, so saving deletes the rule's records
        // and inserts new ones rather than updating them.
        assertTrue(DataStore.get().load("perm_director", 1L) == null);
    }

    @Test
    void directorWithoutDepartmentIsRefused() {
        FormView view = act("open:perm_director_edit" + RULE_OBJ, "item:advcontoolbarap/btnnew", "select:104", "return",
                "click:btnok");
        // User 104 brings no department, so row 1 fails the required "负责部门" check and nothing is
        // written.
        assertEquals(List.of("tip: 第1行的“负责部门”不能为空。"), view.getMessages());
        assertTrue(stored().isEmpty());
    }

    @Test
    void uncheckedDirectorRowIsRemoved() {
        FormView view = act("open:perm_director_edit" + RULE_OBJ, "item:advcontoolbarap/btnnew", "select:101,102", "return");
        // Setting userref to 102 leaves only 102 checked, so the row for 101 is removed from the
        // entry.
        act("set:userref=102");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(List.of(102L), rows.stream().map(r -> r.getDynamicObject("name").getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void ordinaryUserOpeningItDirectlyIsRefused() {
        // User 102 is not an administrator, and opening the form directly is cancelled with the
        // no-access error in the log.
        act("user:102", "open:perm_director_edit" + RULE_OBJ);
        assertTrue(log().contains("perm_director_edit error: 对不起，您无权访问当前页面。"));
    }
}
