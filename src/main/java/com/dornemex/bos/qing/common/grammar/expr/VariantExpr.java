/*
 * A bare-name variable node. Its value comes from the context's getValue for this node. Its type
 * is always UNKNOWN, which every argument kind in BuiltinFunction accepts, and encode returns the
 * name as written.
 */
package com.dornemex.bos.qing.common.grammar.expr;

import com.dornemex.bos.qing.common.grammar.AbstractExecuteContext;
import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;

/**
 * A variable: a bare name that is neither a keyword nor a function call.
 */
public class VariantExpr implements IExpr {

	private final String name;
	private final int charIndex;

	public VariantExpr(String name, int charIndex) {
		this.name = name;
		this.charIndex = charIndex;
	}

	@Override
	public Object execute(AbstractExecuteContext ctx) throws ExecuteException {
		return ctx.getValue(this);
	}

	@Override
	public int getReturnDataType() {
		return UNKNOWN;
	}

	@Override
	public int getCharIndexAtFormula() {
		return charIndex;
	}

	@Override
	public String encode() {
		return name;
	}

}
