/*
 * Base server plugin for user operations. Before the operation it adds the fields that later steps
 * read and registers the operation validator. Subclasses call genSelectedUserChangeInfo from their
 * pre-transaction hook; it reloads the selected users, stamps status fields by change type,
 * collects Yzj open ids and models, and appends change records to userChangeList. After the
 * transaction, the plugin clears position and main-org caches, saves userChangeList
 * asynchronously, and records deletion or change history and licence differences. userChangeList
 * is filled in the pre-transaction phase and read in the after phase, so change records exist only
 * if a subclass called genSelectedUserChangeInfo first.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.sec.user.utils.YptSynLogUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.user.cache.UserCache;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 功能描述：用户 操作 服务端插件
 */
public class UserOperPlugin extends AbstractOperationServicePlugIn {
    /**
     * Static and protected, so subclasses log through it.
     */
    protected static Log logger = LogFactory.getLog(UserOperPlugin.class);
    /**
     * Created lazily by getYzjUserService on first use; setYzjUserService can replace it.
     */
    private IYzjUserService yzjUserService;

    /**
     * Instance state holding one change map per processed user, appended by
     * genSelectedUserChangeInfo on each call.
     */
    protected List<Map<String, Object>> userChangeList = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // usertypes is read by operateBizPartnerUser and findYzjOpenIds; the contains checks add
        // each of the two type keys at most once.
        if (!fieldKeys.contains("usertype")) {
            fieldKeys.add("usertype");
        }
        if (!fieldKeys.contains("usertypes")) {
            fieldKeys.add("usertypes");
        }
        // These three keys are written for change types "13" and "12" in
        // genSelectedUserChangeInfo.
        e.getFieldKeys().add("isforbidden");
        e.getFieldKeys().add("userdisablerid");
        e.getFieldKeys().add("userdisabletime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //添加 操作的校验器
        e.addValidator(new UserOperationValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {

        super.endOperationTransaction(event);

        DynamicObject[] dataEntities = event.getDataEntities();

        // With no entities there is nothing to inspect, so the hook ends after the super call.
        if(null == dataEntities || 0 == dataEntities.length){
            return;
        }

        // The option defaults to "0", so business partner handling runs only when the caller sets
        // this variable to "1".
        boolean isOperationFromPage = "1".equals(getOption().getVariableValue("isFrom_bos_user_Page", "0"));
        if(isOperationFromPage){
        	 operateBizPartnerUser(dataEntities);
        }
       
    }

    /**
     * Collects the id of each user that has at least one user type with category "2". The break
     * keeps a user with two such types from being added twice.
     */
    private void operateBizPartnerUser(DynamicObject[] dataEntities) {
        List<Long> userIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject userObj : dataEntities) {
            DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
            if (CollectionUtils.isEmpty(userTypesCol)) {
                continue;
            }

            for (DynamicObject usertypesObj : userTypesCol) {
                DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
                // Null type references are skipped rather than failing the check.
                if (usertypeObj == null || !"2".equals(usertypeObj.getString("category"))) {
                    continue;
                }

                userIds.add(userObj.getLong("id"));
                break;
            }
        }

        if (!userIds.isEmpty()) {
            try {
                // Any exception from the overload is rethrown as a KDBizException whose message is
                // the localized prefix followed by the original message.
                operateBizPartnerUser(userIds);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("处理商务伙伴用户时发生异常，请重试或者根据提示处理：", "UserOperPlugin_0", "bos-sec-user", new Object[0]) + e.getMessage());
            }
        }
    }

    /**
     * 商务伙伴用户处理
     *
     * @param userIds
     */
    protected void operateBizPartnerUser(List<Long> userIds) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getSelectedRows();
        // The key is lower-cased once; the comparisons below also ignore case.
        final String operationKey = e.getOperationKey().toLowerCase();
        // An empty selection ends before any cache is touched or history is written.
        if (Utils.isListEmpty(selectRows)) {
            logger.info(operationKey + "：已选数据为空，人员操作终止。");
            return;
        }

        //清空岗位任职缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("bos_userposition"));
        // Removes the cached bos_userposition entries for that data type, so position data is read
        // fresh after the operation.
        cacheManager.removeByDt();

        List<Long> userIds = new ArrayList<>(selectRows.size());
        // isAddNew stays true only while no selected user was loaded from the database. With one
        // new user and one existing user it becomes false, and saveUserHistory gets true.
        boolean isAddNew = true;
        for (ExtendedDataEntity dataEntity : selectRows) {
            DynamicObject user = dataEntity.getDataEntity();

            //判断是否新增用户操作
            if (isAddNew && user.getDataEntityState().getFromDatabase()) {
                isAddNew = false;
            }

            // Each selected user's main-org cache entry is reset to null.
            userIds.add(user.getLong("id"));
            // 删除用户主组织缓存
            UserCache.updateUserMainOrgIdCache(user.getString("id"), null);
        }

