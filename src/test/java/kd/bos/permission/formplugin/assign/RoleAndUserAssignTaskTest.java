/*
 * Runs each assignment task from the launcher as a "task:" action, naming the task class and its
 * comma-separated parameters. First the page is set up in one of two ways. The multi form's pages
 * get JSON entries in their page cache. The single forms' pages get data-model rows, plus a
 * CacheMrg entry that lists the changed left-side ids under a key ending in the page id passed to
 * the task. Results are read back from t_perm_usrgrprole through usrGrpRoles and from
 * t_perm_userrole through userRoles. Several tests pair ids that join into the same digits, such
 * as 1 with 23 and 12 with 3.
 */
package kd.bos.permission.formplugin.assign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.cache.CacheMrg;

/**
 * The assignment tasks whose forms have no plug-in in the first commit: each test opens a plain
 * page for the form, leaves there the state the form's plug-in would leave, and runs the task
 * from the launcher as the form dispatches it.
 */
class RoleAndUserAssignTaskTest extends AssignTestBase {
    /** The user-group-role rows stored, each "role,group,type,member". */
    private static List<String> usrGrpRoles() {
        // Reads groups and members as longs and orders by role, group and member. Group 3
        // therefore sorts before group 23.
        return DB.query(DBRoute.permission, "select froleid, fusrgrpid, fdimtype, fdimid from t_perm_usrgrprole "
                + "order by froleid, fusrgrpid, fdimid", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + "," + rs.getLong(2) + "," + rs.getString(3) + "," + rs.getLong(4));
            }
            return rows;
        });
    }

    /**
     * Builds one entry of the edit list with every quote escaped, because the list is itself a
     * JSON string inside the cache map. edit(501, 201, "INSERT") gives the text {\"dimType\":
     * \"bos_org\", \"dimId\": 201, \"usrGrpId\": 501, \"includeSub\": false, \"dataStatus\":
     * \"INSERT\"}.
     */
    private static String edit(long usrGrpId, long orgId, String status) {
        return "{\\\"dimType\\\": \\\"bos_org\\\", \\\"dimId\\\": " + orgId + ", \\\"usrGrpId\\\": " + usrGrpId
                + ", \\\"includeSub\\\": false, \\\"dataStatus\\\": \\\"" + status + "\\\"}";
    }

    /**
     * Each call opens a new page, so the cache entries of an earlier call are not on the page the
     * task reads. The task gets role 1001 and that page's id.
     */
    private static void runMulti(String... edits) {
        FormView page = act("open:perm_roleassignusrgrp_mul");
        // The map is keyed by dimension type, and its value is the string holding the array of
        // edits joined with commas.
        page.getPageCache().put("pgcache_loadedAndModifiedDataMap", "{\"bos_org\": \"[" + String.join(", ", edits) + "]\"}");
        act("task:kd.bos.permission.formplugin.task.RoleAssignUsrGrpMultiTask/pageId=" + page.getPageId()
                + ",roleId=1001,roleNumber=R_PAY,roleName=Pay,appId=perm,formNum=perm_roleassignusrgrp_mul", "close");
    }

    @Test
    void userGroupsAssignedOnTheMultiFormAreStoredAndRemovingOneTakesItAway() {
        // Two INSERT edits on organisation 201 store two rows. A later DELETE for group 501
        // removes only that group's row.
        runMulti(edit(501, 201, "INSERT"), edit(502, 201, "INSERT"));
        assertEquals(List.of("1001,501,bos_org,201", "1001,502,bos_org,201"), usrGrpRoles());
        runMulti(edit(501, 201, "DELETE"));
        assertEquals(List.of("1001,502,bos_org,201"), usrGrpRoles());
    }

    @Test
    void removingAnUnloadedUserGroupAndAnUnloadedOrganisationTakesBothAway() {
        runMulti(edit(501, 201, "INSERT"), edit(502, 202, "INSERT"));
        FormView page = act("open:perm_roleassignusrgrp_mul");
        // Each id names its kind before the "$": group 501 and organisation 202. After the task,
        // neither the 501/201 row nor the 502/202 row remains.
        page.getPageCache().put("pgcache_notLoadedButDel_LeftIds", "[\"usrgrp$501\", \"bos_org$202\"]");
        act("task:kd.bos.permission.formplugin.task.RoleAssignUsrGrpMultiTask/pageId=" + page.getPageId()
                + ",roleId=1001,roleNumber=R_PAY,roleName=Pay,appId=perm,formNum=perm_roleassignusrgrp_mul", "close");
        assertEquals(List.of(), usrGrpRoles());
    }

    @Test
    void aBatchAddedUserGroupRowHasItsIncludeSubFlag() {
        FormView page = act("open:perm_roleassignusrgrp_mul");
        // The batch-add map pairs a group key with a list of dimension keys. The one row stored
        // has fincludesub "0".
        page.getPageCache().put("pgcache_batchAddDataMap", "{\"usrgrp$501\": [\"bos_org$201\"]}");
        act("task:kd.bos.permission.formplugin.task.RoleAssignUsrGrpMultiTask/pageId=" + page.getPageId()
                + ",roleId=1001,roleNumber=R_PAY,roleName=Pay,appId=perm,formNum=perm_roleassignusrgrp_mul", "close");
        assertEquals(List.of("1001,501,bos_org,201"), usrGrpRoles());
        assertEquals("0", DB.query(DBRoute.permission, "select fincludesub from t_perm_usrgrprole", rs -> rs.next() ? rs.getString(1) : null));
    }

    /** The single form's page: role 1001 with the user groups given on organisation 201, marked as changed. */
    private static void runSingle(long... usrGrpIds) {
        // Imports groups 501 and 502. Calling this helper twice imports them again before each
        // page.
        data("{\"bos_usrgrp\": [{\"id\": 501, \"number\": \"G1\", \"name\": \"Group 1\"},"
                + " {\"id\": 502, \"number\": \"G2\", \"name\": \"Group 2\"}]}");
        FormView page = act("open:perm_roleorgusrgrp");
        IDataModel model = page.getModel();
        model.setValue("role_number", "1001");
        // createNewEntryRow gives the new dimlist row's index, and that index is where the
        // organisation is set. The groups are then added under row 0 of that entry.
        model.setValue("org", 201L, model.createNewEntryRow("dimlist"));
        DynamicObjectCollection groups = model.getEntryEntity("dimlist").get(0).getDynamicObjectCollection("usrgrplist");
        for (long usrGrpId : usrGrpIds) {
            DynamicObject row = groups.addNew();
            row.set("usrgrp", usrGrpId);
        }
        // Lists organisation 201 as changed for this page. The key joins "mayChangedDimId_" with
        // the page id, which is the same id the task receives.
        CacheMrg.putCache(CacheMrg.getType4UserRoleDim(), "mayChangedDimId_" + page.getPageId(), "[\"201\"]");
        act("task:kd.bos.permission.formplugin.task.RoleAssignUsrGrpTask/pageId=" + page.getPageId()
                + ",dimObjInLeft=true,ctrlTypeName=Org,curCtrlTypeEntNum=bos_org,curCtrlType=DIM_ORG,dimFieldKey=org", "close");
    }

    @Test
    void userGroupsAssignedOnTheSingleFormAreStoredAndRemovingOneTakesItAway() {
        runSingle(501, 502);
        assertEquals(List.of("1001,501,bos_org,201", "1001,502,bos_org,201"), usrGrpRoles());
        // The second run lists only group 502, and afterwards group 501's row is gone, so the
        // saved rows on organisation 201 match the page.
        runSingle(502);
        assertEquals(List.of("1001,502,bos_org,201"), usrGrpRoles());
    }

    @Test
    void userGroupsOnOrganisationsWhoseIdsJoinAlikeAreNoDuplicates() {
        // Organisation 1 with group 23 and organisation 12 with group 3 both join into the digits
        // 123. The test expects two separate rows.
        data("{\"bos_org\": [{\"id\": 1, \"number\": \"O1\", \"name\": \"Org 1\"}, {\"id\": 12, \"number\": \"O12\", \"name\": \"Org 12\"}],"
                + " \"bos_usrgrp\": [{\"id\": 3, \"number\": \"G3\", \"name\": \"Group 3\"}, {\"id\": 23, \"number\": \"G23\", \"name\": \"Group 23\"}]}");
        FormView page = act("open:perm_roleorgusrgrp");
        IDataModel model = page.getModel();
        model.setValue("role_number", "1001");
        for (long[] orgAndGroup : new long[][] {{1, 23}, {12, 3}}) {
            int row = model.createNewEntryRow("dimlist");
            model.setValue("org", orgAndGroup[0], row);
            model.getEntryEntity("dimlist").get(row).getDynamicObjectCollection("usrgrplist").addNew().set("usrgrp", orgAndGroup[1]);
        }
        // Both organisations are listed as changed, so both rows go to the task.
        CacheMrg.putCache(CacheMrg.getType4UserRoleDim(), "mayChangedDimId_" + page.getPageId(), "[\"1\", \"12\"]");
        act("task:kd.bos.permission.formplugin.task.RoleAssignUsrGrpTask/pageId=" + page.getPageId()
                + ",dimObjInLeft=true,ctrlTypeName=Org,curCtrlTypeEntNum=bos_org,curCtrlType=DIM_ORG,dimFieldKey=org", "close");
        assertEquals(List.of("1001,3,bos_org,12", "1001,23,bos_org,1"), usrGrpRoles());
    }

    @Test
    void withNoRoleChosenTheTaskAnswersSoAndStoresNothing() {
        FormView page = act("open:perm_roleorgusrgrp");
        // Only the page id is passed and no role is set. The last log line is the completed task's
        // JSON result with success false, and nothing is stored.
        act("task:kd.bos.permission.formplugin.task.RoleAssignUsrGrpTask/pageId=" + page.getPageId());
        assertEquals("task COMPLETED {\"msg\":\"请选择角色\",\"msgType\":\"errorNotice\",\"success\":false}",
                log().get(log().size() - 1));
        assertEquals(List.of(), usrGrpRoles());
    }

    /** The single user-role page: user 101 with the roles given on organisation 201, marked as changed. */
    private static void runUserRole(String... roleIds) {
        // Sets user 101, adds one list_org row for organisation 201 and puts the given roles under
        // it. Organisation 201 is marked as changed, with the user-role task's own parameters.
        FormView page = act("open:perm_userassignrole");
        IDataModel model = page.getModel();
        model.setValue("user", 101L);
        model.setValue("org_number", 201L, model.createNewEntryRow("list_org"));
        DynamicObjectCollection roles = model.getEntryEntity("list_org").get(0).getDynamicObjectCollection("list_role");
        for (String roleId : roleIds) {
            roles.addNew().set("role_number", roleId);
        }
        CacheMrg.putCache(CacheMrg.getType4UserRoleDim(), "mayChangedDimId_" + page.getPageId(), "[\"201\"]");
        act("task:kd.bos.permission.formplugin.task.UserAssignRoleTask/pageId=" + page.getPageId()
                + ",curCtrlTypeEntityNum=bos_org,curCtrlTypeName=Org,curCtrlType=DIM_ORG,isOrgDimType=true", "close");
    }

    @Test
    void rolesAssignedToTheUserOnTheSingleFormAreStoredAndRemovingOneTakesItAway() {
        // Running with roles 1001 and 1002 stores both. Running again with only 1002 leaves that
        // one row.
        runUserRole("1001", "1002");
        assertEquals(List.of("1001,101,bos_org,201", "1002,101,bos_org,201"), userRoles());
        runUserRole("1002");
        assertEquals(List.of("1002,101,bos_org,201"), userRoles());
    }

    /** The role's user page: role 1001 with, users on the left, user 101 on the organisations given, or, dimension on the left, organisation 201 with the users given; the left side's ids marked as changed. */
    private static void runRoleUser(boolean dimObjInLeft, long... ids) {
        // dimObjInLeft chooses both the form and which entry is the left side. When it is true,
        // organisation 201 sits on the left with users under it. When it is false, user 101 sits
        // on the left with organisations under it.
        FormView page = act(dimObjInLeft ? "open:perm_roleorguser" : "open:perm_roleuserorg");
        IDataModel model = page.getModel();
        model.setValue("role_number", "1001");
        String left = dimObjInLeft ? "orglist" : "userlist";
        model.setValue(dimObjInLeft ? "org" : "user", dimObjInLeft ? 201L : 101L, model.createNewEntryRow(left));
        DynamicObjectCollection rows = model.getEntryEntity(left).get(0).getDynamicObjectCollection(dimObjInLeft ? "userlist" : "orglist");
        for (long id : ids) {
            rows.addNew().set(dimObjInLeft ? "user" : "org", id);
        }
        // The changed-id key and its value follow the left side: mayChangedDimId_ with 201, or
        // mayChangedUserId_ with 101.
        CacheMrg.putCache(CacheMrg.getType4UserRoleDim(), (dimObjInLeft ? "mayChangedDimId_" : "mayChangedUserId_") + page.getPageId(),
                dimObjInLeft ? "[\"201\"]" : "[\"101\"]");
        act("task:kd.bos.permission.formplugin.task.RoleAssignUserTask/pageId=" + page.getPageId() + ",dimObjInLeft=" + dimObjInLeft
                + ",ctrlTypeName=Org,curCtrlTypeEntNum=bos_org,curCtrlType=DIM_ORG,dimFieldKey=org", "close");
    }

    @Test
    void usersAssignedToTheRoleOnItsPageAreStoredFromEitherSide() {
        // With users on the left, user 101 gets organisations 201 and 202. Then, with
        // organisations on the left, organisation 201 gets only user 102. Only 201 is listed as
        // changed, and the 101/202 row stays.
        runRoleUser(false, 201, 202);
        assertEquals(List.of("1001,101,bos_org,201", "1001,101,bos_org,202"), userRoles());
        runRoleUser(true, 102);
        assertEquals(List.of("1001,101,bos_org,202", "1001,102,bos_org,201"), userRoles());
    }

    @Test
    void usersOnOrganisationsWhoseIdsJoinAlikeAreNoDuplicatesFromEitherSide() {
        data("{\"bos_user\": [{\"id\": 3, \"number\": \"u3\", \"name\": \"User 3\", \"enable\": true},"
                + " {\"id\": 23, \"number\": \"u23\", \"name\": \"User 23\", \"enable\": true}],"
                + " \"bos_org\": [{\"id\": 1, \"number\": \"O1\", \"name\": \"Org 1\"}, {\"id\": 12, \"number\": \"O12\", \"name\": \"Org 12\"}]}");
        // Both sides run on the same pairs. The index into each pair picks the organisation or the
        // user for the left row. The table is cleared after each pass, so the second pass starts
        // empty.
        for (boolean dimObjInLeft : new boolean[] {false, true}) {
            FormView page = act(dimObjInLeft ? "open:perm_roleorguser" : "open:perm_roleuserorg");
            IDataModel model = page.getModel();
            model.setValue("role_number", "1001");
            String left = dimObjInLeft ? "orglist" : "userlist";
            for (long[] orgAndUser : new long[][] {{1, 23}, {12, 3}}) {
                int row = model.createNewEntryRow(left);
                model.setValue(dimObjInLeft ? "org" : "user", orgAndUser[dimObjInLeft ? 0 : 1], row);
                model.getEntryEntity(left).get(row).getDynamicObjectCollection(dimObjInLeft ? "userlist" : "orglist").addNew()
                        .set(dimObjInLeft ? "user" : "org", orgAndUser[dimObjInLeft ? 1 : 0]);
            }
            CacheMrg.putCache(CacheMrg.getType4UserRoleDim(), (dimObjInLeft ? "mayChangedDimId_" : "mayChangedUserId_") + page.getPageId(),
                    dimObjInLeft ? "[\"1\", \"12\"]" : "[\"3\", \"23\"]");
            act("task:kd.bos.permission.formplugin.task.RoleAssignUserTask/pageId=" + page.getPageId() + ",dimObjInLeft=" + dimObjInLeft
                    + ",ctrlTypeName=Org,curCtrlTypeEntNum=bos_org,curCtrlType=DIM_ORG,dimFieldKey=org", "close");
            assertEquals(List.of("1001,3,bos_org,12", "1001,23,bos_org,1"), userRoles(), "dimObjInLeft=" + dimObjInLeft);
            sql("DELETE FROM t_perm_userrole;");
        }
    }
}
