/*
 * Holds one change to a user's common-role assignment on one dimension and writes a batch of such
 * changes to t_perm_log_diff_dimrole on the log route. A caller fills each entry through the
 * setters, then passes the list with the id of the parent t_perm_log row to save2DB. save2DB reads
 * the private fields directly, since the class has no getters, and turns each entry into one
 * parameter row whose values follow the column list position by position.
 */
package kd.bos.permission.log.model;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;

/**
 * Change-log entry for a common role assigned to a user on one dimension.
 */
public class LogDimRole {

	private String roleId;
	private String roleNumber;
	private String roleName;
	private Long dimId;
	private String dimNumber;
	private String dimName;
	private String includesuborg;
	private String includesuborgDesc;
	private String dimType;
	private String dimTypeDesc;
	/**
	 * Validity window of the assignment, passed to fstarttime and fendtime as the Date objects
	 * themselves, while the string fields go through StrUtil.nullAbleStr first.
	 */
	private Date fstarttime;
	private Date fendtime;
	private String opDesc;
	/**
	 * Must be set before save2DB runs, because its getType() code fills fdatachange_type; a null
	 * here throws NullPointerException in the loop.
	 */
	private EnumsDataChangeType dataChangeType;
	private String dataChangeTypeDesc;

	/**
	 * Writes one row per entry to t_perm_log_diff_dimrole, as LogDimDis.save2DB does.
	 */
	public static void save2DB(List<LogDimRole> diffList, Long fid) {
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_dimrole");
		// Eighteen columns, matched one to one by the eighteen placeholders and by the eighteen
		// values built in the loop. A new column has to be added at the same position in all
		// three.
		sb.append("(fid, fperm_logid, frole_id, frole_number, frole_name, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		int size = diffList.size();
		// One generated id per entry, taken by index, becomes that row's fid; fperm_logid then
		// ties every row to the parent log row passed as fid.
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		// Read once before the loop, so all rows written by one call share the same fcreate_time.
		LocalDateTime curTime = LocalDateTime.now();
		for (int i = 0; i < size; i++) {
			LogDimRole one = diffList.get(i);
			paramList.add(new Object[] { ids[i], fid, StrUtil.nullAbleStr(one.roleId), StrUtil.nullAbleStr(one.roleNumber),
					StrUtil.nullAbleStr(one.roleName), one.dimId, StrUtil.nullAbleStr(one.dimNumber),
					StrUtil.nullAbleStr(one.dimName), StrUtil.nullAbleStr(one.includesuborg),
					StrUtil.nullAbleStr(one.includesuborgDesc), StrUtil.nullAbleStr(one.dimType),
					StrUtil.nullAbleStr(one.dimTypeDesc), one.fstarttime, one.fendtime, StrUtil.nullAbleStr(one.opDesc),
					curTime, one.dataChangeType.getType(), one.dataChangeTypeDesc });
		}
		// Sends the rows in batches of PermHelperConst.SQL_INSERT_BATCH_NUM_5000 on the log route.
		// An empty diffList reaches this call with no parameter rows.
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	public void setRoleId(String roleId) { this.roleId = roleId; }
	public void setRoleNumber(String roleNumber) { this.roleNumber = roleNumber; }
	public void setRoleName(String roleName) { this.roleName = roleName; }
	public void setDimId(Long dimId) { this.dimId = dimId; }
	public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
	public void setDimName(String dimName) { this.dimName = dimName; }
	public void setIncludesuborg(String includesuborg) { this.includesuborg = includesuborg; }
	public void setIncludesuborgDesc(String includesuborgDesc) { this.includesuborgDesc = includesuborgDesc; }
	public void setDimType(String dimType) { this.dimType = dimType; }
	public void setDimTypeDesc(String dimTypeDesc) { this.dimTypeDesc = dimTypeDesc; }
	public void setFstarttime(Date fstarttime) { this.fstarttime = fstarttime; }
	public void setFendtime(Date fendtime) { this.fendtime = fendtime; }
	public void setOpDesc(String opDesc) { this.opDesc = opDesc; }
	public void setDataChangeType(EnumsDataChangeType dataChangeType) { this.dataChangeType = dataChangeType; }
	public void setDataChangeTypeDesc(String dataChangeTypeDesc) { this.dataChangeTypeDesc = dataChangeTypeDesc; }
}
