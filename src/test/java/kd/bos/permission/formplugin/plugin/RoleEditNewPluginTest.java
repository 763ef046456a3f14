/*
 * Exercises the general role editor perm_role and its related forms against a seeded cloud FI with
 * deployed apps gl and ap, six function-permission rows, and role 9001 granting voucher view and
 * user view. Tests drive the function tree, field permissions, field schemes, data rules,
 * base-data rules, admin groups, copy, delete, assign and import. They verify results by querying
 * perm_roleperm through items, by loading stored entities, or by reading the reopened form and the
 * role_perm_report list. Tree node ids join an id and an entity number with |, the app with @ and
 * the node kind after #, as in VOUCHER and USER. removeOneOfEachAndReopen is shared so the same
 * edits are checked with the old and the new role data-rule model.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.report.ReportList;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.FormTestBase;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A cloud with the general-ledger app (voucher with three items, account) and the payables app
 * (payable), users as an entity of the ledger app, and role 9001 holding voucher and user view.
 */
class RoleEditNewPluginTest extends FormTestBase {
    /**
     * Voucher entity node of the gl app. It is used as the target of node and check steps in the
     * function, field-permission and data-rule trees.
     */
    private static final String VOUCHER = "ENT_VOUCHER|gl_voucher@APP_GL#entity";
    /**
     * The user entity is seeded as a main entity of the gl app, so its node also sits under
     * APP_GL.
     */
    private static final String USER = "ENT_USER|bos_user@APP_GL#entity";

