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
import java.util.LinkedHashMap;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * The filter panel of a list. The user types a fast search over its entity's fields, or sets a
 * condition that searches the list: the list plug-ins hear the search click (a business error
 * stops it and is shown), then the list is read again with all conditions. The common filters
 * are those on the fields of the list's common filter columns; a condition on "1" is the fast
 * search. An item click on a field opens that field's F7.
 */
public class FilterContainer extends FilterGrid {
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private String billFormId;
    private FilterKeyValueCollections fastValues = new FilterKeyValueCollections();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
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
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final Map<String, String> compareTypes = new LinkedHashMap<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }

    /** The user sets a condition (none, where no value is given) and searches. */
    @Override
    public void addFilterRow(String fieldName, String compareType, List<String> values) {
        super.addFilterRow(fieldName, compareType, values);
        List<Object> kept = new ArrayList<>();
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                kept.add(v);
            }
        }
        if (kept.isEmpty()) {
            filterValues.remove(fieldName);
        } else {
            filterValues.put(fieldName, kept);
            compareTypes.put(fieldName, compareType);
        }
        search();
    }

    private void search() {
        ListView view = (ListView) getView();
        List<String> commonHeads = new ArrayList<>();
        for (String column : view.getCommonFilterFields()) {
            commonHeads.add(column.split("\\.")[0]);
        }
        List<QFilter> common = new ArrayList<>();
        List<QFilter> fast = new ArrayList<>();
        List<QFilter> other = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
            String cp = compareTypes.get(e.getKey());
            List<Object> values = e.getValue();
            Object value = cp.contains("in") ? values : values.isEmpty() ? null : values.get(0);
            QFilter filter = new QFilter(e.getKey(), cp, value);
            if ("1".equals(e.getKey())) {
                fast.add(filter);
            } else if (commonHeads.contains(e.getKey().split("\\.")[0])) {
                common.add(filter);
            } else {
                other.add(filter);
            }
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(
                new SearchClickEvent(this, filterValues), common, fast, other);
        try {
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerSearchClick(args);
                }
            }
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            return;
        }
        List<QFilter> all = new ArrayList<>(common);
        all.addAll(fast);
        all.addAll(other);
        view.search(all);
    }

    /** The user opens the F7 of a field: its listeners may add conditions or cancel it. */
    @Override
    public boolean itemClick(String itemKey, String operationKey) {
        ListView view = (ListView) getView();
        MainEntityType type = EntityMetadataCache.getDataEntityType(view.getEntityId());
        IDataEntityProperty prop = type.getProperty(itemKey.split("\\.")[0]);
        String refEntityId = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, itemKey, refEntityId);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel() || refEntityId == null) {
            return !e.isCancel();
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(refEntityId, true);
        lsp.getListFilterParameter().getQFilters().addAll(e.getQfilters());
        view.showForm(lsp);
        return true;
    }
}
