/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** What a report is queried with: its filter and the order of its column heads. */
public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private String sortInfo;
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }
}
