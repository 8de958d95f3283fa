package com.dornemex.bos.qing.data.domain.macro;

import com.dornemex.bos.qing.common.context.QingContext;

/**
 * The host server's macro variables, as filters compare with them.
 */
public interface IMacroVarProvider {

	/**
	 * When true, getMacroVarValue returns a Set rather than a single value.
	 */
	boolean isMultiValue(String macroVar, QingContext ctx);

	/**
	 * @return a Set for a multi-valued macro, else the single value; null when it has none
	 */
	Object getMacroVarValue(String macroVar, QingContext ctx);

}
