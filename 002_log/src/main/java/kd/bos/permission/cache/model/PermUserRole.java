/*
 * One user role assignment row with getters only. JsonAutoDetect lets Jackson read and write the
 * private fields directly, which is the only way values get in, as there is no constructor or
 * setter.
 */
package kd.bos.permission.cache.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * 用户角色分配（t_perm_userrole 的一行）
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PermUserRole {

	private Long fuserid;
	private String froleid;
	private Long forgid;
	private String fdimtype;
	private String fisincludesuborg;
	private Date fstarttime;
	private Date fendtime;

	public Long getFuserid() { return fuserid; }
	public String getFroleid() { return froleid; }
	public Long getForgid() { return forgid; }
	public String getFdimtype() { return fdimtype; }
	public String getFisincludesuborg() { return fisincludesuborg; }
	public Date getFstarttime() { return fstarttime; }
	public Date getFendtime() { return fendtime; }
}
