/*
 * Web API handler that clears every permission cache through the permission service helper and
 * reports the outcome as an ApiResult; the incoming params are not read.
 */
package kd.bos.permission.web.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 重置所有权限缓存
 */
public class ClearAllPermCacheApi implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(ClearAllPermCacheApi.class);

    public ApiResult doCustomService(Map<String, Object> params) {
        // Capacity 2 fits the two entries written on success.
        Map<String,String> result = new HashMap<String,String>(2);

        try {
            PermissionServiceHelper.clearAllCache();

            result.put("isSuccess", Boolean.TRUE.toString());
            result.put("msg", "");
            return ApiResult.success(result);

        } catch (Exception exp) {
            // Any failure is logged with its stack trace and returned as an exception result
            // rather than thrown.
            logger.error("ClearAllPermCacheApi.doCustomService error.", exp);
            return ApiResult.ex(exp);
        }
    }
}
