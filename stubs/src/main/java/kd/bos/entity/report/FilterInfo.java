/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** A report's filter: the values of its filter fields, and the filters of its column heads. */
public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        items.removeIf(i -> i.getPropName().equals(propName));
        items.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : items) {
            if (i.getPropName().equals(propName)) {
                return i;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    /** The objects of a multi-select field; null where the value is none or a single object. */
    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    /** A number field, or the key of a single object; 0 where there is none. */
    public Long getLong(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.valueOf(v.toString());
    }

    /** The filters set on the report's column heads. */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
