/*
 * One user group's role grant on a dimension object for the permission log. The ids, dimType,
 * includeSub and the start and end times have only getters, so they are set through Jackson's
 * field access, which JsonAutoDetect opens to private fields. The numbers, names and description
 * texts have setters, so they can be filled after the object exists.
 */
package kd.bos.permission.cache.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import kd.bos.permission.cache.enums.EnumsDataChangeType;

/**
 * 用户组在某维度上分配的角色（t_perm_usrgrprole 的一行），日志中补充名称和变更类型
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UgRoleDim {

	/**
	 * usrGrpId, roleId and dimId identify the row. The number and name fields beside each describe
	 * the same group, role or dimension object.
	 */
	private Long usrGrpId;
	private String usrGrpNumber;
	private String usrGrpName;
	private String roleId;
	private String roleNumber;
	private String roleName;
	private Long dimId;
	private String dimNumber;
	private String dimName;
	private String dimType;
	/**
	 * Display text for dimType, kept apart from the code.
	 */
	private String dimTypeDesc;
	private String includeSub;
	/**
	 * Display text for includeSub.
	 */
	private String includeSubDesc;
	private Date starttime;
	private Date endtime;
	private String opDesc;
	/**
	 * The change kind, whose getType code is the value meant for fdatachange_type.
	 * dataChangeTypeDesc holds the text shown for it.
	 */
	private EnumsDataChangeType dataChangeType;
	private String dataChangeTypeDesc;

	public Long getUsrGrpId() { return usrGrpId; }
	public String getUsrGrpNumber() { return usrGrpNumber; }
	public void setUsrGrpNumber(String usrGrpNumber) { this.usrGrpNumber = usrGrpNumber; }
	public String getUsrGrpName() { return usrGrpName; }
	public void setUsrGrpName(String usrGrpName) { this.usrGrpName = usrGrpName; }
	public String getRoleId() { return roleId; }
	public String getRoleNumber() { return roleNumber; }
	public void setRoleNumber(String roleNumber) { this.roleNumber = roleNumber; }
	public String getRoleName() { return roleName; }
	public void setRoleName(String roleName) { this.roleName = roleName; }
	public Long getDimId() { return dimId; }
	public String getDimNumber() { return dimNumber; }
	public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
	public String getDimName() { return dimName; }
	public void setDimName(String dimName) { this.dimName = dimName; }
	public String getDimType() { return dimType; }
	public String getDimTypeDesc() { return dimTypeDesc; }
	public void setDimTypeDesc(String dimTypeDesc) { this.dimTypeDesc = dimTypeDesc; }
	public String getIncludeSub() { return includeSub; }
	public String getIncludeSubDesc() { return includeSubDesc; }
	public void setIncludeSubDesc(String includeSubDesc) { this.includeSubDesc = includeSubDesc; }
	public Date getStarttime() { return starttime; }
	public Date getEndtime() { return endtime; }
	public String getOpDesc() { return opDesc; }
	public void setOpDesc(String opDesc) { this.opDesc = opDesc; }
	public EnumsDataChangeType getDataChangeType() { return dataChangeType; }
	public void setDataChangeType(EnumsDataChangeType dataChangeType) { this.dataChangeType = dataChangeType; }
	public String getDataChangeTypeDesc() { return dataChangeTypeDesc; }
	public void setDataChangeTypeDesc(String dataChangeTypeDesc) { this.dataChangeTypeDesc = dataChangeTypeDesc; }
}
