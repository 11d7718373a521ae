package com.misazo.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A graph with the edges of another one reversed, or taken in both
 * directions.
 */
public class ChangeDirectionsAdapter implements StronglyConnectedComponents.Graph {

	private final StronglyConnectedComponents.Graph graph;
	private final boolean bothDirections;
	private final HashMap<Object, Collection<Object>> reversed = new HashMap<>();

	/**
	 * @param graph The graph adapted.
	 * @param bothDirections True for an edge in each direction for each edge
	 *            of the graph (an undirected graph), false for the reversed
	 *            edges only.
	 * @throws Exception The edges of the graph cannot be determined.
	 */
	public ChangeDirectionsAdapter(StronglyConnectedComponents.Graph graph, boolean bothDirections)
			throws Exception {
		this.graph = graph;
		this.bothDirections = bothDirections;
		// Built once here: for an edge a→b, the list of b gets a. Edges the adapted graph reports
		// later are not seen.
		for (Object node : graph.getNodes()) {
			for (Object target : graph.getNeighbors(node)) {
				reversed.computeIfAbsent(target, t -> new ArrayList<>()).add(node);
			}
		}
	}

	@Override
	public Collection<?> getNodes() {
		return graph.getNodes();
	}

	@Override
	public Collection<?> getNeighbors(Object node) throws Exception {
		// The set drops repeats. With both directions, a→b and b→a give a only once as neighbor of
		// b. Forward neighbors come first.
		LinkedHashSet<Object> result = new LinkedHashSet<>();
		if (bothDirections) {
			result.addAll(graph.getNeighbors(node));
		}
		// A node without incoming edges has no entry here and gets only its forward neighbors, or
		// none.
		Collection<Object> sources = reversed.get(node);
		if (sources != null) {
			result.addAll(sources);
		}
		return result;
	}
}
