package com.dornemex.bos.qing.common.grammar.exception;

import com.dornemex.bos.qing.common.grammar.expr.IExpr;

/**
 * A failure while evaluating a parsed formula. Code 11: a referenced field is not found; 21: an
 * operator or function failed on its values.
 */
public class ExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * expr must not be null, because the message includes its formula text.
	 */
	public ExecuteException(int errorCode, IExpr expr) {
		super("Execute error " + errorCode + ": " + expr.encode());
	}

	public ExecuteException(int errorCode, IExpr expr, Throwable cause) {
		super("Execute error " + errorCode + ": " + expr.encode(), cause);
	}

}