    /**
     * SQL seeds the metadata the trees are built from: one cloud, two deployed apps, four main
     * entities, three permission items and six function rows. Only the voucher has three items
     * (F1–F3); account, payable and user each have view alone.
     */
    @BeforeEach
    void roleData() {
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLD_FI', 'FI', 1);"
                + "\nINSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus) VALUES ('APP_GL', 'gl', 'CLD_FI', 'APP_GL', '2'),"
                + " ('APP_AP', 'ap', 'CLD_FI', 'APP_AP', '2');"
                + "\nINSERT INTO t_meta_appruntime (fid, fdeploystatus) VALUES ('APP_GL', '2'), ('APP_AP', '2');"
                + "\nINSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid, fmodeltype, fistemplate, fname) VALUES"
                + " ('gl_voucher', 'ENT_VOUCHER', 'APP_GL', 'BillFormModel', '0', 'Voucher'),"
                + " ('gl_account', 'ENT_ACCOUNT', 'APP_GL', 'BaseFormModel', '0', 'Account'),"
                + " ('ap_payable', 'ENT_PAYABLE', 'APP_AP', 'BillFormModel', '0', 'Payable'),"
                + " ('bos_user', 'ENT_USER', 'APP_GL', 'BaseFormModel', '0', 'User');"
                + "\nINSERT INTO t_perm_permitem (fid, fnumber) VALUES ('PI_VIEW', 'view'), ('PI_NEW', 'new'), ('PI_AUDIT', 'audit');"
                + "\nINSERT INTO t_perm_functionperm (fid, fdentitytypeid, fentitytypeid, fpermitemid, fseq) VALUES"
                + " ('F1', 'ENT_VOUCHER', 'gl_voucher', 'PI_VIEW', 1), ('F2', 'ENT_VOUCHER', 'gl_voucher', 'PI_NEW', 2),"
                + " ('F3', 'ENT_VOUCHER', 'gl_voucher', 'PI_AUDIT', 3), ('F4', 'ENT_ACCOUNT', 'gl_account', 'PI_VIEW', 1),"
                + " ('F5', 'ENT_PAYABLE', 'ap_payable', 'PI_VIEW', 1), ('F6', 'ENT_USER', 'bos_user', 'PI_VIEW', 1);");
        // data seeds the entities the forms read. Role 9001 starts with exactly two grants,
        // gl_voucher/PI_VIEW and bos_user/PI_VIEW, the baseline that several tests compare
        // against.
        data("{\"bos_devportal_bizapp\": [{\"id\": \"APP_GL\", \"number\": \"gl\", \"name\": \"Ledger\"}],"
                + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\", \"enable\": true}],"
                + "\"bos_usertype\": [{\"id\": 1, \"number\": \"1\", \"name\": \"Staff\"}],"
                + "\"perm_ctrltype\": [{\"id\": \"DIM_ORG\", \"number\": \"DIM_ORG\", \"name\": \"Org\", \"entity\": \"bos_org\"}],"
                + "\"perm_permitem\": [{\"id\": \"PI_VIEW\", \"number\": \"view\", \"name\": \"View\"}],"
                + "\"perm_datarule\": [{\"id\": 7001, \"number\": \"DR_OWN\", \"name\": \"Own\", \"entity\": \"gl_voucher\", \"isdetail\": \"1\"}],"
                + "\"perm_fieldscheme\": [{\"id\": 8001, \"number\": \"FS1\", \"name\": \"Hide amount\", \"entity\": \"gl_voucher\","
                + " \"bizapp\": \"APP_GL\", \"sensitive\": false}],"
                + "\"perm_role\": [{\"id\": \"9001\", \"number\": \"R_GL\", \"name\": \"Ledger\", \"enable\": \"1\", \"roletype\": \"1\"}],"
                + "\"bos_entityobject\": [{\"id\": \"bos_user\", \"number\": \"bos_user\", \"name\": \"User\"}],"
                + "\"perm_roleperm\": [{\"roleid\": \"9001\", \"bizapp\": \"APP_GL\", \"entity\": \"gl_voucher\", \"permitem\": \"PI_VIEW\"},"
                + " {\"roleid\": \"9001\", \"bizapp\": \"APP_GL\", \"entity\": \"bos_user\", \"permitem\": \"PI_VIEW\"}]}");
    }

    /**
     * Returns the role's grants as entity/permitem strings read from perm_roleperm. A TreeSet
     * compares equal to Set.of regardless of row order, and a role with no rows, such as a deleted
     * one, yields an empty set.
     */
    private static Set<String> items(Object roleId) {
        Set<String> items = new TreeSet<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_roleperm", "entity,permitem", new QFilter[]{new QFilter("roleid", "=", roleId)})) {
            items.add(o.getString("entity") + "/" + o.getString("permitem"));
        }
        return items;
    }

    @Test
    void newRoleSavesTheFunctionsTickedShowsThemReopenedAndTheReportListsThem() {
        // Ticking the voucher entity node and adding it grants all three of its items (view, new,
        // audit) to the new role R02 in one save.
        FormView view = act("open:perm_role", "expand:tree_allfunctionperm/CLD_FI#cloud", "expand:tree_allfunctionperm/APP_GL#app",
                "check:tree_allfunctionperm/" + VOUCHER, "click:btn_addnode", "set:number=R02", "set:name=Clerk", "set:roletype=1",
                "op:save");
        Object roleId = view.getModel().getDataEntity().getPkValue();
        assertEquals(Set.of("gl_voucher/PI_AUDIT", "gl_voucher/PI_NEW", "gl_voucher/PI_VIEW"), items(roleId));

        // Reopening by primary key shows each saved grant as a permItem node in tree_funcperm. An
        // entity that was not granted, such as the account, has no node.
        TreeView tree = act("open:perm_role@" + roleId).getControl("tree_funcperm");
        assertNotNull(tree.find("gl_voucher|PI_NEW@APP_GL#permItem"));
        assertNull(tree.find("ENT_ACCOUNT|gl_account@APP_GL#entity"));

        // The report gives one row per granted item, so three grants produce three rows, all with
        // role number R02.
        FormView report = act("close", "open:role_perm_report", "set:selectrole=" + roleId, "query");
        assertEquals(List.of("R02", "R02", "R02"), report.<ReportList>getControl("reportlistap").getRows().stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void withABusinessDomainTickingTheRootAddsOnlyThatAppsFunctions() {
        // With bizdomain APP_GL, checking the root adds every gl function: the voucher's three
        // items, account view and user view. The ap payable is left out.
        act("open:perm_role@9001", "set:bizdomain=APP_GL", "check:tree_allfunctionperm/root#FIRST", "click:btn_addnode", "op:save");
        assertEquals(Set.of("bos_user/PI_VIEW", "gl_account/PI_VIEW", "gl_voucher/PI_AUDIT", "gl_voucher/PI_NEW", "gl_voucher/PI_VIEW"),
                items("9001"));

        // chkincludeall lifts that limit, so the same root check also grants ap_payable/PI_VIEW.
        act("set:chkincludeall=true", "check:tree_allfunctionperm/root#FIRST", "click:btn_addnode", "op:save");
        assertTrue(items("9001").contains("ap_payable/PI_VIEW"));
    }

    @Test
    void removedFunctionNodesAreDeletedOnSave() {
        // Removing the voucher view node from the role's tree and saving deletes that grant,
        // leaving only the user view.
        act("open:perm_role@9001", "check:tree_funcperm/gl_voucher|PI_VIEW@APP_GL#permItem", "click:btn_delnode", "op:save");
        assertEquals(Set.of("bos_user/PI_VIEW"), items("9001"));
    }

    @Test
    void existingRoleSavesTheFieldsChosenWithTheirControlAndShowsThemReopened() {
        // Chooses the name and username fields of the user entity, then marks row index 1
        // (username) as not editable. Stored rules are expected with an empty rowcondition for
        // name and 20 for username.
        act("open:perm_role@9001", "node:tree_fieldperm/ENT_USER|bos_user@APP_GL#entity", "op:choosefield",
                "select:name||name,username||username", "return", "set:fieldperm_not_allow_edit[1]=true", "op:save");
        Set<String> rules = new TreeSet<>();
        for (DynamicObject rule : DataStore.get().loadAll("perm_fieldperm").get(0).getDynamicObjectCollection("fieldrule")) {
            rules.add(rule.getString("entitytype_id") + "/" + rule.getString("fieldname") + "/" + rule.getString("rowcondition"));
        }
        assertEquals(Set.of("bos_user/name/", "bos_user/username/20"), rules);

        // A second choose of number keeps the earlier rows. Username stays at index 1 with its
        // flag, and the stored rule count grows to three.
        FormView again = act("close", "open:perm_role@9001", "node:tree_fieldperm/ENT_USER|bos_user@APP_GL#entity",
                "op:choosefield", "select:number||number", "return", "op:save");
        assertEquals("username", again.getModel().getValue("fieldperm_fieldnum", 1));
        assertEquals(Boolean.TRUE, again.getModel().getValue("fieldperm_not_allow_edit", 1));
        assertEquals(3, DataStore.get().loadAll("perm_fieldperm").get(0).getDynamicObjectCollection("fieldrule").size());
    }

    @Test
    void existingRoleSavesItsFieldSchemeAndDataRule() {
        // Adds field scheme 8001 under the voucher node and a data-rule row pairing PI_VIEW with
        // rule 7001, and one save stores both.
        act("open:perm_role@9001", "node:tree_fieldperm/" + VOUCHER, "op:newentry_fps", "select:8001", "return",
                "expand:tree_datarule/CLD_FI#cloud", "expand:tree_datarule/APP_GL#app", "node:tree_datarule/" + VOUCHER,
                "op:newentry_datarule", "set:permitem[0]=PI_VIEW", "set:datarule[0]=7001", "op:save");

        DynamicObject fps = QueryServiceHelper.queryOne("perm_rolefps", "fps,entity,bizapp", new QFilter[]{new QFilter("role", "=", "9001")});
        assertEquals(8001L, fps.getLong("fps"));
        assertEquals("gl_voucher", fps.getString("entity"));
        // Follows the old-model tables from the role's rule set to its gl_voucher entry and on to
        // the rule entry. It returns the first row as permitem/rule, or null if there is none.
        assertEquals("PI_VIEW/7001", DB.query(DBRoute.permission, "select dre.fpermitemid, dre.fdataruleid from t_perm_roledatarules rdrs"
                + " join t_perm_datarules_entry drse on rdrs.fdatarulesid = drse.fid join t_perm_datarule_entry dre on drse.fdataruleid = dre.fid"
                + " where rdrs.froleid = '9001' and drse.fentitynum = 'gl_voucher'", null, rs -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null));
    }

    @Test
    void dataRuleMadeInItsFormIsEnabledAndShowsInTheReportOnceSetOnTheRole() {
        // Saving a data rule built on bos_user with a number = admin filter yields an enabled
        // rule. The rule is then bound to the role's user node for view.
        Object ruleId = act("open:perm_datarule", "set:entity=bos_user", "filter:filtergridap/number/=/admin", "set:number=DR9",
                "set:name=Mine", "op:save").getModel().getDataEntity().getPkValue();
        assertTrue(DataStore.get().load("perm_datarule", ruleId).getBoolean("enable"));
        act("close", "open:perm_role@9001", "expand:tree_datarule/CLD_FI#cloud", "expand:tree_datarule/APP_GL#app", "node:tree_datarule/" + USER,
                "op:newentry_datarule", "set:permitem[0]=PI_VIEW", "set:datarule[0]=" + ruleId, "op:save", "close");
        FormView report = act("open:role_perm_report", "set:selectrole=9001", "query");
        // Once bound, the rule appears in the report by its number DR9 in the datarulenum column.
        assertTrue(report.<ReportList>getControl("reportlistap").getRows().stream().anyMatch(r -> "DR9".equals(r.getString("datarulenum"))));
    }

    /** Two rules on the voucher, two base-data rules on the user (org, dpt), and two field schemes: saved, reopened, one of each removed. */
    private static FormView removeOneOfEachAndReopen() {
        // Adds a second item, two more rules and a second scheme so that each kind has two
        // entries, one of which gets removed. bos_org becomes an entity object for the org-based
        // rule 7004.
        data("{\"perm_permitem\": [{\"id\": \"PI_NEW\", \"number\": \"new\", \"name\": \"New\"}],"
                + "\"perm_datarule\": [{\"id\": 7002, \"number\": \"DR_DEPT\", \"name\": \"Dept\", \"entity\": \"gl_voucher\", \"isdetail\": \"1\"},"
                + " {\"id\": 7004, \"number\": \"DR_ORG\", \"name\": \"Org\", \"entity\": \"bos_org\", \"isdetail\": \"1\"}],"
                + "\"perm_fieldscheme\": [{\"id\": 8002, \"number\": \"FS2\", \"name\": \"Hide date\", \"entity\": \"gl_voucher\", \"bizapp\": \"APP_GL\"}],"
                + "\"bos_entityobject\": [{\"id\": \"bos_org\", \"number\": \"bos_org\", \"name\": \"Org\"}]}");
        // After each open, the test expands the cloud and app nodes of the data-rule tree before
        // picking its voucher or user node.
        String[] dataRuleTree = {"expand:tree_datarule/CLD_FI#cloud", "expand:tree_datarule/APP_GL#app"};
        act("open:perm_role@9001", "node:tree_fieldperm/" + VOUCHER, "op:newentry_fps", "select:8001,8002", "return");
        act(dataRuleTree);
        // Binds 7001 to view and 7002 to new on the voucher. On the user it adds two base-data
        // rule rows keyed org and dpt, both using 7004, then saves and reopens.
        act("node:tree_datarule/" + VOUCHER, "op:newentry_datarule", "set:permitem[0]=PI_VIEW", "set:datarule[0]=7001",
                "op:newentry_datarule", "set:permitem[1]=PI_NEW", "set:datarule[1]=7002",
                "node:tree_datarule/" + USER, "op:newentry_bddatarule", "select:org||部门||bos_org,dpt||dpt||bos_org", "return",
                "set:bddatarule[0]=7004", "set:bddatarule[1]=7004", "op:save", "close", "open:perm_role@9001");
        act(dataRuleTree);
        // Deletes row 0 of the voucher rule grid, the user base-data grid and the voucher scheme
        // grid, then saves and reopens. The callers expect PI_NEW, dpt and scheme 8001 to survive.
        act("node:tree_datarule/" + VOUCHER, "row:entryentity_datarule/0", "op:deleteentry_datarule",
                "node:tree_datarule/" + USER, "row:entryentity_bddatarule/0", "op:deleteentry_bddatarule",
                "node:tree_fieldperm/" + VOUCHER, "row:entryentity_fps/0", "op:deleteentry_fps", "op:save", "close", "open:perm_role@9001");
        act(dataRuleTree);
        // Returns the form with the voucher node selected, so the caller reads that node's
        // data-rule grid first.
        return act("node:tree_datarule/" + VOUCHER);
    }

    /**
     * Reads one field from every row of an entry grid. Referenced objects are replaced by their
     * primary key so the values compare with plain ids.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field) instanceof DynamicObject
                ? ((DynamicObject) r.get(field)).getPkValue() : r.get(field)).collect(Collectors.toList());
    }

    @Test
    void removedDataRulesBaseDataRulesAndFieldSchemesAreDeletedOnSave() {
        FormView view = removeOneOfEachAndReopen();
        assertEquals(List.of("PI_NEW"), column(view, "entryentity_datarule", "permitem"));
        assertEquals(List.of("dpt"), column(act("node:tree_datarule/" + USER), "entryentity_bddatarule", "bdpropkey"));
        assertEquals(List.of(8001L), column(act("node:tree_fieldperm/" + VOUCHER), "entryentity_fps", "fps"));
    }

    @Test
    void inTheNewDataRuleModelRemovedRulesAreDeletedOnSave() {
        // Turning on enable_roledr_newmodel in the settings row runs the same edits through the
        // new role data-rule model. Here only the rule and base-data survivors are checked.
        data("{\"perm_olddataruleenable\": [{\"id\": 1, \"enable_roledr_newmodel\": true}]}");
        FormView view = removeOneOfEachAndReopen();
        assertEquals(List.of("PI_NEW"), column(view, "entryentity_datarule", "permitem"));
        assertEquals(List.of("dpt"), column(act("node:tree_datarule/" + USER), "entryentity_bddatarule", "bdpropkey"));
    }

    /**
     * Renders each filter row of the data-permission grid as field, compare type and value. The
     * value prints in brackets, as in number = [admin].
     */
    private static List<String> conditions(FormView view) {
        return ((FilterGrid) view.getControl("filtergrid_dataperm")).getFilterGridState().getFilterCondition().getFilterRow().stream()
                .map(r -> r.getFieldName() + " " + r.getCompareType() + " " + r.getValue()).collect(Collectors.toList());
    }

    @Test
    void switchedToOldDataRulesARoleKeepsItsDataPermissionsReopened() {
        // Makes admin a superuser so the settings form opens for the switch, and adds gl_voucher
        // as an entity object.
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\", \"enable\": true, \"issuperuser\": true}],"
                + "\"bos_entityobject\": [{\"id\": \"gl_voucher\", \"number\": \"gl_voucher\", \"name\": \"Voucher\"}]}");
        // After switching to old data rules, the role editor shows tabpage_dataperm instead of
        // tabpage_datarules.
        act("open:perm_olddataruleenable", "set:enable_newdatarule=false", "confirm:Yes", "close");
        // The filter set on the user node is kept when the voucher node is selected, and it is
        // saved with the role.
        FormView view = act("open:perm_role@9001", "node:tree_dataperm/" + USER, "filter:filtergrid_dataperm/number/=/admin",
                "node:tree_dataperm/" + VOUCHER, "op:save", "close", "open:perm_role@9001");
        assertTrue(view.isVisible("tabpage_dataperm"));
        assertFalse(view.isVisible("tabpage_datarules"));
        assertEquals(List.of("number = [admin]"), conditions(act("node:tree_dataperm/" + USER)));

        // A condition added to the user node is appended after the existing one. Each node keeps
        // its own conditions across the save and reopen.
        act("filter:filtergrid_dataperm/name/like/Ad", "node:tree_dataperm/" + VOUCHER, "filter:filtergrid_dataperm/billno/=/V1",
                "op:save", "close", "open:perm_role@9001");
        assertEquals(List.of("billno = [V1]"), conditions(act("node:tree_dataperm/" + VOUCHER)));
        assertEquals(List.of("number = [admin]", "name like [Ad]"), conditions(act("node:tree_dataperm/" + USER)));
    }

    @Test
    void baseDataRuleChooserListsBaseDataFieldsAlone() {
        ListView chooser = (ListView) act("open:perm_role@9001", "expand:tree_datarule/CLD_FI#cloud", "expand:tree_datarule/APP_GL#app",
                "node:tree_datarule/" + USER, "op:newentry_bddatarule");
        // The chooser offers only dpt and org for the user entity. They are sorted so that list
        // order does not matter.
        assertEquals(List.of("dpt", "org"), chooser.getRows().stream().map(r -> r.getString("fieldid")).sorted().collect(Collectors.toList()));
    }

    @Test
    void adminGroupsAreStoredAndTheLastRemovedAsksToGoPublic() {
        // Two admin groups under parent 501 at level 2.
        data("{\"perm_admingroup\": [{\"id\": 502, \"number\": \"AG_FI\", \"name\": \"Finance\", \"parent\": \"501\", \"level\": \"2\"},"
                + " {\"id\": 503, \"number\": \"AG_HR\", \"name\": \"People\", \"parent\": \"501\", \"level\": \"2\"}]}");
        // Adds both groups, saves and reopens, then removes the first and saves again, which
        // leaves exactly one stored assignment.
        act("open:perm_role@9001", "op:newentry_admingrp", "select:502,503", "return", "op:save", "close", "open:perm_role@9001",
                "row:entry_assign_admingrp/0", "op:deleteentry_admingrp", "op:save");
        List<Object> stored = QueryServiceHelper.query("perm_admingrouprole", "admingroup", new QFilter[]{new QFilter("role", "=", "9001")})
                .stream().map(o -> o.get("admingroup")).collect(Collectors.toList());
        assertEquals(1, stored.size());
        FormView view = act("close", "open:perm_role@9001");
        // The reopened grid shows the same single group that perm_admingrouprole holds.
        assertEquals(stored, column(view, "entry_assign_admingrp", "admingrp"));

        // Removing the last group raises a confirm that the role's public scope is now empty and
        // its public state will switch.
        act("row:entry_assign_admingrp/0", "op:deleteentry_admingrp");
        assertTrue(view.getMessages().contains("confirm: “公开范围”为空，该通用角色“公开状态”将自动切换为“公开”，该通用角色所有管理员组可用。"));
    }

    @Test
    void saveWithoutUserTypeIsRefused() {
        // Clearing roletype makes the save fail with an error, and the stored roletype stays 1.
        FormView view = act("open:perm_role@9001", "set:roletype=", "op:save");
        assertTrue(view.getMessages().contains("error: 请在“适用用户类型”中至少选择一种类型。"));
        assertEquals("1", DataStore.get().load("perm_role", "9001").getString("roletype"));
    }

    @Test
    void copiedRoleKeepsTheSourceFunctions() {
        // Opening with iscopy and copy_role_id, running copy and saving under a new number creates
        // a role with its own key. The copy carries 9001's function grants, and 9001 keeps its
        // own.
        FormView copy = act("open:perm_role@9001?iscopy=true&copy_role_id=9001", "op:copy", "set:number=R_GL2", "op:save");
        Object copyId = copy.getModel().getDataEntity().getPkValue();
        assertTrue(!"9001".equals(copyId));
        assertEquals(Set.of("bos_user/PI_VIEW", "gl_voucher/PI_VIEW"), items(copyId));
        assertEquals(Set.of("bos_user/PI_VIEW", "gl_voucher/PI_VIEW"), items("9001"));
    }

    @Test
    void disabledRoleIsNotDeletedAndAnEnabledOneIsAfterTheConfirm() {
        // Deleting a disabled role is refused with a logged error, and its enable value stays "0".
        act("open:perm_role@9001", "op:disable", "item:tbmain/bar_delete");
        assertEquals("0", DataStore.get().load("perm_role", "9001").getString("enable"));
        assertTrue(log().contains("perm_role error: 已禁用的角色不允许删除。"));

        // Once the role is enabled, delete asks first. No keeps the role, and Yes removes it
        // together with its perm_roleperm rows.
        act("op:enable", "item:tbmain/bar_delete", "confirm:No");
        assertNotNull(DataStore.get().load("perm_role", "9001"));
        act("item:tbmain/bar_delete", "confirm:Yes");
        assertNull(DataStore.get().load("perm_role", "9001"));
        assertEquals(Set.of(), items("9001"));
    }

    @Test
    void roleReferencedByABusinessRoleIsNotDeleted() {
        // A row in t_perm_bizrolecomrole linking business role BR1 to 9001 blocks the delete with
        // a tip.
        sql("INSERT INTO t_perm_bizrolecomrole (fid, fbizroleid, froleid) VALUES ('b1', 'BR1', '9001');");
        act("open:perm_role@9001", "item:tbmain/bar_delete");
        assertTrue(log().contains("perm_role tip: 当前通用角色已被业务角色引用，无法删除。"));
        assertNotNull(DataStore.get().load("perm_role", "9001"));
    }

    @Test
    void assignViewsOpenForTheSavedRoleOnly() {
        // An unsaved role cannot open the assign views, and only a tip is logged.
        act("open:perm_role", "op:donothing_roleassignorguser");
        assertTrue(log().contains("perm_role tip: 请先保存，再将“通用角色”进行分配。"));

        act("close", "open:perm_role@9001", "op:donothing_roleassignorguser", "close", "op:donothing_roleassignuserorg");
        // Each assign operation opens its own form with the role id as roleId. If the check fails,
        // the opened list is printed.
        assertTrue(FormRuntime.getOpened().contains("perm_roleorguser {roleId=9001}"), FormRuntime.getOpened().toString());
        assertTrue(FormRuntime.getOpened().contains("perm_roleuserorg {roleId=9001}"));
    }

    @Test
    void importedRoleShowsItsFunctionRowsAndARefusedRowGrantsNothing(@TempDir Path dir) throws IOException {
        data("{\"perm_permitem\": [{\"id\": \"PI_NEW\", \"number\": \"new\"}], \"bos_entityobject\": [{\"id\": \"gl_voucher\","
                + " \"number\": \"gl_voucher\", \"bizappid\": \"APP_GL\", \"permitems\": \"PI_VIEW,PI_NEW\", \"dimension\": \"DIM_ORG\"}]}");
        // Templates for one function row and one role in the import file. The file holds KR-INV
        // with view and new on gl_voucher, and a second role numbered R_GL with new.
        String row = "{\"import_app\": \"gl\", \"import_ent\": \"gl_voucher\", \"import_permitem\": \"%s\"}";
        String role = "{\"number\": \"%s\", \"name\": {\"zh_CN\": \"X\"}, \"roletype\": \"Staff\", \"usescope\": \"2\", \"enable\": \"1\", \"import_entry_funcperm\": [%s]}";
        Path file = Files.writeString(dir.resolve("roles.json"), "{\"importtype\": \"new\", \"rows\": [" + String.format(role, "KR-INV",
                String.format(row, "view") + ", " + String.format(row, "new")) + ", " + String.format(role, "R_GL", String.format(row, "new")) + "]}");
        act("import:perm_role/" + file);
        Object roleId = QueryServiceHelper.queryOne("perm_role", "id", new QFilter[]{new QFilter("number", "=", "KR-INV")}).get("id");
        // KR-INV gets both grants. 9001, whose number is R_GL, keeps only its seeded grants, so
        // the second role row grants nothing.
        assertEquals(Set.of("gl_voucher/PI_NEW", "gl_voucher/PI_VIEW"), items(roleId));
        assertEquals(Set.of("bos_user/PI_VIEW", "gl_voucher/PI_VIEW"), items("9001"));
        // The imported role's two grants give two report rows.
        assertEquals(2, act("open:role_perm_report", "set:selectrole=" + roleId, "query").<ReportList>getControl("reportlistap").getRows().size());
        TreeView tree = act("close", "open:perm_role@" + roleId).getControl("tree_funcperm");
        assertNotNull(tree.find("gl_voucher|PI_VIEW@APP_GL#permItem"));
        assertNotNull(tree.find("gl_voucher|PI_NEW@APP_GL#permItem"));
        // Imported grants show as permItem nodes and can be removed in the editor like any other,
        // leaving only the view grant.
        act("check:tree_funcperm/gl_voucher|PI_NEW@APP_GL#permItem", "click:btn_delnode", "op:save");
        assertEquals(Set.of("gl_voucher/PI_VIEW"), items(roleId));
    }
}
