/*
 * Drives the separation-of-duties rule form through act steps on top of SodTestBase's users, roles
 * and rule groups, then checks both what DataStore holds and what the reopened form shows. Rules
 * are built either with SodTestBase.saveRule or by scripting the same picker steps inline. Each
 * act call keeps working on the form left open by the previous call, so a test closes that form
 * before reopening a saved rule by its key.
 */
package kd.bos.permission.formplugin.sod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

class PermSodRuleTest extends SodTestBase {
    @Test
    void ruleSavedFromPickedItemsAndReopenedWithTheirNames() {
        // saveRule stores main item 1001 and mutex item 1002 as their ids in string form, which
        // the next two asserts read back.
        Object pk = saveRule("SOD-01");
        DynamicObject stored = DataStore.get().load("perm_sod_rule", pk);
        assertEquals("1001", stored.getString("mainitem"));
        assertEquals("1002", stored.getDynamicObjectCollection("entryentity").get(0).getString("mutexitem"));

        // On reopening, the ids are turned back into display values: the main item shows role
        // 1001's name, and the mutex row shows role 1002's number and name, the two properties
        // listed by group 11.
        FormView view = act("close", "open:perm_sod_rule@" + pk);
        assertEquals("Pay", view.getModel().getValue("mainitemname"));
        assertEquals("R_AUDIT", view.getModel().getValue("mutexitem1", 0));
        assertEquals("Audit", view.getModel().getValue("mutexitem2", 0));
        // Group 11 names only two properties, so the third mutex column stays hidden.
        assertFalse(view.isVisible("mutexitem3"));
        // Filling these display values on open must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void saveRefusedWhenMainItemIsAmongMutexItems() {
        // The mutex row gets 1002 first and the main item is then set directly to the same id, so
        // the save itself must catch the overlap.
        FormView view = act("open:perm_sod_rule", "set:group=11", "item:advcontoolbarap/btnadd", "select:1002", "return",
                "set:mainitem=1002", "set:number=SOD-02", "op:save");
        assertTrue(view.getMessages().contains("error: “互斥项目”不能包含有“主项目”，请修改。"));
        // A refused save writes no rule.
        assertTrue(DataStore.get().loadAll("perm_sod_rule").isEmpty());
    }

    @Test
    void pickerOffersOnlyEnabledItemsNotYetChosen() {
        // Role 1004 is added disabled. With 1001 taken as the main item, the mutex picker should
        // then list only 1002 and 1003 of the four roles.
        data("{\"perm_role\": [{\"id\": 1004, \"number\": \"R_OFF\", \"name\": \"Off\", \"enable\": \"0\"}]}");
        FormView list = act("open:perm_sod_rule", "set:group=11", "click:mainitemname", "select:1001", "return",
                "item:advcontoolbarap/btnadd");
        assertEquals(2, ((kd.bos.mvc.list.ListView) list).getRows().size());
    }

    @Test
    void pickerNeedsAGroup() {
        // No group is set, so the picker is refused and a tip is the first message.
        FormView view = act("open:perm_sod_rule", "click:mainitemname");
        assertEquals("tip: 请选择“规则分类”。", view.getMessages().get(0));
    }

    @Test
    void groupChangeWithItemsAsksFirst() {
        // Switching to group 12 after a main item was picked raises a confirmation. Cancel keeps
        // group 11 and the pick.
        FormView view = act("open:perm_sod_rule", "set:group=11", "click:mainitemname", "select:1001", "return",
                "set:group=12", "confirm:Cancel");
        assertEquals(11L, view.getModel().getDataEntity().getLong("group_id"));
        assertEquals("1001", view.getModel().getValue("mainitem"));

        // The same form is still open, so this change runs on view. Yes applies group 12 and
        // clears both the main item, to an empty string, and the mutex rows.
        act("set:group=12", "confirm:Yes");
        assertEquals(12L, view.getModel().getDataEntity().getLong("group_id"));
        assertEquals("", view.getModel().getValue("mainitem"));
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void deletedItemsDropOutOnReopen() {
        Object pk = saveRule("SOD-03");
        // Deleting both roles after the save leaves the rule pointing at ids that no longer
        // resolve.
        DataStore.get().delete("perm_role", 1001L);
        DataStore.get().delete("perm_role", 1002L);
        FormView view = act("close", "open:perm_sod_rule@" + pk);
        // Unresolvable items are dropped on open. The main item's name is empty and the mutex
        // entry has no rows, so row 0 gives null.
        assertEquals("", view.getModel().getValue("mainitemname"));
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
        assertNull(view.getModel().getValue("mutexitem1", 0));
    }
}
