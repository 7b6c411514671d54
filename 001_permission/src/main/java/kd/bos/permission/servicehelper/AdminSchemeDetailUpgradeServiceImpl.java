/*
 * Hooks the after-SQL phase of an upgrade run to call AdminSchemeDetailUpgradeUtil.upgrade once.
 * The boolean it returns and the text it writes into a StringBuilder become an UpgradeResult set
 * at warning level. An exception from the call is logged and rethrown as KDBizException rather
 * than returned.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AdminSchemeDetailUpgradeUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class AdminSchemeDetailUpgradeServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AdminSchemeDetailUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Resource project passed to every ResManager lookup below, so each localized message is
        // resolved from the permission service's resources.
        String systemType = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // The level is fixed before the upgrade runs, so every result this method returns carries
        // "warning", whether it succeeds or fails.
        result.setEl("warning");
        try {
            // The loaded message has one %s placeholder, filled with ", start..." here, ",
            // finished..." after the call and ", exception..." in the catch.
            result.setLog(String.format(ResManager.loadKDString("升级权限控制策略功能权限%s","AdminSchemeDetailUpgrade",systemType),", start..."));
            // 升级方法
            StringBuilder pProcessInfo = new StringBuilder();
            // The util writes its progress or error text into pProcessInfo. That text is copied
            // into the result only when the call returns false.
            boolean upgradeResult = AdminSchemeDetailUpgradeUtil.upgrade(pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(String.format(ResManager.loadKDString("升级权限控制策略功能权限%s","AdminSchemeDetailUpgrade",systemType),", finished..."));
            return result;
        } catch (Exception e) {
            // These fields go into a result that is never returned, because the catch ends by
            // throwing. The caller sees only the KDBizException carrying the same message.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = String.format(ResManager.loadKDString("升级权限控制策略功能权限%s","AdminSchemeDetailUpgrade",systemType),", exception...");
            logger.error(errorInfo, e);
            throw new KDBizException(e.getMessage());
        }
    }
}
