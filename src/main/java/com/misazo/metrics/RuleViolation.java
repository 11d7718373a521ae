package com.misazo.metrics;

import com.misazo.model.ModelElement;

/**
 * One violation of a design rule by a model element.
 */
public class RuleViolation {

	private final ModelElement modelElement;
	private final Rule rule;
	private final Object value;

	/**
	 * Only this package creates violations; value is null when the rule gives no value.
	 */
	RuleViolation(ModelElement modelElement, Rule rule, Object value) {
		this.modelElement = modelElement;
		this.rule = rule;
		this.value = value;
	}

	/**
	 * @return The violating element.
	 */
	public ModelElement getModelElement() {
		return modelElement;
	}

	/**
	 * @return The rule violated.
	 */
	public Rule getRule() {
		return rule;
	}

	/**
	 * @return The value the rule gives for the violation; null if none.
	 */
	public Object getValue() {
		return value;
	}
}
