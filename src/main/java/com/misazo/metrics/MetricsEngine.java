package com.misazo.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import com.misazo.math.HashMultiSet;
import com.misazo.model.MetaModel;
import com.misazo.model.MetaModelAttribute;
import com.misazo.model.MetaModelElement;
import com.misazo.model.Model;
import com.misazo.model.ModelElement;

/**
 * Computes the metrics and sets of a metric store for the elements of a
 * model; computed values are cached.
 * <p>
 * Names in expressions, evaluated for an element: <code>self</code> (the
 * element), <code>source</code> (in a condition or value over selected
 * elements: the element being measured), <code>owner</code>,
 * <code>owned</code> (owned elements), then
 * the metrics and sets of the element's type, then the attributes of its
 * type (a cross-reference gives the element(s) referred to). Functions:
 * <code>size(x)</code> (members of a collection; 0 for null, 1 otherwise),
 * <code>referrers('attr')</code> (the elements whose cross-reference
 * <code>attr</code> points to the element).
 * <p>
 * Metric procedures:
 * <ul>
 * <li><code>&lt;count/&gt;</code>: the number of selected elements;</li>
 * <li><code>&lt;sum value="expr"/&gt;</code>: the sum of the value over the
 * selected elements;</li>
 * <li><code>&lt;expression value="expr"/&gt;</code>: the value, e.g. an
 * attribute value, a sum or ratio of other metrics, the size of a set;</li>
 * <li><code>&lt;depth relation="expr"/&gt;</code>: the length of the longest
 * path along the relation (e.g. to the root of the inheritance tree);</li>
 * <li><code>&lt;connectedcomponents relation="expr"/&gt;</code>: the number of
 * elements of the element's type in its connected component of the graph the
 * relation spans over those elements.</li>
 * </ul>
 * The set procedure <code>&lt;elements [multiset="true"]/&gt;</code> gives
 * the selected elements. Selections take the attributes
 * <code>relation</code> (the elements related to the measured one; owned
 * elements if left out), <code>recursive="true"</code> (follow the relation
 * transitively), <code>target</code> (type names, comma-separated, of the
 * elements kept, subtypes included) and <code>condition</code> (kept if it
 * holds for the element).
 */
public class MetricsEngine {

	/**
	 * Element types come from the model; the metric definitions come from the store.
	 */
	private final MetricStore store;
	private final Model model;
	/**
	 * Values per metric and element. A computed null is cached as well, since lookups test
	 * containsKey.
	 */
	private final HashMap<Metric, HashMap<ModelElement, Object>> cache = new HashMap<>();
	/**
	 * The (metric, element) pairs now being computed, so that a definition that reaches itself is
	 * caught.
	 */
	private final HashSet<List<Object>> inProgress = new HashSet<>();
	/**
	 * Components per connectedcomponents metric, built once over all accepted elements and never
	 * dropped.
	 */
	private final HashMap<Metric, StronglyConnectedComponents> components = new HashMap<>();

	/**
	 * @param store The metric definitions.
	 * @param model The design to measure.
	 */
	public MetricsEngine(MetricStore store, Model model) {
		this.store = store;
		this.model = model;
	}

	/**
	 * @return The design measured.
	 */
	public Model getModel() {
		return model;
	}

	/**
	 * @return The metric definitions.
	 */
	public MetricStore getMetricStore() {
		return store;
	}

	/**
	 * @return The metamodel of the definitions.
	 */
	public MetaModel getMetaModel() {
		return store.getMetaModel();
	}

	/**
	 * @param element An element.
	 * @param metric A metric or set of the element's type.
	 * @return The value: a number, text, truth value or collection.
	 * @throws MisaZoException The metric cannot be computed.
	 */
	public Object getMetricValue(ModelElement element, Metric metric) throws MisaZoException {
		// containsKey rather than a null check, so a metric whose value is null is not computed
		// again.
		HashMap<ModelElement, Object> values = cache.computeIfAbsent(metric, m -> new HashMap<>());
		if (values.containsKey(element)) {
			return values.get(element);
		}
		List<Object> key = List.of(metric, element);
		// A pair already in progress means the definition depends on itself; without this the
		// recursion would never end.
		if (!inProgress.add(key)) {
			throw new MisaZoException("the definition refers to itself (for "
					+ element.getFullName() + ")", metric);
		}
		// The finally block clears the pair even when computing fails, so a later call is not
		// misreported as self-referring. Failed values are not cached, so they are computed again
		// on the next call.
		try {
			Object value = compute(element, metric);
			values.put(element, value);
			return value;
		} finally {
			inProgress.remove(key);
		}
	}

