// Stand-in for the host's user history: one row per user and change in t_sec_userhistory.
package kd.bos.org.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserHistoryUtils {

    public static void saveUserDeleteHistory(List<Long> userIds) {
        save(userIds, "delete");
    }

    public static void saveUserHistory(List<Long> userIds, boolean isUpdate) {
        save(userIds, isUpdate ? "update" : "add");
    }

    private static void save(List<Long> userIds, String type) {
        List<Object[]> rows = new ArrayList<>();
        Date now = new Date();
        for (Long userId : userIds) {
            rows.add(new Object[]{DB.genLongId("t_sec_userhistory"), userId, type, now});
        }
        DB.executeBatch(DBRoute.base, "INSERT INTO t_sec_userhistory (fid, fuserid, fchangetype, fcreatetime) VALUES (?,?,?,?)", rows);
    }
}
