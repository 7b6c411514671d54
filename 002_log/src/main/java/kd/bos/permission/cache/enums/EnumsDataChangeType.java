/*
 * Codes per change kind: DEL 0, ADD 1, UPDATE 2.
 */
package kd.bos.permission.cache.enums;

/**
 * 数据变更类型，type 写入差异表的 fdatachange_type
 */
public enum EnumsDataChangeType {

	DEL("0"), ADD("1"), UPDATE("2");

	private final String type;

	EnumsDataChangeType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
