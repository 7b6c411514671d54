/*
 * Validates a user name once in the constructor and keeps only the message of the first rule that
 * fails. The rules are checked in order: longer than 30, then any character outside letters,
 * digits and _-.@, then an all-digit name, checked only when checkDigits is set. A null name is
 * treated as empty, which passes every rule, since ALLOWED accepts zero characters and DIGITS
 * needs at least one.
 */
package kd.bos.permission.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * 用户名校验：不超过30个字符，只含字母、数字和“_-.@”，不能全为数字
 */
public class UsernameValidator {
    private static final Pattern ALLOWED = Pattern.compile("[A-Za-z0-9_\\-.@]*");
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private final String errorMsg;

    /**
     * @param userName    用户名
     * @param checkDigits 是否不允许全为数字
     */
    public UsernameValidator(String userName, boolean checkDigits) {
        String name = userName == null ? "" : userName;
        if (name.length() > 30) {
            errorMsg = ResManager.loadKDString("用户名长度不能超过30个字符。", "UsernameValidator_0", "bos-permission-business", new Object[0]);
        } else if (!ALLOWED.matcher(name).matches()) {
            errorMsg = ResManager.loadKDString("用户名只能包含字母、数字和“_-.@”。", "UsernameValidator_1", "bos-permission-business", new Object[0]);
        } else if (checkDigits && DIGITS.matcher(name).matches()) {
            errorMsg = ResManager.loadKDString("用户名不能全部为数字。", "UsernameValidator_2", "bos-permission-business", new Object[0]);
        } else {
            errorMsg = "";
        }
    }

    /**
     * @return 空表示合法，否则为错误信息
     */
    public String getErrorMsg() {
        return errorMsg;
    }
}
