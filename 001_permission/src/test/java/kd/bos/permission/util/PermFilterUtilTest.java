/*
 * Seeds one app, two orgs and a role that user 3001 holds on org 301, with a data rule and a view
 * operation rule on test_permbill. It then checks which bills a query restricted by
 * PermFilterUtil's view filter returns.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PermFilterUtilTest {

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.permission, sql, params);
    }

    @Test
    void viewFilterSelectsTheRowsTheUserMaySee() {
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('j2app', 'j2appnum')");
        sql("INSERT INTO t_org_org (fid, fnumber) VALUES (301, 'A'), (302, 'B')");
        sql("INSERT INTO t_perm_role (fid) VALUES ('j2role')");
        sql("INSERT INTO t_perm_rolepermitem VALUES ('j2role', 'j2app', 'test_permbill', '47150e89000000ac')");
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES (21, 3001, 'j2role', 301)");
        // Data rule of the role: only bills whose status equals C pass.
        sql("INSERT INTO t_perm_roledatarule VALUES ('j2role', 'test_permbill', ?)",
                "{\"filterRow\":[{\"fieldName\":\"status\",\"compareType\":\"equals\",\"value\":[\"C\"]}]}");
        // Operation rule for view on test_permbill: billno must not equal J2-5.
        sql("INSERT INTO t_perm_oprule (fid, fentitytypeid, foperationkey, frule) VALUES (21, 'test_permbill', 'view', ?)",
                "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"not_equals\",\"value\":[\"J2-5\"]}]}");
        // org, use org, status: 1 granted org, 2 granted use org, 3 no granted org, 4 data rule, 5 operation rule
        sql("INSERT INTO t_test_permbill VALUES (2101, 'J2-1', 'C', 301, 0), (2102, 'J2-2', 'C', 302, 301), "
                + "(2103, 'J2-3', 'C', 302, 302), (2104, 'J2-4', 'D', 301, 0), (2105, 'J2-5', 'C', 301, 0)");

        // The app is passed by its number j2appnum, not by its fid j2app.
        QFilter filter = PermFilterUtil.getViewPermFilter(3001L, "j2appnum", "test_permbill");

        // The extra like J2-% filter keeps rows that other tests leave in t_test_permbill out of
        // the compared set.
        Set<String> seen = QueryServiceHelper.query("test_permbill", "billno",
                new QFilter[]{filter, new QFilter("billno", "like", "J2-%")}).stream()
                .map(o -> o.getString("billno")).collect(Collectors.toSet());
        assertEquals(Set.of("J2-1", "J2-2"), seen);
    }
}
