// Stand-in for the host's form metadata cache: a form's settings from metadata/<form>.json.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        JSONObject md = EntityMetadataCache.readMetadata(formId);
        return md == null ? null : new FormConfig(new LocaleString(md.getString("caption")), md.getString("app"));
    }

    /** A form's settings. */
    public static class FormConfig {
        private final LocaleString caption;
        private final String appId;

        FormConfig(LocaleString caption, String appId) {
            this.caption = caption;
            this.appId = appId;
        }

        public LocaleString getCaption() {
            return caption;
        }

        public String getAppId() {
            return appId;
        }
    }
}
