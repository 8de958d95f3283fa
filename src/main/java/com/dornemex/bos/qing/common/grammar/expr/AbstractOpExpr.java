/*
 * Base of nodes with operands. It keeps the operand array, formula position and result type fixed
 * at construction. execute wraps the subclass's operate, converts a non-text result to text when
 * the node is STRING typed, and reports any RuntimeException as ExecuteException code 21 naming
 * this node.
 */
package com.dornemex.bos.qing.common.grammar.expr;

import com.dornemex.bos.qing.common.grammar.AbstractExecuteContext;
import com.dornemex.bos.qing.common.grammar.ValueHelper;
import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;

/**
 * A composite node (operator or function call); getSubExprs returns all its operands.
 */
public abstract class AbstractOpExpr implements IExpr {

	private final IExpr[] subExprs;
	private final int charIndex;
	private final int returnDataType;

	protected AbstractOpExpr(IExpr[] subExprs, int charIndex, int returnDataType) {
		this.subExprs = subExprs;
		this.charIndex = charIndex;
		this.returnDataType = returnDataType;
	}

	/**
	 * The array itself is returned, so callers can see and change the node's operands.
	 */
	public IExpr[] getSubExprs() {
		return subExprs;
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
	public Object execute(AbstractExecuteContext ctx) throws ExecuteException {
		try {
			Object value = operate(ctx);
			// A string typed node (e.g. IF over mixed types) gives text
			if (returnDataType == STRING && value != null && !(value instanceof String)) {
				value = ValueHelper.toText(value);
			}
			return value;
		} catch (RuntimeException ex) {
			throw new ExecuteException(21, this, ex);
		}
	}

	protected abstract Object operate(AbstractExecuteContext ctx) throws ExecuteException;

}
