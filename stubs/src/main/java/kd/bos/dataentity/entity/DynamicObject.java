// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: a map-backed data object typed by its DynamicObjectType;
// a basedata field holds the referenced object (loaded from the store on first read when only its id is known), `<field>_id` its id.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.OrmEngine;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private final boolean open;

    /** An untyped object: it takes any property set on it and answers null for the others. */
    public DynamicObject() {
        this.type = new DynamicObjectType("");
        this.open = true;
    }

    public DynamicObject(DynamicObjectType type) {
        this.open = false;
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((DynamicProperty) p).defaultValue(this));
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) set("id", pk);
    }

    /** A pending reference: the id of a basedata object not read yet. */
    static final class Ref implements Serializable {
        final Object id;
        Ref(Object id) { this.id = id; }

        @Override
        public String toString() { return String.valueOf(id); }
    }

    public DynamicObjectType getDynamicObjectType() { return type; }
    public DynamicObjectType getDataEntityType() { return type; }
    public DataEntityState getDataEntityState() { return state; }

    public boolean containsProperty(String name) {
        if (open) return values.containsKey(name);
        return type.getProperty(name) != null;
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        return p;
    }

    public Object get(String name) {
        if (open) return values.get(name);
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = values.get(p.getName());
            if (v instanceof Ref) {
                DynamicObject loaded = OrmEngine.loadRef(p.getRefEntity(), ((Ref) v).id);
                if (loaded == null) {
                    return null; // keeps the id: the referenced record may be saved later
                }
                values.put(p.getName(), loaded);
                v = loaded;
            }
            return v;
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                Object v = values.get(ref.getName());
                return v instanceof Ref ? ((Ref) v).id : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : 0L;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            // "ref.id" is the stored id of a reference, read or not (as a query answers it)
            DynamicProperty ref = type.getProperty(name.substring(0, dot));
            if (ref != null && ref.isRef() && "id".equals(name.substring(dot + 1)) && values.get(ref.getName()) instanceof Ref) {
                return ((Ref) values.get(ref.getName())).id;
            }
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        if (open) {
            values.put(name, value);
            return;
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                values.put(ref.getName(), value == null || Long.valueOf(0L).equals(value) ? null : new Ref(value));
                return;
            }
        }
        p = prop(name);
        values.put(p.getName(), convert(p, value));
    }

    /** Stores a value read from the store without conversion (references by id are read on first use). */
    public void setRaw(String name, Object value, boolean refById) {
        values.put(name, refById && value != null ? new Ref(value) : value);
    }

    /** The value as stored: a pending reference answers its id. */
    public Object getRaw(String name) {
        Object v = values.get(name);
        return v instanceof Ref ? ((Ref) v).id : v;
    }

    private Object convert(DynamicProperty p, Object v) {
        if (v == null) return p.isCollection() ? p.defaultValue(this) : null;
        switch (p.getType()) {
            case "basedata":
                if (v instanceof DynamicObject) return v;
                return isZero(v) ? null : new Ref(v);
            case "localestring":
                return v instanceof LocaleString ? v : v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(v.toString());
            case "string": case "text": case "combo":
                return v instanceof String ? v : v.toString();
            case "integer": return toNumber(v).intValue();
            case "long": return toNumber(v).longValue();
            case "decimal": return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim().isEmpty() ? "0" : v.toString().trim());
            case "boolean": return toBool(v);
            default:
                if (v instanceof DynamicObjectCollection && p.isCollection()) {
                    DynamicObjectCollection c = (DynamicObjectCollection) p.defaultValue(this);
                    c.addAll((DynamicObjectCollection) v);
                    return c;
                }
                return v;
        }
    }

    private static boolean isZero(Object v) {
        return v instanceof Number && ((Number) v).longValue() == 0L || "".equals(v) || "0".equals(v);
    }

    private static Number toNumber(Object v) {
        if (v instanceof Number) return (Number) v;
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof DynamicObject) return toNumber(((DynamicObject) v).getPkValue());
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s);
    }

    static boolean toBool(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Object getPkValue() {
        if (open) return values.get("id");
        DynamicProperty p = type.getProperty("id");
        return p == null ? null : values.get(p.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public String getString(IDataEntityProperty p) { return getString(p.getName()); }

    public long getLong(String name) {
        Object raw = open ? null : values.get(name);
        if (raw instanceof Ref) {
            return toNumber(((Ref) raw).id).longValue();
        }
        Object v = get(name);
        return v == null ? 0L : toNumber(v).longValue();
    }

    public long getLong(IDataEntityProperty p) { return getLong(p.getName()); }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : toNumber(v).intValue();
    }

    public int getInt(int index) {
        Object v = get(index);
        return v == null ? 0 : toNumber(v).intValue();
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        Number n = toNumber(v);
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) { return getBigDecimal(p.getName()); }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(IDataEntityProperty p) { return getDate(p.getName()); }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
