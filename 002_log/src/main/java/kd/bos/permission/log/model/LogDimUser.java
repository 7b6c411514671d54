/*
 * Holds one change to a user's assignment to a common role on one dimension and writes a batch of
 * them to t_perm_log_diff_dimuser on the log route. Entries are filled only through setters, and
 * save2DB reads the private fields directly to build one positional parameter row per entry. The
 * diff service tests read these rows back, expecting for example the localized name of user 61 in
 * fuser_name and the include or exclude description of the sub-org flag in finclude_suborg_desc.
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
 * Change-log entry for a user assigned to a common role on one dimension.
 */
public class LogDimUser {

	private Long userId;
	/**
	 * Written to fuser_name, while userName goes to fuser_username; the tests expect the localized
	 * person name in the first and the login name, such as zs, in the second.
	 */
	private String trueName;
	private String userNumber;
	private String userName;
	private String phone;
	private String email;
	private Long dimId;
	private String dimNumber;
	private String dimName;
	private String includesuborg;
	private String includesuborgDesc;
	private String dimType;
	private String dimTypeDesc;
	/**
	 * Written unchanged to fstarttime; in the org-user test only the added entry carries a start
	 * time, so exactly one of its two rows has a non-null value.
	 */
	private Date starTime;
	private Date endTime;
	private String opDesc;
	/**
	 * Must be set on every entry, because save2DB calls getType() on it to fill fdatachange_type.
	 */
	private EnumsDataChangeType dataChangeType;
	private String dataChangeTypeDesc;

	/**
	 * Writes one row per entry to t_perm_log_diff_dimuser, as LogDimDis.save2DB does.
	 */
	public static void save2DB(List<LogDimUser> diffList, Long fid) {
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_dimuser");
		// Twenty-one columns in this order. Each must line up with the twenty-one placeholders and
		// with the value at the same index in the loop.
		sb.append("(fid, fperm_logid, fuser_id, fuser_name, fuser_number, fuser_username, fphone, femail, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		int size = diffList.size();
		// Each entry's row id comes from this array by position, so the array has to cover all
		// size entries.
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		// Taken once, so every row of one batch records the same creation time.
		LocalDateTime curTime = LocalDateTime.now();
		for (int i = 0; i < size; i++) {
			LogDimUser one = diffList.get(i);
			// The value order follows the column list: trueName comes before userNumber and
			// userName, matching fuser_name, fuser_number and fuser_username.
			paramList.add(new Object[] { ids[i], fid, one.userId, StrUtil.nullAbleStr(one.trueName),
					StrUtil.nullAbleStr(one.userNumber), StrUtil.nullAbleStr(one.userName), StrUtil.nullAbleStr(one.phone),
					StrUtil.nullAbleStr(one.email), one.dimId, StrUtil.nullAbleStr(one.dimNumber),
					StrUtil.nullAbleStr(one.dimName), StrUtil.nullAbleStr(one.includesuborg),
					StrUtil.nullAbleStr(one.includesuborgDesc), StrUtil.nullAbleStr(one.dimType),
					StrUtil.nullAbleStr(one.dimTypeDesc), one.starTime, one.endTime, StrUtil.nullAbleStr(one.opDesc),
					curTime, one.dataChangeType.getType(), one.dataChangeTypeDesc });
		}
		// Inserts the collected rows into the log database in batches of
		// PermHelperConst.SQL_INSERT_BATCH_NUM_5000.
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	public void setUserId(Long userId) { this.userId = userId; }
	public void setTrueName(String trueName) { this.trueName = trueName; }
	public void setUserNumber(String userNumber) { this.userNumber = userNumber; }
	public void setUserName(String userName) { this.userName = userName; }
	public void setPhone(String phone) { this.phone = phone; }
	public void setEmail(String email) { this.email = email; }
	public void setDimId(Long dimId) { this.dimId = dimId; }
	public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
	public void setDimName(String dimName) { this.dimName = dimName; }
	public void setIncludesuborg(String includesuborg) { this.includesuborg = includesuborg; }
	public void setIncludesuborgDesc(String includesuborgDesc) { this.includesuborgDesc = includesuborgDesc; }
	public void setDimType(String dimType) { this.dimType = dimType; }
	public void setDimTypeDesc(String dimTypeDesc) { this.dimTypeDesc = dimTypeDesc; }
	public void setStarTime(Date starTime) { this.starTime = starTime; }
	public void setEndTime(Date endTime) { this.endTime = endTime; }
	public void setOpDesc(String opDesc) { this.opDesc = opDesc; }
	public void setDataChangeType(EnumsDataChangeType dataChangeType) { this.dataChangeType = dataChangeType; }
	public void setDataChangeTypeDesc(String dataChangeTypeDesc) { this.dataChangeTypeDesc = dataChangeTypeDesc; }
}
