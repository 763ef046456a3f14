/*
 * Stand-in for the form platform's list control runtime, which cannot be had here: a list control
 * placed on a form that is no list. Its columns, filter and data provider come from the filter
 * the control is given and the listeners the plug-ins add to it; it keeps its own rows and selection.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.EntryProp;

public class EmbeddedList {
    private final BillList control;
    private final List<Consumer<BeforeCreateListColumnsArgs>> columnsListeners = new ArrayList<>();
    private final List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ListSelectedRow currentRow;

    public EmbeddedList(BillList control) {
        this.control = control;
    }

    public List<Consumer<BeforeCreateListColumnsArgs>> getColumnsListeners() {
        return columnsListeners;
    }

    public List<kd.bos.list.events.CreateListDataProviderListener> getProviderListeners() {
        return providerListeners;
    }

    public List<SetFilterListener> getFilterListeners() {
        return filterListeners;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    /** The form opened: the columns are asked for, then the rows read. */
    public void bind() {
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(control, new ArrayList<>());
        columnsListeners.forEach(l -> l.accept(columnArgs));
        columns.addAll(columnArgs.<IListColumn>getListColumns());
        refresh();
    }

    /**
     * The rows are read again: the control's filter and its listeners' filters, rows from its
     * listeners' data provider, with the entity's header fields (the key alone where it names none).
     */
    public void refresh() {
        String entity = control.getBillFormId();
        SetFilterEvent filter = new SetFilterEvent(control);
        FilterParameter given = control.getFilterParameter();
        if (given != null) {
            filter.getQFilters().addAll(given.getQFilters());
        }
        filterListeners.forEach(l -> l.setFilter(filter));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(control);
        providerListeners.forEach(l -> l.beforeCreateListDataProvider(providerArgs));
        if (entity == null && providerArgs.getListDataProvider() == null) {
            return; // nothing to list yet
        }
        provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        List<String> fields = new ArrayList<>(List.of("id"));
        if (entity != null && EntityMetadataCache.getDataEntityType(entity) != null) {
            fields.clear();
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                if (!(p instanceof EntryProp)) {
                    fields.add(p.getName());
                }
            }
        }
        provider.setQuery(entity, String.join(",", fields), filter.getQFilters(),
                filter.getOrderBy() != null || given == null ? filter.getOrderBy() : given.getOrderBy());
        rows = provider.getData(0, Integer.MAX_VALUE);
        selection.clear();
        currentRow = null;
        if (control.isSelectAll()) {
            selectAll();
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    public void clearSelection() {
        selection.clear();
    }

    /** The user selects the rows at these places; the last becomes the current row. */
    public void select(int... indexes) {
        for (int i : indexes) {
            DynamicObject row = rows.get(i);
            currentRow = new ListSelectedRow(row.getPkValue(), null, null, i);
            selection.add(currentRow);
        }
    }

    /** Every row shown is selected. */
    public void selectAll() {
        for (int i = 0; i < rows.size(); i++) {
            Object pk = rows.get(i).getPkValue();
            if (selection.stream().noneMatch(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(pk)))) {
                select(i);
            }
        }
    }

    /** The row of this key is ticked, or unticked where it was. */
    public void toggle(Object pk) {
        boolean removed = selection.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(pk)));
        if (!removed) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                    select(i);
                    return;
                }
            }
            selection.add(new ListSelectedRow(pk));
        }
    }
}
