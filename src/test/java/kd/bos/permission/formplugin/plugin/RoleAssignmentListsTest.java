/*
 * Drives the four role-assignment lists against a fixed seed of two users, two groups, two orgs,
 * two roles and two business roles, with three assignments per list. Every list opens empty and
 * shows rows only once a filter condition is set. Later filter steps narrow the rows, and deleting
 * the selected row removes it from the store and refreshes the list under its current filter. ids
 * and stored reduce shown and persisted rows to id strings so they compare directly with expected
 * lists. Further tests cover refused searches, fast search by number, the user link and the
 * admin-scoped user F7.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.permission.formplugin.FormTestBase;

/** The four role-assignment lists: rows through their providers, searched, and a row deleted. */
class RoleAssignmentListsTest extends FormTestBase {
    /**
     * Assignment ids are grouped by list: 11–13 user-role, 21–23 user-business-role, 31–33
     * group-role and 41–43 group-business-role. This lets each test's expected ids identify its
     * list. The perm_ctrltype row maps bos_org to DIM_ORG, the number the user-role list shows as
     * the dimension.
     */
    @BeforeEach
    void assignments() {
        data("{\"bos_user\": [{\"id\": 101, \"number\": \"u101\", \"name\": \"Ann\"}, {\"id\": 102, \"number\": \"u102\", \"name\": \"Bob\"}],"
                + " \"bos_usrgrp\": [{\"id\": 201, \"number\": \"g1\"}, {\"id\": 202, \"number\": \"g2\"}],"
                + " \"bos_org\": [{\"id\": 301, \"number\": \"o1\"}, {\"id\": 302, \"number\": \"o2\"}],"
                + " \"perm_ctrltype\": [{\"number\": \"DIM_ORG\", \"bizobjectid\": \"bos_org\", \"enable\": true}],"
                + " \"perm_role\": [{\"id\": 501, \"number\": \"R1\", \"enable\": \"1\"}, {\"id\": 502, \"number\": \"R2\", \"enable\": \"1\"}],"
                + " \"perm_busirole\": [{\"id\": 401, \"number\": \"B1\", \"enable\": true}, {\"id\": 402, \"number\": \"B2\", \"enable\": true}],"
                + " \"perm_userrole_multype\": [{\"id\": \"11\", \"user\": 101, \"role\": 501, \"itemclasstypefield\": \"bos_org\", \"itemclass\": 301},"
                + "   {\"id\": \"12\", \"user\": 101, \"role\": 502, \"itemclasstypefield\": \"bos_org\", \"itemclass\": 302},"
                + "   {\"id\": \"13\", \"user\": 102, \"role\": 501, \"itemclasstypefield\": \"bos_org\", \"itemclass\": 301}],"
                + " \"perm_userbizrole\": [{\"id\": 21, \"user\": 101, \"bizrole\": 401}, {\"id\": 22, \"user\": 102, \"bizrole\": 401},"
                + "   {\"id\": 23, \"user\": 102, \"bizrole\": 402}],"
                + " \"perm_usrgrprole\": [{\"id\": 31, \"usrgrpid\": 201, \"role\": 501, \"dimtype\": \"bos_org\", \"dimid\": 301},"
                + "   {\"id\": 32, \"usrgrpid\": 201, \"role\": 501, \"dimtype\": \"bos_org\", \"dimid\": 302},"
                + "   {\"id\": 33, \"usrgrpid\": 202, \"role\": 502, \"dimtype\": \"bos_org\", \"dimid\": 301}],"
                + " \"perm_usrgrpbusirole\": [{\"id\": 41, \"usergroup\": 201, \"bizrole\": 401}, {\"id\": 42, \"usergroup\": 202, \"bizrole\": 401},"
                + "   {\"id\": 43, \"usergroup\": 202, \"bizrole\": 402}]}");
    }

    /**
     * Reads the rows the list currently shows, in display order. Each id goes through
     * String.valueOf, so numeric and string ids compare alike.
     */
    private static List<String> ids(ListView list) {
        return list.getRows().stream().map(r -> String.valueOf(r.get("id"))).collect(Collectors.toList());
    }

    /**
     * Loads every stored row of the entity regardless of any list filter, which is what shows
     * whether a delete removed exactly one row.
     */
    private static List<String> stored(String entity) {
        return DataStore.get().loadAll(entity).stream().map(r -> String.valueOf(r.get("id"))).collect(Collectors.toList());
    }

    @Test
    void userRoleListShowsSearchedAssignmentsWithTheirDimensionAndDeletesOne() {
        ListView list = (ListView) act("open:perm_userrole_list");
        assertEquals(List.of(), ids(list));
        // User 101 has assignments 11 and 12. The dimension column shows the control type number
        // DIM_ORG resolved from itemclasstypefield bos_org.
        act("filter:filtercontainerap/user.id/in/101");
        assertEquals(List.of("11", "12"), ids(list));
        assertEquals("DIM_ORG", list.getRows().get(0).get("dimtypenum"));
        // Of user 101's rows, only assignment 12 is on org 302.
        act("filter:filtercontainerap/itemclass.id/in/302");
        assertEquals(List.of("12"), ids(list));
        // After the delete, the store keeps 11 and 13. The list is empty because no remaining row
        // matches the active org 302 condition.
        act("select:12", "item:toolbarap/tbldel");
        assertEquals(List.of("11", "13"), stored("perm_userrole_multype"));
        assertEquals(List.of(), ids(list));
    }

