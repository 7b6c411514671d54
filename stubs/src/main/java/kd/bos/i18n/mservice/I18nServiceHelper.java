// Stand-in for the host's i18n service: telephone numbers ("+<country code>-<number>") parsed and
// verified with libphonenumber.
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import kd.bos.i18n.api.model.TelephoneVerifyResult;

public class I18nServiceHelper {

    public static List<TelephoneVerifyResult> batchVerifyTelephoneNumber(List<String> phones) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<TelephoneVerifyResult> results = new ArrayList<>();
        for (String phone : phones) {
            try {
                PhoneNumber number = util.parse(phone.replace("-", ""), null);
                boolean valid = util.isValidNumber(number);
                results.add(new TelephoneVerifyResult(true, "", valid,
                        valid ? Collections.emptyMap() : Collections.singletonMap("message", "手机号码“" + phone + "”无效。")));
            } catch (NumberParseException e) {
                results.add(new TelephoneVerifyResult(false, "手机号码“" + phone + "”格式错误：" + e.getMessage(), false,
                        Collections.emptyMap()));
            }
        }
        return results;
    }
}
