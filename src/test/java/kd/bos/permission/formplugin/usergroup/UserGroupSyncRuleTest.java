/*
 * Covers the user sync rule form for standard 31. A rule that picks department 41 for group 14 is
 * saved and read back, and a group with no rule is offered the standard's last rule without its
 * value. The sync runs both from a user's save and from the timed task, an incomplete rule is
 * refused, deletion needs a confirmation, and an unclassified standard gets no editor. saveRule
 * builds the rule through the list's toolbar, so any test that calls it starts with that rule
 * stored. staff and members read bos_usergroupstaff rows back from DataStore.
 */
package kd.bos.permission.formplugin.usergroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Group 14 (standard 31) gets the rule: the users whose department is 41. */
class UserGroupSyncRuleTest extends UserGroupTestBase {
    /**
     * Step that runs the timed sync task class named after the task: prefix.
     */
    private static final String TASK = "task:kd.bos.permission.formplugin.task.UgStdSyncUserTimeTask";

    /**
     * From tab 31, row 0 (group 14) opens the rule form; it sets rule type 1 with org as the
     * bos_org field, picks 41 from the value picker and saves.
     */
    private static FormView saveRule() {
        return act("open:bos_usrgrplist", "tab:tabap/31", "row:treeentryentity/0", "item:toolbarap/syncuserrule", "row:treeentryentity/0",
                "set:radiogroupfield=1", "set:usergrpreffieldkey=org", "set:usergrpreffieldname=部门", "set:usergrprefbdtype=bos_org",
                "click:usergrprefvaluename", "select:41", "return", "op:donothing_save");
    }

    @Test
    void ruleSavedAndShownAgainForItsGroup() {
        FormView view = saveRule();
        assertTrue(view.getMessages().contains("success: 保存成功。"));
        List<DynamicObject> rules = DataStore.get().loadAll("perm_usrgrpsync_rule");
        assertEquals(1, rules.size());
        assertEquals(14L, rules.get(0).getLong("usergroup_id"));
        assertEquals("bos_user", rules.get(0).getString("source_entity"));
        assertEquals("41", rules.get(0).getDynamicObjectCollection("entryentity").get(0).getString("d_grprefvalue"));

        // Reopening the rule form for standard 31 at row 0 loads the stored rule back, shows the
        // value by its name 研发部 and shows only the user panel.
        FormView again = act("close", "open:perm_usrgrpsyncrule_new?usrGrpStdId=31", "row:treeentryentity/0");
        assertEquals("1", again.getModel().getValue("radiogroupfield"));
        assertEquals("org", again.getModel().getValue("usergrpreffieldkey"));
        assertEquals("研发部", again.getModel().getValue("usergrprefvaluename"));
        assertTrue(again.isVisible("userconfig"));
        assertFalse(again.isVisible("customerconfig"));
    }

    @Test
    void aGroupWithNoRuleIsOfferedTheLastRuleOfItsStandard() {
        FormView view = act("open:perm_usrgrpsyncrule_new?usrGrpStdId=31", "row:treeentryentity/1");
        // The group at row 1, 15, has no rule yet, so the field key starts empty.
        assertEquals("", view.getModel().getValue("usergrpreffieldkey"));
        saveRule();
        view = act("row:treeentryentity/1");
        // Once group 14's rule is saved, row 1 is offered its field key but not its value.
        assertEquals("org", view.getModel().getValue("usergrpreffieldkey"));
        assertEquals("", view.getModel().getValue("usergrprefvaluename"));
    }

    @Test
    void userChangeEventKeepsTheGroupToTheUsersTheRuleMatches() {
        saveRule();
        // Saving the rule alone adds nobody to group 14.
        assertEquals(Set.of(), members(14L));
        // Moving 202 into 41 and saving puts both 201 and 202 in group 14; moving 202 back to 42
        // takes it out again.
        act("open:bos_user@202", "set:org=41", "op:save");
        assertEquals(Set.of(201L, 202L), members(14L));
        act("close", "open:bos_user@202", "set:org=42", "op:save");
        assertEquals(Set.of(201L), members(14L));
    }

    @Test
    void timedTaskRunsTheSameSync() {
        saveRule();
        // The user is changed straight in DataStore rather than through op:save, so the task run
        // is what brings group 14 in line.
        DynamicObject user = DataStore.get().load("bos_user", 202L);
        user.set("org", 41L);
        DataStore.get().save(user);
        act(TASK);
        assertEquals(Set.of(201L, 202L), members(14L));
        assertEquals(Set.of(), members(15L));
        // Staff rows written by the task carry fromtype 4.
        assertEquals("4", staff(14L, 202L).getString("fromtype"));

        // Adds user 1 to group 14 through a fromtype 1 row; after 202 leaves 41, the next run
        // drops 202 but keeps user 1.
        data("{\"bos_usergroupstaff\": [{\"id\": 601, \"usergroup\": 14, \"user\": 1, \"fromtype\": \"1\"}]}");
        user.set("org", 42L);
        DataStore.get().save(user);
        act(TASK);
        assertEquals(Set.of(1L, 201L), members(14L));
    }

    @Test
    void incompleteRuleIsNotSaved() {
        FormView view = act("open:perm_usrgrpsyncrule_new?usrGrpStdId=31", "row:treeentryentity/0",
                "set:radiogroupfield=1", "set:usergrpreffieldkey=org", "op:donothing_save");
        assertTrue(view.getMessages().contains("tip: 请完整配置“用户同步规则”。"));
        assertTrue(DataStore.get().loadAll("perm_usrgrpsync_rule").isEmpty());
    }

    @Test
    void ruleDeletedAfterConfirmation() {
        saveRule();
        // Deletion happens only after the Yes, and a second delete finds no rule and only tips.
        act("op:donothing_del", "confirm:Yes");
        assertTrue(DataStore.get().loadAll("perm_usrgrpsync_rule").isEmpty());
        FormView view = act("op:donothing_del");
        assertTrue(view.getMessages().contains("tip: 当前用户组未设置同步规则。"));
    }

    @Test
    void unclassifiedGroupsGetNoRuleEditor() {
        // For this standard the tips panel shows in place of the rule editor.
        FormView view = act("open:perm_usrgrpsyncrule_new?usrGrpStdId=1404221671421785088", "row:treeentryentity/0");
        assertTrue(view.isVisible("tipsflex1"));
        assertFalse(view.isVisible("syncruleconfig"));
    }

    /**
     * Returns the first staff row of this group and user, so a missing row fails the test at
     * get(0).
     */
    private static DynamicObject staff(long group, long user) {
        return DataStore.get().query("bos_usergroupstaff",
                new QFilter[]{new QFilter("usergroup", "=", group), new QFilter("user", "=", user)}).get(0);
    }

    private static Set<Long> members(long group) {
        Set<Long> ids = new TreeSet<>();
        DataStore.get().query("bos_usergroupstaff", new QFilter[]{new QFilter("usergroup", "=", group)})
                .forEach(s -> ids.add(s.getLong("user_id")));
        return ids;
    }
}
