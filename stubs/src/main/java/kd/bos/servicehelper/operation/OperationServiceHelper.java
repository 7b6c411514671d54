// Stand-in for the host's operation service: runs an entity's operation as the host does, with the
// plug-ins and validators its metadata names.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        JSONObject op = type.getOperation(operationKey);
        if (op == null) {
            throw new IllegalArgumentException("Entity " + entityNumber + " has no operation " + operationKey);
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : array(op, "plugins")) {
            AbstractOperationServicePlugIn plugin = newInstance(name.toString());
            plugin.initialize(operationKey, opt, result);
            plugins.add(plugin);
        }
        List<String> fieldKeys = new ArrayList<>();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys));
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(dataEntities);
        List<AbstractValidator> validators = new ArrayList<>();
        for (Object name : array(op, "validators")) {
            validators.add(newInstance(name.toString()));
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(addArgs);
        }
        validators.addAll(addArgs.getValidators());

        ExtendedDataEntity[] rows = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> invalid = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(operationKey, entityNumber, rows, opt);
            validator.validate();
            result.getValidateResult().addValidateError(validator.getClass().getSimpleName(), validator.getValidateResult());
            for (ValidationErrorInfo error : validator.getValidateResult().getAllErrorInfo()) {
                if (error.getLevel() == ErrorLevel.Error || error.getLevel() == ErrorLevel.FatalError) {
                    invalid.add(error.getDataEntityIndex());
                }
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity row : rows) {
            if (!invalid.contains(row.getDataEntityIndex())) {
                valid.add(row);
            }
        }
        if (!invalid.isEmpty()) {
            result.setSuccess(false);
        }
        if (valid.isEmpty()) {
            return result;
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(beforeArgs);
        }
        if (beforeArgs.isCancel()) {
            result.setSuccess(false);
            result.setMessage(beforeArgs.getCancelMessage());
            return result;
        }

        DynamicObject[] validObjects = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, validObjects);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(beginArgs);
                }
                if (beginArgs.isCancelOperation()) {
                    tx.markRollback();
                    result.setSuccess(false);
                    return result;
                }
                validObjects = beginArgs.getDataEntities();
                perform(op.getString("type"), type, validObjects);
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, validObjects);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(endArgs);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
                info.setMessage(e.getMessage());
                result.addErrorInfo(info);
                return result;
            }
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, validObjects, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(afterArgs);
        }
        for (DynamicObject obj : validObjects) {
            obj.getDataEntityState().setFromDatabase(!"delete".equals(op.getString("type")));
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    private static void perform(String opType, MainEntityType type, DynamicObject[] objects) {
        // Only submit, save and delete change data in this stub; any other operation type, such as
        // audit, writes nothing, unlike the host, which carries such types out.
        switch (opType == null ? "donothing" : opType) {
            case "submit":
                if (type.findProperty("status") != null) {
                    Arrays.stream(objects).forEach(o -> o.set("status", "B"));
                }
                EntityStore.save(objects);
                break;
            case "save":
                EntityStore.save(objects);
                break;
            case "delete":
                EntityStore.delete(type, Arrays.stream(objects).map(DynamicObject::getPkValue).toArray());
                break;
            default:
                break;
        }
    }

    private static JSONArray array(JSONObject op, String key) {
        JSONArray array = op.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    @SuppressWarnings("unchecked")
    static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
