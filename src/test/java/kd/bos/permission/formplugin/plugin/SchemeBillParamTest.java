/*
 * Checks that the encryption scheme parameter form bounds and resets the interval limit whenever
 * the unit changes, and that save stores the parameters the form reloads.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.param.ParameterWriter;
import kd.bos.permission.formplugin.FormTestBase;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SchemeBillParamTest extends FormTestBase {
    @Test
    void unitChangeSetsTheLimitRangeAndResetsItThenSaveStoresTheParameters() {
        ParameterWriter.saveBillParameter("perm_encryptionscheme", Map.of("cycle_interval_limit_unit", "0"));
        // Switching the unit from "0" to "1" sets the limit's maximum to 12 and resets the entered
        // 4 to 1.
        FormView view = act("open:perm_encryptionscheme_param", "set:cycle_interval_limit=4", "set:cycle_interval_limit_unit=1");
        assertEquals(12, ((Map<?, ?>) view.getControlMetadata("cycle_interval_limit").get("item")).get("max"));
        assertEquals(1, view.getModel().getValue("cycle_interval_limit"));

        // Unit "2" gives a maximum of 3; switching back to unit "0" gives 5.
        act("set:cycle_interval_limit=3", "set:cycle_interval_limit_unit=2");
        assertEquals(3, ((Map<?, ?>) view.getControlMetadata("cycle_interval_limit").get("item")).get("max"));
        // Save persists limit 2 and unit "0" as bill parameters read back through
        // SystemParamServiceHelper.
        act("set:cycle_interval_limit_unit=0", "set:cycle_interval_limit=2", "set:max_rotate_count=5", "op:save");
        assertEquals(5, ((Map<?, ?>) view.getControlMetadata("cycle_interval_limit").get("item")).get("max"));
        assertEquals(2, SystemParamServiceHelper.getBillParameter("perm_encryptionscheme", "cycle_interval_limit"));
        assertEquals("0", SystemParamServiceHelper.getBillParameter("perm_encryptionscheme", "cycle_interval_limit_unit"));

        // A fresh open loads max_rotate_count 5 from the stored parameters.
        FormView again = act("close", "open:perm_encryptionscheme_param");
        assertEquals(5, again.getModel().getValue("max_rotate_count"));
    }
}
