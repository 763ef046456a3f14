/*
 * Checks the tree list of users. Its rows follow the focused group node and take in subgroups when
 * chkincludechild is set. A search moves the focus to the matching group, and choosing a standard
 * rebuilds the tree.
 */
package kd.bos.permission.formplugin.usergroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;

class UserGroupTreeListTest extends UserGroupTestBase {
    @Test
    void usersFollowTheFocusedGroup() {
        ListView list = (ListView) act("open:bos_usergroup_treelist");
        // Before any node is focused, every user shows, super user 1 included.
        assertEquals(List.of(1L, 201L, 202L, 203L), ids(list));
        act("node:treeview/11");
        assertEquals(List.of(201L), ids(list));
        act("node:treeview/12-11");
        // Node 12 under 11 lists only 202, while 11 with children listed lists 201, 202 and 203.
        assertEquals(List.of(202L), ids(list));
        act("set:chkincludechild=true", "node:treeview/11");
        assertEquals(List.of(201L, 202L, 203L), ids(list));
    }

    @Test
    void searchFocusesTheGroupAndStandardRebuildsTheTree() {
        ListView list = (ListView) act("open:bos_usergroup_treelist", "search:searchap/市场");
        TreeView tree = list.getControl("treeview");
        // The search focuses group 13, which has no members, so no rows show.
        assertEquals("13", tree.getTreeState().getFocusNodeId());
        assertTrue(ids(list).isEmpty());

        act("set:usrgrpstd=31");
        // Standard 31 leaves group 14 as the root's only child.
        assertEquals("14", tree.getRoots().get(0).getChildren().get(0).getId());
        assertEquals(1, tree.getRoots().get(0).getChildren().size());
        assertTrue(ids(list).isEmpty());
    }

    private static List<Long> ids(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).toList();
    }
}
