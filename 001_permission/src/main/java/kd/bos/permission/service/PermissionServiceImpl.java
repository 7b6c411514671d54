/*
 * Answers permission checks from one list of grants per user. GRANT_SQL unions the user's own role
 * rows with the roles of the user's groups, keeps enabled roles and joins each role's permission
 * items. That list is cached per user id and filtered by its time window on every read;
 * checkPermission, the batch check, the org list and the data-rule lookup all scan it. Data rules
 * and operation rules are read from the database on each call and turned into QFilters by
 * toFilter.
 */
package kd.bos.permission.service;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限服务：用户的授权（用户角色与所在用户组的角色）按用户缓存在本地缓存区 permission 中
 */
public class PermissionServiceImpl implements PermissionService {
    private static final String DIM_ORG = "DIM_ORG";
    /**
     * The user id is bound twice, once per side of UNION ALL, and forgid is aliased fdimid so both
     * sides line up. The LEFT JOIN keeps roles without items as rows whose app, entity and item
     * are null.
     */
    private static final String GRANT_SQL = "SELECT g.froleid, g.fdimtype, g.fdimid, g.fstarttime, g.fendtime, i.fbizappid, "
            + "i.fentitytypeid, i.fpermitemid FROM (SELECT froleid, fdimtype, forgid fdimid, fstarttime, fendtime FROM t_perm_userrole "
            + "WHERE fuserid = ? UNION ALL SELECT r.froleid, r.fdimtype, r.fdimid, r.fstarttime, r.fendtime FROM t_perm_usrgrprole r "
            + "JOIN t_perm_usrgrpuser u ON u.fusrgrpid = r.fusrgrpid WHERE u.fuserid = ?) g "
            + "JOIN t_perm_role ro ON ro.fid = g.froleid AND ro.fenable = '1' LEFT JOIN t_perm_rolepermitem i ON i.froleid = g.froleid";

    /** A role granted to the user in one dimension, with one item the role grants (null when none). */
    private record Grant(String roleId, String dimType, long dimId, Date start, Date end, String appId, String entityId,
                         String permItemId) {
        /**
         * Entity and item must be equal, and a blank app on either side matches any app. For
         * example, a grant for app j1app holds for "" or j1app but not for another app.
         */
        boolean holds(String bizAppId, String entity, String item) {
            return StringUtils.equals(entityId, entity) && StringUtils.equals(permItemId, item)
                    && (StringUtils.isBlank(appId) || StringUtils.isBlank(bizAppId) || appId.equals(bizAppId));
        }
    }

    @Override
    public int checkPermission(long userId, String dimType, long dimId, String bizAppId, String entityId, String permItemId) {
        for (Grant g : grants(userId)) {
            // Dimension types compare ignoring case. A dimId of 0 matches a grant on any dimension
            // id of that type, so a grant on org 312 passes a check for 0.
            if (StringUtils.equalsIgnoreCase(g.dimType, dimType) && (dimId == 0 || g.dimId == dimId)
                    && g.holds(bizAppId, entityId, permItemId)) {
                return 1;
            }
        }
        return 0;
    }

