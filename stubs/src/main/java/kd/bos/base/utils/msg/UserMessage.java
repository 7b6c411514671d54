// Stand-in for the host's user messages: the text of a message code, formatted with its arguments.
package kd.bos.base.utils.msg;

import java.util.Map;

public class UserMessage {
    private static final Map<String, String> TEXTS = Map.of(
            "M00030", "删除云之家人员失败：%s",
            "M00031", "手机号已被注册。",
            "M00032", "邮箱已被注册。",
            "M00074", "用户类型已变更。",
            "M00075", "属性值与用户“%s”重复。",
            "M00076", "工号与用户“%s”重复。",
            "M00077", "用户名与用户“%s”重复。",
            "M00078", "手机号与用户“%s”重复。",
            "M00079", "邮箱与用户“%s”重复。",
            "M00080", "证件号码与用户“%s”重复。");

    public static String getMessage(String code, Object... args) {
        return String.format(TEXTS.getOrDefault(code, code), args);
    }
}
