/*
 * Re-enables the selected users. The shared base loads them with change type "12", which clears
 * the forbidden flag, disabler id and disable time. The staged Yzj models are sent before the
 * local save, and there is no check on the current user. Yzj failures are only logged, and the
 * users are still saved afterwards.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;

public class SubscriberEnableServicePlugin extends UserOperPlugin {

    public SubscriberEnableServicePlugin() {
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        IYzjUserService userService = getYzjUserService();
        userService.getConfig();

        List<String> openIds = new ArrayList<String>();
        List<YzjUserModel> changeUserList = new ArrayList<>();
        //选中操作的用户信息
        DynamicObject[] userArr = genSelectedUserChangeInfo(e, "12", false, openIds, changeUserList);
        // Null means the operation had no valid entities; nothing is sent or saved.
        if (userArr == null) {
            logger.info("没有查询到人员信息。");
            return;
        }

        if (!CollectionUtils.isEmpty(changeUserList)) {
            userService.update(changeUserList);
        }
        // The save below runs whatever the per-user Yzj outcome, so local and Yzj status can
        // differ for users whose update failed.
        for (YzjUserModel userModel : changeUserList) {
            if (!userModel.isOperSuccess()) {
                logger.info(e.getOperationKey() + userModel.getName() + userModel.getOperMsg());
            }
        }

        //保存
        SaveServiceHelper.save(userArr);
    }

}
