package com.misazo.ui;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows a tree model with columns as a table: one table row per row that
 * the tree shows, so the rows change as nodes are expanded and collapsed.
 */
class TreeTableModelAdapter extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/** The tree model with columns. */
	private final ValueType model;

	/** The tree that decides which nodes are visible. */
	private final JTree tree;

	TreeTableModelAdapter(ValueType model, JTree tree) {
		this.model = model;
		this.tree = tree;
		// Expanding or collapsing changes both the row count and which node each row shows, so the
		// whole table is told to re-read.
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				fireTableDataChanged();
			}
			public void treeCollapsed(TreeExpansionEvent event) {
				fireTableDataChanged();
			}
		});
	}

	/** Returns the tree node shown in a table row. */
	private Object nodeForRow(int row) {
		TreePath path = tree.getPathForRow(row);
		// A row with no visible tree path passes a null node on to the model.
		return path == null ? null : path.getLastPathComponent();
	}

	public int getRowCount() {
		// Only rows the tree shows count, so children of a collapsed node have no table row.
		return tree.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(nodeForRow(row), column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isColumnEditable(nodeForRow(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, nodeForRow(row), column);
	}
}
