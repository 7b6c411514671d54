// Stand-in for the host's data object: property values by key, typed by its entity type.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.EntityStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                values.put(property.getName(), new DynamicObjectCollection(
                        ((DynamicCollectionProperty) property).getItemType(), this));
            } else {
                values.put(property.getName(), property.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    private DynamicProperty property(String key) {
        DynamicProperty property = type.findProperty(key);
        if (property == null && !values.containsKey(key)) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + key);
        }
        return property;
    }

    /** The value; a reference is read as the referenced object. */
    public Object get(String key) {
        DynamicProperty property = property(key);
        if (property instanceof DynamicComplexProperty) {
            return getDynamicObject(key);
        }
        return values.get(key);
    }

    public void set(String key, Object value) {
        DynamicProperty property = property(key);
        // Only the current-language text of a LocaleString is kept, so this stub stores a
        // multilingual value as one plain string.
        if (value instanceof LocaleString) {
            value = value.toString();
        }
        // Only primary-key values are converted here, for example "42" to 42L for a long key.
        // Every other property keeps the value exactly as given, with no type check or conversion
        // in this stub.
        if (property == type.getPrimaryKey() && property != null && value != null) {
            if ("long".equals(property.getDataType())) {
                value = Long.valueOf(value.toString());
            } else if ("string".equals(property.getDataType())) {
                value = value.toString();
            }
        }
        values.put(key, value);
    }

    public Object getPkValue() {
        return values.get(type.getPrimaryKey().getName());
    }

    public String getString(String key) {
        Object value = values.get(key);
        property(key);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        property(key);
        return toLong(values.get(key));
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        property(key);
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public Date getDate(String key) {
        property(key);
        return (Date) values.get(key);
    }

    /** The referenced object; a value held as an id is loaded on first read. */
    public DynamicObject getDynamicObject(String key) {
        DynamicProperty property = property(key);
        Object value = values.get(key);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (property instanceof DynamicComplexProperty) {
            long id = toLong(value);
            if (id == 0 && !(value instanceof String)) {
                return null;
            }
            DynamicObject loaded = EntityStore.loadReference((DynamicComplexProperty) property, value);
            values.put(key, loaded);
            return loaded;
        }
        throw new ClassCastException(key + " is not a reference");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        property(key);
        return (DynamicObjectCollection) values.get(key);
    }

    /** Host side: the raw value as stored, a reference as its id. */
    public Object getRaw(String key) {
        Object value = values.get(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