	private Object compute(ModelElement element, Metric metric) throws MisaZoException {
		ProcedureAttributes procedure = metric.getAttributes();
		switch (procedure.getProcedureName()) {
		case "count":
			return select(element, procedure, metric).size();
		case "sum": {
			Expression value = procedure.getRequiredExpression("value");
			double sum = 0;
			boolean integral = true;
			for (Object selected : select(element, procedure, metric)) {
				Object term = evaluate(value, selected, element, metric);
				// The sum stays an Integer only while every term is null or an Integer. For
				// example, terms 2 and 3 give 5, while 2 and 1.5 give 3.5. An empty selection
				// gives Integer 0.
				integral &= term == null || term instanceof Integer;
				sum += Expression.toNumber(term, metric);
			}
			// The Object casts stop the conditional from promoting the int branch to double, which
			// would make every sum a Double.
			return integral ? (Object) (int) sum : (Object) sum;
		}
		case "expression":
			return evaluate(procedure.getRequiredExpression("value"), element, element, metric);
		case "depth":
			// Each top-level call starts with an empty path.
			return depth(element, procedure.getRequiredExpression("relation"), metric,
					new HashSet<>());
		case "connectedcomponents": {
			StronglyConnectedComponents result = getComponents(metric);
			return result.getComponent(result.getIndexFor(element)).size();
		}
		// Any other procedure name is treated as a set. A multiset keeps duplicates; otherwise
		// duplicates are dropped and the first-found order is kept.
		default: {
			Collection<Object> result = "true".equals(procedure.getValue("multiset"))
					? new HashMultiSet<>() : new LinkedHashSet<>();
			result.addAll(select(element, procedure, metric));
			return result;
		}
		}
	}

	/**
	 * Computes the connected components of a metric with procedure
	 * <code>connectedcomponents</code> over the accepted elements of its type;
	 * every element is in one of them.
	 * @param metric The metric.
	 * @return The components.
	 * @throws MisaZoException The relation cannot be evaluated.
	 */
	public StronglyConnectedComponents getComponents(Metric metric) throws MisaZoException {
		// Building the graph can be costly, so it is cached. A failed build is not stored, so it
		// is retried on the next call.
		StronglyConnectedComponents result = components.get(metric);
		if (result == null) {
			result = new StronglyConnectedComponents();
			try {
				result.calculateConnectedComponents(new ChangeDirectionsAdapter(new ElementGraph(this,
						model.getAcceptedElements(metric.getType()),
						metric.getAttributes().getRequiredExpression("relation"), metric), true), 1, false);
			} catch (MisaZoException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new MisaZoException(ex.toString(), metric);
			}
			components.put(metric, result);
		}
		return result;
	}

	/**
	 * @param metric A metric whose procedure has a <code>relation</code>.
	 * @param element An element of the metric's type.
	 * @return The elements the relation gives for the element.
	 * @throws MisaZoException The relation cannot be evaluated.
	 */
	public Collection<?> getRelatedElements(Metric metric, ModelElement element) throws MisaZoException {
		return asCollection(evaluate(metric.getAttributes().getRequiredExpression("relation"), element,
				element, metric));
	}

	/**
	 * path holds the elements on the current path. Skipping them stops cycles from recursing
	 * forever. Values that are not model elements are ignored. For example, a→b→c gives 2 for a
	 * and 0 for c.
	 */
	private int depth(ModelElement element, Expression relation, MetricEntry entry,
			HashSet<ModelElement> path) throws MisaZoException {
		int result = 0;
		path.add(element);
		for (Object next : asCollection(evaluate(relation, element, element, entry))) {
			if (next instanceof ModelElement && !path.contains(next)) {
				result = Math.max(result, 1 + depth((ModelElement) next, relation, entry, path));
			}
		}
		// Removing the element lets other branches pass through it, so the longest path is found
		// and not just the first one.
		path.remove(element);
		return result;
	}

	/**
	 * Selects the elements a procedure names for an element (see the class
	 * description).
	 * @param element The element measured.
	 * @param procedure The procedure with the selection attributes.
	 * @param entry The definition named in error messages.
	 * @return The selected elements, as often as found.
	 * @throws MisaZoException An expression cannot be evaluated or a target
	 *             type is unknown.
	 */
	List<Object> select(ModelElement element, ProcedureAttributes procedure, MetricEntry entry)
			throws MisaZoException {
		Expression relation = procedure.getExpression("relation");
		// Copied into a list because the recursive step appends to it while walking it.
		List<Object> found = new ArrayList<>(related(element, relation, entry));
		if ("true".equals(procedure.getValue("recursive"))) {
			LinkedHashSet<Object> closure = new LinkedHashSet<>();
			// An index loop, because found grows inside the loop; an iterator would fail.
			for (int i = 0; i < found.size(); i++) {
				Object next = found.get(i);
				// Each element is expanded only once, and the measured element is never included,
				// so cycles end. In recursive mode duplicates and non-element values are dropped.
				if (next instanceof ModelElement && next != element && closure.add(next)) {
					found.addAll(related((ModelElement) next, relation, entry));
				}
			}
			found = new ArrayList<>(closure);
		}
		List<MetaModelElement> targets = new ArrayList<>();
		String target = procedure.getValue("target");
		if (target != null) {
			// Names are trimmed. An unknown name fails even when nothing is selected.
			for (String name : target.split(",")) {
				MetaModelElement type = getMetaModel().getType(name.trim());
				if (type == null) {
					throw new MisaZoException("unknown element type '" + name.trim() + "'", entry);
				}
				targets.add(type);
			}
		}
		Expression condition = procedure.getExpression("condition");
		List<Object> result = new ArrayList<>();
		for (Object candidate : found) {
			if (!targets.isEmpty()) {
				// With a target, values that are not model elements are dropped.
				if (!(candidate instanceof ModelElement)) {
					continue;
				}
				boolean typeMatches = false;
				for (MetaModelElement type : targets) {
					typeMatches |= ((ModelElement) candidate).getType().isSubtypeOf(type);
				}
				if (!typeMatches) {
					continue;
				}
			}
			// The condition runs with the candidate as self and the measured element as source. It
			// is only reached by candidates of a target type.
			if (condition == null
					|| Expression.isTrue(evaluate(condition, candidate, element, entry))) {
				result.add(candidate);
			}
		}
		return result;
	}

