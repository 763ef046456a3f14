/*
 * Opens three country list forms and checks the custom parameters each puts on its show parameter.
 * Each check asserts one key and the total count, so an added or dropped parameter fails the test.
 */
package kd.bos.permission.formplugin.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.permission.formplugin.FormTestBase;

class DemoListPluginTest extends FormTestBase {
    @Test
    void countryListsFillTheirShowParametersBeforeOpening() {
        // The role list carries 15 parameters, the app numbers among them as one comma-separated
        // string.
        Map<String, Object> role = act("open:ctry_role_list").getFormShowParameter().getCustomParams();
        assertEquals("ctry_roleorguser", role.get("formShowParm_RoleAssignFormName_left"));
        assertEquals("base,sys", role.get("FormShowParam_appNum"));
        assertEquals(15, role.size());

        Map<String, Object> user = act("open:ctry_user_list").getFormShowParameter().getCustomParams();
        assertEquals("ctry_user_assignperm", user.get("formShowParam_formName_assignPerm"));
        assertEquals(8, user.size());

        Map<String, Object> bizRole = act("open:ctry_bizrole_list").getFormShowParameter().getCustomParams();
        assertEquals("ctry_bizrole_edit", bizRole.get("formShowParm_BizRoleEditFormNum"));
        assertEquals("1000001,1000002", bizRole.get("FormShowParam_dimensionObjIds"));
        assertEquals(5, bizRole.size());
    }
}
