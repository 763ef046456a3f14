/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.HyperLinkClickListener;
import kd.bos.form.events.HyperLinkClickEvent;

/** The grid of an entry: a column control for each entry field. */
public class EntryGrid extends AbstractGrid {
    private final List<Control> items = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    public List<Control> getItems() {
        return items;
    }

    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.computeIfAbsent(key, k -> new HashMap<>()).put(property, value);
    }

    /** The rows the grid shows. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return gridState.getSelectedRows();
    }

    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    /** The user clicks a row: it is selected and the row click listeners hear it. */
    public void rowClick(int row) {
        selectRows(row);
        fireRowClick(row);
    }

    /** The row click listeners hear a click on the row. */
    protected void fireRowClick(int row) {
        for (kd.bos.form.control.events.RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    /** The grid reports a click on a row (the selection stays as it is): the row click listeners hear it. */
    public void entryRowClick(int row) {
        fireRowClick(row);
    }

    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the hyperlink of a column in a row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex));
        }
    }

    /** The grid forgets its selection. */
    public void clearEntryState() {
        gridState.setSelectedRows(new int[0]);
    }

    /** The rows selected, the focus on the one given. */
    public void selectRows(int[] rows, int focusRow) {
        gridState.setSelectedRows(rows);
        gridState.setFocusRow(focusRow);
    }
}
