/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

/** The user searched a list's filter container. */
public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        super(source);
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    private List<QFilter> commonFilters = new ArrayList<>();
    private List<QFilter> fastQFilters = new ArrayList<>();
    private ListFilterParameter filterParameter = new ListFilterParameter();

    /** A search with the filters of the common fields, of the fast search and of the other conditions. */
    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent, List<QFilter> commonFilters,
            List<QFilter> fastQFilters, List<QFilter> otherFilters) {
        this(source, searchClickEvent);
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
