/*
 * Opens the administrator scheme list over one user, one enabled scheme and one administrator tag,
 * and checks that the licence check refuses it: the refusal is logged and no form is left active.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.FormRuntime;

/** The administrator scheme list stands behind the licence check, which the stand-in always refuses. */
class AdminSchemeListTest extends FormTestBase {
    @Test
    void theLicenceRefusesTheList() {
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\"}],"
                + " \"perm_adminscheme\": [{\"id\": 31, \"number\": \"AS-01\", \"enable\": true}],"
                + " \"perm_useradmintags\": [{\"id\": 41, \"user\": 1, \"admintag\": \"10\"}]}");
        act("open:perm_adminscheme_list");
        // The refusal must be the first log entry, so any entry logged before it fails this check.
        assertEquals("perm_adminscheme_list error: 未获得“SOP”的许可，请联系管理员。", FormRuntime.getLog().get(0));
        assertNull(FormRuntime.active());
    }
}
