/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

/** The filters of a list's filter controls, by field. */
public class ControlFilters {
    private final Map<String, List<ControlFilter>> filtersListMap = new LinkedHashMap<>();

    public void addFilter(String fieldName, List<Object> value) {
        filtersListMap.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(new ControlFilter(fieldName, value));
    }

    public Map<String, List<ControlFilter>> getFiltersListMap() {
        return filtersListMap;
    }
}
