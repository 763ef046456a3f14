/*
 * Tests the data rule editor, where a business object is chosen through an F7 and conditions are
 * built in the filtergridap grid. Saving writes the conditions as a JSON rule and locks the entity
 * field. A rule without conditions is refused with a tip. A stored rule reopens with its rows in
 * the grid. Enabling is refused until pending changes are saved. The last test saves a record of
 * the overall-property entry form.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.permission.formplugin.FormTestBase;

class DataRuleEditTest extends FormTestBase {
    /**
     * The stored form of one condition, bd_from = 7, as written by a save.
     */
    private static final String RULE = "{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"bd_from\",\"value\":[\"7\"]}]}";

    @BeforeEach
    void entities() {
        // Registers user_handover as a business object so it can be picked and its fields used as
        // filter columns.
        data("{\"bos_entityobject\": [{\"id\": \"user_handover\", \"number\": \"user_handover\", \"name\": \"用户交接\"}]}");
    }

    /**
     * Reads the fieldName of each filter column the grid offers.
     */
    private static List<Object> columns(FormView view) {
        return ((FilterGrid) view.getControl("filtergridap")).getFilterColumns().stream().map(c -> c.get("fieldName"))
                .collect(Collectors.toList());
    }

    @Test
    void ruleOnAnEntityPickedThroughF7SavedWithItsConditions() {
        FormView view = act("open:perm_datarule");
        assertTrue(view.isEnabled("entity"));
        // On a new rule the grid's add button is switched on, and this is the only client call so
        // far.
        assertEquals(List.of("filtergridap.setAddBtnStatus[true]"), view.getClientCalls());

        FormView picker = act("click:entity");
        assertEquals("业务对象", picker.getFormShowParameter().getCaption());
        act("select:user_handover", "return");
        // Picking the entity loads its four fields as filter columns.
        assertEquals(List.of("bd_from", "bd_to", "creatorid", "createtime"), columns(view));
        // Picking the entity also sends a second client call that switches the add button off.
        assertEquals("filtergridap.setAddBtnStatus[false]", view.getClientCalls().get(1));

        act("filter:filtergridap/bd_from/=/7", "set:number=DR-01", "set:name=Mine", "op:save");
        DynamicObject stored = DataStore.get().loadAll("perm_datarule").get(0);
        // Saving serialises the grid into the RULE string exactly.
        assertEquals(RULE, stored.getString("rule"));
        assertEquals("user_handover", stored.getString("entity_id"));
        // Once saved, the entity can no longer be changed.
        assertFalse(view.isEnabled("entity"));
    }

    @Test
    void ruleWithoutConditionsIsNotSaved() {
        FormView view = act("open:perm_datarule", "click:entity", "select:user_handover", "return", "set:number=DR-02", "op:save");
        // Choosing an entity but adding no condition still fails the rule check.
        assertEquals("tip: 请配置规则。", view.getMessages().get(0));
        assertTrue(DataStore.get().loadAll("perm_datarule").isEmpty());
    }

    @Test
    void ruleSavedBeforeAnEntityIsChosenIsNotSaved() {
        // With no entity and no grid rows, save stops with the same tip, and no record is written.
        FormView view = act("open:perm_datarule", "set:number=DR-04", "set:name=Mine", "op:save");
        assertEquals(List.of("tip: 请配置规则。"), view.getMessages());
        assertTrue(DataStore.get().loadAll("perm_datarule").isEmpty());
    }

    @Test
    void storedRuleReopensInItsGridAndEnablesOnlyOnceSaved() {
        // The rule is JSON-encoded a second time so it can sit as a string value inside the seed
        // JSON.
        data("{\"perm_datarule\": [{\"id\": 30, \"number\": \"DR-03\", \"entity\": \"user_handover\", \"rule\": " + com.alibaba.fastjson.JSON.toJSONString(RULE) + "}]}");
        FormView view = act("open:perm_datarule@30");
        FilterGrid grid = view.getControl("filtergridap");
        assertEquals("bd_from", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        assertFalse(view.isEnabled("entity"));

        // The added bd_to condition is unsaved, so enabling is refused with "请先保存单据。" and the
        // stored flag stays false.
        act("filter:filtergridap/bd_to/=/8", "op:enable");
        assertEquals("tip: 请先保存单据。", view.getMessages().get(0));
        assertFalse(DataStore.get().load("perm_datarule", 30L).getBoolean("enable"));

        // After saving, enabling goes through. The grid keeps both conditions.
        act("op:save", "op:enable");
        assertTrue(DataStore.get().load("perm_datarule", 30L).getBoolean("enable"));
        assertEquals(2, grid.getFilterGridState().getFilterCondition().getFilterRow().size());
    }

    @Test
    void overAllPropertyEntryFormSaves() {
        act("open:perm_dataruleoverallpropent", "set:entitynum=user_handover", "set:propkey=bd_from", "op:save");
        Map<String, Object> saved = Map.of("propkey", DataStore.get().loadAll("perm_dataruleoverallpropent").get(0).getString("propkey"));
        assertEquals(Map.of("propkey", "bd_from"), saved);
    }
}
