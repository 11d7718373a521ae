package com.misazo.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An expression of the metric definition file, parsed from text.
 * <p>
 * Operands: numbers (<code>3</code>, <code>0.5</code>), strings in single or
 * double quotes, <code>true</code>, <code>false</code>, <code>null</code>,
 * names (a metric, set or attribute of the current element, or a name the
 * evaluating context provides) and function calls
 * <code>name(argument, ...)</code>. Operators, from lowest to highest
 * precedence: <code>or</code>; <code>and</code>; <code>not</code>;
 * comparisons <code>= != &lt; &lt;= &gt; &gt;=</code>; <code>+ -</code>;
 * <code>* /</code>; unary <code>-</code>; navigation <code>a.b</code> (name
 * or function call b of the value of a; over a collection, the collection
 * of the results for each of its members); parentheses group.
 * <p>
 * Values are numbers, strings, booleans, elements, collections or null.
 * A condition holds for true, a non-zero number, the string "true", a
 * non-empty collection or an element.
 */
public abstract class Expression {

	/**
	 * What an expression is evaluated against: resolves names and calls
	 * functions.
	 */
	public interface Context {
		/**
		 * @param target The value the name is applied to (left of a dot); null
		 *            for the current element.
		 * @param name The name.
		 * @return The value of the name.
		 * @throws MisaZoException The name is unknown or cannot be evaluated.
		 */
		Object resolve(Object target, String name) throws MisaZoException;

		/**
		 * @param target The value the function is applied to (left of a dot);
		 *            null for the current element.
		 * @param function The function name.
		 * @param arguments The argument values.
		 * @return The result.
		 * @throws MisaZoException The function is unknown or failed.
		 */
		Object call(Object target, String function, List<Object> arguments) throws MisaZoException;
	}

	/** The entry whose definition holds the expression, for messages. */
	final MetricEntry entry;

	Expression(MetricEntry entry) {
		this.entry = entry;
	}

	/**
	 * @param context Resolves the names and functions.
	 * @return The value of the expression.
	 * @throws MisaZoException The expression cannot be evaluated.
	 */
	public abstract Object evaluate(Context context) throws MisaZoException;

	/**
	 * Parses an expression.
	 * @param text The expression text.
	 * @param entry The entry whose definition holds the expression (named in
	 *            error messages); may be null.
	 * @return The parsed expression.
	 * @throws MisaZoException The text is not a well-formed expression.
	 */
	public static Expression parse(String text, MetricEntry entry) throws MisaZoException {
		Parser parser = new Parser(text, entry);
		// Parsing starts at the lowest precedence. Any token left over afterwards is trailing
		// text, e.g. the b of "a b".
		Expression result = parser.parseOr();
		if (parser.token != null) {
			throw parser.error("unexpected '" + parser.token + "'");
		}
		return result;
	}

