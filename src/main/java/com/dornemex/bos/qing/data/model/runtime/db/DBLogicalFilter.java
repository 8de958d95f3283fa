/*
 * Joins two DB filters with the parent's logical operator, producing a parenthesised SQL condition
 * and the matching parameter list. Both children are cast to IDBRuntimeFilter, so a child that is
 * not one fails at the cast.
 */
package com.dornemex.bos.qing.data.model.runtime.db;

import com.dornemex.bos.qing.data.model.runtime.LogicalFilter;

import java.util.List;

public class DBLogicalFilter extends LogicalFilter implements IDBRuntimeFilter {
	
	private IDBRuntimeFilter getLeftSub() {
		return (IDBRuntimeFilter)super.getLeft();
	}
	
	private IDBRuntimeFilter getRightSub(){
		return (IDBRuntimeFilter)super.getRight();
	}
	
	/**
	 * An invalid side is dropped and the other side's text is returned without parentheses.
	 * Example: valid children a=? and b=? with op AND give (a=? AND b=?).
	 */
	@Override
	public String toSqlWhere(String leftDelimiter, String rightDelimiter) {
		if (this.isInvalid()) {
			return "";
		} else if (getLeft().isInvalid()) {
			return getRightSub().toSqlWhere(leftDelimiter, rightDelimiter);
		} else if (getRight().isInvalid()) {
			return getLeftSub().toSqlWhere(leftDelimiter, rightDelimiter);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append('(');
			sb.append(getLeftSub().toSqlWhere(leftDelimiter, rightDelimiter));
			sb.append(' ').append(getOp().name()).append(' ');
			sb.append(getRightSub().toSqlWhere(leftDelimiter, rightDelimiter));
			sb.append(')');
			return sb.toString();
		}
	}
	
	/**
	 * Collects left then right, the same order in which the SQL text places them, so the
	 * parameters line up with the placeholders.
	 */
	@Override
	public void collectParamValue(List<Object> paramValues) {
		getLeftSub().collectParamValue(paramValues);
		getRightSub().collectParamValue(paramValues);
	}
}
