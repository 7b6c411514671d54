/*
 * Number and name of one dimension object, fixed at construction.
 */
package kd.bos.permission.cache.model;

/**
 * 维度对象（如组织）的编码和名称
 */
public class Dim {

	private final String dimNumber;
	private final String dimName;

	public Dim(String dimNumber, String dimName) {
		this.dimNumber = dimNumber;
		this.dimName = dimName;
	}

	public String getDimNumber() { return dimNumber; }
	public String getDimName() { return dimName; }
}
