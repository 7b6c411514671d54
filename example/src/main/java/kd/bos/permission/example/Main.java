package kd.bos.permission.example;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.permission.servicehelper.PermAdgUpgradeServiceImpl;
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

        // Upgrade tool: the hook run after the SQL scripts moves old administrators into admin groups.
        System.out.println("upgrade old administrators -> "
                + new PermAdgUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql"));
    }
}