    @Test
    void userBusiRoleListShowsSearchedAssignmentsAndDeletesOne() {
        ListView list = (ListView) act("open:perm_userbusirole_list");
        assertEquals(List.of(), ids(list));
        act("filter:filtercontainerap/bizrole.id/in/401");
        assertEquals(List.of("21", "22"), ids(list));
        // The user condition is added to the business-role one. User 102 alone would match 22 and
        // 23, but with bizrole 401 only 22 remains.
        act("filter:filtercontainerap/user.id/in/102");
        assertEquals(List.of("22"), ids(list));
        act("select:22", "item:toolbarap/tbldel");
        assertEquals(List.of("21", "23"), stored("perm_userbizrole"));
    }

    @Test
    void userGroupRoleListShowsSearchedAssignmentsAndDeletesOne() {
        ListView list = (ListView) act("open:perm_usrgrprole_list");
        assertEquals(List.of(), ids(list));
        act("filter:filtercontainerap/usrgrpid.id/in/201");
        assertEquals(List.of("31", "32"), ids(list));
        // Unlike the user-role list, the group-role list shows the raw dimtype bos_org here, not a
        // control type number.
        assertEquals("bos_org", list.getRows().get(0).get("dimtypenum"));
        // Role 501 plus dimension 302 narrows group 201's rows 31 and 32 down to 32.
        act("filter:filtercontainerap/role.id/in/501", "filter:filtercontainerap/dimid.id/in/302");
        assertEquals(List.of("32"), ids(list));
        act("select:32", "item:toolbarap/tbldel");
        assertEquals(List.of("31", "33"), stored("perm_usrgrprole"));
    }

    @Test
    void userGroupBusiRoleListShowsSearchedAssignmentsAndDeletesOne() {
        ListView list = (ListView) act("open:perm_usrgrpbizrole_list");
        assertEquals(List.of(), ids(list));
        act("filter:filtercontainerap/usergroup.id/in/202");
        assertEquals(List.of("42", "43"), ids(list));
        // Group 202 has rows 42 and 43, and only 43 has business role 402.
        act("filter:filtercontainerap/bizrole.id/in/402");
        assertEquals(List.of("43"), ids(list));
        act("select:43", "item:toolbarap/tbldel");
        assertEquals(List.of("41", "42"), stored("perm_usrgrpbusirole"));
    }

    @Test
    void searchWithoutConditionOrWithTooManyUsersIsRefusedAndDeleteNeedsASelection() {
        // The second step sets an empty user list, leaving no condition at all. The search is
        // refused with an error, and the rows from the previous search (11, 12) stay shown.
        ListView list = (ListView) act("open:perm_userrole_list", "filter:filtercontainerap/user.id/in/101",
                "filter:filtercontainerap/user.id/in/");
        assertTrue(list.getMessages().contains("error: “通用角色”、“用户”、“权限控制类型”不能同时为空，请至少输入一项。"));
        assertEquals(List.of("11", "12"), ids(list));

        // Builds 101 user ids, 101 plus 1000 through 1099, joined by |. That is one more than the
        // 100-value limit the error message names.
        StringBuilder users = new StringBuilder("filter:filtercontainerap/user.id/in/101");
        for (int i = 0; i < 100; i++) {
            users.append("|").append(1000 + i);
        }
        act(users.toString());
        assertTrue(list.getMessages().contains("error: “user.id”不能超过100个。"));

        // Delete with no selected row only shows a tip, and all three stored rows survive.
        act("item:toolbarap/tbldel");
        assertTrue(list.getMessages().contains("tip: 请至少选择一条数据。"));
        assertEquals(3, stored("perm_userrole_multype").size());
    }

    @Test
    void fastSearchByRoleNumberBecomesARoleCondition() {
        // A fast search using ftlike on role.number R2 becomes a role condition, which alone
        // satisfies the search requirement. Only assignment 12 uses role 502 (R2).
        ListView list = (ListView) act("open:perm_userrole_list", "filter:filtercontainerap/1/ftlike/role.number#R2");
        assertEquals(List.of("12"), ids(list));
    }

    @Test
    void fastSearchByUserGroupNumberFindsTheGroupsRows() {
        // Group number g2 is group 202, whose business-role rows are 42 and 43.
        ListView list = (ListView) act("open:perm_usrgrpbizrole_list", "filter:filtercontainerap/1/ftlike/usergroup.number#g2");
        assertEquals(List.of("42", "43"), ids(list));
    }

    @Test
    void aUserLinkOfTheUserBusiRoleListOpensTheUsersBusinessRoles() {
        // Reseeds user 1 with the superuser flag and user 102 as enabled before the link is
        // followed.
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"superuser\": true},"
                + " {\"id\": 102, \"number\": \"u102\", \"name\": \"Bob\", \"enable\": true}]}");
        // link:user@0 clicks the user cell of the first row. This opens perm_user_assignbizrole
        // with that user's id passed as the string paramUserId.
        FormView form = act("open:perm_userbusirole_list", "filter:filtercontainerap/user.id/in/102", "link:user@0");
        assertEquals("perm_user_assignbizrole", form.getMetadata().getId());
        assertEquals("102", form.getFormShowParameter().getCustomParam("paramUserId"));
    }

    @Test
    void userF7OfTheFilterShowsOnlyTheUsersTheAdministratorManages() {
        // With enablejustshowadmincharged on, user 1's admin scope lists only user 102. The F7 on
        // user.id therefore shows 102 although 101 also exists.
        data("{\"bos_perm_param\": [{\"enablejustshowadmincharged\": true}],"
                + " \"bos_perm_adminscope\": [{\"user\": 1, \"users\": [102]}]}");
        ListView users = (ListView) act("open:perm_userrole_list", "item:filtercontainerap/user.id");
        assertEquals("bos_user", users.getEntityId());
        assertEquals(List.of("102"), ids(users));
    }
}
