/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events.filter;

import java.util.List;

/** A condition of a saved filter scheme. */
public class FilterSchemeRow {
    private final String fieldName;
    private final List<String> values;

    public FilterSchemeRow(String fieldName, List<String> values) {
        this.fieldName = fieldName;
        this.values = values;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<String> getValues() {
        return values;
    }
}
