/*
 * Describes a field of an entity under field permission control together with the change recorded
 * for it in a log. Equality uses app, entity, field name and control mode only, so before and
 * after lists can be compared even when names, comments or descriptions differ. Jackson can fill
 * the private fields directly through the annotation, as the comparison tests do from plain maps.
 */
package kd.bos.permission.log.model.common;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import kd.bos.permission.cache.enums.EnumsDataChangeType;

/**
 * A field of an entity under field permission control, with the change it records in a log.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class EntityField {

	private String cloudId;
	private String cloudName;
	private String appId;
	private String appName;
	private String entityId;
	private String entityName;
	private String fieldName;
	private String fieldComment;
	/**
	 * Part of identity, so two entries that differ only in control mode are unequal.
	 */
	private String controlMode;
	private String controlModeDesc;
	private String opDesc;
	private EnumsDataChangeType dataChangeType;
	private String dataChangeTypeDesc;

	/**
	 * The same control: app, entity, field and control mode agree. Names and descriptions do not
	 * count.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Requires the same runtime class, so a subclass instance never equals a plain
		// EntityField.
		if (o == null || getClass() != o.getClass())
			return false;
		EntityField that = (EntityField) o;
		return Objects.equals(appId, that.appId) && Objects.equals(entityId, that.entityId)
				&& Objects.equals(fieldName, that.fieldName) && Objects.equals(controlMode, that.controlMode);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields equals compares; changing one without the other breaks
		// hash-based lookups.
		return Objects.hash(appId, entityId, fieldName, controlMode);
	}

	public String getCloudId() { return cloudId; }
	public String getCloudName() { return cloudName; }
	public String getAppId() { return appId; }
	public String getAppName() { return appName; }
	public String getEntityId() { return entityId; }
	public String getEntityName() { return entityName; }
	public String getFieldName() { return fieldName; }
	public String getFieldComment() { return fieldComment; }
	public String getControlMode() { return controlMode; }
	public String getControlModeDesc() { return controlModeDesc; }
	public String getOpDesc() { return opDesc; }
	public void setOpDesc(String opDesc) { this.opDesc = opDesc; }
	public EnumsDataChangeType getDataChangeType() { return dataChangeType; }
	public void setDataChangeType(EnumsDataChangeType dataChangeType) { this.dataChangeType = dataChangeType; }
	public String getDataChangeTypeDesc() { return dataChangeTypeDesc; }
	public void setDataChangeTypeDesc(String dataChangeTypeDesc) { this.dataChangeTypeDesc = dataChangeTypeDesc; }
}
