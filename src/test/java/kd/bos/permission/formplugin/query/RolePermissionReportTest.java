/*
 * Tests the general-role permission report and the business-role permission report against the
 * roleperm and bizrole fixtures. The rows helper flattens each report row into slash-joined text
 * for the requested fields, so that whole rows can be compared as strings. The tests cover
 * function items, data rules and field permissions for a role; narrowing by item; field captions;
 * the item chooser; refusing a query with no criteria; and business-role rows taken from common
 * roles, the role's own items and bans.
 */
package kd.bos.permission.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.formplugin.FormTestBase;
import kd.bos.report.ReportList;

/**
 * Roles R1 (receivable view) and R2 (voucher view with a data rule, voucher new, amount field hidden);
 * business role 7001 with R2, its own receivable new and a ban of voucher new, in cost center 301
 * (examples/report).
 */
class RolePermissionReportTest extends FormTestBase {
    @BeforeEach
    void perms() throws Exception {
        // Each fixture pair loads its JSON rows first and then runs its SQL script. roleperm is
        // loaded before bizrole.
        for (String f : new String[]{"roleperm", "bizrole"}) {
            data(Files.readString(Path.of("examples/report/" + f + ".json")));
            sql(Files.readString(Path.of("examples/report/" + f + ".sql")));
        }
    }

    /**
     * A field that holds a DynamicObject contributes its primary key. Any other value goes through
     * String.valueOf, so null becomes the text "null" and an empty string leaves nothing between
     * two slashes, as in the row that ends "PI_VIEW/DR_OWN/".
     */
    private static List<String> rows(FormView view, String... fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.<ReportList>getControl("reportlistap").getRows()) {
            List<String> values = new ArrayList<>();
            for (String f : fields) {
                Object v = row.get(f);
                values.add(v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v));
            }
            rows.add(String.join("/", values));
        }
        return rows;
    }

    @Test
    void rolesRowsAreTheirStoredFunctionsDataRulesAndFieldPermissions() {
        FormView view = act("open:role_perm_report", "set:selectrole=R2", "query");
        // R2 gives three rows: view with data rule DR_OWN, new with no rule, and a row with no
        // function item that holds the field permission on amount.
        assertEquals(List.of("R_GL/Ledger clerk/Finance/Ledger/gl_voucher/PI_VIEW/DR_OWN/",
                        "R_GL/Ledger clerk/Finance/Ledger/gl_voucher/PI_NEW/null/",
                        "R_GL/Ledger clerk/Finance/Ledger/gl_voucher/null//amount"),
                rows(view, "number", "name", "cloud", "app", "entity", "funcpermitem", "datarulenum", "ctrlfield"));
        // The control mode of the third row, the amount field row, is checked.
        assertEquals("禁止查看", rows(view, "ctrlmode").get(2));
    }

    @Test
    void aFilterByAnItemOtherThanNewOrEditShowsTheRolesRowsOfThatItem() {
        // Filtering on PI_VIEW keeps the PI_VIEW row and the field-permission row, and it drops
        // the PI_NEW row.
        FormView view = act("open:role_perm_report", "set:selectrole=R2", "set:selectperm=PI_VIEW", "query");
        assertEquals(List.of("gl_voucher/PI_VIEW/DR_OWN/", "gl_voucher/null//amount"),
                rows(view, "entity", "funcpermitem", "datarulenum", "ctrlfield"));
    }

    @Test
    void aFieldOfAKnownEntityShowsByItsCaption() {
        // Adds a field permission for R1 on bos_user.name. The bos_entityobject row makes bos_user
        // a known entity, so the field is expected to show as "name(name)". The second argument
        // prints the actual rows if the check fails.
        sql("INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid) VALUES ('RFP2', 'R1', 'FP2');"
                + "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES ('FPD2', 'FP2', 'APP_AR', 'bos_user', 'name', '2');");
        data("{\"bos_entityobject\": [{\"id\": \"bos_user\", \"number\": \"bos_user\", \"name\": \"User\"}]}");
        FormView view = act("open:role_perm_report", "set:selectrole=R1", "query");
        assertTrue(rows(view, "entity", "ctrlfield", "ctrlmode").contains("bos_user/name(name)/禁止编辑"), rows(view, "entity", "ctrlfield").toString());
    }

    @Test
    void thePermissionItemChooserOffersTheChosenEntitysItemsOnly() {
        // Choosing ar_bill as the entity limits the item chooser to PI_VIEW alone.
        ListView items = (ListView) act("open:role_perm_report", "set:selectentitytype=ar_bill", "click:selectperm");
        assertEquals(List.of("PI_VIEW"), items.getRows().stream().map(r -> r.getString("id")).collect(Collectors.toList()));
    }

    @Test
    void aQueryWithNeitherRoleNorEntityIsRefused() {
        // With neither a role nor an entity, the query is refused and the report list stays empty.
        FormView view = act("open:role_perm_report", "query");
        assertTrue(view.getMessages().contains("error: “通用角色”、“业务对象”不能同时为空，请至少输入一项。"));
        assertEquals(0, view.<ReportList>getControl("reportlistap").getRows().size());
    }

    @Test
    void businessRoleRowsAreItsCommonRolesItsOwnAndItsBannedPermissionsInTheDimensionChosen() {
        // For business role 7001 in cost center 301, five rows are expected. Three are checked by
        // content: its own PI_NEW supplement, a PI_VIEW inherited from the common role, and the
        // banned PI_NEW.
        FormView view = act("open:bizrole_perm_report", "set:selectdimtype=bos_costcenter", "set:dims=301", "set:selectbizrole=7001", "query");
        List<String> rows = rows(view, "number", "dimtypenum", "entity", "funcpermitem", "permstatus", "permtype");
        assertEquals(5, rows.size(), rows.toString());
        assertTrue(rows.contains("BR_SALES/CC01/ar_bill/PI_NEW/有权/补充权限"), rows.toString());
        assertTrue(rows.contains("BR_SALES/CC01/gl_voucher/PI_VIEW/有权/通用角色——“Ledger clerk”"), rows.toString());
        assertTrue(rows.contains("BR_SALES/CC01/gl_voucher/PI_NEW/禁用/禁用权限"), rows.toString());
    }
}
