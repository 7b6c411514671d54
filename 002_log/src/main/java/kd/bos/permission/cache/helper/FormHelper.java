package kd.bos.permission.cache.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

/**
 * 表单信息
 */
public class FormHelper {

	/**
	 * The form's caption from its metadata, "" when the form has none.
	 */
	public static String getFormName(String formIdentity) {
		JSONObject metadata = EntityMetadataCache.readMetadata(formIdentity);
		return metadata == null || metadata.getString("caption") == null ? "" : metadata.getString("caption");
	}
}
