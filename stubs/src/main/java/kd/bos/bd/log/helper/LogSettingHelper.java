// Stand-in for the host's business-log settings: one row of t_bd_logsetting per log type.
package kd.bos.bd.log.helper;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LogSettingHelper {

    /** The setting row of the log type by lower-case column name, empty when none. */
    public static Map<String, Object> getRecord(String logType) {
        return DB.query(DBRoute.log, "select * from t_bd_logsetting where flogtype = ?", new Object[]{logType}, rs -> {
            Map<String, Object> record = new HashMap<>();
            if (rs.next()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    record.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
            }
            return record;
        });
    }

    /** The id of the log type's setting row, 0 when none. */
    public static Long getId(String logType) {
        Object id = getRecord(logType).get("fid");
        return id == null ? 0L : ((Number) id).longValue();
    }

    public static void updateRetainDaysById(Long id, Long periodDays, Long retainDays) {
        DB.execute(DBRoute.log, "update t_bd_logsetting set farchivea_period = ?, farchivea_retaindays = ? where fid = ?",
                periodDays, retainDays, id);
    }
}
