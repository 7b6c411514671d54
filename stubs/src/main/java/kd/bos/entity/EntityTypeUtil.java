// Stand-in for the host's entity type helper: the filter columns of an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {

    /** A column per plain field, a number and a name column per reference; not the key or collections. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicProperty p : entityType.getProperties()) {
            if (p == entityType.getPrimaryKey() || p instanceof DynamicCollectionProperty) {
                continue;
            }
            if (p instanceof DynamicComplexProperty) {
                columns.add(column(p.getName() + ".number", "string"));
                columns.add(column(p.getName() + ".name", "string"));
            } else {
                columns.add(column(p.getName(), p.getDataType()));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String type) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("type", type);
        return column;
    }
}
