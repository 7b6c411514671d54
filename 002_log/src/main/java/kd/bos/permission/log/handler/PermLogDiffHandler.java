/*
 * Contract for handlers that write a permission log's detail rows, with a default method that
 * stores the users a log affects, one row per user.
 */
package kd.bos.permission.log.handler;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;

/**
 * Generates the detail rows of one permission log. GenDiffService calls saveLogDiff for business
 * types that record their diff, genLogDiff with the before and after images for the others.
 */
public interface PermLogDiffHandler {

	void genLogDiff(Long logId, String preData, String afterData);

	void saveLogDiff(Long logId, String diffContent);

	/**
	 * 保存受影响的用户到 t_perm_log_user
	 */
	default void saveInfluenceUser(Long logId, List<User> users) {
		// An empty list returns before any id is taken.
		if (CollectionUtils.isEmpty(users)) {
			return;
		}
		String sql = "insert into t_perm_log_user(fid, fperm_logid, fuser_id, fuser_number, fuser_name, fuser_username, fphone, femail, fcreate_time) values(?,?,?,?,?,?,?,?,?)";
		// ids[i] is paired with users.get(i) in the loop below.
		long[] ids = ID.genLongIds(users.size());
		List<Object[]> paramList = new ArrayList<>(users.size());
		// All rows written by one call share a single creation time.
		LocalDateTime curTime = LocalDateTime.now();
		for (int i = 0; i < users.size(); i++) {
			User one = users.get(i);
			// Text columns get empty strings in place of null. The user fid is written as it is.
			paramList.add(new Object[] { ids[i], logId, one.getFid(), StrUtil.nullAbleStr(one.getFnumber()),
					StrUtil.nullAbleStr(one.getFtruename()), StrUtil.nullAbleStr(one.getFusername()),
					StrUtil.nullAbleStr(one.getFphone()), StrUtil.nullAbleStr(one.getFemail()), curTime });
		}
		// Written on the log route in batches of up to 5000 rows with newTx true, so SqlUtil puts
		// every batch of this call in one new transaction.
		SqlUtil.syncInsert(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}
}
