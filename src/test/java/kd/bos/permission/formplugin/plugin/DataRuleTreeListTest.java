/*
 * Tests the data rule list. Its tree goes from a root node "0" to clouds, to apps and then to
 * entities, and choosing a node narrows the listed rules. Node ids join a level number and the ids
 * on the path with "_split_". For example, entity E1 under app A1 is
 * "3_split_E1_split_2_split_A1". The setup builds metadata for clouds C1 and C2, apps A1 to A3 and
 * entities E1 to E3, both as SQL rows and as seed data. It also adds rules 31 to 34, where only
 * isdetail "1" rules are expected in the list.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.formplugin.FormTestBase;

class DataRuleTreeListTest extends FormTestBase {
    @BeforeEach
    void appsEntitiesAndRules() {
        // These inserts give two visible clouds, three deployed apps and one entity per app,
        // joined through t_meta_bizunitrelform.
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fvisible, fseq) VALUES ('C1', 'FI', '1', 1), ('C2', 'HR', '1', 2);"
                + "INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('C1', 'zh_CN', '财务云'), ('C2', 'zh_CN', '人力云');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, fvisible) VALUES ('A1', 'gl', 'C1', NULL, '2', '1'), ('A2', 'ap', 'C1', NULL, '2', '1'),"
                + " ('A3', 'hr', 'C2', NULL, '2', '1');"
                + "INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('A1', 'zh_CN', '总账'), ('A2', 'zh_CN', '应付'),"
                + " ('A3', 'zh_CN', '人事');"
                + "INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('A1', 'E1'), ('A2', 'E2'), ('A3', 'E3');"
                + "INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype, fistemplate) VALUES ('E1', 'user_handover', 'BillFormModel', '0'),"
                + " ('E2', 'perm_role', 'BaseFormModel', '0'), ('E3', 'perm_sod_rule', 'BillFormModel', '0');"
                + "INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid, fmodeltype, fname, fistemplate) VALUES ('user_handover', 'E1', 'A1', 'BillFormModel', '用户交接', '0'),"
                + " ('perm_role', 'E2', 'A2', 'BaseFormModel', '角色', '0'), ('perm_sod_rule', 'E3', 'A3', 'BillFormModel', '互斥规则', '0');"
                + "INSERT INTO t_meta_mainentityinfo_l (fid, flocaleid, fname) VALUES ('user_handover', 'zh_CN', '用户交接'), ('perm_role', 'zh_CN', '角色'),"
                + " ('perm_sod_rule', 'zh_CN', '互斥规则');");
        data("{\"bos_user\": [{\"id\": 7, \"number\": \"u7\"}, {\"id\": 9, \"number\": \"u9\", \"issuperuser\": true}],"
                + " \"bos_entityobject\": [{\"id\": \"user_handover\", \"name\": \"用户交接\"}, {\"id\": \"perm_role\", \"name\": \"角色\"},"
                + " {\"id\": \"perm_sod_rule\", \"name\": \"互斥规则\"}],"
                + " \"bos_devportal_bizapp\": [{\"id\": \"A1\", \"number\": \"gl\", \"name\": \"总账\", \"sequence\": 1},"
                + " {\"id\": \"A2\", \"number\": \"ap\", \"name\": \"应付\", \"sequence\": 2}, {\"id\": \"A3\", \"number\": \"hr\", \"name\": \"人事\", \"sequence\": 3}],"
                + " \"bos_devportal_unitrelform\": [{\"bizapp\": \"A1\", \"form\": \"E1\"}, {\"bizapp\": \"A2\", \"form\": \"E2\"}, {\"bizapp\": \"A3\", \"form\": \"E3\"}],"
                + " \"bos_entityinfo\": [{\"id\": \"user_handover\", \"dentityid\": \"E1\"}, {\"id\": \"perm_role\", \"dentityid\": \"E2\"},"
                + " {\"id\": \"perm_sod_rule\", \"dentityid\": \"E3\"}],"
                + " \"perm_datarule\": [{\"id\": 31, \"number\": \"DR-H\", \"entity\": \"user_handover\", \"isdetail\": \"1\"},"
                + " {\"id\": 32, \"number\": \"DR-R\", \"entity\": \"perm_role\", \"isdetail\": \"1\"},"
                + " {\"id\": 33, \"number\": \"DR-S\", \"entity\": \"perm_sod_rule\", \"isdetail\": \"1\"},"
                + " {\"id\": 34, \"number\": \"DR-X\", \"entity\": \"perm_role\", \"isdetail\": \"0\"}]}");
    }

    /**
     * Returns each node's display text, in the tree's order.
     */
    private static List<String> texts(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    /**
     * Returns each listed rule's number, in display order.
     */
    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void treeByCloudAppAndEntityFiltersTheRulesAndPresetsANewOne() {
        ListView list = (ListView) act("user:9", "open:perm_datarule_list");
        TreeView tree = list.getControl("treeview");
        assertEquals(List.of("财务云", "人力云"), texts(tree.find("0").getChildren()));
        // DR-X has isdetail "0" and is not listed.
        assertEquals(List.of("DR-H", "DR-R", "DR-S"), numbers(list));

        // Clouds are loaded without their children, so the cloud is expanded before its apps are
        // checked.
        act("expand:treeview/1_split_C1");
        assertEquals(List.of("总账", "应付"), texts(tree.find("1_split_C1").getChildren()));
        act("node:treeview/1_split_C1");
        // Choosing cloud C1 keeps the rules of its apps gl and ap, dropping DR-S of hr.
        assertEquals(List.of("DR-H", "DR-R"), numbers(list));

        act("expand:treeview/2_split_A1");
        assertEquals(List.of("用户交接"), texts(tree.find("2_split_A1").getChildren()));
        act("node:treeview/3_split_E1_split_2_split_A1");
        // The entity node holds both the entity and its app, and narrows the list to DR-H.
        assertEquals(List.of("DR-H"), numbers(list));

        // A new rule opened from the chosen entity node gets its entity and app preset, with the
        // entity field locked.
        FormView rule = act("op:new");
        assertEquals("user_handover", rule.getModel().getDataEntity().getString("entity_id"));
        assertEquals("A1", rule.getModel().getDataEntity().getString("bizapp_id"));
        assertTrue(!rule.isEnabled("entity"));

        // Returning to root node "0" after saving lists the new DR-N last.
        act("filter:filtergridap/bd_from/=/7", "set:number=DR-N", "set:name=New", "op:save", "close", "node:treeview/0");
        assertEquals(List.of("DR-H", "DR-R", "DR-S", "DR-N"), numbers(list));
    }

    @Test
    void searchBuildsATreeOfTheMatchingEntitiesOnly() {
        // With shownum on, node texts show the number in brackets. Searching for "角色" keeps only
        // the path from FI through ap to perm_role.
        ListView list = (ListView) act("user:9", "open:perm_datarule_list", "set:shownum=true", "search:searchap=角色");
        TreeView tree = list.getControl("treeview");
        TreeNode cloud = tree.find("0").getChildren().get(0);
        assertEquals("财务云(FI)", cloud.getText());
        assertEquals(List.of("应付(ap)"), texts(cloud.getChildren()));
        assertEquals(List.of("角色(perm_role)"), texts(cloud.getChildren().get(0).getChildren()));

        // The single quote is refused with the illegal-character tip.
        act("search:searchap=a'b");
        assertEquals("tip: 搜索中存在非法字符（%，'）或全部为_。", list.getMessages().get(0));
    }

    @Test
    void administratorSeesOnlyRulesOfTheAppsManaged() {
        // User 7 administers only app A3, so the tree offers only the HR cloud and the list only
        // DR-S.
        data("{\"perm_admingroup_user\": [{\"id\": 1, \"user\": 7}], \"perm_adminapp\": [{\"id\": 1, \"user\": 7, \"app\": \"A3\"}]}");
        ListView list = (ListView) act("user:7", "open:perm_datarule_list");
        assertEquals(List.of("人力云"), texts(((TreeView) list.getControl("treeview")).find("0").getChildren()));
        assertEquals(List.of("DR-S"), numbers(list));
    }

    @Test
    void userWhoIsNoAdministratorIsTurnedAway() {
        data("{\"bos_user\": [{\"id\": 8, \"number\": \"u8\"}]}");
        // User 8 has no admin group and no super-user flag, so opening the list returns null.
        assertNull(act("user:8", "open:perm_datarule_list"));
    }
}
