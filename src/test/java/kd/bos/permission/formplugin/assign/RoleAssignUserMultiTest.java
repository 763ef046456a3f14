package kd.bos.permission.formplugin.assign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** The role's user assignment by dimension (perm_roleassignuser_multi), stored by its task. */
class RoleAssignUserMultiTest extends AssignTestBase {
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

        act("row:left_user_entry/0", "row:right_dim_entry/1", "item:toolbar_right/baritem_right_dim_delete",
                "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,101,bos_org,201", "1001,102,bos_org,201", "1001,102,bos_org,202"), userRoles());
    }

    @Test
    void removingAUserTakesAllItsOrganisationsAway() {
        act(PICK_USERS_AND_ORGS);
        act("item:toolbarap/baritem_save", "row:left_user_entry/1", "item:toolbar_left/baritem_left_user_delete",
                "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("1001,101,bos_org,201", "1001,101,bos_org,202"), userRoles());
    }

    @Test
    void saveRefusedForAUserWithNoOrganisation() {
        FormView view = act("open:perm_roleassignuser_multi", "set:role=1001", "item:toolbar_left/baritem_left_user_add",
                "select:101,102", "return", "row:left_user_entry/0", "item:toolbar_right/baritem_right_dim_add", "select:201",
                "return", "item:toolbarap/baritem_save");
        assertTrue(view.getMessages().contains("tip: “Li” 未选择Org。"), view.getMessages().toString());
        assertTrue(userRoles().isEmpty());
    }

    @Test
    void saveRefusedWithNoUser() {
        FormView view = act("open:perm_roleassignuser_multi", "set:role=1001", "item:toolbarap/baritem_save");
        assertEquals(Arrays.asList("tip: 请先添加“用户”。"), view.getMessages());
        assertTrue(userRoles().isEmpty());
    }
}
