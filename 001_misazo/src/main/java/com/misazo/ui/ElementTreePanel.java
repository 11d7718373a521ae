package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class ElementTreePanel {
    JScrollPane treeScroll = new JScrollPane();
    JTree tree;
    JPanel panel = new JPanel();
    JPanel navPanel = new JPanel();

    BorderLayout layout = new BorderLayout();
    JButton previousButton = new JButton();
    JButton upButton = new JButton();
    JButton nextButton = new JButton();

    com.misazo.graphs.ElementTreeCache matrix;
    com.misazo.graphs.ReportModel view;
    com.misazo.graphs.DepthTreeNode currentNode;
    int currentRow;
    String currentTable;
    boolean updating = false;
    ElementView owner;
    /**
     * One tree model per table description, built on first selection; setData clears it so stale
     * trees are dropped.
     */
    HashMap<String,DefaultTreeModel> treeModels=new HashMap<String,DefaultTreeModel>(); 
    
    public ElementTreePanel(ElementView owner) {
        this.owner = owner;
        // Errors while building the UI are printed and ignored, leaving a partly built panel.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setData(com.misazo.graphs.ElementTreeCache model, com.misazo.graphs.ReportModel matrix) {
        this.matrix = model;
        this.view = matrix;
        treeModels.clear();
    }

    public Component getComponent() {
        return panel;
    }

    public void revealElement(int row) {
        com.misazo.graphs.DepthTreeNode node=matrix.getNode(currentTable,row);
        tree.scrollPathToVisible(new TreePath(node.getPath()));
    }
    
    public void selectTable(int table) {
        currentTable = view.getTableDescription(table);
        // Trees are built lazily and reused, so expansion state survives switching between tables.
        if (treeModels.get(currentTable)==null)
            treeModels.put(currentTable, new DefaultTreeModel(
                    matrix.getRoot(currentTable)));
        tree.setModel(treeModels.get(currentTable));
        selectElement(0);
    }

    public void selectElement(int id) {
        // The flag stops the tree listener from handling the selection this method sets itself.
        updating = true;
        com.misazo.graphs.DepthTreeNode node = matrix.getNode(currentTable,id);
        if (currentNode!=node) {
            currentNode = node;
            tree.setSelectionPath(new TreePath(node.getPath()));
        }
        // Nodes with a negative row index are grouping nodes; the current row stays on the last
        // real element.
        if (node.getRowIndex() >= 0)
            currentRow = node.getRowIndex();
        // The owner is refreshed even when the node did not change.
        owner.refresh();
        updating = false;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    private void selectNode(com.misazo.graphs.DepthTreeNode node) {
        updating = true;
        int id = node.getRowIndex();
        // Element nodes go through selectElement so the owner refreshes; grouping nodes only move
        // the tree selection.
        if (id >= 0)
            selectElement(id);
        else if (currentNode!=node) {
            TreePath path=new TreePath(node.getPath());
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
            currentNode = node;
        }
        updating = false;
    }

    private void initComponents() {
        // An empty placeholder root until selectTable installs a real model.
        tree = new JTree(new com.misazo.graphs.DepthTreeNode());
        tree.setCellRenderer(new ElementTreeCellRenderer());
        tree.setRootVisible(false);
        UiUtils.applyRowHeight(tree);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                if (updating)
                    return;
                com.misazo.graphs.DepthTreeNode node = (com.misazo.graphs.DepthTreeNode)tree
                        .getLastSelectedPathComponent();
                if (node == null)
                    return;
                selectNode(node);
            }
        });

        // Icons
        ImageIcon imgUp = ImageUtil.getIcon("up.gif");
        ImageIcon imgPrev = ImageUtil.getIcon("prev.gif");
        ImageIcon imgNext = ImageUtil.getIcon("next.gif");

        panel.setLayout(layout);
        upButton.setToolTipText("Move up");
        upButton.setIcon(imgUp);
        nextButton.setToolTipText("Show next element");
        nextButton.setIcon(imgNext);
        previousButton.setToolTipText("Show preceding element");
        previousButton.setIcon(imgPrev);

        upButton.setMargin(new Insets(0, 0, 0, 0));
        upButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectParent();
            }
        });
        nextButton.setMargin(new Insets(0, 0, 0, 0));
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectNext();
            }
        });
        previousButton.setMargin(new Insets(0, 0, 0, 0));
        previousButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectPrevious();
            }
        });

        navPanel.add(previousButton, null);
        navPanel.add(upButton, null);
        navPanel.add(nextButton, null);

        treeScroll.getViewport().add(tree, null);
        panel.add(navPanel, BorderLayout.NORTH);
        panel.add(treeScroll, BorderLayout.CENTER);
    }

    void selectPrevious() {
        if (currentNode != null) {
            // Walks the tree in preorder, so "previous" may step into a sibling's subtree or up to
            // a parent.
            com.misazo.graphs.DepthTreeNode prev = (com.misazo.graphs.DepthTreeNode)currentNode.getPreviousNode();
            if (prev != null)
                selectNode(prev);
        }
    }

    void selectParent() {
        if (currentNode != null) {
            com.misazo.graphs.DepthTreeNode parent = (com.misazo.graphs.DepthTreeNode)currentNode.getParent();
            if (parent != null)
                selectNode(parent);
        }
    }

    void selectNext() {
        if (currentNode != null) {
            com.misazo.graphs.DepthTreeNode next = (com.misazo.graphs.DepthTreeNode)currentNode.getNextNode();
            if (next != null)
                selectNode(next);
        }
    }
}
