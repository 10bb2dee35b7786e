// Stand-in for the host platform's kd.bos.entity.datamodel.ListSelectedRow: a selected list row (record pk, entry row pk).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, null);
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    @Override
    public String toString() {
        return entryPrimaryKeyValue == null ? String.valueOf(primaryKeyValue) : primaryKeyValue + "/" + entryPrimaryKeyValue;
    }
}
