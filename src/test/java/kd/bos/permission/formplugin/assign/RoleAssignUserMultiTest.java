/*
 * Drives the role-to-user form by dimension through launcher actions. A role is set, users are
 * added on the left through the picker ("select" then "return"), left rows are selected, and
 * organisations added on the right are given to every selected user. Saving runs the form's task,
 * and userRoles or a direct query checks the result. Other tests remove users or organisations,
 * set include-sub flags, switch roles, and put organisations on the left.
 */
package kd.bos.permission.formplugin.assign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.form.FormView;

/** The role's user assignment by dimension (perm_roleassignuser_multi), stored by its task. */
class RoleAssignUserMultiTest extends AssignTestBase {
    /**
     * Opens the form for role 1001, adds users 101 and 102, selects both rows and adds
     * organisations 201 and 202 to each. Saving then gives four pairs.
     */
    private static final String[] PICK_USERS_AND_ORGS = {"open:perm_roleassignuser_multi", "set:role=1001",
            "item:toolbar_left/baritem_left_user_add", "select:101,102", "return", "row:left_user_entry/0,1",
            "item:toolbar_right/baritem_right_dim_add", "select:201,202", "return"};

    @Test
    void usersPickedByOrganisationAreStoredAndRemovingOneTakesItAway() {
        FormView view = act(PICK_USERS_AND_ORGS);
        act("item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,101,bos_org,201", "1001,101,bos_org,202", "1001,102,bos_org,201",
                "1001,102,bos_org,202"), userRoles());
        assertTrue(view.getMessages().contains("success: 保存成功。"));

