/*
 * Tests appending function permissions to a role in bulk, driven entirely through launcher actions
 * starting from the role list. Selecting a role and running the batch operation opens the batch
 * form. Rows picked in the all-items list move into the role's list with btn_add or out with
 * btn_remove, and bar_save writes them. Each test then checks three things: the permission tables
 * through stored, the two embedded lists through shown, and the runtime log. JUnit runs this
 * class's @BeforeEach after the inherited reset, so the SQL script and JSON data always load into
 * an empty store.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;

/** Items: voucher view and new (ledger), receivable view; roles R1 and R2; the administrator may modify roles (examples/batchassign). */
class RoleBatchAssignPermPluginTest extends FormTestBase {
    /**
     * Both files are read relative to the working directory, and a missing file fails the test
     * through the thrown exception. The script runs before the JSON import.
     */
    @BeforeEach
    void perms() throws Exception {
        sql(Files.readString(Path.of("examples/batchassign/perm.sql")));
        data(Files.readString(Path.of("examples/batchassign/data.json")));
    }

    /**
     * Gives one "app/entity/item" string per stored detail row of the role, sorted by entity and
     * then item so assertions can compare fixed lists. A role with no rows gives an empty list.
     */
    private static List<String> stored(String roleId) {
        return DB.query(DBRoute.permission, "select fbizappid, fentitytypeid, fpermitemid from t_perm_rolepermdetial where froleid = ? "
                + "order by fentitytypeid, fpermitemid", new Object[]{roleId}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3));
                    }
                    return rows;
                });
    }

    /**
     * Turns each row of the embedded list inside the named bill list control into "entity
     * name/item name", keeping the order the list holds them in.
     */
    private static List<String> shown(FormView view, String list) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.<BillList>getControl(list).getEmbeddedList().getRows()) {
            rows.add(row.getString("entname") + "/" + row.getString("permitemname"));
        }
        return rows;
    }

    /**
     * Opening the role list, selecting the role and running the batch operation leaves the batch
     * form active, and that view is what gets returned.
     */
    private static FormView openFor(String roleId) {
        return act("open:perm_role_list", "select:" + roleId, "op:donothing_batchassignperm");
    }

    @Test
    void itemsPickedAreGivenToEachRoleAndStored() {
        FormView view = openFor("R1");
        // The three items are shown sorted, so index 0 is Receivable/View, 1 is Voucher/New and 2
        // is Voucher/View.
        assertEquals(List.of("Receivable/View", "Voucher/New", "Voucher/View"), shown(view, "allfuncpermbilllist"));
        // Picking 0 and 2 moves both View items to the role's list, and saving stores them.
        // ar_bill sorts before gl_voucher in the stored rows.
        act("pick:allfuncpermbilllist/0,2", "click:btn_add", "item:toolbarap/bar_save");
        assertEquals(List.of("APP_AR/ar_bill/PI_VIEW", "APP_GL/gl_voucher/PI_VIEW"), stored("R1"));
        assertEquals(List.of("Receivable/View", "Voucher/View"), shown(view, "rolefuncpermbilllist"));
        assertTrue(log().contains("perm_rolebatchassignperm success: 保存成功。"));

        // The first close leaves the batch form and the second the role list, so R2 is opened from
        // a fresh list.
        act("close", "close");
        openFor("R2");
        // Index 1 is Voucher/New, stored as PI_NEW for R2. R1 still holds its two detail rows, and
        // it has one row in t_perm_roleperm.
        act("pick:allfuncpermbilllist/1", "click:btn_add", "item:toolbarap/bar_save");
        assertEquals(List.of("APP_GL/gl_voucher/PI_NEW"), stored("R2"));
        assertEquals(2, stored("R1").size());
        assertEquals(1, (int) DB.query(DBRoute.permission, "select count(*) from t_perm_roleperm where froleid = 'R1'", null,
                rs -> rs.next() ? rs.getInt(1) : 0));

        // The role form's function tree gives each granted item a node id built as
        // "entity|item@app#permItem".
        TreeView tree = act("close", "close", "open:perm_role@R1").getControl("tree_funcperm");
        assertNotNull(tree.find("ar_bill|PI_VIEW@APP_AR#permItem"));
        assertNotNull(tree.find("gl_voucher|PI_VIEW@APP_GL#permItem"));
    }

    @Test
    void anItemTakenOffBeforeSavingIsNotStoredAndOneAlreadyHeldIsNotAddedTwice() {
        FormView view = openFor("R1");
        // Voucher/New and Voucher/View are added, then row 0 of the role's list is removed,
        // leaving one row.
        act("pick:allfuncpermbilllist/1,2", "click:btn_add", "pick:rolefuncpermbilllist/0", "click:btn_remove");
        assertEquals(1, shown(view, "rolefuncpermbilllist").size());
        // Finds the remaining row's index in the all-items list by its shown text and adds it
        // again. Because the role's list already holds it, the tip is logged and the save still
        // stores one row.
        act("pick:allfuncpermbilllist/" + shown(view, "allfuncpermbilllist").indexOf(shown(view, "rolefuncpermbilllist").get(0)),
                "click:btn_add");
        assertTrue(log().contains("perm_rolebatchassignperm tip: 本次添加的功能权限均已授权，请勿重复添加。"));
        act("item:toolbarap/bar_save");
        assertEquals(1, stored("R1").size());
    }

    @Test
    void anotherRoleChosenOpensInThePageOfTheFirst() {
        FormView first = openFor("R1");
        // Setting role_number on the open batch form replaces that page. The new view carries
        // roleId R2, the old view is no longer open, and both share the same parent.
        FormView second = act("set:role_number=R2");
        assertEquals("R2", second.getFormShowParameter().getCustomParam("roleId"));
        assertFalse(FormRuntime.getOpenViews().contains(first));
        assertEquals(first.getParentView(), second.getParentView());
    }

    @Test
    void addingOrRemovingNothingSaysSo() {
        openFor("R1");
        // With nothing picked, each button logs its own tip, one naming the function permission
        // table and one the batch table.
        act("click:btn_add", "click:btn_remove");
        assertTrue(log().contains("perm_rolebatchassignperm tip: 请先选中至少一行功能权限表的数据再进行操作。"));
        assertTrue(log().contains("perm_rolebatchassignperm tip: 请先选中至少一行批量授权表的数据再进行操作。"));
    }

    @Test
    void aUserWithoutTheModifyPermissionCannotOpenIt() {
        // Deleting every user permission detail takes away the administrator's right to modify
        // roles. The list logs the error, and no opened entry starts with the batch form's id
        // followed by a space.
        DB.execute(DBRoute.permission, "delete from t_perm_userpermdetail");
        openFor("R1");
        assertTrue(log().contains("perm_role_list error: 没有“修改”权限，不能批量追加授权。"));
        assertFalse(FormRuntime.getOpened().stream().anyMatch(f -> f.startsWith("perm_rolebatchassignperm ")));
    }
}
