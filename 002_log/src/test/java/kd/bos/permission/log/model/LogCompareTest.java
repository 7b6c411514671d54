/*
 * Compares a user's dimension grants and field controls before and after a change, then saves the
 * differences. The list helper turns triples of dimension id, key and dimension name into entries
 * through Jackson. Unknown properties are ignored, so one map shape can feed both LogDimDis and
 * LogDimField. keys flattens a result list into sorted dimension, key and description strings, so
 * the comparison's output order does not matter. count then checks how many rows save2DB wrote
 * under a given log id.
 */
package kd.bos.permission.log.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Comparing a user's dimension grants and field controls before and after, and saving the changes. */
class LogCompareTest {
    static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    static <T> List<T> list(Class<T> type, Object... dimKeyName) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < dimKeyName.length; i += 3) {
            // The key fills both permItemId and fieldName. controlMode is "0" only for the key f0
            // and "1" otherwise. userId is supplied but ignored where the type has no such field.
            list.add(MAPPER.convertValue(Map.of("entityId", "bos_user", "dimId", dimKeyName[i], "permItemId", dimKeyName[i + 1],
                    "fieldName", dimKeyName[i + 1], "controlMode", dimKeyName[i + 1].equals("f0") ? "0" : "1",
                    "dimName", dimKeyName[i + 2], "userId", 61), type));
        }
        return list;
    }

    static String keys(Object rows) {
        return ((List<?>) rows).stream().map(r -> r instanceof LogDimDis d ? d.getDimId() + d.getPermItemId() + d.getOpDesc()
                : ((LogDimField) r).getDimId() + ((LogDimField) r).getFieldName() + ((LogDimField) r).getOpDesc())
                .sorted().collect(Collectors.joining(","));
    }

    static int count(String table, long logId) {
        return DB.query(DBRoute.log, "select count(*) from " + table + " where fperm_logid = ?", new Object[]{logId},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void dimensionGrants() {
        List<LogDimDis> pre = list(LogDimDis.class, 71, "p1", "A", 72, "p1", "B", 73, "p1", "C");
        // Dimension 71 only renames A to A2 and is not reported. 72 switches p1 to p2 and shows up
        // as one delete and one add. 73 is deleted and 74 is added.
        List<LogDimDis> after = list(LogDimDis.class, 71, "p1", "A2", 72, "p2", "B", 74, "p1", "D");
        Map<String, Object> diff = LogDimDis.logCompareMutiThread(pre, after);
        assertEquals("72p1删除功能权限,73p1删除功能权限", keys(diff.get("del")));
        assertEquals("72p2新增功能权限,74p1新增功能权限", keys(diff.get("add")));
        List<LogDimDis> rows = new ArrayList<>((List<LogDimDis>) diff.get("del"));
        rows.addAll((List<LogDimDis>) diff.get("add"));
        LogDimDis.save2DB(rows, 1301L);
        // Two deletes plus two adds give four rows under log 1301.
        assertEquals(4, count("t_perm_log_diff_dimdis", 1301L));
        // The same three grants in another order and with blank names compare equal, so the result
        // is an empty map, not one with empty lists.
        assertEquals(Map.of(), LogDimDis.logCompareMutiThread(pre, list(LogDimDis.class, 73, "p1", "", 72, "p1", "", 71, "p1", "")));
        assertEquals(Map.of(), LogDimDis.logCompareMutiThread(List.of(), List.of()));
    }

    @Test
    void fieldControls() {
        List<LogDimField> pre = list(LogDimField.class, 71, "phone", "A", 72, "f0", "B", 73, "email", "C");
        // 71 phone is unchanged; 72 moves from f0 (mode 0) to email (mode 1); 73 email goes away;
        // 74 f0 (mode 0) is new.
        List<LogDimField> after = list(LogDimField.class, 71, "phone", "A", 72, "email", "B", 74, "f0", "D");
        Map<String, Object> diff = LogDimField.logCompareMutiThread(pre, after);
        // Neither the removed 72 f0 entry nor the added 74 f0 entry appears, since entries with
        // control mode "0" are reported in neither list.
        assertEquals("73email删除字段权限", keys(diff.get("del")));
        assertEquals("72email新增字段权限", keys(diff.get("add")));
        LogDimField.save2DB((List<LogDimField>) diff.get("del"), 1302L);
        assertEquals(1, count("t_perm_log_diff_dimfield", 1302L));
        // Dropping only the mode-0 entry 72 f0 leaves no difference, so the map is empty.
        assertEquals(Map.of(), LogDimField.logCompareMutiThread(pre, list(LogDimField.class, 71, "phone", "", 73, "email", "")));
    }
}