        // Selects user 101 and its right row 1, organisation 202, then deletes that row and saves.
        // Only 101/202 is taken away.
        act("row:left_user_entry/0", "row:right_dim_entry/1", "item:toolbar_right/baritem_right_dim_delete",
                "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,101,bos_org,201", "1001,102,bos_org,201", "1001,102,bos_org,202"), userRoles());
    }

    @Test
    void assignmentOpenedFromTheRoleIsStoredForThatRole() {
        // Running the operation from role 1002's form opens the multi form for that role. The
        // assignments saved there carry role 1002.
        FormView view = act("open:perm_role@1002", "op:donothing_roleassignuser", "item:toolbar_left/baritem_left_user_add",
                "select:102", "return", "row:left_user_entry/0", "item:toolbar_right/baritem_right_dim_add", "select:202",
                "return", "item:toolbarap/baritem_save");
        assertEquals("perm_roleassignuser_multi", view.getMetadata().getId());
        assertEquals(Arrays.asList("1002,102,bos_org,202"), userRoles());
    }

    @Test
    void switchingTheRoleShowsThatRolesUsersAndBackAgain() {
        FormView view = act(PICK_USERS_AND_ORGS);
        // Setting role 1002 shows none of its users, and the page id becomes the role id.
        // Returning to 1001 loads its two saved users again.
        act("item:toolbarap/baritem_save", "set:role=1002");
        assertEquals(0, view.getModel().getEntryRowCount("left_user_entry"));
        assertEquals("1002", view.getPageId());
        act("set:role=1001");
        assertEquals(2, view.getModel().getEntryRowCount("left_user_entry"));
    }

    @Test
    void removingAUserTakesAllItsOrganisationsAway() {
        act(PICK_USERS_AND_ORGS);
        // Left row 1 is user 102. Deleting it and saving removes both of its organisations.
        act("item:toolbarap/baritem_save", "row:left_user_entry/1", "item:toolbar_left/baritem_left_user_delete",
                "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,101,bos_org,201", "1001,101,bos_org,202"), userRoles());
    }

    @Test
    void usersDeletedLoadedOrNotLoseAllTheirRows() {
        act(PICK_USERS_AND_ORGS);
        act("item:toolbarap/baritem_save", "row:left_user_entry/0,1", "item:toolbar_left/baritem_left_user_delete",
                "item:toolbarap/baritem_save");
        assertTrue(userRoles().isEmpty());
    }

    @Test
    void includingSubOrganisationsIsStoredAsAChange() {
        act(PICK_USERS_AND_ORGS);
        // With user 101 selected, right row 1 is organisation 202. Only that row is stored with
        // flag '1', and ordering by the flag in descending order puts it first.
        act("item:toolbarap/baritem_save", "row:left_user_entry/0", "set:dim_includesuborg[1]=true",
                "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("101,202,1", "101,201,0", "102,201,0", "102,202,0"), DB.query(DBRoute.permission,
                "select fuserid, forgid, fisincludesuborg from t_perm_userrole order by fisincludesuborg desc, fuserid, forgid",
                rs -> {
                    List<String> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + "," + rs.getLong(2) + "," + rs.getString(3));
                    }
                    return rows;
                }));
    }

    @Test
    void addingToSeveralUsersStoresOnlyThePairsNotStoredYet() {
        // A stored 101/201 row exists before the page opens. Once user 102 is added, rows 0 and 1
        // are users 101 and 102. Adding 201 to both and saving leaves one row per pair.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg) "
                + "VALUES ('1', 101, '1001', 'bos_org', 201, '1');");
        act("open:perm_roleassignuser_multi", "set:role=1001", "item:toolbar_left/baritem_left_user_add", "select:102",
                "return", "row:left_user_entry/0,1", "item:toolbar_right/baritem_right_dim_add", "select:201", "return",
                "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,101,bos_org,201", "1001,102,bos_org,201"), userRoles());
    }

    @Test
    void itemsAddedToOverlappingUsersAreAllStoredAfterOneUserIsRemoved() {
        data("{\"bos_user\": [{\"id\": 103, \"number\": \"ww\", \"name\": \"Wang\", \"enable\": true}]}");
        // Organisation 201 goes to users 101, 102 and 103, and organisation 202 to 102 and 103.
        // Then user 101 is deleted before saving, so only the rows of 102 and 103 are stored.
        act("open:perm_roleassignuser_multi", "set:role=1001", "item:toolbar_left/baritem_left_user_add", "select:101,102,103",
                "return", "row:left_user_entry/0,1,2", "item:toolbar_right/baritem_right_dim_add", "select:201", "return",
                "row:left_user_entry/1,2", "item:toolbar_right/baritem_right_dim_add", "select:202", "return",
                "row:left_user_entry/0", "item:toolbar_left/baritem_left_user_delete", "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,102,bos_org,201", "1001,102,bos_org,202", "1001,103,bos_org,201",
                "1001,103,bos_org,202"), userRoles());
    }

    @Test
    void addingToAUserStoredOnAnotherTypeWithTheSameIdStoresTheNewPair() {
        // User 101 holds organisation 202 under bos_org, and user 102 holds 201 under
        // bos_adminorg. Adding bos_org 201 to both loaded users stores it for each. The rows are
        // sorted here because user 102's two rows share member 201 and differ only in type, which
        // userRoles does not order by.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg) "
                + "VALUES ('1', 101, '1001', 'bos_org', 202, '0'), ('2', 102, '1001', 'bos_adminorg', 201, '0');");
        act("open:perm_roleassignuser_multi", "set:role=1001", "row:left_user_entry/0,1", "item:toolbar_right/baritem_right_dim_add",
                "select:201", "return", "row:left_user_entry/1", "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,101,bos_org,201", "1001,101,bos_org,202", "1001,102,bos_adminorg,201",
                "1001,102,bos_org,201"), userRoles().stream().sorted().toList());
    }

    @Test
    void allIncludedMarksEveryOrganisationOfTheUser() {
        act(PICK_USERS_AND_ORGS);
        // Left row 1 is user 102. Including all sets the flag on both of 102's organisations, and
        // user 101's rows stay '0'.
        act("item:toolbarap/baritem_save", "row:left_user_entry/1", "item:toolbar_right/baritem_dim_all_include",
                "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("101,0", "101,0", "102,1", "102,1"), DB.query(DBRoute.permission,
                "select fuserid, fisincludesuborg from t_perm_userrole order by fuserid, fisincludesuborg", rs -> {
                    List<String> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + "," + rs.getString(2));
                    }
                    return rows;
                }));
    }

    @Test
    void organisationsOnTheLeftTakeTheirUsers() {
        // The isLeftDim query flag puts organisations on the left. User 101 is added to both 201
        // and 202.
        FormView view = act("open:perm_roleassignuser_multi?isLeftDim=true", "set:role=1001",
                "item:toolbar_left/baritem_left_dim_add", "select:201,202", "return", "row:left_dim_entry/0,1",
                "item:toolbar_right/baritem_right_user_add", "select:101", "return", "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,101,bos_org,201", "1001,101,bos_org,202"), userRoles());
        // Removing the only user from Shanghai's row leaves it without users, and the save then
        // gives the tip naming it. Deleting the organisation row and saving leaves only 201.
        act("row:left_dim_entry/1", "row:right_user_entry/0", "item:toolbar_right/baritem_right_user_delete",
                "item:toolbarap/baritem_save");
        assertTrue(view.getMessages().contains("tip: “Shanghai” 未选择用户。"), view.getMessages().toString());
        act("item:toolbar_left/baritem_left_dim_delete", "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,101,bos_org,201"), userRoles());
    }

    @Test
    void saveRefusedForAUserWithNoOrganisation() {
        // Only user 101 gets an organisation. The save gives a tip naming Li and the control type
        // Org, and nothing is stored.
        FormView view = act("open:perm_roleassignuser_multi", "set:role=1001", "item:toolbar_left/baritem_left_user_add",
                "select:101,102", "return", "row:left_user_entry/0", "item:toolbar_right/baritem_right_dim_add", "select:201",
                "return", "item:toolbarap/baritem_save");
        assertTrue(view.getMessages().contains("tip: “Li” 未选择Org。"), view.getMessages().toString());
        assertTrue(userRoles().isEmpty());
    }

    @Test
    void saveRefusedWithNoUser() {
        // With no user added, the only message is the tip, and nothing is stored.
        FormView view = act("open:perm_roleassignuser_multi", "set:role=1001", "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("tip: 请先添加“用户”。"), view.getMessages());
        assertTrue(userRoles().isEmpty());
    }
}
