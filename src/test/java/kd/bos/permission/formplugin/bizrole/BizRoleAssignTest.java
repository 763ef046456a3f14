/*
 * Covers assigning business roles to user groups and to users through forms shown over the
 * user-group tree list, creating a role in its edit form, and the administrator gate in front of
 * these forms. Each test scripts the UI with act, then reads stored links back through groupsOf
 * (perm_usrgrpbusirole by role) and rolesOf (perm_userbizrole by user). Fixture rows come from a
 * JSON file and an SQL file before each test. Tests can also add rows mid-test with sql, such as
 * an admin-group link that changes what user 202 may open.
 */
package kd.bos.permission.formplugin.bizrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.FormTestBase;

/** Business roles ...7001 and ...7002; group ...11 (user 201), group ...12 holding role ...7002; user 1 may save. */
class BizRoleAssignTest extends FormTestBase {
    /**
     * Both loaders run before every test and supply the permission rows the save checks rely on.
     * The refusal test removes the t_perm_userpermdetail rows to see those checks fail.
     */
    @BeforeEach
    void roleData() throws IOException {
        data(Files.readString(Path.of("examples/bizrole/data.json")));
        sql(Files.readString(Path.of("examples/bizrole/perm.sql")));
    }

    @Test
    void userGroupsAssignedToABusinessRole() {
        // One act call opens the tree list, shows the assignment form for role 7001, adds group 11
        // and saves.
        FormView view = act("open:bos_usergroup_treelist", "show:perm_bizroleassignusrgrp?id=10000007001L",
                "item:usrgrptoolbar/addusrgrp", "select:10000000011", "return", "item:maintoolbar/save");
        assertTrue(view.getMessages().contains("success: 保存成功。"));
        assertEquals(Set.of(10000000011L), groupsOf(10000007001L));
        // The save succeeds while the licence check refuses user 201 of group 11, and the refusal
        // appears only in the FormRuntime log.
        assertTrue(FormRuntime.getLog().contains("licence refused for users [201]"));

        // Reopening after close loads the stored link back into usrgrp_entry. Deleting that row
        // and saving removes the link, so the saved grid decides the role's groups.
        FormView again = act("close", "show:perm_bizroleassignusrgrp?id=10000007001L");
        assertEquals(10000000011L, again.getModel().getDataEntity().getDynamicObjectCollection("usrgrp_entry").get(0).getLong("usrgrp_id"));
        act("row:usrgrp_entry/0", "op:deleteentry", "item:maintoolbar/save");
        assertTrue(groupsOf(10000007001L).isEmpty());
    }

    @Test
    void assignmentRefusedWithoutTheRightToBusinessRoles() {
        // Emptying t_perm_userpermdetail across the permission route takes away the saving user's
        // right. The save then fails with an error naming the business-role permission and stores
        // no link.
        DB.execute(DBRoute.permission, "delete from t_perm_userpermdetail");
        FormView view = act("open:bos_usergroup_treelist", "show:perm_bizroleassignusrgrp?id=10000007001L",
                "item:usrgrptoolbar/addusrgrp", "select:10000000011", "return", "item:maintoolbar/save");
        assertTrue(view.getMessages().get(0).startsWith("error: 无“业务角色”的“80513208000000ac”权限"));
        assertTrue(groupsOf(10000007001L).isEmpty());
    }

    @Test
    void businessRolesAssignedToAUserGroup() {
        // The pageId joins the form id and group id with "|". Group 12 already holds role 7002,
        // which fills the first grid row.
        FormView view = act("open:bos_usergroup_treelist",
                "show:perm_usrgrpassignbizrole?usrgrpid=10000000012L&pageId=P|perm_usrgrpassignbizrole|10000000012");
        assertEquals(10000007002L, view.getModel().getEntryEntity("bizrole_entry").get(0).getLong("bizrole_id"));
        // Adding role 7001 and saving keeps the existing 7002 link, so both roles end up linked to
        // group 12.
        act("item:bizroletoolbar/add_bizrole", "select:10000007001", "return", "item:maintoolbar/baritem_save");
        assertEquals(Set.of(10000000012L), groupsOf(10000007001L));
        assertEquals(Set.of(10000000012L), groupsOf(10000007002L));

        // Row 0 is the 7002 row loaded on opening, so deleting it unlinks 7002 while 7001 stays.
        act("row:bizrole_entry/0", "op:deleteentry", "item:maintoolbar/baritem_save");
        assertEquals(Set.of(), groupsOf(10000007002L));
        assertEquals(Set.of(10000000012L), groupsOf(10000007001L));
    }

