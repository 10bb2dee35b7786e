// Stand-in for the host platform's kd.bos.mvc.bill.BillModel: the data model of an open bill (header, entries, sub-entries),
// raising propertyChanged / beforeAddRow / afterAddRow / beforeDeleteRow / afterDeleteRow on the form's plug-ins (in order),
// except between beginInit and endInit. Sub-entries act on the focused row of their parent entry. A pk set on a field whose entity
// is given by a type field of its row (ItemClassProp) loads the record of that entity.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The bill is one DynamicObject; collect indexes its entries once, and each read or write routes a
 * key through those maps to the header or a row, sub-entry rows being those of the parent's
 * focused row. Changes set dataChanged and, at initDepth zero, notify a copy of the plug-in list;
 * setValue also sets bizChanged flags that walk tests or clears.
 */
public class BillModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    /**
     * Nesting count of beginInit; events fire only at zero, and endInit never takes it below zero.
     */
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, EntryProp> entries = new HashMap<>();
    private final Map<String, String> parentEntry = new HashMap<>();
    /**
     * Field name to the first entry declaring it, so a name shared by two entries resolves to the
     * one met first.
     */
    private final Map<String, String> fieldEntry = new HashMap<>();
    /**
     * Focused row per entry; a missing key reads as -1, and a stored row beyond the size is
     * clamped on read.
     */
    private final Map<String, Integer> currentRows = new HashMap<>();

    public BillModel(MainEntityType type) {
        this.type = type;
        collect(type, null);
        createNewData();
    }

    private void collect(DynamicObjectType t, String entryKey) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                entries.put(p.getName(), (EntryProp) p);
                if (entryKey != null) {
                    parentEntry.put(p.getName(), entryKey);
                }
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), p.getName());
            } else if (entryKey != null && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                fieldEntry.putIfAbsent(p.getName(), entryKey);
            }
        }
    }

    public void setPlugins(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    // A new bill with typed defaults; no events.
    public void createNewData() {
        this.data = new DynamicObject(type);
        currentRows.clear();
        dataChanged = false;
    }

    // Puts a whole bill (e.g. a stored record) into the model; no events.
    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        for (String key : entries.keySet()) {
            if (!parentEntry.containsKey(key) && !getEntryEntity(key).isEmpty()) {
                currentRows.put(key, 0);
            }
        }
        dataChanged = false;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    // The entry key a field belongs to, or null for a header field.
    public String getEntryKeyOf(String field) {
        if (type.getProperties().get(field) != null) {
            return null;
        }
        return fieldEntry.get(field);
    }

    private String firstEntryKey() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    public boolean isEntry(String key) {
        return entries.containsKey(key);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    @Override
    public Object getValue(String key) {
        if (entries.containsKey(key)) {
            return getEntryEntity(key);
        }
        String entryKey = getEntryKeyOf(key);
        if (entryKey == null) {
            return data.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public Object getValue(String key, int row) {
        String entryKey = getEntryKeyOf(key);
        if (entryKey == null) {
            return entries.containsKey(key) ? getEntryEntity(key) : data.get(key);
        }
        DynamicObject rowObj = getEntryRowEntity(entryKey, row);
        return rowObj == null ? null : rowObj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entryKey = getEntryKeyOf(key);
        setValue(key, value, entryKey == null ? -1 : getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        // A row's pk ("id") written with a row index is the id of that row of the bill's first entry, not the bill's pk.
        String entryKey = row >= 0 && "id".equals(key) ? firstEntryKey() : getEntryKeyOf(key);
        DynamicObject target = entryKey == null ? data : getEntryRowEntity(entryKey, row);
        if (target == null) {
            return;
        }
        Object oldValue = target.get(key);
        IDataEntityProperty prop = target.getDataEntityType().getProperties().get(key);
        target.set(key, prop instanceof ItemClassProp ? ((ItemClassProp) prop).convert(target, value) : value);
        Object newValue = target.get(key);
        dataChanged = true;
        if (prop != null && !same(oldValue, newValue)) {
            target.getDataEntityState().setBizChanged(prop.getOrdinal(), true);
        }
        if (initDepth == 0 && !same(oldValue, newValue)) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(entryKey == null ? 0 : row, target, oldValue, newValue)});
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.propertyChanged(args);
            }
        }
    }

    /** A paste into one column of several rows: each row gets its value, then one change event carries a change per changed row. */
    public void setValues(String key, List<Object> values, int[] rows) {
        String entryKey = getEntryKeyOf(key);
        List<ChangeData> changes = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject target = getEntryRowEntity(entryKey, rows[i]);
            Object oldValue = target.get(key);
            // Raising initDepth around each single write suppresses its own event so the batch
            // sends one combined event.
            initDepth++;
            setValue(key, values.get(i), rows[i]);
            initDepth--;
            if (!same(oldValue, target.get(key))) {
                changes.add(new ChangeData(rows[i], target, oldValue, target.get(key)));
            }
        }
        if (initDepth == 0 && !changes.isEmpty()) {
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key), changes.toArray(new ChangeData[0]));
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return a == b;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntry.get(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        // Sub-entry rows follow the parent's focused row; with no focused parent row an empty
        // collection not attached to any row is returned.
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        if (parentRow == null) {
            return new DynamicObjectCollection(entries.get(entryKey).getDynamicCollectionItemPropertyType(), null);
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return -1;
        }
        int size = getEntryRowCount(entryKey);
        // Example: stored row 5 with 3 rows reads as 2; with 0 rows it reads as -1.
        return row >= size ? size - 1 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertRows(entryKey, getEntryRowCount(entryKey), null, 1)[0];
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return insertRows(entryKey, row, null, 1)[0];
    }

    @Override
    public int[] appendEntryRow(String entryKey, int afterRow, int count) {
        return insertRows(entryKey, afterRow + 1, null, count);
    }

    @Override
    public int[] batchInsertEntryRow(EntryProp entryProp, int row, DynamicObjectCollection rows) {
        return insertRows(entryProp.getName(), row, rows, rows.size());
    }

    // Inserts count rows (the given ones, or new ones) at index 'at' (clamped), numbers the rows and focuses the last added.
    private int[] insertRows(String entryKey, int at, List<DynamicObject> given, int count) {
        EntryProp prop = entries.get(entryKey);
        if (prop == null) {
            throw new IllegalArgumentException("no entry " + entryKey + " in " + type.getName());
        }
        if (initDepth == 0) {
            BeforeAddRowEventArgs before = new BeforeAddRowEventArgs();
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.beforeAddRow(before);
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        // Example: at -2 becomes 0, and at 10 on a 3-row entry becomes 3, an append.
        int index = Math.max(0, Math.min(at, rows.size()));
        int[] added = new int[count];
        RowDataEntity[] rowData = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = given != null ? given.get(i) : new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            rows.add(index + i, row);
            added[i] = index + i;
            rowData[i] = new RowDataEntity(index + i, row);
        }
        renumber(rows);
        dataChanged = true;
        if (count > 0) {
            currentRows.put(entryKey, added[count - 1]);
        }
        if (initDepth == 0) {
            AfterAddRowEventArgs after = new AfterAddRowEventArgs(prop, rowData);
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.afterAddRow(after);
            }
        }
        return added;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp prop = entries.get(entryKey);
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rowIndexes);
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.beforeDeleteRow(before);
                if (before.isCancel()) {
                    return;
                }
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        // Duplicates are dropped and indexes removed from highest down so earlier removals do not
        // shift later ones; out-of-range ones are skipped.
        int[] sorted = Arrays.stream(rowIndexes).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
        if (rows.isEmpty()) {
            currentRows.remove(entryKey);
        } else if (sorted.length > 0) {
            // Focus moves to the row before the lowest deleted index: deleting rows 2 and 4 of 6
            // leaves 4 rows and focuses row 1.
            currentRows.put(entryKey, Math.min(Math.max(sorted[0] - 1, 0), rows.size() - 1));
        }
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop);
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    // Rows without any entered value are removed (here: rows whose fields all hold their defaults).
    @Override
    public void clearNoDataRow() {
        for (String entryKey : entries.keySet()) {
            if (parentEntry.containsKey(entryKey)) {
                continue;
            }
            DynamicObjectCollection rows = getEntryEntity(entryKey);
            rows.removeIf(this::isEmptyRow);
            renumber(rows);
        }
    }

    @Override
    public void forceClearNoDataRow() {
        clearNoDataRow();
    }

    private boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name) || p instanceof SubEntryProp) {
                continue;
            }
            Object v = row.get(name);
            if (v instanceof DynamicObjectCollection) {
                // Only multi-value base-data collections count; other collection values do not
                // make a row non-empty.
                if (p instanceof MulBasedataProp && !((DynamicObjectCollection) v).isEmpty()) {
                    return false;
                }
            } else if (v instanceof BigDecimal) {
                if (((BigDecimal) v).signum() != 0) {
                    return false;
                }
            } else if (v instanceof Boolean) {
                if ((Boolean) v) {
                    return false;
                }
            } else if (v instanceof Number) {
                if (((Number) v).longValue() != 0) {
                    return false;
                }
            } else if (v != null && !"".equals(v)) {
                return false;
            }
        }
        return true;
    }

    // Forgets which values were changed (after a load, a new bill's defaults, a save).
    public void clearBizChanged() {
        walk(data, false);
    }

    // Whether any value of the bill or its rows was changed since.
    public boolean isBizChanged() {
        return walk(data, true);
    }

    private static boolean walk(DynamicObject obj, boolean test) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (test && obj.getDataEntityState().isBizChanged(p.getOrdinal())) {
                return true;
            }
            if (!test) {
                obj.getDataEntityState().setBizChanged(p.getOrdinal(), false);
            }
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (walk(row, test)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void updateCache() {
    }

}
