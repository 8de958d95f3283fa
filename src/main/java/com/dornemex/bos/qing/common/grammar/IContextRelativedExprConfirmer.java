package com.dornemex.bos.qing.common.grammar;

import com.dornemex.bos.qing.common.grammar.exception.ParserException;
import com.dornemex.bos.qing.common.grammar.expr.RefExpr;
import com.dornemex.bos.qing.common.grammar.expr.VariantExpr;

/**
 * Called by the parser on every field reference and variable, in formula order: it may reject
 * the expression or set a reference's type.
 */
public interface IContextRelativedExprConfirmer {

	/**
	 * Runs before any operator checks the reference's type, so a type set here takes effect.
	 * Throwing aborts the whole parse.
	 */
	void checkRefExpr(RefExpr expr) throws ParserException;

	void checkVariantExpr(VariantExpr expr) throws ParserException;

}
