/*
 * Supplies the localized texts used by the permission log. Each method calls
 * ResManager.loadKDString with a default Chinese text, a resource key and the bos-permission-log
 * project. A few methods place a name into a %s placeholder with String.format.
 * getOprAffectUserDesc picks one of three explanations of which users a special data permission
 * rule affects, based on the business type and the app. Nothing is cached here, so every call
 * loads its string again.
 */
package kd.bos.permission.log.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.util.StringUtils;

public class ConstantsHelper
{
	/**
	 * 日志前缀
	 */
	public static String getLogPrefix()
	{
		// The prefix ends in a full-width comma so the log message can follow it directly.
		return ResManager.loadKDString("[权限日志]，", "LOG_PREFIX", "bos-permission-log");
	}
	
	/**
	 * Each deprecated getter from here through getOprExroleBusifrom returns a fixed label of the
	 * form area：action. Some keys differ in spelling from their method names, such as
	 * BUSI_ROLE_ASSIGNUSER_BUSIFROM, so search by key when changing a translation.
	 */
	@Deprecated
	public static String getCommonRoleAddSaveBusifrom() 
	{
		return ResManager.loadKDString("通用角色：新增", "COMMONROLE_ADD_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getCommonRoleModifySaveBusifrom() 
	{
		return ResManager.loadKDString("通用角色：修改", "COMMONROLE_MODIFY_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getCommonRoleDelBusifrom() 
	{
		return ResManager.loadKDString("通用角色：删除", "COMMONROLE_DEL_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getCommonRoleEnableBusifrom() 
	{
		return ResManager.loadKDString("通用角色：启用", "COMMONROLE_ENABLE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getCommonRoleDisableBusifrom() 
	{
		return ResManager.loadKDString("通用角色：禁用", "COMMONROLE_DISABLE_BUSIFROM", "bos-permission-log");
	}
	
	/**
	 * 通用角色分配组织用户
	 */
	public static String getCommonRoleAssignorguserBusifrom(String formIdentity) 
	{
		// Unlike the fixed labels, the part after 通用角色： is the form's display name, looked up from
		// formIdentity at each call.
		String formName	= FormHelper.getFormName(formIdentity);
		return String.format(ResManager.loadKDString("通用角色：%s", "COMMON_ROLE_ASSIGNORGUSER_BUSIFROM", "bos-permission-log"), formName);
	}
	
	@Deprecated
	public static String getBusiRoleAddSaveBusifrom() 
	{
		return ResManager.loadKDString("业务角色：新增", "BUSIROLE_ADD_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getBusiRoleModifySaveBusifrom() 
	{
		return ResManager.loadKDString("业务角色：修改", "BUSIROLE_MODIFY_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getBusiRoleDelBusifrom() 
	{
		return ResManager.loadKDString("业务角色：删除", "BUSIROLE_DEL_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getBusiRoleEnableBusifrom() 
	{
		return ResManager.loadKDString("业务角色：启用", "BUSIROLE_ENABLE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getBusiRoleDisableBusifrom() 
	{
		return ResManager.loadKDString("业务角色：禁用", "BUSIROLE_DISABLE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getBusiRoleAssignuserBusifrom() 
	{
		return ResManager.loadKDString("业务角色：分配用户", "BUSI_ROLE_ASSIGNUSER_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getUserDirectSaveBusifrom() 
	{
		return ResManager.loadKDString("用户授权：直接授权", "USERDIRECT_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getUserDirectDisFunSaveBusifrom() 
	{
		return ResManager.loadKDString("用户授权：直接禁权", "USERDIRECT_DISFUN_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getUserAssignRoleSaveBusifrom() 
	{
		return ResManager.loadKDString("用户授权：分配通用角色", "USERASSIGNROLE_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getUserAssignBusiRoleSaveBusifrom() 
	{
		return ResManager.loadKDString("用户授权：分配业务角色", "USERASSIGNBUSIROLE_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getUserCopyPermSaveBusifrom() 
	{
		return ResManager.loadKDString("用户授权：复制权限", "USERCOPYPERM_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getUserClearPermSaveBusifrom() 
	{
		return ResManager.loadKDString("用户授权：清除权限", "USERCLEARPERM_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getAdminGroupPermSaveBusifrom() 
	{
		return ResManager.loadKDString("管理员：分组授权", "ADMINGROUPPERM_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getAdminAddBusifrom() 
	{
		return ResManager.loadKDString("管理员：新增", "ADMIN_ADD_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getAdminDelBusifrom() 
	{
		return ResManager.loadKDString("管理员：删除", "ADMIN_DEL_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getOprAddSaveBusifrom() 
	{
		return ResManager.loadKDString("特殊数据权限：新增", "OPR_ADD_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getOprModifySaveBusifrom() 
	{
		return ResManager.loadKDString("特殊数据权限：修改", "OPR_MODIFY_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getOprDelBusifrom() 
	{
		return ResManager.loadKDString("特殊数据权限：删除", "OPR_DEL_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getOprEnableBusifrom() 
	{
		return ResManager.loadKDString("特殊数据权限：启用", "OPR_ENABLE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getOprDisableBusifrom() 
	{
		return ResManager.loadKDString("特殊数据权限：禁用", "OPR_DISABLE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getOprDirectorBusifrom() 
	{
		return ResManager.loadKDString("特殊数据权限：指定主管", "OPR_DIRECTOR_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getOprExusrBusifrom() 
	{
		return ResManager.loadKDString("特殊数据权限：例外用户", "OPR_EXUSR_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getOprExusrgrpBusifrom() 
	{
		return ResManager.loadKDString("特殊数据权限：例外用户组", "OPR_EXUSRGRP_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getOprExroleBusifrom() 
	{
		return ResManager.loadKDString("特殊数据权限：例外通用角色", "OPR_EXROLE_BUSIFROM", "bos-permission-log");
	}
	
	/**
	 * 特殊数据权限--全局应用,数据规则
	 */
	public static String oprGlobalAffectUserDesc() 
	{
		// Also the fallback that getOprAffectUserDesc returns when the app id or the business type
		// is missing.
		return ResManager.loadKDString("该特殊数据权限规则为全局规则，为了性能考虑，实际本次操作影响的用户为：操作时刻，所有应用下，全部可用用户 - (例外用户+例外用户组用户+例外通用角色关联的用户)。", "OPR_GLOBAL_AFFECTUSER_DESC", "bos-permission-log");
	}
	/**
	 * 特殊数据权限--单个应用--全员应用
	 */
	public static String oprAllUserAffectUserDesc() 
	{
		// Chosen by getOprAffectUserDesc when the app is flagged as applying to all users.
		return ResManager.loadKDString("当前应用为全员应用，为了性能考虑，实际本次操作影响的用户为：操作时刻，全部可用用户 - (例外用户+例外用户组用户+例外通用角色关联的用户)。", "OPR_ALLUSER_AFFECTUSER_DESC", "bos-permission-log");
	}
	/**
	 * 特殊数据权限--单个应用--非全员应用
	 */
	public static String oprNotAllUserAffectUserDesc() 
	{
		// Chosen by getOprAffectUserDesc for apps without that flag. The affected set is the users
		// linked through the form's roles and direct grants, minus the exceptions.
		return ResManager.loadKDString("当前应用为非全员应用，为了性能考虑，实际本次操作影响的用户为：操作时刻，该表单关联的通用角色、业务角色、直接授权关联的用户之和 - (例外用户+例外用户组用户+例外通用角色关联的用户)。", "OPR_NOT_ALLUSER_AFFECTUSER_DESC", "bos-permission-log");
	}
	
	/**
	 * These deprecated data rule scheme labels follow the same area：action form as the getters
	 * above.
	 */
	@Deprecated
	public static String getDrAddSaveBusifrom() 
	{
		return ResManager.loadKDString("数据规则方案：新增", "DR_ADD_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getDrModifySaveBusifrom() 
	{
		return ResManager.loadKDString("数据规则方案：修改", "DR_MODIFY_SAVE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getDrDelBusifrom() 
	{
		return ResManager.loadKDString("数据规则方案：删除", "DR_DEL_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getDrEnableBusifrom() 
	{
		return ResManager.loadKDString("数据规则方案：启用", "DR_ENABLE_BUSIFROM", "bos-permission-log");
	}
	
	@Deprecated
	public static String getDrDisableBusifrom() 
	{
		return ResManager.loadKDString("数据规则方案：禁用", "DR_DISABLE_BUSIFROM", "bos-permission-log");
	}
	
	//数据规则方案：会影响到多少个用户的说明需要根据具体的应用进行文案切换。
	
	public static String getOprAffectUserDesc(String appId,EnumPermBusiType enumBusiType) 
	{
		// The checks run in a fixed order. A null type or empty appId gives the global text, even
		// for types that count users. Otherwise a type that counts affected users gets an empty
		// string. Only after that is the app's metadata consulted.
		if(null == enumBusiType || StringUtils.isEmpty(appId)) 
		{
			//appId为空或enumBusiType为空时默认为全局
			return oprGlobalAffectUserDesc();
		}
		
		//需要统计影响用户的业务不返回说明文案
		boolean needCountAffectUser = EnumPermBusiType.checkNeedCountAffectUser(enumBusiType);
		// An empty string rather than null is returned, so the result can be concatenated without
		// a null check.
		if(needCountAffectUser) 
		{
			return "";
		}
		
		// For example, a non-empty appId whose AppInfo reports isAllUserApp() true yields the
		// all-user text. The same appId with the flag false yields the per-form text.
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		boolean isAllUserApp = appInfo.isAllUserApp();
		if(isAllUserApp) 
		{
			return oprAllUserAffectUserDesc();
		}else 
		{
			return oprNotAllUserAffectUserDesc();
		}
	}

	/**
	 * 差异明细的变更类型与操作描述
	 */
	public static String getDel()
	{
		// getDel and getAdd are also joined with getUserGroupUserRelate to build the operation
		// text of membership diff rows.
		return ResManager.loadKDString("删除", "DEL", "bos-permission-log");
	}
	
	public static String getAdd()
	{
		return ResManager.loadKDString("新增", "ADD", "bos-permission-log");
	}
	
	/**
	 * The remaining getters return single words used as change types, conditions and permission
	 * kinds in diff details.
	 */
	public static String getUpdate()
	{
		return ResManager.loadKDString("修改", "UPDATE", "bos-permission-log");
	}
	
	public static String getInclude()
	{
		return ResManager.loadKDString("包含", "INCLUDE", "bos-permission-log");
	}
	
	public static String getNotInclude()
	{
		return ResManager.loadKDString("不包含", "NOT_INCLUDE", "bos-permission-log");
	}
	
	public static String getFuncPerm()
	{
		return ResManager.loadKDString("功能权限", "FUNC_PERM", "bos-permission-log");
	}
	
	public static String getFieldPerm()
	{
		return ResManager.loadKDString("字段权限", "FIELD_PERM", "bos-permission-log");
	}
	
	/**
	 * Used as the suffix after the delete or add word when labelling user group membership
	 * changes.
	 */
	public static String getUserGroupUserRelate()
	{
		return ResManager.loadKDString("用户组用户关系", "USERGROUP_USER_RELATE", "bos-permission-log");
	}
	
	/**
	 * 维度用户，如“组织用户”
	 */
	public static String getOrgUser(String dimTypeName)
	{
		// A translation of this key must keep exactly one %s. Without it, String.format silently
		// drops the dimension name.
		return String.format(ResManager.loadKDString("%s用户", "ORG_USER", "bos-permission-log"), dimTypeName);
	}
	
	/**
	 * 维度用户组，如“组织用户组”
	 */
	public static String getDimUsrGrp(String dimTypeName)
	{
		// Follows the same %s rule as getOrgUser, with the user group suffix in place of the user
		// one.
		return String.format(ResManager.loadKDString("%s用户组", "DIM_USRGRP", "bos-permission-log"), dimTypeName);
	}
}
