/*
 * Tests the user hand-over list and the hand-over form that is opened from it with the from-user
 * ids as a custom parameter. In the fixture, user 1 is the superuser and user 9 carries its own
 * usertype. The tests cover picking the receiving user, the confirmation asked for before saving,
 * refusing a hand-over to oneself, deletion that needs a selected row, and a list that only
 * administrators can open.
 */
package kd.bos.permission.formplugin.plugin.user.handover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.permission.formplugin.FormTestBase;

class UserHandOverTest extends FormTestBase {
    @BeforeEach
    void users() {
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"issuperuser\": true}, {\"id\": 7, \"number\": \"u7\", \"name\": \"Ann\"},"
                + " {\"id\": 8, \"number\": \"u8\", \"name\": \"Bob\"}, {\"id\": 9, \"number\": \"u9\", \"name\": \"Cid\", \"usertype\": \"6\"}]}");
    }

    /**
     * Opens the list first so that it can serve as the form's parent. fromUserIds is a JSON string
     * array, or null for none.
     */
    private static FormView handOverForm(String fromUserIds) {
        ListView list = (ListView) act("open:user_handover_list");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_userhandover");
        p.setCustomParam("fromUserIds", fromUserIds);
        return FormRuntime.show(p, list);
    }

    @Test
    void permissionsHandedOverToAUserPickedFromTheListThenListed() {
        FormView form = handOverForm("[\"7\"]");
        ListView picker = (ListView) act("click:pgfield_to");
        // The to-user picker leaves out user 9, whose usertype differs, but it still offers user 7
        // even though 7 is the from-user.
        assertEquals(List.of(1L, 7L, 8L), picker.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // Saving first asks for confirmation, so nothing is stored until Yes is answered.
        act("select:8", "return", "op:save");
        assertTrue(form.getMessages().contains("confirm: UserHandOverPlugin_0"));
        assertTrue(DataStore.get().loadAll("user_handover").isEmpty());

        act("confirm:Yes");
        List<DynamicObject> saved = DataStore.get().loadAll("user_handover");
        assertEquals(1, saved.size());
        assertEquals(7L, saved.get(0).getLong("bd_from_id"));
        assertEquals(8L, saved.get(0).getLong("bd_to_id"));
        // The creator is recorded as user 1, the superuser in the fixture.
        assertEquals(1L, saved.get(0).getLong("creatorid_id"));
        assertTrue(form.isClosed());
        assertTrue(log().contains("user_handover_list success: 保存成功。"));

        // Reopening the list shows the one hand-over that was just saved.
        ListView list = (ListView) act("close", "open:user_handover_list");
        assertEquals(1, list.getRows().size());
    }

    @Test
    void fromPickerOffersOnlyUsersOfOtherTypesAndKeepsSeveral() {
        FormView form = handOverForm(null);
        ListView picker = (ListView) act("click:pgfield_from");
        // The from-user picker receives isOrgBaseAdmin set to TRUE and offers three users.
        // Selecting two of them adds two entry rows, so several from-users can be kept.
        assertEquals(Boolean.TRUE, picker.getFormShowParameter().getCustomParam("isOrgBaseAdmin"));
        assertEquals(3, picker.getRows().size());
        act("select:7,8", "return");
        assertEquals(2, form.getModel().getEntryEntity("pgfield_from").size());
    }

    @Test
    void userCannotHandOverToThemselves() {
        FormView form = handOverForm("[\"7\"]");
        // Setting the to-user equal to the single from-user 7 is rejected at save, and nothing is
        // stored.
        act("set:pgfield_to=7", "op:save");
        assertEquals(List.of("error: 7 cannot hand over to themselves"), form.getMessages());
        assertTrue(DataStore.get().loadAll("user_handover").isEmpty());
    }

    @Test
    void listDeletesTheChosenHandOverAndOpensForAdministratorsOnly() {
        data("{\"user_handover\": [{\"id\": 50, \"bd_from\": 7, \"bd_to\": 8}]}");
        ListView list = (ListView) act("open:user_handover_list");
        // Delete with no row selected only gives a tip. Row 50 is removed only after it has been
        // selected.
        act("op:delete");
        assertEquals("tip: 请选择要执行的数据。", list.getMessages().get(0));
        act("select:50", "op:delete");
        assertNull(DataStore.get().load("user_handover", 50L));

        // As user 7, who is not an administrator, opening the list returns null and writes an
        // error to the log.
        assertNull(act("close", "user:7", "open:user_handover_list"));
        assertTrue(log().contains("user_handover_list error: 只有管理员才能访问当前页面。"));
    }
}
