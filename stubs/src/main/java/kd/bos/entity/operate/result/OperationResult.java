// Stand-in for the host's operation result: success, the rows done, every error and message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    /** Every validation error, message and operation error. */
    public List<ValidationErrorInfo> getAllErrorOrValidateInfo() {
        List<ValidationErrorInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
        all.addAll(errorInfos);
        return all;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return "{success=" + success + ", message=" + message + ", errors=" + getAllErrorOrValidateInfo()
                + ", successPkIds=" + successPkIds + "}";
    }
}