    /** 返回未通过的对象：按辅助维度组织（有值时）或维度组织校验；应用可传编码或id */
    @Override
    public List<CheckDimObjParam> checkPermissionBatch(long userId, String bizAppId, String entityId, String permItemId,
                                                       List<CheckDimObjParam> dimObjs) {
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppId);
        List<CheckDimObjParam> failed = new ArrayList<>();
        for (CheckDimObjParam p : dimObjs) {
            // The assist org is used only when set and positive; otherwise the main org is used,
            // and a null one becomes 0, which passes any org grant. For example, assist 311 with
            // main 312 checks 311.
            Long org = p.getAssistDimensionOrg() != null && p.getAssistDimensionOrg() > 0 ? p.getAssistDimensionOrg() : p.getDimensionOrg();
            if (checkPermission(userId, DIM_ORG, org == null ? 0 : org, appId, entityId, permItemId) != 1) {
                failed.add(p);
            }
        }
        return failed;
    }

    @Override
    public boolean matchDataRule(long userId, String bizAppId, String entityName, String permItemId, Object pkValue,
                                 Object extParam) {
        QFilter rule = getDataPermWithOrg(userId, bizAppId, entityName);
        // A null rule means no restriction and returns true without a query; otherwise the row
        // with id pkValue must also meet the rule.
        return rule == null || QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("id", "=", pkValue), rule});
    }

    /** 有权的组织：带该权限项的组织维度授权 */
    public HasPermDimObjResult getHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (Grant g : grants(userId)) {
            if (DIM_ORG.equalsIgnoreCase(g.dimType) && g.holds(appId, entityNum, permItemId)) {
                orgIds.add(g.dimId);
            }
        }
        // all starts false when no org is granted; otherwise it stays true only if every id in
        // t_org_org is among the granted orgs.
        boolean all = !orgIds.isEmpty();
        for (String[] org : rows("SELECT fid FROM t_org_org")) {
            all &= orgIds.contains(Long.valueOf(org[0]));
        }
        return new HasPermDimObjResult(all, new ArrayList<>(orgIds));
    }

    /** 所授角色在该实体上的数据规则，以 OR 连接；没有时为 null */
    public QFilter getDataPermWithOrg(Long userId, String appId, String entityNum) {
        Set<String> roleIds = new LinkedHashSet<>();
        // Roles of every granted dimension and item count here, and a user whose roles have no
        // rule on the entity gets null.
        grants(userId).forEach(g -> roleIds.add(g.roleId));
        QFilter result = null;
        for (String[] rule : rows("SELECT froleid, frule FROM t_perm_roledatarule WHERE fentitytypeid = ?", entityNum)) {
            if (roleIds.contains(rule[0])) {
                // Each role's rule becomes 1 = 1 and its rows, and different roles' rules join
                // with OR.
                result = result == null ? toFilter(rule[1]) : result.or(toFilter(rule[1]));
            }
        }
        return result;
    }

    /** 该实体该操作启用的、未排除该用户的操作规则，以 AND 连接；没有时为 null */
    public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String opKey, Object extParam) {
        QFilter result = null;
        for (String[] rule : rows("SELECT frule FROM t_perm_oprule WHERE fentitytypeid = ? AND foperationkey = ? AND fenable = '1' "
                + "AND fid NOT IN (SELECT fruleid FROM t_perm_opruleexuser WHERE fuserid = ?)", entityNum, opKey, userId)) {
            // Enabled rules not excepted for this user join with AND. For example, rules 51 and
            // 52, where 52 excepts the user, leave only 51.
            result = result == null ? toFilter(rule[0]) : result.and(toFilter(rule[0]));
        }
        return result;
    }

    @Override
    public void clearAllCache() {
        cache().clear();
    }

    @SuppressWarnings("unchecked")
    private static LocalMemoryCache<List<Grant>> cache() {
        return CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache("permission", "usergrants");
    }

    /** The user's grants of enabled roles whose time window holds now (an empty bound is open). */
    private static List<Grant> grants(long userId) {
        String key = String.valueOf(userId);
        // The cache holds the unfiltered list, so a grant starting later takes effect without
        // clearing the cache. An empty list is cached too, so a user with no grants is not queried
        // again while it stays cached.
        List<Grant> all = cache().get(key);
        if (all == null) {
            all = DB.query(DBRoute.permission, GRANT_SQL, new Object[]{userId, userId}, rs -> {
                List<Grant> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(new Grant(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getTimestamp(4), rs.getTimestamp(5),
                            rs.getString(6), rs.getString(7), rs.getString(8)));
                }
                return list;
            });
            cache().put(key, all);
        }
        Date now = new Date();
        // Both bounds are inclusive: a start or end equal to now still counts.
        return all.stream().filter(g -> (g.start == null || !g.start.after(now)) && (g.end == null || !g.end.before(now))).toList();
    }

    private static List<String[]> rows(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String[]> list = new ArrayList<>();
            while (rs.next()) {
                // Every column is read as a string, sized by the result's column count, so callers
                // parse numbers themselves.
                String[] row = new String[meta.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getString(i + 1);
                }
                list.add(row);
            }
            return list;
        });
    }

    /** A stored rule (FilterCondition JSON) as a filter: 1=1 and every row; compare types name QCP operators. */
    static QFilter toFilter(String rule) {
        // Starting from 1 = 1 gives a match-all filter for a rule with no rows or JSON that parses
        // to null.
        QFilter filter = new QFilter("1", QCP.equals, 1);
        FilterCondition condition = JSON.parseObject(rule, FilterCondition.class);
        for (FilterCondition.FilterRow row : condition == null ? List.<FilterCondition.FilterRow>of() : condition.getFilterRow()) {
            String cp;
            try {
                // compareType must name a public static field of QCP, e.g. "equals" reads
                // QCP.equals; any other name throws IllegalArgumentException.
                cp = (String) QCP.class.getField(row.getCompareType()).get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Unknown compare type " + row.getCompareType(), e);
            }
            List<Object> values = row.getValue();
            // in and not_in take the whole value list. Other operators take its first value, or
            // null when the list is missing or empty, as for is_null.
            Object value = QCP.in.equals(cp) || QCP.not_in.equals(cp) ? values : values == null || values.isEmpty() ? null : values.get(0);
            filter.and(new QFilter(row.getFieldName(), cp, value));
        }
        return filter;
    }
}
