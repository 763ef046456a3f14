/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** The user searches in a filter container: the values given for each field. */
public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, List<Object>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Object>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}
