package com.misazo.ui;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.misazo.model.ElementHierarchy;

/**
 * Tree model for an element hierarchy.
 */
class TreeNodeModel implements TreeModel
{
    /**
     * Edits and listeners are ignored, so the tree never receives change events. Show changes by
     * setting a new model.
     */
    public void valueForPathChanged(TreePath p,Object o)
    {
    }

    public void addTreeModelListener(TreeModelListener l)
    {
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
    }

    ElementHierarchy.Node root;

    TreeNodeModel(ElementHierarchy.Node root)
    {
       this.root = root;
    }

    public int getChildCount(Object node)
    {
        return ((ElementHierarchy.Node)node).getChildCount();
    }

    public Object getChild(Object node,
                           int index)
    {
        return ((ElementHierarchy.Node)node).getChild(index);
    }

    public int getIndexOfChild(Object parent,
                               Object child)
    {
        // The child lookup is left to the parent node's indexOf.
        return ((ElementHierarchy.Node)parent).indexOf(child);
    }

    public boolean isLeaf(Object node)
    {
        // A node without children is a leaf.
        return ((ElementHierarchy.Node)node).getChildCount() == 0;
    }

    public Object getRoot()
    {
        return root;
    }
}
