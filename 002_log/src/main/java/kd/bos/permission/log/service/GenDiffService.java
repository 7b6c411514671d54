/*
 * Turns pending permission-log rows into stored diffs. genDiff2DB reads up to the requested number
 * of rows from t_perm_log that still have fhas_gendiff '0', newest first. It hands each row to the
 * diff handler named by the row's business type, passing either the stored diff content or the
 * before and after data. That flag is the shared state: genDiffContent and updateHasGenDiff set it
 * to '1', so later fetches skip the row. genDiff2Es only validates its message and requires a
 * tenant Elasticsearch configuration, throwing when none is found.
 */
package kd.bos.permission.log.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.bd.log.util.EsUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.factory.PermLogServiceFactory;
import kd.bos.permission.log.handler.PermLogDiffHandler;
import kd.bos.util.StringUtils;

public class GenDiffService {
	
	private static Log log = LogFactory.getLog(GenDiffService.class);
	
	public static void genDiff2Es(ExtHandleMsg msg, String index) {
		String logType = msg.getLogType();
		Integer num = msg.getNum();
		// An empty log type or a null or zero count is rejected with a log line rather than an
		// exception, so the caller simply gets no work done.
		if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
			log.info("GenDiffService.genDiff2Es, param invalid, extHandleMsg：{}", JSON.toJSONString(msg));
			return;
		}
		// 获取租户配置的ES信息
		JSONObject properties = EsUtils.getTenantEsProperties(logType);
		// An empty or missing configuration is fatal; when one exists the method returns without
		// writing anything itself.
		if (properties != null && properties.size() > 0) {
			// 配置存在时不做处理
		} else {
			log.error("[{}], 日志差异写入Elasticsearch，配置信息获取为空", EnumBDLogType.getDescriByType(logType));
			throw new RuntimeException("log diff write to es, es config is empty.");
		}
	}

	/**
	 * 获取top n数据
	 * 
	 * @param num 获取数量
	 * @return 数据集合
	 */
	private static List<Map<String, Object>> getTopNRecordDB(Integer num) {
		StringBuilder sb = new StringBuilder();
		// The count is appended directly into the SQL, so num=50 yields 'select top 50 fid, ...',
		// and the rows still flagged '0' come back with the highest fid first.
		sb.append("select top ").append(num).append(" fid, fbusi_type, fpre_data, fafter_data, fdiff_content");
		sb.append(" from ").append("t_perm_log");
		sb.append(" where ").append("fhas_gendiff").append(" = '0'").append(" order by fid desc");
		return DB.query(DBRoute.log, sb.toString(), new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				// Map keys drop the column's f prefix (fpre_data becomes pre_data), and genDiff2DB
				// reads these keys back; the list grows past its initial capacity of 1 and is
				// empty when nothing is pending.
				List<Map<String, Object>> list = new ArrayList<>(1);
				Map<String, Object> map = null;
				while (rs.next()) {
					map = new HashMap<>();
					map.put("id", rs.getLong("fid"));
					map.put("busi_type", rs.getString("fbusi_type"));
					map.put("pre_data", rs.getString("fpre_data"));
					map.put("after_data", rs.getString("fafter_data"));
					map.put("diff_content", rs.getString("fdiff_content"));
					list.add(map);
				}
				return list;
			}
		});
	}

	/**
	 * 更新fdiff_content字段内容
	 * @param id main表id
	 * @param diffContent 差异内容
	 */
	public static void genDiffContent(Long id, String diffContent) {
		StringBuilder sql = new StringBuilder("update ").append("t_perm_log");
		// Saving the content and setting fhas_gendiff to '1' in one statement keeps the row out of
		// the next getTopNRecordDB fetch.
		sql.append(" set fdiff_content = ?, fhas_gendiff = '1' where fid = ? ");
		Object[] params = new Object[] { diffContent, id };
		DB.execute(DBRoute.log, sql.toString(), params);
	}
	/**
	 * 更新差异生成完成
	 * @param id
	 * @param genDiffResult
	 */
	public static void updateHasGenDiff(Long id, String genDiffResult) {
		StringBuilder sql = new StringBuilder("update ").append("t_perm_log");
		sql.append(" set fhas_gendiff = '1'").append(", ").append("fmodify_time").append(" = ?");
		// Parameters are added in the same order as the placeholders they fill: modify time, then
		// the optional result, then the id.
		List<Object> params = new ArrayList<>(3);
		params.add(LocalDateTime.now());
		if(!StringUtils.isEmpty(genDiffResult)) {
			// The result is cut to its first 300 characters, so a 450-character message stores
			// only characters 0 to 299; a null or empty result leaves fgendiff_result untouched.
			if(genDiffResult.length() > 300) {
				genDiffResult = genDiffResult.substring(0, 300);
			}
			sql.append(", fgendiff_result = ?");
			params.add(genDiffResult);
		}
		sql.append(" where fid = ? ");
		params.add(id);
		DB.execute(DBRoute.log, sql.toString(), params.toArray());
	}
	/**
	 * Returns false for invalid params, a non-PERM log type, or no pending rows. Returns true once
	 * every fetched row has been handled. Rows with an unknown busi type or no diff handler are
	 * only flagged, so they are not fetched again.
	 */
	public static boolean genDiff2DB(ExtHandleMsg msg) {
		String logType = msg.getLogType();
		Integer num = msg.getNum();
		if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
			log.info("GenDiffService.genDiff2DB, param invalid, extHandleMsg：{}", JSON.toJSONString(msg));
			return false;
		}
		EnumBDLogType enumLogType = EnumBDLogType.getEnum(logType);
		// Only the PERM log type is processed; any other type returns false before the table is
		// queried.
		if(EnumBDLogType.PERM != enumLogType) {
			log.info("GenDiffService.genDiff2DB, EnumBDLogType invalid, extHandleMsg：{}", JSON.toJSONString(msg));
			return false;
		}
		// 获取待生成差异的记录
		List<Map<String, Object>> list = GenDiffService.getTopNRecordDB(num);
		if(CollectionUtils.isEmpty(list)) {
			log.info("GenDiffService.genDiff2DB, getTopNRecordDB is empty, extHandleMsg：{}", JSON.toJSONString(msg));
			return false;
		}
		String logTypeDesc = enumLogType.getDescri();
		// 逐条生成日志差异
		try {
			// Rows are handled in fetch order; the first exception stops the loop and is rethrown
			// as a KDBizException, and the rows not yet reached keep their '0' flag for a later
			// run.
			for (Map<String, Object> map : list) {
				String busiType = (String) map.get("busi_type");
				EnumPermBusiType enumBusiType = EnumPermBusiType.getEnum(busiType);
				if (null == enumBusiType) {
					updateHasGenDiff((Long) map.get("id"), null);
					continue;
				}
				String diffHandler = enumBusiType.getDiffHandler();
				if (StringUtils.isEmpty(diffHandler)) {
					updateHasGenDiff((Long) map.get("id"), null);
					continue;
				}
				// The handler is resolved from the class name that the business type supplies; an
				// object that is not a PermLogDiffHandler fails the cast and ends the run through
				// the catch below.
				PermLogDiffHandler handler = (PermLogDiffHandler) PermLogServiceFactory
						.getServiceByClassName(diffHandler);
				Long id = (Long) map.get("id");
				// 是否直接保存diff_content字段内容
				if (EnumPermBusiType.checkRecordDiffContent(enumBusiType)) {
					String diff_content = (String) map.get("diff_content");
					handler.saveLogDiff(id, diff_content);
				} else {
					String fpre_data = (String) map.get("pre_data");
					String fafter_data = (String) map.get("after_data");
					handler.genLogDiff(id, fpre_data, fafter_data);
				}

			}
		} catch (Exception e) {
			log.error("GenDiffService.genDiff2DB error, [{}], 产生日志差异，并存储 DB, 异常!", logTypeDesc, e);
			throw new KDBizException(new ErrorCode("0", "GenDiffService.genDiff2DB error."));
		}
		// True is also returned when every fetched row was only flagged and no handler ran.
		return true;
	}
}
