package com.misazo.metrics;

import java.util.Collection;

import com.misazo.model.MetaModelElement;

/**
 * A design rule of the metric definition file, checked on the elements of
 * one type.
 */
public class Rule extends MetricEntry {

	private final MetaModelElement type;
	private final String category;
	private final String criticality;
	/**
	 * null means the rule applies everywhere.
	 */
	private final Collection<String> applicableAreas;
	private final boolean enabled;
	/**
	 * Assigned by the package after construction. getProcedureName and getAttributes need it set.
	 */
	ProcedureAttributes attributes;

	Rule(String name, MetaModelElement type, String category, String criticality,
			Collection<String> applicableAreas, boolean enabled) {
		super(name);
		this.type = type;
		this.category = category;
		this.criticality = criticality;
		this.applicableAreas = applicableAreas;
		this.enabled = enabled;
	}

	/**
	 * @return The element type the rule checks.
	 */
	public MetaModelElement getType() {
		return type;
	}

	/**
	 * @return The category of the rule, "" if none.
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @return The severity of the rule, "" if none.
	 */
	public String getCriticality() {
		return criticality;
	}

	/**
	 * @return The areas of application (e.g. development phases); null if
	 *         the rule applies everywhere.
	 */
	public Collection<String> getApplicableAreas() {
		return applicableAreas;
	}

	/**
	 * @return False if the definition file switches the rule off.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return The name of the procedure that checks the rule.
	 */
	public String getProcedureName() {
		return attributes.getProcedureName();
	}

	/**
	 * @return The procedure that checks the rule.
	 */
	public ProcedureAttributes getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		// Used as the prefix of MisaZoException messages, e.g. "rule R of Class".
		return "rule " + getName() + " of " + type.getName();
	}
}
