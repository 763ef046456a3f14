/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

/** A grid: rows the user selects. */
public abstract class AbstractGrid extends Control {
    private int[] selectedRows = new int[0];

    public GridState getEntryState() {
        return new GridState();
    }

    public void selectRows(int... rows) {
        selectedRows = rows.clone();
    }

    /** The rows the user selected. */
    public class GridState {
        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getCurrentPageIndex() {
            return AbstractGrid.this.getCurrentPageIndex();
        }
    }

    /** The rows shown are one page. */
    public int getCurrentPageIndex() {
        return 1;
    }
}
