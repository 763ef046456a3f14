/*
 * Tests the function-permission query list, whose left tree has one node per cloud with its apps
 * below it. Choosing a node narrows the listed permission items to that cloud or app. Each test
 * loads the app metadata and items from the examples/permitem files and sets the perm.alluser.apps
 * property to "hr". The property is cleared afterwards so later tests start without it.
 */
package kd.bos.permission.formplugin.permitem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.formplugin.FormTestBase;

/** Clouds FI (apps gl, ar) and HR (app hr, used by all users); one permission item of each app (examples/permitem). */
class FuncPermQueryListPluginTest extends FormTestBase {
    @BeforeEach
    void apps() throws Exception {
        // Naming "hr" here marks the app as used by all users, so it is left out of the tree,
        // which only shows the FI cloud.
        System.setProperty("perm.alluser.apps", "hr");
        sql(Files.readString(Path.of("examples/permitem/apps.sql")));
        data(Files.readString(Path.of("examples/permitem/data.json")));
    }

    @AfterEach
    void noAllUserApps() {
        System.clearProperty("perm.alluser.apps");
    }

    /**
     * Collects the id of each listed row, in display order.
     */
    private static List<Object> rows(ListView list) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    /**
     * Skips the single root node and walks two levels below it. Clouds are added as they are, and
     * apps are indented by one space, so the tree reads as ["cloud-FI", " app-ar", " app-gl"].
     */
    private static List<String> tree(ListView list) {
        List<String> nodes = new ArrayList<>();
        for (TreeNode cloud : list.getTreeView().getRoots().get(0).getChildren()) {
            nodes.add(cloud.getId());
            cloud.getChildren().forEach(app -> nodes.add(" " + app.getId()));
        }
        return nodes;
    }

    @Test
    void treeOfCloudsAndAppsNarrowsTheItemsListed() {
        ListView list = (ListView) act("open:perm_functionpermquery_list");
        assertEquals(List.of("cloud-FI", " app-ar", " app-gl"), tree(list));
        // With no node chosen, every FI item is listed, with item 2 before item 1.
        assertEquals(List.of(2L, 1L), rows(list));
        act("node:treeview/app-gl");
        assertEquals(List.of(1L), rows(list));
        act("node:treeview/cloud-FI");
        assertEquals(List.of(2L, 1L), rows(list));
    }

    @Test
    void anEntityAppendedForAllUsersIsListedThoughItsAppIsNot() {
        data("{\"perm_alluserappent\": [{\"id\": 1, \"entity\": \"hr_person\"}]}");
        ListView list = (ListView) act("open:perm_functionpermquery_list");
        // Registering hr_person in perm_alluserappent brings item 3 into the list, although its
        // app hr does not appear in the tree.
        assertEquals(List.of(2L, 1L, 3L), rows(list));
    }

    @Test
    void noCodeAppsAreLeftOutUnlessAskedFor() {
        // The appruntime record marks ar as a no-code app, so the default open drops app-ar from
        // the tree.
        data("{\"bos_devportal_appruntime\": [{\"id\": \"ar\", \"appid\": \"ar\", \"bizcloud\": \"2HGKCE94QELW\"}]}");
        assertEquals(List.of("cloud-FI", " app-gl"), tree((ListView) act("open:perm_functionpermquery_list")));
        // Passing excludeNoCodeApp=false as a custom parameter brings app-ar back.
        ListView all = (ListView) FormRuntime.open("perm_functionpermquery_list", null, Map.of("excludeNoCodeApp", false));
        assertEquals(List.of("cloud-FI", " app-ar", " app-gl"), tree(all));
    }
}
