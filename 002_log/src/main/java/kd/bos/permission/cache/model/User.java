/*
 * One user's id, number, names, phone and email. The no-argument constructor leaves every field
 * null for Jackson to fill through field access.
 */
package kd.bos.permission.cache.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * 用户信息
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class User {

	private Long fid;
	private String fnumber;
	/**
	 * Filled by UserHelper with the localised true name when one exists.
	 */
	private String ftruename;
	private String fusername;
	private String fphone;
	private String femail;

	public User() {
	}

	/**
	 * Argument order matches UserHelper's select: id, number, true name, username, phone, email.
	 */
	public User(Long fid, String fnumber, String ftruename, String fusername, String fphone, String femail) {
		this.fid = fid;
		this.fnumber = fnumber;
		this.ftruename = ftruename;
		this.fusername = fusername;
		this.fphone = fphone;
		this.femail = femail;
	}

	public Long getFid() { return fid; }
	public String getFnumber() { return fnumber; }
	public String getFtruename() { return ftruename; }
	public String getFusername() { return fusername; }
	public String getFphone() { return fphone; }
	public String getFemail() { return femail; }
}