        //异步保存人员变更记录
        ThreadPools.executeOnce("UserOperPlugin.saveUserChange", () -> UserOperationUtils.saveUserChange(selectRows.get(0).getDataEntity(), userChangeList));

        // The set is captured by the asynchronous licence task below; it removes duplicate ids.
        Set<Long> userIdSet = new HashSet<>(userIds);
        // Delete writes deletion history and removes Yzj sync logs; it records no licence
        // difference.
        if ("delete".equalsIgnoreCase(operationKey)) {
            logger.info(operationKey + "：开始记录执行了删除操作的人员历史数据。");
            UserHistoryUtils.saveUserDeleteHistory(userIds);

            //删除云之家同步日志
            YptSynLogUtils.deleteLogByUserIds(userIds);
        } else {
            // Every key other than delete and disable, for example enable, starts the licence
            // difference recording on a separate thread.
            if (!"disable".equalsIgnoreCase(operationKey)) {
                logger.info(operationKey + "：人员执行操作后记录许可差量信息。");
                // 启动记录人员信息的 许可差量记录
                ThreadPools.executeOnce("UserOperPlugin.addUsers2LicGroupDif", () -> LicenseServiceHelper.addUsers2LicGroupDif(userIdSet));
            }

            //记录历史记录。
            logger.info(operationKey + "：开始记录人员操作后的历史记录。");
            // The second argument is true when at least one selected user already existed.
            UserHistoryUtils.saveUserHistory(userIds, !isAddNew);
        }
    }

    /**
     * 删除云之家用户。
     *
     * @param openIds
     * @return true 删除成功。
     */
    public boolean delYzjUser(BeforeOperationArgs operArgs, List<String> openIds) {
        // A null or empty list counts as success without calling the Yzj service.
        if (CollectionUtils.isEmpty(openIds)) {
            return true;
        }

        logger.info("@......开始删除云之家人员。");
        // Each model carries only an open id.
        List<YzjUserModel> userList = new ArrayList<>(openIds.size());
        for (String openId : openIds) {
            YzjUserModel userModel = new YzjUserModel();
            userModel.setOpenId(openId);
            userList.add(userModel);
        }

        try {
            IYzjUserService userService = getYzjUserService();
            userService.delete(userList);

            // The first model with a non-blank message sets the cancel message M00030 and returns
            // false; later models are not checked. Only the message is set here, not the cancel
            // flag.
            for (YzjUserModel userModel : userList) {
                String msg = userModel.getOperMsg();
                if (StringUtils.isNotBlank(msg)) {
                    operArgs.setCancelMessage(UserMessage.getMessage("M00030", new Object[]{msg}));
                    return false;
                }
            }
            logger.info("@......完成删除云之家人员。");
            return true;
        } catch (Exception ex) {
            logger.info("@......删除云之家人员错误：" + ex.getMessage());
            operArgs.setCancelMessage(UserMessage.getMessage("M00030", new Object[]{ex.getMessage()}));
            return false;
        }
    }

    /**
     * 生成选中用户的用户 变更数据
     *
     * @param e
     * @param userChangeType
     * @param findByPhone    通过手机号查询用户是否存在云之家
     * @param addUserList    需要同步到云之家的用户。
     * @return
     */
    public DynamicObject[] genSelectedUserChangeInfo(BeforeOperationArgs e, String userChangeType,
                                                     boolean findByPhone, List<String> openIds, List<YzjUserModel> addUserList) {
        //选中操作的用户信息
        DynamicObject[] userArr = getSelectedUserInfo(e);
        // Null or empty input returns unchanged, so no change records or Yzj models are produced.
        if (userArr == null || userArr.length == 0) {
            return userArr;
        }

        // One user id and one Date are shared by the whole batch, so every user gets the same
        // timestamp.
        long currUserId= RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<YzjUserModel> noOpenIdUserList = new ArrayList<>();
        for (DynamicObject user : userArr) {
            //判断更新人员用户是否为员工用户星云之家使用，如果是员工用户则记录更新待同步到云之家的人员。
            findYzjOpenIds(openIds, noOpenIdUserList, user);
            // The change record is generated before the status fields below are modified.
            userChangeList.add(UserOperationUtils.genUserChange(user, userChangeType));

            // Type "4" clears fuid and useropenid and stamps disabler and date. "5" clears them,
            // "13" forbids, and "12" un-forbids. Any other type leaves these fields alone.
            if ("4".equals(userChangeType)) {
                user.set("fuid", 0L);
                user.set("useropenid", "");
                user.set("disabler", currUserId);
                user.set("disabledate", date);
            } else if ("5".equals(userChangeType)) {
                user.set("disabler", 0L);
                user.set("disabledate", null);
            } else if ("13".equals(userChangeType)) {
                user.set("isforbidden", 1L);
                user.set("userdisablerid", currUserId);
                user.set("userdisabletime", date);
            } else if ("12".equals(userChangeType)) {
                user.set("isforbidden", 0L);
                user.set("userdisablerid", 0L);
                user.set("userdisabletime", null);
            }
        }

        // Models are built only when the Yzj sync mode is 3 and the caller passed a list. Disable
        // and enable pass their lists.
        boolean syncToYzj = 3 == getYzjUserService().getConfig().getSyncMode();
        if (syncToYzj && addUserList != null) {
            for (DynamicObject user : userArr) {
                YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(user);

                //同步禁用和解禁
                if (getYzjUserService().getConfig().isDisableuser()) {
                    // 人员同步开启禁用停用接口
                    String status = user.getBoolean("enable") ? "1" : "0";
                    // With the disable interface on, status follows the enable field: enabled
                    // gives "1", otherwise "0".
                    yzjUserModel.setStatus(status);
                } else {
                    // Otherwise status is the inverse of isforbidden, which the branches above may
                    // have just set.
                    String status = user.getBoolean("isforbidden") ? "0" : "1";
                    yzjUserModel.setStatus(status);
                }

                // Each selected user gets a model, whatever its user type.
                addUserList.add(yzjUserModel);
            }
        }

        // 通过手机号查询用户是否存在云之家
        if (syncToYzj && findByPhone) {
            // The phone lookup runs only on request; disable and enable pass false, so their
            // openIds list never gets open ids found by phone.
            getOpenIdByPhone(noOpenIdUserList, openIds);
        }

        return userArr;
    }

    /**
     * Only users with a type of category "1" are considered. Those with a blank useropenid go into
     * noOpenIdUserList as phone-only models; the others add their open id once.
     */
    private void findYzjOpenIds(List<String> openIds, List<YzjUserModel> noOpenIdUserList, DynamicObject userObj) {
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return;
        }

        boolean isStaff = false;
        for (DynamicObject usertypesObj : userTypesCol) {
            DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
            if (usertypeObj == null || !"1".equals(usertypeObj.getString("category"))) {
                continue;
            }
            isStaff = true;
            break;
        }

        if (!isStaff) {
            return;
        }
        String openId = userObj.getString("useropenid");
        if (StringUtils.isBlank(openId)) {
            YzjUserModel userModel = new YzjUserModel();
            userModel.setPhone(userObj.getString("phone"));
            noOpenIdUserList.add(userModel);
            return;
        }

        // Keeps openIds free of duplicates when several users share an open id.
        if (!openIds.contains(openId)) {
            openIds.add(openId);
        }
    }

    /**
     * Returns null when there are no valid entities; otherwise reloads full bos_user objects by id
     * from storage instead of using the operation's own entities.
     */
    private DynamicObject[] getSelectedUserInfo(BeforeOperationArgs e) {
        List<ExtendedDataEntity> dataEntityList = e.getValidExtDataEntities();
        if (Utils.isListEmpty(dataEntityList)) {
            return null;
        }
        List<Long> userIds = new ArrayList<Long>(dataEntityList.size());
        for (ExtendedDataEntity obj : dataEntityList) {
            DynamicObject userObj = obj.getDataEntity();
            userIds.add(userObj.getLong("id"));
        }

        return BusinessDataServiceHelper.load(userIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("bos_user").getDataEntityType());
    }

    private void getOpenIdByPhone(List<YzjUserModel> noOpenIdUserList, List<String> openIds) {
        // With no phone-only users, the Yzj service is not called.
        if (noOpenIdUserList.isEmpty()) {
            return;
        }

        //按手机号查询云之家用户
        getYzjUserService().getUser(0, noOpenIdUserList);
        // After the lookup, only models with a non-blank open id and status "1" add their open id,
        // once each.
        for (YzjUserModel userModel : noOpenIdUserList) {
            //查询到用户的原状态
            String openId = userModel.getOpenId();
            if (StringUtils.isNotBlank(openId)
                    && "1".equals(userModel.getStatus())
                    && !openIds.contains(openId)) {
                openIds.add(openId);
            }
        }
    }

    public IYzjUserService getYzjUserService() {
        // The service is fetched from the factory on first use and reused after that.
        if(this.yzjUserService == null){
            this.yzjUserService = YzjServiceFactory.getUserService();
        }
        return this.yzjUserService;
    }

    /**
     * Replaces the cached service; later calls to getYzjUserService return this one.
     */
    public void setYzjUserService(IYzjUserService yzjUserService) {
        this.yzjUserService = yzjUserService;
    }
}
