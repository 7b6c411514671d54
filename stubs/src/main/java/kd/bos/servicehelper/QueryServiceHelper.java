// Stand-in for the host's query service: selected fields of an entity's rows as a data set.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * The algoKey is ignored in this stub, while the host uses it to name the data set.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.query(EntityMetadataCache.getDataEntityType(entity), selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return ORM.create().toPlainDynamicObjectCollection(queryDataSet("", entity, selectFields, filters, null));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        try (DataSet ds = EntityStore.query(EntityMetadataCache.getDataEntityType(entity), "id", filters, null, 1)) {
            return ds.hasNext();
        }
    }
}
