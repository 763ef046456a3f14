/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/** The grid of an entry: a column control for each entry field. */
public class EntryGrid extends AbstractGrid {
    private final List<Control> items = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    public List<Control> getItems() {
        return items;
    }

    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.computeIfAbsent(key, k -> new HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String key, String property) {
        Map<String, Object> props = columnProperties.get(key);
        return props == null ? null : props.get(property);
    }

    /** The rows of the entry this grid shows. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    /** The rows the user selected. */
    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }
}
