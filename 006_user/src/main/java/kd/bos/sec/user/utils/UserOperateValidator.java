/*
 * Checks a user before an operation and returns the first problem as a message, or "" when both
 * checks pass. The organisation check runs first: it needs at least one entryentity row with a
 * non-null dpt. A user lacking both gets only the organisation message. The type check then needs
 * one usertypes row with a non-null fbasedataid.
 */
package kd.bos.sec.user.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 用户操作前校验：组织关系和用户类型不能为空
 */
public class UserOperateValidator {
    private final DynamicObject user;

    public UserOperateValidator(DynamicObject user) {
        this.user = user;
    }

    /**
     * @return 空表示通过，否则为错误信息
     */
    public String check() {
        boolean hasOrg = false;
        for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
            if (entry.getDynamicObject("dpt") != null) {
                hasOrg = true;
                break;
            }
        }
        if (!hasOrg) {
            return ResManager.loadKDString("请填写用户的组织关系。", "UserOperateValidator_0", "bos-sec-user", new Object[0]);
        }
        for (DynamicObject row : user.getDynamicObjectCollection("usertypes")) {
            if (row.getDynamicObject("fbasedataid") != null) {
                return "";
            }
        }
        return ResManager.loadKDString("请填写用户类型。", "UserOperateValidator_1", "bos-sec-user", new Object[0]);
    }
}
