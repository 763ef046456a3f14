/*
 * Checks that every import template offers a control-type drop-down with the enabled control
 * types, minus the one bound to bos_objecttype, and only DIM_ORG when no control types are stored;
 * each template is read from the last log line its import action prints.
 */
package kd.bos.permission.formplugin.plugin.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.permission.formplugin.FormTestBase;

class ImportTemplateTest extends FormTestBase {
    /**
     * Maps each importable entity to the template key that carries the drop-down; perm_busirole
     * and perm_role have their own keys, and the other four share import_dimtype.
     */
    private static final Map<String, String> DROP_DOWN_OF = Map.of(
            "perm_userrole_multype", "import_dimtype", "perm_usrgrprole", "import_dimtype",
            "perm_userpermdetail", "import_dimtype", "perm_direct_disperm", "import_dimtype",
            "perm_busirole", "import_permctrltype", "perm_role", "dimtypeid");

    @Test
    void eachTemplateListsTheEnabledControlTypesButTheObjectType() {
        // Four control types: two enabled ordinary ones, an enabled one bound to bos_objecttype,
        // and a disabled one, so only DIM_ORG and DIM_PROJ may reach any template.
        data("{\"perm_ctrltype\": [{\"number\": \"DIM_ORG\", \"bizobjectid\": \"bos_org\", \"enable\": true},"
                + " {\"number\": \"DIM_PROJ\", \"bizobjectid\": \"bd_project\", \"enable\": true},"
                + " {\"number\": \"DIM_OBJ\", \"bizobjectid\": \"bos_objecttype\", \"enable\": true},"
                + " {\"number\": \"DIM_OLD\", \"bizobjectid\": \"bd_old\", \"enable\": false}]}");
        DROP_DOWN_OF.forEach((entity, key) -> {
            act("import:" + entity);
            // Only the last log line is read, so each pass checks the template printed by its own
            // import action and not an earlier entity's.
            assertEquals("template " + entity + " " + key + ": [DIM_ORG, DIM_PROJ]", log().get(log().size() - 1));
        });
    }

    /**
     * No perm_ctrltype data is loaded here, so DIM_ORG is the whole list.
     */
    @Test
    void withNoControlTypeStoredTheTemplateOffersTheOrgDimension() {
        act("import:perm_userrole_multype");
        assertEquals("template perm_userrole_multype import_dimtype: [DIM_ORG]", log().get(log().size() - 1));
    }
}
