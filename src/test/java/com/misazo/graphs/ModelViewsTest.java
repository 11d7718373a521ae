/*
 * Builds the table view and the containment trees from one small UML 2 model, read again before
 * each test: model Shop holds package orders with classes Customer and Order, and Customer has a
 * private attribute order typed by Order. Each test first sets a filter on the model and then
 * builds the view, which must show only accepted elements, with the owners of an element as nodes
 * above it.
 */
package com.misazo.graphs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.misazo.model.Designs;
import com.misazo.model.Model;

/** The model as tables (-model, the Model view) and as containment trees. */
class ModelViewsTest {

    private Model model;

    @BeforeEach
    void readDesign() throws Exception {
        // A fresh model per test, because `setFilter` changes the model the views are built from.
        model = Designs.readUml2("<xmi:XMI xmi:version=\"2.1\"><uml:Model xmi:id=\"m\" name=\"Shop\">"
                + "<packagedElement xmi:type=\"uml:Package\" xmi:id=\"p\" name=\"orders\">"
                + "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Customer\">"
                + "<ownedAttribute xmi:id=\"a\" name=\"order\" visibility=\"private\" type=\"c2\"/></packagedElement>"
                + "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c2\" name=\"Order\"/>"
                + "</packagedElement></uml:Model></xmi:XMI>");
    }

    @Test
    void modelTableListsAcceptedElementsPerType() {
        // "*.Order" filters out Order, leaving Customer as the only class row.
        model.setFilter(new String[] {"*.Order"}, false, false);
        ModelElementTable table = new ModelElementTable(model);
        assertEquals(List.of("package", "model", "class", "property"),
                List.of(table.getTypeName(0), table.getTypeName(1), table.getTypeName(2), table.getTypeName(3)));
        assertEquals(1, table.getElementCount(2));
        assertEquals("Shop.orders.Customer", table.getRowName(2, 0));
        assertEquals("c1", table.getElementXmiId(2, 0));
        // The owner column holds the XMI id of the owning element, here c1 for Customer.
        assertEquals("owner", table.getColumnName(3, 1));
        assertEquals("c1", table.getValue(3, 0, 1));
        int type = columnOf(table, 3, "type");
        assertEquals("c2", table.getValue(3, 0, type));
        // The type value c2 is an XMI id and counts as a reference; visibility is plain text and
        // yields none. `List.copyOf` compares the results as lists.
        assertEquals(List.of("c2"), List.copyOf(table.getReferencedXmiIds(3, 0, type)));
        int visibility = columnOf(table, 3, "visibility");
        assertEquals("private", table.getValue(3, 0, visibility));
        assertEquals(List.of(), List.copyOf(table.getReferencedXmiIds(3, 0, visibility)));
    }

    /**
     * Looks a column up by name so the test does not depend on column order; a missing name fails
     * with an `AssertionError` naming it.
     */
    private static int columnOf(ModelElementTable table, int t, String name) {
        for (int c = 0; c < table.getColumnCount(t); c++) {
            if (name.equals(table.getColumnName(t, c))) {
                return c;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void elementTreesFollowTheOwnersOfTheAcceptedElements() {
        // "*.Customer" filters out Customer, so Order is the only accepted class.
        model.setFilter(new String[] {"*.Customer"}, false, false);
        ElementTreeCache trees = new ElementTreeCache(model);
        DepthTreeNode root = trees.getRoot("class");
        // the owners of an element are nodes without row, above it
        DepthTreeNode shop = (DepthTreeNode) root.getChildAt(0);
        DepthTreeNode orders = (DepthTreeNode) shop.getChildAt(0);
        assertEquals("Shop", shop.getUserObject());
        assertEquals(-1, orders.getRowIndex());
        // One child, because the filtered-out Customer gets no node.
        assertEquals(1, orders.getChildCount());
        // Row 0 of the class type is Order, the only accepted class, and its node hangs under
        // orders.
        DepthTreeNode order = trees.getNode("class", 0);
        assertSame(orders, order.getParent());
        assertEquals("Order", order.getUserObject());
        assertEquals(0, order.getRowIndex());
    }
}
