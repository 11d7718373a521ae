package com.misazo.metrics;

/**
 * The kinds of entries of the metric definition file that descriptions can
 * link to. A link is the prefix of its kind followed by its parameters, each
 * ended by a slash, e.g. <code>metric://class/NumAttr/</code> or
 * <code>glossary://Coupling/</code>.
 */
public enum DescriptionLocator {
	/** A metric: element type and metric name. */
	METRIC("metric://", 2),
	/** A design rule: element type and rule name. */
	RULE("rule://", 2),
	/** A relation matrix: matrix name. */
	MATRIX("matrix://", 1),
	/** A glossary term: the term. */
	GLOSSARY("glossary://", 1),
	/** A literature reference: its handle. */
	REFERENCE("ref://", 1);

	/**
	 * Each parameter in a link ends with a slash, so a METRIC link holds two slash-ended parts
	 * after the prefix, e.g. class/ and NumAttr/.
	 */
	private final String prefix;
	private final int parameterCount;

	DescriptionLocator(String prefix, int parameterCount) {
		this.prefix = prefix;
		this.parameterCount = parameterCount;
	}

	/**
	 * @return The prefix of links to entries of this kind, ending in "://".
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @return The number of parameters after the prefix.
	 */
	public int getParameterCount() {
		return parameterCount;
	}
}
