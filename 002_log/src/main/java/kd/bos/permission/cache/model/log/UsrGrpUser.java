/*
 * One user group membership row for the permission log, widened with the group's and user's
 * numbers, names and contact details plus the change kind and its text. UserGroupHelper also uses
 * it to carry only a group's number and name, leaving the other fields null. The ids and fromType
 * have getters only and arrive through Jackson's field access.
 */
package kd.bos.permission.cache.model.log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import kd.bos.permission.cache.enums.EnumsDataChangeType;

/**
 * 用户组与用户的关系（t_perm_usrgrpuser 的一行），日志中补充名称和变更类型
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UsrGrpUser {

	private Long usrGrpId;
	private String usrGrpNumber;
	private String usrGrpName;
	/**
	 * userId has no setter, unlike the user's number, names, phone and email.
	 */
	private Long userId;
	private String userNumber;
	private String userName;
	private String userUserName;
	private String phone;
	private String email;
	/**
	 * Source code of the membership, such as 0 or 1, which GrpUsrFromTypeEnum.getDesc turns into
	 * text.
	 */
	private String fromType;
	private String opDesc;
	private EnumsDataChangeType dataChangeType;
	/**
	 * Display text for dataChangeType.
	 */
	private String dataChangeTypeDesc;

	public Long getUsrGrpId() { return usrGrpId; }
	public String getUsrGrpNumber() { return usrGrpNumber; }
	public void setUsrGrpNumber(String usrGrpNumber) { this.usrGrpNumber = usrGrpNumber; }
	public String getUsrGrpName() { return usrGrpName; }
	public void setUsrGrpName(String usrGrpName) { this.usrGrpName = usrGrpName; }
	public Long getUserId() { return userId; }
	public String getUserNumber() { return userNumber; }
	public void setUserNumber(String userNumber) { this.userNumber = userNumber; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getUserUserName() { return userUserName; }
	public void setUserUserName(String userUserName) { this.userUserName = userUserName; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getFromType() { return fromType; }
	public String getOpDesc() { return opDesc; }
	public void setOpDesc(String opDesc) { this.opDesc = opDesc; }
	public EnumsDataChangeType getDataChangeType() { return dataChangeType; }
	public void setDataChangeType(EnumsDataChangeType dataChangeType) { this.dataChangeType = dataChangeType; }
	public String getDataChangeTypeDesc() { return dataChangeTypeDesc; }
	public void setDataChangeTypeDesc(String dataChangeTypeDesc) { this.dataChangeTypeDesc = dataChangeTypeDesc; }
}
