package com.dornemex.bos.qing.data.exception.macro;

import com.dornemex.bos.qing.data.exception.AbstractMacroException;

/**
 * The user SQL references a macro that has been deleted; the message is the macro id.
 */
public class MacroNotFoundException extends AbstractMacroException {
	private static final long serialVersionUID = 6025381047775810963L;

	public MacroNotFoundException(String macroId) {
		// Carries the id, where the unset-connection case carries the macro name.
		super(macroId);
	}
}
