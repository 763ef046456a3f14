/*
 * Tests the reset-password confirm form, opened for users 7 and 8 while user 9 is left out. Three
 * system properties, set in confirm, choose between resetting to the initial password and sending
 * a mail link, and they supply the initial password. After OK is clicked, the tests check the
 * stored passwords, the result form's labels and images, and the permission log lines. User 9 must
 * stay unchanged in every case.
 */
package kd.bos.permission.formplugin.plugin.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.permission.formplugin.FormTestBase;

class UserResetPwdTest extends FormTestBase {
    /**
     * System properties are JVM-wide, so they are cleared after each test to keep one test's reset
     * mode from reaching the next.
     */
    @AfterEach
    void settings() {
        System.clearProperty("perm.resetpwd.toinitial");
        System.clearProperty("perm.resetpwd.byemail");
        System.clearProperty("perm.user.initpassword");
    }

    @BeforeEach
    void users() {
        // Only user 7 has an e-mail address, which the mail-mode test relies on. Each user's
        // stored password lets the tests see whether a reset touched it.
        data("{\"bos_user\": [{\"id\": 7, \"number\": \"u7\", \"name\": \"Ann\", \"email\": \"ann@example.com\", \"password\": \"x\"},"
                + " {\"id\": 8, \"number\": \"u8\", \"name\": \"Bob\", \"password\": \"y\"},"
                + " {\"id\": 9, \"number\": \"u9\", \"name\": \"Cid\", \"password\": \"z\"}]}");
    }

    /**
     * The properties are set before the form is shown. selUserIds is a JSON-style id array that
     * names users 7 and 8 only.
     */
    private static FormView confirm(boolean toDefault, boolean byEmail) {
        System.setProperty("perm.resetpwd.toinitial", String.valueOf(toDefault));
        System.setProperty("perm.resetpwd.byemail", String.valueOf(byEmail));
        System.setProperty("perm.user.initpassword", "Init@123");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_resetpwd_confirm");
        p.setCustomParam("selUserIds", "[7,8]");
        return FormRuntime.show(p, null);
    }

    @Test
    void chosenUsersResetToTheInitialPasswordThenTheResultForm() {
        FormView view = confirm(true, false);
        BillList grid = view.getControl("billlistap");
        assertEquals(2, grid.getRows().size());
        assertEquals(2, grid.getSelectedRows().size());
        // When only the initial-password mode is enabled, the panel contentpanel1 stays hidden.
        assertFalse(view.isVisible("contentpanel1"));

        FormView result = act("click:btnok");
        assertEquals("Init@123", DataStore.get().load("bos_user", 7L).getString("password"));
        assertEquals("Init@123", DataStore.get().load("bos_user", 8L).getString("password"));
        // User 9 was not passed in selUserIds, so its password keeps its fixture value.
        assertEquals("z", DataStore.get().load("bos_user", 9L).getString("password"));
        assertEquals("perm_resetpwd_result", result.getMetadata().getId());
        assertEquals("UserResetPwdConfirmFormPlugin_15", ((Label) result.getControl("labelap")).getText());
        assertTrue(result.isVisible("imageap"));
        assertFalse(result.isVisible("imageap1"));
        // One permission log line is expected for each reset user, which gives two.
        assertEquals(2, log().stream().filter(l -> l.startsWith("permission log [0XWTKVOQW+ML] bos_usergroup_user btn_resetpwd ok")).count());

        // Closing the result form also leaves the confirm form closed.
        act("close");
        assertTrue(view.isClosed());
    }

    @Test
    void mailModeChosenFromBothReachesOnlyUsersWithAnAddress() {
        FormView view = confirm(true, true);
        // When both modes are enabled, contentpanel1 is shown, and clicking btn_sendurl switches
        // to mail mode, which the new title reflects.
        assertTrue(view.isVisible("contentpanel1"));
        assertFalse(view.isVisible("flexpanelap2"));
        act("click:btn_sendurl");
        assertEquals("UserResetPwdConfirmFormPlugin_4", view.getTitle());

        FormView result = act("click:btnok");
        // Only user 7 has an address, so one mail is sent. User 8 is reported in labelap1 as
        // having no address, and exactly one permission log line is written.
        assertTrue(log().contains("mail to ann@example.com: password reset link for u7"));
        assertEquals("UserResetPwdConfirmFormPlugin_11", ((Label) result.getControl("labelap")).getText());
        assertEquals("UserResetPwdConfirmFormPlugin_8no e-mail address: u8", ((Label) result.getControl("labelap1")).getText());
        assertTrue(result.isVisible("imageap2"));
        List<String> logged = log().stream().filter(l -> l.startsWith("permission log")).toList();
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).contains("Ann  u7"));
        // Mail mode sends a link instead of changing the password, so user 7 keeps "x".
        assertEquals("x", DataStore.get().load("bos_user", 7L).getString("password"));
    }

    @Test
    void noUserTickedDisablesOkAndAsksForOne() {
        FormView view = confirm(true, false);
        BillList grid = view.getControl("billlistap");
        // Both rows start ticked. After clickRow on 7, OK stays enabled; after clickRow on 8 as
        // well, OK is disabled, which fits each click unticking one row.
        grid.clickRow(7L);
        assertTrue(view.isEnabled("btnok"));
        grid.clickRow(8L);
        assertFalse(view.isEnabled("btnok"));
        // Clicking the disabled OK only gives the tip asking for a user to be ticked, and no
        // password changes.
        act("click:btnok");
        assertEquals(List.of("tip: 请先勾选“用户”。"), view.getMessages());
        assertEquals("x", DataStore.get().load("bos_user", 7L).getString("password"));
    }
}
