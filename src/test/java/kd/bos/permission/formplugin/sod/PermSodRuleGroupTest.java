/*
 * Tests the rule-group form: its entity type is locked once a rule uses the group, and on save
 * each property the entity type lacks is reported.
 */
package kd.bos.permission.formplugin.sod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

class PermSodRuleGroupTest extends SodTestBase {
    @Test
    void entityTypeLockedOnceARuleUsesTheGroupAndGroupSaved() {
        saveRule("SOD-01");
        // The rule saved by saveRule uses group 11, so that group's entity type is disabled. Group
        // 12 is unused, so its field stays enabled and it can be renamed and saved.
        FormView used = act("close", "open:perm_sod_rulegroup@11");
        assertFalse(used.isEnabled("entitytype"));

        FormView unused = act("close", "open:perm_sod_rulegroup@12", "set:name=Renamed", "op:save");
        assertTrue(unused.isEnabled("entitytype"));
        assertEquals("Renamed", DataStore.get().load("perm_sod_rulegroup", 12L).getString("name"));
    }

    @Test
    void saveRefusedForEachPropertyTheEntityTypeLacks() {
        FormView view = act("open:perm_sod_rulegroup", "set:number=G3", "set:entitytype=perm_role",
                "set:property=,number,entry.field,nosuch,", "op:save");
        assertEquals(2, view.getMessages().stream().filter(m -> m.startsWith("error: 实体类型“角色”不存在")).count());
        assertTrue(view.getMessages().contains("error: 实体类型“角色”不存在“nosuch”属性，请修改“互斥项目属性”。"));
        assertEquals(2, DataStore.get().loadAll("perm_sod_rulegroup").size());

        // With an entity type that does not exist, the save goes through and a third group is
        // stored.
        act("set:entitytype=no_such_entity", "op:save");
        assertEquals(3, DataStore.get().loadAll("perm_sod_rulegroup").size());
    }
}
