/*
 * Describes a permission item of an entity granted on one dimension and writes batches of such
 * changes to per-kind diff tables. Subclasses call insert with their table name and extra columns
 * and override ownValues to supply matching values, which insert appends after the twenty-one
 * common values. equals and hashCode compare app, entity, item, dimension, dimension type and the
 * sub-org flag, so before and after lists can be compared by identity while names may differ. The
 * tests build entries by converting maps through Jackson, which works because the annotation lets
 * it use the private fields.
 */
package kd.bos.permission.log.model.common;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import org.apache.commons.lang3.ArrayUtils;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;

/**
 * A permission item of an entity granted on one dimension, with the change it records in a log.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DimPermItem {

	private String cloudId;
	private String cloudName;
	private String appId;
	private String appName;
	private String entityId;
	private String entityName;
	private String permItemId;
	private String permItemName;
	private Long dimId;
	private String dimNumber;
	private String dimName;
	/**
	 * Part of identity, so the same item on the same dimension with and without sub-orgs counts as
	 * two different grants.
	 */
	private String includesuborg;
	private String includesuborgDesc;
	private String dimType;
	private String dimTypeDesc;
	private String opDesc;
	/**
	 * Must be non-null when insert runs, since getType() supplies fdatachange_type.
	 */
	private EnumsDataChangeType dataChangeType;
	private String dataChangeTypeDesc;

	/**
	 * The same grant: app, entity, permission item, dimension, its type and the sub-org flag agree.
	 * Names and descriptions do not count.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Compares exact classes, so a LogDimFunc never equals a LogDimNewDr even when every key
		// field agrees.
		if (o == null || getClass() != o.getClass())
			return false;
		DimPermItem that = (DimPermItem) o;
		return Objects.equals(appId, that.appId) && Objects.equals(entityId, that.entityId)
				&& Objects.equals(permItemId, that.permItemId) && Objects.equals(dimId, that.dimId)
				&& Objects.equals(dimType, that.dimType) && Objects.equals(includesuborg, that.includesuborg);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the six fields equals compares, keeping equal entries in the same hash
		// bucket.
		return Objects.hash(appId, entityId, permItemId, dimId, dimType, includesuborg);
	}

	/**
	 * Writes one row per entry to table the way LogDimDis.save2DB does; each entry's ownValues() fill
	 * ownColumns, which follow the common columns.
	 */
	protected static void insert(String table, String ownColumns, List<? extends DimPermItem> diffList, Long fid) {
		// ownColumns is appended directly after fdatachange_type_desc, so it must be empty or
		// start with a comma, as in ", fdr_id, fdr_name".
		String columns = "fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc"
				+ ownColumns;
		// Placeholder count comes from the comma-split column text. With an empty ownColumns that
		// gives 21; with ", fdr_id, fdr_name" it gives 23; with the four LogDimNewDrPr columns it
		// gives 25.
		String sql = "insert into " + table + "(" + columns + ") values("
				+ String.join(",", Collections.nCopies(columns.split(",").length, "?")) + ")";
		int size = diffList.size();
		// One generated row id per entry, matched by index.
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		// Same fcreate_time for the whole batch.
		LocalDateTime curTime = LocalDateTime.now();
		for (int i = 0; i < size; i++) {
			DimPermItem one = diffList.get(i);
			// These twenty-one values follow the common column names in order; dimId is passed as
			// a Long, and the other text fields go through StrUtil.nullAbleStr.
			Object[] obj = new Object[] { ids[i], fid, StrUtil.nullAbleStr(one.cloudId), StrUtil.nullAbleStr(one.cloudName),
					StrUtil.nullAbleStr(one.appId), StrUtil.nullAbleStr(one.appName), StrUtil.nullAbleStr(one.entityId),
					StrUtil.nullAbleStr(one.entityName), StrUtil.nullAbleStr(one.permItemId),
					StrUtil.nullAbleStr(one.permItemName), one.dimId, StrUtil.nullAbleStr(one.dimNumber),
					StrUtil.nullAbleStr(one.dimName), StrUtil.nullAbleStr(one.includesuborg),
					StrUtil.nullAbleStr(one.includesuborgDesc), StrUtil.nullAbleStr(one.dimType),
					StrUtil.nullAbleStr(one.dimTypeDesc), StrUtil.nullAbleStr(one.opDesc), curTime,
					one.dataChangeType.getType(), one.dataChangeTypeDesc };
			// Own values go after the common ones, so their count and order must match ownColumns
			// or the statement's parameters misalign.
			paramList.add(ArrayUtils.addAll(obj, one.ownValues()));
		}
		// Inserts on the log route in batches of PermHelperConst.SQL_INSERT_BATCH_NUM_5000.
		SqlUtil.syncInsert(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	/**
	 * The values of a subclass's own columns, in the order insert names them.
	 */
	protected Object[] ownValues() {
		// Default for subclasses without extra columns, such as LogDimFunc, which passes an empty
		// ownColumns.
		return new Object[0];
	}

	public String getCloudId() { return cloudId; }
	public String getCloudName() { return cloudName; }
	public String getAppId() { return appId; }
	public String getAppName() { return appName; }
	public String getEntityId() { return entityId; }
	public String getEntityName() { return entityName; }
	public String getPermItemId() { return permItemId; }
	public String getPermItemName() { return permItemName; }
	public Long getDimId() { return dimId; }
	public String getDimNumber() { return dimNumber; }
	public String getDimName() { return dimName; }
	public String getIncludesuborg() { return includesuborg; }
	public String getIncludesuborgDesc() { return includesuborgDesc; }
	public String getDimType() { return dimType; }
	public String getDimTypeDesc() { return dimTypeDesc; }
	public String getOpDesc() { return opDesc; }
	public void setOpDesc(String opDesc) { this.opDesc = opDesc; }
	public EnumsDataChangeType getDataChangeType() { return dataChangeType; }
	public void setDataChangeType(EnumsDataChangeType dataChangeType) { this.dataChangeType = dataChangeType; }
	public String getDataChangeTypeDesc() { return dataChangeTypeDesc; }
	public void setDataChangeTypeDesc(String dataChangeTypeDesc) { this.dataChangeTypeDesc = dataChangeTypeDesc; }
}
