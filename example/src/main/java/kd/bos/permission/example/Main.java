package kd.bos.permission.example;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.web.api.ClearAllPermCacheApi;

/**
 * Plays the host once: boots the stand-in (database with every module's schema, a request
 * context for a user) and drives each kind of start that the project offers, printing what each
 * returned.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        RequestContext.create(1001L, 100000L);

        // Web API: clear every permission cache.
        System.out.println("web api clearAllPermCache -> " + new ClearAllPermCacheApi().doCustomService(new HashMap<>()));

        // Log service: a pending permission log (a user joined a user group) gets its diff rows.
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, ftruename) values (11, 'demo', 'Demo')");
        DB.execute(DBRoute.base, "insert into t_sec_usergroup (fid, fnumber, fname) values (21, 'g21', 'Demo group')");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("{\"langStr\":\"zh_CN\",\"del\":[],\"add\":[{\"usrGrpId\":21,\"userId\":11}]}".getBytes(StandardCharsets.UTF_8));
        }
        DB.execute(DBRoute.log, "insert into t_perm_log (fid, fbusi_type, fdiff_content) values (31, 'usergroup_manageuser', ?)",
                Base64.getEncoder().encodeToString(zipped.toByteArray()));
        System.out.println("log genDiff2DB -> " + GenDiffService.genDiff2DB(new ExtHandleMsg("perm", 10)) + ", "
                + DB.query(DBRoute.log, "select fgendiff_result || ', ' || d.fop_desc from t_perm_log l join t_perm_log_diff_usrgrpu d"
                + " on d.fperm_logid = l.fid where l.fid = 31", rs -> rs.next() ? rs.getString(1) : null));
    }
}
