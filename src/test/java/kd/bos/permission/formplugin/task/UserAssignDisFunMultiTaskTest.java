/*
 * Drives UserAssignDisFunMultiTask the way its page would. page builds a perm_direct_disperm_multi
 * form and writes the cache entries the task reads, runTask starts the task with that page's id
 * and user 101, and stored reads back user 101's rows from t_perm_disfunperm. Each test sets the
 * original and current function lists and, where needed, overrides the change or removal sets
 * after page returns. Dimension keys take the form entity|id.
 */
package kd.bos.permission.formplugin.task;

import static kd.bos.dataentity.serialization.SerializationUtils.toJsonString;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.formplugin.FormTestBase;

/**
 * Disabling functions for a user: the task reads what the disabling page left in its cache (the
 * page's plug-in is not in the first commit, so the test leaves it there) and stores the
 * difference in t_perm_disfunperm, which the disabled-permission list shows.
 */
class UserAssignDisFunMultiTaskTest extends FormTestBase {
    /**
     * Fields are joined by four spaces. The stored rows show the sixth, seventh and last fields
     * ending up as app, entity and permission item.
     */
    private static final String VIEW = String.join("    ", "1", "FI", "CLD_FI", "00001", "gl", "APP_GL", "gl_voucher", "凭证", "view", "PI_VIEW");
    private static final String NEW = String.join("    ", "1", "FI", "CLD_FI", "00001", "gl", "APP_GL", "gl_voucher", "凭证", "new", "PI_NEW");

    /**
     * Shared metadata and SQL from examples/userdirect are loaded before each test; the paths
     * resolve against the working directory.
     */
    @BeforeEach
    void metadata() throws IOException {
        data(Files.readString(Path.of("examples/userdirect/assign.json")));
        sql(Files.readString(Path.of("examples/userdirect/assign.sql")));
    }

    /** The page's state: the user's disabled functions on organisation 301 were {@code before}, are {@code after}. */
    private static FormView page(List<String> before, List<String> after) {
        FormView page = act("open:perm_direct_disperm_multi");
        IPageCache cache = page.getPageCache();
        // Every entry here, and both big objects below, use the same key bos_org|301 for
        // organisation 301.
        cache.put("pgcache_user_assign_dimperm_info", "{\"bos_org\": {\"301\": \"301,0,0, , , \"}}");
        cache.put("dimInfoMap", "{\"bos_org|301\": \"o1,Head office\"}");
        // This entry lists the changed dimensions. Two tests replace it, one to add a blank id and
        // one to empty it.
        cache.put("dimDataChangeSet", "[\"bos_org|301\"]");
        // Both lists are JSON strings nested inside a JSON map keyed first by tree_funcperm and
        // then by dimension, so they are serialized twice.
        cache.putBigObject("assignPermOriInfoMap", toJsonString(Map.of("tree_funcperm", Map.of("bos_org|301", toJsonString(before)))));
        cache.putBigObject("assignPermCurInfoMap", toJsonString(Map.of("tree_funcperm", Map.of("bos_org|301", toJsonString(after)))));
        return page;
    }

    private static void runTask(FormView page) {
        // The parameters after the slash give the page id, whose cache the task reads, and the
        // user the rows are stored for.
        act("task:kd.bos.permission.formplugin.task.UserAssignDisFunMultiTask/pageId=" + page.getPageId()
                + ",userId=101,userName=Ann,userNumber=u101");
    }

    private static List<String> stored() {
        // Rows are ordered by fpermitemid, so PI_NEW comes before PI_VIEW in every expected list.
        return DB.query(DBRoute.permission, "SELECT fdimtype, forgid, fbizappid, fentitytypeid, fpermitemid FROM t_perm_disfunperm "
                + "WHERE fuserid = ? ORDER BY fpermitemid", new Object[]{101L}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1) + "|" + rs.getLong(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5));
                    }
                    return rows;
                });
    }

    @Test
    void disabledFunctionsAreStoredAndShownInTheDisabledList() {
        // The lists go from nothing to both functions, so both are stored under dimension type
        // bos_org and org 301.
        runTask(page(List.of(), List.of(VIEW, NEW)));
        assertEquals(List.of("bos_org|301|APP_GL|gl_voucher|PI_NEW", "bos_org|301|APP_GL|gl_voucher|PI_VIEW"), stored());

        // The list is filtered to user 101 and its item ids are sorted, so row order doesn't
        // matter.
        ListView list = (ListView) act("close", "open:perm_direct_disperm_list", "filter:filtercontainerap/user.id/in/101");
        assertEquals(List.of("PI_NEW", "PI_VIEW"), list.getRows().stream().map(r -> r.getString("permitem_id")).sorted()
                .collect(Collectors.toList()));
    }

    @Test
    void aFunctionNoLongerDisabledIsRemoved() {
        runTask(page(List.of(), List.of(VIEW, NEW)));
        act("close");
        // The second page starts from both functions and keeps only VIEW, so PI_NEW is deleted and
        // PI_VIEW stays.
        runTask(page(List.of(VIEW, NEW), List.of(VIEW)));
        assertEquals(List.of("bos_org|301|APP_GL|gl_voucher|PI_VIEW"), stored());
    }

    @Test
    void aChangedDimensionWithoutAnIdIsSkippedAndTheOthersAreStored() {
        FormView page = page(List.of(), List.of(VIEW));
        // A second entry with an empty id after the bar is added. The test expects it to be
        // skipped without stopping org 301 from being stored.
        page.getPageCache().put("dimDataChangeSet", "[\"bos_org|301\", \"bos_org|\"]");
        runTask(page);
        assertEquals(List.of("bos_org|301|APP_GL|gl_voucher|PI_VIEW"), stored());
    }

    @Test
    void aDimensionRemovedUnderItsControlTypeNumberLosesItsDisabledFunctions() {
        runTask(page(List.of(), List.of(VIEW, NEW)));
        act("close");
        FormView page = page(List.of(VIEW, NEW), List.of(VIEW, NEW));
        // With no changed dimensions and equal lists, only the removal set can change anything. It
        // names the org as DIM_ORG|301, the control type number, even though the rows hold
        // bos_org.
        page.getPageCache().put("dimDataChangeSet", "[]");
        page.getPageCache().put("removeDimSet", "[\"DIM_ORG|301\"]");
        runTask(page);
        assertEquals(List.of(), stored());
    }
}