    @Test
    void businessRolesAssignedToAUser() {
        // User 202 gets role 7001 stored even though its licence is refused, which is logged.
        act("open:bos_usergroup_treelist", "show:perm_user_assignbizrole?paramUserId=202&pageId=P|perm_user_assignbizrole|202",
                "item:bizroletoolbar/add_bizrole", "select:10000007001", "return", "item:maintoolbar/baritem_save");
        assertEquals(Set.of(10000007001L), rolesOf(202L));
        assertTrue(FormRuntime.getLog().contains("licence refused for user 202"));

        // Reopening shows the one stored role. Adding 7002 and saving leaves both links stored.
        FormView again = act("close", "show:perm_user_assignbizrole?paramUserId=202&pageId=P|perm_user_assignbizrole|202");
        assertEquals(1, again.getModel().getEntryRowCount("bizrole_entry"));
        act("item:bizroletoolbar/add_bizrole", "select:10000007002", "return", "item:maintoolbar/baritem_save");
        assertEquals(Set.of(10000007001L, 10000007002L), rolesOf(202L));
    }

    @Test
    void aRoleSavedInItsEditFormIsAssignedToAGroupAndAUser() {
        // getPkValue returns Object. The cast assumes the edit form gives the new role a Long id,
        // which the select scripts and store lookups then use.
        long id = (Long) act("open:perm_bizrole_edit", "set:number=BR09", "set:name=Clerk", "op:save")
                .getModel().getDataEntity().getPkValue();
        DynamicObject stored = DataStore.get().load("perm_bizrole", id);
        assertEquals("C", stored.getString("status"));
        assertEquals("1", stored.getString("enable"));

        // The newly saved role can be picked in the group form at once, with no further step, and
        // again in the user form below.
        act("close", "open:bos_usergroup_treelist",
                "show:perm_usrgrpassignbizrole?usrgrpid=10000000011L&pageId=P|perm_usrgrpassignbizrole|10000000011",
                "item:bizroletoolbar/add_bizrole", "select:" + id, "return", "item:maintoolbar/baritem_save");
        assertEquals(Set.of(10000000011L), groupsOf(id));
        act("close", "show:perm_user_assignbizrole?paramUserId=202&pageId=P|perm_user_assignbizrole|202",
                "item:bizroletoolbar/add_bizrole", "select:" + id, "return", "item:maintoolbar/baritem_save");
        assertEquals(Set.of(id), rolesOf(202L));
    }

    @Test
    void userAssignmentRefusedToAUserWhoIsNoAdministrator() {
        // Acting as user 202 makes act return null instead of a view, and the refusal is logged
        // under the form id.
        FormView view = act("user:202", "show:perm_user_assignbizrole?paramUserId=201&pageId=P|perm_user_assignbizrole|201");
        assertNull(view);
        assertTrue(FormRuntime.getLog().contains("perm_user_assignbizrole error: 当前用户不是全功能用户，也不是管理员，不能使用此功能"));

        // act keeps user 202 from the previous call, so the same show opens the form once this
        // t_perm_useradmingroup row exists.
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 202, 91);");
        FormView opened = act("show:perm_user_assignbizrole?paramUserId=201&pageId=P|perm_user_assignbizrole|201");
        assertEquals("perm_user_assignbizrole", opened.getMetadata().getId());
    }

    @Test
    void userAssignmentKeepsTheUserLockedWhenLeavingWithChangesIsDeclined() throws IOException {
        // Loads extra stored role links for this test only and makes user 202 an administrator as
        // in the test above.
        data(Files.readString(Path.of("examples/bizrole/userbizrole.json")));
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 202, 91);");
        // The script is kept in an array so it can be replayed as different users. It filters the
        // role list to user 201 and follows the user link of row 0.
        String[] openUser201 = {"open:bos_usergroup_treelist", "show:perm_userbusirole_list",
                "filter:filtercontainerap/user.id/in/201", "link:user@0"};
        assertEquals(OperationStatus.EDIT, act(openUser201).getFormShowParameter().getStatus());
        // Adding a role and then declining to leave with changes keeps user 201's edit form open
        // in EDIT status.
        act("item:bizroletoolbar/add_bizrole", "select:10000007002", "return", "close", "confirm:No");

        // While that form is held, user 202 gets the same form only in VIEW status.
        act("user:202");
        assertEquals(OperationStatus.VIEW, act(openUser201).getFormShowParameter().getStatus());

        // The closes unwind user 202's views. As user 1, the held form is then closed with Yes,
        // after which user 202 gets EDIT status again.
        act("close", "close", "close", "user:1", "close", "confirm:Yes", "user:202");
        assertEquals(OperationStatus.EDIT, act(openUser201).getFormShowParameter().getStatus());
    }

    /**
     * Collects the group id of every perm_usrgrpbusirole row for one role. The set drops duplicate
     * links, and Set equality with Set.of ignores order.
     */
    private static Set<Long> groupsOf(long bizRole) {
        Set<Long> ids = new TreeSet<>();
        DataStore.get().query("perm_usrgrpbusirole", new QFilter[]{new QFilter("bizrole", "=", bizRole)})
                .forEach(r -> ids.add(r.getLong("usergroup_id")));
        return ids;
    }

    /**
     * Same pattern over perm_userbizrole, filtered by user and yielding role ids.
     */
    private static Set<Long> rolesOf(long user) {
        Set<Long> ids = new TreeSet<>();
        DataStore.get().query("perm_userbizrole", new QFilter[]{new QFilter("user", "=", user)})
                .forEach(r -> ids.add(r.getLong("bizrole_id")));
        return ids;
    }
}
