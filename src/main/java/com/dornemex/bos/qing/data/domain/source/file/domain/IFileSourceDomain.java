/*
 * Declares the row-filtering, calculated-column and type-name operations that file-source code
 * calls back into, plus shared constants holding fully qualified Java class names for column types
 * and the ".txt" suffix.
 */
package com.dornemex.bos.qing.data.domain.source.file.domain;

import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IFileSourceDomain {
	static final String DOUBLE="java.lang.Double";
	static final String LONG ="java.lang.Long";
    static final String STRING="java.lang.String";
    static final String BOOLEAN="java.lang.Boolean";
    static final String TIME="java.sql.Time";
    static final String DATE="java.util.Date";
    static final String TXT=".txt";
    
	/**
	 * Takes one row as a column-name-to-value map, together with the runtime entity, and returns a
	 * map of the same shape.
	 */
	Map<String, Object> filterCalculateColumn(Map<String, Object> row,
			RuntimeEntity runtimeEntity);
	
	List<Map<String, Object>> filterRow(int rowIndex,
			Map<String, String> colIndexNameMap,
			IRuntimeFilter runtimeFilter, RuntimeEntity runtimeEntity,
			ResultContent rc);
	
	String calculateType2(String type);
	
	String calculate(Set<String> types);
}
