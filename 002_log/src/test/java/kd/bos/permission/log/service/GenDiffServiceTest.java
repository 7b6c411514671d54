/*
 * Runs the host log service's diff generation against pending PERM log rows and checks the detail
 * tables it fills. The BeforeAll step inserts users 61 to 63 with localized names, login names and
 * phones, orgs 71 and 72, roles r6a and r6b, group 81 holding users 61 and 62, and user 63 holding
 * r6a on org 71. Each test writes one t_perm_log row through log, which immediately calls
 * genDiff2DB for perm with a count of 10 and requires true. The test then reads the new rows by
 * fperm_logid and, through assertDone, the flag, result and affected users.
 */
package kd.bos.permission.log.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The host's log service asks for the diffs of the pending PERM logs. */
class GenDiffServiceTest {
    /**
     * Shared across tests and bumped before each insert, so every log row gets a fresh id,
     * starting from 601.
     */
    static long nextLog = 600;

    @BeforeAll
    static void data() {
        for (Object[] u : new Object[][]{{61L, "u61", "张三", "zs"}, {62L, "u62", "李四", "ls"}, {63L, "u63", "王五", "ww"}}) {
            // ftruename here is only "-"; the localized name in t_sec_user_l is what the tests
            // expect in user name columns. Phone is 139 followed by the id, for example 13961.
            sql("insert into t_sec_user (fid, fnumber, ftruename, fphone) values (?, ?, ?, ?)", u[0], u[1], "-", "139" + u[0]);
            sql("insert into t_sec_user_l (fid, flocaleid, ftruename) values (?, 'zh_CN', ?)", u[0], u[2]);
            sql("insert into t_sec_user_u (fid, fusername) values (?, ?)", u[0], u[3]);
        }
        sql("insert into t_org_org (fid, fnumber, fname) values (71, 'o71', '华南'), (72, 'o72', '华北')");
        sql("insert into t_perm_role (fid, fnumber, fname) values ('r6a', 'ra', '出纳'), ('r6b', 'rb', '会计')");
        sql("insert into t_sec_usergroup (fid, fnumber, fname) values (81, 'g81', '财务组')");
        sql("insert into t_perm_usrgrpuser (fusrgrpid, fuserid) values (81, 61), (81, 62)");
        // Makes user 63 the holder of r6a; since every log row names r6a in fop_item_id,
        // role-level changes list that user as affected.
        sql("insert into t_perm_userrole (fid, fuserid, froleid, forgid) values (91, 63, 'r6a', 71)");
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.log, sql, params);
    }

    static long log(String busiType, Object diff, String pre, String after) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(new ObjectMapper().writeValueAsBytes(diff));
        }
        // A String diff is stored as written, so tests can supply raw or broken content. Any other
        // value is stored as Base64 of its gzipped JSON.
        String content = diff instanceof String ? (String) diff : Base64.getEncoder().encodeToString(out.toByteArray());
        long id = ++nextLog;
        sql("insert into t_perm_log (fid, fbusi_type, fdiff_content, fpre_data, fafter_data, fop_item_id) values (?, ?, ?, ?, ?, 'r6a')",
                id, busiType, content, pre, after);
        // Processing happens inside log, so the returned id already points at a finished row.
        assertTrue(GenDiffService.genDiff2DB(new ExtHandleMsg("perm", 10)));
        return id;
    }

    static List<String> col(String table, String column, long logId) {
        return DB.query(DBRoute.log, "select " + column + " from " + table + " where fperm_logid = ? order by fid",
                new Object[]{logId}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
    }

    /**
     * Joins the done flag with the result text, so success reads as "1success".
     */
    static String result(long logId) {
        return DB.query(DBRoute.log, "select fhas_gendiff || fgendiff_result from t_perm_log where fid = ?", new Object[]{logId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    static void assertDone(long logId, String... userNames) {
        assertEquals("1success", result(logId));
        List<String> users = col("t_perm_log_user", "fuser_name", logId);
        // Sorted before comparing, since the service may write affected users in any order.
        assertEquals(List.of(userNames), users.stream().sorted().toList());
    }

    static Map<String, Object> perm(String type, Object... more) {
        // Common grant fields for a user direct save. dataChangeType is given as the enum name,
        // and the pairs in more are added or overwritten on top.
        Map<String, Object> m = new HashMap<>(Map.of("appId", "app6", "entityId", "bos_user", "permItemId", "p6",
                "dimId", 71, "dimType", "DIM_ORG", "includesuborg", "1", "dataChangeType", type, "dataChangeTypeDesc", type));
        for (int i = 0; i < more.length; i += 2) {
            m.put((String) more[i], more[i + 1]);
        }
        return m;
    }

    @Test
    void orgUserAssignment() throws Exception {
        long id = log("common_role_assignorguser", Map.of("langStr", "zh_CN",
                "del", List.of(Map.of("fuserid", 61, "froleid", "r6a", "forgid", 71, "fdimtype", "DIM_ORG", "fisincludesuborg", "1")),
                "add", List.of(Map.of("fuserid", 62, "froleid", "r6a", "forgid", 72, "fdimtype", "DIM_ORG", "fisincludesuborg", "0",
                        "fstarttime", 1700000000000L)),
                "update", List.of()), null, null);
        assertEquals(List.of("删除组织用户", "新增组织用户"), col("t_perm_log_diff_dimuser", "fop_desc", id));
        // The deleted entry on org 71 with sub-orgs reads as 华南, included, 张三; the added one on
        // org 72 without sub-orgs reads as 华北, not included, 李四. Rows come back in fid order,
        // deletes first.
        assertEquals(List.of("华南包含张三", "华北不包含李四"),
                col("t_perm_log_diff_dimuser", "fdim_name || finclude_suborg_desc || fuser_name", id));
        assertEquals(1, col("t_perm_log_diff_dimuser", "fstarttime", id).stream().filter(t -> t != null).count());
        assertDone(id, "张三", "李四");
    }

    @Test
    void userGroupRoleDimension() throws Exception {
        long id = log("common_role_assigndimusrgrp", Map.of("langStr", "zh_CN", "del", List.of(), "update", List.of(),
                "add", List.of(Map.of("usrGrpId", 81, "roleId", "r6a", "dimId", 71, "dimType", "DIM_ORG", "includeSub", "1"))), null, null);
        // Group 81, role r6a and org 71 with sub-orgs resolve to their names. An add stores
        // fdatachange_type 1.
        assertEquals(List.of("财务组出纳华南包含1新增组织用户组"), col("t_perm_log_diff_ugroledim",
                "fusrgrp_name || frole_name || fdim_name || finclude_sub_desc || fdatachange_type || fop_desc", id));
        // Affected users are the members of group 81, that is users 61 and 62.
        assertDone(id, "张三", "李四");
    }

    @Test
    void roleBatchAssignPermission() throws Exception {
        long id = log("common_role_batchassignperm", Map.of("langStr", "zh_CN", "del", List.of(),
                "add", List.of(Map.of("permItemId", "p6", "permItemName", "查看", "entityId", "bos_user", "appId", "app6"))), null, null);
        assertEquals(List.of("查看新增功能权限"), col("t_perm_log_diff_funcperm", "fperm_item_name || fop_desc", id));
        // A role-level permission change affects the holder of r6a, user 63.
        assertDone(id, "王五");
    }

    @Test
    void userDirectSave() throws Exception {
        Map<String, Object> field = Map.of("entityId", "bos_user", "fieldName", "phone", "controlMode", "1", "dimId", 71,
                "dataChangeType", "DEL", "dataChangeTypeDesc", "删除");
        long id = log("userdirect_save", Map.of("langStr", "zh_CN", "influenceUsers", List.of("61"),
                "diffDimFuncMap", Map.of("del", List.of(), "add", List.of(perm("ADD"))),
                "diffDimFieldMap", Map.of("del", List.of(field), "add", List.of()),
                "diffDrAndPrMap", Map.of(
                        "newDrMap", Map.of("delDr", List.of(), "addDr", List.of(perm("ADD", "drId", "dr6")), "updateDr", List.of()),
                        "newDrPrMap", Map.of("delDrPr", List.of(), "addDrPr", List.of(), "updateDrPr",
                                List.of(perm("UPDATE", "drId", "dr6", "propKey", "phone"))))), null, null);
        // The expected values show the stored type codes: ADD as 1 here, DEL as 0 in the field
        // row, UPDATE as 2 in the property row.
        assertEquals(List.of("1p6"), col("t_perm_log_diff_dimfunc", "fdatachange_type || fperm_item_id", id));
        assertEquals(List.of("0phone"), col("t_perm_log_diff_dimfield", "fdatachange_type || ffield_name", id));
        assertEquals(List.of("1dr6"), col("t_perm_log_diff_dimnewdr", "fdatachange_type || fdr_id", id));
        assertEquals(List.of("2dr6phone"), col("t_perm_log_diff_dimnewdrp", "fdatachange_type || fdr_id || fprop_key", id));
        // influenceUsers names only 61, so only that user is recorded.
        assertDone(id, "张三");
    }

    @Test
    void userAssignCommonRole() throws Exception {
        long id = log("userassignrole_save", Map.of("langStr", "zh_CN",
                "diffPURMap", Map.of("add", List.of(
                        Map.of("fuserid", 62, "froleid", "r6b", "forgid", 72, "fdimtype", "DIM_ORG", "fisincludesuborg", "0"))),
                "diffDimDisMap", Map.of("del", List.of(perm("DEL", "userId", 63)))), null, null);
        assertEquals(List.of("会计华北不包含新增组织用户"),
                col("t_perm_log_diff_dimrole", "frole_name || fdim_name || finclude_suborg_desc || fop_desc", id));
        assertEquals(List.of("0p6"), col("t_perm_log_diff_dimdis", "fdatachange_type || fperm_item_id", id));
        // The role assignment adds user 62 and the dimension grant names user 63, so both are
        // affected.
        assertDone(id, "李四", "王五");
    }

    @Test
    void userAssignBusinessRoleFromImages() throws Exception {
        // Empty diff content: the business-role changes come from the before and after images. b2
        // is in both and is not reported.
        long id = log("userassignbusirole_save", "", "{\"busiRoleList\":[{\"roleNumber\":\"b1\",\"roleName\":\"B1\"},"
                + "{\"roleNumber\":\"b2\",\"roleName\":\"B2\"}],\"affectUserList\":[]}",
                "{\"busiRoleList\":[{\"roleNumber\":\"b2\",\"roleName\":\"B2\"},{\"roleNumber\":\"b3\",\"roleName\":\"B3\"}],"
                + "\"affectUserList\":[{\"fid\":61,\"fnumber\":\"u61\",\"ftruename\":\"张三\"}]}");
        // Deletions are written before additions, matching LogBusiRole.logCompare.
        assertEquals(List.of("B1删除业务角色", "B3新增业务角色"), col("t_perm_log_diff_busirole", "frole_name || fop_desc", id));
        // Affected users come from the after image's affectUserList.
        assertDone(id, "张三");
    }

    @Test
    void userGroupUsers() throws Exception {
        long id = log("usergroup_manageuser", Map.of("langStr", "zh_CN",
                "del", List.of(Map.of("usrGrpId", 81, "userId", 63, "fromType", "0")),
                "add", List.of(Map.of("usrGrpId", 81, "userId", 61, "fromType", "1"))), null, null);
        // Worked row for user 63: username ww, phone 13963, id 63, fromType 0 shown as a manual
        // add. User 61 with fromType 1 is shown as synced.
        assertEquals(List.of("财务组王五ww1396363手动添加删除用户组用户关系", "财务组张三zs1396161同步新增用户组用户关系"),
                col("t_perm_log_diff_usrgrpu", "fusrgrp_name || fuser_name || fuser_username || fphone || fuser_id || ffrom_type_desc || fop_desc", id));
        assertDone(id, "张三", "王五");
    }

    @Test
    void failingRowRecordsItsError() throws Exception {
        long bad = log("usergroup_manageuser", "not base64!", null, null);
        // The row is still marked done, and the decoding error message is stored in its result.
        assertTrue(result(bad).startsWith("1Illegal base64 character"), result(bad));
        long noUsers = log("common_role_assignuserorg", Map.of("langStr", "zh_CN", "del", List.of(), "add", List.of(), "update", List.of()),
                null, null);
        // Empty change lists still succeed, with no affected users.
        assertDone(noUsers);
        long unknown = log("no_such_type", Map.of(), null, null);
        // A business type with no handler still ends with its done flag at 1.
        assertEquals("1", DB.query(DBRoute.log, "select fhas_gendiff from t_perm_log where fid = ?", new Object[]{unknown},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void invalidMessagesAndOtherLogTypes() {
        // A zero count, an empty or foreign log type, or no pending rows all make genDiff2DB
        // return false.
        assertFalse(GenDiffService.genDiff2DB(new ExtHandleMsg("perm", 0)));
        assertFalse(GenDiffService.genDiff2DB(new ExtHandleMsg("", 5)));
        assertFalse(GenDiffService.genDiff2DB(new ExtHandleMsg("bd", 5)));
        assertFalse(GenDiffService.genDiff2DB(new ExtHandleMsg("perm", 5)), "nothing pending");
        // Without the log.es.perm system property, genDiff2Es throws; with it set, the same call
        // returns normally.
        assertThrows(RuntimeException.class, () -> GenDiffService.genDiff2Es(new ExtHandleMsg("perm", 5), "idx"));
        System.setProperty("log.es.perm", "{\"ip\":\"127.0.0.1\"}");
        GenDiffService.genDiff2Es(new ExtHandleMsg("perm", 5), "idx");
        // Cleared so the property does not leak into other tests in the same JVM.
        System.clearProperty("log.es.perm");
    }
}
