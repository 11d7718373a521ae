package com.misazo.metrics;

/**
 * A metric, rule or matrix of the metric definition file could not be
 * evaluated, or a definition or filter is malformed. The message names the
 * entry concerned.
 */
public class MisaZoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so serializing the exception does not need a serializable entry. After
	 * deserialization it is null.
	 */
	private final transient MetricEntry metricEntry;

	/**
	 * @param message What went wrong.
	 * @param metricEntry The metric, rule or matrix concerned; may be null.
	 */
	public MisaZoException(String message, MetricEntry metricEntry) {
		// The entry's toString leads the message, e.g. "rule R of Class: attribute 'nodes' of
		// procedure 'cycle' is missing".
		super(metricEntry == null ? message : metricEntry + ": " + message);
		this.metricEntry = metricEntry;
	}

	/**
	 * @return The metric, rule or matrix concerned; may be null.
	 */
	public MetricEntry getMetricEntry() {
		return metricEntry;
	}
}
