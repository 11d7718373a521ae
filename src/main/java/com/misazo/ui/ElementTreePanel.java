/*
 * Shows the elements behind one table of a report as a tree, with previous, up and next buttons
 * that walk it. Each tree node either stands for a report row (non-negative row index) or only
 * groups other nodes. Selecting a row node stores its row and tells the owning Refreshable to
 * refresh, while selecting a grouping node only moves the tree selection. setData must come before
 * selectTable, which must come before any element selection, since they set the cache, the model
 * and the current table. A second set of members repeats this flow over a TreeTablePanel with one
 * TreeTableModel per table index.
 */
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

    /**
     * Source of tree roots and nodes, addressed by table description plus row index.
     */
    com.misazo.graphs.ElementTreeCache treeCache;
    com.misazo.graphs.ReportModel model;
    /**
     * Node currently selected by the code; it may be a grouping node without a row.
     */
    com.misazo.graphs.DepthTreeNode currentNode;
    /**
     * Row of the last selected row node; selecting a grouping node leaves it unchanged.
     */
    int currentRow;
    /**
     * Table description, used both as the cache key in treeCache and in treeModels.
     */
    String currentTable;
    /**
     * True while the code itself changes the tree selection, so that the selection listener does
     * not handle the same change again.
     */
    boolean updating = false;
    Refreshable owner;
    /**
     * One tree model per table description, built on first use in selectTable.
     */
    HashMap<String,DefaultTreeModel> treeModels=new HashMap<String,DefaultTreeModel>(); 
    
    /**
     * Exceptions while building the components are printed and not rethrown, so the panel can end
     * up partly built.
     */
    public ElementTreePanel(Refreshable owner) {
        this.owner = owner;
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cached models wrap roots of the previous cache, so they are dropped with it.
     */
    public void setData(com.misazo.graphs.ElementTreeCache treeCache, com.misazo.graphs.ReportModel model) {
        this.treeCache = treeCache;
        this.model = model;
        treeModels.clear();
    }

    public Component getComponent() {
        return panel;
    }

    /**
     * Scrolls the row's node into view without selecting it or refreshing the owner.
     */
    public void revealElement(int row) {
        com.misazo.graphs.DepthTreeNode node=treeCache.getNode(currentTable,row);
        tree.scrollPathToVisible(new TreePath(node.getPath()));
    }
    
    /**
     * The model for a table is built once and reused on later switches; every switch selects the
     * element with row 0.
     */
    public void selectTable(int table) {
        currentTable = model.getTableDescription(table);
        if (treeModels.get(currentTable)==null)
            treeModels.put(currentTable, new DefaultTreeModel(
                    treeCache.getRoot(currentTable)));
        tree.setModel(treeModels.get(currentTable));
        selectElement(0);
    }

    /**
     * Selects the node of a row and refreshes the owner; updating keeps setSelectionPath from
     * re-entering through the tree listener.
     */
    public void selectElement(int id) {
        updating = true;
        com.misazo.graphs.DepthTreeNode node = treeCache.getNode(currentTable,id);
        // The tree selection is set only when the node changed, but the owner is refreshed in
        // either case.
        if (currentNode!=node) {
            currentNode = node;
            tree.setSelectionPath(new TreePath(node.getPath()));
        }
        // Only nodes with a row change currentRow.
        if (node.getRowIndex() >= 0)
            currentRow = node.getRowIndex();
        owner.refresh();
        updating = false;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    /**
     * Row nodes go through selectElement, which refreshes the owner. A grouping node only becomes
     * selected and visible, and the owner is not refreshed, so getCurrentRow still returns the
     * previous row.
     */
    private void selectNode(com.misazo.graphs.DepthTreeNode node) {
        updating = true;
        int id = node.getRowIndex();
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
        // An empty placeholder root is shown until selectTable installs a real model.
        tree = new JTree(new com.misazo.graphs.DepthTreeNode());
        tree.setCellRenderer(new ElementTreeCellRenderer());
        tree.setRootVisible(false);
        UiUtils.applyRowHeight(tree);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Ignores selection changes made by the code itself, and empty selections such as
                // a cleared tree.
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

    /**
     * Does nothing before the first selection or when getPreviousNode returns null; the same holds
     * for selectParent and selectNext with their nodes.
     */
    void selectPrevious() {
        if (currentNode != null) {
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

    JScrollPane scrollPane = new JScrollPane();
    TreeTablePanel treeTable;

    JPanel buttonPanel = new JPanel();

    /**
     * Icons for the second set's buttons, loaded from the constants of ImageUtil.
     */
    ImageIcon upIcon = ImageUtil.getIcon(ImageUtil.UP_ICON);
    ImageIcon previousIcon = ImageUtil.getIcon(ImageUtil.PREV_ICON);
    ImageIcon nextIcon = ImageUtil.getIcon(ImageUtil.NEXT_ICON);

    com.misazo.graphs.ElementTreeCache elements;
    com.misazo.graphs.ReportModel metrics;
    com.misazo.graphs.DepthTreeNode selectedNode;
    int selectedIndex;
    String currentType;
    /**
     * Index into trees for the displayed table; currentType holds its description for node
     * lookups.
     */
    int typeIndex;

    /** The view that re-calculates itself whenever another node is selected. */
    Refreshable refreshOwner;
    /** One tree per element type */
    TreeTableModel[] trees;

    /**
     * Resets the model array to one empty slot per table of the new report.
     */
    public void setTreeTableData(com.misazo.graphs.ElementTreeCache elements, com.misazo.graphs.ReportModel metrics)
    {
        this.elements = elements;
        this.metrics = metrics;
        trees = new TreeTableModel[metrics.getTableCount()];
    }

    /**
     * Scrolls the row's node into view in the tree table without selecting it.
     */
    public void scrollToElement(int index)
    {
        com.misazo.graphs.DepthTreeNode node = elements.getNode(currentType,index);
        treeTable.getTree().scrollPathToVisible(
        		new TreePath(node.getPath()));
    }

    /**
     * The TreeTableModel for a table index is built on first use and reused afterwards.
     */
    public void selectType(int index)
    {
        typeIndex = index;
        currentType = metrics.getTableDescription(typeIndex);
        if (trees[typeIndex] == null)
        {
        	trees[typeIndex] = new TreeTableModel(metrics,elements,typeIndex);
        }
        treeTable.init(trees[typeIndex]);
        UiUtils.applyRowHeight(treeTable);
        // Column 1 is kept at most 40 pixels wide; column 0 holds the tree.
        treeTable.getColumnModel().getColumn(1).setMaxWidth(40);
        treeTable.getTree().setCellRenderer(new ElementTreeCellRenderer());

        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().addTreeSelectionListener(
            new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e)
                {
                    // Skips selection changes made by the code itself and empty selections.
                    if (updating) return;
                    com.misazo.graphs.DepthTreeNode node = (com.misazo.graphs.DepthTreeNode)treeTable.getTree().getLastSelectedPathComponent();
                    if (node == null) return;
                    selectTypeNode(node);
                }
            });
        // Opening a table always selects the element with row 0.
        selectTypeElement(0);
    }

    /**
     * Same steps as selectElement, over selectedNode and selectedIndex, refreshing refreshOwner on
     * every call.
     */
    public void selectTypeElement(int index)
    {
        updating = true;
        com.misazo.graphs.DepthTreeNode selected = elements.getNode(currentType,index);
        if (selectedNode != selected)
        {
        	selectedNode = selected;
        	treeTable.getTree().setSelectionPath(
					new TreePath(selectedNode.getPath()));
		}
		if (selectedNode.getRowIndex() >= 0)
		{
			selectedIndex = selectedNode.getRowIndex();
		}
        refreshOwner.refresh();
        updating = false;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Row nodes go through selectTypeElement; a grouping node is only selected and scrolled into
     * view, without a refresh.
     */
    private void selectTypeNode(com.misazo.graphs.DepthTreeNode node)
    {
        updating = true;
        int index = node.getRowIndex();
        if (index >= 0)
        {
            selectTypeElement(index);
        }
        else
        {
            if (selectedNode != node)
            {
                TreePath path = new TreePath(node.getPath());
                treeTable.getTree().setSelectionPath(path);
                treeTable.getTree().scrollPathToVisible(path);
                selectedNode = node;
            }
        }
        updating = false;
    }

    private void buildUI() throws Exception
    {
        // The tree table is placed in the scroll pane at the center of the panel.
        treeTable = new TreeTablePanel();

        panel.setLayout(layout);
        upButton.setToolTipText("Move up");
        upButton.setIcon(upIcon);
        nextButton.setToolTipText("Show next element");
        nextButton.setIcon(nextIcon);
        previousButton.setToolTipText("Show preceding element");
        previousButton.setIcon(previousIcon);
        upButton.setMargin(new Insets(0,0,0,0));
        upButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectParentTypeNode();
            }
        });
        nextButton.setMargin(new Insets(0,0,0,0));
        nextButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectNextTypeNode();
            }
        });
        previousButton.setMargin(new Insets(0,0,0,0));
        previousButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectPreviousTypeNode();
            }
        });
        buttonPanel.add(previousButton,null);
        buttonPanel.add(upButton,null);
        buttonPanel.add(nextButton,null);
        scrollPane.getViewport().add(treeTable, null);
        panel.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Moves to the node returned by getPreviousNode; does nothing before any selection or at the
     * first node. The parent and next variants below work the same way.
     */
    void selectPreviousTypeNode()
    {
        if (selectedNode != null)
        {
            com.misazo.graphs.DepthTreeNode prev = (com.misazo.graphs.DepthTreeNode)selectedNode.getPreviousNode();
            if (prev != null) selectTypeNode(prev);
        }
    }

    void selectParentTypeNode()
    {
        if (selectedNode != null)
        {
            com.misazo.graphs.DepthTreeNode par = (com.misazo.graphs.DepthTreeNode)selectedNode.getParent();
            if (par != null) selectTypeNode(par);
        }
    }

    void selectNextTypeNode()
    {
        if (selectedNode != null)
        {
            com.misazo.graphs.DepthTreeNode next = (com.misazo.graphs.DepthTreeNode)selectedNode.getNextNode();
            if (next != null) selectTypeNode(next);
        }
    }
}
