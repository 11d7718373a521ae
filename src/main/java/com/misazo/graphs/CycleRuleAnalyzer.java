package com.misazo.graphs;

import com.misazo.metrics.ChangeDirectionsAdapter;
import com.misazo.metrics.ElementGraph;
import com.misazo.metrics.MetricStore;
import com.misazo.metrics.MetricsEngine;
import com.misazo.metrics.Rule;
import com.misazo.metrics.StronglyConnectedComponents;
import com.misazo.model.MetaModelElement;
import com.misazo.model.Model;
import com.misazo.model.ModelElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Collects the cycle rules applicable to the model of an engine and exposes
 * their results as graphs which can be used by a tree-like model in the UI,
 * for example.
 */
public class CycleRuleAnalyzer {

    private MetricsEngine engine;
    private Model model;
    private ArrayList<Rule> cycleRules;

    public CycleRuleAnalyzer (MetricsEngine engine) {
        this.engine = engine;
        this.model = engine.getModel();
        MetricStore store = engine.getMetricStore();

        // collect all cycle rules applicable to the current model
        cycleRules = new ArrayList<Rule>();

        for (MetaModelElement type : engine.getMetaModel()) {
            // Metatypes without accepted elements are skipped, so rules on types absent from this
            // model never appear in the list.
            if (model.getAcceptedElements(type).size() == 0) continue;

            for (Rule rule : store.getRules(type)) {
                // Only rules whose procedure is named exactly "cycle" are kept; the list order
                // fixes the indices used by getRuleName, getRuleType and buildCycleResult.
                if ("cycle".equals(rule.getProcedureName())) {
                    cycleRules.add(rule);
                }
            }
        }
    }

    /**
     * Get a list of descriptions of all cycle rules in a given format.
     * <i>rule</i> (<i>type name</i>) - <i>rule description</i>
     *
     * @return array of strings describing the rule
     */
    public String[] describeRules() {
        // The array has one slot per cycle rule in list order, so index n here matches index n in
        // the other accessors.
        String[] rules = new String[cycleRules.size()];
        int i = 0;

        for (Rule rule : cycleRules) {
            rules[i++] = rule.getName() + " ("+ capitalizedName(rule.getType()) +
                ") - "+ rule.getBriefDescription();
        }

        return rules;
    }

    /** Retrieve the name of one cycle rule. */
    public String getRuleName(int n) {
        return cycleRules.get(n).getName();
    }

    /** Retrieve the name of the metatype of one cycle rule. */
    public String getRuleType(int n) {
        return cycleRules.get(n).getType().getName();
    }

    /**
     * Build the graph with the cycle result for a given rule. The root node does not
     * represent an element and is the starting point to browse through the graph.
     *
     * @param n rule id number, valid range is [0..describeRules().length[.
     * @param reversed if true, the element graph is wrapped in a
     *          ChangeDirectionsAdapter before it is evaluated
     */
    public CycleResult buildCycleResult(int n, boolean reversed) {
        // Throws IndexOutOfBoundsException if n is outside [0, number of cycle rules).
        Rule rule = cycleRules.get(n);
        List accepted = model.getAcceptedElements(rule.getType());
        CycleResult root = new CycleResult("root");

        // 1. calculate strongly connected components
        StronglyConnectedComponents strong = new StronglyConnectedComponents();
        StronglyConnectedComponents.Graph graph;

        try {
            graph = new ElementGraph(engine, accepted,
                rule.getAttributes().getRequiredExpression("nodes"), null);

            if (reversed) {
                // The wrapped graph is also the one queried for neighbors below, so the children
                // shown follow the adapted edges.
                graph = new ChangeDirectionsAdapter(graph, false);
            }

            // Any failure while building the graph or its components is turned into a single error
            // child of the root instead of being thrown.
            strong.calculateConnectedComponents(graph, 2, false);
        } catch (Exception e) {
            root.addChild(new CycleResult("Error for cycle rule "+ rule.getName() +
                ": "+ e.getMessage()));
            return root;
        }

        // first create nodes for all elements, including isolated ones
        CycleResult[] nodes = new CycleResult[accepted.size()];
        HashMap map = new HashMap(accepted.size());

        for (int i = 0; i < accepted.size(); i++) {
            ModelElement element = (ModelElement) accepted.get(i);
            nodes[i] = new CycleResult(element.getFullName());
            // An element counts as in a cycle only if the component calculation gave it an index
            // of zero or more.
            nodes[i].inCycle = strong.getIndexFor(element) >= 0;
            // Maps each element to its node so that neighbors returned by the graph can be
            // resolved to nodes.
            map.put(element, nodes[i]);
        }

        for (int i = 0; i < accepted.size(); i++) {
            Collection neighbors;

            try {
                neighbors = graph.getNeighbors(accepted.get(i));
            } catch (Exception e) {
                // treat an element whose neighbors cannot be determined as having none
                neighbors = new HashSet();
            }

            for (Iterator iter = neighbors.iterator(); iter.hasNext();) {
                // Neighbors outside the accepted elements have no node and come back as null; they
                // are dropped.
                CycleResult neighbor = (CycleResult) map.get(iter.next());

                // Self-loops are not added, so an element never lists itself as its own child.
                if (neighbor != null && neighbor != nodes[i]) {
                    nodes[i].addChild(neighbor);
                }
            }

            // Only elements with at least one child are attached to the root; nodes without edges
            // exist but stay unreachable from it.
            if (nodes[i].childCount() > 0) {
                root.addChild(nodes[i]);
            }
        }

        return root;
    }

    /** capitalize first letter of metatype name */
    private String capitalizedName(MetaModelElement type) {
        String name = type.getName();
        // Throws StringIndexOutOfBoundsException for an empty type name.
        return name.substring(0,1).toUpperCase(Locale.ENGLISH) + name.substring(1);
    }

    /**
     * One node in a cycle result graph, which can be used as model for tree browsing.
     * The name is the full name of a model element.
     */
    public static class CycleResult {
        private String name;
        private ArrayList<Object> children = new ArrayList<Object>();
        boolean inCycle = false;

        public CycleResult(String name) {
            this.name = name;
        }

        /** whether the node is itself part of a cycle */
        public boolean isInCycle() {
            return this.inCycle;
        }

        @Override
        public String toString() {
            return name;
        }

        public void addChild(Object child) {
            // Duplicate children are ignored, so repeated neighbors yield a single entry.
            if (!children.contains(child)) {
                children.add(child);
            }
        }

        public int childCount() {
            return children.size();
        }

        public Object getChild(int i) {
            return children.get(i);
        }

        public int indexOfChild(Object node) {
            return children.indexOf(node);
        }
    }
}
