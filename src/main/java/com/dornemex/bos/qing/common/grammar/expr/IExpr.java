package com.dornemex.bos.qing.common.grammar.expr;

import com.dornemex.bos.qing.common.grammar.AbstractExecuteContext;
import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;

/**
 * A node of a parsed formula. Nodes are immutable after parsing and evaluate without state.
 */
public interface IExpr {

	// Return data type codes
	int UNKNOWN = 0;
	/**
	 * These codes are stored in nodes and compared in BuiltinFunction; -1 there means the type
	 * comes from the arguments.
	 */
	int STRING = 1;
	int NUMBER = 2;
	int DATETIME = 3;
	int DATE = 4;
	int BOOLEAN = 6;

	/**
	 * May return null for an unknown value.
	 */
	Object execute(AbstractExecuteContext ctx) throws ExecuteException;

	int getReturnDataType();

	/**
	 * 0-based position of the node in the formula text.
	 */
	int getCharIndexAtFormula();

	/**
	 * @return the formula text of this node
	 */
	String encode();

}
