/*
 * Draws each tree row with the default text and selection styling, then replaces the icon by node
 * kind. Leaves, branches whose DepthTreeNode row index is negative, and all other branches each
 * get their own image.
 */
package com.misazo.ui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.misazo.graphs.DepthTreeNode;

class ElementTreeCellRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = 5274061722906796168L;

	public Component getTreeCellRendererComponent (JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean isFocused)
	{
		super.getTreeCellRendererComponent (tree, value, selected, expanded,
				leaf, row, isFocused);
		// Every value passed in must be a DepthTreeNode, or this cast throws.
		DepthTreeNode dtn = (DepthTreeNode) value;
		if (leaf)
			setIcon(ImageUtil.getIcon ("eleaf.gif"));
		else if (dtn.getRowIndex () < 0)
			setIcon(ImageUtil.getIcon ("rbranch.gif"));
		else
			setIcon(ImageUtil.getIcon ("ebranch.gif"));
		return this;
	}
}
