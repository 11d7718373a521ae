package com.misazo.graphs;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Like DefaultMutableTreeNode but with additional information on
 * the row index of the node's element.
 */
public class DepthTreeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 3299273027138702782L;
    /** -1 until a row index has been set */
    private int rowIndex = -1;

    public DepthTreeNode() {
        super();
    }

    public int getRowIndex() {
        return rowIndex;
    }

    void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
