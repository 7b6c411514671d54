/*
 * Reads role data from the permission tables: the users holding any of a set of roles, either
 * directly or through a user group, and each role's number and name.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 通用角色信息查询
 */
public class PermRoleHelper {

	/**
	 * The users who hold one of those roles, directly or through one of their user groups.
	 */
	public static Set<Long> getUserIds(Set<String> roleIds) {
		Set<Long> userIds = new HashSet<>();
		if (roleIds.isEmpty()) {
			return userIds;
		}
		// One ? per role, e.g. three roles give in (?,?,?). The clause appears twice in the SQL.
		String in = " in (" + String.join(",", Collections.nCopies(roleIds.size(), "?")) + ")";
		// union merges the direct and the group grants, so a user who holds a role both ways is
		// read once.
		String sql = "select fuserid from t_perm_userrole where froleid" + in + " union select gu.fuserid from t_perm_usrgrpuser gu"
				+ " inner join t_perm_usrgrprole gr on gr.fusrgrpid = gu.fusrgrpid where gr.froleid" + in;
		List<Object> params = new ArrayList<>(roleIds);
		// The ids are bound twice, first for the direct-grant clause and then for the group
		// clause, matching the two in lists.
		params.addAll(roleIds);
		return DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
			while (rs.next()) {
				userIds.add(rs.getLong(1));
			}
			return userIds;
		});
	}

	/**
	 * The number and name ("fnumber", "fname") of those roles, by role id.
	 */
	public static Map<String, Map<String, Object>> getRoleMap(List<String> roleIds, String langStr) {
		Map<String, Map<String, Object>> map = new HashMap<>();
		if (roleIds.isEmpty()) {
			return map;
		}
		String sql = "select fid, fnumber, fname from t_perm_role where fid in ("
				+ String.join(",", Collections.nCopies(roleIds.size(), "?")) + ")";
		// Roles with no row in t_perm_role are absent from the map.
		return DB.query(DBRoute.permission, sql, roleIds.toArray(), rs -> {
			while (rs.next()) {
				Map<String, Object> role = new HashMap<>(2);
				role.put("fnumber", rs.getString(2));
				role.put("fname", rs.getString(3));
				// Keyed by role fid.
				map.put(rs.getString(1), role);
			}
			return map;
		});
	}
}
