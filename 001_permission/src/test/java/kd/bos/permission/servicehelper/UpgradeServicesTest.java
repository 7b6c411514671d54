/*
 * Runs upgrade services on the basedata route as user 1 in org 100000 and checks the rows they
 * leave: the help parameter's knowledge_search flag, unique user names with a unique index, old
 * administrators in admin groups, and admin scheme details. Tests keep to fixed id ranges:
 * parameters 4000–4099, users 4100–4199, administrators 4200–4299 and scheme 4301. clean() deletes
 * these after each test and also drops the user-name index, so the next test starts without it.
 */
package kd.bos.permission.servicehelper;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class UpgradeServicesTest {

    @BeforeEach
    void context() {
        RequestContext.create(1L, 100000L);
    }

    @AfterEach
    void clean() {
        // A user is spread over three tables, the main row, localized names and user names, so all
        // three are cleared.
        for (String t : new String[]{"t_sec_user", "t_sec_user_u", "t_sec_user_l"}) {
            exec("DELETE FROM " + t + " WHERE fid BETWEEN 4100 AND 4199");
        }
        // IF EXISTS lets clean() run when no test created the index.
        exec("DROP INDEX IF EXISTS UX_T_SEC_User_U_UserName");
        exec("DELETE FROM t_bas_sysparameter WHERE fid BETWEEN 4000 AND 4099");
        exec("DELETE FROM t_bas_sysparaconsole WHERE fid = 4000");
        exec("DELETE FROM t_perm_oldadmin WHERE fuserid BETWEEN 4200 AND 4299");
        exec("DELETE FROM t_perm_admingroupuser WHERE fuserid BETWEEN 4200 AND 4299");
        exec("DELETE FROM t_perm_admingroup WHERE fid = 4290");
        exec("DELETE FROM t_perm_adminscheme WHERE fid = 4301");
        exec("DELETE FROM t_perm_adminschemefunc WHERE fschemeid = 4301");
        exec("DELETE FROM t_perm_adminschemedetail WHERE fschemeid = 4301");
    }

    private static void exec(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    private static String get(String sql, Object param) {
        return DB.query(DBRoute.basedata, sql, new Object[]{param}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static UpgradeResult helpParam(boolean checkbox, String base) {
        // Console row 4000 names the parameter form; parameter 4001 of org 100000 points at it
        // through fparamid and carries checkboxfield.
        exec("INSERT INTO t_bas_sysparaconsole (fid, fformid) VALUES (4000, 'bos_devp_paramconfig')");
        exec("INSERT INTO t_bas_sysparameter (fid, fsubsystem, forgid, fparamid, fdata) VALUES (4001, 'devp', 100000, 4000, ?)",
                "{\"checkboxfield\":" + checkbox + "}");
        // A null base leaves out the application/SYS/base row, for the case with nothing to
        // update.
        if (base != null) {
            exec("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fdata) VALUES (4002, 'application/SYS/base', ?)", base);
        }
        return new BaseSysHelpParamUpgradeService().beforeExecuteSqlWithResult("1", "1", "sys", "a.sql");
    }

    @Test
    void helpParamTurnsKnowledgeSearchOff() {
        // With the option on, knowledge_search in the base row becomes false while other keys such
        // as theme are kept.
        UpgradeResult r = helpParam(true, "{\"knowledge_search\":true,\"theme\":\"blue\"}");
        assertTrue(r.isSuccess());
        assertEquals("BaseSysHelpParamUpgradeService data update success", r.getLog());
        JSONObject data = JSONObject.parseObject(get("SELECT fdata FROM t_bas_sysparameter WHERE fid = ?", 4002));
        assertEquals(Boolean.FALSE, data.get("knowledge_search"));
        assertEquals("blue", data.get("theme"));
    }

    @Test
    void helpParamLeavesDataWithoutOptionOrRow() {
        String base = "{\"knowledge_search\":true}";
        // With the option off, the base row stays exactly as inserted.
        UpgradeResult r = helpParam(false, base);
        assertEquals("BaseSysHelpParamUpgradeService no param update", r.getLog());
        assertEquals(base, get("SELECT fdata FROM t_bas_sysparameter WHERE fid = ?", 4002));
        // Cleaning mid-test frees ids 4000–4002 for the second setup.
        clean();
        r = helpParam(true, null);
        assertTrue(r.isSuccess());
        assertTrue(r.getLog().contains("no data found"), r.getLog());
    }

    private static void user(long id, String username, String name, String fullPinyin, boolean enable) {
        exec("INSERT INTO t_sec_user (fid, ffullpinyin, fenable) VALUES (?, ?, ?)", id, fullPinyin, enable);
        exec("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (?, 'zh_CN', ?)", id, name);
        exec("INSERT INTO t_sec_user_u (fid, fusername) VALUES (?, ?)", id, username);
    }

    private static String username(long id) {
        return get("SELECT fusername FROM t_sec_user_u WHERE fid = ?", id);
    }

    private static boolean uniqueIndex() {
        // Index names are compared upper case, and the count comes back as the string "1".
        return "1".equals(get("SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = ?", "UX_T_SEC_USER_U_USERNAME"));
    }

    private static void upgradeUsernames() {
        UpgradeResult r = new UserUserNameUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "sys", "a.sql");
        assertTrue(r.isSuccess());
    }

    @Test
    void usernamesMadeUniqueAndIndexed() {
        // The first j5dup is expected to keep its name and the second to take the pinyin of its
        // true name. A blank name also takes the pinyin of the true name, a null one takes
        // ffullpinyin, and user-name row 4199, which has no user, ends with no name.
        user(4101, "j5dup", "j5甲", "", true);
        user(4102, "j5dup", "j5王五", "", true);
        user(4103, " ", "j5李四", "", true);
        user(4104, null, "j5孙七", "j5full", true);
        exec("INSERT INTO t_sec_user_u (fid, fusername) VALUES (4199, 'j5dup')");
        upgradeUsernames();
        assertEquals("j5dup", username(4101));
        assertEquals("j5wangwu", username(4102));
        assertEquals("j5lisi", username(4103));
        assertEquals("j5full", username(4104));
        assertNull(username(4199));
        assertTrue(uniqueIndex());
    }

    @Test
    void disabledDuplicateAfterEnabledIsRenamed() {
        user(4111, "j5keep", "", "", true);
        // Only the disabled copy of j5keep is expected to be renamed.
        user(4112, "j5keep", "", "", false);
        upgradeUsernames();
        assertEquals("j5keep", username(4111));
        assertNotEquals("j5keep", username(4112));
        assertTrue(uniqueIndex());
    }

    @Test
    void duplicateLeftByFirstPassRenamedBySecond() {
        // The first pass gives 4122 the name of 4123, which its LIKE look-up misses (a backslash
        // escapes there); the second pass finds the new duplicate and renames one of the two.
        user(4121, "j5x", "", "", true);
        // In Java source "\\" is one backslash, so this full pinyin reads j5a\b.
        user(4122, "j5x", "", "j5a\\b", true);
        user(4123, "j5a\\b", "", "j5a\\b", true);
        upgradeUsernames();
        assertEquals("j5x", username(4121));
        assertNotEquals(username(4122), username(4123));
        // Either may keep j5a\b or get more characters, but both must start with it.
        assertTrue(username(4122).startsWith("j5a\\b") && username(4123).startsWith("j5a\\b"));
        assertTrue(uniqueIndex());
    }

    private static String groups(long userId, String levels) {
        // levels is pasted into the IN list, e.g. "1,2", and the count comes back as a string.
        return get("SELECT COUNT(*) FROM t_perm_admingroupuser u JOIN t_perm_admingroup g ON g.fid = u.fadmingroupid"
                + " WHERE u.fuserid = ? AND g.flevel IN (" + levels + ")", userId);
    }

    @Test
    void oldAdministratorsJoinAdminGroupOfLevel() {
        // Group 4290 is a level-2 group that already holds 4202.
        exec("INSERT INTO t_perm_admingroup (fid, fnumber, flevel) VALUES (4290, 'j6', 2)");
        exec("INSERT INTO t_perm_admingroupuser (fadmingroupid, fuserid) VALUES (4290, 4202)");
        // 4201 and 4202 have admin type 1, and 4203 has type 2.
        exec("INSERT INTO t_perm_oldadmin (fuserid, fadmintype) VALUES (4201, 1), (4202, 1), (4203, 2)");
        // Two runs show that a rerun adds nothing. 4201 ends in exactly one level-1 group, 4202
        // stays only in its own group and 4203 is in none.
        for (int run = 0; run < 2; run++) {
            UpgradeResult r = new PermAdgUpgradeServiceImpl().afterExecuteSqlWithResult("1", "1", "sys", "a.sql");
            assertTrue(r.isSuccess());
        }
        assertEquals("1", groups(4201, "1"));
        assertEquals("1", groups(4202, "1,2"));
        assertEquals("0", groups(4203, "1,2"));
    }

    @Test
    void adminSchemeDetailsCopiedWhereMissing() {
        exec("INSERT INTO t_perm_adminscheme (fid, fnumber) VALUES (4301, 'j7')");
        // The function rows repeat (e2, p2) and (e1, p1) is already a detail, so one detail row is
        // expected to be added, giving two.
        exec("INSERT INTO t_perm_adminschemefunc VALUES (4301, 'e1', 'p1'), (4301, 'e2', 'p2'), (4301, 'e2', 'p2')");
        exec("INSERT INTO t_perm_adminschemedetail VALUES (4301, 'e1', 'p1')");
        UpgradeResult r = new AdminSchemeDetailUpgradeServiceImpl().afterExecuteSqlWithResult("1", "1", "sys", "a.sql");
        assertTrue(r.isSuccess());
        assertEquals("2", get("SELECT COUNT(*) FROM t_perm_adminschemedetail WHERE fschemeid = ?", 4301));
        assertEquals("1", get("SELECT COUNT(*) FROM t_perm_adminschemedetail WHERE fentitytypeid = 'e2' AND fschemeid = ?", 4301));
    }
}
