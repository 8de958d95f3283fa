/*
 * Three string constants used as lookup keys; their text, not the field names, is what gets
 * matched.
 */
package com.dornemex.bos.qing.data.model.runtime;

public class RuntimeValueKey {

	/*真正查询的列名*/
	public static final String REAL_QUERY_PROP_NAME = "realQueryPropName";
    
    public static final String FOREIGN_DISPLAY_QUERY_PROP_NAME = "foreignDisplayQueryPropName";

    public static final String FOREIGN_DISPLAY_QUERY_PROP_FOR_MAP_NAME = "foreignKeyDisplayQueryPropertyNameForMapName";

}
