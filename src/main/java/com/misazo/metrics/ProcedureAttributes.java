package com.misazo.metrics;

import java.util.HashMap;

/**
 * The procedure of a metric, set, rule or matrix definition: the procedure
 * name (the XML element name in the definition file) and its attributes,
 * each of which is a plain value or an expression.
 */
public class ProcedureAttributes {

	private final String procedureName;
	private final MetricEntry entry;
	private final HashMap<String, String> values = new HashMap<>();
	/**
	 * Parsed expressions are kept per attribute name, so each is parsed at most once.
	 */
	private final HashMap<String, Expression> expressions = new HashMap<>();

	ProcedureAttributes(String procedureName, MetricEntry entry) {
		this.procedureName = procedureName;
		this.entry = entry;
	}

	/**
	 * @return The name of the procedure, e.g. "count" or "cycle".
	 */
	public String getProcedureName() {
		return procedureName;
	}

	/**
	 * Set attributes before their expressions are first read. A parsed expression is kept even if
	 * its value is later replaced.
	 */
	void put(String name, String value) {
		values.put(name, value);
	}

	/**
	 * @param name The attribute name.
	 * @return The plain value of the attribute, null if it is not set.
	 */
	public String getValue(String name) {
		return values.get(name);
	}

	/**
	 * @param name The attribute name.
	 * @return The attribute parsed as expression, null if it is not set.
	 * @throws MisaZoException The attribute is not a well-formed expression.
	 */
	public Expression getExpression(String name) throws MisaZoException {
		String text = values.get(name);
		if (text == null) {
			return null;
		}
		Expression result = expressions.get(name);
		if (result == null) {
			// A parse error is not stored, so every later call parses again and fails again.
			result = Expression.parse(text, entry);
			expressions.put(name, result);
		}
		return result;
	}

	/**
	 * @param name The attribute name.
	 * @return The attribute parsed as expression.
	 * @throws MisaZoException The attribute is missing or malformed.
	 */
	public Expression getRequiredExpression(String name) throws MisaZoException {
		Expression result = getExpression(name);
		if (result == null) {
			throw new MisaZoException("attribute '" + name + "' of procedure '"
					+ procedureName + "' is missing", entry);
		}
		return result;
	}
}
