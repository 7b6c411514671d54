/*
 * Registers a validator for user phone numbers. Each non-blank phone is turned into an
 * international form and verified through the i18n telephone service. The entity gets an error
 * when no result both parses and verifies. Formatting also rewrites the stored phone: plus signs
 * are removed, and a "+86-" prefix is stored without the prefix.
 */
package kd.bos.sec.user;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.i18n.api.model.TelephoneVerifyResult;
import kd.bos.i18n.mservice.I18nServiceHelper;

public class UserPhoneFormatValidatorPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserPhoneFormatValidator());
    }

    private static class UserPhoneFormatValidator extends AbstractValidator {

        @Override
        public void validate() {
            // Blank phones are not checked, so an empty phone passes.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject userObj = dataEntity.getDataEntity();
                String phone = userObj.getString("phone");
                if (StringUtils.isBlank(phone)) {
                    continue;
                }
                // Besides returning the form to verify, this call may change the entity's phone
                // field.
                phone = getFullPhoneFormat(phone, userObj);
                // One number per call, so each user with a phone triggers its own service request.
                List<String> phoneList = Collections.singletonList(phone);
                List<TelephoneVerifyResult> resultList = I18nServiceHelper.batchVerifyTelephoneNumber(phoneList);
                // The phone passes if any result both verifies and parses.
                boolean isSuccess = false;
                for (TelephoneVerifyResult item : resultList) {
                    if (item.isVerifySuccess() && item.isParseSuccess()) {
                        isSuccess = true;
                        break;
                    }
                }
                if (!isSuccess) {
                    StringBuilder err = new StringBuilder();
                    // The error joins the parse and verify messages of every result, with no
                    // separator. The verify part is empty when the result map is empty.
                    for (TelephoneVerifyResult item : resultList) {
                        if(!item.isParseSuccess()){
                            err.append(item.getParseErrorMsg());
                        }
                        if (!item.isVerifySuccess()) {
                            Map<String, String> result = item.getVerifyResult();
                            String message = CollectionUtils.isEmpty(result)?"":result.get("message");
                            err.append(message);
                        }
                    }
                    addErrorMessage(dataEntity, err.toString());
                }
            }
        }
    }

    /**
     * "+852-12345" is stored as "852-12345" and checked as "+852-12345". "44-12345" is checked as
     * "+44-12345" and stored unchanged. "12345" becomes "+86-12345". replace removes every plus
     * sign, not just the leading one.
     */
    private static String getFullPhoneFormat(String phone, DynamicObject user) {
        if (phone.startsWith("+")) {
            phone = phone.replace("+", "");
            user.set("phone", phone);
            phone = "+" + phone;
        } else if (phone.contains("-")) {
            phone = "+" + phone;
        } else {
            phone = "+86-" + phone;
        }
        return getChinaPhone(phone, user);
    }

    private static String getChinaPhone(String phone, DynamicObject user) {
        // For "+86-12345" the split gives "+86" and "12345", so the entity stores "12345". The
        // returned value keeps the prefix for verification.
        if (phone.startsWith("+86-")) {
            String[] arr = phone.split("-");
            user.set("phone", arr[1]);
        }
        return phone;
    }
}
