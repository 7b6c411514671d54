// Stand-in for the host's web-API answer.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private String errorCode = "0";
    private String message = "";
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult ex(Exception e) {
        ApiResult result = new ApiResult();
        result.errorCode = "500";
        result.message = String.valueOf(e.getMessage());
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "{success=" + success + ", errorCode=" + errorCode + ", message=" + message + ", data=" + data + "}";
    }
}
