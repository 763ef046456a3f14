/*
 * Checks the permission gate applied when permission lists open and when their operations run.
 * User 7 needs a perm_userpermdetail grant, inserted and removed with SQL; user 9 is a superuser;
 * the cosmic-only list admits user 10. A lookup list opens without the check.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.formplugin.FormTestBase;

class UrlCheckPermTest extends FormTestBase {
    /**
     * Grants user 7, on entity perm_role, the permission item that the fixture names "分配", the
     * item the refusal messages cite.
     */
    private static final String GRANT = "insert into t_perm_userpermdetail (fid, fuserid, fbizappid, fentitytypeid, fpermitemid) values (1, 7, '0XWTKVOQW+ML', 'perm_role', '80513208000000ac');";

    @BeforeEach
    void permItemsAndUsers() {
        data("{\"perm_permitem\": [{\"id\": \"80513208000000ac\", \"name\": \"分配\"}, {\"id\": \"4715a0df000000ac\", \"name\": \"授权\"},"
                + " {\"id\": \"47150e89000000ac\", \"name\": \"分配用户\"}],"
                + " \"bos_user\": [{\"id\": 7, \"number\": \"u7\"}, {\"id\": 9, \"number\": \"u9\", \"issuperuser\": true}, {\"id\": 10, \"number\": \"cosmic\"}]}");
    }

    /**
     * Without the grant the list returns null and logs the missing-permission error for the role
     * entity. After the grant it opens.
     */
    @Test
    void listOpensOnlyWithThePermissionOfItsEntity() {
        assertNull(act("user:7", "open:perm_userrole_baselist"));
        assertTrue(log().contains("perm_userrole_baselist error: 无“角色”的“分配”权限，请联系管理员。"));

        sql(GRANT);
        assertNotNull(act("open:perm_userrole_baselist"));
    }

    /**
     * The grant is checked again when an operation runs: deleting the grant after opening makes
     * op:delete show the error on the open list.
     */
    @Test
    void operationRefusedOnceThePermissionIsGone() {
        sql(GRANT);
        FormView list = act("user:7", "open:perm_userrole_baselist");
        sql("delete from t_perm_userpermdetail;");
        act("op:delete");
        assertEquals("error: 无“角色”的“分配”权限，请联系管理员。", list.getMessages().get(0));
    }

    /**
     * Superuser 9 opens the permission list without a grant but is refused the cosmic-only list,
     * which user 10 ("cosmic") can open.
     */
    @Test
    void superUserSkipsThePermissionCheckButNotTheCosmicOnlyList() {
        assertNotNull(act("user:9", "open:perm_userrole_baselist"));
        assertNull(act("close", "open:perm_useradmintags_list"));
        assertTrue(log().contains("perm_useradmintags_list error: 当前用户不是cosmic，无权访问。"));
        assertNotNull(act("user:10", "open:perm_useradmintags_list"));
    }

    /**
     * A lookup list shown through ListShowParameter opens for user 7 without any grant.
     */
    @Test
    void lookupListSkipsThePermissionCheck() {
        act("user:7");
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("perm_userrole_baselist");
        lsp.setBillFormId("perm_userrole");
        lsp.setLookUp(true);
        assertNotNull(FormRuntime.show(lsp, null));
    }
}
