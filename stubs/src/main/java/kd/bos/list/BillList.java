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
        return listView().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView().getCurrentRow();
    }

    public void clearSelection() {
        listView().clearSelection();
    }

    public void refresh() {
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
}
