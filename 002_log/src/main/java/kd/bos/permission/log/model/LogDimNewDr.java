package kd.bos.permission.log.model;

import java.util.List;

import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.common.DimPermItem;

/**
 * Change-log entry for a data rule (row permission) granted to a user directly on one dimension.
 */
public class LogDimNewDr extends DimPermItem {

	private String drId;
	private String drName;

	public static void save2DB(List<LogDimNewDr> diffList, Long fid) {
		insert("t_perm_log_diff_dimnewdr", ", fdr_id, fdr_name", diffList, fid);
	}

	@Override
	protected Object[] ownValues() {
		return new Object[] { StrUtil.nullAbleStr(drId), StrUtil.nullAbleStr(drName) };
	}
}
