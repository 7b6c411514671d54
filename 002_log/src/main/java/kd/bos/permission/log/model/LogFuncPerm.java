/*
 * Holds one change to a function permission item of a common role and writes a batch of them to
 * t_perm_log_diff_funcperm on the log route. Entries are filled through setters. save2DB then
 * builds one positional parameter row per entry, stamps them all with one creation time and
 * inserts them in batches. In the role batch-assign test, the permission item name and the add
 * description end up in fperm_item_name and fop_desc.
 */
package kd.bos.permission.log.model;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;

/**
 * Change-log entry for a function permission item granted to a common role.
 */
public class LogFuncPerm {

	/**
	 * Fields are declared item, entity, cloud, app, but save2DB writes them in the reverse
	 * grouping (cloud, app, entity, item) to match the column list.
	 */
	private String permItemId;
	private String permItemName;
	private String entityId;
	private String entityName;
	private String cloudId;
	private String cloudName;
	private String appId;
	private String appName;
	private String opDesc;
	/**
	 * Required by save2DB, which reads getType() from it with no null check.
	 */
	private EnumsDataChangeType dataChangeType;
	private String dataChangeTypeDesc;

	/**
	 * Writes one row per entry to t_perm_log_diff_funcperm, as LogDimDis.save2DB does.
	 */
	public static void save2DB(List<LogFuncPerm> diffList, Long fid) {
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_funcperm");
		// Fourteen columns; the placeholder string and the value array in the loop both have
		// fourteen entries in this order.
		sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		int size = diffList.size();
		// Gives each entry its own row id by index.
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		// Shared by every row of this call as fcreate_time.
		LocalDateTime curTime = LocalDateTime.now();
		for (int i = 0; i < size; i++) {
			LogFuncPerm one = diffList.get(i);
			// Values appear in column order, not field order. Moving one shifts every later
			// column.
			paramList.add(new Object[] { ids[i], fid, StrUtil.nullAbleStr(one.cloudId), StrUtil.nullAbleStr(one.cloudName),
					StrUtil.nullAbleStr(one.appId), StrUtil.nullAbleStr(one.appName), StrUtil.nullAbleStr(one.entityId),
					StrUtil.nullAbleStr(one.entityName), StrUtil.nullAbleStr(one.permItemId),
					StrUtil.nullAbleStr(one.permItemName), StrUtil.nullAbleStr(one.opDesc), curTime,
					one.dataChangeType.getType(), one.dataChangeTypeDesc });
		}
		// Batched insert of all rows on the log route, at most
		// PermHelperConst.SQL_INSERT_BATCH_NUM_5000 per batch.
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	public void setPermItemId(String permItemId) { this.permItemId = permItemId; }
	public void setPermItemName(String permItemName) { this.permItemName = permItemName; }
	public void setEntityId(String entityId) { this.entityId = entityId; }
	public void setEntityName(String entityName) { this.entityName = entityName; }
	public void setCloudId(String cloudId) { this.cloudId = cloudId; }
	public void setCloudName(String cloudName) { this.cloudName = cloudName; }
	public void setAppId(String appId) { this.appId = appId; }
	public void setAppName(String appName) { this.appName = appName; }
	public void setOpDesc(String opDesc) { this.opDesc = opDesc; }
	public void setDataChangeType(EnumsDataChangeType dataChangeType) { this.dataChangeType = dataChangeType; }
	public void setDataChangeTypeDesc(String dataChangeTypeDesc) { this.dataChangeTypeDesc = dataChangeTypeDesc; }
}
