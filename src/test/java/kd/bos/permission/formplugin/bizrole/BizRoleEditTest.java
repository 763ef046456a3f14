/*
 * Tests the business-role edit form: building a role from a common role and function permissions
 * checked in a cloud, app and entity tree, saving it, reopening it, and the administrator gate on
 * opening. Each test starts from SQL metadata for one cloud, one app and its voucher entity with
 * two permission items, plus users and a common role loaded as JSON. Stored permissions are read
 * straight from t_perm_bizroleperm by perms, so the assertions check persisted rows rather than
 * the form model.
 */
package kd.bos.permission.formplugin.bizrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.permission.formplugin.FormTestBase;

/** The ledger app with its voucher, common role 9001, user 1 a super user, user 2 not. */
class BizRoleEditTest extends FormTestBase {
    /**
     * Node key in tree_allfunctionperm joining the entity id, form id, app id and node type with
     * "|", "@" and "#". permItem nodes in tree_funcperm follow the same pattern.
     */
    private static final String VOUCHER = "ENT_VOUCHER|gl_voucher@APP_GL#entity";

    @BeforeEach
    void roleData() {
        // The rows the permission tree reads: app APP_GL under cloud CLD_FI with fdeploystatus '2'
        // on both app and runtime, the voucher as a non-template BillFormModel, and F1 and F2
        // linking it to PI_VIEW and PI_NEW.
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLD_FI', 'FI', 1);"
                + "\nINSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus) VALUES ('APP_GL', 'gl', 'CLD_FI', 'APP_GL', '2');"
                + "\nINSERT INTO t_meta_appruntime (fid, fdeploystatus) VALUES ('APP_GL', '2');"
                + "\nINSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid, fmodeltype, fistemplate, fname) VALUES"
                + " ('gl_voucher', 'ENT_VOUCHER', 'APP_GL', 'BillFormModel', '0', 'Voucher');"
                + "\nINSERT INTO t_perm_permitem (fid, fnumber) VALUES ('PI_VIEW', 'view'), ('PI_NEW', 'new');"
                + "\nINSERT INTO t_perm_functionperm (fid, fdentitytypeid, fentitytypeid, fpermitemid, fseq) VALUES"
                + " ('F1', 'ENT_VOUCHER', 'gl_voucher', 'PI_VIEW', 1), ('F2', 'ENT_VOUCHER', 'gl_voucher', 'PI_NEW', 2);");
        // Role 9001 is enabled with roletype 1 and is the common role that rolef7 selects.
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\", \"enable\": true, \"superuser\": true},"
                + " {\"id\": 2, \"number\": \"clerk\", \"name\": \"Clerk\", \"enable\": true}],"
                + "\"perm_role\": [{\"id\": \"9001\", \"number\": \"R_GL\", \"name\": \"Ledger\", \"enable\": \"1\", \"roletype\": \"1\"}]}");
    }

    @Test
    void aBusinessRoleIsEditedSavedAndShownReopened() {
        // The cloud and app nodes are expanded in that order before the voucher node is checked.
        // Checking the entity node and clicking addfuncperm stores both of its items.
        FormView view = act("open:perm_bizrole_edit", "set:number=BR01", "set:name=Ledger clerk", "set:rolef7=9001",
                "expand:tree_allfunctionperm/CLD_FI#cloud", "expand:tree_allfunctionperm/APP_GL#app",
                "check:tree_allfunctionperm/" + VOUCHER, "click:addfuncperm", "op:save");
        Object id = view.getModel().getDataEntity().getPkValue();
        DynamicObject stored = DataStore.get().load("perm_bizrole", id);
        assertEquals("BR01", stored.getString("number"));
        assertEquals("9001", stored.getDynamicObjectCollection("bizrolecomrole").get(0).getDynamicObject("role").getPkValue());
        // perms orders by fpermitemid, so PI_NEW comes before PI_VIEW.
        assertEquals(List.of("APP_GL/gl_voucher/PI_NEW", "APP_GL/gl_voucher/PI_VIEW"), perms(id));
        assertTrue(FormRuntime.getLog().stream().noneMatch(l -> l.contains("保存失败")));

        // open with "@" and an id reopens the stored role. One role_entry row and a PI_NEW
        // permItem node show that it was loaded back.
        FormView again = act("close", "open:perm_bizrole_edit@" + id);
        assertEquals(1, again.getModel().getEntryRowCount("role_entry"));
        TreeView tree = again.getControl("tree_funcperm");
        assertNotNull(tree.find("gl_voucher|PI_NEW@APP_GL#permItem"));
        assertEquals("perm_bizroleassignuser", act("item:tbmain/baritem_assignuser").getMetadata().getId());
    }

    @Test
    void aBusinessRoleWithNoCommonRoleKeepsItsPermissions() {
        // The same steps without rolef7 still store both permission items.
        FormView view = act("open:perm_bizrole_edit", "set:number=BR02", "set:name=Viewer",
                "expand:tree_allfunctionperm/CLD_FI#cloud", "expand:tree_allfunctionperm/APP_GL#app",
                "check:tree_allfunctionperm/" + VOUCHER, "click:addfuncperm", "op:save");
        assertEquals(List.of("APP_GL/gl_voucher/PI_NEW", "APP_GL/gl_voucher/PI_VIEW"),
                perms(view.getModel().getDataEntity().getPkValue()));
    }

    @Test
    void theFormIsRefusedToAUserWhoIsNoAdministrator() {
        // As user 2 the form is not opened, act returns null and the refusal is logged under the
        // form id.
        assertNull(act("user:2", "open:perm_bizrole_edit"));
        assertTrue(FormRuntime.getLog().contains("perm_bizrole_edit error: 当前用户不是全功能用户，也不是管理员，不能使用此功能"));

        // act keeps user 2 from the previous call, so a t_perm_useradmingroup row for that user is
        // enough to open the form.
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 2, 91);");
        assertEquals("perm_bizrole_edit", act("open:perm_bizrole_edit").getMetadata().getId());
    }

    /**
     * Returns one "app/entity/item" string per stored permission of the role, ordered by item id.
     * The id is bound in its string form.
     */
    private static List<String> perms(Object bizRoleId) {
        return DB.query(DBRoute.permission, "select fbizappid, fentitytypeid, fpermitemid from t_perm_bizroleperm"
                + " where fid = ? order by fpermitemid", new Object[]{String.valueOf(bizRoleId)}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3));
                    }
                    return rows;
                });
    }
}
