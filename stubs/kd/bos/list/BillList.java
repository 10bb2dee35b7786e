// Stand-in for the host platform's kd.bos.list.BillList: the grid of a list, with its selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private String entityId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;
    private int refreshCount;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (currentSelectedRow == null && !selectedRows.isEmpty()) {
            return selectedRows.get(0);
        }
        return currentSelectedRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRow = row;
    }

    /**
     * This stub only counts refresh calls, whereas the platform's BillList reloads the list's
     * rows.
     */
    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
