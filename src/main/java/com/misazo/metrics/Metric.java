package com.misazo.metrics;

import com.misazo.model.MetaModelElement;

/**
 * A metric or set of the metric definition file, defined for one element
 * type. Sets have collections of elements as values and are internal unless
 * the file says otherwise: internal entries serve other definitions and are
 * not shown in the tables.
 */
public class Metric extends MetricEntry {

	private final MetaModelElement type;
	private final String category;
	private final boolean internal;
	private final boolean set;
	/**
	 * Set by the definition file reader when the procedure element is read; null before that.
	 */
	ProcedureAttributes attributes;

	Metric(String name, MetaModelElement type, String category, boolean internal, boolean set) {
		super(name);
		this.type = type;
		this.category = category;
		this.internal = internal;
		this.set = set;
	}

	/**
	 * @return The element type the metric is defined for.
	 */
	public MetaModelElement getType() {
		return type;
	}

	/**
	 * @return The category of the metric, "" if none.
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @return True if the metric only serves other definitions.
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * @return The procedure that computes the metric.
	 */
	public ProcedureAttributes getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		// Used in messages such as "duplicate set X of Y"; kept apart from MetricEntry's generic
		// form.
		return (set ? "set " : "metric ") + getName() + " of " + type.getName();
	}
}
