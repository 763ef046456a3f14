/*
 * Tests the user direct-permission detail list and the disabled-permission detail list. Before
 * each test it loads one JSON and SQL fixture. Each test drives a list through command strings
 * passed to act, then compares the visible row ids, the stored row ids and the messages. The ids
 * and stored helpers turn the rows into ordered lists of string ids so that they can be compared
 * with literal expectations.
 */
package kd.bos.permission.formplugin.plugin.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.permission.formplugin.FormTestBase;

/** The direct-permission and disabled-permission detail lists: searched by user and dimension, a row deleted. */
class UserPermDetailListsTest extends FormTestBase {
    /**
     * Reloads the fixture before every test, so a deletion in one test never changes the rows
     * another test sees.
     */
    @BeforeEach
    void details() throws IOException {
        data(Files.readString(Path.of("examples/userdirect/data.json")));
        sql(Files.readString(Path.of("examples/userdirect/meta.sql")));
    }

    /**
     * String.valueOf makes numeric and text ids compare alike, so a row whose id is the Long 11
     * matches "11".
     */
    private static List<String> ids(ListView list) {
        return list.getRows().stream().map(r -> String.valueOf(r.get("id"))).collect(Collectors.toList());
    }

    /**
     * Reads the persisted entity rather than the list, so a deletion can be checked apart from
     * what the list chooses to display.
     */
    private static List<String> stored(String entity) {
        return DataStore.get().loadAll(entity).stream().map(r -> String.valueOf(r.get("id"))).collect(Collectors.toList());
    }

    @Test
    void directListShowsSearchedRowsWithTheirCloudAndDeletesTheSelectedOne() {
        ListView list = (ListView) act("open:perm_userpermdetail_list");
        // The list shows nothing until a search condition is given.
        assertEquals(List.of(), ids(list));
        act("filter:filtercontainerap/user.id/in/101");
        assertEquals(List.of("11", "12"), ids(list));
        assertEquals("DIM_ORG", list.getRows().get(0).get("dimtypenum"));
        assertEquals("财务云", list.getRows().get(0).get("cloudname"));
        // The dimension filter is added to the user filter rather than replacing it, so the rows
        // for user 101 narrow from 11 and 12 to 12 alone.
        act("filter:filtercontainerap/dimid.id/in/302");
        assertEquals(List.of("12"), ids(list));
        act("select:12", "item:toolbarap/tbldel");
        // Only the selected row 12 is removed from storage; row 13 is not in the search and stays,
        // while the list, whose only row was 12, becomes empty.
        assertEquals(List.of("11", "13"), stored("perm_userpermdetail"));
        assertEquals(List.of(), ids(list));
    }

    @Test
    void disabledListShowsSearchedRowsAndDeletesTheSelectedOne() {
        // The list opens with a dimension-type condition already applied, and that condition alone
        // yields rows 21 and 22.
        ListView list = (ListView) act("open:perm_direct_disperm_list", "filter:filtercontainerap/dimtype/=/bos_org");
        assertEquals(List.of("21", "22"), ids(list));
        act("filter:filtercontainerap/user.id/in/102");
        assertEquals(List.of("22"), ids(list));
        act("select:22", "item:toolbarap/tbldel");
        assertEquals(List.of("21"), stored("perm_direct_disperm"));
    }

    @Test
    void searchNeedsAUserOrAControlTypeAndDeleteNeedsASelectedRow() {
        // A dimension id filter without a user or a control type is refused, and delete with no
        // row selected only gives a tip, so no rows are shown and all three stored rows remain.
        ListView list = (ListView) act("open:perm_userpermdetail_list", "filter:filtercontainerap/dimid.id/in/301",
                "item:toolbarap/tbldel");
        assertEquals(List.of("error: “用户”、“权限控制类型”不能同时为空，请至少输入一项。", "tip: 请至少选择一条数据。"), list.getMessages());
        assertEquals(List.of(), ids(list));
        assertEquals(List.of("11", "12", "13"), stored("perm_userpermdetail"));
    }

    @Test
    void fastSearchOnAUserNumberBecomesAUserFilter() {
        // The fast-search condition on user number 102 gives the same single row 22 as filtering
        // on user id 102 in the disabled-list test.
        ListView list = (ListView) act("open:perm_direct_disperm_list", "filter:filtercontainerap/1/ftlike/user.number#102");
        assertEquals(List.of("22"), ids(list));
    }
}
