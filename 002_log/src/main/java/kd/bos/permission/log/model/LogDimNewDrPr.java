package kd.bos.permission.log.model;

import java.util.List;

import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.common.DimPermItem;

/**
 * Change-log entry for a data rule on one property of an entity (row and column permission), granted
 * to a user directly on one dimension.
 */
public class LogDimNewDrPr extends DimPermItem {

	private String drId;
	private String drName;
	private String propKey;
	private String propName;

	public static void save2DB(List<LogDimNewDrPr> diffList, Long fid) {
		insert("t_perm_log_diff_dimnewdrp", ", fdr_id, fdr_name, fprop_key, fprop_name", diffList, fid);
	}

	@Override
	protected Object[] ownValues() {
		return new Object[] { StrUtil.nullAbleStr(drId), StrUtil.nullAbleStr(drName), StrUtil.nullAbleStr(propKey),
				StrUtil.nullAbleStr(propName) };
	}
}
