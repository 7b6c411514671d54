// Stand-in for the host's app service: a form's app from its metadata.
package kd.bos.devportal.api;

import kd.bos.form.FormMetadataCache;

public class BizAppServiceImpl implements BizAppService {

    public String getAppIdByFormNum(String formNumber) {
        FormMetadataCache.FormConfig config = FormMetadataCache.getFormConfig(formNumber);
        return config == null ? null : config.getAppId();
    }
}
