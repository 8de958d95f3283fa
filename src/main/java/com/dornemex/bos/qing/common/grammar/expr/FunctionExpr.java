/*
 * A function-call node that evaluates its argument nodes left to right and passes the values to
 * its BuiltinFunction's body. The result type is fixed by the creator, and encode rebuilds the
 * call as NAME(arg, arg).
 */
package com.dornemex.bos.qing.common.grammar.expr;

import com.dornemex.bos.qing.common.grammar.AbstractExecuteContext;
import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;
import com.dornemex.bos.qing.common.grammar.funcimpl.BuiltinFunction;

/**
 * A function call; the arguments are its sub expressions.
 */
public class FunctionExpr extends AbstractOpExpr {

	private final String name;
	private final BuiltinFunction function;

	public FunctionExpr(String name, BuiltinFunction function, IExpr[] args, int charIndex, int returnDataType) {
		super(args, charIndex, returnDataType);
		this.name = name;
		this.function = function;
	}

	@Override
	protected Object operate(AbstractExecuteContext ctx) throws ExecuteException {
		IExpr[] subs = getSubExprs();
		Object[] values = new Object[subs.length];
		for (int i = 0; i < subs.length; i++) {
			values[i] = subs[i].execute(ctx);
			// For a function that does not take nulls, the first null argument ends the call with
			// null. Later arguments are then not evaluated and the body never sees a null, so LEN
			// of a null field gives null.
			if (values[i] == null && !function.isAcceptNull()) {
				return null;
			}
		}
		// A RuntimeException from the body, such as a failed conversion, is turned into
		// ExecuteException code 21 by AbstractOpExpr.execute.
		return function.call(values);
	}

	@Override
	public String encode() {
		StringBuilder sb = new StringBuilder(name).append('(');
		IExpr[] subs = getSubExprs();
		for (int i = 0; i < subs.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(subs[i].encode());
		}
		return sb.append(')').toString();
	}

}
