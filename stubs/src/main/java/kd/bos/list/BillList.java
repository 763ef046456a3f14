/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListView;
import java.util.ArrayList;
import java.util.List;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/**
 * The grid of a list: its rows, the selected ones and the current one. On a list form it is the
 * form's own list; on another form it lists its entity by itself: the filter it is given and its
 * listeners' filters, rows from its listeners' data provider (an embedded list, where a plug-in
 * adds the embedded list's column, filter or provider listeners).
 */
public class BillList extends AbstractGrid {
    private String entityId;
    private String billFormId;
    private FilterParameter filterParameter;
    private kd.bos.mvc.list.EmbeddedList embedded;

    private ListView listView() {
        return getView() instanceof ListView ? (ListView) getView() : null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView() != null ? listView().getSelectedRows() : embedded().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView() != null ? listView().getCurrentRow() : embedded().getCurrentRow();
    }

    public void clearSelection() {
        if (listView() != null) {
            listView().clearSelection();
        } else {
            embedded().clearSelection();
        }
    }

    /** The rows are read again: the list form's, or this list's own with its filter and its listeners'. */
    public void refresh() {
        if (listView() != null) {
            listView().refresh();
        } else {
            embedded().refresh();
        }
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
        embedded().getFilterListeners().add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        embedded().getProviderListeners().add(listener);
    }

    public void addCreateListColumnsListener(java.util.function.Consumer<kd.bos.form.events.BeforeCreateListColumnsArgs> listener) {
        embedded().getColumnsListeners().add(listener);
    }

    /** The rows shown: the list form's, or this list's own. */
    public DynamicObjectCollection getRows() {
        return listView() != null ? listView().getRows() : embedded().getRows();
    }

    /** The user selects the rows of these keys. */
    public void select(Object... pks) {
        DynamicObjectCollection rows = getRows();
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                    embedded().select(i);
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

    /** The entity whose rows the list shows. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The entity whose rows the list shows: as set, else the entity its layout names. */
    public String getBillFormId() {
        return billFormId != null ? billFormId : entityId;
    }

    /** The key of the row the user is on. */
    public Object getFocusRowPkId() {
        ListSelectedRow current = getCurrentSelectedRowInfo();
        return current == null ? null : current.getPrimaryKeyValue();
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

    /** The list of the control on a form that is no list (made when first needed): its own rows and selection. */
    public kd.bos.mvc.list.EmbeddedList getEmbeddedList() {
        return embedded;
    }

    private kd.bos.mvc.list.EmbeddedList embedded() {
        if (embedded == null) {
            embedded = new kd.bos.mvc.list.EmbeddedList(this);
        }
        return embedded;
    }

    private boolean selectAll;

    /** Every row is selected, those of the next refresh too. */
    public void selectAllRows() {
        selectAll = true;
        embedded().selectAll();
    }

    /** Whether every row is to be selected. */
    public boolean isSelectAll() {
        return selectAll;
    }

    /** The user ticks or unticks the row of this key on a grid placed on a form. */
    public void clickRow(Object pk) {
        embedded().toggle(pk);
        fireListRowClick(new ListRowClickEvent(this, getSelectedRows()));
    }
}
