/*
 * Checks users only when the injected Yzj user service reports sync mode 3, and returns without
 * checking otherwise. In that mode, an error is added for each user that passes
 * UserUtils.checkUserType with 1L and has both useropenid and phone blank. Either field alone is
 * enough to pass. The config is read afresh on each validate call.
 */
package kd.bos.sec.user;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.yzj.interfaces.IYzjUserService;

/**
 * 同步云之家校验：同步模式3下，员工用户的云之家ID和手机号不能都为空
 */
public class UserSyncYzjValidator extends AbstractValidator {
    private final IYzjUserService userService;

    public UserSyncYzjValidator(IYzjUserService userService) {
        this.userService = userService;
    }

    @Override
    public void validate() {
        if (3 != userService.getConfig().getSyncMode()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject user = dataEntity.getDataEntity();
            if (UserUtils.checkUserType(user, 1L) && StringUtils.isBlank(user.getString("useropenid"))
                    && StringUtils.isBlank(user.getString("phone"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("同步云之家的员工用户“%s”须填写手机号。", "UserSyncYzjValidator_0",
                        "bos-sec-user", user.getString("name")));
            }
        }
    }
}
