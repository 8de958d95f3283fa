/*
 * A literal node holding the value, type code, position and source text given by its creator.
 * execute ignores the context and returns the stored value, and encode returns the stored text
 * rather than rebuilding it from the value.
 */
package com.dornemex.bos.qing.common.grammar.expr;

import com.dornemex.bos.qing.common.grammar.AbstractExecuteContext;

/**
 * A literal: number (BigDecimal), string, boolean or null.
 */
public class ConstExpr implements IExpr {

	private final Object value;
	private final int returnDataType;
	private final int charIndex;
	private final String text;

	public ConstExpr(Object value, int returnDataType, int charIndex, String text) {
		this.value = value;
		this.returnDataType = returnDataType;
		this.charIndex = charIndex;
		this.text = text;
	}

	@Override
	public Object execute(AbstractExecuteContext ctx) {
		return value;
	}

	@Override
	public int getReturnDataType() {
		return returnDataType;
	}

	@Override
	public int getCharIndexAtFormula() {
		return charIndex;
	}

	@Override
	public String encode() {
		return text;
	}

}
