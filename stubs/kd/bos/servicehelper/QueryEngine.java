// Stand-in for the host platform's data access layer (no such public class in the platform): filters, orders and flattens the
// in-memory store's records for the service helpers of this package.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.EntityMeta;
import kd.bos.runner.Store;

public class QueryEngine {
    /** Whole records of the entity matching all filters, sorted by orderBy ("field [desc], ..."; null keeps store order). */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            // No entry rows are pinned, so a filter on an entry field reads only that entry's
            // first row, whereas the platform's query matches a bill when any of its entry rows
            // matches.
            if (QFilter.testAll(obj, filters, new HashMap<>())) {
                list.add(obj);
            }
        }
        sort(list, orderBy);
        return list;
    }

    public static Map<Object, DynamicObject> byPk(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : list) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** The select fields as written: comma separated, trimmed, empty items (a trailing comma) dropped. */
    public static List<String> fields(String select) {
        List<String> fields = new ArrayList<>();
        if (select != null) {
            for (String f : select.split(",")) {
                if (!f.trim().isEmpty()) {
                    fields.add(f.trim());
                }
            }
        }
        return fields;
    }

    /**
     * Flat rows keyed by the select fields as written; a reference gives its pk. When a field goes into an entry
     * ("priceentryentity.id"), there is one row per entry row (sub-entry row), the filters read that row.
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        List<String> fields = fields(select);
        // Only the select fields choose which entries are expanded into rows. A filter on an entry
        // that no select field reaches falls back to that entry's first row, unlike the platform,
        // which matches on any of its rows.
        List<String> entryPath = entryPath(EntityMeta.type(entity), fields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            expand(obj, obj, entryPath, 0, "", new HashMap<>(), fields, filters, rowType, rows);
        }
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.addAll(rows);
        return result;
    }

    private static List<String> entryPath(DynamicObjectType type, List<String> fields) {
        List<String> best = new ArrayList<>();
        for (String f : fields) {
            List<String> path = new ArrayList<>();
            DynamicObjectType t = type;
            for (String seg : f.split("\\.")) {
                DynamicProperty p = t.getProperty(seg);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                path.add(seg);
                t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            }
            if (path.size() > best.size()) {
                best = path;
            }
        }
        return best;
    }

    private static void expand(DynamicObject root, DynamicObject at, List<String> entryPath, int level, String prefix,
            Map<String, DynamicObject> pinned, List<String> fields, QFilter[] filters, DynamicObjectType rowType, List<DynamicObject> out) {
        if (level == entryPath.size()) {
            if (QFilter.testAll(root, filters, pinned)) {
                DynamicObject row = new DynamicObject(rowType);
                for (String f : fields) {
                    Object v = value(root, f, pinned);
                    row.values().put(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                out.add(row);
            }
            return;
        }
        String key = prefix.isEmpty() ? entryPath.get(level) : prefix + "." + entryPath.get(level);
        for (DynamicObject entryRow : at.getDynamicObjectCollection(entryPath.get(level))) {
            Map<String, DynamicObject> next = new HashMap<>(pinned);
            next.put(key, entryRow);
            expand(root, entryRow, entryPath, level + 1, key, next, fields, filters, rowType, out);
        }
    }

    /** The value at a dotted path, reading the pinned entry rows (else the first row). */
    public static Object value(DynamicObject obj, String path, Map<String, DynamicObject> pinned) {
        Object at = obj;
        String prefix = "";
        for (String seg : path.split("\\.")) {
            if (!(at instanceof DynamicObject)) {
                return null;
            }
            Object v = ((DynamicObject) at).get(seg);
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            if (v instanceof DynamicObjectCollection && !prefix.equals(path)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                v = pinned.containsKey(prefix) ? pinned.get(prefix) : rows.isEmpty() ? null : rows.get(0);
            }
            at = v;
        }
        return at;
    }

    private static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String field = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(value(a, field, new HashMap<>()), value(b, field, new HashMap<>()));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }
}
