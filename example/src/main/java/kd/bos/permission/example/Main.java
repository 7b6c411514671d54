package kd.bos.permission.example;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.web.api.ClearAllPermCacheApi;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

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

        // Operation: save two new users (staff type, one org), as the user list's Save does.
        DB.execute(DBRoute.base, "MERGE INTO t_sec_usertype (fid, fname, fcategory) KEY (fid) VALUES (1, '员工', '1')");
        DB.execute(DBRoute.base, "MERGE INTO t_org_org (fid, fname) KEY (fid) VALUES (100000, '总部')");
        DB.execute(DBRoute.base, "MERGE INTO t_org_structure (fid, forgid) KEY (fid) VALUES (100001, 100000)");
        DynamicObject[] users = new DynamicObject[2];
        String[][] data = {{"张三", "13800000001"}, {"李四", "+86-13800000002"}};
        for (int i = 0; i < users.length; i++) {
            users[i] = BusinessDataServiceHelper.newDynamicObject("bos_user");
            users[i].set("name", data[i][0]);
            users[i].set("phone", data[i][1]);
            users[i].set("enable", true);
            users[i].getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", 1L);
            users[i].getDynamicObjectCollection("entryentity").addNew().set("dpt", 100000L);
        }
        System.out.println("bos_user save -> " + OperationServiceHelper.executeOperate("save", "bos_user", users, null));
        ThreadPools.awaitTasks();
        for (DynamicObject user : users) {
            System.out.println("  " + user.getString("username") + " " + user.getString("phone"));
        }
    }
}