	/**
	 * @param value A value.
	 * @return Whether the value counts as a holding condition.
	 */
	public static boolean isTrue(Object value) {
		if (value == null) {
			return false;
		} else if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		} else if (value instanceof String) {
			// Only the text "true", in any case, holds; "1" or "yes" does not.
			return "true".equalsIgnoreCase((String) value);
		} else if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		// Elements and any other objects count as holding.
		return true;
	}

	/**
	 * @param value A value.
	 * @param entry The entry named in the error message.
	 * @return The value as number; null counts as 0.
	 * @throws MisaZoException The value is not a number.
	 */
	static double toNumber(Object value, MetricEntry entry) throws MisaZoException {
		if (value == null) {
			return 0;
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		} else if (value instanceof String) {
			try {
				// Strings are trimmed, so " 2.5 " gives 2.5.
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException ex) {
				// fall through to the error below
			}
		}
		// Reached for non-numeric strings and for every other type, such as elements or
		// collections.
		throw new MisaZoException("'" + value + "' is not a number", entry);
	}

	/**
	 * Accepts strings as toNumber does, but null and booleans are not numeric here.
	 */
	private static boolean isNumeric(Object value) {
		if (value instanceof Number) {
			return true;
		}
		if (value instanceof String) {
			try {
				Double.parseDouble(((String) value).trim());
				return true;
			} catch (NumberFormatException ex) {
				return false;
			}
		}
		return false;
	}

	private static boolean isInteger(Object value) {
		// Only Integer and Long take the integer path; a Double always goes through double
		// arithmetic.
		return value instanceof Integer || value instanceof Long;
	}

	/** A constant. */
	private static class Constant extends Expression {
		private final Object value;

		Constant(Object value, MetricEntry entry) {
			super(entry);
			this.value = value;
		}

		@Override
		public Object evaluate(Context context) {
			return value;
		}
	}

	/** A name or function call, of the current element or of the value of a target expression. */
	private static class Name extends Expression {
		private final Expression target;
		private final String name;
		private final List<Expression> arguments;

		Name(Expression target, String name, List<Expression> arguments, MetricEntry entry) {
			super(entry);
			this.target = target;
			this.name = name;
			this.arguments = arguments;
		}

		@Override
		public Object evaluate(Context context) throws MisaZoException {
			if (target == null) {
				return apply(context, null);
			}
			Object base = target.evaluate(context);
			// Navigating from null gives null rather than an error, so a.b.c is null when a is
			// null.
			if (base == null) {
				return null;
			}
			if (!(base instanceof Collection)) {
				return apply(context, base);
			}
			// Results are flattened one level, nulls are dropped and repeats removed in first-seen
			// order. Two classes in one package give that package once.
			LinkedHashSet<Object> result = new LinkedHashSet<>();
			for (Object member : (Collection<?>) base) {
				Object value = member == null ? null : apply(context, member);
				if (value instanceof Collection) {
					result.addAll((Collection<?>) value);
				} else if (value != null) {
					result.add(value);
				}
			}
			return result;
		}

		private Object apply(Context context, Object base) throws MisaZoException {
			// A null list means a plain name; an empty list means a call with no arguments, as in
			// "f()".
			if (arguments == null) {
				return context.resolve(base, name);
			}
			List<Object> values = new ArrayList<>(arguments.size());
			for (Expression argument : arguments) {
				values.add(argument.evaluate(context));
			}
			return context.call(base, name, values);
		}
	}

	/** An operator with one or two operands. */
	private static class Operation extends Expression {
		private final String operator;
		private final Expression left;
		private final Expression right;

		Operation(String operator, Expression left, Expression right, MetricEntry entry) {
			super(entry);
			this.operator = operator;
			this.left = left;
			this.right = right;
		}

		@Override
		public Object evaluate(Context context) throws MisaZoException {
			switch (operator) {
			case "or":
				// The right operand is evaluated only when it decides the result, so its errors
				// may never be raised.
				return isTrue(left.evaluate(context)) || isTrue(right.evaluate(context));
			case "and":
				return isTrue(left.evaluate(context)) && isTrue(right.evaluate(context));
			case "not":
				return !isTrue(left.evaluate(context));
			case "neg": {
				Object value = left.evaluate(context);
				// Integer operands give an int; anything else is negated as a double, with null
				// counting as 0.
				if (isInteger(value)) {
					return -((Number) value).intValue();
				}
				return -toNumber(value, entry);
			}
			default:
				// Comparisons and arithmetic always evaluate both operands, left first.
				return binary(left.evaluate(context), right.evaluate(context));
			}
		}

		private Object binary(Object a, Object b) throws MisaZoException {
			switch (operator) {
			case "=":
				return equal(a, b);
			case "!=":
				return !equal(a, b);
			case "<":
				return compare(a, b) < 0;
			case "<=":
				return compare(a, b) <= 0;
			case ">":
				return compare(a, b) > 0;
			case ">=":
				return compare(a, b) >= 0;
			case "/":
				// Division always uses double: 7 / 2 is 3.5, and dividing by 0 gives infinity or
				// NaN rather than an error.
				return toNumber(a, entry) / toNumber(b, entry);
			default:
				break;
			}
			// Two integers are added, subtracted or multiplied in long and returned as int when
			// that fits: 2 + 3 gives Integer 5, while 2000000000 + 2000000000 falls through to
			// 4.0E9.
			if (isInteger(a) && isInteger(b)) {
				long x = ((Number) a).longValue();
				long y = ((Number) b).longValue();
				long r = operator.equals("+") ? x + y : operator.equals("-") ? x - y : x * y;
				if (r == (int) r) {
					return (int) r;
				}
			}
			double x = toNumber(a, entry);
			double y = toNumber(b, entry);
			// Any operator other than + and - reaching here multiplies; the parser only produces +
			// - * for this path.
			return operator.equals("+") ? x + y : operator.equals("-") ? x - y : x * y;
		}

		private static boolean equal(Object a, Object b) {
			// Null equals only null and the empty string, so null = "" holds.
			if (a == null || b == null) {
				Object other = a == null ? b : a;
				return other == null || "".equals(other);
			}
			// Needs at least one real Number: 3 = "3.0" holds, but "3" = "3.0" compares as text
			// and does not.
			if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
				return Double.parseDouble(a.toString().trim()) == Double.parseDouble(b.toString().trim());
			}
			if (a instanceof Boolean || b instanceof Boolean) {
				// Compared by truth value, so true = 1 and false = "" both hold.
				return isTrue(a) == isTrue(b);
			}
			if (a instanceof String || b instanceof String) {
				// A string against an element compares the element's toString text.
				return a.toString().equals(b.toString());
			}
			return a.equals(b);
		}

		private int compare(Object a, Object b) throws MisaZoException {
			// Two strings compare as text unless both are numeric, so "10" > "9" is numeric while
			// "b" > "a" is text. All else goes through toNumber, with null as 0.
			if (a instanceof String && b instanceof String && !(isNumeric(a) && isNumeric(b))) {
				return ((String) a).compareTo((String) b);
			}
			return Double.compare(toNumber(a, entry), toNumber(b, entry));
		}
	}

	/** Recursive descent parser over the tokens of the text. */
	private static class Parser {
		private final String text;
		private final MetricEntry entry;
		private int pos;
		/** The current token: an operator, a name, or a Double/quoted string; null at the end. */
		String token;
		private boolean tokenIsLiteral;

		Parser(String text, MetricEntry entry) throws MisaZoException {
			this.text = text;
			this.entry = entry;
			next();
		}

		MisaZoException error(String message) {
			return new MisaZoException("expression \"" + text + "\": " + message, entry);
		}

		private void next() throws MisaZoException {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			tokenIsLiteral = false;
			if (pos >= text.length()) {
				token = null;
				return;
			}
			int start = pos;
			char c = text.charAt(pos);
			if (Character.isDigit(c)) {
				while (pos < text.length()
						&& (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
					pos++;
				}
			} else if (Character.isLetter(c) || c == '_') {
				while (pos < text.length()
						&& (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
					pos++;
				}
			} else if (c == '\'' || c == '"') {
				// Strings have no escapes and end at the next quote of the same kind, so the other
				// kind of quote may appear inside.
				int end = text.indexOf(c, pos + 1);
				if (end < 0) {
					throw error("unterminated string");
				}
				pos = end + 1;
				token = text.substring(start + 1, end);
				tokenIsLiteral = true;
				return;
			} else if (text.startsWith("!=", pos) || text.startsWith("<=", pos)
					|| text.startsWith(">=", pos)) {
				pos += 2;
			} else if ("()+-*/=<>.,".indexOf(c) >= 0) {
				pos++;
			} else {
				throw error("unexpected character '" + c + "'");
			}
			token = text.substring(start, pos);
		}

		private boolean at(String operator) {
			// Literals never match an operator or keyword, so the quoted text "and" is not the
			// keyword.
			return token != null && !tokenIsLiteral && token.equals(operator);
		}

		private void expect(String operator) throws MisaZoException {
			if (!at(operator)) {
				throw error(token == null ? "'" + operator + "' missing at the end"
						: "'" + operator + "' expected before '" + token + "'");
			}
			next();
		}

		Expression parseOr() throws MisaZoException {
			Expression result = parseAnd();
			while (at("or")) {
				next();
				result = new Operation("or", result, parseAnd(), entry);
			}
			return result;
		}

		private Expression parseAnd() throws MisaZoException {
			Expression result = parseNot();
			while (at("and")) {
				next();
				result = new Operation("and", result, parseNot(), entry);
			}
			return result;
		}

		private Expression parseNot() throws MisaZoException {
			if (at("not")) {
				next();
				// Not binds looser than comparisons: "not a = b" is not (a = b). It nests, as in
				// "not not a".
				return new Operation("not", parseNot(), null, entry);
			}
			Expression result = parseSum();
			// At most one comparison: in "a < b < c" the "< c" is left over and parse reports it.
			for (String operator : new String[] { "=", "!=", "<=", ">=", "<", ">" }) {
				if (at(operator)) {
					next();
					return new Operation(operator, result, parseSum(), entry);
				}
			}
			return result;
		}

		private Expression parseSum() throws MisaZoException {
			Expression result = parseProduct();
			// Left-associative: "a - b - c" is (a - b) - c.
			while (at("+") || at("-")) {
				String operator = token;
				next();
				result = new Operation(operator, result, parseProduct(), entry);
			}
			return result;
		}

		private Expression parseProduct() throws MisaZoException {
			Expression result = parseUnary();
			while (at("*") || at("/")) {
				String operator = token;
				next();
				result = new Operation(operator, result, parseUnary(), entry);
			}
			return result;
		}

		private Expression parseUnary() throws MisaZoException {
			if (at("-")) {
				next();
				// Unary minus binds looser than navigation: "-a.b" is -(a.b).
				return new Operation("neg", parseUnary(), null, entry);
			}
			Expression result = parsePrimary();
			while (at(".")) {
				next();
				result = parseName(result);
			}
			return result;
		}

		private Expression parsePrimary() throws MisaZoException {
			if (token == null) {
				throw error("operand missing at the end");
			}
			if (tokenIsLiteral) {
				String value = token;
				next();
				// Quoted text is always a string constant, even "3".
				return new Constant(value, entry);
			}
			if (at("(")) {
				next();
				Expression result = parseOr();
				expect(")");
				return result;
			}
			char c = token.charAt(0);
			if (Character.isDigit(c)) {
				Object value;
				try {
					// Without a dot the token must fit an int; "3000000000" is reported as
					// malformed.
					value = token.indexOf('.') < 0 ? (Object) Integer.valueOf(token)
							: (Object) Double.valueOf(token);
				} catch (NumberFormatException ex) {
					throw error("malformed number '" + token + "'");
				}
				next();
				return new Constant(value, entry);
			}
			if (at("true") || at("false") || at("null")) {
				// Keywords match in lower case only; "True" is a name.
				Object value = at("null") ? null : Boolean.valueOf(token);
				next();
				return new Constant(value, entry);
			}
			if (!Character.isLetter(c) && c != '_') {
				throw error("operand expected instead of '" + token + "'");
			}
			return parseName(null);
		}

		private Expression parseName(Expression target) throws MisaZoException {
			// Only and, or and not are refused as names, so "a.null" navigates to a name null.
			if (token == null || tokenIsLiteral
					|| !(Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')
					|| at("and") || at("or") || at("not")) {
				throw error(token == null ? "name missing at the end"
						: "name expected instead of '" + token + "'");
			}
			String name = token;
			next();
			List<Expression> arguments = null;
			if (at("(")) {
				next();
				arguments = new ArrayList<>();
				if (!at(")")) {
					// Arguments are full expressions, so "f(a or b, c)" works.
					arguments.add(parseOr());
					while (at(",")) {
						next();
						arguments.add(parseOr());
					}
				}
				expect(")");
			}
			return new Name(target, name, arguments, entry);
		}
	}
}
