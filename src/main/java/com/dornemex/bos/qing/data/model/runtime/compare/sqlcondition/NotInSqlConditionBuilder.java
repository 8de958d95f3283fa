/*
 * Emits a NOT IN condition with paramNum placeholders, split into lists of at most 256. NULL
 * columns are matched separately, because NOT IN never holds for a NULL value.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition;

/**
 * ( typeName is null OR ( typeName not in (?,?,?) AND typeName not in (?,?) ) )
 */
public class NotInSqlConditionBuilder extends SqlConditionBuilder {

	private int paramNum;
	
	public static final int MAX_IN_PARAM_NUM = 256;
	
	public NotInSqlConditionBuilder(int paramNum) {
		super();
		this.paramNum = paramNum;
	}
	
	@Override
	public String build(String columnName) {
        // Ceiling division, as in the IN builder. For 300 params this gives 2 lists, of 256 and
        // 44.
        final int inCount = paramNum % MAX_IN_PARAM_NUM == 0 ? paramNum / MAX_IN_PARAM_NUM : paramNum / MAX_IN_PARAM_NUM + 1;

		StringBuilder sb = new StringBuilder();
        // The NULL test comes first, so the value bound to the first placeholder goes to the first
        // NOT IN list.
        sb.append(columnName).append(" is null ");
        sb.append(" OR ");

        sb.append(" ( ");

        for (int i = 0; i < inCount; i++) {
        	int paramSize = getParamSize(inCount, i);
			String inCondition = buildInConditionString(columnName, paramSize);
			if(i==(inCount -1)){
				sb.append(inCondition);
			}else{
				// The lists are joined with AND, not OR. A value passes only if it is absent from
				// every list, unlike the OR used between IN lists.
				sb.append(inCondition).append(" AND ");
			}
		}
        sb.append(" ) ");
        // The outer parentheses keep the top-level OR from mixing with the caller's other
        // conditions.
        sb.insert(0, " ( ");
        sb.append(" ) ");

		return sb.toString();
	}

    private int getParamSize(int inCount, int i) {
        if (i == (inCount - 1)) {
            // The last list takes the remainder. For 300 params and 2 lists, that is 300 - 256 =
            // 44.
            return paramNum - ((inCount - 1) * MAX_IN_PARAM_NUM);
        } else {
            return MAX_IN_PARAM_NUM;
        }
    }

    private String buildInConditionString(String columnName, int paramSize) {
        StringBuilder sb = new StringBuilder();
        sb.append(columnName)
                .append(" not in ( ");
        for (int i = 0; i < paramSize; i++) {
            if (i < paramSize - 1) {
                sb.append(" ? ")
                  .append(',');
            } else {
                //最后一个元素
                sb.append(" ? ");
            }
        }
        sb.append(" ) ");
        return sb.toString();
    }

}
