package com.dornemex.bos.qing.common.grammar.exception;

/**
 * A formula that cannot be parsed: an error code and the 0-based character index in the formula.
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final int characterIndex;

	/**
	 * characterIndex is 0-based; both values go into the message.
	 */
	public ParserException(int errorCode, int characterIndex) {
		super("Formula error " + errorCode + " at " + characterIndex);
		this.errorCode = errorCode;
		this.characterIndex = characterIndex;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getCharacterIndex() {
		return characterIndex;
	}

}
