// Stand-in for the host's business data reader.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * In this stub onlyDbProperty is ignored; rows come from EntityStore.
 */
public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type, boolean onlyDbProperty) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : EntityStore.load(type, new QFilter("id", "in", pks).toArray(), null)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
