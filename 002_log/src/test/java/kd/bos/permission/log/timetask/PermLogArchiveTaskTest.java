/*
 * Exercises the archive task and the archive clean task against the log database. Each test writes
 * the perm log setting row and seeds rows in t_perm_log, its child tables or t_perm_log_archive.
 * It then runs a task and reads the tables back with plain SQL on DBRoute.log. The setting table
 * is emptied after every test, so a test has no setting unless it writes one.
 */
package kd.bos.permission.log.timetask;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The scheduler runs the archive and archive clean tasks. */
class PermLogArchiveTaskTest {
    /**
     * Child tables whose rows point at a log through fperm_logid. When a log is archived, the
     * archive test expects that log's rows to be deleted from each of them.
     */
    static final String[] CHILDREN = {"t_perm_log_user", "t_perm_log_diff_dimdis", "t_perm_log_diff_ugroledim", "t_perm_log_diff_usrgrpu"};

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.log, sql, params);
    }

    /**
     * Worked example: daysAgo(8) is the current time minus 8 × 86,400,000 ms. The L suffix makes
     * the product a long, so large day counts cannot overflow int.
     */
    static Timestamp daysAgo(int days) {
        return new Timestamp(System.currentTimeMillis() - days * 86_400_000L);
    }

    /**
     * Replaces the single setting row. A null enable leaves the table empty, which is the "missing
     * setting" case. The three parameters fill enable, period and retain days in column order.
     */
    static void setting(String enable, Integer period, Integer retain) {
        sql("delete from t_bd_logsetting");
        if (enable != null) {
            sql("insert into t_bd_logsetting values (1, 'perm', ?, ?, ?)", enable, period, retain);
        }
    }

    /**
     * Collects the first column of each result row in row order. No rows gives an empty list.
     */
    static List<Object> col(String sql) {
        return DB.query(DBRoute.log, sql, rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        });
    }

    /**
     * Runs the archive task first and then the clean task, each with a new request context and an
     * empty parameter map.
     */
    static void runBoth() {
        new PermLogArchiveTask().execute(RequestContext.create(1, 1), new HashMap<>());
        new PermLogArchiveCleanTask().execute(RequestContext.create(1, 1), new HashMap<>());
    }

    @AfterEach
    void clear() {
        setting(null, null, null);
    }

    @Test
    void archivesLogsOlderThanThePeriodAndDeletesTheirChildRows() {
        // Period 7: log 701 at 8 days old is past the period and gets archived, while 702 at 6
        // days stays.
        setting("1", 7, 30);
        sql("insert into t_perm_log (fid, fnumber, fpre_data, fhas_gendiff, foper_time) values (701, 'L701', 'pre', '1', ?), (702, 'L702', '', '1', ?)",
                daysAgo(8), daysAgo(6));
        for (String table : CHILDREN) {
            sql("insert into " + table + " (fid, fperm_logid) values (7011, 701), (7021, 702)");
        }
        new PermLogArchiveTask().execute(RequestContext.create(1, 1), new HashMap<>());
        assertEquals(List.of(702L), col("select fid from t_perm_log where fid in (701, 702)"));
        // The archived row keeps the number, pre data and gendiff flag, and its filing time must
        // fall within the last minute, so it is set when archiving runs.
        assertEquals(List.of("L701|pre|1|TRUE"), col("select fnumber || '|' || fpre_data || '|' || fhas_gendiff || '|' ||"
                + " (ffiling_time > dateadd(minute, -1, now())) from t_perm_log_archive where fid in (701, 702)"));
        for (String table : CHILDREN) {
            // In every child table only the row of log 702 is left.
            assertEquals(List.of(702L), col("select fperm_logid from " + table + " where fid in (7011, 7021)"), table);
        }
    }

    @Test
    void cleanDeletesArchiveRowsFiledBeforeTheRetainDays() {
        setting("1", 7, 30);
        // Retain 30: archive row 711, filed 31 days ago, is removed, and 712 at 29 days is kept.
        sql("insert into t_perm_log_archive (fid, ffiling_time) values (711, ?), (712, ?)", daysAgo(31), daysAgo(29));
        new PermLogArchiveCleanTask().execute(RequestContext.create(1, 1), new HashMap<>());
        assertEquals(List.of(712L), col("select fid from t_perm_log_archive where fid in (711, 712)"));
    }

    @Test
    void tasksDoNothingWhenTheSettingIsOffMissingOrEmpty() {
        sql("insert into t_perm_log (fid, fhas_gendiff, foper_time) values (721, '1', ?)", daysAgo(9));
        sql("insert into t_perm_log_archive (fid, ffiling_time) values (722, ?)", daysAgo(60));
        // Three cases: enable "0" with values set; no row at all ({null} has length 1, so period
        // and retain become null); enabled but with null period and retain. Any non-null value
        // becomes 1, which would catch the 9-day log and the 60-day archive row if a task ran.
        String[][] settings = {{"0", "1", "1"}, {null}, {"1", null, null}};
        for (String[] s : settings) {
            setting(s[0], s.length > 1 && s[1] != null ? 1 : null, s.length > 1 && s[2] != null ? 1 : null);
            runBoth();
            assertEquals(List.of(721L), col("select fid from t_perm_log where fid = 721"));
            assertEquals(List.of(722L), col("select fid from t_perm_log_archive where fid = 722"));
        }
        // Both rows outlive every case, so they are removed here; the @AfterEach step clears only
        // the settings.
        sql("delete from t_perm_log where fid = 721");
        sql("delete from t_perm_log_archive where fid = 722");
    }
}
