/*
 * Drives the role list form through the shared test runtime's act commands and checks the rows
 * shown, the forms opened, the stored roles and the logged messages. Every test starts from the
 * same fixture of two users, two admin groups, three role groups and three roles. Steps run in the
 * order given (open, select, then an operation, click or double-click), and each step acts on
 * whichever form is active. A close followed by a fresh open therefore starts again with nothing
 * selected.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.permission.formplugin.FormTestBase;

/** Groups Finance (11) with Ledger (12) under it and People (13); roles R1 in 11, R2 in 12, R3 in 13. */
class RoleListPluginTest extends FormTestBase {
    /**
     * Reloads the fixture before each test. Admin (1) belongs to admin group 501 and clerk (2)
     * belongs to none. R2's only assignment entry names admin group 502, and R3 is flagged as a
     * system role.
     */
    @BeforeEach
    void roles() {
        // Ledger's longnumber FI!GL puts it under Finance's FI, so filtering on Finance also
        // reaches R2 in group 12.
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"}, {\"id\": 2, \"number\": \"clerk\", \"name\": \"Clerk\"}],"
                + "\"perm_admingroup\": [{\"id\": 501, \"number\": \"AG1\", \"name\": \"Top\"}, {\"id\": 502, \"number\": \"AG2\", \"name\": \"Other\"}],"
                + "\"perm_admingroup_user\": [{\"id\": 601, \"admingroup\": 501, \"user\": 1}],"
                + "\"perm_rolegroup\": [{\"id\": 11, \"number\": \"FI\", \"name\": \"Finance\", \"longnumber\": \"FI\"},"
                + " {\"id\": 12, \"number\": \"GL\", \"name\": \"Ledger\", \"parent\": 11, \"longnumber\": \"FI!GL\"},"
                + " {\"id\": 13, \"number\": \"HR\", \"name\": \"People\", \"longnumber\": \"HR\"}],"
                + "\"perm_role\": [{\"id\": \"R1\", \"number\": \"R_CASH\", \"name\": \"Cashier\", \"group\": 11, \"enable\": \"1\"},"
                + " {\"id\": \"R2\", \"number\": \"R_GL\", \"name\": \"Ledger clerk\", \"group\": 12, \"enable\": \"1\","
                + "  \"entry_assign_admingrp\": [{\"admingrp\": 502, \"rolemodifiable\": true}]},"
                + " {\"id\": \"R3\", \"number\": \"R_HR\", \"name\": \"HR clerk\", \"group\": 13, \"enable\": \"1\", \"issystem\": true}]}");
    }

    /**
     * Collects the id of every row the list currently shows, in list order, so the assertions
     * compare exact sequences.
     */
    private static List<String> rows(ListView list) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.getString("id"));
        }
        return ids;
    }

    /**
     * Clicking node 11 keeps R1 (group 11) and R2 (group 12, under 11) and drops R3 (group 13).
     * Double-clicking R1 opens it for editing, passes the group as selRoleGroup and caches the
     * selected row id in the list's page cache.
     */
    @Test
    void nodeClickNarrowsToTheGroupAndThoseUnderItAndARowOpensTheRole() {
        ListView list = (ListView) act("open:perm_role_list");
        assertEquals(List.of("R1", "R2", "R3"), rows(list));
        act("node:treeview/11");
        assertEquals(List.of("R1", "R2"), rows(list));

        FormView role = act("select:R1", "dblclick:R1");
        assertEquals("R1", role.getModel().getDataEntity().getPkValue());
        // The custom parameter is turned into a string and parsed, so a number or a numeric string
        // compares equally with 11.
        assertEquals(11, Integer.parseInt(String.valueOf(role.getFormShowParameter().getCustomParams().get("selRoleGroup"))));
        assertEquals(OperationStatus.EDIT, role.getFormShowParameter().getStatus());
        assertEquals("R1", list.getPageCache().get(RoleListPlugin.PGCACHE_SELROW_INDEX));
    }

    /**
     * R2's only admin-group entry is 502, while the acting admin belongs to 501, so the role opens
     * in VIEW status rather than EDIT.
     */
    @Test
    void roleOfAnotherAdminGroupOpensForViewing() {
        FormView role = act("open:perm_role_list", "select:R2", "dblclick:R2");
        assertEquals(OperationStatus.VIEW, role.getFormShowParameter().getStatus());
    }

    @Test
    void enableDisableAndDeleteActOnTheSelectedRolesAndOnNoneSaySo() {
        // With no row selected, disable only logs the select-data error, and R1 keeps enable "1".
        act("open:perm_role_list", "op:disable");
        assertTrue(log().contains("perm_role_list error: 请选择要执行的数据。"));
        assertEquals("1", DataStore.get().load("perm_role", "R1").getString("enable"));

        // Disabling sets enable to "0" on R1 and R2 only, and unselected R3 stays "1". The
        // following enable uses the same R1,R2 selection and restores "1".
        act("select:R1,R2", "op:disable");
        assertEquals("0", DataStore.get().load("perm_role", "R1").getString("enable"));
        assertEquals("0", DataStore.get().load("perm_role", "R2").getString("enable"));
        assertEquals("1", DataStore.get().load("perm_role", "R3").getString("enable"));
        act("op:enable");
        assertEquals("1", DataStore.get().load("perm_role", "R2").getString("enable"));

        // Closing and reopening limits the delete to R1; the active list afterwards shows only R2
        // and R3.
        act("close", "open:perm_role_list", "select:R1", "op:delete");
        assertNull(DataStore.get().load("perm_role", "R1"));
        assertEquals(List.of("R2", "R3"), rows((ListView) FormRuntime.active()));
    }

    /**
     * Each assign operation needs exactly one selected row. With no selection it gives the
     * select-data error, and with two rows it gives the pick-one-row tip.
     */
    @Test
    void assignEntriesOpenTheirFormForOneRoleOnly() {
        act("open:perm_role_list", "op:donothing_roleassignorguser");
        assertTrue(log().contains("perm_role_list error: 请选择要执行的数据。"));
        act("select:R1,R2", "op:donothing_roleassignuserorg");
        assertTrue(log().contains("perm_role_list tip: 请选中一行。"));

        // With R1 alone selected, the org-user entry opens perm_roleorguser and records roleId=R1.
        // The org-user-group entry opens perm_roleorgusrgrp and returns it as the active form.
        act("close", "open:perm_role_list", "select:R1", "op:donothing_roleassignorguser");
        assertTrue(FormRuntime.getOpened().stream().anyMatch(f -> f.startsWith("perm_roleorguser ") && f.contains("roleId=R1")));
        assertEquals("perm_roleorgusrgrp", act("open:perm_role_list", "select:R1", "op:donothing_roleassignorgusrgrp").getMetadata().getId());
    }

    /**
     * Batch assignment is refused for R3 with the preset-role tip, because R3 is a system role. It
     * is refused for R2 with the may-not-modify tip, because R2 belongs to admin group 502. In
     * neither case is perm_rolebatchassignperm opened.
     */
    @Test
    void batchAssignmentIsRefusedForAPresetRoleAndOneTheAdminMayNotModify() {
        act("open:perm_role_list", "select:R3", "op:donothing_batchassignperm");
        assertTrue(log().contains("perm_role_list tip: 预置角色不可修改，不支持批量追加授权。"));
        act("close", "open:perm_role_list", "select:R2", "op:donothing_batchassignperm");
        assertTrue(log().contains("perm_role_list tip: 当前管理员不允许修改该通用角色。"));
        assertTrue(FormRuntime.getOpened().stream().noneMatch(f -> f.startsWith("perm_rolebatchassignperm")));
    }

    /**
     * The toolbar import item opens bos_importstart with BillFormId perm_roleperm. The import
     * command then stores the single role row in the written JSON file.
     */
    @Test
    void importItemOpensTheImportStartOnWhichTheImportRuns(@TempDir Path dir) throws IOException {
        FormView start = act("open:perm_role_list", "item:toolbarap/improlefunperm");
        assertEquals("bos_importstart", start.getMetadata().getId());
        assertEquals("perm_roleperm", start.getFormShowParameter().getCustomParam("BillFormId"));
        Path file = Files.writeString(dir.resolve("roles.json"),
                "{\"rows\": [{\"number\": \"R_NEW\", \"name\": {\"zh_CN\": \"Teller\"}, \"usescope\": \"1\", \"enable\": \"1\"}]}");
        act("import:perm_role/" + file);
        assertTrue(log().contains("import perm_role: 1 of 1 rows stored"));
    }

    /**
     * Three imported rows differ only in number and usescope (0, 1 and 2), and each carries an AG2
     * assignment entry. Only the usescope "1" row gets a perm_admingrouprole link, and every role
     * keeps the usescope it was imported with.
     */
    @Test
    void importedUseScopeIsPrivateAssignedOrPublicAndAnAssignedRoleKeepsItsAdminGroup(@TempDir Path dir) throws IOException {
        // %1$s repeats the first argument, so each name equals its number. The plain %s that
        // follows still takes the second argument, the usescope.
        String row = "{\"number\": \"%s\", \"name\": {\"zh_CN\": \"%1$s\"}, \"usescope\": \"%s\", \"enable\": \"1\","
                + " \"entry_assign_admingrp\": [{\"admingrp\": {\"number\": \"AG2\"}, \"rolemodifiable\": \"1\"}]}";
        Path file = Files.writeString(dir.resolve("roles.json"), "{\"importtype\": \"new\", \"rows\": [" + String.format(row, "R_P", "0")
                + ", " + String.format(row, "R_A", "1") + ", " + String.format(row, "R_U", "2") + "]}");
        act("open:perm_role_list", "item:toolbarap/improlefunperm", "import:perm_role/" + file);
        assertTrue(log().contains("import perm_role: 3 of 3 rows stored"), log().toString());
        // Builds "number/admin group id" for each link. The expected single entry "R_A/502" means
        // AG2 was resolved to id 502 and rows R_P and R_U got no link.
        List<String> assigned = new ArrayList<>();
        for (DynamicObject link : DataStore.get().loadAll("perm_admingrouprole")) {
            assigned.add(DataStore.get().load("perm_role", link.get("role")).getString("number") + "/" + link.getDynamicObject("admingroup").getPkValue());
        }
        assertEquals(List.of("R_A/502"), assigned);
        for (String[] scope : new String[][]{{"R_P", "0"}, {"R_A", "1"}, {"R_U", "2"}}) {
            DynamicObject role = DataStore.get().query("perm_role", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", scope[0])}).get(0);
            assertEquals(scope[1], role.getString("usescope"));
        }
        // Opens the linked role by primary key; its first admingrp entry must still hold 502.
        FormView role = act("open:perm_role@" + DataStore.get().loadAll("perm_admingrouprole").get(0).get("role"));
        assertEquals(502L, ((DynamicObject) role.getModel().getValue("admingrp", 0)).getLong("id"));
    }

    /**
     * Clerk (2) is in no admin group, so opening the list returns null and logs the admin-only
     * error.
     */
    @Test
    void aUserInNoAdminGroupCannotOpenTheList() {
        act("user:2");
        assertNull(FormRuntime.open("perm_role_list", null));
        assertTrue(log().contains("perm_role_list error: 只有管理员才能访问当前页面。"));
    }
}
