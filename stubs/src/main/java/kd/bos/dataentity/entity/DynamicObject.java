/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

/**
 * An object of a dynamic type. A reference field may hold the referenced key until it is read;
 * reading it then loads the object from the stand-in's store. "field_id" reads a reference's key.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set(type.getPrimaryKey().getName(), pk);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk.getName());
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                Object ref = values.get(name.substring(0, name.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? 0L : ref;
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(name.substring(dot + 1));
                }
                return null;
            }
            throw new IllegalArgumentException("The type " + type.getName() + " has no property " + name);
        }
        name = prop.getName();
        Object value = values.get(name);
        if (prop instanceof EntryProp) {
            if (value == null) {
                value = prop instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(((EntryProp) prop).getItemType(), this)
                        : new DynamicObjectCollection(((EntryProp) prop).getItemType(), this);
                values.put(name, value);
            }
            return value;
        }
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = DataStore.get().load(((BasedataProp) prop).getBaseEntityId(), value);
            values.put(name, ref);
            return ref;
        }
        if (value == null && !values.containsKey(name) && prop instanceof DynamicProperty) {
            return ((DynamicProperty) prop).getDefaultValue();
        }
        return value;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("The type " + type.getName() + " has no property " + name);
        }
        name = prop.getName();
        if (prop instanceof MulBasedataProp) {
            value = ((MulBasedataProp) prop).toRows(value);
        }
        if (prop instanceof EntryProp) {
            DynamicObjectCollection col = (DynamicObjectCollection) get(name);
            col.clear();
            if (prop instanceof MulBasedataProp && (value instanceof Object[] || value instanceof String)) {
                for (Object pk : value instanceof String ? ((String) value).split(",") : (Object[]) value) {
                    col.addNew().set("fbasedataid", pk);
                }
            } else if (value instanceof Iterable) {
                for (Object row : (Iterable<?>) value) {
                    col.add((DynamicObject) row);
                }
            }
            return;
        }
        values.put(name, prop instanceof DynamicProperty ? ((DynamicProperty) prop).convert(value) : value);
    }

    /** The raw value as held, a reference's key not resolved. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** The value of the property at this place in the type, as a long. */
    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    /** The value of the property at this place in the type. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }
}
