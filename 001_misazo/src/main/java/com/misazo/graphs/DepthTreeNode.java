package com.misazo.graphs;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Like DefaultMutableTreeNode but with additional information on
 * the node's depth.
 */
public class DepthTreeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 3299273027138702782L;
    /** -1 until a depth has been set */
    private int depth = -1;

    public DepthTreeNode() {
        super();
    }

    public int getNodeDepth() {
        return depth;
    }

    void setNodeDepth(int depth) {
        this.depth = depth;
    }
}
