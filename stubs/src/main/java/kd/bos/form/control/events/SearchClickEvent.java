/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/** The user searched a filter container: the values of its fields. */
public class SearchClickEvent extends EventObject {
    private final Map<String, Object> filterValues = new HashMap<>();

    public SearchClickEvent(Object source) {
        super(source);
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
