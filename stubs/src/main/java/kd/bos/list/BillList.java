/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * The grid of a list: its rows, the selected ones and the current one. On a form that is no list it
 * keeps its own rows: through an embedded list where a plug-in adds list listeners, else those of
 * the entity its metadata names ("BillList:entity") under its filter parameter.
 */
public class BillList extends Control {
    private ListView listView() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (embedded != null) {
            return embedded.getSelectedRows();
        }
        if (!(getView() instanceof ListView)) {
            ListSelectedRowCollection copy = new ListSelectedRowCollection();
            copy.addAll(selection);
            return copy;
        }
        return listView().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (embedded != null) {
            return embedded.getCurrentRow();
        }
        return listView().getCurrentRow();
    }

    public void clearSelection() {
        if (embedded != null) {
            embedded.clearSelection();
            return;
        }
        listView().clearSelection();
    }

    public void refresh() {
        if (embedded != null) {
            embedded.refresh();
            return;
        }
        if (!(getView() instanceof ListView)) {
            String entity = ((FormView) getView()).getMetadata().getControls().get(getKey()).split(":")[1];
            rows = DataStore.get().query(entity, filterParameter == null ? null
                    : filterParameter.getQFilters().toArray(new QFilter[0]));
            selection.clear();
            if (selectAll) {
                for (DynamicObject row : rows) {
                    selection.add(new ListSelectedRow(row.getPkValue()));
                }
            }
            return;
        }
        listView().refresh();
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

    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicked rows: the row-click listeners hear it. */
    public void fireListRowClick(ListRowClickEvent e) {
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(e);
        }
    }

    private kd.bos.mvc.list.EmbeddedList embedded;

    /** The control on a form that is no list: it keeps its own rows (made when a plug-in first adds a list listener). */
    public kd.bos.mvc.list.EmbeddedList getEmbeddedList() {
        return embedded;
    }

    private kd.bos.mvc.list.EmbeddedList embedded() {
        if (embedded == null) {
            embedded = new kd.bos.mvc.list.EmbeddedList(this);
        }
        return embedded;
    }

    public void addCreateListColumnsListener(java.util.function.Consumer<kd.bos.form.events.BeforeCreateListColumnsArgs> listener) {
        embedded().getColumnsListeners().add(listener);
    }

    public void addCreateListDataProviderListener(java.util.function.Consumer<kd.bos.form.events.BeforeCreateListDataProviderArgs> listener) {
        embedded().getProviderListeners().add(listener);
    }

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        embedded().getFilterListeners().add(listener);
    }

    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private FilterParameter filterParameter;
    private List<DynamicObject> rows = new ArrayList<>();
    private boolean selectAll;

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** Every row is selected, those of the next refresh too. */
    public void selectAllRows() {
        selectAll = true;
        for (DynamicObject row : rows) {
            selection.add(new ListSelectedRow(row.getPkValue()));
        }
    }

    /** The rows of a grid placed on a form. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The user ticks or unticks the row of this key on a grid placed on a form. */
    public void clickRow(Object pk) {
        boolean removed = selection.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(pk)));
        if (!removed) {
            selection.add(new ListSelectedRow(pk));
        }
        fireListRowClick(new ListRowClickEvent(this, getSelectedRows()));
    }
}
