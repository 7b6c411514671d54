// Stand-in for the host's entity type: its table, primary key and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final String alias;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty primaryKey;

    /**
     * @param alias the entity's table, null for a type that is not stored
     */
    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    /** The table. */
    public String getAlias() {
        return alias;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        addProperty(primaryKey);
        this.primaryKey = primaryKey;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    /** The property of that name (any case), null when none. */
    public DynamicProperty findProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    public DynamicProperty getProperty(String name) {
        return findProperty(name);
    }
}