	private Collection<?> related(ModelElement element, Expression relation, MetricEntry entry)
			throws MisaZoException {
		if (relation == null) {
			return element.getOwnedElements();
		}
		return asCollection(evaluate(relation, element, element, entry));
	}

	/**
	 * null gives an empty collection, and a single value gives a one-element list.
	 */
	private static Collection<?> asCollection(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		return value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
	}

	/**
	 * Evaluates an expression for an element.
	 * @param expression The expression.
	 * @param element The element the names refer to.
	 * @param source The element being measured (<code>source</code>).
	 * @param entry The definition named in error messages.
	 * @return The value.
	 * @throws MisaZoException The expression cannot be evaluated.
	 */
	Object evaluate(Expression expression, Object element, ModelElement source, MetricEntry entry)
			throws MisaZoException {
		// A condition on a selected value that is not a model element fails here.
		if (!(element instanceof ModelElement)) {
			throw new MisaZoException("'" + element + "' is not a model element", entry);
		}
		return expression.evaluate(new ElementContext((ModelElement) element, source, entry));
	}

	/** Resolves the names of an expression for one element. */
	private class ElementContext implements Expression.Context {
		private final ModelElement element;
		private final ModelElement source;
		private final MetricEntry entry;

		ElementContext(ModelElement element, ModelElement source, MetricEntry entry) {
			this.element = element;
			this.source = source;
			this.entry = entry;
		}

		private ModelElement target(Object target, String name) throws MisaZoException {
			// An unqualified name refers to the element of this context.
			if (target == null) {
				return element;
			}
			if (!(target instanceof ModelElement)) {
				throw new MisaZoException("'" + name + "' applied to '" + target
						+ "', which is not a model element", entry);
			}
			return (ModelElement) target;
		}

		@Override
		public Object resolve(Object target, String name) throws MisaZoException {
			ModelElement e = target(target, name);
			// Built-in names take precedence over metrics and sets, and those take precedence over
			// attributes.
			switch (name) {
			case "self":
				return e;
			case "source":
				// Only the unqualified source gives the measured element; x.source gives x itself.
				return target == null ? source : e;
			case "owner":
				return e.getOwner();
			case "owned":
				return e.getOwnedElements();
			default:
				break;
			}
			Metric metric = store.getMetric(e.getType(), name);
			if (metric != null) {
				// Goes through the cache, so self-reference detection also covers chains of
				// metrics.
				return getMetricValue(e, metric);
			}
			MetaModelAttribute attribute = e.getType().getAttribute(name);
			if (attribute == null) {
				throw new MisaZoException("unknown metric, set or attribute '" + name
						+ "' of element type " + e.getType().getName(), entry);
			}
			if (attribute.isReference()) {
				List<ModelElement> targets = e.getReferences(name);
				if (attribute.isMultiValued()) {
					return targets;
				}
				// A single-valued reference without a target gives null.
				return targets.isEmpty() ? null : targets.get(0);
			}
			return attribute.isMultiValued() ? e.getValues(name) : e.getValue(name);
		}

		@Override
		public Object call(Object target, String function, List<Object> arguments)
				throws MisaZoException {
			// size only works unqualified; referrers may be applied to another element.
			if (function.equals("size") && target == null && arguments.size() == 1) {
				Object value = arguments.get(0);
				return value == null ? 0 : value instanceof Collection ? ((Collection<?>) value).size() : 1;
			}
			if (function.equals("referrers") && arguments.size() == 1) {
				return target(target, function).getReferencingElements(null,
						String.valueOf(arguments.get(0)));
			}
			throw new MisaZoException("unknown function '" + function + "' with "
					+ arguments.size() + " argument(s)", entry);
		}
	}
}
