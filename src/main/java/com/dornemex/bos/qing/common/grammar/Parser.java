/*
 * Parses a formula into an IExpr tree in two phases: tokenize scans the whole string into a list
 * ending in an EOF token, then the parse methods walk that list by the index pos, one method per
 * grammar level. Each level checks operand types as it builds its OpExpr. Unknown types pass the
 * checks, and a mismatch fails at once with code 9. Field references and variables are handed to
 * the confirmer as they are built, and function names are resolved through the FunctionProvider.
 * Because tokens and pos are instance fields reset by each parse call, one instance must not parse
 * two formulas at the same time.
 */
package com.dornemex.bos.qing.common.grammar;

import com.dornemex.bos.qing.common.grammar.exception.ParserException;
import com.dornemex.bos.qing.common.grammar.expr.ConstExpr;
import com.dornemex.bos.qing.common.grammar.expr.FunctionExpr;
import com.dornemex.bos.qing.common.grammar.expr.IExpr;
import com.dornemex.bos.qing.common.grammar.expr.OpExpr;
import com.dornemex.bos.qing.common.grammar.expr.RefExpr;
import com.dornemex.bos.qing.common.grammar.expr.VariantExpr;
import com.dornemex.bos.qing.common.grammar.funcimpl.BuiltinFunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recursive-descent parser of the formula language:
 *
 * <pre>
 * formula := or EOF
 * or      := and (("OR" | "||") and)*
 * and     := not (("AND" | "&&") not)*
 * not     := ("NOT" | "!") not | cmp
 * cmp     := concat (("=" | "==" | "<>" | "!=" | "<" | "<=" | ">" | ">=") concat)?
 * concat  := add ("&" add)*
 * add     := mul (("+" | "-") mul)*
 * mul     := unary (("*" | "/" | "%") unary)*
 * unary   := ("-" | "+") unary | primary
 * primary := NUMBER | STRING | TRUE | FALSE | NULL | "[" field "]" | IDENT "(" [or ("," or)*] ")"
 *          | IDENT | "(" or ")"
 * </pre>
 *
 * Strings are quoted with " or ', a doubled quote escapes it. Error codes: 1 illegal character,
 * 2 unexpected end, 3 unexpected token, 4 unclosed string, 5 bad field reference, 6 missing ")",
 * 7 unknown function, 8 wrong argument count, 9 type mismatch, 10 empty formula.
 */
public class Parser {

	private static final int NUM = 1, STR = 2, REF = 3, IDENT = 4, SYMBOL = 5, EOF = 6;

	/**
	 * Two-character symbols come before their one-character prefixes, so "<=" is matched whole
	 * rather than as "<" then "=".
	 */
	private static final String[] SYMBOLS = { "<=", ">=", "<>", "!=", "==", "&&", "||", "+", "-", "*", "/", "%",
			"&", "=", "<", ">", "!", "(", ")", "," };

	private FunctionProvider functionProvider;
	private IContextRelativedExprConfirmer confirmer;

	private List<Token> tokens;
	private int pos;

	/**
	 * text is the raw source slice and index its character offset, used as the error position;
	 * value holds a string's unescaped content or a reference's inner text.
	 */
	private static class Token {
		final int type;
		final String text;
		final int index;
		final String value;

		Token(int type, String text, int index, String value) {
			this.type = type;
			this.text = text;
			this.index = index;
			this.value = value;
		}
	}

	public void setFunctionProvider(FunctionProvider functionProvider) {
		this.functionProvider = functionProvider;
	}

	public void setContextRelativedExprConfirmer(IContextRelativedExprConfirmer confirmer) {
		this.confirmer = confirmer;
	}

	/**
	 * Example: "1 2" parses 1, finds NUM at index 2 instead of EOF, and throws code 3 at 2; an
	 * empty or blank formula throws code 10.
	 */
	public IExpr parse(String formula) throws ParserException {
		tokens = tokenize(formula);
		pos = 0;
		if (peek().type == EOF) {
			throw new ParserException(10, 0);
		}
		IExpr expr = parseOr();
		if (peek().type != EOF) {
			throw new ParserException(3, peek().index);
		}
		return expr;
	}

