/*
 * Adds SQL rendering to runtime filters: toSqlWhere yields the condition text, and
 * collectParamValue appends its bound values in the order the text uses them.
 */
package com.dornemex.bos.qing.data.model.runtime.db;

import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;

import java.util.List;

public interface IDBRuntimeFilter extends IRuntimeFilter {
	public String toSqlWhere(String leftDelimiter, String rightDelimiter);

	/**
	 * 将数据库过滤的值按查询顺序依次加入到param中
	 * @param param
	 */
	public void collectParamValue(List<Object> param);
}
