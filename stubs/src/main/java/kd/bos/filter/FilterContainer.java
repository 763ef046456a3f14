/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * The filter panel of a list. A condition the user sets searches the list: the list plug-ins hear
 * the search click (a business error stops it and is shown), then the list is read again with all
 * conditions. The common filters are those on the fields of the list's common filter columns; a
 * condition on "1" is the fast search. An empty value drops the field's condition.
 */
public class FilterContainer extends FilterGrid {
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final Map<String, String> compareTypes = new LinkedHashMap<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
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
        for (String column : view.getMetadata().getFilters()) {
            commonHeads.add(column.split("\\.")[0]);
        }
        List<QFilter> common = new ArrayList<>();
        List<QFilter> fast = new ArrayList<>();
        List<QFilter> other = new ArrayList<>();
        SearchClickEvent click = new SearchClickEvent(this);
        view.getControlFilters().getFiltersListMap().clear();
        for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
            String cp = compareTypes.get(e.getKey());
            List<Object> values = e.getValue();
            QFilter filter = new QFilter(e.getKey(), cp, cp.contains("in") ? values : values.get(0));
            click.getFilterValues().put(e.getKey(), values);
            if ("1".equals(e.getKey())) {
                fast.add(filter);
                continue;
            }
            ControlFilter controlFilter = new ControlFilter();
            controlFilter.getValue().addAll(values);
            view.getControlFilters().getFiltersListMap().computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(controlFilter);
            (commonHeads.contains(e.getKey().split("\\.")[0]) ? common : other).add(filter);
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, click, common, fast, other);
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
}
