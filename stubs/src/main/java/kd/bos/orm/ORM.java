// Stand-in for the host's ORM entry point.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * The algoKey is ignored in this stub, while the host uses it to name the data set it returns.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return EntityStore.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBys, 0);
    }

    /** The rows of the data set as plain objects keyed by column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = EntityStore.plainType(ds.getColumnNames());
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < ds.getColumnNames().size(); i++) {
                obj.set(ds.getColumnNames().get(i), row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }
}
