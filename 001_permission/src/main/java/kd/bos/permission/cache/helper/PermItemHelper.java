/*
 * Reads a permission item's name from the permission database with one parameterized query on
 * t_perm_permitem by fid.
 */
package kd.bos.permission.cache.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 权限项
 */
public class PermItemHelper {

    /** 权限项名称，没有该权限项时为 "" */
    public static String getPermItemNameById(String permItemId) {
        return DB.query(DBRoute.permission, "SELECT fname FROM t_perm_permitem WHERE fid = ?", new Object[]{permItemId},
                rs -> rs.next() ? rs.getString(1) : "");
    }
}
