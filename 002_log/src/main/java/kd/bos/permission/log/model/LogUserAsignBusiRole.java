package kd.bos.permission.log.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import kd.bos.permission.cache.model.User;

/**
 * Image of a user's business roles before or after an assignment, with the users it affects.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LogUserAsignBusiRole {

	private List<LogBusiRole> busiRoleList;
	private List<User> affectUserList;

	public List<LogBusiRole> getBusiRoleList() { return busiRoleList; }
	public List<User> getAffectUserList() { return affectUserList; }
}
