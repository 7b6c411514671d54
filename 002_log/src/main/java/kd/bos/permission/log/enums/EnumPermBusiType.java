/*
 * Each constant is one kind of permission log entry, keyed by a lower-case business-type code and
 * carrying four values: a diff handler class name, a detail form id, a localized description and a
 * flag for whether diffs are saved directly. The static lookups scan values() for an exact code
 * match, and the two check methods classify a constant by identity or by its flag. Each
 * description is built by MultiLangEnumBridge.loadKDString() inside the constant's constructor
 * call, so it is computed once, when the enum class initializes.
 */
package kd.bos.permission.log.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.permission.enums.MultiLangEnumBridge;

/**
 * 组织权限日志类型枚举
 * 
 *
 */
public enum EnumPermBusiType {

	// @formatter:off
	
	// 1. 数据权限模块 
	// 1.1 通用角色 
	COMMON_ROLE_ADD_SAVE("common_role_add_save", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role", new MultiLangEnumBridge("通用角色：新增", "COMMONROLE_ADD_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),	
	/**
	 * The five common-role constants for add, modify, delete, enable and disable share one handler
	 * and the detail form perm_log_role. They differ only in code and description, and all have
	 * the direct-save flag false.
	 */
	COMMON_ROLE_MODIFY_SAVE("common_role_modify_save", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role", new MultiLangEnumBridge("通用角色：修改", "COMMONROLE_MODIFY_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),	
	COMMON_ROLE_DEL("common_role_del", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role", new MultiLangEnumBridge("通用角色：删除", "COMMONROLE_DEL_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	COMMON_ROLE_ENABLE("common_role_enable", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role", new MultiLangEnumBridge("通用角色：启用", "COMMONROLE_ENABLE_BUSIFROM" ,"bos-permission-log").loadKDString(), false), 
	COMMON_ROLE_DISABLE("common_role_disable", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role", new MultiLangEnumBridge("通用角色：禁用", "COMMONROLE_DISABLE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	/**
	 * The org-user and user-org assignment constants share a handler and the form
	 * perm_log_diff_dimuser. Both set the direct-save flag true, so checkRecordDiffContent returns
	 * true for them.
	 */
	COMMON_ROLE_ASSIGNORGUSER("common_role_assignorguser", "kd.bos.permission.log.handler.CommonRoleAssignOrgUserLogDiffHandler", "perm_log_diff_dimuser", new MultiLangEnumBridge("通用角色：分配组织用户", "COMMON_ROLE_ASSIGNORGUSER", "bos-permission-log").loadKDString(), true),
	COMMON_ROLE_ASSIGNUSERORG("common_role_assignuserorg", "kd.bos.permission.log.handler.CommonRoleAssignOrgUserLogDiffHandler", "perm_log_diff_dimuser", new MultiLangEnumBridge("通用角色：分配用户组织", "COMMON_ROLE_ASSIGNUSERORG", "bos-permission-log").loadKDString(), true),
	/**
	 * UgRoleDimLogDiffHandler is reused by USERGROUP_ASSIGNCOMMROLE below, but with the detail
	 * form perm_log_diff_dimrole instead of perm_log_diff_dimug, so the handler name alone does
	 * not fix the form.
	 */
	COMMON_ROLE_ASSIGNDIMUSRGRP("common_role_assigndimusrgrp", "kd.bos.permission.log.handler.UgRoleDimLogDiffHandler", "perm_log_diff_dimug", new MultiLangEnumBridge("通用角色：分配维度用户组", "COMMON_ROLE_ASSIGNDIMUSRGRP", "bos-permission-log").loadKDString(), true),
	COMMON_ROLE_ASSIGNUSRGRPDIM("common_role_assignusrgrpdim", "kd.bos.permission.log.handler.UgRoleDimLogDiffHandler", "perm_log_diff_dimug", new MultiLangEnumBridge("通用角色：分配用户组维度", "COMMON_ROLE_ASSIGNUSRGRPDIM", "bos-permission-log").loadKDString(), true),
	COMMON_ROLE_BATCHASSIGNPERM("common_role_batchassignperm", "kd.bos.permission.log.handler.CommonRoleBatchAssignPermLogDiffHandler", "perm_log_rolebatchappend", new MultiLangEnumBridge("通用角色：批量追加授权" , "COMMON_ROLE_BATCHASSIGNPERM" ,"bos-permission-log").loadKDString(), true),
	
	// 1.2 业务角色
	BUSI_ROLE_ADD_SAVE("busirole_role_add_save", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole", new MultiLangEnumBridge("业务角色：新增", "BUSIROLE_ADD_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),	
	/**
	 * Codes for business-role saves use the prefix busirole_role_, while the assignment codes
	 * below use busi_role_. Lookups compare the exact string, so a code must match its constant's
	 * text character for character.
	 */
	BUSI_ROLE_MODIFY_SAVE("busirole_role_modify_save", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole", new MultiLangEnumBridge("业务角色：修改", "BUSIROLE_MODIFY_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),	
	BUSI_ROLE_DEL("busirole_role_del", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole", new MultiLangEnumBridge("业务角色：删除", "BUSIROLE_DEL_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	BUSI_ROLE_ENABLE("busirole_role_enable", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole", new MultiLangEnumBridge("业务角色：启用", "BUSIROLE_ENABLE_BUSIFROM" ,"bos-permission-log").loadKDString(), false), 
	BUSI_ROLE_DISABLE("busirole_role_disable", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole", new MultiLangEnumBridge("业务角色：禁用", "BUSIROLE_DISABLE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	/**
	 * User assignment and user-group assignment for business roles use different handlers and
	 * detail forms, though both set the direct-save flag true.
	 */
	BUSI_ROLE_ASSIGNUSER("busi_role_assignuser", "kd.bos.permission.log.handler.BusiRoleAssignUserLogDiffHandler", "perm_log_diff_bizuser", new MultiLangEnumBridge("业务角色：分配用户", "BUSI_ROLE_ASSIGNUSER_BUSIFROM" ,"bos-permission-log").loadKDString(), true),
	BUSI_ROLE_ASSIGNUG("busi_role_assignug", "kd.bos.permission.log.handler.BusiRoleUgLogDiffHandler", "perm_log_diff_busiroleug", new MultiLangEnumBridge("业务角色：分配用户组", "BUSI_ROLE_ASSIGNUG_BUSIFROM" ,"bos-permission-log").loadKDString(), true),
	

	// 1.3 用户授权
	USERDIRECT_SAVE("userdirect_save", "kd.bos.permission.log.handler.UserDirectSaveLogDiffHandler", "perm_log_user_direct", new MultiLangEnumBridge("用户授权：直接授权", "USERDIRECT_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), true),
	/**
	 * Both direct grant and direct disable record their diff content directly, since their last
	 * argument is true.
	 */
	USERDIRECT_DISFUN_SAVE("userdirect_disfun_save", "kd.bos.permission.log.handler.UserDisFunSaveLogDiffHandler", "perm_log_user_disfun", new MultiLangEnumBridge("用户授权：直接禁权", "USERDIRECT_DISFUN_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), true),	
	
	USERASSIGNROLE_SAVE("userassignrole_save", "kd.bos.permission.log.handler.UserAssignRoleSaveLogDiffHandler", "perm_log_user_commonrole", new MultiLangEnumBridge("用户授权：分配通用角色" , "USERASSIGNROLE_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), true),
	
	/**
	 * Unlike USERASSIGNROLE_SAVE above, this business-role assignment passes false, so
	 * checkRecordDiffContent returns false for it.
	 */
	USERASSIGNBUSIROLE_SAVE("userassignbusirole_save", "kd.bos.permission.log.handler.UserAssignBusiRoleSaveLogDiffHandler", "perm_log_user_bizrole", new MultiLangEnumBridge("用户授权：分配业务角色" , "USERASSIGNBUSIROLE_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	// 	用户权限-复制权限
	USERCOPYPERM_SAVE("usercopyperm_save", "kd.bos.permission.log.handler.UserCopyPermSaveLogHandler", "perm_log_user_copytaruser", new MultiLangEnumBridge("用户授权：复制权限" , "USERCOPYPERM_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	// 	用户权限-清除权限
	USERCLEARPERM_SAVE("userclearperm_save", "kd.bos.permission.log.handler.UserClearPermSaveLogHandler", "perm_log_user_clearperm", new MultiLangEnumBridge("用户授权：清除权限" , "USERCLEARPERM_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	
	// 1.4 管理员
	ADMINGROUPPERM_SAVE("admingroupperm_save", "kd.bos.permission.log.handler.AdminGroupPermSaveLogDiffHandler", "perm_log_admin", new MultiLangEnumBridge("管理员：分组授权" , "ADMINGROUPPERM_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	/**
	 * Add and delete share the form perm_log_admin with ADMINGROUPPERM_SAVE but use
	 * AdminLogDiffHandler instead of the group-permission handler.
	 */
	ADMIN_ADD("admin_add", "kd.bos.permission.log.handler.AdminLogDiffHandler", "perm_log_admin", new MultiLangEnumBridge("管理员：新增", "ADMIN_ADD_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	ADMIN_DEL("admin_del", "kd.bos.permission.log.handler.AdminLogDiffHandler", "perm_log_admin", new MultiLangEnumBridge("管理员：删除", "ADMIN_DEL_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	
	// 	1.5 特殊数据权限
	OPR_ADD_SAVE("opr_add_save", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole", new MultiLangEnumBridge("特殊数据权限：新增", "OPR_ADD_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),	
	OPR_MODIFY_SAVE("opr_modify_save", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole", new MultiLangEnumBridge("特殊数据权限：修改", "OPR_MODIFY_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),	
	OPR_DEL("opr_del", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole", new MultiLangEnumBridge("特殊数据权限：删除", "OPR_DEL_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	OPR_ENABLE("opr_enable", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole", new MultiLangEnumBridge("特殊数据权限：启用", "OPR_ENABLE_BUSIFROM" ,"bos-permission-log").loadKDString(), false), 
	OPR_DISABLE("opr_disable", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole", new MultiLangEnumBridge("特殊数据权限：禁用", "OPR_DISABLE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	/**
	 * OPR_DIRECTOR, OPR_EXUSR, OPR_EXUSRGRP and OPR_EXROLE are the only constants for which
	 * checkNeedCountAffectUser returns true. Add, modify, delete, enable and disable use the same
	 * handler and form but return false.
	 */
	OPR_DIRECTOR("opr_director", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole", new MultiLangEnumBridge("特殊数据权限：指定主管", "OPR_DIRECTOR_BUSIFROM" ,"bos-permission-log").loadKDString(), false), 
	OPR_EXUSR("opr_exusr", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole", new MultiLangEnumBridge("特殊数据权限：例外用户", "OPR_EXUSR_BUSIFROM" ,"bos-permission-log").loadKDString(), false), 
	OPR_EXUSRGRP("opr_exusrgrp", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole", new MultiLangEnumBridge("特殊数据权限：例外用户组", "OPR_EXUSRGRP_BUSIFROM" ,"bos-permission-log").loadKDString(), false), 
	OPR_EXROLE("opr_exrole", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole", new MultiLangEnumBridge("特殊数据权限：例外通用角色", "OPR_EXROLE_BUSIFROM" ,"bos-permission-log").loadKDString(), false), 
	
	// 	1.6 数据规则方案
	DR_ADD_SAVE("dr_add_save", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr", new MultiLangEnumBridge("数据规则方案：新增", "DR_ADD_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	/**
	 * All five data-rule constants map to DrLogDiffHandler and perm_log_diff_dr with the
	 * direct-save flag false.
	 */
	DR_MODIFY_SAVE("dr_modify_save", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr", new MultiLangEnumBridge("数据规则方案：修改", "DR_MODIFY_SAVE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),	
	DR_DEL("dr_del", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr", new MultiLangEnumBridge("数据规则方案：删除", "DR_DEL_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	DR_ENABLE("dr_enable", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr", new MultiLangEnumBridge("数据规则方案：启用", "DR_ENABLE_BUSIFROM" ,"bos-permission-log").loadKDString(), false), 
	DR_DISABLE("dr_disable", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr", new MultiLangEnumBridge("数据规则方案：禁用", "DR_DISABLE_BUSIFROM" ,"bos-permission-log").loadKDString(), false),
	
	// 1.7 用户组
	USERGROUP_MANAGEUSER("usergroup_manageuser", "kd.bos.permission.log.handler.UsrGrpUserLogDiffHandler", "perm_log_diff_usrgrpuser", new MultiLangEnumBridge("用户组：管理用户", "USERGROUP_MANAGEUSER" ,"bos-permission-log").loadKDString(), true),
	/**
	 * These two descriptions carry the user-authorization label, yet they use the same user-group
	 * handler and form as the user-group constants around them.
	 */
	UG_ASSIGN_USER("ug_assign_user", "kd.bos.permission.log.handler.UsrGrpUserLogDiffHandler", "perm_log_diff_usrgrpuser", new MultiLangEnumBridge("用户授权：用户组分配用户", "UG_ASSIGN_USER" ,"bos-permission-log").loadKDString(), true),
	USER_ASSIGN_UG("user_assign_ug", "kd.bos.permission.log.handler.UsrGrpUserLogDiffHandler", "perm_log_diff_usrgrpuser", new MultiLangEnumBridge("用户授权：用户分配用户组", "USER_ASSIGN_UG" ,"bos-permission-log").loadKDString(), true),
	USERGROUP_SYNCBYGROUP("usergroup_syncbygroup", "kd.bos.permission.log.handler.UsrGrpUserLogDiffHandler", "perm_log_diff_usrgrpuser", new MultiLangEnumBridge("用户组：手动同步用户", "USERGROUP_SYNCBYGROUP" ,"bos-permission-log").loadKDString(), true),
	USERGROUP_SYNCBYEVENT("usergroup_syncbyevent", "kd.bos.permission.log.handler.UsrGrpUserLogDiffHandler", "perm_log_diff_usrgrpuser", new MultiLangEnumBridge("用户组：事件触发同步用户", "USERGROUP_SYNCBYEVENT" ,"bos-permission-log").loadKDString(), true),
	USERGROUP_SYNCBYTIME("usergroup_syncbytime", "kd.bos.permission.log.handler.UsrGrpUserLogDiffHandler", "perm_log_diff_usrgrpuser", new MultiLangEnumBridge("用户组：定时任务同步用户", "USERGROUP_SYNCBYTIME" ,"bos-permission-log").loadKDString(), true),
	// 1.7.1 用户组-授权
	USERGROUP_ASSIGNCOMMROLE("usergroup_assigncommrole", "kd.bos.permission.log.handler.UgRoleDimLogDiffHandler", "perm_log_diff_dimrole", new MultiLangEnumBridge("用户组：分配通用角色" , "USERGROUP_ASSIGNCOMMROLE" ,"bos-permission-log").loadKDString(), true),
	/**
	 * BusiRoleUgLogDiffHandler is shared with BUSI_ROLE_ASSIGNUG, but here the detail form is
	 * perm_log_diff_ugbusirole rather than perm_log_diff_busiroleug.
	 */
	USERGROUP_ASSIGNBUSIROLE("usergroup_assignbusirole", "kd.bos.permission.log.handler.BusiRoleUgLogDiffHandler", "perm_log_diff_ugbusirole", new MultiLangEnumBridge("用户组：分配业务角色" , "USERGROUP_ASSIGNBUSIROLE" ,"bos-permission-log").loadKDString(), true),

	/**
	 * The list of constants ends here. Codes must stay unique, because getEnum and getDetailForm
	 * return the first constant whose code matches.
	 */
	;
	// @formatter:on

	/**
	 * 业务类型编码
	 */
	private String busiType;
	
	/**
	 * Holds a fully qualified class name as a plain string. Nothing in this enum loads or checks
	 * that class.
	 */
	private String diffHandler;
	
	/**
	 * Form id returned by getDetailForm. Several constants share one form, for example all nine
	 * OPR constants use perm_log_operationrole.
	 */
	private String detailForm;
	
	/**
	 * Localized text resolved once, at construction, from the default text, resource key and
	 * resource project given to MultiLangEnumBridge.
	 */
	private String busiTypeDesc;
	
	/**
	 * Read by checkRecordDiffContent. True for assignment-style entries such as USERDIRECT_SAVE,
	 * false for entries such as ADMIN_ADD.
	 */
	private boolean directSaveDiff;


	/**
	 * Stores the five arguments unchanged, with no checks. Every constant passes a literal code,
	 * so getBusiType never returns null for the defined constants.
	 */
	EnumPermBusiType(String busiType, String diffHandler, String detailForm, String busiTypeDesc, boolean directSaveDiff) {
		this.busiType = busiType;
		this.diffHandler = diffHandler;
		this.detailForm = detailForm;
		this.busiTypeDesc = busiTypeDesc;
		this.directSaveDiff = directSaveDiff;
	}


	/**
	 * 根据业务类型获取枚举值
	 * 
	 * @param busiType
	 * @return
	 */
	public static EnumPermBusiType getEnum(String busiType) {

		// A null or empty code returns null before the loop runs.
		if (StringUtils.isEmpty(busiType)) {
			return null;
		}

		// Linear, case-sensitive scan in declaration order. For example, "dr_del" matches DR_DEL,
		// but the constant name "DR_DEL" matches nothing.
		for (EnumPermBusiType one : EnumPermBusiType.values()) {
			if (one.getBusiType().equals(busiType)) {
				return one;
			}
		}

		// An unknown code also yields null, so callers must handle null both here and for empty
		// input.
		return null;
	}
	
	/**
	 * 根据业务类型获取明细form
	 * @param busiType
	 * @return
	 */
	public static String getDetailForm(String busiType) {

		// Unlike getEnum, an empty or null code gives an empty string rather than null.
		if (StringUtils.isEmpty(busiType)) {
			return "";
		}

		// Uses the same scan as getEnum but returns only the form. For example, "opr_exusr" gives
		// perm_log_operationrole.
		for (EnumPermBusiType one : EnumPermBusiType.values()) {
			if (one.getBusiType().equals(busiType)) {
				return one.getDetailForm();
			}
		}

		// An unmatched code also yields an empty string, so callers cannot tell an empty code from
		// an unknown one.
		return "";
	}
	
	
	/**
	 * 根据业务类型判断对应日志是否为特殊数据权限并影响到用户
	 * @param enumBusiType
	 * @return
	 */
	public static boolean checkNeedCountAffectUser(EnumPermBusiType enumBusiType) {
		// A null constant counts as not affecting users.
		if (null == enumBusiType) {
			return false;
		}
		// Compares by identity against the four OPR constants that name directors or exceptions.
		// OPR_EXUSRGRP reaches true, while OPR_MODIFY_SAVE fails every inequality test and returns
		// false.
		if (EnumPermBusiType.OPR_DIRECTOR != enumBusiType && EnumPermBusiType.OPR_EXUSR != enumBusiType
				&& EnumPermBusiType.OPR_EXUSRGRP != enumBusiType && EnumPermBusiType.OPR_EXROLE != enumBusiType) {
			return false;
		}
		return true;
	}

	/**
	 * 根据日志类型判定是否为前后差异记录
	 * 
	 * @param enumBusiType
	 * @return
	 */
	public static boolean checkRecordDiffContent(EnumPermBusiType enumBusiType) {
		// A null constant is treated as not recording diff content, so a failed getEnum lookup can
		// be passed straight in.
		if (null == enumBusiType) {
			return false;
		}
		// Returns the constructor flag. For example, USERGROUP_SYNCBYTIME gives true and
		// DR_ADD_SAVE gives false.
		return enumBusiType.isDirectSaveDiff();
	}
	
	/**
	 * Code used by the two static lookups for exact matching.
	 */
	public String getBusiType() {
		return busiType;
	}


	/**
	 * Returns the stored class name string; it is up to callers to use it.
	 */
	public String getDiffHandler() {
		return diffHandler;
	}
	
	public String getDetailForm() {
		return detailForm;
	}
	
	
	/**
	 * Returns the text fixed when the enum class initialized.
	 */
	public String getBusiTypeDesc() {
		return busiTypeDesc;
	}


	/**
	 * Same value that checkRecordDiffContent returns for a non-null constant.
	 */
	public boolean isDirectSaveDiff() {
		return directSaveDiff;
	}


}
