/*
 * Adapts a CycleResult hierarchy to Swing's TreeModel by casting every node it gets to CycleResult
 * and delegating child count, child lookup and child index to that node. A node with no children
 * is a leaf. Listeners are not stored and no events are fired, so a tree using this model is never
 * told of changes to the hierarchy.
 */
package com.misazo.ui;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.misazo.graphs.CycleRuleAnalyzer;
import com.misazo.graphs.CycleRuleAnalyzer.CycleResult;

/** 
 * Tree model for the node tree.
 */
class NodeTreeModel implements TreeModel {
	CycleRuleAnalyzer.CycleResult rootNode;
	
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// tree nodes are not modified.
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		// tree structure do not change
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		// tree structure do not change
	}

	NodeTreeModel(CycleResult rootNode) {
		this.rootNode = rootNode;
	}

	@Override
	public int getChildCount(Object parent) {
		return  ((CycleResult) parent).childCount();
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((CycleResult) parent).getChild(index);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return ((CycleResult) parent).indexOfChild(child);
	}

	@Override
	public boolean isLeaf(Object node) {
		return ((CycleResult) node).childCount() == 0;
	}

	@Override
	public Object getRoot() {
		return rootNode;
	}
}
