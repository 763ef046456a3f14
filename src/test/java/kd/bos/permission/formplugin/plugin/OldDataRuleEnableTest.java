/*
 * Drives the settings form perm_olddataruleenable through the shared step driver act. After each
 * step it checks both the open form's model and the stored settings row, which settings() reloads.
 * Before every test a superuser admin (id 1) and an ordinary user 7 are seeded. The tests cover
 * switching from new to old data rules only after a confirm, a cancelled toggle, and an upgrade
 * that flattens the three-table old role rule chain into t_perm_roledatarule. They also check that
 * a non-superuser is refused and that nothing is stored as a side effect.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.permission.formplugin.FormTestBase;

class OldDataRuleEnableTest extends FormTestBase {
    /**
     * Runs before each test so that the acting user is the superuser admin. User 7 has no
     * issuperuser flag, and onlySuperUsersAndAdministratorsMayOpen relies on that difference.
     */
    @BeforeEach
    void superUser() {
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"issuperuser\": true}, {\"id\": 7, \"number\": \"u7\"}]}");
    }

    /**
     * Reloads the settings row with key 1 from the store on every call, so assertions see what was
     * saved rather than the form's unsaved model. The refusal test expects null here when the form
     * never opened.
     */
    private static DynamicObject settings() {
        return DataStore.get().load("perm_olddataruleenable", 1L);
    }

    @Test
    void oldRulesEnabledAfterConfirmOnAFreshSystem() {
        FormView view = act("open:perm_olddataruleenable");
        assertFalse(settings().getBoolean("enable_olddatarule"));
        assertEquals(true, view.getModel().getValue("enable_newdatarule"));

        // Setting the switch does not take effect at once. The model value stays true, a confirm
        // prompt is queued as the first message, and nothing is persisted until the answer
        // arrives.
        act("set:enable_newdatarule=false");
        assertEquals(true, view.getModel().getValue("enable_newdatarule"));
        assertEquals("confirm: 请先阅读Tips以知悉切换后果，确定继续吗？", view.getMessages().get(0));
        assertFalse(settings().getBoolean("enable_olddatarule"));

        // Answering Yes persists enable_olddatarule and flips both form fields. It also hides the
        // new-model switch, adds a success message at index 1, clears all permission caches and
        // writes a permission log line for the save.
        act("confirm:Yes");
        assertTrue(settings().getBoolean("enable_olddatarule"));
        assertEquals(true, view.getModel().getValue("enable_olddatarule"));
        assertEquals(false, view.getModel().getValue("enable_newdatarule"));
        assertFalse(view.isVisible("enable_roledr_newmodel"));
        assertEquals("success: 启用“旧数据规则”。", view.getMessages().get(1));
        assertTrue(log().contains("cache cleared: all permission caches"));
        assertTrue(log().contains("permission log [perm] perm_olddataruleenable enable_newdatarule ok: 保存 / 启用“旧数据规则”。"));
    }

    @Test
    void cancelledToggleStaysAsItWas() {
        // Cancel in the confirm reverts the field, so the model, the stored flag and the dirty
        // state all stay as they were before the set.
        FormView view = act("open:perm_olddataruleenable", "set:enable_propcollapse=true", "confirm:Cancel");
        assertEquals(false, view.getModel().getValue("enable_propcollapse"));
        assertFalse(settings().getBoolean("enable_propcollapse"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void upgradeMovesRoleRulesToTheNewModel() {
        data("{\"perm_olddataruleenable\": [{\"id\": 1, \"enable_olddatarule\": true}]}");
        // Seeds one old-model chain: role R1 points to rule set RS1. RS1's entry E1 for
        // app1/bd_material points to item view with rule DR1. The upgrade should turn this into
        // the single row R1,app1,bd_material,view,DR1.
        sql("insert into t_perm_roledatarules (fid, froleid, fdatarulesid) values ('s1', 'R1', 'RS1');"
                + "insert into t_perm_datarules_entry (fid, fbizappid, fentitynum, fdataruleid) values ('RS1', 'app1', 'bd_material', 'E1');"
                + "insert into t_perm_datarule_entry (fid, fpermitemid, fdataruleid) values ('E1', 'view', 'DR1');");
        FormView view = act("open:perm_olddataruleenable");
        // While old data rules are enabled, the new-model switch starts hidden.
        assertFalse(view.isVisible("enable_roledr_newmodel"));
        act("click:btn_update", "confirm:Yes");
        // Joins the five columns with commas so each moved row compares as one string against the
        // expected list.
        List<String> moved = DB.query(DBRoute.permission, "select froleid || ',' || fappid || ',' || fentitynum || ',' || fpermitemid || ',' || fdataruleid from t_perm_roledatarule",
                null, rs -> {
                    List<String> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1));
                    }
                    return rows;
                });
        assertEquals(List.of("R1,app1,bd_material,view,DR1"), moved);
        assertEquals("success: 升级成功。1 role data rule rows moved to the new model.", view.getMessages().get(1));
        assertTrue(view.isVisible("enable_roledr_newmodel"));
        assertEquals(true, view.getModel().getValue("enable_roledr_newmodel"));
        assertFalse(settings().getBoolean("enable_olddatarule"));

        // A second upgrade finds the new rules and the new model already on, so it only reports
        // that there is nothing to upgrade, as the third message.
        act("click:btn_update");
        assertEquals("success: 当前已启用新数据规则，以及通用角色新数据规则的新模型，无升级处理。", view.getMessages().get(2));
    }

    @Test
    void onlySuperUsersAndAdministratorsMayOpen() {
        // act returns null when the user may not open the form, and the refused open leaves no
        // settings row behind.
        assertNull(act("user:7", "open:perm_olddataruleenable"));
        assertNull(settings());
    }
}
