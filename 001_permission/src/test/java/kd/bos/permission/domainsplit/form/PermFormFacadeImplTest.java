/*
 * Opens list and bill views of test_permbill as users 6001 and 6002 and checks what the permission
 * checks leave behind: messages under the "permission" result key, the ishasright and
 * skipCheckDataPermission option variables, a security log row and whether bills were deleted.
 * grants() seeds, once per class, two orgs, an enabled role j1role with item j1item and one more
 * item on the bill, its grant to user 6001 in org 601, a billno = J1-1 data rule and three bills.
 */
package kd.bos.permission.domainsplit.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;

class PermFormFacadeImplTest {

    /** A form plug-in of the test bill that skips the data-rule check when the page asks. */
    public static class SkipPlugin extends AbstractFormPlugin {
        @Override
        public void beforeDoCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
            // skip is set whenever the page carries a "skip" custom param, whatever its value.
            args.setSkipCheckDataPermission(getView().getFormShowParameter().getCustomParam("skip") != null);
        }
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.permission, sql, params);
    }

    static int count(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @BeforeAll
    static void grants() {
        sql("INSERT INTO t_org_org (fid, fname) VALUES (601, 'O601'), (602, 'O602')");
        sql("INSERT INTO t_perm_permitem (fid, fname) VALUES ('j1item', '删除')");
        sql("INSERT INTO t_perm_role (fid, fenable) VALUES ('j1role', '1')");
        // The app column is empty, so these items hold for any app.
        sql("INSERT INTO t_perm_rolepermitem VALUES ('j1role', '', 'test_permbill', 'j1item'),"
                + " ('j1role', '', 'test_permbill', '4715a0df000000ac')");
        // 6001 holds the role in org 601 only, so bill 6102 of org 602 fails the org check.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES (601, 6001, 'j1role', 601)");
        sql("INSERT INTO t_perm_roledatarule VALUES ('j1role', 'test_permbill',"
                + " '{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"equals\",\"value\":[\"J1-1\"]}]}')");
        sql("INSERT INTO t_test_permbill (fid, fbillno, forgid) VALUES (6101, 'J1-1', 601), (6102, 'J1-2', 602), (6103, 'J1-3', 601)");
    }

    /**
     * Only messages under the "permission" key count, and a missing key yields an empty list.
     */
    static List<String> permissionErrors(OperationResult result) {
        return result.getValidateResult().getResultsByKey().getOrDefault("permission", List.of()).stream()
                .flatMap(r -> r.getAllErrorInfo().stream()).map(ValidationErrorInfo::getMessage).toList();
    }

    @Test
    void listOperationChecksTheOrgOfEverySelectedRow() {
        RequestContext.create(6001, 601);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("test_permbill");
        p.setBillFormId("test_permbill");
        ListView view = (ListView) FormView.show(p);
        // 6101 is in org 601 and 6102 in org 602. One denied row fails the whole delete, with one
        // message, one OVERPERMISSION log row and neither bill removed.
        view.select(6101L, 6102L);
        OperateOption option = OperateOption.create();
        OperationResult result = view.invokeOperation("delete", option);

        assertFalse(result.isSuccess());
        assertEquals(List.of("无“权限测试单”的“删除”权限，请联系管理员。"), permissionErrors(result));
        // ishasright stays unset when the check fails.
        assertFalse(option.containsVariable("ishasright"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_log_security WHERE ftype = 'OVERPERMISSION' AND fbizobjid = ?"
                + " AND fopname = '删除' AND forgid = 601 AND fuserid = 6001", "test_permbill"));
        assertEquals(2, count("SELECT COUNT(*) FROM t_test_permbill WHERE fid IN (6101, 6102)"));

        IPageCache cache = (IPageCache) view.getService(IPageCache.class);
        // With verifyOrg 602 in the page cache even 6101 alone is denied. Clearing it to "" lets
        // the same delete pass and set ishasright to "true".
        cache.put("verifyOrg", "602");
        view.select(6101L);
        assertFalse(view.invokeOperation("delete", OperateOption.create()).isSuccess());
        cache.put("verifyOrg", "");
        option = OperateOption.create();
        result = view.invokeOperation("delete", option);
        assertTrue(result.isSuccess(), result.toString());
        assertEquals("true", option.getVariableValue("ishasright", ""));
        assertEquals(0, count("SELECT COUNT(*) FROM t_test_permbill WHERE fid = 6101"));
    }

    @Test
    void anAppTiedGrantHoldsWhenTheListNamesItsAppByNumber() {
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('j1app', 'j1appnum')");
        sql("INSERT INTO t_perm_role (fid, fenable) VALUES ('j1approle', '1')");
        sql("INSERT INTO t_perm_rolepermitem VALUES ('j1approle', 'j1app', 'test_permbill', 'j1item')");
        // User 6002 gets the app-tied role in org 601 only.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES (602, 6002, 'j1approle', 601)");
        sql("INSERT INTO t_test_permbill (fid, fbillno, forgid) VALUES (6104, 'J1-4', 601), (6105, 'J1-5', 602)");
        RequestContext.create(6002, 601);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("test_permbill");
        p.setBillFormId("test_permbill");
        // The app is given by number, so the check must resolve j1appnum to the id j1app for the
        // app-tied item to match.
        p.setCheckRightAppId("j1appnum");
        ListView view = (ListView) FormView.show(p);
        view.select(6105L);
        // 6105 lies in org 602, outside the grant.
        assertFalse(view.invokeOperation("delete", OperateOption.create()).isSuccess());

        view.select(6104L);
        OperateOption option = OperateOption.create();
        OperationResult result = view.invokeOperation("delete", option);
        assertTrue(result.isSuccess(), result.toString());
        assertEquals("true", option.getVariableValue("ishasright", ""));
        assertEquals(0, count("SELECT COUNT(*) FROM t_test_permbill WHERE fid = 6104"));
    }

    @Test
    void billModifyMatchesTheDataRuleUnlessAPluginSkipsIt() {
        RequestContext.create(6001, 601);
        // This switch row is in place for this test only; the finally block deletes it even when
        // an assertion fails.
        sql("INSERT INTO t_perm_olddataruleenable (fid, fenable_olddatarule) VALUES (1, '0')");
        try {
            BillShowParameter p = new BillShowParameter();
            p.setFormId("test_permbill");
            p.setPkId(6103L);
            OperationResult result = FormView.show(p).invokeOperation("modify", OperateOption.create());
            // 6103 is in the granted org 601, but its number J1-3 fails the billno = J1-1 rule.
            assertEquals(List.of("很抱歉，您没有[修改][权限测试单]的数据规则权限，请联系管理员。"), permissionErrors(result));

            p = new BillShowParameter();
            p.setFormId("test_permbill");
            p.setPkId(6103L);
            p.setCustomParam("skip", true);
            OperateOption option = OperateOption.create();
            // With "skip" set, the test expects SkipPlugin to bypass the data rule, so modify
            // succeeds and the option records skipCheckDataPermission as "true".
            assertTrue(FormView.show(p).invokeOperation("modify", option).isSuccess());
            assertEquals("true", option.getVariableValue("skipCheckDataPermission", ""));
        } finally {
            sql("DELETE FROM t_perm_olddataruleenable WHERE fid = 1");
        }
    }
}
