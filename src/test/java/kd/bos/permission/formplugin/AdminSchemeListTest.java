package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;

/** The administrator scheme list: licence and administrator checks before it opens. */
class AdminSchemeListTest extends FormTestBase {
    private static final String REFUSED = "error: 未获得“SOP”的许可，请联系管理员。";

    @BeforeEach
    void schemesAndAdministrator() {
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\"}, {\"id\": 2, \"number\": \"clerk\"}],"
                + " \"perm_adminscheme\": [{\"id\": 31, \"number\": \"AS-01\", \"enable\": true}],"
                + " \"perm_useradmintags\": [{\"id\": 41, \"user\": 1, \"admintag\": \"10\"}]}");
    }

    @AfterEach
    void licenceSettings() {
        System.clearProperty("security.license.modeType");
        System.clearProperty("security.productVersion");
    }

    private static String open(String modeType, String version) {
        System.setProperty("security.license.modeType", modeType);
        System.setProperty("security.productVersion", version);
        FormRuntime.reset();
        act("open:perm_adminscheme_list");
        return FormRuntime.getLog().get(0);
    }

    @Test
    void licensedModesAreRefusedOthersOpenForTheAdministratorOnly() {
        assertEquals("perm_adminscheme_list " + REFUSED, open("2", "4.0"));
        assertEquals("perm_adminscheme_list " + REFUSED, open("4", "4.0"));
        assertEquals("perm_adminscheme_list " + REFUSED, open("3", "5.0"));

        assertEquals("opened perm_adminscheme_list", open("3", "4.9"));
        assertEquals(1, ((ListView) FormRuntime.active()).getRows().size());
        assertEquals("opened perm_adminscheme_list", open("1", "5.0"));

        act("user:2");
        assertEquals("perm_adminscheme_list error: 当前用户非cosmic管理员，不允许使用此功能", open("1", "5.0"));
        assertNull(FormRuntime.active());
        assertEquals("perm_adminscheme_list " + REFUSED, open("2", "5.0"));
    }
}
