/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events.filter;

import java.util.ArrayList;
import java.util.List;

/** A row of a filter scheme: a field and its values. */
public class FilterSchemeRow {
    private String fieldName;
    private List<String> values = new ArrayList<>();

    public FilterSchemeRow() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<String> getValues() {
        return values;
    }
}
