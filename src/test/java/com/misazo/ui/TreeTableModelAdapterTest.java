/*
 * Checks that TreeTableModelAdapter turns a JTree's visible rows into table rows. The test tree
 * model over DefaultMutableTreeNodes gives the node itself in column 0 and the length of its name
 * in column 1.
 */
package com.misazo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class TreeTableModelAdapterTest {

	/** Tree column, then the length of the node's name. */
	static class Model extends ColumnModelBase {
		Model(Object root) { super(root); }
		public int getChildCount(Object node) { return ((DefaultMutableTreeNode) node).getChildCount(); }
		public Object getChild(Object node, int i) { return ((DefaultMutableTreeNode) node).getChildAt(i); }
		public int getColumnCount() { return 2; }
		public String getColumnName(int c) { return c == 0 ? "Name" : "Length"; }
		public Class getColumnClass(int c) { return c == 0 ? ValueType.class : Object.class; }
		public Object getValueAt(Object node, int c) {
			return c == 0 ? node : ((DefaultMutableTreeNode) node).getUserObject().toString().length();
		}
	}

	@Test
	void rowsFollowTheVisibleTreeRows() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("model");
		DefaultMutableTreeNode pkg = new DefaultMutableTreeNode("pkg");
		root.add(pkg);
		pkg.add(new DefaultMutableTreeNode("Customer"));
		pkg.add(new DefaultMutableTreeNode("Order"));
		Model model = new Model(root);
		JTree tree = new JTree(model);
		TreeTableModelAdapter table = new TreeTableModelAdapter(model, tree);
		int[] changes = { 0 };
		table.addTableModelListener(e -> changes[0]++);

		// The root row is shown and pkg is collapsed, so only model and pkg are rows.
		assertEquals(2, table.getRowCount());
		assertEquals(2, table.getColumnCount());
		assertEquals("Length", table.getColumnName(1));
		assertEquals(pkg, table.getValueAt(1, 0));

		tree.expandRow(1);
		// Expanding pkg adds Customer and Order, whose name lengths are 8 and 5, and the adapter
		// notifies its listener.
		assertEquals(4, table.getRowCount());
		assertEquals(8, table.getValueAt(2, 1));
		assertEquals(5, table.getValueAt(3, 1));
		assertTrue(changes[0] > 0);
		// only the tree column can be edited, so clicks reach the tree
		assertTrue(table.isCellEditable(2, 0));
		assertFalse(table.isCellEditable(2, 1));

		tree.collapseRow(1);
		// Collapsing pkg removes its two child rows again.
		assertEquals(2, table.getRowCount());
	}
}
