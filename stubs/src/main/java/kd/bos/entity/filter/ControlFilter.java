/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter a filter control gives: a field's values. */
public class ControlFilter {
    private final String fieldName;
    private final List<Object> value;

    public ControlFilter(String fieldName, List<Object> value) {
        this.fieldName = fieldName;
        this.value = value == null ? new ArrayList<>() : value;
    }

    public List<Object> getValue() {
        return value;
    }
}
