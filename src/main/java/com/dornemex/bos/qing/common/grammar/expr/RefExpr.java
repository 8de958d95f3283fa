/*
 * A field reference node holding the bracketed name and its formula position. Its type code starts
 * as UNKNOWN and is the only mutable state, changed through setReturnDataType. execute hands this
 * node to the context's getValue, which decides the value or throws.
 */
package com.dornemex.bos.qing.common.grammar.expr;

import com.dornemex.bos.qing.common.grammar.AbstractExecuteContext;
import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;

/**
 * A field reference "[name]"; its type is set by the context confirmer while parsing.
 */
public class RefExpr implements IExpr {

	private final String name;
	private final int charIndex;
	private int returnDataType = UNKNOWN;

	public RefExpr(String name, int charIndex) {
		this.name = name;
		this.charIndex = charIndex;
	}

	public String getName() {
		return name;
	}

	@Override
	public Object execute(AbstractExecuteContext ctx) throws ExecuteException {
		return ctx.getValue(this);
	}

	@Override
	public int getReturnDataType() {
		return returnDataType;
	}

	public void setReturnDataType(int returnDataType) {
		this.returnDataType = returnDataType;
	}

	@Override
	public int getCharIndexAtFormula() {
		return charIndex;
	}

	@Override
	public String encode() {
		// The brackets are added back around the stored name.
		return "[" + name + "]";
	}

}
