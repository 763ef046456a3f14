/*
 * Drives the user group list through act step strings and checks what it shows and stores. The
 * member rows follow the clicked group row, and a tab switch lists another standard's groups.
 * Deletion refuses a group that still has users and removes an empty one after a Yes, sync by
 * rules writes staff rows, and a group's link opens its edit form. The groupIds and users helpers
 * read, in order, the tree entry ids and the user ids of the view that act returned first, so the
 * later assertions rely on that same view changing in place.
 */
package kd.bos.permission.formplugin.usergroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeEntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class UserGroupListTest extends UserGroupTestBase {
    @Test
    void membersFollowTheClickedGroup() {
        ListView list = (ListView) act("open:bos_usrgrplist");
        // Group rows come in order 11, 12, 13, and the members shown are those of group 11, user
        // 201.
        assertEquals(List.of(11L, 12L, 13L), groupIds(list));
        assertEquals(List.of(201L), users(list));
        // Row index 1 is group 12, so its members 202 and 203 replace 201.
        act("row:treeentryentity/1");
        assertEquals(List.of(202L, 203L), users(list));
        // Tab 31 lists the groups of standard 31, which are 14 and 15.
        act("tab:tabap/31");
        assertEquals(List.of(14L, 15L), groupIds(list));
    }

    @Test
    void groupWithEnabledUsersIsKeptEmptyGroupDeletedAfterConfirmation() {
        // Row 1 is group 12, which still has users, so deletion ends in a failure tip naming the
        // group rather than removing it.
        FormView list = act("open:bos_usrgrplist", "row:treeentryentity/1", "item:toolbarap/donothing_del");
        assertTrue(list.getMessages().get(0).startsWith("tip: 用户组“研发一组”删除不成功"));
        // Row 2 is group 13, which has no members; it is removed only after the Yes confirmation,
        // and the tree then holds 11 and 12.
        act("row:treeentryentity/2", "item:toolbarap/donothing_del", "confirm:Yes");
        assertNull(DataStore.get().load("bos_usrgrp", 13L));
        assertTrue(list.getMessages().contains("success: 删除成功。"));
        assertEquals(List.of(11L, 12L), groupIds((ListView) list));
    }

    @Test
    void standardSyncedByItsRulesAfterConfirmation() {
        // One rule for group 15 that matches bos_user records whose org is 42, which is user 202's
        // department in the fixture.
        data("{\"perm_usrgrpsync_rule\": [{\"id\": 61, \"usergroup\": 15, \"ruleconftype\": \"1\", \"source_entity\": \"bos_user\","
                + " \"userfieldkey\": \"id\", \"oper\": \"save\", \"entryentity\": [{\"d_grpreffieldkey\": \"org\","
                + " \"d_grprefbdtype\": \"bos_org\", \"d_grprefvalue\": \"42\"}]}]}");
        FormView list = act("open:bos_usrgrplist", "tab:tabap/31", "item:toolbarap/syncbygroup", "confirm:Yes");
        assertTrue(list.getMessages().contains("success: 同步成功。"));
        // The first staff row of group 15 written by this sync carries fromtype 2.
        assertEquals("2", DataStore.get().query("bos_usergroupstaff", new QFilter[]{new QFilter("usergroup", "=", 15L)})
                .get(0).getString("fromtype"));
    }

    @Test
    void groupOpensForEditingFromItsLink() {
        // Row 1 selects group 12, and clicking the usrgrp link of that row opens its edit form,
        // which act with no steps returns.
        FormView edit = act("open:bos_usrgrplist", "row:treeentryentity/1");
        ((TreeEntryGrid) edit.getControl("treeentryentity")).hyperLinkClick("usrgrp", 1);
        FormView opened = act();
        assertEquals("bos_usrgrp", opened.getMetadata().getId());
        assertEquals("G12", opened.getModel().getValue("number"));
        // The first parent entry points at group 11, the group above 12.
        assertEquals(11L, opened.getModel().getEntryEntity("parententity").get(0).getLong("parentnum_id"));
    }

    private static List<Long> groupIds(ListView list) {
        return list.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getLong("id")).toList();
    }

    private static List<Long> users(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("user_id")).toList();
    }
}
