package com.dornemex.bos.qing.data.exception.macro;

import com.dornemex.bos.qing.data.exception.AbstractMacroException;

/**
 * A referenced macro has no DB connection set; the message is the macro name.
 */
public class MacroDBUnsetException extends AbstractMacroException {
	private static final long serialVersionUID = -4651037290115470119L;

	public MacroDBUnsetException(String macroName) {
		// Carries the macro name, not its id, unlike the not-found case.
		super(macroName);
	}
}
