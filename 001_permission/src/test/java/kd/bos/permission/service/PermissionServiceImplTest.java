/*
 * Exercises PermissionServiceImpl through the PermissionService from ServiceFactory, against the
 * test bill E and item item1. Each test uses its own users and roles, so grants cached per user in
 * one test cannot affect another, and grant ids come from a counter starting at 40. Three bills
 * seeded once give the rows that data and operation rules are checked on.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

class PermissionServiceImplTest {
    static final String E = "test_permbill";
    static final PermissionService SERVICE = (PermissionService) ServiceFactory.getService(PermissionService.class);
    static final long DAY = 86_400_000L;
    static int nextId = 40;

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.permission, sql, params);
    }

    static void role(String role, boolean enabled) {
        sql("INSERT INTO t_perm_role (fid, fenable) VALUES (?, ?)", role, enabled);
        // A blank app makes the item hold for any app the check names.
        sql("INSERT INTO t_perm_rolepermitem VALUES (?, '', ?, 'item1')", role, E);
    }

    static void grant(long user, String role, long org, Long start, Long end) {
        // A null bound is stored as SQL NULL, which the service reads as open.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fstarttime, fendtime) VALUES (?, ?, ?, ?, ?, ?)", nextId++,
                user, role, org, start == null ? null : new Timestamp(start), end == null ? null : new Timestamp(end));
    }

    static String rule(String field, String compareType, String values) {
        // values goes in raw, so strings carry their own quotes: rule("status", "in",
        // "\"C\",\"E\"") gives the value list ["C","E"].
        return "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + compareType + "\",\"value\":[" + values + "]}]}";
    }

    static int check(long user, String dimType, long org) {
        return SERVICE.checkPermission(user, dimType, org, "", E, "item1");
    }

    @BeforeAll
    static void bills() {
        sql("INSERT INTO t_test_permbill (fid, fbillno, fstatus) VALUES (5001, 'R-1', 'C'), (5002, 'R-2', 'D'), (5003, 'S-3', 'C')");
    }

    @Test
    void timeWindowAndDisabledRole() {
        long now = System.currentTimeMillis();
        role("tw", true);
        role("twoff", false);
        // 4001's window ended yesterday, 4002's starts tomorrow, 4003's spans now and 4004's role
        // is disabled, so only 4003 passes.
        grant(4001, "tw", 311, now - 2 * DAY, now - DAY);
        grant(4002, "tw", 311, now + DAY, null);
        grant(4003, "tw", 311, now - DAY, now + DAY);
        grant(4004, "twoff", 311, null, null);
        assertEquals(0, check(4001, "DIM_ORG", 311));
        assertEquals(0, check(4002, "DIM_ORG", 311));
        assertEquals(1, check(4003, "DIM_ORG", 311));
        assertEquals(0, check(4004, "DIM_ORG", 311));
    }

    @Test
    void userGroupGrantAndDimensionZero() {
        role("ug", true);
        sql("INSERT INTO t_perm_usrgrpuser (fusrgrpid, fuserid) VALUES (41, 4011)");
        sql("INSERT INTO t_perm_usrgrprole (fusrgrpid, froleid, fdimid) VALUES (41, 'ug', 312)");
        assertEquals(1, check(4011, "DIM_ORG", 312));
        assertEquals(0, check(4011, "DIM_ORG", 311));
        // Org 0 matches the group grant on 312. Another dimension type fails, and 4012, with no
        // grants, fails even for 0.
        assertEquals(1, check(4011, "DIM_ORG", 0));
        assertEquals(0, check(4011, "DIM_BIZUNIT", 312));
        assertEquals(0, check(4012, "DIM_ORG", 0));
    }

    @Test
    void batchChecksTheAssistOrgWhenSet() {
        role("bt", true);
        grant(4021, "bt", 311, null, null);
        // viaAssist passes through assist 311 although main org 312 is not granted.
        // assistNotGranted fails on assist 312 though main 311 is granted. plain has no assist and
        // passes on 311.
        CheckDimObjParam viaAssist = param(312, 311L), assistNotGranted = param(311, 312L), plain = param(311, null);
        assertEquals(List.of(assistNotGranted),
                SERVICE.checkPermissionBatch(4021, "", E, "item1", List.of(viaAssist, assistNotGranted, plain)));
    }

    static CheckDimObjParam param(long org, Long assistOrg) {
        CheckDimObjParam p = new CheckDimObjParam();
        p.setDimensionOrg(org);
        p.setAssistDimensionOrg(assistOrg);
        return p;
    }

    @Test
    void dataRulesOfGrantedRolesJoinWithOr() {
        role("dr", true);
        role("dr2", true);
        role("drnone", true);
        // dr allows status C or E and dr2 allows bill R-2; drnone has no rule at all.
        sql("INSERT INTO t_perm_roledatarule VALUES ('dr', ?, ?)", E, rule("status", "in", "\"C\",\"E\""));
        sql("INSERT INTO t_perm_roledatarule VALUES ('dr2', ?, ?)", E, rule("billno", "equals", "\"R-2\""));
        grant(4031, "dr", 311, null, null);
        grant(4033, "dr", 311, null, null);
        grant(4033, "dr2", 311, null, null);
        grant(4032, "drnone", 311, null, null);
        // 4031 (dr) matches 5001 (status C) but not 5002 (status D). 4033 matches 5002 through
        // dr2's OR. 4032's role has no rule, so any bill matches.
        assertTrue(SERVICE.matchDataRule(4031, "", E, "item1", 5001L, null));
        assertFalse(SERVICE.matchDataRule(4031, "", E, "item1", 5002L, null));
        assertTrue(SERVICE.matchDataRule(4033, "", E, "item1", 5002L, null));
        assertTrue(SERVICE.matchDataRule(4032, "", E, "item1", 5002L, null));
    }

    @Test
    void operationRulesJoinWithAndSkippingExceptedUsersAndDisabledRules() {
        // Rule 51 needs status C and 52 needs bill numbers like R-%, while 53 is disabled and
        // skipped.
        sql("INSERT INTO t_perm_oprule (fid, fentitytypeid, foperationkey, frule) VALUES (51, ?, 'audit', ?)", E,
                rule("status", "equals", "\"C\""));
        sql("INSERT INTO t_perm_oprule (fid, fentitytypeid, foperationkey, frule) VALUES (52, ?, 'audit', ?)", E,
                rule("billno", "like", "\"R-%\""));
        sql("INSERT INTO t_perm_oprule (fid, fentitytypeid, foperationkey, frule, fenable) VALUES (53, ?, 'audit', ?, '0')", E,
                rule("status", "is_null", ""));
        sql("INSERT INTO t_perm_opruleexuser VALUES (52, 4041)");
        PermissionServiceImpl service = new PermissionServiceImpl();
        // 4042 gets 51 AND 52, leaving only R-1, since S-3 fails the number and R-2 the status.
        // 4041 is excepted from 52 and gets R-1 and S-3. An operation key without rules gives
        // null.
        assertEquals(Set.of("R-1"), rows(service.getOperationRuleFilter(4042L, "", E, "audit", null)));
        assertEquals(Set.of("R-1", "S-3"), rows(service.getOperationRuleFilter(4041L, "", E, "audit", null)));
        assertNull(service.getOperationRuleFilter(4041L, "", E, "unruled", null));
    }

    static Set<String> rows(QFilter filter) {
        // The id filter keeps bills from other tests out of the result.
        return QueryServiceHelper.query(E, "billno", new QFilter[]{filter, new QFilter("id", "in", List.of(5001L, 5002L, 5003L))})
                .stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
    }
}
