package kd.bos.permission.example;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.permission.web.api.ClearAllPermCacheApi;

/**
 * Plays the host once: boots the stand-in (database with every module's schema, a request
 * context for a user) and drives each kind of start that the project offers, printing what each
 * returned.
 */
public class Main {

    public static void main(String[] args) {
        RequestContext.create(1001L, 100000L);

        // Web API: clear every permission cache.
        System.out.println("web api clearAllPermCache -> " + new ClearAllPermCacheApi().doCustomService(new HashMap<>()));

        // Operation: delete a common role that nothing uses (RoleDelValidator checks it first).
        DB.execute(DBRoute.permission, "insert into t_perm_role(fid,fnumber,fenable) values(?,?,?)", "exrole", "EXROLE", "0");
        System.out.println("delete perm_role -> " + OperationServiceHelper.executeOperate("delete", "perm_role",
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle("exrole", "perm_role")}, null));
    }
}
