/*
 * Diffs before and after lists of dimension control field records into removed and added ones,
 * marking each with its change type and a field permission description. It also writes such
 * records into t_perm_log_diff_dimfield. logCompareMutiThread splits the union of dimIds into
 * pairs, runs logCompare on each pair's records through diff on a shared pool, and concatenates
 * the results. logCompare first drops records whose control mode is empty or "0". save2DB reads
 * the change type that logCompare sets, so records must go through logCompare before they are
 * saved.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.common.EntityField;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class LogDimField extends EntityField implements Serializable {
	private static final long serialVersionUID = -9115790724798537540L;

	private static final Log log = LogFactory.getLog(LogDimField.class);

	/**
	 * Static, so every call of logCompareMutiThread in the process submits its tasks to this same
	 * pool.
	 */
	private static ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_LogDimField_Pool", 1, 8);

	/**
	 * Groups the records for the multithreaded diff and takes part in equality.
	 */
	private Long dimId;
	private String dimNumber;
	private String dimName;
	private String includesuborg;
	private String includesuborgDesc;
	private String dimType;
	private String dimTypeDesc;

	/**
	 * Adds only dimId, includesuborg and dimType to the inherited comparison; dimNumber, dimName
	 * and the description fields are not compared here. A change to includesuborg alone therefore
	 * makes the before and after records unequal, so the diff sees them as a removal plus an
	 * addition.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		LogDimField that = (LogDimField) o;
		return Objects.equals(dimId, that.dimId) && Objects.equals(includesuborg, that.includesuborg)
				&& Objects.equals(dimType, that.dimType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), dimId, includesuborg, dimType);
	}

	/**
	 * Returns an empty map, not one holding empty lists, both when neither list has records and
	 * when no pair found a difference, so callers must check for the del key. Otherwise del and
	 * add are concatenated in task submission order. Any failure, including a null list, is logged
	 * and rethrown as KDBizException with error code "0".
	 */
	public static Map<String, Object> logCompareMutiThread(List<LogDimField> preldfList, List<LogDimField> afterldfList) {
		try {
			Set<Long> ldfdimIdSet = preldfList.stream().map(LogDimField::getDimId).collect(Collectors.toSet());
			Set<Long> afterDimIdSet = afterldfList.stream().map(LogDimField::getDimId).collect(Collectors.toSet());
			// The union covers dimensions present on only one side, so a dimension whose columns
			// were all removed still gets compared.
			ldfdimIdSet.addAll(afterDimIdSet);

			Iterator<Long> ldfiterator = ldfdimIdSet.iterator();
			int i = 0;
			// Each task covers two dimIds. With ids a, b, c, index 1 gives 1 % 2 != 0, which
			// submits {a, b}; c stays in list for the block after the loop. HashSet order decides
			// which ids end up paired.
			int ldfoneThreadDeal = 2;
			List<Long> list = new ArrayList<>(ldfoneThreadDeal);
			List<Future> ldffutureList = new ArrayList<>(ldfdimIdSet.size());

			while (ldfiterator.hasNext()) {
				Long dimId = ldfiterator.next();
				list.add(dimId);
				if (i % ldfoneThreadDeal != 0) {
					// oneThreadList aliases list, but both filters are collected before
					// list.clear() runs, so the submitted task works on its own lists.
					List<Long> oneThreadList = list;
					List<LogDimField> oneThreadPreList = preldfList.stream()
							.filter(e -> oneThreadList.contains(e.getDimId())).collect(Collectors.toList());
					List<LogDimField> oneThreadAfterList = afterldfList.stream()
							.filter(e -> oneThreadList.contains(e.getDimId())).collect(Collectors.toList());
					ldffutureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
					list.clear();
				}
				i++;
			}

			// Submits the one id left over when the count is odd; with an even count, list is
			// already empty here.
			if (!CollectionUtils.isEmpty(list)) {
				List<Long> oneThreadList = list;
				List<LogDimField> oneThreadPreList = preldfList.stream().filter(e -> oneThreadList.contains(e.getDimId()))
						.collect(Collectors.toList());
				List<LogDimField> oneThreadAfterList = afterldfList.stream()
						.filter(e -> oneThreadList.contains(e.getDimId())).collect(Collectors.toList());
				ldffutureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
			}

			// Reached only when both inputs are empty, because any dimId ends up in some submitted
			// group.
			if (CollectionUtils.isEmpty(ldffutureList))
				return new HashMap<>(1);

			List<LogDimField> del = new LinkedList<>();
			List<LogDimField> add = new LinkedList<>();
			// get blocks in submission order; an exception thrown inside a task reaches this point
			// wrapped by the Future and is rethrown with the wrapper's message.
			for (Future<Map<String, List<LogDimField>>> future : ldffutureList) {
				try {
					Map<String, List<LogDimField>> futureMap = future.get();
					List<LogDimField> futureDel = futureMap.get("del");
					List<LogDimField> futureAdd = futureMap.get("add");
					del.addAll(futureDel);
					add.addAll(futureAdd);
				} catch (Exception e) {
					log.error("LogDimField.logCompareMutiThread --> error, preldfList:{}, afterldfList:{}",
							preldfList, afterldfList, e);
					throw new KDBizException(new ErrorCode("0", e.getMessage()));
				}
			}

			if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add))
				return new HashMap<>(1);

			Map<String, Object> map = new HashMap<>(3);
			map.put("del", del);
			map.put("add", add);
			return map;
		} catch (Exception e) {
			log.error("LogDimField.logCompareMutiThread --> error, preldfList:{}, afterldfList:{}", preldfList,
					afterldfList, e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}

	}

	/**
	 * Wraps logCompare so that a failure is logged together with the group's own two lists before
	 * it is rethrown to the Future.
	 */
	private static Callable<Map<String, List<LogDimField>>> diff(List<LogDimField> preList,
			List<LogDimField> afterList) {
		return new Callable<Map<String, List<LogDimField>>>() {
			@Override
			public Map<String, List<LogDimField>> call() throws Exception {
				try {
					return logCompare(preList, afterList);
				} catch (Exception ex) {
					log.error("LogDimField.diff --> error, preList:{}, afterList:{}", preList, afterList, ex);
					throw new KDBizException(new ErrorCode("0", ex.getMessage()));
				}
			}
		};
	}

	/**
	 * 比较维度控制列，返回维度控制列的记录
	 *
	 * @param preldfList   维度控制列修改前
	 * @param afterldfList 维度控制列修改后
	 * @return map map里两个key分别为del和add
	 */
	public static Map<String, List<LogDimField>> logCompare(List<LogDimField> preldfList,
			List<LogDimField> afterldfList) {
		// Both keys are always present in this map, even when their lists are empty.
		Map<String, List<LogDimField>> map = new HashMap<>(2);
		// Records whose control mode is empty or "0" are dropped from both sides before the diff,
		// so they never appear in del or add. A column whose mode goes from non-zero to "0" is
		// therefore reported only as the removal of its old record.
		List<LogDimField> preList_ = preldfList.stream()
				.filter(x -> StringUtils.isNotEmpty(x.getControlMode()) && !x.getControlMode().equals("0"))
				.collect(Collectors.toList());
		List<LogDimField> afterList_ = afterldfList.stream()
				.filter(x -> StringUtils.isNotEmpty(x.getControlMode()) && !x.getControlMode().equals("0"))
				.collect(Collectors.toList());
		List<LogDimField> delList = ListUtil.removeAll(preList_, afterList_);
		// 找出新增的控制列
		List<LogDimField> addList = ListUtil.removeAll(afterList_, preList_);

		// The texts are looked up again for each record; opDesc is the del or add text followed by
		// the field permission text.
		delList.stream().forEach(ldf -> {
			ldf.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFieldPerm());
			ldf.setDataChangeType(EnumsDataChangeType.DEL);
			ldf.setDataChangeTypeDesc(ConstantsHelper.getDel());
		});

		addList.stream().forEach(ldf -> {
			ldf.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFieldPerm());
			ldf.setDataChangeType(EnumsDataChangeType.ADD);
			ldf.setDataChangeTypeDesc(ConstantsHelper.getAdd());
		});

		map.put("del", delList);
		map.put("add", addList);

		return map;
	}

	/**
	 * Inserts one row per record on the log route, in batches of
	 * PermHelperConst.SQL_INSERT_BATCH_NUM_5000. The fid argument fills fperm_logid, while each
	 * row's own fid comes from ID.genLongIds. Every row shares one creation time.
	 * getDataChangeType() must be non-null, which holds for records tagged by logCompare.
	 */
	public static void save2DB(List<LogDimField> diffList, Long fid) {

		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_dimfield");
		sb.append(
				"(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, ffield_name, ffield_comment, fcontrol_mode, fcontrol_modedesc, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		int size = diffList.size();
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		LocalDateTime curTime = LocalDateTime.now();
		Object[] obj = null;
		for (int i = 0; i < size; i++) {
			LogDimField one = diffList.get(i);
			// Every text value goes through StrUtil.nullAbleStr before binding; dimId, the time
			// and the change type values are bound as they are.
			String cloudId = StrUtil.nullAbleStr(one.getCloudId());
			String cloudName = StrUtil.nullAbleStr(one.getCloudName());
			String appId = StrUtil.nullAbleStr(one.getAppId());
			String appName = StrUtil.nullAbleStr(one.getAppName());
			String entityId = StrUtil.nullAbleStr(one.getEntityId());
			String entityName = StrUtil.nullAbleStr(one.getEntityName());
			String fieldName = StrUtil.nullAbleStr(one.getFieldName());
			String fieldComment = StrUtil.nullAbleStr(one.getFieldComment());
			String controlMode = StrUtil.nullAbleStr(one.getControlMode());
			String controlModeDesc = StrUtil.nullAbleStr(one.getControlModeDesc());
			String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
			String dimName = StrUtil.nullAbleStr(one.getDimName());
			String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
			String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
			String dimType = StrUtil.nullAbleStr(one.getDimType());
			String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());
			String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

			// Values follow the exact order of the 23 columns above, so adding a column means
			// adding a name, a placeholder and a value at the same position.
			obj = new Object[] { ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, fieldName,
					fieldComment, controlMode, controlModeDesc, one.getDimId(), dimNumber, dimName,
					includesuborg, includesuborgDesc, dimType, dimTypeDesc, opDesc, curTime,
					one.getDataChangeType().getType(), one.getDataChangeTypeDesc() };
			paramList.add(obj);
		}

		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public String getDimName() {
		return dimName;
	}

	public void setDimName(String dimName) {
		this.dimName = dimName;
	}

	public String getIncludesuborg() {
		return includesuborg;
	}

	public void setIncludesuborg(String includesuborg) {
		this.includesuborg = includesuborg;
	}

	public String getIncludesuborgDesc() {
		return includesuborgDesc;
	}

	public void setIncludesuborgDesc(String includesuborgDesc) {
		this.includesuborgDesc = includesuborgDesc;
	}

	public String getDimType() {
		return dimType;
	}

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public String getDimTypeDesc() {
		return dimTypeDesc;
	}

	public void setDimTypeDesc(String dimTypeDesc) {
		this.dimTypeDesc = dimTypeDesc;
	}

}
