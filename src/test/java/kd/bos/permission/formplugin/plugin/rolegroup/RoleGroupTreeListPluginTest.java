/*
 * Checks the role-group tree on the role list. The stored groups are out of id order and refer to
 * parents by id, yet the tree shows roots and their children ordered by long number. The
 * perm.exclude.hr.apps system property names the HR apps; it is set before and cleared after each
 * test so it cannot leak into other tests. With the HR-role filter, HR groups, the groups under
 * them and their roles are all left out.
 */
package kd.bos.permission.formplugin.plugin.rolegroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.formplugin.FormTestBase;

/** Stored groups People (13, HR roles), Finance (11) and Ledger (12, under Finance), numbered out of order. */
class RoleGroupTreeListPluginTest extends FormTestBase {
    @BeforeEach
    void groups() {
        // Marks APP_HR as an HR app; role R_HR in group People has it as its bizdomain.
        System.setProperty("perm.exclude.hr.apps", "APP_HR");
        // Payroll (14) sits under People (13) with long number HR!PAY, and Ledger (12) under
        // Finance (11) with FI!GL.
        data("{\"perm_admingroup_user\": [{\"id\": 601, \"admingroup\": 501, \"user\": 1}],"
                + "\"bos_devportal_bizapp\": [{\"id\": \"APP_HR\", \"number\": \"hr\", \"name\": \"HR\"}],"
                + "\"perm_rolegroup\": [{\"id\": 13, \"number\": \"A\", \"name\": \"People\", \"longnumber\": \"HR\"},"
                + " {\"id\": 12, \"number\": \"B\", \"name\": \"Ledger\", \"parent\": 11, \"longnumber\": \"FI!GL\"},"
                + " {\"id\": 11, \"number\": \"C\", \"name\": \"Finance\", \"longnumber\": \"FI\"},"
                + " {\"id\": 14, \"number\": \"D\", \"name\": \"Payroll\", \"parent\": 13, \"longnumber\": \"HR!PAY\"}],"
                + "\"perm_role\": [{\"id\": \"R3\", \"number\": \"R_HR\", \"name\": \"HR clerk\", \"group\": 13, \"bizdomain\": \"APP_HR\"}]}");
    }

    @AfterEach
    void noHrApps() {
        System.clearProperty("perm.exclude.hr.apps");
    }

    /**
     * Flattens two levels only: each root's text, then its direct children prefixed with one
     * space; a null child list means the root is a leaf.
     */
    private static List<String> tree(FormView view) {
        List<String> nodes = new ArrayList<>();
        for (TreeNode root : view.<TreeView>getControl("treeview").getRoots()) {
            nodes.add(root.getText());
            if (root.getChildren() != null) {
                root.getChildren().forEach(c -> nodes.add(" " + c.getText()));
            }
        }
        return nodes;
    }

    @Test
    void nodesAreTheStoredGroupsByLongNumber() {
        // Finance (FI) comes before People (HR), though its id and number would sort it last.
        assertEquals(List.of("Finance", " Ledger", "People", " Payroll"), tree(act("open:perm_role_list")));
    }

    @Test
    void hrGroupsAndThoseUnderThemAreLeftOutWhenAsked() {
        FormView view = act("open:perm_role_list?bos_perm_filter_hrrole=text:true");
        assertEquals(List.of("Finance", " Ledger"), tree(view));
        // R_HR is the only role and it is hidden along with its group, so the list has no rows.
        assertEquals(0, ((kd.bos.mvc.list.ListView) view).getRows().size());
    }
}
