// Stand-in for the host's operation validator: checks the operation's rows and records errors.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private String entityKey;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Host side: gives the validator the operation and its rows before validate. */
    public void initialize(String operateKey, String entityKey, ExtendedDataEntity[] rows, OperateOption option) {
        this.operateKey = operateKey;
        this.entityKey = entityKey;
        this.dataEntities = rows;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity row, String message) {
        addMessage(row, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity row, String message) {
        addMessage(row, message, ErrorLevel.Warning);
    }

    private void addMessage(ExtendedDataEntity row, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", "", row == null ? null : row.getBillPkId(),
                row == null ? 0 : row.getDataEntityIndex(), "", "", message, level));
    }
}
