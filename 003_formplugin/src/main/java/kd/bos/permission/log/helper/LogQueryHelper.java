/*
 * Finds permission log ids by keyword over the affected users. It builds one query whose WHERE
 * clause ORs a substring match on user number, name and username for each keyword. The distinct
 * fperm_logid values are gathered into a set.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 权限日志查询
 */
public class LogQueryHelper {

    /**
     * 影响用户的编码、姓名或用户名包含任一关键字的日志id
     */
    public static Set<Long> getLogIdSet(List<String> keywords) {
        Set<Long> logIds = new HashSet<>();
        // Null or empty keywords return an empty set without running a query.
        if (keywords == null || keywords.isEmpty()) {
            return logIds;
        }
        List<String> conditions = new ArrayList<>(keywords.size());
        List<Object> params = new ArrayList<>(keywords.size() * 3);
        for (String keyword : keywords) {
            // Example: keywords ["u80", "ali"] give two groups joined by " or " and six
            // parameters, "%u80%" three times then "%ali%" three times, matching the placeholder
            // order.
            conditions.add("fuser_number like ? or fuser_name like ? or fuser_username like ?");
            for (int i = 0; i < 3; i++) {
                // Keywords are bound as parameters, but a % or _ inside a keyword still acts as a
                // LIKE wildcard.
                params.add("%" + keyword + "%");
            }
        }
        String sql = "select distinct fperm_logid from t_perm_log_user where " + String.join(" or ", conditions);
        return DB.query(DBRoute.log, sql, params.toArray(), rs -> {
            while (rs.next()) {
                logIds.add(rs.getLong(1));
            }
            return logIds;
        });
    }
}
