package kd.bos.permission.formplugin.plugin.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.formplugin.FormTestBase;

/** Giving a user function permissions directly on a dimension object, saved by the form's task. */
class UserDirectAssignPermTest extends FormTestBase {
    private static final String OPEN = "open:perm_direct_perm_multi?paramUserId=101";

    @BeforeEach
    void metadata() throws IOException {
        data(Files.readString(Path.of("examples/userdirect/assign.json")));
        sql(Files.readString(Path.of("examples/userdirect/assign.sql")));
    }

    private static List<String> stored() {
        return DB.query(DBRoute.permission, "SELECT fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail "
                + "WHERE fuserid = ? ORDER BY fpermitemid", new Object[]{101L}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1) + "|" + rs.getLong(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5));
                    }
                    return rows;
                });
    }

    @Test
    void checkedPermissionIsSavedByTheTaskAndShownWhenTheFormOpensAgain() {
        act(OPEN, "item:toolbar_dim/baritem_dim_add", "select:301", "return", "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "expand:tree_allfunctionperm/app#APP_GL", "expand:tree_allfunctionperm/entity#gl_voucher@APP_GL",
                "check:tree_allfunctionperm/permitem#PI_VIEW@gl_voucher|APP_GL", "click:btn_addnode", "item:tbmain/baritem_save");
        assertEquals(List.of("bos_org|301|APP_GL|gl_voucher|PI_VIEW"), stored());

        FormView form = act("close", OPEN, "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "expand:tree_funcperm/app#APP_GL", "expand:tree_funcperm/entity#gl_voucher@APP_GL");
        TreeView assigned = form.getControl("tree_funcperm");
        assertNotNull(assigned.find("permitem#PI_VIEW@gl_voucher|APP_GL"));
        assertNull(assigned.find("permitem#PI_NEW@gl_voucher|APP_GL"));
    }

    @Test
    void checkingAnAppGivesEveryAssignableItemOfItsEntitiesAndRemovingOneTakesItAway() {
        act(OPEN, "item:toolbar_dim/baritem_dim_add", "select:302", "return", "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "check:tree_allfunctionperm/app#APP_GL", "click:btn_addnode", "item:tbmain/baritem_save");
        assertEquals(List.of("bos_org|302|APP_GL|gl_voucher|PI_NEW", "bos_org|302|APP_GL|gl_voucher|PI_VIEW"), stored());

        act("expand:tree_funcperm/app#APP_GL", "expand:tree_funcperm/entity#gl_voucher@APP_GL",
                "check:tree_funcperm/permitem#PI_NEW@gl_voucher|APP_GL", "click:btn_delnode", "item:tbmain/baritem_save");
        assertEquals(List.of("bos_org|302|APP_GL|gl_voucher|PI_VIEW"), stored());
    }
}
