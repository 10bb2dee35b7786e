// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: property values of one record or entry row, with its type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            putValue(prop.getName(), prop.createDefault());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState();
        }
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The raw values by property name (stand-in internal: used by the store to copy records). */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || values.containsKey(name);
    }

    /** Reads a property; a dotted path follows references (and the first row of a collection); "x_id" gives the pk of reference x. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            return putValue(name, prop.createDefault());
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(rest) : null;
        }
        if (name.endsWith("_id")) {
            String refName = name.substring(0, name.length() - 3);
            if (type.getProperty(refName) instanceof BasedataProp) {
                Object ref = get(refName);
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
            }
        }
        return null;
    }

    /** Sets a property, converting the value to the property's type (a pk given for a reference loads that record). */
    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            putValue(name, prop.convert(value));
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        putValue(name, value);
    }

    private Object putValue(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        return value;
    }

    public String getString(String name) {
        return FieldProp.toStr(get(name));
    }

    public long getLong(String name) {
        return FieldProp.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) FieldProp.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return FieldProp.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return FieldProp.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return FieldProp.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + get("id");
    }
}
