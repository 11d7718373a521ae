package com.misazo.metrics;

/**
 * An entry of the metric definition file: a metric, set, rule, matrix,
 * glossary term or literature reference, with its name and description.
 */
public class MetricEntry {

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
	 * @return The first sentence of the full description, without markup.
	 */
	public String getBriefDescription() {
		String text = fullDescription.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim()
				.replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&");
		int end = text.indexOf(". ");
		return end < 0 ? text : text.substring(0, end + 1);
	}

	/**
	 * @return The kind and name of the entry, for messages.
	 */
	@Override
	public String toString() {
		return "entry " + name;
	}
}
