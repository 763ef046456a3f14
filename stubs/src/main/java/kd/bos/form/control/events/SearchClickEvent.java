/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

/** The user searches in a filter container: the fast filter's and the filter grid's values. */
public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<Map<String, List<Object>>> fastFilterValues;
    private final transient List<Map<String, List<Object>>> filterValues;

    public SearchClickEvent(Object source, List<Map<String, List<Object>>> fastFilterValues,
                            List<Map<String, List<Object>>> filterValues) {
        super(source);
        this.fastFilterValues = fastFilterValues == null ? new ArrayList<>() : fastFilterValues;
        this.filterValues = filterValues == null ? new ArrayList<>() : filterValues;
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }

    /** The values searched for a field in the filter grid, or null. */
    public Object getFilterValue(String fieldName) {
        for (Map<String, List<Object>> row : filterValues) {
            List<Object> fields = row.get("FieldName");
            if (fields != null && fields.contains(fieldName)) {
                return row.get("Value");
            }
        }
        return null;
    }

    public SearchClickEvent(Object source) {
        this(source, null, null);
    }
    /** The filter grid's values, by field. */
    public SearchClickEvent(Object source, Map<String, List<Object>> filterValues) {
        this(source, null, rows(filterValues));
    }

    private static List<Map<String, List<Object>>> rows(Map<String, List<Object>> filterValues) {
        List<Map<String, List<Object>>> rows = new ArrayList<>();
        filterValues.forEach((field, values) -> {
            Map<String, List<Object>> row = new HashMap<>();
            row.put("FieldName", new ArrayList<>(List.of(field)));
            row.put("Value", new ArrayList<>(values));
            rows.add(row);
        });
        return rows;
    }
}
