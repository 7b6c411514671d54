/*
 * Generates and verifies a key for each encryption scheme being submitted, when the operation's
 * transaction begins. A public key is fetched once and passed to SchemeUtil for every entity.
 * setSchemeKey puts each entity into a success list or an error list: on success it stores the
 * key, otherwise it records an error. If any entity fails, the operation is cancelled, marked
 * unsuccessful and left with only the successful entities.
 */
package kd.bos.permission.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.util.ExceptionUtils;

/**
 * @Description: 加密方案提交事件的后台插件
 */
public class SchemeSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(SchemeSubmitOp.class);

    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Nothing to process when no entities are passed.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        String publicKey = SchemeUtil.getPublicKey();
        // Without a public key no entity can get a scheme key, so the whole operation is
        // cancelled, one error with primary key 0 is reported and the entity array is emptied.
        if (StringUtils.isBlank(publicKey)) {
            e.setCancelOperation(true);
            String errorMsg = ResManager.loadKDString("获取公钥失败，请检查日志。", "SchemeSubmitOp_0"
                    , SYSTEM_TYPE);
            OperateErrorInfo info = createOperateErrorInfo(0, errorMsg);
            this.getOperationResult().addErrorInfo(info);
            this.getOperationResult().setSuccess(false);
            e.setDataEntities(new DynamicObject[0]);
            return;
        }
        List<DynamicObject> errorDataEntities = new ArrayList<>(dataEntities.length);
        List<DynamicObject> successDataEntities = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            setSchemeKey(errorDataEntities, successDataEntities, dataEntity, publicKey);
        }
        // A single failure cancels the operation, but the successful entities, which already carry
        // scheme_key, are kept as the data entities.
        if (!errorDataEntities.isEmpty()) {
            e.setCancelOperation(true);
            this.getOperationResult().setSuccess(false);
            e.setDataEntities(successDataEntities.toArray(new DynamicObject[0]));
        }
    }

    private OperateErrorInfo createOperateErrorInfo(Object pkId, String errorMsg) {
        // Empty key string, Error level and the given primary key; the message is set afterwards.
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pkId);
        info.setMessage(errorMsg);
        return info;
    }

    private void setSchemeKey(List<DynamicObject> errorDataEntities, List<DynamicObject> successDataEntities
            , DynamicObject dataEntity, String publicKey) {
        // Every failure path adds the entity to the error list and returns; only a full success
        // reaches the success list, so each entity lands in one list.
        try {
            String schemeId = dataEntity.getString("id");
            String length = dataEntity.getString("length");
            JSONObject result = SchemeUtil.getSchemeKey(dataEntity, publicKey);
            // getBoolean returns a Boolean, so a missing success flag unboxes to null and throws;
            // the catch then turns that into the generic error.
            boolean isSuccess = result.getBoolean("success");
            if (!isSuccess) {
                String description = result.getString("description");
                // A description from the service is shown as it is; otherwise the generic
                // check-the-log message is used.
                if (StringUtils.isNotBlank(description)) {
                    setErrorMsg(errorDataEntities, dataEntity, description);
                    return;
                }
                setErrorMsg(errorDataEntities, dataEntity);
                return;
            }
            String schemeKey = result.getString("data");
            if (StringUtils.isBlank(schemeKey)) {
                setErrorMsg(errorDataEntities, dataEntity);
                return;
            }
            String algorithm = dataEntity.getString("algorithm");
            // Encrypts a fixed sample text with the new key to confirm that this environment
            // supports the algorithm and key length; if schemeId does not parse as a long, the
            // catch reports the generic error.
            JSONObject supportResult = SchemeUtil.encrypt(Long.parseLong(schemeId), algorithm, schemeKey, length, "数据测试");
            LOG.debug("加密方案提交测试结果：" + JSON.toJSONString(supportResult));
            boolean isSupport = supportResult.getBoolean("success");
            if (!isSupport) {
                String errorMsg = String.format(ResManager.loadKDString("提交失败，当前环境暂不支持密钥长度为%s的[%s]加密算法。"
                        , "SchemeSubmitOp_2", SYSTEM_TYPE), length, algorithm);
                setErrorMsg(errorDataEntities, dataEntity, errorMsg);
                return;
            }
            // The key is written to the entity only after the test encryption succeeds.
            dataEntity.set("scheme_key", schemeKey);
            successDataEntities.add(dataEntity);
        } catch (Exception ex) {
            // The full stack trace goes to the log, while the user sees only the generic message.
            LOG.error("加密方案id失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            setErrorMsg(errorDataEntities, dataEntity);
        }
    }

    /**
     * Overload that reports the generic failure message.
     */
    private void setErrorMsg(List<DynamicObject> errorDataEntities, DynamicObject dataEntity) {
        String errorMsg = ResManager.loadKDString("提交失败，请检查日志。", "SchemeSubmitOp_1", SYSTEM_TYPE);
        setErrorMsg(errorDataEntities, dataEntity, errorMsg);
    }

    /**
     * Records the error against the entity's primary key and marks the entity as failed.
     */
    private void setErrorMsg(List<DynamicObject> errorDataEntities, DynamicObject dataEntity, String errorMsg) {
        OperateErrorInfo info = createOperateErrorInfo(dataEntity.getPkValue(), errorMsg);
        this.getOperationResult().addErrorInfo(info);
        errorDataEntities.add(dataEntity);
    }
}
