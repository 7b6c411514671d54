package kd.bos.permission.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds an enum text by its resource key, so the text is loaded in the language of the call.
 */
public class MultiLangEnumBridge {

	private final String defaultText;
	private final String resourceKey;
	private final String resourceProject;

	public MultiLangEnumBridge(String defaultText, String resourceKey, String resourceProject) {
		this.defaultText = defaultText;
		this.resourceKey = resourceKey;
		this.resourceProject = resourceProject;
	}

	public String loadKDString() {
		return ResManager.loadKDString(defaultText, resourceKey, resourceProject);
	}
}
