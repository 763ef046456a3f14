/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The values of a fast filter: for each entry, its fields ("FieldName") and values ("Value"). */
public class FilterKeyValueCollections {
    private final List<Map<String, List<Object>>> values = new ArrayList<>();

    public void add(Map<String, List<Object>> entry) {
        values.add(entry);
    }

    public List<Map<String, List<Object>>> createFilterValuesList() {
        return new ArrayList<>(values);
    }
}
