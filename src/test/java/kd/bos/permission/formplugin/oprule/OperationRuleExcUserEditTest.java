/*
 * Tests the excepted-user editor of an operation rule, which has two grids: one for users, saved
 * to perm_exceptuser, and one for user groups, saved to perm_exceptusrgrp. Each grid has its own
 * toolbar (advcontoolbarap and advcontoolbarap_usrgrp) with new and delete buttons. On OK both
 * tables are brought in line with the grids for the opened rule object. Re-picked users replace
 * the stored user records, untouched groups keep their stored records, and deleted rows are
 * removed.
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

class OperationRuleExcUserEditTest extends OpRuleTestBase {
    /**
     * The entity name and the reference field prefix select the table. For example,
     * "perm_exceptuser" with "user" reads user_id, giving "5001:101".
     */
    private static List<String> stored(String entity, String field) {
        return DataStore.get().loadAll(entity).stream()
                .map(d -> d.getString("operationruleobj_id") + ":" + d.getString(field + "_id")).sorted().collect(Collectors.toList());
    }

    @Test
    void exceptedUsersAndGroupsPickedAreSaved() {
        FormView view = act("open:perm_exceptuser_edit" + RULE_OBJ, "item:advcontoolbarap/btnnew", "select:101", "return");
        assertEquals("Manager", view.getModel().getValue("position", 0));
        ListView groups = (ListView) act("item:advcontoolbarap_usrgrp/btnnew_usrgrp");
        // The group picker offers a single group, 301.
        assertEquals(1, groups.getRows().size());
        act("select:301", "return", "click:btnok");
        assertTrue(view.isClosed());
        assertEquals(List.of("5001:101"), stored("perm_exceptuser", "user"));
        assertEquals(List.of("5001:301"), stored("perm_exceptusrgrp", "usergroup"));
    }

    @Test
    void untouchedGroupsStayAndRepickedUsersReplaceTheStoredOnes() {
        data("{\"perm_exceptuser\": [{\"id\": \"9\", \"operationruleobj\": 5001, \"user\": 101}],"
                + "\"perm_exceptusrgrp\": [{\"id\": 7, \"operationruleobj\": 5001, \"usergroup\": 301}]}");
        FormView view = act("open:perm_exceptuser_edit" + RULE_OBJ);
        // infoid carries the stored record's id, "9", so the row stays tied to its record.
        assertEquals("9", view.getModel().getValue("infoid", 0));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity_usrgrp"));

        act("item:advcontoolbarap/btnnew", "select:102", "return", "click:btnok");
        assertEquals(List.of("5001:101", "5001:102"), stored("perm_exceptuser", "user"));
        // The old user record "9" no longer exists: the user records were rewritten, not edited in
        // place.
        assertTrue(DataStore.get().load("perm_exceptuser", "9") == null);
        assertEquals(List.of("5001:301"), stored("perm_exceptusrgrp", "usergroup"));
        // Group record 7 keeps its id because the group grid was not changed.
        assertTrue(DataStore.get().load("perm_exceptusrgrp", 7L) != null);
    }

    @Test
    void deletedRowsGoFromTheStoreOnOk() {
        data("{\"perm_exceptuser\": [{\"id\": \"8\", \"operationruleobj\": 5001, \"user\": 101},"
                + " {\"id\": \"9\", \"operationruleobj\": 5001, \"user\": 102}],"
                + "\"perm_exceptusrgrp\": [{\"id\": 7, \"operationruleobj\": 5001, \"usergroup\": 301}]}");
        // Selecting row 0 in each grid and deleting it removes user 101 and group 301 before OK.
        act("open:perm_exceptuser_edit" + RULE_OBJ, "rows:entryentity/0", "item:advcontoolbarap/btndel",
                "rows:entryentity_usrgrp/0", "item:advcontoolbarap_usrgrp/btndel_usrgrp", "click:btnok");
        assertEquals(List.of("5001:102"), stored("perm_exceptuser", "user"));
        // Record "9" (user 102) survives with its original id.
        assertTrue(DataStore.get().load("perm_exceptuser", "9") != null);
        assertTrue(stored("perm_exceptusrgrp", "usergroup").isEmpty());
    }
}
