/*
 * Keeps the "cycle_interval_limit" field in step with the unit picked in
 * "cycle_interval_limit_unit". On every unit change, the field's allowed maximum is replaced
 * through control metadata, with the minimum fixed at 0. The value is then reset to 1, so an old
 * number cannot exceed the new range.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SchemeBillParamPlugin extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The unit value maps to a maximum: "1" gives 12, "2" gives 3, and anything else,
        // including null, gives 5.
        if (StringUtils.equals(key, "cycle_interval_limit_unit")) {
            String newValue = String.valueOf(e.getChangeSet()[0].getNewValue());
            switch (newValue){
                case "1":
                    updateCycleNumRangeByRepeatMode(12);
                    break;
                case "2":
                    updateCycleNumRangeByRepeatMode(3);
                    break;
                default:
                    updateCycleNumRangeByRepeatMode(5);
                    break;
            }
            resetIntervalLimit();
        }
    }

    private void updateCycleNumRangeByRepeatMode(int max) {
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("max", max);
        itemStyle.put("min", 0);
        Map<String, Object> cycleNumStyle = new HashMap<>();
        cycleNumStyle.put("item", itemStyle);
        getView().updateControlMetadata("cycle_interval_limit", cycleNumStyle);
    }

    private void resetIntervalLimit() {
        // setValue runs inside beginInit/endInit, and updateView then refreshes the control
        // explicitly so the reset value is displayed.
        getModel().beginInit();
        getModel().setValue("cycle_interval_limit", 1);
        getModel().endInit();
        getView().updateView("cycle_interval_limit");
    }
}
