/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The filters of a list's controls, by field. */
public class ControlFilters {
    private final Map<String, List<ControlFilter>> filtersListMap = new HashMap<>();

    public Map<String, List<ControlFilter>> getFiltersListMap() {
        return filtersListMap;
    }
}