	private List<Token> tokenize(String s) throws ParserException {
		List<Token> list = new ArrayList<Token>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			// Digits and dots are taken greedily, so "1.2.3" becomes one token, which BigDecimal
			// then rejects as code 3. An exponent is taken only when a digit follows, so in "2e"
			// the "e" is left as an identifier.
			if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
				while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
					i++;
				}
				if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
					int j = i + 1;
					if (j < s.length() && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
						j++;
					}
					if (j < s.length() && Character.isDigit(s.charAt(j))) {
						i = j;
						while (i < s.length() && Character.isDigit(s.charAt(i))) {
							i++;
						}
					}
				}
				list.add(new Token(NUM, s.substring(start, i), start, null));
			} else if (c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder();
				i++;
				while (true) {
					if (i >= s.length()) {
						throw new ParserException(4, start);
					}
					char d = s.charAt(i++);
					// A doubled quote of the opening kind adds one quote: 'it''s' gives it's. The
					// other quote character is plain text inside the string.
					if (d == c) {
						if (i < s.length() && s.charAt(i) == c) {
							i++;
						} else {
							break;
						}
					}
					sb.append(d);
				}
				list.add(new Token(STR, s.substring(start, i), start, sb.toString()));
			} else if (c == '[') {
				// A reference ends at the first "]", so brackets cannot nest. "[ ]" or a missing
				// "]" gives code 5, and the stored name keeps its inner spaces.
				int end = s.indexOf(']', i);
				if (end < 0 || s.substring(i + 1, end).trim().isEmpty()) {
					throw new ParserException(5, start);
				}
				i = end + 1;
				list.add(new Token(REF, s.substring(start, i), start, s.substring(start + 1, end)));
			} else if (Character.isLetter(c) || c == '_') {
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
					i++;
				}
				list.add(new Token(IDENT, s.substring(start, i), start, null));
			} else {
				String symbol = null;
				for (String candidate : SYMBOLS) {
					if (s.startsWith(candidate, i)) {
						symbol = candidate;
						break;
					}
				}
				if (symbol == null) {
					throw new ParserException(1, start);
				}
				i += symbol.length();
				list.add(new Token(SYMBOL, symbol, start, null));
			}
		}
		// The EOF sentinel sits at the string's length, so peek never runs past the list and
		// errors at the end report that offset.
		list.add(new Token(EOF, "", s.length(), null));
		return list;
	}

	private Token peek() {
		return tokens.get(pos);
	}

	/**
	 * Consumes the next token when it is one of the given symbols or keywords.
	 */
	private Token accept(String... texts) {
		Token token = peek();
		// Only symbol and word tokens can match; numbers, strings and references never do.
		if (token.type == SYMBOL || token.type == IDENT) {
			for (String text : texts) {
				// Keywords match words only, symbols match symbols only
				if (text.equalsIgnoreCase(token.text) && (token.type == SYMBOL) == !Character.isLetter(text.charAt(0))) {
					pos++;
					return token;
				}
			}
		}
		return null;
	}

	/**
	 * The loop makes OR left-associative: a OR b OR c becomes (a OR b) OR c.
	 */
	private IExpr parseOr() throws ParserException {
		IExpr left = parseAnd();
		Token op;
		while ((op = accept("OR", "||")) != null) {
			left = logic("OR", op, left, parseAnd());
		}
		return left;
	}

	private IExpr parseAnd() throws ParserException {
		IExpr left = parseNot();
		Token op;
		while ((op = accept("AND", "&&")) != null) {
			left = logic("AND", op, left, parseNot());
		}
		return left;
	}

	/**
	 * Both operands must be BOOLEAN or UNKNOWN, so "1 AND TRUE" throws code 9 at the operator.
	 */
	private IExpr logic(String name, Token op, IExpr left, IExpr right) throws ParserException {
		checkType(op, left, IExpr.BOOLEAN);
		checkType(op, right, IExpr.BOOLEAN);
		return new OpExpr(name, new IExpr[] { left, right }, op.index, IExpr.BOOLEAN);
	}

	private IExpr parseNot() throws ParserException {
		Token op = accept("NOT", "!");
		if (op == null) {
			return parseCmp();
		}
		// Recursing lets NOT repeat, and because NOT sits above comparison, "NOT a = b" negates
		// the whole comparison.
		IExpr operand = parseNot();
		checkType(op, operand, IExpr.BOOLEAN);
		return new OpExpr("NOT", new IExpr[] { operand }, op.index, IExpr.BOOLEAN);
	}

	private IExpr parseCmp() throws ParserException {
		IExpr left = parseConcat();
		// Only one comparison is taken: in "1 < 2 < 3" the second "<" is left unconsumed and parse
		// ends with code 3. Operand types are not checked here.
		Token op = accept("=", "==", "<>", "!=", "<", "<=", ">", ">=");
		if (op == null) {
			return left;
		}
		// Aliases are normalized, so the tree only ever holds "=" and "<>" for equality.
		String name = "==".equals(op.text) ? "=" : "!=".equals(op.text) ? "<>" : op.text;
		return new OpExpr(name, new IExpr[] { left, parseConcat() }, op.index, IExpr.BOOLEAN);
	}

	private IExpr parseConcat() throws ParserException {
		IExpr left = parseAdd();
		Token op;
		while ((op = accept("&")) != null) {
			// "&" always yields STRING and accepts operands of any type.
			left = new OpExpr("&", new IExpr[] { left, parseAdd() }, op.index, IExpr.STRING);
		}
		return left;
	}

	private IExpr parseAdd() throws ParserException {
		IExpr left = parseMul();
		Token op;
		while ((op = accept("+", "-")) != null) {
			IExpr right = parseMul();
			// "'a' + 1" becomes a STRING concatenation, but "'a' - 1" goes to arithmetic and fails
			// with code 9. Operands of UNKNOWN type, such as NULL, take the numeric path.
			if ("+".equals(op.text)
					&& (left.getReturnDataType() == IExpr.STRING || right.getReturnDataType() == IExpr.STRING)) {
				// "+" with a string operand concatenates
				left = new OpExpr("+", new IExpr[] { left, right }, op.index, IExpr.STRING);
			} else {
				left = arithmetic(op, left, right);
			}
		}
		return left;
	}

	private IExpr parseMul() throws ParserException {
		IExpr left = parseUnary();
		Token op;
		while ((op = accept("*", "/", "%")) != null) {
			left = arithmetic(op, left, parseUnary());
		}
		return left;
	}

	private IExpr arithmetic(Token op, IExpr left, IExpr right) throws ParserException {
		checkType(op, left, IExpr.NUMBER);
		checkType(op, right, IExpr.NUMBER);
		return new OpExpr(op.text, new IExpr[] { left, right }, op.index, IExpr.NUMBER);
	}

	private IExpr parseUnary() throws ParserException {
		Token op = accept("-", "+");
		if (op == null) {
			return parsePrimary();
		}
		IExpr operand = parseUnary();
		checkType(op, operand, IExpr.NUMBER);
		// Unary plus returns its operand unchanged; "--1" nests two NEG nodes.
		return "+".equals(op.text) ? operand : new OpExpr("NEG", new IExpr[] { operand }, op.index, IExpr.NUMBER);
	}

	private void checkType(Token op, IExpr operand, int type) throws ParserException {
		int actual = operand.getReturnDataType();
		// UNKNOWN always passes, so type errors from references and variables are left to later
		// evaluation unless the confirmer set their type.
		if (actual != IExpr.UNKNOWN && actual != type) {
			throw new ParserException(9, op.index);
		}
	}

	private IExpr parsePrimary() throws ParserException {
		Token token = peek();
		switch (token.type) {
		case NUM:
			pos++;
			try {
				return new ConstExpr(new BigDecimal(token.text), IExpr.NUMBER, token.index, token.text);
			} catch (NumberFormatException ex) {
				throw new ParserException(3, token.index);
			}
		case STR:
			pos++;
			return new ConstExpr(token.value, IExpr.STRING, token.index, token.text);
		case REF:
			pos++;
			RefExpr ref = new RefExpr(token.value, token.index);
			if (confirmer != null) {
				confirmer.checkRefExpr(ref);
			}
			return ref;
		case IDENT:
			pos++;
			String word = token.text.toUpperCase(Locale.ENGLISH);
			// A "(" after a word makes it a call before any keyword test, so "TRUE()" looks up a
			// function named TRUE.
			if (accept("(") != null) {
				return parseFunction(token);
			}
			if ("TRUE".equals(word) || "FALSE".equals(word)) {
				return new ConstExpr(Boolean.valueOf(word), IExpr.BOOLEAN, token.index, token.text);
			}
			if ("NULL".equals(word)) {
				// NULL has UNKNOWN type and so passes every operator's type check.
				return new ConstExpr(null, IExpr.UNKNOWN, token.index, token.text);
			}
			// A bare keyword where an operand belongs, as in "AND 1", throws code 3.
			if ("AND".equals(word) || "OR".equals(word) || "NOT".equals(word)) {
				throw new ParserException(3, token.index);
			}
			VariantExpr variant = new VariantExpr(token.text, token.index);
			if (confirmer != null) {
				confirmer.checkVariantExpr(variant);
			}
			return variant;
		case EOF:
			throw new ParserException(2, token.index);
		default:
			// The only symbol that can start an operand is "(": ")" or "*" here throws code 3.
			if (accept("(") == null) {
				throw new ParserException(3, token.index);
			}
			IExpr expr = parseOr();
			expectClose();
			return expr;
		}
	}

	private IExpr parseFunction(Token name) throws ParserException {
		// Without a provider every call fails with code 7.
		BuiltinFunction function = functionProvider == null ? null : functionProvider.getFunction(name.text);
		if (function == null) {
			throw new ParserException(7, name.index);
		}
		List<IExpr> args = new ArrayList<IExpr>();
		// An empty list "f()" is allowed and then checked against the function's argument count
		// like any other.
		if (accept(")") == null) {
			do {
				args.add(parseOr());
			} while (accept(",") != null);
			expectClose();
		}
		if (!function.isArgCountValid(args.size())) {
			throw new ParserException(8, name.index);
		}
		int[] types = new int[args.size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = args.get(i).getReturnDataType();
		}
		int returnDataType = function.confirmReturnDataType(types);
		// A negative type from the function means its argument types are rejected, reported as
		// code 9 at the function's name.
		if (returnDataType < 0) {
			throw new ParserException(9, name.index);
		}
		return new FunctionExpr(name.text, function, args.toArray(new IExpr[args.size()]), name.index, returnDataType);
	}

	private void expectClose() throws ParserException {
		// Example: "(1" reaches EOF at index 2 where ")" was needed and throws code 6 at 2.
		if (accept(")") == null) {
			throw new ParserException(6, peek().index);
		}
	}

}
