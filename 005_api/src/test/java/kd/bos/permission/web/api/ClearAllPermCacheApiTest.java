/*
 * Checks that permission answers are cached. After the user-role row is deleted straight from the
 * table, checkPermission still returns 1. Only after ClearAllPermCacheApi runs does it return 0.
 * The API must also report success, with data isSuccess "true" and an empty msg.
 */
package kd.bos.permission.web.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

class ClearAllPermCacheApiTest {

    @Test
    void aGrantRemovedInTheTablesIsSeenAfterTheCall() {
        DB.execute(DBRoute.permission, "INSERT INTO t_perm_role (fid) VALUES ('j3role')");
        DB.execute(DBRoute.permission, "INSERT INTO t_perm_rolepermitem VALUES ('j3role', '', 'bos_user', 'j3item')");
        DB.execute(DBRoute.permission, "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES (31, 3301, 'j3role', 100000)");
        PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
        assertEquals(1, service.checkPermission(3301, "DIM_ORG", 100000, "", "bos_user", "j3item"));

        DB.execute(DBRoute.permission, "DELETE FROM t_perm_userrole WHERE fid = 31");
        // Still 1: the cached grant outlives the deleted row.
        assertEquals(1, service.checkPermission(3301, "DIM_ORG", 100000, "", "bos_user", "j3item"));

        ApiResult result = new ClearAllPermCacheApi().doCustomService(new HashMap<>());
        assertTrue(result.getSuccess());
        assertEquals(Map.of("isSuccess", "true", "msg", ""), result.getData());
        assertEquals(0, service.checkPermission(3301, "DIM_ORG", 100000, "", "bos_user", "j3item"));
    }
}
