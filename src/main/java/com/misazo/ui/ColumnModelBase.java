/*
 * Supplies shared behaviour for tree models that also report column values. It keeps the root and
 * a listener list, and works out leaf status and child positions from the subclass's getChildCount
 * and getChild. By default it ignores edits.
 */
package com.misazo.ui;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base class for tree models with columns.
 * @hidden
 *
 */
abstract class ColumnModelBase implements ValueType
{
    protected Object root;
    protected EventListenerList listeners = new EventListenerList();

    /**
     * Constructor with root object.
     * @param root the root object
     */
    public ColumnModelBase(Object root)
    {
        this.root = root;
    }

    @Override
    public Object getRoot()
    {
        return root;
    }

    @Override
    public boolean isLeaf(Object node)
    {
        // A node counts as a leaf exactly when it reports zero children, so subclasses only need
        // to count children.
        return getChildCount(node) == 0;
    }

    @Override
    public void valueForPathChanged(TreePath tp, Object o)
    {
    }

    @Override
    public int getIndexOfChild(Object node, Object child)
    {
        // Linear scan comparing with equals; the result is -1 when no child matches.
        for (int i = 0; i < getChildCount(node); i++)
        {
            if (getChild(node, i).equals(child))
                return i;
        }
        return -1;
    }

    @Override
    public void addTreeModelListener(TreeModelListener tml)
    {
        listeners.add(TreeModelListener.class, tml);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener tml)
    {
        listeners.remove(TreeModelListener.class, tml);
    }

    @Override
    public Class getColumnClass(int index)
    {
        return Object.class;
    }

    /**
     * With the Object.class default above, no column is editable until a subclass makes
     * getColumnClass return ValueType.class.
     */
    @Override
    public boolean isColumnEditable(Object obj, int index)
    {
        // Default implementation.
        return getColumnClass(index) == ValueType.class;
    }

    @Override
    public void setValueAt(Object aValue, Object node, int index)
    {
    }

}
