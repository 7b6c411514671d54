/*
 * Reads user group data from the permission tables by group id: the member user ids, and each
 * group's number and name carried in UsrGrpUser objects.
 */
package kd.bos.permission.cache.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.log.UsrGrpUser;

/**
 * 用户组信息查询
 */
public class UserGroupHelper {

	/**
	 * The ids of the users in those groups.
	 */
	public static Set<Long> getUserListBySet(Set<Long> userGroupIds) {
		Set<Long> userIds = new HashSet<>();
		// An empty set returns at once, before an in list with no placeholders is built.
		if (userGroupIds.isEmpty()) {
			return userIds;
		}
		String sql = "select fuserid from t_perm_usrgrpuser where fusrgrpid in (" + marks(userGroupIds) + ")";
		return DB.query(DBRoute.permission, sql, userGroupIds.toArray(), rs -> {
			while (rs.next()) {
				userIds.add(rs.getLong(1));
			}
			return userIds;
		});
	}

	/**
	 * The number and name of those groups, by group id.
	 */
	public static Map<Long, UsrGrpUser> getUsrGrpInfoMapByIds(Set<Long> userGroupIds) {
		Map<Long, UsrGrpUser> map = new HashMap<>();
		if (userGroupIds.isEmpty()) {
			return map;
		}
		String sql = "select fid, fnumber, fname from t_sec_usergroup where fid in (" + marks(userGroupIds) + ")";
		return DB.query(DBRoute.permission, sql, userGroupIds.toArray(), rs -> {
			while (rs.next()) {
				// Only the group number and name are set. The user and id fields of UsrGrpUser
				// stay null.
				UsrGrpUser group = new UsrGrpUser();
				group.setUsrGrpNumber(rs.getString(2));
				group.setUsrGrpName(rs.getString(3));
				// Keyed by group fid. Groups with no row are absent.
				map.put(rs.getLong(1), group);
			}
			return map;
		});
	}

	/**
	 * One ? per id, e.g. 3 ids give ?,?,?.
	 */
	private static String marks(Set<Long> ids) {
		return String.join(",", Collections.nCopies(ids.size(), "?"));
	}
}
