/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;

/** A filter container: the user types a fast search over its entity's fields. */
public class FilterContainer extends Control {
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private String billFormId;
    private FilterKeyValueCollections fastValues = new FilterKeyValueCollections();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void clearFast() {
        fastValues = new FilterKeyValueCollections();
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return new FilterContainerFilterValues(fastValues);
    }

    /** The user searches for a text in these fields; an empty text clears the search. */
    public void fastSearch(String text, String... fields) {
        clearFast();
        if (text != null && !text.isEmpty()) {
            Map<String, List<Object>> entry = new HashMap<>();
            entry.put("FieldName", new ArrayList<>(Arrays.asList((Object[]) fields)));
            entry.put("Value", new ArrayList<>(List.of(text)));
            fastValues.add(entry);
        }
        SearchClickEvent e = new SearchClickEvent(this, fastValues.createFilterValuesList(), null);
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.search(e);
        }
    }
}
