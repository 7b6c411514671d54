/*
 * Looks up control dimension types in t_perm_ctrltype. Through the entity that each type names, it
 * also reads the number and name of dimension objects by id.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.Dim;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限控制维度（t_perm_ctrltype）及其维度对象
 */
public class IsoDimHelper {

	/**
	 * The number and name of those dimension objects, read from the entity of the dimension type.
	 */
	public static Map<Long, Dim> getDimMap(List<Long> dimIds, String dimType) {
		Map<Long, Dim> map = new HashMap<>();
		// The type table is read again on every call. An unknown dimType gives a null entry, and
		// an empty id list also ends with an empty map.
		Map<String, Object> ctrlType = getPermCtrlTypeMap(null).get(dimType);
		if (dimIds.isEmpty() || ctrlType == null) {
			return map;
		}
		// fentitynum names the entity to query. Ids with no row there are simply absent from the
		// result.
		for (DynamicObject one : QueryServiceHelper.query((String) ctrlType.get("fentitynum"), "id,number,name",
				new QFilter[] { new QFilter("id", "in", dimIds) })) {
			map.put(one.getLong("id"), new Dim(one.getString("number"), one.getString("name")));
		}
		return map;
	}

	/**
	 * Every control type by number, each as its "fnumber", "fname" and "fentitynum".
	 */
	public static Map<String, Map<String, Object>> getPermCtrlTypeMap(String langStr) {
		return DB.query(DBRoute.permission, "select fnumber, fname, fentitynum from t_perm_ctrltype", rs -> {
			Map<String, Map<String, Object>> map = new HashMap<>();
			while (rs.next()) {
				Map<String, Object> one = new HashMap<>(3);
				one.put("fnumber", rs.getString(1));
				one.put("fname", rs.getString(2));
				one.put("fentitynum", rs.getString(3));
				// Keyed by fnumber, so if a number repeats, the row read last wins.
				map.put(rs.getString(1), one);
			}
			return map;
		});
	}
}
