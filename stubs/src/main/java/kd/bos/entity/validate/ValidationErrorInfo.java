// Stand-in for the host's validation error of a row.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final String fieldKey;
    private final Object pkValue;
    private final int dataEntityIndex;
    private final String errorCode;
    private final String title;
    private String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String fieldKey, String entryKey, Object pkValue, int dataEntityIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        this.fieldKey = fieldKey;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
