/*
 * Drives bos_user operations (save, disable, enable, delete) through OperationServiceHelper. It
 * checks the reloaded users and the side tables the operations write: licence groups, change
 * records, user history, Yzj sync logs and licence differences. Seed data gives user types 1, 2, 3
 * and 7, organisation 10 and its structure 20. Each test builds users with user(), runs an
 * operation with run(), and reloads rows by primary key. Sync mode 3 is switched on through the
 * yzj.syncMode property inside try/finally. Yzj people are put and read through the
 * YzjUserDirectory. Some tests call a validator or a plugin method directly.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;
import kd.bos.yzj.service.YzjUserDirectory;

class UserOperationsTest {
    /**
     * The cast relies on the factory returning a YzjUserDirectory, which lets tests put and get
     * people by open id.
     */
    static final YzjUserDirectory YZJ = (YzjUserDirectory) YzjServiceFactory.getUserService();

    @BeforeAll
    static void seed() {
        // MERGE with KEY keeps the seed rerunnable against a database that already holds these
        // rows.
        DB.execute(DBRoute.base, "MERGE INTO t_sec_usertype (fid, fname, fcategory) KEY (fid) VALUES (1, '员工', '1'), "
                + "(2, '商务伙伴', '2'), (3, '其他', '3'), (7, '第三方', '3')");
        DB.execute(DBRoute.base, "MERGE INTO t_org_org (fid, fname) KEY (fid) VALUES (10, '总部')");
        DB.execute(DBRoute.base, "MERGE INTO t_org_structure (fid, forgid) KEY (fid) VALUES (20, 10)");
    }

    @BeforeEach
    void context() {
        // Current user 1 in organisation 10 for each test; disablingYourselfCancelsTheBatch
        // replaces it to act as one of the users it disables.
        RequestContext.create(1L, 10L);
    }

    /**
     * Builds an unsaved, enabled user with one usertypes row per given type id and one
     * organisation row pointing at organisation 10, so both organisation and user type are filled.
     */
    static DynamicObject user(String name, String phone, long... types) {
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
        u.set("name", name);
        u.set("phone", phone);
        u.set("enable", true);
        for (long t : types) {
            u.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", t);
        }
        u.getDynamicObjectCollection("entryentity").addNew().set("dpt", 10L);
        return u;
    }

    static OperationResult run(String op, DynamicObject... users) {
        OperationResult result = OperationServiceHelper.executeOperate(op, "bos_user", users, OperateOption.create());
        // Waits for background tasks started by the operation, so later assertions see their
        // writes.
        ThreadPools.awaitTasks();
        return result;
    }

    static DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "bos_user");
    }

    static long count(String sql, Object... params) {
        // Returns the first column of the first row, or 0 when no row comes back.
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(ValidationErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void saveFillsNewUsersAndRecordsThem() {
        DynamicObject staff = user("张三丰", "13900000001", 1);
        DynamicObject partner = user("李四光", "+86-13900000002", 2);
        OperationResult result = run("save", staff, partner);
        assertTrue(result.isSuccess(), result.toString());

        DynamicObject s = load(staff.getPkValue());
        // A blank username is generated from the name, and orgstructure is filled with structure
        // 20, the one seeded for organisation 10.
        assertEquals("zhangsanfeng", s.getString("username"));
        assertEquals("1", s.getString("usertype"));
        assertEquals(20L, s.getDynamicObjectCollection("entryentity").get(0).getLong("orgstructure"));
        assertFalse(s.getString("password").isEmpty());
        assertNotNull(s.getDate("psweffectivedate"));
        assertEquals(338333884850648064L, s.getLong("pswstrategy"));
        // The +86- prefix is stripped from the partner's phone on save.
        assertEquals("13900000002", load(partner.getPkValue()).getString("phone"));

        // Only the staff user gets a licence group row and only the partner a t_lic_userdif row,
        // while both get a type 1 change record and an add history row.
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_usergroup WHERE fuserid = ?", staff.getPkValue()));
        assertEquals(0, count("SELECT COUNT(*) FROM t_lic_usergroup WHERE fuserid = ?", partner.getPkValue()));
        assertEquals(2, count("SELECT COUNT(*) FROM t_sec_userchange WHERE fchangetype = '1' AND fuserid IN (?, ?)",
                staff.getPkValue(), partner.getPkValue()));
        assertEquals(2, count("SELECT COUNT(*) FROM t_sec_userhistory WHERE fchangetype = 'add' AND fuserid IN (?, ?)",
                staff.getPkValue(), partner.getPkValue()));
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userdif WHERE fuserid = ?", partner.getPkValue()));
    }

    @Test
    void disableForbidsPushesToYzjAndRemovesLicences() {
        DynamicObject u = user("周禁用", "13900000011", 1);
        u.set("useropenid", "oid-dis");
        run("save", u);
        YzjUserModel yzj = new YzjUserModel();
        yzj.setOpenId("oid-dis");
        yzj.setName("旧名");
        YZJ.put(yzj);
        // Sync mode 3 is set only around the disable, so the save above runs without it; finally
        // clears it even when an assertion fails.
        System.setProperty("yzj.syncMode", "3");
        try {
            OperationResult result = run("disable", load(u.getPkValue()));
            assertTrue(result.isSuccess(), result.toString());
        } finally {
            System.clearProperty("yzj.syncMode");
        }
        DynamicObject d = load(u.getPkValue());
        assertTrue(d.getBoolean("isforbidden"));
        assertEquals(1L, d.getLong("userdisablerid"));
        assertNotNull(d.getDate("userdisabletime"));
        // Disabling pushes the current name and status "0" to the Yzj person, replacing the old
        // name put above.
        assertEquals("周禁用", YZJ.get("oid-dis").getName());
        assertEquals("0", YZJ.get("oid-dis").getStatus());
        // Disable removes the licence group row and records change type 13.
        assertEquals(0, count("SELECT COUNT(*) FROM t_lic_usergroup WHERE fuserid = ?", u.getPkValue()));
        assertEquals(1, count("SELECT COUNT(*) FROM t_sec_userchange WHERE fchangetype = '13' AND fuserid = ?", u.getPkValue()));

        // Disabling an already forbidden user fails with UserOperationValidator's message.
        OperationResult again = run("disable", d);
        assertFalse(again.isSuccess());
        assertEquals(List.of("用户“周禁用”已禁用。"), messages(again));
    }

    @Test
    void enableClearsForbiddenAndKeepsLicences() {
        DynamicObject u = user("吴启用", "13900000021", 1);
        run("save", u);
        run("disable", load(u.getPkValue()));
        // A licence row added after disabling must survive the enable.
        DB.execute(DBRoute.base, "INSERT INTO t_lic_usergroup (fuserid, fgroup) VALUES (?, 'other')", u.getPkValue());

        OperationResult result = run("enable", load(u.getPkValue()));
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject e = load(u.getPkValue());
        assertFalse(e.getBoolean("isforbidden"));
        // Enable resets the disabling user id to 0 and records change type 12.
        assertEquals(0L, e.getLong("userdisablerid"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_usergroup WHERE fuserid = ?", u.getPkValue()));
        assertEquals(1, count("SELECT COUNT(*) FROM t_sec_userchange WHERE fchangetype = '12' AND fuserid = ?", u.getPkValue()));

        OperationResult again = run("enable", e);
        assertEquals(List.of("用户“吴启用”未禁用。"), messages(again));
    }

    @Test
    void disablingYourselfCancelsTheBatch() {
        DynamicObject me = user("郑自己", "13900000031", 1);
        DynamicObject other = user("王别人", "13900000032", 1);
        other.set("useropenid", "oid-other");
        run("save", me, other);
        YzjUserModel yzj = new YzjUserModel();
        yzj.setOpenId("oid-other");
        yzj.setName("旧名");
        YZJ.put(yzj);
        // The context now acts as me, so the batch asks to disable the acting user.
        RequestContext.create((Long) me.getPkValue(), 10L);

        System.setProperty("yzj.syncMode", "3");
        OperationResult result;
        try {
            result = run("disable", load(me.getPkValue()), load(other.getPkValue()));
        } finally {
            System.clearProperty("yzj.syncMode");
        }
        // The other user's Yzj name is unchanged, so nothing was pushed before the batch was
        // cancelled.
        assertEquals("旧名", YZJ.get("oid-other").getName());
        assertFalse(result.isSuccess());
        // The whole batch is refused with one message: neither user is forbidden, and the other
        // keeps its licence row.
        assertEquals("不能禁用自己。", result.getMessage());
        assertFalse(load(me.getPkValue()).getBoolean("isforbidden"));
        assertFalse(load(other.getPkValue()).getBoolean("isforbidden"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_usergroup WHERE fuserid = ?", other.getPkValue()));
    }

    @Test
    void deleteWritesHistoryAndDropsYzjLogs() {
        DynamicObject u = user("冯删除", "13900000041", 1);
        run("save", u);
        // A sync log row for the user; delete must remove it together with the user and write a
        // delete history row.
        DB.execute(DBRoute.base, "INSERT INTO t_sec_yzjsynlog (fid, fuserid) VALUES (?, ?)", 41L, u.getPkValue());

        OperationResult result = run("delete", load(u.getPkValue()));
        assertTrue(result.isSuccess(), result.toString());
        assertEquals(0, count("SELECT COUNT(*) FROM t_sec_user WHERE fid = ?", u.getPkValue()));
        assertEquals(0, count("SELECT COUNT(*) FROM t_sec_yzjsynlog WHERE fuserid = ?", u.getPkValue()));
        assertEquals(1, count("SELECT COUNT(*) FROM t_sec_userhistory WHERE fchangetype = 'delete' AND fuserid = ?", u.getPkValue()));
    }

    @Test
    void delYzjUserRemovesByOpenIdOrCancels() {
        YzjUserModel yzj = new YzjUserModel();
        yzj.setOpenId("oid-del");
        YZJ.put(yzj);
        UserOperPlugin plugin = new UserOperPlugin();
        // delYzjUser returns true after removing a known open id, and false for an unknown one,
        // setting the cancel message on args.
        BeforeOperationArgs args = new BeforeOperationArgs("delete", new ArrayList<>());

        assertTrue(plugin.delYzjUser(args, List.of("oid-del")));
        assertEquals(null, YZJ.get("oid-del"));
        assertFalse(plugin.delYzjUser(args, List.of("oid-none")));
        assertEquals("删除云之家人员失败：云之家不存在人员oid-none。", args.getCancelMessage());
    }

    @Test
    void propertyUniquenessNamesTheHolder() {
        DynamicObject holder = user("陈手机", "13900000051", 1);
        DynamicObject thirdParty = user("褚第三方", "13900000052", 7);
        run("save", holder, thirdParty);
        DynamicObject[] batch = {user("卫甲", "13900000051", 1), user("蒋乙", "13900000052", 1),
                user("沈丙", "13900000053", 1), user("韩丁", "13900000053", 1)};
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < batch.length; i++) {
            // Fixed ids 51 to 54 identify the unsaved rows; index i is what each error reports.
            batch[i].set("id", 51L + i);
            rows.add(new ExtendedDataEntity(batch[i], i));
        }
        UserPropertyUniquenessValidator validator = new UserPropertyUniquenessValidator(List.of("phone", "email"));
        validator.initialize("save", "bos_user", rows.toArray(new ExtendedDataEntity[0]), OperateOption.create());
        validator.validate();

        List<String> errors = validator.getValidateResult().getAllErrorInfo().stream()
                .map(e -> e.getDataEntityIndex() + ":" + e.getMessage()).collect(Collectors.toList());
        // Row 0 repeats the holder's phone. Row 1 repeats the type 7 user's phone and is not
        // reported. Row 3 repeats row 2 within the batch and names it, while row 2 itself is
        // accepted.
        assertEquals(List.of("0:手机号与用户“陈手机”重复。", "3:手机号与用户“沈丙”重复。"), errors);
    }

    @Test
    void phoneUsedTwiceInBatchOrByEnabledUserIsRefusedButNotByThirdParty() {
        run("save", user("杨已有", "13900000061", 1), user("朱第三", "13900000062", 7));
        DynamicObject first = user("秦一", "13900000063", 1);
        OperationResult result = run("save", first, user("尤二", "13900000063", 1),
                user("许三", "13900000061", 1), user("何四", "13900000062", 1));
        // Of the four: the second repeats the first's phone in the batch, and the third reuses the
        // stored staff user's phone, so both are refused. The fourth reuses the type 7 user's
        // phone and is saved, as is the first.
        assertEquals(List.of("手机号已被注册。", "手机号已被注册。"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
        assertTrue(result.getSuccessPkIds().contains(first.getPkValue()));
    }

    @Test
    void userTypeChangeIsReported() {
        DynamicObject changed = user("吕变更", "13900000071", 3);
        DynamicObject staffPlus = user("施兼任", "13900000072", 1);
        run("save", changed, staffPlus);
        DynamicObject c = load(changed.getPkValue());
        // c changes its only type from 3 to 1; s keeps type 1 and adds type 3.
        c.getDynamicObjectCollection("usertypes").get(0).set("fbasedataid", 1L);
        DynamicObject s = load(staffPlus.getPkValue());
        s.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", 3L);

        OperationResult result = run("save", c, s);
        assertTrue(result.isSuccess(), result.toString());
        // One notice for the batch, and the save still succeeds.
        assertEquals(List.of("用户类型已变更。"), messages(result));
        assertEquals("1", load(changed.getPkValue()).getString("usertype"));
    }

    @Test
    void blankUsernameIsGeneratedUniqueAndGivenOnesAreChecked() {
        DynamicObject holder = user("孔令辉", "13900000081", 1);
        holder.set("username", "konglinghui");
        // Saved directly so konglinghui is already taken before the batch runs.
        SaveServiceHelper.save(new DynamicObject[]{holder});
        DynamicObject taken = user("孔令辉", "13900000082", 1);
        DynamicObject taken2 = user("孔令辉", "13900000086", 1);
        DynamicObject first = user("曹同批", "13900000083", 1);
        DynamicObject second = user("曹同批", "13900000084", 1);
        DynamicObject digits = user("严数字", "13900000085", 1);
        digits.set("username", "12345");

        OperationResult result = run("save", taken, taken2, first, second, digits);
        // Only the all-digit username is refused. Generated names take the first free numeric
        // suffix, counting names stored and names given earlier in the same batch: konglinghui1,
        // konglinghui2, then caotongpi and caotongpi1.
        assertEquals(List.of("用户名不能全部为数字。"), messages(result));
        assertEquals("konglinghui1", load(taken.getPkValue()).getString("username"));
        assertEquals("konglinghui2", load(taken2.getPkValue()).getString("username"));
        assertEquals("caotongpi", load(first.getPkValue()).getString("username"));
        assertEquals("caotongpi1", load(second.getPkValue()).getString("username"));
    }

    @Test
    void passwordsArePresetForTenNewUsers() {
        DynamicObject[] users = new DynamicObject[10];
        for (int i = 0; i < users.length; i++) {
            // Phones 13900000090 to 13900000099 keep each user's phone distinct.
            users[i] = user("华批量" + i, "1390000009" + i, 1);
        }
        assertTrue(run("save", users).isSuccess());
        Set<String> passwords = new HashSet<>();
        for (DynamicObject u : users) {
            DynamicObject saved = load(u.getPkValue());
            passwords.add(saved.getString("password"));
            assertNotNull(saved.getDate("psweffectivedate"));
        }
        // Ten distinct non-empty passwords: each new user gets its own preset password.
        assertEquals(10, passwords.size());
        assertFalse(passwords.contains(""));
    }
}
