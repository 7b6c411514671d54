/*
 * Reads one row of a permission log detail table by log id. It selects the columns named by the
 * map's values and returns their text under the matching alias keys.
 */
package kd.bos.permission.log.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 权限日志明细表的读取
 */
public class PermLogUtil {

    /**
     * 明细表 table 中日志 logId 那一行的列，按别名取（值为列的文本）；没有该行时为 null
     */
    public static Map<String, String> selectSingleFromInfo(Map aliasToColumn, Long logId, String table) {
        // Fixing the aliases in a list gives one order, so result column i + 1 always matches
        // aliases.get(i).
        List<String> aliases = new ArrayList<>(aliasToColumn.keySet());
        List<String> columns = new ArrayList<>(aliases.size());
        aliases.forEach(alias -> columns.add((String) aliasToColumn.get(alias)));
        // Table and column names go into the SQL text; only logId is bound as a parameter.
        String sql = "select " + String.join(", ", columns) + " from " + table + " where fperm_logid = ?";
        return DB.query(DBRoute.log, sql, new Object[] { logId }, rs -> {
            // Only the first matching row is read, and no row gives null.
            if (!rs.next()) {
                return null;
            }
            Map<String, String> result = new HashMap<>(aliases.size());
            for (int i = 0; i < aliases.size(); i++) {
                result.put(aliases.get(i), rs.getString(i + 1));
            }
            return result;
        });
    }
}
