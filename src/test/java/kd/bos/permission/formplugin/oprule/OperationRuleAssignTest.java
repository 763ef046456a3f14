/*
 * Tests the operation-rule assignment page, whose left tree lists clouds, apps and their entity
 * objects and whose grid lists the rules available on the selected node. Shared data comes from
 * OpRuleTestBase, and treeData adds the metadata tables the tree reads. openOn expands cloud FI
 * and both apps before running the given node command. stored reads the persisted links back as
 * rule:object/app strings. Tests toggle the grid's enable cell, open dialogs from grid links,
 * search and delete, checking messages and stored rows.
 */
package kd.bos.permission.formplugin.oprule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/** The left tree holds cloud FI, its apps AP (objects ap_pay, ar_memo) and AR (ar_rec). */
class OperationRuleAssignTest extends OpRuleTestBase {
    /**
     * Node of ap_pay: entity design E1, object number ap_pay, app AP, node type entity.
     */
    private static final String PAY = "node:operationrule_tree/E1|ap_pay@AP#entity";

    @BeforeEach
    void treeData() {
        // t_meta_bizunitrelform ties E1 and E2 to AP and E3 to AR. So ar_memo sits under AP in the
        // tree although its object type names app AR.
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('FI', 'FI', 1);"
                + "\nINSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('FI', 'zh_CN', 'Finance');"
                + "\nINSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus, ftype, fseq) VALUES"
                + " ('AP', 'ap', 'FI', '2', '0', 1), ('AR', 'ar', 'FI', '2', '0', 2);"
                + "\nINSERT INTO t_meta_entitydesign (fid, fnumber, fistemplate, fmodeltype, ftype) VALUES"
                + " ('E1', 'ap_pay', '0', 'BillFormModel', '0'), ('E2', 'ar_memo', '0', 'BillFormModel', '0'),"
                + " ('E3', 'ar_rec', '0', 'BillFormModel', '0');"
                + "\nINSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('AP', 'E1'), ('AP', 'E2'), ('AR', 'E3');");
    }

    /**
     * The expansions run first, cloud then the two apps, and the node command comes last.
     */
    private static FormView openOn(String node) {
        return act("open:perm_operationruleassign", "expand:operationrule_tree/FI#cloud", "expand:operationrule_tree/AP#app",
                "expand:operationrule_tree/AR#app", node);
    }

    /**
     * Adds " off" for a disabled link, e.g. "7001:ap_pay/AP off". Sorting makes the lists
     * independent of load order.
     */
    private static List<String> stored() {
        return DataStore.get().loadAll("perm_operationruleobj").stream()
                .map(o -> o.getString("operationrule_id") + ":" + o.getString("entitytype_id") + "/" + o.getString("bizapp_id")
                        + (o.getBoolean("objenabled") ? "" : " off"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void ruleEnabledOnAnObjectOfTheTreeIsAssignedToItAndItsApp() {
        FormView view = openOn(PAY);
        // Public rule 7001 is offered for ap_pay with enable false while no link row exists.
        assertEquals("7001", view.getModel().getValue("operationrule_id", 0));
        assertEquals(Boolean.FALSE, view.getModel().getValue("enable", 0));
        // Setting the cell saves at once with no save operation, writing the link for ap_pay under
        // AP.
        act("set:enable[0]=true");
        assertEquals(List.of("7001:ap_pay/AP"), stored());
        assertTrue(view.getMessages().contains("success: 启用成功。"));

        // Clearing the cell keeps the link row but marks it disabled.
        act("set:enable[0]=false");
        assertEquals(List.of("7001:ap_pay/AP off"), stored());
    }

    @Test
    void objectLackingTheRulesOperationIsRefusedAndOneLackingItsFieldIsNotOfferedIt() {
        // ar_memo has no audit operation in the test metadata, so enabling 7001 there is refused
        // and the cell goes back to false.
        FormView view = openOn("node:operationrule_tree/E2|ar_memo@AP#entity");
        act("set:enable[0]=true");
        assertTrue(view.getMessages().contains("error: “Memo”不存在“审核（audit）”操作。"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("enable", 0));

        // ar_rec has no org field, which 7001's condition uses, so the rule is not listed there at
        // all and nothing is stored.
        act("node:operationrule_tree/E3|ar_rec@AR#entity");
        assertEquals(0, view.getModel().getEntryRowCount("operationruleobj_list"));
        assertTrue(stored().isEmpty());
    }

    @Test
    void treeListsTheObjectsOfEachAppAndTheRootListsThePublicRules() {
        // At the root node the grid lists the public rule once with its operation name, hides the
        // director column and shows the entities column.
        FormView view = openOn("node:operationrule_tree/root#FIRST");
        String tree = view.describe();
        assertTrue(tree.contains("- Finance [FI#cloud]"));
        assertTrue(tree.contains("[E1|ap_pay@AP#entity]") && tree.contains("[E2|ar_memo@AP#entity]")
                && tree.contains("[E3|ar_rec@AR#entity]"));
        assertEquals(1, view.getModel().getEntryRowCount("operationruleobj_list"));
        assertEquals("审核", view.getModel().getValue("operation", 0));
        assertFalse(view.isVisible("director"));
        assertTrue(view.isVisible("entities"));
    }

    @Test
    void closingADialogOpenedFromTheGridRefreshesItsRow() {
        // Pre-stored link 61 gives the row an operationruleobj_id. The excepted-role cell starts
        // with the not-added text.
        data("{\"perm_operationruleobj\": [{\"id\": \"61\", \"operationrule\": \"7001\", \"entitytype\": \"ap_pay\","
                + " \"bizapp\": \"AP\", \"objenabled\": true}]}");
        FormView view = openOn(PAY);
        assertEquals("61", view.getModel().getValue("operationruleobj_id", 0));
        assertEquals("未添加", view.getModel().getValue("exceptrole", 0));

        // The dialog receives the link id under CustParam_OperationRuleObjId, the key that
        // OpRuleTestBase's RULE_OBJ also uses.
        FormView dialog = act("link:exceptrole@0");
        assertEquals("61", dialog.getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId"));
        // Confirming two picked roles updates the row's cell to a count of 2. The director and
        // excepted-user dialogs update their cells the same way, the last one counting users and
        // groups separately.
        act("item:advcontoolbarap/btnnew", "select:1001,1002", "return", "click:btnok");
        assertEquals("已添加（2）", view.getModel().getValue("exceptrole", 0));
        act("link:director@0", "item:advcontoolbarap/btnnew", "select:101", "return", "click:btnok", "close");
        assertEquals("已添加（1）", view.getModel().getValue("director", 0));
        act("link:exceptuser@0", "item:advcontoolbarap/btnnew", "select:101,102", "return",
                "item:advcontoolbarap_usrgrp/btnnew_usrgrp", "select:301", "return", "click:btnok");
        assertEquals("用户（2）、用户组（1）", view.getModel().getValue("exceptuser", 0));
    }

    @Test
    void ruleEnabledOnAnObjectIsRefusedDeletionAtTheRoot() {
        FormView view = openOn(PAY);
        // After 7001 is enabled on ap_pay, deleting it at the root is refused because ap_pay
        // references it, and the rule row stays.
        act("set:enable[0]=true", "node:operationrule_tree/root#FIRST", "rows:operationruleobj_list/0", "op:delete", "confirm:Yes");
        assertTrue(view.getMessages().contains("error: My department：删除失败，该数据被表单“ap_pay（ap_pay）”引用。"));
        assertTrue(DataStore.get().load("perm_operationrule", "7001") != null);
    }

    @Test
    void searchKeepsTheMatchingObjectsInTheTree() {
        // Searching for the object name Payment with no node expanded keeps ap_pay in the tree and
        // drops ar_rec.
        FormView view = act("open:perm_operationruleassign", "search:searchap=Payment");
        String tree = view.describe();
        assertTrue(tree.contains("[E1|ap_pay@AP#entity]"));
        assertFalse(tree.contains("[E3|ar_rec@AR#entity]"));
    }

    @Test
    void directorsCanOnlyBeNamedForRulesWithAMyDepartmentCondition() {
        // Adds rule 7002, whose only condition is on billno and which has none of 7001's
        // my-department condition, next to 7001's link 61.
        data("{\"perm_operationruleobj\": [{\"id\": \"61\", \"operationrule\": \"7001\", \"entitytype\": \"ap_pay\","
                + " \"bizapp\": \"AP\", \"objenabled\": true}],"
                + "\"perm_operationrule\": [{\"id\": \"7002\", \"number\": \"OR02\", \"name\": \"Plain\", \"ispublic\": true,"
                + " \"operation_type\": \"audit\", \"rule\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\"}]}\"}]}");
        FormView view = openOn(PAY);
        // The grid order of the two rules is not fixed, so the plain rule's row is found first and
        // the other row is 1 - plain; e.g. if row 0 holds 7002, plain is 0 and 7001 is row 1.
        int plain = "7002".equals(view.getModel().getValue("operationrule_id", 0)) ? 0 : 1;
        act("link:director@" + plain);
        assertTrue(view.getMessages().contains("error: 当前参数未配置“我的部门”等相关条件，不能配置指定主管。"));
        FormView dialog = act("link:director@" + (1 - plain));
        assertEquals("perm_director_edit", dialog.getMetadata().getId());
    }

    @Test
    void onlyDisabledRulesOfTheObjectAreDeletedThere() {
        // 7003 and 7004 are tied to ap_pay with no ispublic flag. Only 7004 is enabled, through
        // link 64.
        data("{\"perm_operationrule\": [{\"id\": \"7003\", \"number\": \"OR03\", \"name\": \"Own\", \"operation_type\": \"audit\","
                + " \"entitytype\": \"ap_pay\", \"bizapp\": \"AP\", \"rule\": \"{\\\"filterRow\\\":[]}\"},"
                + " {\"id\": \"7004\", \"number\": \"OR04\", \"name\": \"Used\", \"operation_type\": \"audit\","
                + " \"entitytype\": \"ap_pay\", \"bizapp\": \"AP\", \"rule\": \"{\\\"filterRow\\\":[]}\"}],"
                + "\"perm_operationruleobj\": [{\"id\": \"64\", \"operationrule\": \"7004\", \"entitytype\": \"ap_pay\","
                + " \"bizapp\": \"AP\", \"objenabled\": true}]}");
        FormView view = openOn(PAY);
        // Row indexes are looked up by rule id because the grid order is not asserted.
        List<String> rules = view.getModel().getEntryEntity("operationruleobj_list").stream()
                .map(r -> r.getString("operationrule_id")).collect(Collectors.toList());
        // With no rows selected, delete only asks for a selection.
        act("op:delete");
        assertTrue(view.getMessages().contains("tip: 请选择要执行的数据。"));

        // Of the three selected rules, public 7001 may only be deleted at the root, enabled 7004
        // is refused, and only 7003 is removed, leaving two grid rows.
        act("rows:operationruleobj_list/" + rules.indexOf("7001") + "," + rules.indexOf("7003") + "," + rules.indexOf("7004"),
                "op:delete", "confirm:Yes");
        assertTrue(view.getMessages().contains("error: My department：删除失败，“公有”的特殊数据规则必须在“全部”节点才可删除。"));
        assertTrue(view.getMessages().contains("error: Used：删除失败，“启用”状态的数据不允许删除。"));
        assertTrue(DataStore.get().load("perm_operationrule", "7003") == null);
        assertTrue(DataStore.get().load("perm_operationrule", "7004") != null);
        assertEquals(2, view.getModel().getEntryRowCount("operationruleobj_list"));
    }

    @Test
    void ordinaryUserCannotOpenThePage() {
        // Acting as user 102, the test checks for a missing "opened" log line rather than for a
        // null view.
        act("user:102", "open:perm_operationruleassign");
        assertTrue(log().stream().noneMatch(l -> l.startsWith("opened perm_operationruleassign")));
    }
}
