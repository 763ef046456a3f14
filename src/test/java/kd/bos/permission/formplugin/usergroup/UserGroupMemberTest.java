/*
 * Checks membership editing through the member form shown over the tree list and through the
 * assign-group form. Members are added from a user picker and removed by selection, and removing
 * without a selection only tips. Checked tree nodes are added to one user or to several. The
 * members and groups helpers read bos_usergroupstaff rows straight from DataStore, by group or by
 * user, into sorted sets, so assertions don't depend on row order; ids reads a list view's rows
 * the same way.
 */
package kd.bos.permission.formplugin.usergroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class UserGroupMemberTest extends UserGroupTestBase {
    /**
     * Step that shows the member form for group 12, with its number and name passed as parameters.
     */
    private static final String GROUP12 = "show:perm_usrgrpassignuser?usrgrpid=12&usrgrpnumber=G12&usrgrpname=研发一组"
            + "&formIdentity=bos_usrgrplist&permLogBusiType=";

    @Test
    void usersAddedToAndRemovedFromAGroup() {
        FormView form = act("open:bos_usergroup_treelist", GROUP12);
        BillList members = form.getControl("billlistap");
        // Group 12 starts with two members, 202 and 203.
        assertEquals(2, members.getRows().size());

        ListView picker = (ListView) act("item:usertoolbar/user_add");
        // The picker lists users 201 and 202.
        assertEquals(Set.of(201L, 202L), ids(picker));
        // Choosing 201 and returning adds it to group 12, and the members control fetched earlier
        // now shows three rows.
        act("select:201", "return");
        assertEquals(Set.of(201L, 202L, 203L), members(12L));
        assertEquals(3, members.getRows().size());

        // Selected row 502 belongs to user 202, as the remaining set shows, so removing it leaves
        // 201 and 203.
        act("select:502", "item:usertoolbar/user_del2");
        assertEquals(Set.of(201L, 203L), members(12L));
        assertEquals(2, members.getRows().size());
    }

    @Test
    void removingWithoutSelectionOnlyTells() {
        FormView form = act("open:bos_usergroup_treelist", GROUP12, "item:usertoolbar/user_del2");
        assertTrue(form.getMessages().contains("tip: 请选择要执行的数据。"));
        // Membership stays at 202 and 203.
        assertEquals(Set.of(202L, 203L), members(12L));
    }

    @Test
    void groupsAssignedToAUserFromTheTree() {
        FormView form = act("open:bos_usergroup_treelist", "show:bos_userassignusrgrp?userIds=201&userNames=张三&userNumbers=U201");
        // Row 0 of usergroupnum starts with group 11, the group user 201 already belongs to.
        assertEquals(11L, ((DynamicObject) form.getModel().getValue("usergroupnum", 0)).getLong("id"));
        // Checking nodes 13 and 12, adding and saving closes the form and leaves user 201 in 11,
        // 12 and 13.
        act("check:usergrouptree/13,12-11", "click:btnadd", "click:btnsave");
        assertTrue(form.isClosed());
        assertEquals(Set.of(11L, 12L, 13L), groups(201L));
    }

    @Test
    void groupsForSeveralUsersAreOnlyAdded() {
        // With two users the groups are only added: each keeps its own group, 11 for 201 and 12
        // for 202, and gains 13.
        act("open:bos_usergroup_treelist", "show:bos_userassignusrgrp?userIds=201,202&userNames=张三,李四&userNumbers=U201,U202",
                "check:usergrouptree/13", "click:btnadd", "click:btnsave");
        assertEquals(Set.of(11L, 13L), groups(201L));
        assertEquals(Set.of(12L, 13L), groups(202L));
    }

    @Test
    void addingNeedsACheckedNode() {
        FormView form = act("open:bos_usergroup_treelist", "show:bos_userassignusrgrp?userIds=201&userNames=张三&userNumbers=U201",
                "click:btnadd");
        assertTrue(form.getMessages().contains("tip: 请选择树节点。"));
        // Without a checked node, btnadd only tips, and the entry keeps its single row.
        assertEquals(1, form.getModel().getEntryRowCount("entryentity"));
    }

    private static Set<Long> ids(ListView list) {
        Set<Long> ids = new TreeSet<>();
        list.getRows().forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    private static Set<Long> members(long group) {
        Set<Long> ids = new TreeSet<>();
        DataStore.get().query("bos_usergroupstaff", new QFilter[]{new QFilter("usergroup", "=", group)})
                .forEach(s -> ids.add(s.getLong("user_id")));
        return ids;
    }

    private static Set<Long> groups(long user) {
        Set<Long> ids = new TreeSet<>();
        DataStore.get().query("bos_usergroupstaff", new QFilter[]{new QFilter("user", "=", user)})
                .forEach(s -> ids.add(s.getLong("usergroup_id")));
        return ids;
    }
}
