/*
 * Evaluates one operator, chosen by its op text, over one or two operand nodes. AND and OR
 * short-circuit with null as unknown. & and a STRING-typed + concatenate, and = and <> treat two
 * nulls as equal. Other comparisons and arithmetic give null when an operand is null. Values are
 * converted through ValueHelper, so a numeric string works as a number.
 */
package com.dornemex.bos.qing.common.grammar.expr;

import com.dornemex.bos.qing.common.grammar.AbstractExecuteContext;
import com.dornemex.bos.qing.common.grammar.ValueHelper;
import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * An operator: + - * / % & = <> < <= > >= AND OR (binary), NOT and NEG (unary).
 */
public class OpExpr extends AbstractOpExpr {

	private final String op;

	public OpExpr(String op, IExpr[] subExprs, int charIndex, int returnDataType) {
		super(subExprs, charIndex, returnDataType);
		this.op = op;
	}

	@Override
	protected Object operate(AbstractExecuteContext ctx) throws ExecuteException {
		IExpr[] subs = getSubExprs();
		if ("AND".equals(op) || "OR".equals(op)) {
			// Short-circuit, null as unknown
			Boolean stop = Boolean.valueOf("OR".equals(op));
			Boolean left = ValueHelper.toBool(subs[0].execute(ctx));
			// Once either side equals the deciding value, the result is fixed. With AND, null and
			// FALSE give FALSE, while null and TRUE fall through to the final line and give null.
			if (stop.equals(left)) {
				return stop;
			}
			Boolean right = ValueHelper.toBool(subs[1].execute(ctx));
			if (stop.equals(right)) {
				return stop;
			}
			return left == null || right == null ? null : Boolean.valueOf(!stop.booleanValue());
		}
		Object a = subs[0].execute(ctx);
		if ("NOT".equals(op)) {
			Boolean b = ValueHelper.toBool(a);
			return b == null ? null : Boolean.valueOf(!b.booleanValue());
		}
		if ("NEG".equals(op)) {
			return a == null ? null : ValueHelper.toNumber(a).negate();
		}
		Object b = subs[1].execute(ctx);
		if ("&".equals(op) || ("+".equals(op) && getReturnDataType() == STRING)) {
			// Null sides count as empty text, so "a" & null gives "a" instead of null.
			return (a == null ? "" : ValueHelper.toText(a)) + (b == null ? "" : ValueHelper.toText(b));
		}
		if ("=".equals(op) || "<>".equals(op)) {
			boolean equal;
			try {
				// null = null is TRUE and null = 1 is FALSE. Otherwise the values are compared by
				// ValueHelper's rules, so 2 = "2" is TRUE.
				equal = a == null || b == null ? a == b : ValueHelper.compare(a, b) == 0;
			} catch (IllegalArgumentException ex) {
				// Values of types that do not convert to each other differ
				equal = false;
			}
			// equal is flipped for <>: when the values differ, = gives FALSE and <> gives TRUE.
			return Boolean.valueOf(equal == "=".equals(op));
		}
		// Past the equality operators, one null operand makes comparisons and arithmetic null.
		if (a == null || b == null) {
			return null;
		}
		// <> was handled above, so only <, <=, > and >= reach this branch.
		if (op.charAt(0) == '<' || op.charAt(0) == '>') {
			int c = ValueHelper.compare(a, b);
			if ("<".equals(op)) {
				return Boolean.valueOf(c < 0);
			} else if ("<=".equals(op)) {
				return Boolean.valueOf(c <= 0);
			} else if (">".equals(op)) {
				return Boolean.valueOf(c > 0);
			}
			return Boolean.valueOf(c >= 0);
		}
		BigDecimal x = ValueHelper.toNumber(a);
		BigDecimal y = ValueHelper.toNumber(b);
		switch (op.charAt(0)) {
		case '+':
			return x.add(y);
		case '-':
			return x.subtract(y);
		case '*':
			return x.multiply(y);
		case '/':
			// Division by zero gives null
			return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
		default:
			// Only % reaches the default branch. The remainder takes the sign of the dividend, so
			// -7 % 3 is -1.
			return y.signum() == 0 ? null : x.remainder(y);
		}
	}

	@Override
	public String encode() {
		IExpr[] subs = getSubExprs();
		if (subs.length == 1) {
			// Unary nodes print as -x or NOT x. Binary nodes are always wrapped in parentheses, so
			// the text shows the tree's grouping whatever the original spacing.
			return ("NEG".equals(op) ? "-" : "NOT ") + subs[0].encode();
		}
		return "(" + subs[0].encode() + " " + op + " " + subs[1].encode() + ")";
	}

}
