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
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.misazo.graphs.DepthTreeNode;
import com.misazo.graphs.ElementTreeCache;
import com.misazo.graphs.ReportModel;

/**
 * Navigation tree panel with navigation buttons.
 * This tree view has the following responsibilities:
 * <ul>
 * <li>Display the element tree of the current category</li>
 * <li>Hook up navigation buttons to tree</li>
 * <li>Provide selection callback for the tree</li>
 * </ul>
 * 
 *
 */
class TreeNavigator {
	// scroller around tree component
	JScrollPane scrollPane = new JScrollPane();
	JTree tree;
	// main panel, contains navigation buttons and scrollable tree panel
	JPanel mainPanel = new JPanel();
	JPanel navPanel = new JPanel();
	BorderLayout layout = new BorderLayout();
	JButton prevButton = new JButton();
	JButton upButton = new JButton();
	JButton nextButton = new JButton();
	// navigation icons
	ImageIcon upIcon = ImageUtil.getIcon(ImageUtil.UP_ICON);
	ImageIcon prevIcon = ImageUtil.getIcon(ImageUtil.PREV_ICON);
	ImageIcon nextIcon = ImageUtil.getIcon(ImageUtil.NEXT_ICON);
	
	// data
	ElementTreeCache treeCache;
	/** UI model for result data. */
	ReportModel model;
	
	DepthTreeNode currentNode;
	int currentIndex;
	String currentKey;
	// lock flag and parent component
	boolean updating = false;
	Refreshable owner;
	// models per category
	HashMap<String, DefaultTreeModel> modelCache = new HashMap<String, DefaultTreeModel>();

	
	/**
	 * Create new empty navigator.
	 * @param owner	parent view
	 */
	public TreeNavigator(Refreshable owner) {
		this.owner = owner;
		try {
			buildUi();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Set new results.
	 */
	public void setData(ElementTreeCache treeCache, ReportModel model) {
		this.treeCache = treeCache;
		this.model = model;
		// clear cached models
		this.modelCache.clear();
	}
	
	public Component getComponent() {
		return mainPanel;
	}
	
	/**
	 * Scroll the tree node of the specified element to visible.
	 * @param index	index of the element within the current category
	 */
	public void scrollToNode(int index) {
		// Resolves the node within the currently displayed category, so setCategory must have run
		// first.
		DepthTreeNode node = this.treeCache.getNode(this.currentKey, index);
		tree.scrollPathToVisible(new TreePath(node.getPath()));
	}
	
	/**
	 * Set the current category, use the results specified by the category
	 * index.
	 * @param category		index identifying which results to display
	 */
	public void setCategory(int category) {
		currentKey = model.getTableDescription(category);
		// Tree models are built once per category key and reused until setData clears the cache.
		if (modelCache.get(currentKey) == null) {
			modelCache.put(currentKey, 
					new DefaultTreeModel(
							treeCache.getRoot(currentKey)));
		}
		// display model
		tree.setModel(modelCache.get(currentKey));
		// reset index
		selectIndex(0);
	}

	/**
	 * Tell the navigator to select the specified navigation tree node.
	 * @param index 	numeric index of the element within the current category.
	 */
	public void selectIndex(int index) {
		// Set so the tree's selection listener ignores the programmatic setSelectionPath below.
		updating = true;
		// for efficiency reasons, store the current tree node
		DepthTreeNode node = treeCache.getNode(currentKey, index);
		// Skips rebuilding the path and reselecting when the node is already current.
		if (currentNode != node) {
			this.currentNode = node;
			TreePath p = new TreePath(node.getPath());
			// synchronize selection
			tree.setSelectionPath(p);
		}
		// Nodes without an element keep the previous index, so getCurrentIndex still names a real
		// element.
		if (node.getRowIndex() >= 0) {
			this.currentIndex = node.getRowIndex();
		}
		// The owner is notified on every call, even if the node did not change.
		owner.refresh();
		// Clears the flag also set by selectNode, so after nesting it is false once both return.
		updating = false;
	}
	
	/**
	 * Returns current element index.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Select a tree node.
	 * @param node	a tree node with or without associated element index
	 */
	private void selectNode(DepthTreeNode node) {
        updating = true;
        // Element nodes go through selectIndex so the index and owner update; grouping nodes only
        // move the tree selection.
        int nodeIndex = node.getRowIndex(); 
        if (nodeIndex >= 0) {
            // select element
            selectIndex(nodeIndex);
        } else {
            // node does not represent an element, only select it in the tree
            if (currentNode != node) {
                TreePath p = new TreePath(node.getPath());
                tree.setSelectionPath(p);
                // scroll tree to make node visible
                this.tree.scrollPathToVisible(p);
                this.currentNode = node;
            }
        }
        updating = false;
	}
	
	/**
	 * Initialize UI.
	 * @throws Exception
	 */
	private void buildUi() throws Exception{
		// A placeholder root keeps the tree valid until setCategory installs a real model; the
		// hidden root leaves it empty.
		tree = new JTree(new DepthTreeNode());
		tree.setCellRenderer(new ElementTreeCellRenderer());
		// activate tooltips for tree
		// activate tooltips for tree
		ToolTipManager.sharedInstance().registerComponent(tree);
		// register tree selection listener
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// Ignores selection events caused by the navigator itself, avoiding recursion into
				// selectNode.
				if (updating) return;
				DepthTreeNode node = (DepthTreeNode)tree.getLastSelectedPathComponent();
				if (node == null) return;
				selectNode(node);
			}
		});
		mainPanel.setLayout(layout);
		// apply tooltips to buttons by default
        this.upButton.setToolTipText("Move up");
        this.upButton.setIcon(upIcon);
        this.nextButton.setToolTipText("Show next element");
        this.nextButton.setIcon(nextIcon);
        this.prevButton.setToolTipText("Show preceding element");
        this.prevButton.setIcon(prevIcon);
        // adjust button margins
        upButton.setMargin(new Insets(0,0,0,0));
        upButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectParent();
            }
        });
        nextButton.setMargin(new Insets(0,0,0,0));
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectNext();
            }
        });
        prevButton.setMargin(new Insets(0,0,0,0));
        prevButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectPrevious();
            }
        });
        // place buttons on first line panel
        navPanel.add(prevButton, null);
        navPanel.add(upButton, null);
        navPanel.add(nextButton, null);
        // place tree in scroll pane
        scrollPane.getViewport().add(tree, null);
        // place components on main panel
        mainPanel.add(navPanel, BorderLayout.NORTH);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
	}
	
    /**
     * Handler for action to navigate to the previous tree node.
     */
    void selectPrevious() {
        if (this.currentNode != null) {
            // Depth-first predecessor in the tree; nothing happens at the first node.
            DepthTreeNode newNode = (DepthTreeNode)currentNode.getPreviousNode(); 
            if (newNode != null) {
                selectNode(newNode);
            }
            
        }
    }
    
    /**
     * Handler for action to navigate to parent entry.
     */
    void selectParent() {
        if (this.currentNode != null) {
            // At the root the parent is null and the button does nothing.
            DepthTreeNode newNode = (DepthTreeNode)currentNode.getParent(); 
            if (newNode != null) {
                selectNode(newNode);
            }
        }
    }
    
    /**
     * Handler for action to navigate to the next tree node.
     */
    void selectNext() {
        if (this.currentNode != null) {
            DepthTreeNode newNode = (DepthTreeNode)currentNode.getNextNode(); 
            if (newNode != null) {
                selectNode(newNode);
            }
        }
    }

}
