/*
 * Tests that the F7 pickers of the assignment entities and of business roles filter their rows.
 * The setup seeds users, a group, orgs, enabled and disabled business roles, and roles from two
 * apps. It also seeds assignments linking them, turns on "just show admin charged", and gives
 * admin user 1 a scope of user 101 and org 301. The list helper opens each list through
 * ShowFormHelper with optional custom parameters and returns the row ids, so each assertion names
 * exactly which assignments pass.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.formplugin.FormTestBase;

/** The F7 lists of the assignment entities and business roles show only what their controllers allow. */
class BaseDataCustomFilterTest extends FormTestBase {
    @BeforeEach
    void assignments() {
        data("{\"bos_user\": [{\"id\": 101, \"number\": \"u101\"}, {\"id\": 102, \"number\": \"u102\"}],"
                + " \"bos_usrgrp\": [{\"id\": 201, \"number\": \"g1\"}],"
                + " \"bos_org\": [{\"id\": 301, \"number\": \"o1\"}, {\"id\": 302, \"number\": \"o2\"}],"
                + " \"perm_busirole\": [{\"id\": 401, \"number\": \"B1\", \"enable\": true}, {\"id\": 402, \"number\": \"B2\", \"enable\": false}],"
                + " \"perm_role\": [{\"id\": 501, \"number\": \"R1\", \"enable\": \"1\", \"dimtype\": \"bos_org\", \"bizapp\": \"fi\"},"
                + "   {\"id\": 502, \"number\": \"R2\", \"enable\": \"1\", \"dimtype\": \"bos_org\", \"bizapp\": \"hr\"},"
                + "   {\"id\": 503, \"number\": \"R3\", \"enable\": \"1\", \"dimtype\": \"bos_org\", \"bizapp\": \"fi\", \"group\": \"3G8DIP1FPT8X\"}],"
                + " \"perm_userbizrole\": [{\"id\": 1, \"user\": 101, \"bizrole\": 401}, {\"id\": 2, \"user\": 102, \"bizrole\": 401},"
                + "   {\"id\": 3, \"user\": 101, \"bizrole\": 402}],"
                + " \"perm_usrgrpbusirole\": [{\"id\": 11, \"usergroup\": 201, \"bizrole\": 401}, {\"id\": 12, \"usergroup\": 201, \"bizrole\": 402}],"
                + " \"perm_usrgrprole\": [{\"id\": 21, \"usrgrpid\": 201, \"role\": 501, \"dimtype\": \"bos_org\", \"dimid\": 301},"
                + "   {\"id\": 22, \"usrgrpid\": 201, \"role\": 501, \"dimtype\": \"bos_org\", \"dimid\": 302},"
                + "   {\"id\": 23, \"usrgrpid\": 201, \"role\": 502, \"dimtype\": \"bos_org\", \"dimid\": 301},"
                + "   {\"id\": 24, \"usrgrpid\": 201, \"role\": 503, \"dimtype\": \"bos_org\", \"dimid\": 301}],"
                + " \"bos_perm_param\": [{\"enablejustshowadmincharged\": true}],"
                + " \"bos_perm_adminscope\": [{\"user\": 1, \"users\": [101], \"dims\": [{\"dimtype\": \"bos_org\", \"dimid\": 301}]}]}");
    }

    /**
     * Opens the entity as a lookup list, which is how an F7 picker shows it.
     */
    private static List<Object> f7(String entity, String... params) {
        return list(true, entity, params);
    }

    private static List<Object> list(boolean lookUp, String entity, String... params) {
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, true);
        p.setLookUp(lookUp);
        // Parameters come as name and value pairs. An odd count would read past the end of the
        // array at the last name.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        ListView list = (ListView) FormRuntime.show(p, null);
        return list.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void eachControlledListShowsOnlyTheRowsItAllows() {
        // Record 2 is for user 102, outside the admin scope, and record 3 is for disabled role
        // 402, so only record 1 remains.
        assertEquals(List.of(1L), f7("perm_userbizrole"));
        // The special-user flag lets record 3, with the disabled role, back in.
        assertEquals(List.of(1L, 3L), f7("perm_userbizrole", "FormShowParam_ShowForSpecialUser", "true"));
        // Record 12 links the group to disabled role 402 and is left out.
        assertEquals(List.of(11L), f7("perm_usrgrpbusirole"));
        // Record 22 uses org 302, outside the scope, and 23 uses an hr role. Record 24's role
        // carries a group value. Restricting to app fi therefore leaves only 21.
        assertEquals(List.of(21L), f7("perm_usrgrprole", "FormShowParam_dimension", "bos_org", "FormShowParam_appNum", "fi"));
        // Without the app parameter, record 23 (role 502 of hr) is listed, while 24 stays out.
        assertEquals(List.of(21L, 23L), f7("perm_usrgrprole", "FormShowParam_dimension", "bos_org"));
        // Opened as an ordinary list, business roles show only the enabled 401, whereas the F7
        // below shows 402 too.
        assertEquals(List.of(401L), ((ListView) act("open:list:perm_busirole")).getRows().stream().map(r -> r.get("id"))
                .collect(Collectors.toList()));
        assertEquals(List.of(401L, 402L), f7("perm_busirole"));
        assertEquals(2, ((ListView) act("open:ctry_bizrole_list")).getRows().size());
    }
}
