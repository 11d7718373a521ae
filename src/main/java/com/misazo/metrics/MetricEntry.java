package com.misazo.metrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An entry of the metric definition file: a metric, set, rule, matrix,
 * glossary term or literature reference, with its name and description.
 */
public class MetricEntry {

	/**
	 * A period ends a sentence only after a small letter, digit or ")" and before whitespace, so
	 * "J. Smith" and "3.5" do not end one.
	 */
	private static final Pattern SENTENCE_END = Pattern.compile("(?<=[\\p{Ll}\\d)])\\.(?=\\s)");

	private final String name;
	private String fullDescription = "";

	MetricEntry(String name) {
		this.name = name;
	}

	/**
	 * @return The name of the entry.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The full description (HTML text; may hold links to other
	 *         entries, see {@link DescriptionLocator}).
	 */
	public String getFullDescription() {
		return fullDescription;
	}

	void setFullDescription(String fullDescription) {
		this.fullDescription = fullDescription;
	}

	/**
	 * @return The first sentence of the full description, without markup. A
	 *         sentence ends with a period after a small letter, digit or
	 *         parenthesis (not after initials such as "J.") and before a
	 *         blank.
	 */
	public String getBriefDescription() {
		// Tags go before whitespace is collapsed. "&amp;" is decoded last, so "&amp;lt;" yields
		// "&lt;" and not "<".
		String text = fullDescription.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim()
				.replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&");
		Matcher end = SENTENCE_END.matcher(text);
		// The result keeps the period; without a match the whole text is returned.
		return end.find() ? text.substring(0, end.start() + 1) : text;
	}

	/**
	 * @return The kind and name of the entry, for messages.
	 */
	@Override
	public String toString() {
		return "entry " + name;
	}
}
