/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/** The grid of a list: its rows, the selected ones and the current one. */
public class BillList extends Control {
    private ListView listView() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (embedded != null) {
            return embedded.getSelectedRows();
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

    private final java.util.List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new java.util.ArrayList<>();

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicked rows: the row-click listeners hear it. */
    public void fireListRowClick(kd.bos.list.events.ListRowClickEvent e) {
        for (kd.bos.list.events.ListRowClickListener l : new java.util.ArrayList<>(rowClickListeners)) {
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
}
