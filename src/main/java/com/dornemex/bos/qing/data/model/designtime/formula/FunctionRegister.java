/*
 * Registers the string, date, logic, math and type-conversion function groups into a given
 * provider. FormulaHelper calls this once, when its class loads.
 */
package com.dornemex.bos.qing.data.model.designtime.formula;

import com.dornemex.bos.qing.common.grammar.FunctionProvider;
import com.dornemex.bos.qing.common.grammar.funcimpl.AbstractFunctionRegister;

class FunctionRegister extends AbstractFunctionRegister {

	public static void regist(FunctionProvider functionProvider) {
		registAboutString(functionProvider);
		registAboutDate(functionProvider);
		registAboutLogic(functionProvider);
		registAboutMath(functionProvider);
		registAboutConvertType(functionProvider);
	}

}
