// Stand-in for the host's permission service contract; the project implements it.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.permission.model.CheckDimObjParam;

public interface PermissionService {

    /** 1 when the user holds the item on the entity for that dimension, else 0. */
    int checkPermission(long userId, String dimType, long dimId, String bizAppId, String entityId, String permItemId);

    /** The params that fail the check. */
    List<CheckDimObjParam> checkPermissionBatch(long userId, String bizAppId, String entityId, String permItemId,
                                                List<CheckDimObjParam> dimObjs);

    boolean matchDataRule(long userId, String bizAppId, String entityName, String permItemId, Object pkValue,
                          Object extParam);

    void clearAllCache();
}
