/*
 * Save operation plugin for users. onAddValidators may start background tasks that pregenerate
 * default passwords into pList before registering validators; beforeExecuteOperationTransaction
 * then gives each user lacking a password one from pList (or a freshly generated one) plus a
 * default password strategy. endOperationTransaction records the ids of newly inserted users that
 * pass UserUtils.checkUserType(..., 1L), and afterExecuteOperationTransaction passes them to the
 * license service, so the two must run in that order.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.license.api.ILicenseService;
import kd.bos.org.utils.Utils;
import kd.bos.sec.user.utils.UserOperationExecutor;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 用户保存操作插件
 *
 */
public class UserSaveServicePlugin extends UserOperPlugin {

    /** 初始化密码生成线程数 */
    private static final int THREAD_COUNT = 2;

    /** 预设默认密码列表 */
    private final List<String> pList = new Vector<>();
    /** 密码策略对象 */
    private DynamicObject pStrategyObj;

    /**
     * Ids collected in endOperationTransaction and read in afterExecuteOperationTransaction; as an
     * instance field it keeps ids across operations on the same plugin instance.
     */
    private Set<Long> newUserIDs = new HashSet<>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Runs first so any background password generation overlaps with validator registration
        // and validation.
        presetOnAddValidators(e);
        super.onAddValidators(e);
        e.addValidator(new UserSaveValidator());
        e.addValidator(new UserSyncYzjValidator(getYzjUserService()));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getValidExtDataEntities();
        if(Utils.isListEmpty(selectRows)) {
            return;
        }

        // One executor serves the whole batch, sharing userChangeList from the parent class.
        UserOperationExecutor executor = new UserOperationExecutor();
        // 当前应用指定时间
        Date date = Utils.getDate(0);
        for (ExtendedDataEntity entityObj : selectRows) {
            DynamicObject user = entityObj.getDataEntity();

            // 保存前处理, 返回非空信息时取消操作
            String msg = executor.beforeSaveOperation(user, userChangeList);
            // Cancelling marks the whole operation; continue skips the password and strategy
            // defaults for this row only.
            if (StringUtils.isNotBlank(msg)) {
                e.setCancelMessage(msg);
                e.cancel = true;
                continue;
            }

            if (StringUtils.isBlank(user.get("password"))) {
                //预设默认密码
                String p;
                // The background tasks may not have finished, or may not have been started at all,
                // so an empty pool falls back to generating a password inline; each pooled
                // password is removed when used, so it is handed out once.
                if(pList.isEmpty()) {
                    p = UserServiceHelper.getUserDefaultPsw();
                } else {
                    p = pList.remove(0);
                }
                user.set("password", p);
                // 密码生效日期
                user.set("psweffectivedate", date);
            }

            if(StringUtils.isBlank(user.get("pswstrategy"))) {
                // getDefaultPswStrategy caches its object, so every row in the batch receives the
                // same instance.
                user.set("pswstrategy", getDefaultPswStrategy());
            }
        }
    }

    /**
     * 数据达到10条且缺少密码的用户达到10个时, 使用线程提前生成默认初始密码
     *
     * @param e AddValidatorsEventArgs
     */
    private void presetOnAddValidators(AddValidatorsEventArgs e) {
        // Pregeneration only pays off for large batches: at least ten rows and at least ten of
        // them without a password.
        final int triggerCount = 10;
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length < triggerCount) {
            return;
        }

        // 需填充密码数
        int newCount = 0;
        for (DynamicObject userObj : e.getDataEntities()) {
            if (StringUtils.isBlank(userObj.get("password"))) {
                newCount++;
            }
        }

        if (newCount < triggerCount) {
            return;
        }

        // 使用线程初始化密码
        int batch = newCount / THREAD_COUNT + 1;
        for (int i = 0; i < THREAD_COUNT; i++) {
            // pList is a Vector, whose synchronized add and remove let these tasks and the
            // consuming loop use it at the same time.
            ThreadPools.executeOnce("UserSaveServicePlugin.onAddValidators.preset", () -> {
                for (int m = 0; m < batch; m++) {
                    pList.add(UserServiceHelper.getUserDefaultPsw());
                }
            });
        }
    }

    private DynamicObject getDefaultPswStrategy() {
        // Cached for the life of this plugin instance after the first call.
        if(pStrategyObj != null) {
            return pStrategyObj;
        }

        MainEntityType  userEntityType = EntityMetadataCache.getDataEntityType("bos_user");
        BasedataProp pswstrategyPro = (BasedataProp) userEntityType.getProperty("pswstrategy");
        // Without the property metadata, an empty perm_pswstrategy object carrying only the fixed
        // id is used instead of a loaded one.
        if (pswstrategyPro == null) {
            // 没有密码策略属性时构造只含默认策略ID的对象
            pStrategyObj = BusinessDataServiceHelper.newDynamicObject("perm_pswstrategy");
            pStrategyObj.set("id", 338333884850648064L);
        } else {
            DynamicObjectType pswstrategyType = pswstrategyPro.getComplexType();
            pStrategyObj = BusinessDataServiceHelper.loadSingleFromCache(338333884850648064L, pswstrategyType);
        }
        return pStrategyObj;
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();

        // Only the "save" key collects new users; super.endOperationTransaction runs for every
        // key.
        if (!"save".equals(operationKey)) {
            return;
        }
        for (DynamicObject dynamicObject : dataEntities) {
            boolean fromDatabase = dynamicObject.getDataEntityState().getFromDatabase();
            // A row not loaded from the database was inserted by this operation.
            if (!fromDatabase) {
                //新建用户
                boolean isStaff = UserUtils.checkUserType(dynamicObject, 1L);
                if (isStaff) {
                    //内部用户
                    newUserIDs.add((Long)dynamicObject.getPkValue());
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // With no new users the license service is never called.
        if (newUserIDs.isEmpty()) {
            return;
        }
        ILicenseService service = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        service.addUserAllUserLicGroup(new ArrayList<>(newUserIDs));
    }
}
