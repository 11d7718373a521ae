package com.misazo.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.misazo.model.ModelElement;

/**
 * Checks the design rules of a metric store on model elements.
 * <p>
 * Rule procedures:
 * <ul>
 * <li><code>&lt;violation condition="expr" [value="expr"]/&gt;</code>: the
 * element violates the rule if the condition holds for it; the value, if
 * given, is reported with the violation;</li>
 * <li><code>&lt;cycle nodes="expr"/&gt;</code>: the element violates the
 * rule if it is on a cycle of the graph over the accepted elements of the
 * rule's type in which each has edges to the elements the expression gives;
 * the value is the number of elements of its cycle.</li>
 * </ul>
 * An element is exempted from the rules named by the
 * <code>&lt;exemptions&gt;</code> expression of its type: a name list
 * (separated by commas or blanks) or a collection of names.
 */
public class RuleEngine {

	private final MetricsEngine engine;
	/** Cycles of the cycle rules, kept until the values cache is cleared. */
	private final HashMap<Rule, StronglyConnectedComponents> cycles = new HashMap<>();

	/**
	 * @param engine Evaluates the rules.
	 */
	public RuleEngine(MetricsEngine engine) {
		this.engine = engine;
	}

	/**
	 * @return The metrics engine that evaluates the rules.
	 */
	public MetricsEngine getMetricsEngine() {
		return engine;
	}

	/**
	 * Drops the values kept for the rules checked so far.
	 */
	public void clearValuesCache() {
		cycles.clear();
	}

	/**
	 * @param element A model element.
	 * @return The names of the rules the element is exempted from.
	 * @throws MisaZoException The exemptions cannot be evaluated.
	 */
	public Collection<String> collectExemptedRules(ModelElement element) throws MisaZoException {
		Expression exemptions = engine.getMetricStore().getExemptions(element.getType());
		if (exemptions == null) {
			return Collections.emptyList();
		}
		// No entry is given, so errors here carry no entry prefix.
		Object value = engine.evaluate(exemptions, element, element, null);
		// Normalises the value: a collection is used as is, null means no exemptions, and anything
		// else is one item.
		Collection<?> values = value instanceof Collection ? (Collection<?>) value
				: value == null ? Collections.emptyList() : List.of(value);
		List<String> result = new ArrayList<>();
		for (Object names : values) {
			// Runs of commas and blanks separate names. For example, "A, B  C" gives A, B, C. A
			// leading separator yields an empty first token, which is skipped.
			for (String name : String.valueOf(names).split("[,\\s]+")) {
				if (!name.isEmpty()) {
					result.add(name);
				}
			}
		}
		return result;
	}

	/**
	 * @param element A model element of the rule's type.
	 * @param rule The rule.
	 * @return The violations found; empty if none.
	 * @throws MisaZoException The rule cannot be evaluated.
	 */
	public List<RuleViolation> checkRule(ModelElement element, Rule rule) throws MisaZoException {
		ProcedureAttributes procedure = rule.getAttributes();
		List<RuleViolation> result = new ArrayList<>();
		// Every procedure other than cycle is checked as a violation and needs a condition.
		if (procedure.getProcedureName().equals("cycle")) {
			StronglyConnectedComponents strong = cycles.get(rule);
			if (strong == null) {
				strong = new StronglyConnectedComponents();
				try {
					strong.calculateConnectedComponents(new ElementGraph(engine,
							engine.getModel().getAcceptedElements(rule.getType()),
							procedure.getRequiredExpression("nodes"), rule), 2, false);
				} catch (MisaZoException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new MisaZoException(ex.toString(), rule);
				}
				cycles.put(rule, strong);
			}
			int index = strong.getIndexFor(element);
			// A negative index means the element lies on no cycle. Otherwise the reported value is
			// the size of its cycle's component.
			if (index >= 0) {
				result.add(new RuleViolation(element, rule, strong.getComponent(index).size()));
			}
		} else if (Expression.isTrue(engine.evaluate(procedure.getRequiredExpression("condition"),
				element, element, rule))) {
			Expression value = procedure.getExpression("value");
			// The value is evaluated only for violating elements. A rule gives at most one
			// violation per element.
			result.add(new RuleViolation(element, rule,
					value == null ? null : engine.evaluate(value, element, element, rule)));
		}
		return result;
	}
}
