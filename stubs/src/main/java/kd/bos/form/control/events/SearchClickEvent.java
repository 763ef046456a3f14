/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/** A search in a filter container, with the values given for each field. */
public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> filterValues = new HashMap<>();

    public SearchClickEvent(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues.putAll(filterValues);
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}
