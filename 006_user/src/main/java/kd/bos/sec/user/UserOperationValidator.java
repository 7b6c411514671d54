/*
 * Acts only on the disable and enable operations and returns at once for any other operate key.
 * For each data entity it reads isforbidden. It adds an error naming the user when a forbidden
 * user is disabled again or a user who is not forbidden is enabled. Entities already in the right
 * state pass silently.
 */
package kd.bos.sec.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 用户操作校验：已禁用的用户不能禁用，未禁用的用户不能解禁
 */
public class UserOperationValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        boolean disable = "disable".equals(operateKey);
        if (!disable && !"enable".equals(operateKey)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject user = dataEntity.getDataEntity();
            boolean forbidden = user.getBoolean("isforbidden");
            if (disable && forbidden) {
                addErrorMessage(dataEntity, ResManager.loadKDString("用户“%s”已禁用。", "UserOperationValidator_0", "bos-sec-user",
                        user.getString("name")));
            } else if (!disable && !forbidden) {
                addErrorMessage(dataEntity, ResManager.loadKDString("用户“%s”未禁用。", "UserOperationValidator_1", "bos-sec-user",
                        user.getString("name")));
            }
        }
    }
}
