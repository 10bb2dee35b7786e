// Stand-in for the host platform's kd.bos.form.control.EntryGrid: the grid of an entry, with its listeners and selection.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (!dataBindListeners.contains(listener)) {
            dataBindListeners.add(listener);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows().stream().mapToInt(Integer::intValue).toArray();
    }

    public void selectRows(int row) {
        entryState.selectRow(row);
    }

    public void selectRows(int[] rows) {
        entryState.getSelectedRows().clear();
        for (int row : rows) {
            entryState.getSelectedRows().add(row);
        }
        if (rows.length > 0) {
            entryState.setFocusRow(rows[0]);
        }
    }
}
