/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

/** A grid: rows the user selects. */
public abstract class AbstractGrid extends Control {
    protected final GridState gridState = new GridState();

    public GridState getEntryState() {
        return gridState;
    }

    public void selectRows(int... rows) {
        gridState.setSelectedRows(rows.clone());
    }

    /** The rows the user selected in the grid, on the page shown. */
    public static class GridState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int getCurrentPageIndex() {
            return 1;
        }

        /** The row the user last selected, -1 where none is. */
        public int getFocusRow() {
            return selectedRows.length == 0 ? -1 : selectedRows[selectedRows.length - 1];
        }

        public void selectRow(int row) {
            this.selectedRows = new int[]{row};
        }

        /** The focus moves to the row: it becomes the last selected. */
        public void setFocusRow(int row) {
            int[] rows = java.util.Arrays.stream(selectedRows).filter(r -> r != row).toArray();
            this.selectedRows = java.util.Arrays.copyOf(rows, rows.length + 1);
            this.selectedRows[rows.length] = row;
        }
    }
}
