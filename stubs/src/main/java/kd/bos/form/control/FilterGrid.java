/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;

/** A grid where the user writes conditions on the fields of an entity. */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        if (!columnsGiven) {
            this.filterColumns = null;
        }
    }

    /** A column for each field of the entity: its fieldName and caption. */
    public List<Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            if (type != null) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        Map<String, Object> column = new HashMap<>();
                        column.put("fieldName", p.getName());
                        column.put("caption", p.getDisplayName().getLocaleValue());
                        filterColumns.add(column);
                    }
                }
            }
        }
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        this.columnsGiven = true;
    }

    /** Shows the condition; none leaves the grid empty. */
    public void SetValue(FilterCondition condition) {
        state.condition = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** The user adds a condition to the grid. */
    public void addFilterRow(String fieldName, String compareType, List<String> values) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        row.setValue(values);
        if (state.condition == null) {
            state.condition = new FilterCondition();
        }
        state.condition.getFilterRow().add(row);
    }

    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }

    private final List<kd.bos.form.control.events.FilterGridF7CloseCallBackListener> f7CloseListeners = new ArrayList<>();

    public void addFilterGridF7CloseCallBackListeners(kd.bos.form.control.events.FilterGridF7CloseCallBackListener listener) {
        f7CloseListeners.add(listener);
    }

    /** Columns a plug-in gave stay when the entity is set; those the grid made follow its entity. */
    private boolean columnsGiven;
}
