// Stand-in for the host's licence helper: users' licence-group changes, recorded in the stand-in
// database (t_lic_usergroup, t_lic_userdif).
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LicenseServiceHelper {

    /** Removes the users from every licence group. */
    public static void deleteUserLic(Set<Long> userIds) {
        record("DELETE FROM t_lic_usergroup WHERE fuserid = ?", userIds);
    }

    /** Records the users whose licence groups are to be recomputed. */
    public static void addUsers2LicGroupDif(Set<Long> userIds) {
        record("INSERT INTO t_lic_userdif (fuserid, fcreatetime) VALUES (?, CURRENT_TIMESTAMP)", userIds);
    }

    /** Host side: runs the statement once per user id. */
    public static void record(String sql, Collection<Long> userIds) {
        List<Object[]> rows = new ArrayList<>();
        for (Long userId : userIds) {
            rows.add(new Object[]{userId});
        }
        DB.executeBatch(DBRoute.base, sql, rows);
    }
}
