/*
 * Maps a group member's source code, 0 for manual or 1 for sync, to its text in the caller's
 * language.
 */
package kd.bos.permission.enums;

/**
 * 用户组成员的来源
 */
public enum GrpUsrFromTypeEnum {

	MANUAL("0", new MultiLangEnumBridge("手动添加", "GrpUsrFromTypeEnum_0", "bos-permission-log")),
	SYNC("1", new MultiLangEnumBridge("同步", "GrpUsrFromTypeEnum_1", "bos-permission-log"));

	private final String fromType;
	private final MultiLangEnumBridge desc;

	GrpUsrFromTypeEnum(String fromType, MultiLangEnumBridge desc) {
		this.fromType = fromType;
		this.desc = desc;
	}

	/**
	 * The text of that source, null for an unknown one.
	 */
	public static String getDesc(String fromType) {
		// equals is called on the constant's code, so a null or unknown fromType matches nothing
		// and returns null.
		for (GrpUsrFromTypeEnum one : values()) {
			if (one.fromType.equals(fromType)) {
				return one.desc.loadKDString();
			}
		}
		return null;
	}
}
