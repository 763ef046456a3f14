/*
 * Drives the multi-dimension direct-permission form for user 101 through scripted actions. A test
 * adds a dimension and selects its row, checks nodes in the all-permission tree, moves them with
 * btn_addnode, and saves through the form's task. It then reads the permission tables with SQL and
 * reopens the form to see the same state loaded back. Data rules, field rules, field schemes,
 * old-style data permissions, the direct-permission list and the administrator check are exercised
 * the same way. Master data comes from example JSON and SQL files before each test.
 */
package kd.bos.permission.formplugin.plugin.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.formplugin.FormTestBase;

/** Giving a user function permissions directly on a dimension object, saved by the form's task. */
class UserDirectAssignPermTest extends FormTestBase {
    /**
     * Opens the form for user 101, the user every SQL check filters on.
     */
    private static final String OPEN = "open:perm_direct_perm_multi?paramUserId=101";

    @BeforeEach
    void metadata() throws IOException {
        data(Files.readString(Path.of("examples/userdirect/assign.json")));
        sql(Files.readString(Path.of("examples/userdirect/assign.sql")));
    }

    /**
     * Returns user 101's direct permissions as dimtype|dimid|app|entity|item strings ordered by
     * item id, so PI_NEW rows come before PI_VIEW rows.
     */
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
        // Node keys encode their level: app#app, entity#entity@app and permitem#item@entity|app;
        // only PI_VIEW of gl_voucher is checked.
        act(OPEN, "item:toolbar_dim/baritem_dim_add", "select:301", "return", "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "expand:tree_allfunctionperm/app#APP_GL", "expand:tree_allfunctionperm/entity#gl_voucher@APP_GL",
                "check:tree_allfunctionperm/permitem#PI_VIEW@gl_voucher|APP_GL", "click:btn_addnode", "item:tbmain/baritem_save");
        assertEquals(List.of("bos_org|301|APP_GL|gl_voucher|PI_VIEW"), stored());

        // Closing and reopening loads from storage, so the assigned tree must hold the saved item
        // and not the unchecked PI_NEW.
        FormView form = act("close", OPEN, "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "expand:tree_funcperm/app#APP_GL", "expand:tree_funcperm/entity#gl_voucher@APP_GL");
        TreeView assigned = form.getControl("tree_funcperm");
        assertNotNull(assigned.find("permitem#PI_VIEW@gl_voucher|APP_GL"));
        assertNull(assigned.find("permitem#PI_NEW@gl_voucher|APP_GL"));
    }

