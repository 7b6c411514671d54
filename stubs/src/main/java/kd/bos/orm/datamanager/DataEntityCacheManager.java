// Stand-in for the host's data-entity cache of an entity type. The stand-in's "FromCache" loads read
// the database and keep no cached entities, so there is nothing to remove.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public void removeByDt() {
    }
}
