/*
 * Deletes the Yzj sync log rows of the given users in one statement, with one placeholder per id,
 * so three ids give IN (?,?,?); a null or empty list returns early.
 */
package kd.bos.sec.user.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 云之家同步日志
 */
public class YptSynLogUtils {

    /**
     * 删除用户的云之家同步日志
     */
    public static void deleteLogByUserIds(List<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        DB.execute(DBRoute.base, "DELETE FROM t_sec_yzjsynlog WHERE fuserid IN ("
                + String.join(",", Collections.nCopies(userIds.size(), "?")) + ")", userIds.toArray());
    }
}
