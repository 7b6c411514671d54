/*
 * Loads users from t_sec_user by id, with the true name in the requested language, and returns
 * them either as a list or as a map by user id.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.User;

/**
 * 用户信息查询
 */
public class UserHelper {

	/**
	 * The users of those ids that exist, their names in the language langStr (else the default name).
	 */
	public static List<User> getUserListBySet(Set<Long> userIds, String langStr) {
		List<User> users = new ArrayList<>(userIds.size());
		if (userIds.isEmpty()) {
			return users;
		}
		// coalesce takes the localised true name from t_sec_user_l when a row for langStr exists,
		// else the one on t_sec_user. The left joins keep users that lack either side row.
		String sql = "select u.fid, u.fnumber, coalesce(l.ftruename, u.ftruename), n.fusername, u.fphone, u.femail"
				+ " from t_sec_user u left join t_sec_user_u n on n.fid = u.fid"
				+ " left join t_sec_user_l l on l.fid = u.fid and l.flocaleid = ?"
				+ " where u.fid in (" + String.join(",", Collections.nCopies(userIds.size(), "?")) + ")";
		List<Object> params = new ArrayList<>(userIds.size() + 1);
		// langStr is bound first because its ? comes before the id list in the SQL.
		params.add(langStr);
		params.addAll(userIds);
		return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
			while (rs.next()) {
				users.add(new User(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
						rs.getString(6)));
			}
			return users;
		});
	}

	/**
	 * Ids with no user row are absent from the map.
	 */
	public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String langStr) {
		Map<Long, User> map = new HashMap<>(userIds.size());
		for (User user : getUserListBySet(userIds, langStr)) {
			map.put(user.getFid(), user);
		}
		return map;
	}
}
