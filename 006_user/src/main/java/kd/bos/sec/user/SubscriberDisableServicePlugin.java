/*
 * Disables the selected users. The shared base loads the valid selected users with change type
 * "13", which stamps the forbidden flag, the disabler id and the disable time on each one.
 * disableUser then either cancels the whole batch, or removes the users' licences and saves them.
 * The Yzj update runs only after that step returns without a cancel, so Yzj never receives a
 * forbidden status for a batch that was not saved.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;

/**
 * 禁用 插件
 */
public class SubscriberDisableServicePlugin extends UserOperPlugin {
    /**
     * Runs inside the operation transaction: change type "13" marks the selected users forbidden,
     * removes licences and saves, then pushes the change to Yzj unless the disable was cancelled.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        IYzjUserService userService = getYzjUserService();
        userService.getConfig();

        List<String> openIds = new ArrayList<String>();
        List<YzjUserModel> changeUserList = new ArrayList<>();
        //选中操作的用户信息
        DynamicObject[] userArr = genSelectedUserChangeInfo(e, "13", false, openIds, changeUserList);
        // Only a null array, returned when the operation has no valid entities, stops here. An
        // empty loaded array goes on to disableUser with an empty id set.
        if (userArr == null) {
            logger.info("没有查询到人员信息。");
            return;
        }

        disableUser(userArr, e);
        // The flags were already set in memory by genSelectedUserChangeInfo, but they are not
        // saved on cancel, and the staged Yzj models are dropped.
        if (e.isCancel()) {
            return;
        }
        if (!CollectionUtils.isEmpty(changeUserList)) {
            userService.update(changeUserList);
        }
        // A failed Yzj update is only logged. It does not cancel the operation, and the local save
        // has already happened.
        for (YzjUserModel yzjUserModel : changeUserList) {
            if (!yzjUserModel.isOperSuccess()) {
                logger.info(e.getOperationKey() + yzjUserModel.getName() + yzjUserModel.getOperMsg());
            }
        }
    }

    private void disableUser(DynamicObject[] users, BeforeOperationArgs e) {
        // The set drops duplicate ids, so each user's licence is removed once.
        Set<Long> userIdSet = new HashSet<>(users.length);
        for (DynamicObject userObj : users) {
            userIdSet.add(userObj.getLong("id"));
        }

        // 不能禁用自己
        Long currentUserId = RequestContext.get().getCurrUserId();
        // The check covers the whole batch: if the current user is one of three selected users,
        // none of the three loses licences or gets saved.
        if (userIdSet.contains(currentUserId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("不能禁用自己。", "SubscriberDisableServicePlugin_0", "bos-sec-user", new Object[0]));
            return;
        }

        // Licence removal and the save are reached only when the self-check passes; licences are
        // removed first.
        LicenseServiceHelper.deleteUserLic(userIdSet);
        //保存
        SaveServiceHelper.save(users);
    }
}
