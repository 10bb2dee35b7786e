// Stand-in for the host platform's kd.bos.form.control.EntryState: focus row, focus field and selected rows of a grid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryState {
    private int focusRow = -1;
    private String focusField;
    private final List<Integer> selectedRows = new ArrayList<>();

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }

    public void selectRow(int row) {
        selectedRows.clear();
        selectedRows.add(row);
        setFocusRow(row);
    }

    public List<Integer> getSelectedRows() {
        return selectedRows;
    }
}
