package com.misazo.ui;

import javax.swing.tree.TreeModel;

/**
 * A tree model with columns, shown by a {@link TreeTablePanel}: the tree
 * fills the column whose class is <code>ValueType.class</code>, the other
 * columns show values of the tree nodes.
 */
interface ValueType extends TreeModel {

	/** Returns the number of columns. */
	int getColumnCount();

	/** Returns the name of a column. */
	String getColumnName(int column);

	/** Returns the class of a column; <code>ValueType.class</code> for the tree column. */
	Class getColumnClass(int column);

	/** Returns the value of a node in a column. */
	Object getValueAt(Object node, int column);

	/** Tells whether a node's value in a column can be edited. */
	boolean isColumnEditable(Object node, int column);

	/** Sets the value of a node in a column. */
	void setValueAt(Object value, Object node, int column);
}
