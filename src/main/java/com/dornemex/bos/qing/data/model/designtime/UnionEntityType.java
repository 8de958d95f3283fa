package com.dornemex.bos.qing.data.model.designtime;

// 此枚举项只是标识是否是业务单位
public  enum UnionEntityType {
	/**
	 * The enum name is stored in XML, so renaming a constant breaks parsing of saved models.
	 */
	NOT_BIZ, // 非业务单位
	BIZ // 业务单位
}
