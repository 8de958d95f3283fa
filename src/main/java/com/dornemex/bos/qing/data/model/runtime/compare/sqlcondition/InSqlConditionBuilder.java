/*
 * Emits a parameterised IN condition with exactly paramNum placeholders. Callers must bind the
 * same number of values, in list order.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition;

public class InSqlConditionBuilder extends SqlConditionBuilder {
	//生成 column in (?,?) 形式的条件，参数过多时拆成多个in用OR连接
	private int paramNum;
	public static final int MAX_IN_PARAM_NUM = 256;
	public InSqlConditionBuilder(int paramNum) {
		super();
		this.paramNum = paramNum;
	}
	
	@Override
	public String build(String columnName) {
		// Ceiling division. For 600 params, 600/256 is 2 with remainder 88, giving 3 lists; for
		// 512 params it gives exactly 2 lists.
		int inCount = paramNum%MAX_IN_PARAM_NUM==0?paramNum/MAX_IN_PARAM_NUM:paramNum/MAX_IN_PARAM_NUM + 1;
		StringBuilder sb = new StringBuilder();
		
		for(int i=0;i<inCount;i++){
			int paramSize = getParamSize(inCount, i);
			
			String inCondition = buildInConditionString(columnName, paramSize);
			if(i==(inCount -1)){
				sb.append(inCondition);
			}else{
				sb.append(inCondition)
				  .append(' ')
				  .append("OR")
				  .append(' ');
			}
		}
		
		// When there are several lists joined by OR, they are wrapped in parentheses so the OR
		// cannot bind to a neighbouring AND. A single list needs no grouping.
		if(inCount != 1){
			sb.insert(0, " ( ");
			sb.append(" ) ");
		}
		return sb.toString();
	}

	private int getParamSize(int inCount, int i) {
		if(i==(inCount -1)){
			// The last list takes the remainder. For 600 params and 3 lists, that is 600 - 2*256 =
			// 88.
			return paramNum-((inCount-1) * MAX_IN_PARAM_NUM);
		}else{
			return MAX_IN_PARAM_NUM;
		}
	}
	/**
	 * paramsize >=1
	 * @param columnName 字段名
	 * @param paramSize 参数个数
	 * @return in条件片段
	 */
	private String buildInConditionString(String columnName, int paramSize) {
		StringBuilder sb = new StringBuilder();
		sb.append(columnName)
		  .append(" in (");
		for(int i=0;i<paramSize;i++){
			if( i<paramSize-1){
				sb.append(" ? ")
				  .append(',');
			}else{
				//最后一个元素
				sb.append(" ? ");
			}
		}
		sb.append(" ) ");
		return sb.toString();
	}
}
