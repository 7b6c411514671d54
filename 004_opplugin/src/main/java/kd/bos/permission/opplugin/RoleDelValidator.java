/*
 * Validates the deletion of general roles against the permission database. It collects the
 * selected roles by primary key and rejects the enabled ones. It then checks the rest for
 * references from business roles, users, admin-group public ranges and user groups, and attaches
 * one error per kind of reference to the matching entity. The map from role id to entity is the
 * shared state: enabled roles are removed from it, so later queries cover only disabled roles. The
 * reference checks leave the map intact, so one role can collect several errors. Each query builds
 * its IN list with getRoleIds and binds getRoleIdParams taken from the same map state, so
 * placeholders and parameters line up.
 */
package kd.bos.permission.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;

/**
 * @Description: 通用权限角色删除校验器
 *
 */
public class RoleDelValidator extends AbstractValidator {

    /**
     * Resource project name passed to every ResManager.loadKDString call here when loading
     * localized messages.
     */
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void validate() {
        // Keyed by the role id string; entities with an empty id are skipped, and if two entities
        // share an id only the last one is kept.
        Map<String, ExtendedDataEntity> roleIdAndObjMap = new HashMap<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String roleId = (String) dataEntity.getBillPkId();
            if (!StringUtils.isEmpty(roleId)) {
                roleIdAndObjMap.put(roleId, dataEntity);
            }
        }
        //检查启用状态
        String roleIds = getRoleIds(roleIdAndObjMap);
        // Placeholders and parameters come from the same unchanged key set, so the SQL gets
        // exactly one ? per bound id.
        Object[] roleIdParams = getRoleIdParams(roleIdAndObjMap);
        StringBuilder queryEnableRole = new StringBuilder();
        queryEnableRole.append("select fnumber,fid from t_perm_role where fid in (").append(roleIds)
                .append(")").append(" AND fenable = '1' ");
        // The result maps role number to role id; only the id is used below, to find the entity
        // and take it out of the map.
        Map<String, String> queryEnableRoleResult = DB.query(DBRoute.permission, queryEnableRole.toString(), roleIdParams, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> numberAndIdMap = new HashMap<>(8);
                while (rs.next()) {
                    String roleNumber = rs.getString("fnumber");
                    String fid = rs.getString("fid");
                    numberAndIdMap.put(roleNumber, fid);
                }
                return numberAndIdMap;
            }
        });
        StringBuilder errorInfo = new StringBuilder();
        for (Map.Entry<String, String> row : queryEnableRoleResult.entrySet()) {
            String fid = row.getValue();
            errorInfo.delete(0, errorInfo.length());
            errorInfo.append(ResManager.loadKDString("删除失败，“启用”状态的通用角色不允许删除。", "RoleDelValidator_3", SYSTEM_TYPE));
            // Removing the enabled role keeps it out of every later check, so it receives only
            // this one error.
            addErrorMessage(roleIdAndObjMap.remove(fid), errorInfo.toString());
        }
        // 1.判断是否被业务角色引用
        if (roleIdAndObjMap.size() <= 0) {
            return;
        }
        // Rebuilt after the removals so that the remaining queries bind only the roles still in
        // the map.
        roleIds = getRoleIds(roleIdAndObjMap);
        roleIdParams = getRoleIdParams(roleIdAndObjMap);
        StringBuilder queryRolePermItemRoleGroup = new StringBuilder()
                .append("select brcr.froleid,tpb.fnumber ")
                .append("from T_PERM_BizRoleComRole brcr ")
                .append("left join t_perm_bizrole tpb on brcr.fid = tpb.fid ")
                .append("where brcr.froleid in(").append(roleIds).append(')');
        // Groups referencing business role numbers by role id; the left join yields a null number
        // when no business role row matches.
        Map<String, List<String>> rolePermItemRgResult = DB.query(DBRoute.permission, queryRolePermItemRoleGroup.toString(),
                roleIdParams, new ResultSetHandler<Map<String, List<String>>>() {
                    @Override
                    public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                        Map<String, List<String>> result = new HashMap<>(8);
                        while (rs.next()) {
                            String roleId = rs.getString("froleid");
                            String bizRoleFnumber = rs.getString("fnumber");
                            result.computeIfAbsent(roleId, k -> new ArrayList<>()).add(bizRoleFnumber);
                        }
                        return result;
                    }
                });
        for (Map.Entry<String, List<String>> map : rolePermItemRgResult.entrySet()) {
            String key = map.getKey();
            List<String> value = map.getValue();
            errorInfo.delete(0, errorInfo.length());
            // The brackets from the list's toString are stripped, so [BR01, BR02] becomes "BR01,
            // BR02" in the message.
            errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色被业务角色（编码：%s）所引用。"
                    , "RoleDelValidator_0", SYSTEM_TYPE, value.toString().replaceAll("\\[", "")
                            .replaceAll("\\]", "")));
            // Uses get rather than remove, so the role stays in the map and can also fail the
            // user, admin-group and user-group checks.
            addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
        }
        // 2.判断是否被用户引用
        String localeId=RequestContext.get().getLang().toString();
        StringBuilder queryRolePermItemUser = new StringBuilder()
                .append("select t.froleid,u.ftruename,ul.ftruename name_l ")
                .append("from t_perm_userrole t ")
                .append("inner join t_sec_user u on t.fuserid = u.fid ")
                .append("LEFT JOIN t_sec_user_l ul ")
                .append("ON (u.fid = ul.fid AND ul.flocaleid = ?)")
                .append("where froleid in(").append(roleIds).append(")");
        // The locale placeholder comes before the IN list in the SQL text, so it goes first and
        // the role ids shift by one; with two roles the array is [locale, id1, id2].
        Object[] userParams = new Object[roleIdParams.length + 1];
        userParams[0] = localeId;
        System.arraycopy(roleIdParams, 0, userParams, 1, roleIdParams.length);
        Map<String, Set<String>> rolePermItemUserResult = DB.query(DBRoute.permission, queryRolePermItemUser.toString(), userParams, new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> result = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    // Prefers the localized name and falls back to the base true name when it is
                    // empty; the set drops duplicate names for the same role.
                    String ftruename = rs.getString("name_l");
                    if(StringUtils.isEmpty(ftruename)){
                        ftruename = rs.getString("ftruename");
                    }
                    result.computeIfAbsent(roleId, k -> new HashSet<>()).add(ftruename);
                }
                return result;
            }
        });
        for (Map.Entry<String, Set<String>> map : rolePermItemUserResult.entrySet()) {
            String key = map.getKey();
            Set<String> value = map.getValue();
            errorInfo.delete(0, errorInfo.length());
            // Above three users, the message shows only the first three names in set iteration
            // order, joined as "a,b,c", plus the total; five users give three names and the count
            // 5.
            if (value.size() > 3) {
                int count = value.size();
                Iterator<String> iterator = value.iterator();
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    names.append(iterator.next());
                    if (i != 2) {
                        names.append(',');
                    }
                }
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给“%s”等%s个用户。",
                        "RoleDelValidator_2", SYSTEM_TYPE, names.toString(), count));
            } else {
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给用户:“%s”。",
                        "RoleDelValidator_1", SYSTEM_TYPE, value.toString().replaceAll("\\[", "").replaceAll("\\]", "")));
            }
            addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("select froleid ");
        sb.append(" from t_perm_admingrouprole ");
        sb.append(" where froleid in(").append(roleIds).append(")");
        sb.append(" group by froleid");
        // Grouping by role id yields one row per role, so each role found in an admin group's
        // public range gets this error once; the handler adds the errors itself and returns
        // nothing.
        DB.query(DBRoute.permission, sb.toString(), roleIdParams, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    errorInfo.delete(0, errorInfo.length());
                    errorInfo.append(ResManager.loadKDString("该通用角色已经配置“公开范围”。", "COMMON_HAS_USERANGE", SYSTEM_TYPE));
                    addErrorMessage(roleIdAndObjMap.get(froleid), errorInfo.toString());
                }
                return null;
            }
        });

        // 3.判断是否被用户组引用
        sb.setLength(0);
        // With an inner join, assignments whose user group row no longer exists are not reported.
        sb.append("select ugr.froleid roleid,ug.fname usrgrpname from t_perm_usrgrprole ugr ")
                .append(" join t_sec_usergroup ug on ugr.fusrgrpid = ug.fid ")
                .append(" where ugr.froleid in(").append(roleIds).append(")");
        Map<String, Set<String>> roleUsrGrpResult = DB.query(DBRoute.permission, sb.toString(), roleIdParams, rs -> {
            Map<String, Set<String>> result = new HashMap<>(8);
            while (rs.next()) {
                String roleId = rs.getString("roleid");
                String usrGrpName = rs.getString("usrgrpname");
                result.computeIfAbsent(roleId, k -> new HashSet<>()).add(usrGrpName);
            }
            return result;
        });
        for (Map.Entry<String, Set<String>> map : roleUsrGrpResult.entrySet()) {
            String key = map.getKey();
            Set<String> value = map.getValue();
            errorInfo.delete(0, errorInfo.length());
            // Same three-name truncation as the user check, with the total number of groups as the
            // count.
            if (value.size() > 3) {
                int count = value.size();
                Iterator<String> iterator = value.iterator();
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    names.append(iterator.next());
                    if (i != 2) {
                        names.append(',');
                    }
                }
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给“%s”等%s个用户组。",
                        "RoleDelValidator_5", SYSTEM_TYPE, names.toString(), count));
            } else {
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给用户组:“%s”。",
                        "RoleDelValidator_4", SYSTEM_TYPE, value.toString().replaceAll("\\[", "").replaceAll("\\]", "")));
            }
            addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
        }
    }

    /**
     * Joins one ? per key with commas, so three ids give "?,?,?" and an empty map gives an empty
     * string.
     */
    private String getRoleIds(Map<String, ExtendedDataEntity> roleIdAndObjMap) {
        StringBuilder roleIds = new StringBuilder();
        Set<String> roleIdSet = roleIdAndObjMap.keySet();
        int i = 0;
        for (String roleId : roleIdSet) {
            roleIds.append('?');
            if (i != roleIdSet.size() - 1) {
                roleIds.append(',');
            }
            i++;
        }
        return roleIds.toString();
    }

    /**
     * The order matches getRoleIds only because both methods iterate the same unmodified key set.
     */
    private Object[] getRoleIdParams(Map<String, ExtendedDataEntity> roleIdAndObjMap) {
        return roleIdAndObjMap.keySet().toArray();
    }
}
