/*
 * Drives the user-to-role form by dimension for user 101. Roles are added on the left and
 * organisations on the right, and saving stores user-role rows. Reopening with paramUserId loads
 * what was saved. The multi task is also run directly, using a page-cache list of removals that
 * were never loaded.
 */
package kd.bos.permission.formplugin.assign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** The user's role assignment by dimension (perm_userassignrole_multi), stored by its task. */
class UserAssignRoleMultiTest extends AssignTestBase {
    /** The page as the user-role list opens it, its user then chosen. */
    private static final String OPEN = "open:perm_userassignrole_multi?pageId=P|perm_userassignrole_multi|0";

    @Test
    void rolesPickedByOrganisationAreStoredForTheUser() {
        // Two roles times two organisations gives four stored rows, along with the save message.
        FormView view = act(OPEN, "set:user=101", "item:toolbar_left/baritem_left_role_add", "select:1001,1002", "return",
                "row:left_role_entry/0,1", "item:toolbar_right/baritem_right_dim_add", "select:201,202", "return",
                "item:toolbarap/baritem_save");
        assertTrue(view.getMessages().contains("success: 保存成功。"), view.getMessages().toString());
        assertEquals(Arrays.asList("1001,101,bos_org,201", "1001,101,bos_org,202", "1002,101,bos_org,201",
                "1002,101,bos_org,202"), userRoles());
    }

    @Test
    void userGivenByTheOpenerHasItsRolesLoaded() {
        act(OPEN, "set:user=101", "item:toolbar_left/baritem_left_role_add", "select:1001", "return",
                "row:left_role_entry/0", "item:toolbar_right/baritem_right_dim_add", "select:202", "return",
                "item:toolbarap/baritem_save", "close");
        // paramUserId opens user 101's saved assignments. Left row 0 is role 1001, and its right
        // row 0 is organisation 202.
        FormView view = act("open:perm_userassignrole_multi?paramUserId=101&pageId=P|perm_userassignrole_multi|101");
        assertEquals("1001", ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("left_role", 0)).getString("id"));
        assertEquals(202L, ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("right_dimnum", 0)).getLong("id"));
    }

    @Test
    void removingAnUnloadedRoleAndAnUnloadedOrganisationTakesBothAway() {
        // Role 1001 is stored on organisation 201, and role 1002 on organisation 202.
        act(OPEN, "set:user=101", "item:toolbar_left/baritem_left_role_add", "select:1001,1002", "return",
                "row:left_role_entry/0", "item:toolbar_right/baritem_right_dim_add", "select:201", "return",
                "row:left_role_entry/1", "item:toolbar_right/baritem_right_dim_add", "select:202", "return",
                "item:toolbarap/baritem_save", "close");
        FormView page = act(OPEN);
        // Marks role 1001 and organisation 202 as removed without their rows being loaded. Running
        // the task on this fresh page removes both stored rows.
        page.getPageCache().put("pgcache_notLoadedButDel_LeftIds", "[\"role$1001\", \"bos_org$202\"]");
        act("task:kd.bos.permission.formplugin.task.UserAssignRoleMultiTask/pageId=" + page.getPageId()
                + ",userId=101,userNumber=u101,userName=User,appId=perm,formNum=perm_userassignrole_multi", "close");
        assertTrue(userRoles().isEmpty(), userRoles().toString());
    }

    @Test
    void saveRefusedForARoleWithNoOrganisation() {
        // Role Pay has no organisation, so the save gives a tip naming it and the control type
        // Org, and nothing is stored.
        FormView view = act(OPEN, "set:user=101", "item:toolbar_left/baritem_left_role_add", "select:1001", "return",
                "row:left_role_entry/0", "item:toolbarap/baritem_save");
        assertTrue(view.getMessages().contains("tip: “Pay” 未选择Org。"), view.getMessages().toString());
        assertTrue(userRoles().isEmpty());
    }
}
