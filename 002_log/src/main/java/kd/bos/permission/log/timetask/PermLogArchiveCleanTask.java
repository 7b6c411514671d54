/*
 * A scheduled task that purges archived permission-log rows older than the configured retention.
 * execute returns quietly unless permission logging is enabled, a PERM log-settings record exists
 * and that record holds farchivea_retaindays. When all three hold, start deletes every
 * t_perm_log_archive row whose ffiling_time precedes the cutoff date.
 */
package kd.bos.permission.log.timetask;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.LogSettingHelper;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @Description: 定时任务-日志归档清理
 */
public class PermLogArchiveCleanTask extends AbstractTask {
    private static Log log = LogFactory.getLog(PermLogArchiveCleanTask.class);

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
        Integer farchivea_retaindays = (Integer) logSetMap.get("farchivea_retaindays");
        if(null == farchivea_retaindays) {
            return;
        }

        //执行任务
        log.info("权限日志归档清理-定时任务, 启动");
        long startTime = System.currentTimeMillis();
        start(farchivea_retaindays);
        // Elapsed time is measured and logged in milliseconds.
        long spendTime = System.currentTimeMillis() - startTime;
        log.info("权限日志归档清理-定时任务, 完成所花费时长：" + spendTime);
    }

    // 日志归档清理
    private void start(Integer farchivea_retaindays) {
        LocalDate localDate = LocalDate.now();
        // The cutoff is a date with no time part: with 30 retention days it is today minus 30,
        // rendered as yyyy-MM-dd, and only rows filed strictly before it are removed.
        LocalDate endDate = localDate.minusDays(farchivea_retaindays);
        StringBuilder delSql = new StringBuilder();
        delSql.append("delete from ").append("t_perm_log_archive");
        delSql.append(" where ").append("ffiling_time").append(" < '").append(endDate).append('\'');
        DB.execute(DBRoute.log, delSql.toString());
    }

}