    @Test
    void checkingAnAppGivesEveryAssignableItemOfItsEntitiesAndRemovingOneTakesItAway() {
        // Checking the app node takes every assignable item under it: PI_NEW and PI_VIEW on
        // gl_voucher plus PI_VIEW on bos_user.
        act(OPEN, "item:toolbar_dim/baritem_dim_add", "select:302", "return", "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "check:tree_allfunctionperm/app#APP_GL", "click:btn_addnode", "item:tbmain/baritem_save");
        assertEquals(List.of("bos_org|302|APP_GL|gl_voucher|PI_NEW", "bos_org|302|APP_GL|bos_user|PI_VIEW",
                "bos_org|302|APP_GL|gl_voucher|PI_VIEW"), stored());

        // In the same open form, removing PI_NEW from the assigned tree and saving again deletes
        // only its row.
        act("expand:tree_funcperm/app#APP_GL", "expand:tree_funcperm/entity#gl_voucher@APP_GL",
                "check:tree_funcperm/permitem#PI_NEW@gl_voucher|APP_GL", "click:btn_delnode", "item:tbmain/baritem_save");
        assertEquals(List.of("bos_org|302|APP_GL|bos_user|PI_VIEW", "bos_org|302|APP_GL|gl_voucher|PI_VIEW"), stored());
    }

    @Test
    void dataRuleAndFieldRuleOfTheDimensionAreSavedAndShownAgain() {
        // The data rule ties PI_VIEW on gl_voucher to rule 951; the field rule picks bos_user's
        // name field and marks it not editable.
        act(OPEN, "item:toolbar_dim/baritem_dim_add", "select:301", "return", "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "check:tree_allfunctionperm/app#APP_GL", "click:btn_addnode",
                "tab:tabap/tab_perm_datarule", "node:tree_datarule/entity#gl_voucher@APP_GL", "op:newentry_datarule",
                "set:permitem[0]=PI_VIEW", "set:datarule[0]=951",
                "tab:tabap/tab_perm_fieldperm", "node:tree_fieldperm/entity#bos_user@APP_GL", "tab:tab_fieldperm/tab_fp_detail",
                "op:donothing_choosefield", "select:name||name", "return", "set:fieldperm_not_allow_edit[0]=true",
                "item:tbmain/baritem_save");
        assertEquals("301|APP_GL|gl_voucher|PI_VIEW|951", DB.query(DBRoute.permission, "SELECT fdimid, fappid, fentitynum, fpermitemid, "
                + "fdataruleid FROM t_perm_userdatarule WHERE fuserid = 101", null, rs -> rs.next() ? rs.getLong(1) + "|" + rs.getString(2)
                        + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getLong(5) : null));
        // The field rule is stored in two tables: the user row holds the org id and links to a
        // detail row holding entity and field.
        assertEquals("301|bos_user|name", DB.query(DBRoute.permission, "SELECT a.forgid, b.fentitytypeid, b.ffieldname FROM t_perm_userfieldperm a "
                + "JOIN t_perm_fieldpermdetail b ON a.ffieldpermid = b.fid WHERE a.fuserid = 101", null,
                rs -> rs.next() ? rs.getLong(1) + "|" + rs.getString(2) + "|" + rs.getString(3) : null));

        FormView form = act("close", OPEN, "row:dim_entry/0", "tab:tabap/tab_perm_datarule", "node:tree_datarule/entity#gl_voucher@APP_GL");
        assertEquals("PI_VIEW", form.getModel().getEntryEntity("datarule_entry").get(0).getString("permitem_id"));
        assertEquals(951L, form.getModel().getEntryEntity("datarule_entry").get(0).getLong("datarule_id"));
        act("tab:tabap/tab_perm_fieldperm", "node:tree_fieldperm/entity#bos_user@APP_GL", "tab:tab_fieldperm/tab_fp_detail");
        assertEquals("name", form.getModel().getValue("fieldperm_fieldnum", 0));
        assertEquals(Boolean.TRUE, form.getModel().getValue("fieldperm_not_allow_edit", 0));
    }

    @Test
    void withTheOldDataRulesTheDimensionsDataPermissionIsSavedAndShownAgain() {
        // Switches on the old data rules, under which the dimension's data permission is set
        // through the filter grid.
        data("{\"perm_olddataruleenable\": [{\"id\": 1, \"enable_olddatarule\": true}]}");
        act(OPEN, "item:toolbar_dim/baritem_dim_add", "select:301", "return", "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "check:tree_allfunctionperm/app#APP_GL", "click:btn_addnode", "tab:tabap/tab_perm_dataperm",
                "node:tree_dataperm/entity#bos_user@APP_GL", "filter:filtergrid_dataperm/number/=/u1", "item:tbmain/baritem_save");
        FormView form = act("close", OPEN, "row:dim_entry/0", "tab:tabap/tab_perm_dataperm", "node:tree_dataperm/entity#bos_user@APP_GL");
        List<SimpleFilterRow> rows = ((FilterGrid) form.getControl("filtergrid_dataperm")).getFilterGridState().getFilterCondition().getFilterRow();
        // The saved filter row comes back with its field and its first value.
        assertEquals(List.of("number", "u1"), List.of(rows.get(0).getFieldName(), rows.get(0).getValue().get(0)));
    }

    @Test
    void theDirectPermissionListShowsWhatTheFormSavedAndDeletesFromIt() {
        act(OPEN, "item:toolbar_dim/baritem_dim_add", "select:301", "return", "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "check:tree_allfunctionperm/app#APP_GL", "click:btn_addnode", "item:tbmain/baritem_save");
        // Filtering by user 101 and entity bos_user leaves only bos_user's PI_VIEW row.
        ListView list = (ListView) act("close", "open:perm_userpermdetail_list", "filter:filtercontainerap/user.id/in/101",
                "filter:filtercontainerap/entitytype.id/in/bos_user");
        assertEquals(1, list.getRows().size());
        // Deleting it from the list leaves the two gl_voucher rows the form saved.
        act("select:" + list.getRows().get(0).get("id"), "item:toolbarap/tbldel");
        assertEquals(List.of("bos_org|301|APP_GL|gl_voucher|PI_NEW", "bos_org|301|APP_GL|gl_voucher|PI_VIEW"), stored());
    }

    @Test
    void onlyAnAdministratorOpensTheForm() {
        // User 102 is not an administrator, so opening logs only the form's error.
        act("user:102", OPEN);
        assertEquals(List.of("perm_direct_perm_multi error: 当前用户不是管理员，不能使用此功能。"), log());
    }

    /**
     * Counts user 101's rows in a table named by the caller.
     */
    private static int count(String table) {
        return DB.query(DBRoute.permission, "SELECT COUNT(*) FROM " + table + " WHERE fuserid = 101", null, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void aSchemeMadeInItsListIsShownAgainAndASecondSaveOnTheOrganisationAddsItsItems() {
        // Creates a field scheme for bos_user through its list form and keeps its primary key for
        // the selection below.
        Object scheme = act("open:perm_fieldscheme_list", "op:new", "set:number=FS-PLAIN", "set:name=Plain", "set:entity=bos_user",
                "set:issystem=0", "op:save").getModel().getDataEntity().getPkValue();
        // Only gl_voucher is checked this time; the scheme is attached to bos_user's field
        // permission.
        act("close", OPEN, "item:toolbar_dim/baritem_dim_add", "select:301", "return", "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "expand:tree_allfunctionperm/app#APP_GL", "check:tree_allfunctionperm/entity#gl_voucher@APP_GL", "click:btn_addnode",
                "tab:tabap/tab_perm_fieldperm", "node:tree_fieldperm/entity#bos_user@APP_GL", "tab:tab_fieldperm/tab_fp_scheme",
                "op:newentry_fps", "select:" + scheme, "return", "item:tbmain/baritem_save");
        FormView form = act("close", OPEN, "row:dim_entry/0", "tab:tabap/tab_perm_fieldperm", "node:tree_fieldperm/entity#bos_user@APP_GL",
                "tab:tab_fieldperm/tab_fp_scheme");
        assertEquals(scheme, form.getModel().getEntryEntity("entryentity_fps").get(0).getLong("fps_id"));

        // In the reopened form, checking bos_user and saving a second time adds its item on org
        // 301.
        act("tab:tabap/tab_perm_funcperm", "expand:tree_allfunctionperm/app#APP_GL", "check:tree_allfunctionperm/entity#bos_user@APP_GL",
                "click:btn_addnode", "item:tbmain/baritem_save");
        assertTrue(stored().contains("bos_org|301|APP_GL|bos_user|PI_VIEW"));
    }

    @Test
    void rowsRemovedFromTheRuleAndFieldGridsAreNotSaved() {
        // One plain and one sensitive scheme, since each kind goes to its own grid.
        data("{\"perm_fieldscheme\": [{\"id\": 961, \"number\": \"FS1\", \"name\": \"Plain\", \"entity\": \"bos_user\", \"sensitive\": false},"
                + " {\"id\": 962, \"number\": \"FS2\", \"name\": \"Secret\", \"entity\": \"bos_user\", \"sensitive\": true}]}");
        // A row is added to each grid and deleted again before save: a data rule, a basic-data
        // rule, a plain and a sensitive scheme, and a field row.
        FormView form = act(OPEN, "item:toolbar_dim/baritem_dim_add", "select:301", "return", "row:dim_entry/0", "tab:tabap/tab_perm_funcperm",
                "check:tree_allfunctionperm/app#APP_GL", "click:btn_addnode",
                "tab:tabap/tab_perm_datarule", "node:tree_datarule/entity#gl_voucher@APP_GL", "op:newentry_datarule",
                "set:permitem[0]=PI_VIEW", "set:datarule[0]=951", "rows:datarule_entry/0", "op:deleteentry_datarule",
                "node:tree_datarule/entity#bos_user@APP_GL");
        act("op:newentry_bddatarule", "select:org||部门||bos_org", "return");
        // The first part of the selection becomes the property key.
        assertEquals("org", form.getModel().getValue("bdpropkey", 0));
        act("rows:bddatarule_entry/0", "op:deleteentry_bddatarule",
                "tab:tabap/tab_perm_fieldperm", "node:tree_fieldperm/entity#bos_user@APP_GL", "tab:tab_fieldperm/tab_fp_scheme",
                "op:newentry_fps", "select:961", "return", "op:newentry_fps_sensitive", "select:962", "return");
        assertEquals(962L, form.getModel().getEntryEntity("entryentity_fps_sensitive").get(0).getLong("fps_sensitive_id"));
        act("rows:entryentity_fps/0", "op:deleteentry_fps", "rows:entryentity_fps_sensitive/0", "op:deleteentry_fps_sensitive",
                "tab:tab_fieldperm/tab_fp_detail", "op:donothing_choosefield", "select:name||name", "return",
                "rows:fieldperm_entry/0", "op:deleteentry_fieldperm", "item:tbmain/baritem_save");
        // After save every grid is empty, and only the three function items of APP_GL are stored.
        assertEquals(0, form.getModel().getEntryRowCount("bddatarule_entry") + form.getModel().getEntryRowCount("entryentity_fps")
                + form.getModel().getEntryRowCount("fieldperm_entry"));
        assertEquals(3, stored().size());
        assertEquals(0, count("t_perm_userdatarule") + count("t_perm_userfieldscheme"));
        // Counted without a user filter, so no field detail row exists at all.
        assertEquals(0, (int) DB.<Integer>query(DBRoute.permission, "SELECT COUNT(*) FROM t_perm_fieldpermdetail", null, rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    void removedDimensionIsNotSavedAndAClickOnTheTaskShowsItsResultAgain() {
        // Adds dimensions 301 and 302, assigns APP_GL while the first row is selected, then
        // deletes the second row.
        FormView form = act(OPEN, "item:toolbar_dim/baritem_dim_add", "select:301,302", "return", "row:dim_entry/0",
                "tab:tabap/tab_perm_funcperm", "check:tree_allfunctionperm/app#APP_GL", "click:btn_addnode", "rows:dim_entry/1",
                "op:deleteentry_dim", "click:opentips");
        assertEquals(1, form.getModel().getEntryRowCount("dim_entry"));
        assertTrue(form.isVisible("tipscontent"));
        // The tips panel's link opens the authorisation-scope form, which becomes the active form.
        act("click:adddimtab");
        assertEquals("perm_add_auth_scope", FormRuntime.active().getFormShowParameter().getFormId());
        // taskclick shows the save task's result again, so the success message appears a second
        // time.
        act("close", "item:tbmain/baritem_save", "taskclick");
        // Only dimension 301's three items are stored; the removed 302 leaves none.
        assertEquals(3, stored().size());
        assertEquals(List.of("success: 保存成功。", "success: 保存成功。"),
                form.getMessages().stream().filter(m -> m.startsWith("success: 保存")).collect(Collectors.toList()));
        // A further taskclick now fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> act("taskclick"));
    }
}
