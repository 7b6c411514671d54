// Stand-in for the host's save service: writes objects through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        EntityStore.save(objects);
        for (DynamicObject obj : objects) {
            obj.getDataEntityState().setFromDatabase(true);
        }
        return objects;
    }
}
