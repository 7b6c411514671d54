/*
 * One function permission item with the entity, cloud and app it belongs to, each id paired with
 * its name. With only getters, all values come in through Jackson's field access.
 */
package kd.bos.permission.cache.model.permbase;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * 功能权限项：某应用某实体上的权限项
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PermItem {

	private String permItemId;
	private String permItemName;
	private String entityId;
	private String entityName;
	private String cloudId;
	private String cloudName;
	private String appId;
	private String appName;

	public String getPermItemId() { return permItemId; }
	public String getPermItemName() { return permItemName; }
	public String getEntityId() { return entityId; }
	public String getEntityName() { return entityName; }
	public String getCloudId() { return cloudId; }
	public String getCloudName() { return cloudName; }
	public String getAppId() { return appId; }
	public String getAppName() { return appName; }
}
