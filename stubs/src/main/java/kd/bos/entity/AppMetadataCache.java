// Stand-in for the host's app metadata cache, over the host's app table t_meta_bizapp.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

    /** The app of that number or id, null when there is none. */
    public static AppInfo getAppInfo(String appNumberOrId) {
        return DB.query(DBRoute.meta, "SELECT fid, fnumber, fname, fallusersapp FROM t_meta_bizapp WHERE fnumber = ? OR fid = ?",
                new Object[]{appNumberOrId, appNumberOrId}, rs -> rs.next()
                        ? new AppInfo(rs.getString(1), rs.getString(2), rs.getString(3), "1".equals(rs.getString(4))) : null);
    }
}
