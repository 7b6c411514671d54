package kd.bos.permission.log.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reads of the permission log table t_perm_log.
 */
public class PermLogService {

	/**
	 * The columns of the log row logId, by alias (values are the column text); empty when there is no
	 * such row.
	 */
	public static Map<String, String> selectSingleFromPermLog(Map<String, String> aliasToColumn, Long logId) {
		List<String> aliases = new ArrayList<>(aliasToColumn.keySet());
		List<String> columns = new ArrayList<>(aliases.size());
		aliases.forEach(alias -> columns.add(aliasToColumn.get(alias)));
		String sql = "select " + String.join(", ", columns) + " from t_perm_log where fid = ?";
		return DB.query(DBRoute.log, sql, new Object[] { logId }, rs -> {
			Map<String, String> result = new HashMap<>(aliases.size());
			if (rs.next()) {
				for (int i = 0; i < aliases.size(); i++) {
					result.put(aliases.get(i), rs.getString(i + 1));
				}
			}
			return result;
		});
	}
}
