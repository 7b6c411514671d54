package kd.bos.permission.log.model;

import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.log.helper.ConstantsHelper;

/**
 * A business role of a user, with the change it records in a log. Roles are the same when their
 * numbers are.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LogBusiRole {

	private String roleNumber;
	private String roleName;
	private String opDesc;
	private EnumsDataChangeType dataChangeType;
	private String dataChangeTypeDesc;

	@Override
	public boolean equals(Object o) {
		return o instanceof LogBusiRole && Objects.equals(roleNumber, ((LogBusiRole) o).roleNumber);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(roleNumber);
	}

	/**
	 * The roles of pre missing from after (deleted), then the roles of after missing from pre (added),
	 * each marked with its change.
	 */
	public static List<LogBusiRole> logCompare(List<LogBusiRole> preList, List<LogBusiRole> afterList) {
		String busiRoleDesc = ResManager.loadKDString("业务角色", "BUSIROLE", "bos-permission-log");
		List<LogBusiRole> list = ListUtil.removeAll(preList, afterList);
		list.forEach(one -> one.mark(EnumsDataChangeType.DEL, ConstantsHelper.getDel(), busiRoleDesc));
		List<LogBusiRole> addList = ListUtil.removeAll(afterList, preList);
		addList.forEach(one -> one.mark(EnumsDataChangeType.ADD, ConstantsHelper.getAdd(), busiRoleDesc));
		list.addAll(addList);
		return list;
	}

	private void mark(EnumsDataChangeType type, String typeDesc, String busiRoleDesc) {
		dataChangeType = type;
		dataChangeTypeDesc = typeDesc;
		opDesc = typeDesc + busiRoleDesc;
	}

	public String getRoleNumber() { return roleNumber; }
	public String getRoleName() { return roleName; }
	public String getOpDesc() { return opDesc; }
	public EnumsDataChangeType getDataChangeType() { return dataChangeType; }
	public String getDataChangeTypeDesc() { return dataChangeTypeDesc; }
}
