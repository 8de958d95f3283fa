package com.dornemex.bos.qing.common.grammar;

import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;
import com.dornemex.bos.qing.common.grammar.expr.IExpr;
import com.dornemex.bos.qing.common.i18n.II18nContext;

/**
 * The evaluation environment: gives the values of field references and variables.
 */
public abstract class AbstractExecuteContext {

	private II18nContext i18nContext;

	/**
	 * @param expr a RefExpr or VariantExpr
	 */
	public abstract Object getValue(IExpr expr) throws ExecuteException;

	/**
	 * Until this is called the i18n context is null; the class sets no default.
	 */
	public void setI18nContext(II18nContext i18nContext) {
		this.i18nContext = i18nContext;
	}

}
