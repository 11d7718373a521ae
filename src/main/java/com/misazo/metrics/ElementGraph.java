package com.misazo.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import com.misazo.model.ModelElement;

/**
 * The graph over a list of model elements in which an element has an edge to
 * each element of the list that an expression gives for it.
 */
public class ElementGraph implements StronglyConnectedComponents.Graph {

	private final MetricsEngine engine;
	private final List<?> elements;
	private final LinkedHashSet<Object> nodes;
	private final Expression neighbors;
	private final MetricEntry entry;
	private final HashMap<Object, Collection<Object>> edges = new HashMap<>();

	/**
	 * @param engine Evaluates the expression.
	 * @param elements The nodes: model elements.
	 * @param neighbors Gives for an element the elements it has edges to.
	 * @param entry The definition named in error messages; may be null.
	 */
	public ElementGraph(MetricsEngine engine, List<?> elements, Expression neighbors,
			MetricEntry entry) {
		this.engine = engine;
		this.elements = elements;
		// Set copy for quick membership tests in getNeighbors; getNodes still returns the list
		// itself, in its order.
		this.nodes = new LinkedHashSet<>(elements);
		this.neighbors = neighbors;
		this.entry = entry;
	}

	@Override
	public Collection<?> getNodes() {
		return elements;
	}

	@Override
	public Collection<?> getNeighbors(Object node) throws MisaZoException {
		// The neighbors of a node are evaluated once and then cached, so later changes to what the
		// expression gives are not seen.
		Collection<Object> result = edges.get(node);
		if (result == null) {
			result = new ArrayList<>();
			// The node is cast, so every node must be a ModelElement.
			Object value = engine.evaluate(neighbors, node, (ModelElement) node, entry);
			// A single value becomes a one-element list, null no targets.
			Collection<?> targets = value instanceof Collection ? (Collection<?>) value
					: value == null ? new ArrayList<>() : List.of(value);
			for (Object target : targets) {
				// Targets outside the element list are dropped, and a repeated target gives one
				// edge only.
				if (nodes.contains(target) && !result.contains(target)) {
					result.add(target);
				}
			}
			edges.put(node, result);
		}
		return result;
	}
}
