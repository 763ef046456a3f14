/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.events.SearchClickEvent;
import java.util.ArrayList;
import java.util.List;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        this(searchClickEvent, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
    private final transient List<QFilter> commonFilters;
    private final transient List<QFilter> fastQFilters;
    private final transient ListFilterParameter filterParameter;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, List<QFilter> commonFilters,
                                          List<QFilter> fastQFilters, List<QFilter> otherFilters) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
        this.commonFilters = commonFilters;
        this.fastQFilters = fastQFilters;
        this.filterParameter = new ListFilterParameter(otherFilters, null);
    }

    /** The common filter on the field, or null. */
    public QFilter getQFilter(String fieldName) {
        for (QFilter f : commonFilters) {
            if (f.getProperty().equals(fieldName)) {
                return f;
            }
        }
        return null;
    }

    public List<QFilter> getFastQFilters() {
        return new ArrayList<>(fastQFilters);
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }
}
