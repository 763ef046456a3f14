/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.SetFilterListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * The grid of a list: its rows, the selected ones and the current one. On a list form it is the
 * form's own list; on another form it lists its entity by itself: the filter it is given and its
 * listeners' filters, rows from its listeners' data provider.
 */
public class BillList extends AbstractGrid {
    private String entityId;
    private FilterParameter filterParameter;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();

    private ListView listView() {
        return getView() instanceof ListView ? (ListView) getView() : null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (listView() != null) {
            return listView().getSelectedRows();
        }
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (listView() != null) {
            return listView().getCurrentRow();
        }
        return selection.isEmpty() ? null : selection.get(selection.size() - 1);
    }

    public void clearSelection() {
        if (listView() != null) {
            listView().clearSelection();
        } else {
            selection.clear();
        }
    }

    public void refresh() {
        if (listView() != null) {
            listView().refresh();
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        if (filterParameter != null) {
            filters.addAll(filterParameter.getQFilters());
            orderBy = filterParameter.getOrderBy();
        }
        SetFilterEvent setFilter = new SetFilterEvent(this);
        setFilter.getQFilters().addAll(filters);
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(setFilter);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            if (!(p instanceof EntryProp)) {
                columns.add(p.getName());
            }
        }
        provider.setQuery(entityId, String.join(",", columns), setFilter.getQFilters(),
                setFilter.getOrderBy() != null ? setFilter.getOrderBy() : orderBy);
        rows = provider.getData(0, -1);
    }

    /** The entity a list on another form shows. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    /** The rows shown: the list form's, or this list's own. */
    public DynamicObjectCollection getRows() {
        return listView() != null ? listView().getRows() : rows;
    }

    /** The user selects the rows of these keys. */
    public void select(Object... pks) {
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (String.valueOf(row.get("id")).equals(String.valueOf(pk))) {
                    selection.add(new ListSelectedRow(row.get("id"), null, null, i));
                    break;
                }
            }
        }
    }

    /** The keys of every row shown. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        DynamicObjectCollection shown = getRows();
        for (int i = 0; i < shown.size(); i++) {
            all.add(new ListSelectedRow(shown.get(i).get("id"), null, null, i));
        }
        return all;
    }

    private String billFormId;

    /** The entity whose rows the list shows. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The key of the row the user is on. */
    public Object getFocusRowPkId() {
        return listView().getCurrentRow() == null ? null : listView().getCurrentRow().getPrimaryKeyValue();
    }
}
