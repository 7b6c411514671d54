/*
 * Runs the delete operation on perm_role and checks the validator's message for each role. A role
 * is kept with an error if it is referenced by a business role, assigned to users or user groups,
 * given an admin group scope, or enabled. An unreferenced disabled role is deleted. The helpers
 * insert rows on the permission route, and delete collects errors keyed by primary key.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class RoleDelValidatorTest {

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.permission, sql, params);
    }

    /**
     * Every id gets the same enable flag; number and name are "N" and "R" plus the id.
     */
    private static void roles(String enable, String... ids) {
        for (String id : ids) {
            sql("insert into t_perm_role(fid,fnumber,fname,fenable) values(?,?,?,?)", id, "N" + id, "R" + id, enable);
        }
    }

    /**
     * The user id is reused as the id of the user-role row.
     */
    private static void user(long id, String name, String role) {
        sql("insert into t_sec_user(fid,ftruename) values(?,?)", id, name);
        sql("insert into t_perm_userrole(fid,fuserid,froleid) values(?,?,?)", id, id, role);
    }

    private static Map<Object, String> delete(String... ids) {
        OperationResult result = OperationServiceHelper.executeOperate("delete", "perm_role",
                BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("perm_role")), null);
        Map<Object, String> errors = new HashMap<>();
        for (ValidationErrorInfo e : result.getAllErrorOrValidateInfo()) {
            // Several errors for one role are joined with "|", so an equality check on one message
            // also proves it was the only error.
            errors.merge(e.getPkValue(), e.getMessage(), (a, b) -> a + "|" + b);
        }
        // The operation succeeds exactly when no errors were collected.
        assertEquals(errors.isEmpty(), result.isSuccess());
        return errors;
    }

    private static boolean exists(String id) {
        return DB.query(DBRoute.permission, "select fid from t_perm_role where fid = ?", new Object[]{id}, rs -> rs.next());
    }

    @Test
    void referencedRolesStayAndTheFreeOneIsDeleted() {
        RequestContext.create(1, 1);
        roles("0", "j21b", "j21u", "j21a", "j21g", "j21f");
        sql("insert into t_perm_bizrole(fid,fnumber) values(21,'BR21')");
        sql("insert into T_PERM_BizRoleComRole(fid,froleid) values(21,'j21b')");
        user(2101, "Zhang", "j21u");
        // Zhang has a zh_CN name row, 张三, and the message shows that name. Li has no such row and
        // shows as Li.
        sql("insert into t_sec_user_l(fid,flocaleid,ftruename) values(2101,'zh_CN','张三')");
        user(2102, "Li", "j21u");
        // Two admin groups reference j21a, yet the test expects a single message for it.
        sql("insert into t_perm_admingrouprole(fadmingroupid,froleid) values(21,'j21a'),(22,'j21a')");
        sql("insert into t_sec_usergroup(fid,fname) values(21,'G21')");
        sql("insert into t_perm_usrgrprole(fusrgrpid,froleid) values(21,'j21g')");

        Map<Object, String> errors = delete("j21b", "j21u", "j21a", "j21g", "j21f");

        assertEquals("存在引用不能被删除。该通用角色被业务角色（编码：BR21）所引用。", errors.get("j21b"));
        // The order of users in the message is not fixed, so both orders are accepted.
        assertTrue(errors.get("j21u").matches("存在引用不能被删除。该通用角色已分配给用户:“(张三, Li|Li, 张三)”。"), errors.get("j21u"));
        assertEquals("该通用角色已经配置“公开范围”。", errors.get("j21a"));
        assertEquals("存在引用不能被删除。该通用角色已分配给用户组:“G21”。", errors.get("j21g"));
        // j21f gets no error and is removed, while the four referenced roles remain.
        assertEquals(4, errors.size());
        assertFalse(exists("j21f"));
        assertTrue(exists("j21b") && exists("j21u") && exists("j21a") && exists("j21g"));
    }

    @Test
    void manyUsersAreCountedAndAnEnabledRoleGetsOnlyItsOwnError() {
        RequestContext.create(1, 1);
        roles("0", "j21many");
        roles("1", "j21on");
        // Five users are assigned to one role.
        for (int i = 0; i < 5; i++) {
            user(2110 + i, "U" + i, "j21many");
        }
        user(2120, "On", "j21on");
        sql("insert into t_perm_admingrouprole(fadmingroupid,froleid) values(23,'j21on')");

        Map<Object, String> errors = delete("j21many", "j21on");

        String many = errors.get("j21many");
        // With five users the message names three of them and gives the total, 5.
        assertTrue(many.matches("存在引用不能被删除。该通用角色已分配给“U\\d,U\\d,U\\d”等5个用户。"), many);
        // j21on is enabled and also has a user and an admin group, but only the enabled-state
        // error is reported.
        assertEquals("删除失败，“启用”状态的通用角色不允许删除。", errors.get("j21on"));
        assertTrue(exists("j21many") && exists("j21on"));
    }
}
