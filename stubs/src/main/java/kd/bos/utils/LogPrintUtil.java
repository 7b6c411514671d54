// Stand-in for the host's security log writer: a row of the host's security log table.
package kd.bos.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogPrintUtil {

    public static void writeLog(SecurityTypeEnum type, AppLogInfo info) {
        DB.execute(DBRoute.log, "INSERT INTO t_log_security (fid, ftype, fuserid, fbizappid, fbizobjid, forgid, foptime, "
                        + "fclienttype, fclientip, fopname, fopdesc) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                DB.genLongId("t_log_security"), type.name(), info.getUserID(), info.getBizAppID(), info.getBizObjID(),
                info.getOrgID(), info.getOpTime(), info.getClientType(), info.getClientIP(), info.getOpName(),
                info.getOpDescription());
    }
}
