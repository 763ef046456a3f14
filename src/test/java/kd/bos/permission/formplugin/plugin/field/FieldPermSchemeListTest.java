/*
 * Checks that the field-permission scheme list hides schemes whose issystem is "1", while the
 * lookup form of the same list shows all of them in stored order.
 */
package kd.bos.permission.formplugin.plugin.field;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.formplugin.FormTestBase;

class FieldPermSchemeListTest extends FormTestBase {
    /**
     * One system scheme (issystem "1") and one ordinary scheme, loaded separately by each test.
     */
    private static final String SCHEMES = "{\"perm_fieldscheme\": [{\"id\": 1, \"number\": \"FS-SYS\", \"issystem\": \"1\"},"
            + " {\"id\": 2, \"number\": \"FS-01\", \"issystem\": \"0\"}]}";

    @Test
    void listHidesPresetSchemes() {
        data(SCHEMES);
        ListView list = (ListView) act("open:perm_fieldscheme_list");
        assertEquals(List.of("FS-01"), numbers(list));
    }

    /**
     * The lookup flag keeps FS-SYS, which the plain list drops.
     */
    @Test
    void lookupListShowsEveryScheme() {
        data(SCHEMES);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("perm_fieldscheme_list");
        lsp.setLookUp(true);
        ListView list = (ListView) FormRuntime.show(lsp, null);
        assertEquals(List.of("FS-SYS", "FS-01"), numbers(list));
    }

    /**
     * Maps the list's rows to their number field, in display order.
     */
    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }
}
