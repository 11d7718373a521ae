package com.misazo.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Finds the strongly connected components of a directed graph (Tarjan's
 * algorithm): the largest sets of nodes each of which can reach every other
 * one. Over an undirected graph these are its connected components.
 */
public class StronglyConnectedComponents {

	/**
	 * A directed graph.
	 */
	public interface Graph {
		/**
		 * @return The nodes of the graph.
		 */
		Collection<?> getNodes();

		/**
		 * @param node A node of the graph.
		 * @return The nodes the node has an edge to.
		 * @throws Exception The edges cannot be determined.
		 */
		Collection<?> getNeighbors(Object node) throws Exception;
	}

	private final ArrayList<List<Object>> components = new ArrayList<>();
	private final HashMap<Object, Integer> componentIndex = new HashMap<>();
	private HashMap<Object, Integer> order;
	private HashMap<Object, Integer> lowLink;
	private ArrayList<Object> stack;
	private HashSet<Object> onStack;
	private Graph graph;

	/**
	 * Calculates the components; the results of an earlier calculation are
	 * dropped.
	 * @param graph The graph.
	 * @param minSize Components with fewer nodes are left out.
	 * @param includeSelfLoops Whether a single node with an edge to itself
	 *            counts as component regardless of minSize.
	 * @throws Exception The edges of a node cannot be determined.
	 */
	public void calculateConnectedComponents(Graph graph, int minSize, boolean includeSelfLoops)
			throws Exception {
		this.graph = graph;
		components.clear();
		componentIndex.clear();
		order = new HashMap<>();
		lowLink = new HashMap<>();
		stack = new ArrayList<>();
		onStack = new HashSet<>();
		// Every node gets one visit; a node reached through an earlier visit is skipped here.
		for (Object node : graph.getNodes()) {
			if (!order.containsKey(node)) {
				visit(node, minSize, includeSelfLoops);
			}
		}
		// Only components and componentIndex outlive the calculation.
		order = null;
		lowLink = null;
		stack = null;
		onStack = null;
	}

	private void visit(Object node, int minSize, boolean includeSelfLoops) throws Exception {
		// The visit number: 0 for the first node reached, 1 for the next, and so on.
		order.put(node, order.size());
		lowLink.put(node, order.get(node));
		stack.add(node);
		onStack.add(node);
		boolean selfLoop = false;
		for (Object next : graph.getNeighbors(node)) {
			// An edge from the node to itself is noted, since a single node forms a component of
			// size 1 whether or not it has one.
			selfLoop |= next.equals(node);
			if (!order.containsKey(next)) {
				visit(next, minSize, includeSelfLoops);
				// After the visit of a new neighbor, the node can reach whatever that neighbor
				// reaches.
				lowLink.put(node, Math.min(lowLink.get(node), lowLink.get(next)));
			} else if (onStack.contains(next)) {
				// Only neighbors still on the stack belong to the component under construction;
				// nodes of finished components are ignored.
				lowLink.put(node, Math.min(lowLink.get(node), order.get(next)));
			}
		}
		// The node reaches nothing visited before it, so it is the root of a component: itself and
		// everything above it on the stack.
		if (lowLink.get(node).equals(order.get(node))) {
			int start = stack.lastIndexOf(node);
			List<Object> component = new ArrayList<>(stack.subList(start, stack.size()));
			onStack.removeAll(component);
			stack.subList(start, stack.size()).clear();
			// A component left out still leaves the stack; its nodes get index -1.
			if (component.size() >= minSize || (includeSelfLoops && selfLoop)) {
				for (Object member : component) {
					// The index is the position the component gets in the list, in order of
					// completion.
					componentIndex.put(member, components.size());
				}
				components.add(component);
			}
		}
	}

	/**
	 * @param node A node.
	 * @return The index of the component that holds the node; -1 if none.
	 */
	public int getIndexFor(Object node) {
		Integer index = componentIndex.get(node);
		return index == null ? -1 : index;
	}

	/**
	 * @param index A component index.
	 * @return The nodes of the component.
	 */
	public List<Object> getComponent(int index) {
		return components.get(index);
	}
}
