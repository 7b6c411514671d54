/*
 * A scheduled task that moves permission-log rows older than the configured period from t_perm_log
 * into t_perm_log_archive and removes their child-table rows. execute checks that logging is
 * enabled and reads farchivea_period from the PERM settings. start collects the ids of rows whose
 * foper_time is earlier than now minus that many days, then archives them one id at a time. For
 * each id, doArchive copies every column in COLUMN and stamps ffiling_time with one run-wide time.
 * batchInsert then inserts the copy and deletes the originals inside a new transaction.
 */
package kd.bos.permission.log.timetask;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.LogSettingHelper;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.xdb.QueryTimeout;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 定时任务-日志归档
 */
public class PermLogArchiveTask extends AbstractTask {
    private static Log log = LogFactory.getLog(PermLogArchiveTask.class);

    /**
     * 主表所有字段
     */
    private static final String[] COLUMN = new String[] {"fid","fnumber", "fbusi_from", "fbusi_type", "fcloud_id",
            "fcloud_name", "fapp_id", "fapp_name", "fform_identity", "fform_name", "fperm_item_id", "fperm_item_name",
            "fop", "fopbtn", "finterface_method", "fop_item_id", "fop_item_number", "fop_item_name", "fpre_data",
            "fafter_data", "fdiff_content",
            "foper_id", "foper_name", "foper_number", "foper_username", "foper_org_id", "foper_org_name", "foper_time",
            "fop_desc", "fclient_type", "fclient_ip", "fclient_name", "fcreate_time", "fmodify_time", "fhas_gendiff",
            "ffiling_time"};
    /**
     * 子表数组
     */
    private static final String[] ARCHIVE_CLEAR_CHILD_TABLE = new String[] {"t_perm_log_user", "t_perm_log_diff_funcperm", "t_perm_log_diff_fieldperm", 
    	"t_perm_log_diff_newdr", "t_perm_log_diff_newdrprop", "t_perm_log_diff_dimuser", "t_perm_log_diff_commrole", "t_perm_log_diff_busirole", 
    	"t_perm_log_diff_bcperm", "t_perm_log_diff_disperm", "t_perm_log_diff_dimrange", "t_perm_log_diff_user", "t_perm_log_diff_dimrole", 
    	"t_perm_log_diff_dimfunc", "t_perm_log_diff_dimfield", "t_perm_log_diff_dimnewdr", "t_perm_log_diff_dimnewdrp", "t_perm_log_diff_dimdis",
    	"t_perm_log_copytaruser", "t_perm_log_diff_busiunit", "t_perm_log_diff_admorg", "t_perm_log_diff_admorgusr",
    	"t_perm_log_diff_app", "t_perm_log_diff_oprinfo", "t_perm_log_diff_oprdirect", "t_perm_log_diff_oprexusr",
    	"t_perm_log_diff_oprexusgr", "t_perm_log_diff_oprexrole", "t_perm_log_diff_drinfo", "t_perm_log_diff_ugroledim",
    	"t_perm_log_diff_usrgrpu"};


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //  1、判断日志设置是否开启
        if(!PermCommonUtil.isEnablePermLog()) {
            return;
        }
        Map<String, Object> logSetMap = LogSettingHelper.getRecord(EnumBDLogType.PERM.getType());
        if(CollectionUtils.isEmpty(logSetMap)) {
            return;
        }
        Integer farchivea_period = (Integer) logSetMap.get("farchivea_period");
        if(null == farchivea_period) {
            return;
        }

