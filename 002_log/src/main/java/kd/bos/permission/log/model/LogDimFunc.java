package kd.bos.permission.log.model;

import java.util.List;

import kd.bos.permission.log.model.common.DimPermItem;

/**
 * Change-log entry for a function permission granted to a user directly on one dimension.
 */
public class LogDimFunc extends DimPermItem {

	public static void save2DB(List<LogDimFunc> diffList, Long fid) {
		insert("t_perm_log_diff_dimfunc", "", diffList, fid);
	}
}
