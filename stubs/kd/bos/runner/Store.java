// Stand-in for the host platform's database: the in-memory store of records by entity id, the script's "data" loading, and the
// request context (current user, org, and an optional fixed "now").
// Records are kept as copies; reads return copies whose references are resolved to the stored records (so changes reach the store only
// through put/remove, i.e. the save/update/delete services). Writes inside a transaction (TX) are journaled and undone on rollback.
//
// API: reset(); loadScript(Map script) ("data", "user", "org", "now"); loadData(Map data); put(DynamicObject); remove(entity, pk);
// get(entity, pk); all(entity); newId(); setUser/userId, setOrg/orgId, setNow/now; beginTx/endTx (used by TX).
// Records the platform services read (choose these in scripts):
//   bos_user {id, number, name, mainorg: bos_org}                         UserServiceHelper.getUserMainOrgId
//   bos_org_biz_relation {fromorg, toorg: bos_org, fromview, toview}       OrgUnitServiceHelper.getAllToOrg ("03" sales, "05" inventory)
//   bos_user_perm {user: bos_user, org: bos_org, viewtype, entity, permitem} PermissionServiceHelper / OrgViewServiceHelper (empty = any)
//   bos_billparameter {formid, key, value}                                 SystemParamServiceHelper.getBillParameter (unset = false)
//   <param form, e.g. sm_billtypeparam> {billtype, [formid], ...}           SystemParamServiceHelper.getBillTypeParameter
//   bd_measureunitconv {material, srcunit, desunit, numerator, denominator} BaseDataServiceHelper.getAssistMUListResult
//   base data with createorg / org / useorg                                BaseDataServiceHelper.getBaseDataFilter (none set = all orgs)
//   bd_warehouse {id, createorg: bos_org (its number)}                     DispatchServiceHelper im InvService.getAllWarehouseIDs
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Store {
    private static final long FIRST_ID = 1_000_000L;
    private static final Object ABSENT = new Object();
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = FIRST_ID;
    private static long userId;
    private static long orgId;
    private static Date now;
    private static Map<String, Object> journal;

    public static synchronized void reset() {
        DATA.clear();
        EntityMeta.reset();
        nextId = FIRST_ID;
        userId = 0L;
        orgId = 0L;
        now = null;
        journal = null;
        DispatchServiceHelper.clear();
        LogServiceHelper.logs().clear();
        SaveServiceHelper.written().clear();
    }

    public static synchronized long newId() {
        return nextId++;
    }

    // ---- context ----

    public static void setUser(long id) {
        userId = id;
    }

    public static long userId() {
        return userId;
    }

    public static void setOrg(long id) {
        orgId = id;
    }

    public static long orgId() {
        return orgId;
    }

    /** Fixes the clock of TimeServiceHelper (null: the real clock). */
    public static void setNow(Date date) {
        now = date;
    }

    public static Date now() {
        return now != null ? new Date(now.getTime()) : new Date();
    }

    // ---- records ----

    /** Stores a record: gives it and its entry rows new ids where they have none (on the given object), then keeps a copy. */
    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        Object key = key(obj.getPkValue());
        Map<Object, DynamicObject> table = DATA.computeIfAbsent(entity, e -> new LinkedHashMap<>());
        remember(entity, key);
        table.put(key, copy(obj));
    }

    public static synchronized boolean remove(String entity, Object pk) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        Object key = key(pk);
        if (table == null || !table.containsKey(key)) {
            return false;
        }
        remember(entity, key);
        table.remove(key);
        return true;
    }

    /** The stored record (a copy with references resolved), or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        DynamicObject stored = table == null || pk == null ? null : table.get(key(pk));
        return stored == null ? null : resolve(stored, new HashMap<>());
    }

    /** All stored records of an entity (copies with references resolved), in insertion order. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> table = DATA.get(entity);
        if (table != null) {
            Map<String, DynamicObject> memo = new HashMap<>();
            for (DynamicObject stored : table.values()) {
                list.add(resolve(stored, memo));
            }
        }
        return list;
    }

    /** A pk as a map key: numbers (and numeric strings) as Long, other strings as they are. */
    static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = String.valueOf(pk).trim();
        return s.matches("-?\\d+") ? Long.valueOf(s) : s;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            obj.set("id", newId());
        } else if (pk instanceof Number && ((Number) pk).longValue() >= nextId) {
            nextId = ((Number) pk).longValue() + 1;
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy of a record: own values and entry rows copied, references kept as the given objects. */
    private static DynamicObject copy(DynamicObject src) {
        return resolve(src, null);
    }

    /**
     * A deep copy of a record (own values and entry rows); with a memo its references point to (copies of) the stored records they
     * name, without one they are kept as the given objects.
     */
    private static DynamicObject resolve(DynamicObject src, Map<String, DynamicObject> memo) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        if (memo != null && src.getParent() == null && src.getPkValue() != null) {
            memo.put(src.getDataEntityType().getName() + "#" + key(src.getPkValue()), dst);
        }
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), dst);
                for (DynamicObject row : rows) {
                    copied.add(resolve(row, memo));
                }
                v = copied;
            } else if (memo != null && v instanceof DynamicObject) {
                v = resolveRef((DynamicObject) v, memo);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.values().put(e.getKey(), v);
        }
        return dst;
    }

    private static DynamicObject resolveRef(DynamicObject ref, Map<String, DynamicObject> memo) {
        String entity = ref.getDataEntityType().getName();
        Object pk = ref.getPkValue();
        if (pk == null) {
            return resolve(ref, memo);
        }
        String memoKey = entity + "#" + key(pk);
        DynamicObject done = memo.get(memoKey);
        if (done != null) {
            return done;
        }
        Map<Object, DynamicObject> table = DATA.get(entity);
        DynamicObject stored = table == null ? null : table.get(key(pk));
        return resolve(stored != null ? stored : ref, memo);
    }

    // ---- transactions ----

    /** Starts journaling writes; returns false when a transaction is already open (the caller joins it). */
    public static synchronized boolean beginTx() {
        if (journal != null) {
            return false;
        }
        journal = new LinkedHashMap<>();
        return true;
    }

    /** Ends the open transaction, undoing its writes when rollback is true. */
    public static synchronized void endTx(boolean rollback) {
        Map<String, Object> undo = journal;
        journal = null;
        if (rollback && undo != null) {
            for (Map.Entry<String, Object> e : undo.entrySet()) {
                String[] parts = e.getKey().split("\u0001", 2);
                Map<Object, DynamicObject> table = DATA.computeIfAbsent(parts[0], x -> new LinkedHashMap<>());
                Object key = key(parts[1]);
                if (e.getValue() == ABSENT) {
                    table.remove(key);
                } else {
                    table.put(key, (DynamicObject) e.getValue());
                }
            }
        }
    }

    private static void remember(String entity, Object key) {
        if (journal != null) {
            String journalKey = entity + "\u0001" + key;
            if (!journal.containsKey(journalKey)) {
                DynamicObject old = DATA.containsKey(entity) ? DATA.get(entity).get(key) : null;
                journal.put(journalKey, old == null ? ABSENT : old);
            }
        }
    }

    // ---- script loading ----

    /** Loads a script's "data", "user", "org" and "now" (a "yyyy-MM-dd" date) into the store and the context. */
    public static void loadScript(Map<String, Object> script) {
        if (script.get("data") != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) script.get("data");
            loadData(data);
        }
        if (script.get("user") != null) {
            setUser(FieldProp.toLong(script.get("user")));
        }
        if (script.get("org") != null) {
            setOrg(FieldProp.toLong(script.get("org")));
        }
        if (script.get("now") != null) {
            setNow(FieldProp.toDate(script.get("now")));
        }
    }

    /**
     * Loads records: entity id → list of records (maps, values as Runner.plain gives them: whole numbers Long, fractions BigDecimal);
     * a reference is {"entity": "...", "id": n}, entry rows are lists of maps.
     */
    public static synchronized void loadData(Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            EntityMeta.infer(e.getKey(), (List<?>) e.getValue());
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicObjectType type = EntityMeta.type(e.getKey());
            for (Object row : (List<?>) e.getValue()) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, (Map<?, ?>) row);
                put(obj);
            }
        }
    }

    private static void fill(DynamicObject obj, Map<?, ?> row) {
        for (Map.Entry<?, ?> e : row.entrySet()) {
            String name = (String) e.getKey();
            DynamicProperty prop = obj.getDataEntityType().getProperty(name);
            obj.values().put(name, value(obj, prop, e.getValue()));
        }
    }

    private static Object value(DynamicObject owner, DynamicProperty prop, Object v) {
        if (v instanceof Map && ((Map<?, ?>) v).containsKey("entity")) {
            return ref((Map<?, ?>) v);
        }
        if (v instanceof List) {
            DynamicObjectType itemType = prop instanceof DynamicCollectionProperty
                    ? ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType() : new DynamicObjectType("rows");
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
            for (Object item : (List<?>) v) {
                DynamicObject row = new DynamicObject(itemType);
                if (prop instanceof MulBasedataProp) {
                    row.values().put("fbasedataid", item instanceof Map ? ref((Map<?, ?>) item) : item);
                } else {
                    fill(row, (Map<?, ?>) item);
                }
                rows.add(row);
            }
            return rows;
        }
        if (prop instanceof FieldProp) {
            return prop.convert(v);
        }
        if (prop instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            DynamicObject stub = new DynamicObject(EntityMeta.type(((BasedataProp) prop).getBaseEntityId()));
            stub.set("id", v);
            return stub;
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return FieldProp.toDate(v);
        }
        return v;
    }

    private static DynamicObject ref(Map<?, ?> v) {
        DynamicObject stub = new DynamicObject(EntityMeta.type((String) v.get("entity")));
        stub.set("id", key(v.get("id")));
        return stub;
    }
}