        //执行任务
        log.info("权限日志归档-定时任务, 启动");
        long startTime = System.currentTimeMillis();
        start(farchivea_period);
        long spendTime = System.currentTimeMillis() - startTime;
        log.info("权限日志归档-定时任务, 完成所花费时长：" + spendTime);
    }
    
    private void start(Integer farchivea_period) {
    	DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    	LocalDateTime now = LocalDateTime.now();
    	LocalDateTime dayAgo = now.minusDays(farchivea_period);
    	// One Date is taken per run, so every row archived in this run gets the same ffiling_time.
    	Date curTime = new Date();
		// With a period of 7, the cutoff is the current date-time minus 7 days, written as a JDBC
		// timestamp escape {ts'yyyy-MM-dd HH:mm:ss'} and compared against foper_time.
		String timeStr = String.format("{ts'%s'}", dayAgo.format(timeFormatter));
    	String fidSql = new StringBuilder()
    			.append("select ").append(" fid")
                .append(" from ").append("t_perm_log")
                .append(" where ").append("foper_time").append(" < ")
                .append(timeStr).toString();
    	// All matching ids are loaded before any row is moved, so the deletes made during the loop
    	// do not affect the id query.
    	List<Long> idList = new LinkedList<>();
    	DB.query(DBRoute.log, fidSql, null, rs -> {
    		while (rs.next()) {
    			idList.add(rs.getLong("fid"));
    	    }
    	    return null;
    	});
    	if(CollectionUtils.isEmpty(idList)) {
			return;
		}
    	// The insert statement is built once and reused for every id.
    	String writeRecordSql = calcWriteRecordSql(COLUMN, "t_perm_log_archive");
    	log.info("权限日志归档-定时任务, 执行的插入sql语句【" + writeRecordSql + "】");
    	int archiveCount = 0;
    	//查询记录
    	String sql = new StringBuilder()
				.append("select ").append(StringUtils.join(COLUMN, ","))
                .append(" from ").append("t_perm_log")
                .append(" where fid = ?").toString();
    	// archiveCount is passed into and returned from each call, so the logged total grows
    	// across ids; an exception on one id ends the loop, while ids already handled stay
    	// archived because each was written in its own transaction.
    	for (Long logId : idList) {
    		archiveCount = doArchive(curTime, timeStr, writeRecordSql, archiveCount, sql, logId);
		}
    }
	private int doArchive(Date curTime, String timeStr,
			String writeRecordSql, int archiveCount, String sql, Long logId) {
		DataSet ds = null;
		try {
			try(QueryTimeout timeout = DB.timeout(1200)) {
				// With a batch size of 1, each row is written and deleted as soon as it is read,
				// so the flush after the loop only does work if the size is raised.
				int batchSize = 1;
				List<Object> fidList = new LinkedList<>();
				List<Object[]> writeBuffer = new ArrayList<>(batchSize);
				ds = DB.queryDataSet(this.getClass().getName(),
						DBRoute.log, sql, new Object[]{logId});
				while (ds.hasNext()) {
					Row row = ds.next();
					Object[] record = new Object[COLUMN.length];
					// Values are taken by position, so COLUMN order must match both the select
					// list and the insert column list; the fid value is also collected for the
					// deletes.
					for (int j = 0; j < COLUMN.length; j++) {
						String str = COLUMN[j];
						if("fid".equals(str)) {
							fidList.add(row.get(j));
						}
						// 归档时间取当前时间
						if("ffiling_time".equals(str)) {
							record[j] = curTime;
						} else {
							record[j] = row.get(j);
						}
					}
					writeBuffer.add(record);
					if(writeBuffer.size() >= batchSize) {
						batchInsert(writeBuffer, writeRecordSql, timeStr, fidList);
						//数据量累计
						archiveCount += writeBuffer.size();
						writeBuffer.clear();
						fidList.clear();
					}
				}
				if(!writeBuffer.isEmpty()) {
					batchInsert(writeBuffer, writeRecordSql, timeStr, fidList);
					//数据量累计
					archiveCount += writeBuffer.size();
					writeBuffer.clear();
					fidList.clear();
				}
				log.info("权限日志归档-定时任务, 归档数据量共：{}", archiveCount);
			} catch (Exception e) {
				// The failure is logged and rethrown unchanged, so the caller's loop stops at this
				// id.
				log.info("权限日志归档-定时任务, 发生异常", e);
				throw e;
			}
		} finally {
			// The data set is closed whether the copy succeeded or failed.
			if(null != ds) {
				ds.close();
			}
		}
		return archiveCount;
	}
    private void batchInsert(List<Object[]> records, String writeRecordSql, String timeStr, List<Object> fidList) {
    	// 插入日志归档表
		try(TXHandle txHandle = TX.requiresNew()) {
			try {
				DB.executeBatch(DBRoute.log, writeRecordSql, records);
				// 删除日志记录表、子表记录
				List<String> fidStrList = fidList.stream().map(String::valueOf).collect(Collectors.toList());
				// The ids are joined into a literal list, so ids 101 and 102 give 'where fid in
				// (101,102)'.
				String fidStr = String.join(",", fidStrList);
				StringBuilder delSql = new StringBuilder();
				delSql.append("delete from ").append("t_perm_log");
				delSql.append(" where fid in (").append(fidStr).append(')');
				DB.execute(DBRoute.log, delSql.toString());
				StringBuilder delSb = null;
				// Child rows are matched on fperm_logid.
				for (int i = 0; i < ARCHIVE_CLEAR_CHILD_TABLE.length; i++) {
					delSb = new StringBuilder();
					delSb.append("delete from ").append(ARCHIVE_CLEAR_CHILD_TABLE[i]);
					delSb.append(" where fperm_logid in (").append(fidStr).append(')');
					DB.execute(DBRoute.log, delSb.toString());
				}
			} catch (Exception e) {
				txHandle.markRollback();
				throw e;
			}
		}
	}
	/**
	 * Builds one placeholder per column; for columns a,b,c and table t it returns 'insert into t
	 * (a,b,c) values(?,?,?)'.
	 */
	public String calcWriteRecordSql(String[] column, String table) {
		List<String> valueHolders = new ArrayList<>(column.length);
		for (int i = 0; i < column.length; i++) {
			// 添加占位符
			valueHolders.add("?");
		}
		String writeSqlTemplate = "insert into %s (" + StringUtils.join(column, ",") + ") values("
				+ StringUtils.join(valueHolders, ",") + ")";
		return String.format(writeSqlTemplate, table);
	}
}
