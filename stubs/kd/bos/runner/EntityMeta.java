// Stand-in for the host platform's entity metadata service: builds the MainEntityType of a form from
// src/main/resources/forms/<formId>.json (classpath "forms/<formId>.json"); for an entity without a form file, from the script data
// (Store.loadData infers it: {"entity","id"} → reference, array of references → multi-select base data, array of objects → entry,
// whole number → long, fraction → decimal, true/false → boolean, "yyyy-MM-dd" → date, other strings → text; a field whose rows disagree
// keeps its values as given; an "id" that is not a number makes a text id).
// Every type has "id" (long); entry rows have "id" (long) and "seq" (integer); an entry whose key ends in "_lk" is a link entry
// (LinkEntryType) with "sbillid", "sid", "stableid" (long) unless declared.
// A combo field may name its default item after a colon ("producttype": "combo:A"). A base-data field whose entity is the value of
// a type field of its row names that field after "@" ("owner": "bos_org@ownertype"; the entity before it when the type is blank).
package kd.bos.runner;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;

public class EntityMeta {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> FORM_TYPES = new HashMap<>();
    private static final Map<String, MainEntityType> DATA_TYPES = new HashMap<>();

    /** The form file's JSON (id, kind, plugins, listPlugins, convertPlugins, fields, entries, controls), or null when there is none. */
    public static synchronized JSONObject form(String formId) {
        if (!FORMS.containsKey(formId)) {
            JSONObject json = null;
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try (InputStream in = (cl != null ? cl : EntityMeta.class.getClassLoader()).getResourceAsStream("forms/" + formId + ".json")) {
                if (in != null) {
                    json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read form " + formId, e);
            }
            FORMS.put(formId, json);
        }
        return FORMS.get(formId);
    }

    /** The form file's header defaults of a new bill (key "defaults": field -> value; "@org" / "@user" for the context's org / user,
     *  "@today" for the date of Store.now()). */
    public static Map<String, Object> defaults(String formId) {
        Map<String, Object> values = new LinkedHashMap<>();
        JSONObject defaults = form(formId) == null ? null : form(formId).getJSONObject("defaults");
        if (defaults != null) {
            for (String key : defaults.keySet()) {
                Object value = defaults.get(key);
                values.put(key, "@org".equals(value) ? Store.orgId() : "@user".equals(value) ? Store.userId()
                        : "@today".equals(value) ? FieldProp.toDate(LocalDate.ofInstant(Store.now().toInstant(), ZoneId.systemDefault()))
                        : value);
            }
        }
        return values;
    }

    /** The type of an entity: from its form file, else from the loaded data, else a bare type with "id". */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = FORM_TYPES.get(entity);
        if (type == null && form(entity) != null) {
            type = fromForm(entity, form(entity));
            FORM_TYPES.put(entity, type);
        }
        if (type == null) {
            type = DATA_TYPES.computeIfAbsent(entity, e -> {
                MainEntityType t = new MainEntityType(e);
                t.addProperty(new FieldProp("id", "long"));
                return t;
            });
        }
        return type;
    }

    /** Forgets the types inferred from data (form types stay). */
    static synchronized void reset() {
        DATA_TYPES.clear();
    }

    private static MainEntityType fromForm(String entity, JSONObject form) {
        MainEntityType type = "bill".equals(form.getString("kind")) ? new BillEntityType(entity) : new MainEntityType(entity);
        if (form.getString("appId") != null) {
            type.setAppId(form.getString("appId"));
        }
        type.addProperty(new FieldProp("id", "long"));
        addFields(type, form, false);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject def, boolean sub) {
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                type.addProperty(fieldProp(name, fields.getString(name)));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType item = entryType(key);
                addFields(item, entries.getJSONObject(key), true);
                type.addProperty(sub ? new SubEntryProp(key, item) : new EntryProp(key, item));
            }
        }
    }

    private static DynamicObjectType entryType(String key) {
        DynamicObjectType item = key.endsWith("_lk") ? new LinkEntryType(key) : new DynamicObjectType(key);
        item.addProperty(new FieldProp("id", "long"));
        item.addProperty(new FieldProp("seq", "integer"));
        if (item instanceof LinkEntryType) {
            item.addProperty(new FieldProp("sbillid", "long"));
            item.addProperty(new FieldProp("sid", "long"));
            item.addProperty(new FieldProp("stableid", "long"));
        }
        return item;
    }

    private static DynamicProperty fieldProp(String name, String kind) {
        if (kind.startsWith("combo:")) {
            return new FieldProp(name, "combo", kind.substring(6));
        }
        switch (kind) {
            case "text":
            case "combo":
            case "decimal":
            case "integer":
            case "long":
            case "boolean":
            case "date":
                return new FieldProp(name, kind);
            default:
                int at = kind.indexOf('@');
                return kind.startsWith("multi:") ? new MulBasedataProp(name, kind.substring(6))
                        : at > 0 ? new ItemClassProp(name, kind.substring(0, at), kind.substring(at + 1)) : new BasedataProp(name, kind);
        }
    }

    /** Infers (or extends) the type of an entity without a form file from its data rows. */
    static synchronized void infer(String entity, List<?> rows) {
        if (form(entity) != null) {
            return;
        }
        inferInto(type(entity), rows);
    }

    private static void inferInto(DynamicObjectType type, List<?> rows) {
        for (Object r : rows) {
            Map<?, ?> row = (Map<?, ?>) r;
            for (Map.Entry<?, ?> e : row.entrySet()) {
                String name = (String) e.getKey();
                Object v = e.getValue();
                DynamicProperty old = type.getProperty(name);
                if ("id".equals(name) && v instanceof String && !((String) v).matches("-?\\d+")) {
                    type.addProperty(new FieldProp("id", "text"));
                }
                if (v == null || "id".equals(name) || "seq".equals(name) && !(type instanceof MainEntityType)) {
                    continue;
                }
                if (v instanceof Map && ((Map<?, ?>) v).containsKey("entity")) {
                    if (old == null) {
                        type.addProperty(new BasedataProp(name, (String) ((Map<?, ?>) v).get("entity")));
                    }
                } else if (v instanceof List) {
                    List<?> list = (List<?>) v;
                    boolean refs = !list.isEmpty() && list.get(0) instanceof Map && ((Map<?, ?>) list.get(0)).containsKey("entity");
                    if (refs && old == null) {
                        type.addProperty(new MulBasedataProp(name, (String) ((Map<?, ?>) list.get(0)).get("entity")));
                    } else if (!refs) {
                        if (!(old instanceof EntryProp)) {
                            old = type instanceof MainEntityType ? new EntryProp(name, entryType(name)) : new SubEntryProp(name, entryType(name));
                            type.addProperty(old);
                        }
                        inferInto(((EntryProp) old).getDynamicCollectionItemPropertyType(), list);
                    }
                } else {
                    String kind = v instanceof Boolean ? "boolean"
                            : v instanceof BigDecimal ? "decimal"
                            : v instanceof Number ? "long"
                            : v.toString().matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? "date" : "text";
                    String oldKind = old instanceof FieldProp ? ((FieldProp) old).getKind() : null;
                    if (old == null || "decimal".equals(kind) && "long".equals(oldKind)) {
                        type.addProperty(new FieldProp(name, kind));
                    } else if (oldKind != null && !oldKind.equals(kind) && !("long".equals(kind) && "decimal".equals(oldKind))) {
                        type.addProperty(new FieldProp(name, "any"));
                    }
                }
            }
        }
    }
}
