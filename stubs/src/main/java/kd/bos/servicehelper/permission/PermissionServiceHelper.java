// Stand-in for the host's permission service helper.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class PermissionServiceHelper {

    public static void clearAllCache() {
        ((PermissionService) ServiceFactory.getService(PermissionService.class)).clearAllCache();
    }
}
