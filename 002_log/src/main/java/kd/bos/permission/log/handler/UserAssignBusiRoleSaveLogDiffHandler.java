/*
 * Compares the business-role lists of a user's role assignment before and after a change and
 * stores each difference in t_perm_log_diff_busirole. genLogDiff parses both JSON images into
 * LogUserAsignBusiRole and passes their role lists through LogBusiRole.logCompare. The resulting
 * rows are inserted, the after-image's affected users are saved, and the log's diff status is set.
 * The detail methods wrap failures in KDBizException. genLogDiff catches these and stores the
 * message as the status.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogUserAsignBusiRole;
import kd.bos.permission.log.service.GenDiffService;

public class UserAssignBusiRoleSaveLogDiffHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(UserAssignBusiRoleSaveLogDiffHandler.class);

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        // The order is detail rows, then influenced users, then "success"; if an earlier step
        // fails, the later ones are skipped.
        try {
            LogUserAsignBusiRole pre = new ObjectMapper().readValue(preImage, LogUserAsignBusiRole.class);
            LogUserAsignBusiRole after = new ObjectMapper().readValue(afterImage, LogUserAsignBusiRole.class);
            this.saveDiffDetail(fid, pre, after);
            this.saveInfluenceUser(fid, after.getAffectUserList());
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            // Failures from parsing, from the rethrown KDBizException and from saving users all
            // end here, and the exception message becomes the diff status.
            log.error("UserAssignBusiRoleSaveLogDiffHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {

    }

    /**
     * 生成用户分配业务角色的比较结果
     */
    private void saveDiffDetail(Long fid, LogUserAsignBusiRole pre, LogUserAsignBusiRole after) {
        // Any failure is logged and rethrown as KDBizException with code "0" and the original
        // message.
        try {
            //业务角色
            List<LogBusiRole> preBusiRoleList = pre.getBusiRoleList();
            List<LogBusiRole> afterBusiRoleList = after.getBusiRoleList();
            this.saveDiffDetail_busiRole(fid, preBusiRoleList, afterBusiRoleList);
        } catch (Exception ex) {
            log.error("UserAssignBusiRoleSaveLogDiffHandler.saveDiffDetail error,", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()), new Object[0]);
        }
    }

    /**
     * 比较业务角色并把差异保存到数据库
     */
    private void saveDiffDetail_busiRole(Long fid, List<LogBusiRole> preList, List<LogBusiRole> afterList) {
        try {
            // logCompare yields the changed roles, each carrying its change type and descriptions;
            // a null or empty result means no rows are written.
            List<LogBusiRole> list = LogBusiRole.logCompare(preList, afterList);

            if (CollectionUtils.isEmpty(list)) {
                return;
            }

            StringBuilder sb = new StringBuilder();

            sb.append("insert into ").append("t_perm_log_diff_busirole");
            // The eight columns must stay in the same order as the values built for each row
            // below.
            sb.append("(fid, fperm_logid, frole_number, frole_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?)");

            int size = list.size();
            // One generated id per row; all rows share one creation time and are inserted in
            // batches of the 5000 constant through the log route.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogBusiRole one = list.get(i);

                String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
                String roleName = StrUtil.nullAbleStr(one.getRoleName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                obj = new Object[]{
                        ids[i], fid, roleNumber, roleName, opDesc, curTime
                        , one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
        } catch (Exception e) {
            log.error("UserAssignBusiRoleSaveLogDiffHandler.saveDiffDetail_busiRole error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }
}
