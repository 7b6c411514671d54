// Stand-in for the host's operation error.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperateErrorInfo extends ValidationErrorInfo {

    public OperateErrorInfo(String key, ErrorLevel level, Object pkValue) {
        super(key, "", pkValue, 0, "", "", "", level);
    }
}
