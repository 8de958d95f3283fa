package com.dornemex.bos.qing.common.grammar.funcimpl;

import com.dornemex.bos.qing.common.grammar.expr.IExpr;

/**
 * A built-in function: its name, argument count and kinds, result type and body.
 * Argument kinds, one letter per argument (the last one repeats): A any, N number, D date,
 * B boolean; a lower-case letter also gives the result its type when the result type is -1.
 */
public class BuiltinFunction {

	public interface Body {
		Object call(Object[] args);
	}

	private final String name;
	private final String kinds;
	private final int minArgs;
	private final int maxArgs;
	private final int returnDataType;
	private final boolean acceptNull;
	private final Body body;

	public BuiltinFunction(String name, String kinds, int minArgs, int maxArgs, int returnDataType,
			boolean acceptNull, Body body) {
		this.name = name;
		this.kinds = kinds;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
		this.returnDataType = returnDataType;
		this.acceptNull = acceptNull;
		this.body = body;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return whether the count fits; maxArgs -1 means any number from minArgs on
	 */
	public boolean isArgCountValid(int count) {
		// For example, min 1 and max -1 accept one or more arguments.
		return count >= minArgs && (maxArgs < 0 || count <= maxArgs);
	}

	/**
	 * @return the result type code for these argument types, or -1 when one does not fit
	 */
	public int confirmReturnDataType(int[] argTypes) {
		int result = IExpr.UNKNOWN;
		for (int i = 0; i < argTypes.length; i++) {
			// The last kind repeats: with "AN", the third argument is checked as N.
			char kind = kinds.charAt(Math.min(i, kinds.length() - 1));
			if (!accepts(Character.toUpperCase(kind), argTypes[i])) {
				return -1;
			}
			// UNKNOWN arguments do not set the type, so if all are unknown the result stays
			// UNKNOWN.
			if (Character.isLowerCase(kind) && argTypes[i] != IExpr.UNKNOWN) {
				// Common type of the typing arguments; mixed types give string
				result = result == IExpr.UNKNOWN || result == argTypes[i] ? argTypes[i] : IExpr.STRING;
			}
		}
		// A fixed type of 0 or above wins, but argument kinds are still checked. For example,
		// IF(c, 1, "x") with type -1 gives NUMBER, then STRING.
		return returnDataType >= 0 ? returnDataType : result;
	}

	private static boolean accepts(char kind, int type) {
		switch (kind) {
		case 'N':
			// UNKNOWN fits every kind, because fields and variables may have no type while
			// parsing.
			return type == IExpr.UNKNOWN || type == IExpr.NUMBER;
		case 'D':
			return type == IExpr.UNKNOWN || type == IExpr.DATE || type == IExpr.DATETIME;
		case 'B':
			return type == IExpr.UNKNOWN || type == IExpr.BOOLEAN;
		default:
			return true;
		}
	}

	/**
	 * @return whether the body is called with null arguments; otherwise a null argument gives null
	 */
	public boolean isAcceptNull() {
		return acceptNull;
	}

	public Object call(Object[] args) {
		return body.call(args);
	}

}
