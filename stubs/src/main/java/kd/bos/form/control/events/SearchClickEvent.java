/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The user searches in a filter container: the values given for each field. */
public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> filterValues = new HashMap<>();

    public SearchClickEvent(Object source) {
        super(source);
    }

    public SearchClickEvent(Object source, Map<String, List<Object>> filterValues) {
        super(source);
        this.filterValues.putAll(filterValues);
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
