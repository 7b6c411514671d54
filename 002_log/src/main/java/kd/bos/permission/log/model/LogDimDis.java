/*
 * Diffs a before list and an after list of dimension permission records into deleted and added
 * records, and tags each one with its change type and description. It also writes such diff
 * records into the t_perm_log_diff_dimdis log table. logCompareMutiThread collects the dimIds from
 * both sides, runs logCompare for them on a shared pool through diff, and merges the del and add
 * lists the tasks return. save2DB reads the change type that logCompare sets, so records must pass
 * through logCompare first. equals and hashCode add userId to the inherited comparison.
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
import kd.bos.permission.log.model.common.DimPermItem;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LogDimDis extends DimPermItem implements Serializable {
	private static final long serialVersionUID = 2274474876034747419L;

	private static final Log log = LogFactory.getLog(LogDimDis.class);

	/**
	 * Static, so every call of logCompareMutiThread in the process submits its tasks to this same
	 * pool.
	 */
	private static ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_LogDimDis_Pool", 1, 8);

	/**
	 * String id held on the record; save2DB does not read it and takes the log id from its own
	 * Long parameter instead.
	 */
	private String fid;

	/**
	 * Takes part in equals and hashCode, but save2DB has no column for it.
	 */
	private Long userId;

	/**
	 * Two records that match on every inherited field but carry different userIds are unequal, so
	 * the diff treats them as different records.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		LogDimDis logDimDis = (LogDimDis) o;
		return Objects.equals(userId, logDimDis.userId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), userId);
	}

	/**
	 * Returns an empty map, not one holding empty lists, both when neither list has records and
	 * when nothing changed, so callers must check for the del key. Otherwise the map holds del and
	 * add, each concatenated in task order. Any failure, including a null list, is logged and
	 * rethrown as KDBizException with error code "0".
	 */
	public static Map<String, Object> logCompareMutiThread(List<LogDimDis> preList, List<LogDimDis> afterList) {
		try {
			Set<Long> dimIdSet = preList.stream().map(LogDimDis::getDimId).collect(Collectors.toSet());
			Set<Long> afterDimIdSet = afterList.stream().map(LogDimDis::getDimId).collect(Collectors.toSet());
			// The union covers dimensions present on only one side, so a dimension that disappears
			// entirely is still compared.
			dimIdSet.addAll(afterDimIdSet);

			Iterator<Long> iterator = dimIdSet.iterator();
			int i = 0;
			int oneThreadDeal = 1;
			List<Long> list = new ArrayList<>(oneThreadDeal);
			List<Future> futureList = new ArrayList<>(dimIdSet.size());

			while (iterator.hasNext()) {
				Long dimId = iterator.next();
				list.add(dimId);
				if (i % oneThreadDeal != 0) {
					List<Long> oneThreadList = list;
					List<LogDimDis> oneThreadPreList = preList.stream()
							.filter(e -> oneThreadList.contains(e.getDimId())).collect(Collectors.toList());
					List<LogDimDis> oneThreadAfterList = afterList.stream()
							.filter(e -> oneThreadList.contains(e.getDimId())).collect(Collectors.toList());
					futureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
					// Clearing is possible here because both filters above have already been
					// collected into new lists.
					list.clear();
				}
				i++;
			}

			// Submits the ids still pending after the loop, filtering both sides by them so that
			// every before and after record of one dimension reaches the same task.
			if (!CollectionUtils.isEmpty(list)) {
				List<Long> oneThreadList = list;
				List<LogDimDis> oneThreadPreList = preList.stream().filter(e -> oneThreadList.contains(e.getDimId()))
						.collect(Collectors.toList());
				List<LogDimDis> oneThreadAfterList = afterList.stream()
						.filter(e -> oneThreadList.contains(e.getDimId())).collect(Collectors.toList());
				futureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
			}

			// Reached only when both input lists are empty, because any dimId leaves a pending
			// group for the block above.
			if (CollectionUtils.isEmpty(futureList))
				return new HashMap<>(1);

			List<LogDimDis> del = new LinkedList<>();
			List<LogDimDis> add = new LinkedList<>();
			// get blocks in submission order; an exception thrown inside a task reaches this point
			// wrapped by the Future and is rethrown with the wrapper's message.
			for (Future<Map<String, List<LogDimDis>>> future : futureList) {
				try {
					Map<String, List<LogDimDis>> futureMap = future.get();
					List<LogDimDis> futureDel = futureMap.get("del");
					List<LogDimDis> futureAdd = futureMap.get("add");
					del.addAll(futureDel);
					add.addAll(futureAdd);
				} catch (Exception e) {
					log.error("LogDimDis.logCompareMutiThread --> error, preList:{}, afterList:{}", preList, afterList,
							e);
					throw new KDBizException(new ErrorCode("0", e.getMessage()));
				}
			}

			// A run where no group found a difference yields the same empty map as an empty input.
			if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add))
				return new HashMap<>(1);

			Map<String, Object> map = new HashMap<>(3);
			map.put("del", del);
			map.put("add", add);
			return map;
		} catch (Exception e) {
			log.error("LogDimDis.logCompareMutiThread --> error, preList:{}, afterList:{}", preList, afterList, e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}

	}

	private static Callable<Map<String, List<LogDimDis>>> diff(List<LogDimDis> preList,
			List<LogDimDis> afterList) {
		return new Callable<Map<String, List<LogDimDis>>>() {
			@Override
			public Map<String, List<LogDimDis>> call() throws Exception {
				try {
					return logCompare(preList, afterList);
				} catch (Exception ex) {
					log.error("LogDimDis.diff --> error, preList:{}, afterList:{}", preList, afterList, ex);
					throw new KDBizException(new ErrorCode("0", ex.getMessage()));
				}
			}
		};
	}

	/**
	 * Inserts one row per record on the log route, in batches of
	 * PermHelperConst.SQL_INSERT_BATCH_NUM_5000. The fid argument fills fperm_logid, while each
	 * row's own fid comes from ID.genLongIds. Every row gets the same creation time.
	 * getDataChangeType() must be non-null, which holds for records tagged by logCompare.
	 */
	public static void save2DB(List<LogDimDis> diffList, Long fid) {

		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_dimdis");
		sb.append(
				"(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		int size = diffList.size();
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		LocalDateTime curTime = LocalDateTime.now();
		Object[] obj = null;
		for (int i = 0; i < size; i++) {
			LogDimDis one = diffList.get(i);

			// Values follow the exact order of the 21 columns above, so a new column needs a name,
			// a placeholder and a value at the same position.
			obj = new Object[] { ids[i], fid, StrUtil.nullAbleStr(one.getCloudId()),
					StrUtil.nullAbleStr(one.getCloudName()), StrUtil.nullAbleStr(one.getAppId()),
					StrUtil.nullAbleStr(one.getAppName()), StrUtil.nullAbleStr(one.getEntityId()),
					StrUtil.nullAbleStr(one.getEntityName()), StrUtil.nullAbleStr(one.getPermItemId()),
					StrUtil.nullAbleStr(one.getPermItemName()), one.getDimId(),
					StrUtil.nullAbleStr(one.getDimNumber()), StrUtil.nullAbleStr(one.getDimName()),
					StrUtil.nullAbleStr(one.getIncludesuborg()), StrUtil.nullAbleStr(one.getIncludesuborgDesc()),
					StrUtil.nullAbleStr(one.getDimType()), StrUtil.nullAbleStr(one.getDimTypeDesc()),
					StrUtil.nullAbleStr(one.getOpDesc()), curTime, one.getDataChangeType().getType(),
					one.getDataChangeTypeDesc() };
			paramList.add(obj);
		}

		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	/**
	 * 日志比较，返回两个列表，删除列表，新增列表
	 *
	 * @param preList   修改前
	 * @param afterList 修改后
	 * @return map
	 */
	public static Map<String, List<LogDimDis>> logCompare(List<LogDimDis> preList, List<LogDimDis> afterList) {
		// Unlike logCompareMutiThread, this map always holds both del and add keys, possibly with
		// empty lists.
		Map<String, List<LogDimDis>> map = new HashMap<>(2);
		// 找出删除的权限
		List<LogDimDis> delList = ListUtil.removeAll(preList, afterList);
		// 找出新增的权限
		List<LogDimDis> addList = ListUtil.removeAll(afterList, preList);
		// The texts are fetched once and shared by every tagged record; opDesc is the del or add
		// text followed by the function permission text.
		String delDesc = ConstantsHelper.getDel();
		EnumsDataChangeType delDCT = EnumsDataChangeType.DEL;
		String funcPermDesc = ConstantsHelper.getFuncPerm();
		String delOpDesc = delDesc + funcPermDesc;
		delList.stream().forEach(ldd -> {
			ldd.setOpDesc(delOpDesc);
			ldd.setDataChangeType(delDCT);
			ldd.setDataChangeTypeDesc(delDesc);
		});
		String addDesc = ConstantsHelper.getAdd();
		EnumsDataChangeType addDCT = EnumsDataChangeType.ADD;
		String addOpDesc = addDesc + funcPermDesc;
		addList.stream().forEach(ldd -> {
			ldd.setOpDesc(addOpDesc);
			ldd.setDataChangeType(addDCT);
			ldd.setDataChangeTypeDesc(addDesc);
		});
		map.put("del", delList);
		map.put("add", addList);

		return map;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

}
