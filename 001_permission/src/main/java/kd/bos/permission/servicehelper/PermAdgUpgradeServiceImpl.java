/*
 * Runs after the upgrade SQL to perform the old-administrator upgrade by calling
 * UpgradeAdminUtil.upgrade(1, pProcessInfo, 1) once. The boolean outcome and the text collected in
 * pProcessInfo become an UpgradeResult at warning level. Any exception is logged and rethrown as a
 * KDBizException carrying the error code "PermUgradeError" and the localized failure message.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermAdgUpgradeServiceImpl implements IUpgradeService{

    private static final String SYSTEM_TYPE = "bos-mservice-permission";

    private static Log logger = LogFactory.getLog(PermAdgUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Every returned result is marked "warning", whatever the upgrade outcome.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行旧管理员升级", "PermAdgUpgradeServiceImpl_0", SYSTEM_TYPE));
            // 升级方法
            StringBuilder pProcessInfo = new StringBuilder();
            // The util writes its details into pProcessInfo. They are surfaced only when it
            // returns false.
            boolean upgradeResult = UpgradeAdminUtil.upgrade(1, pProcessInfo, 1);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("旧管理员升级执行完毕", "PermAdgUpgradeServiceImpl_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            // These fields are set on a result that is never returned, since the catch ends in a
            // throw.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("旧管理员升级执行异常", "PermAdgUpgradeServiceImpl_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            // The original exception is kept as the cause, and the ErrorCode bundles the service
            // name, method name and localized message.
            throw new KDBizException(e,  ErrorCode.of("PermUgradeError", SYSTEM_TYPE, "afterExecuteSqlWithResult",errorInfo));
        }
    }
}
