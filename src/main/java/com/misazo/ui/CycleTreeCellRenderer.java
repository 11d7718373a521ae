/*
 * Renders nodes of a cycle analysis tree: after the default renderer sets text and colors, a
 * CycleResult node gets an icon chosen by whether it has children and, for branches, whether it
 * lies in a cycle, while other node values keep the default icon.
 */
package com.misazo.ui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.misazo.graphs.CycleRuleAnalyzer.CycleResult;

/**
 * Represent elements in a dependency graph with different icons based on 
 * their membership in a recursive relationship.
 */
class CycleTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel,
				expanded, leaf, row, hasFocus);
		if (value instanceof CycleResult) {
			CycleResult node = (CycleResult) value;
			boolean inCycle = node.isInCycle();
			// Leaves get the same icon whether or not they are in a cycle, so inCycle only chooses
			// between the two branch icons.
			if (node.childCount() == 0) {
				setIcon(ImageUtil.getIcon("eleaf.gif"));
			}
			else { 
				if (!inCycle) {
					setIcon(ImageUtil.getIcon("ebranch.gif"));
				}
				else {
					setIcon(ImageUtil.getIcon("ecycbranch.gif"));
				}
			}
		}
		return this;
	}

}
