package com.misazo.graphs;

import com.misazo.metrics.Metric;
import com.misazo.metrics.MetricsEngine;
import com.misazo.metrics.MisaZoException;
import com.misazo.metrics.StronglyConnectedComponents;
import com.misazo.model.MetaModelElement;
import com.misazo.model.ModelElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The metrics with procedure "connectedcomponents" of the element types that
 * have accepted elements: the connected components they find, as a table set
 * and as browsable trees.
 */
public class ConnectedComponentsMetrics {

    private final MetricsEngine engine;
    private final ArrayList<Metric> metrics = new ArrayList<Metric>();

    /**
     * Metrics are listed in metatype order, then in store order, and only types with at least one
     * accepted element contribute. Every index n or tableIndex in this class refers to this list.
     */
    public ConnectedComponentsMetrics(MetricsEngine engine) {
        this.engine = engine;
        for (MetaModelElement type : engine.getMetaModel()) {
            if (engine.getModel().getAcceptedElements(type).isEmpty()) continue;
            for (Metric metric : engine.getMetricStore().getMetrics(type)) {
                // The procedure name must match exactly, so a metric whose procedure name is null
                // is not kept.
                if ("connectedcomponents".equals(metric.getAttributes().getProcedureName())) {
                    metrics.add(metric);
                }
            }
        }
    }

    /**
     * @return one label per metric: <i>metric</i> (<i>type name</i>) - <i>description</i>
     */
    public String[] getMetricLabels() {
        String[] labels = new String[metrics.size()];
        for (int i = 0; i < labels.length; i++) {
            Metric metric = metrics.get(i);
            String type = metric.getType().getName();
            // Capitalizes the first letter of the type name with English rules, so "class" becomes
            // "Class". An empty type name throws StringIndexOutOfBoundsException.
            labels[i] = metric.getName() + " (" + type.substring(0, 1).toUpperCase(Locale.ENGLISH)
                    + type.substring(1) + ") - " + metric.getBriefDescription();
        }
        return labels;
    }

    /** Retrieve the name of the metatype of one metric. */
    public String getMetricTypeName(int n) {
        return metrics.get(n).getType().getName();
    }

    /** Retrieve the name of one metric. */
    public String getMetricName(int n) {
        return metrics.get(n).getName();
    }

    /**
     * @return a table per metric (described by its type name) with a row per
     * accepted element: the number of its component and the component's size;
     * empty cells if the components cannot be computed
     */
    public ReportModel createTableModel() {
        return new ReportModel() {
            @Override
            public int getTableCount() {
                return metrics.size();
            }

            @Override
            public String getTableName(int tableIndex) {
                return metrics.get(tableIndex).getName();
            }

            @Override
            public int getRowCount(int tableIndex) {
                return elements(tableIndex).size();
            }

            @Override
            public int getColumnCount(int tableIndex) {
                return 2;
            }

            @Override
            public Object getValue(int tableIndex, int rowIndex, int columnIndex) {
                try {
                    // The components are requested from the engine on every cell read. A
                    // MisaZoException turns the cell into an empty string, which is not a Number,
                    // so ExportPalette skips it.
                    StronglyConnectedComponents components = engine.getComponents(metrics.get(tableIndex));
                    int index = components.getIndexFor(elements(tableIndex).get(rowIndex));
                    // Column 0 shows the component index plus one, so the first component is
                    // numbered 1. Any other column index yields the component size.
                    return columnIndex == 0 ? index + 1 : components.getComponent(index).size();
                } catch (MisaZoException ex) {
                    return "";
                }
            }

            @Override
            public String getRowName(int tableIndex, int rowIndex) {
                return elements(tableIndex).get(rowIndex).getFullName();
            }

            @Override
            public String getColumnName(int tableIndex, int columnIndex) {
                return columnIndex == 0 ? "Component" : "Size";
            }

            @Override
            public String getColumnDescription(int tableIndex, int columnIndex) {
                return columnIndex == 0 ? "Number of the connected component of the element"
                        : "Number of elements in the connected component";
            }

            @Override
            public String getTableDescription(int tableIndex) {
                return metrics.get(tableIndex).getType().getName();
            }

            @Override
            public String getTitle() {
                return "connected components";
            }
        };
    }

    /**
     * The accepted elements are looked up again on each call, so row indices follow the model's
     * current list.
     */
    private List<ModelElement> elements(int n) {
        return engine.getModel().getAcceptedElements(metrics.get(n).getType());
    }

    /**
     * Build the tree of the connected component of one element: below the
     * root, the members of the component, each with the members it relates
     * to.
     *
     * @param n metric index
     * @param row index of the element among the accepted elements of the type
     */
    public TreeNode getComponentTree(int n, int row) {
        Metric metric = metrics.get(n);
        ModelElement element = elements(n).get(row);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(element.getFullName());
        try {
            StronglyConnectedComponents components = engine.getComponents(metric);
            // This is the element's own component; every member below comes from it.
            List<Object> members = components.getComponent(components.getIndexFor(element));
            for (Object member : members) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(((ModelElement) member).getFullName());
                for (Object related : engine.getRelatedElements(metric, (ModelElement) member)) {
                    // Skips the member itself and any related element outside the component, so
                    // each child names another member of the same component.
                    if (related != member && members.contains(related)) {
                        node.add(new DefaultMutableTreeNode(((ModelElement) related).getFullName()));
                    }
                }
                root.add(node);
            }
        } catch (MisaZoException ex) {
            // Member nodes added before the exception stay under the root, followed by this one
            // error node.
            root.add(new DefaultMutableTreeNode("Error for " + metric + ": " + ex.getMessage()));
        }
        return root;
    }
}
