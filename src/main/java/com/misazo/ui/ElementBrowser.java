package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import com.misazo.graphs.DepthTreeNode;
import com.misazo.graphs.ElementTreeCache;
import com.misazo.graphs.ReportModel;

/**
 * Panel that allows browsing through the elements in an
 * element tree.
 */
class ElementBrowser {
	JScrollPane treeScroll = new JScrollPane();
	TreeTablePanel treeTable;
	JPanel panel = new JPanel();
	JPanel buttonPanel = new JPanel();
	BorderLayout layout = new BorderLayout();
	JButton previousButton = new JButton();
	JButton upButton = new JButton();
	JButton nextButton = new JButton();
	
	ElementTreeCache elementIndex;
	ReportModel dataSet;
	DepthTreeNode currentNode;
	/**
	 * The field holds the row index of the last selected node that had one.
	 * Nodes with a negative row index leave it unchanged.
	 */
	int currentRow;	// index of the most recently selected element
	String currentType;	// type name of the currently shown table
	int levelIndex;		// index of currently shown table

	/**
	 * While true, tree selection events come from this class's own setSelectionPath calls. The
	 * listener ignores them to avoid re-entering selectNode.
	 */
	boolean syncing = false;	// true when selecting a new element in the tree

	Refreshable host;
	TreeTableModel[] levelModels;
	
	public ElementBrowser(Refreshable host) {
		this.host = host;
		try {
			buildUi();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Sets the data model and clears the cached level models.
	 */
	public void setData(ElementTreeCache index, ReportModel dataset) {
		elementIndex = index;
		dataSet = dataset;
		// reset the cached level models
		levelModels = new TreeTableModel[dataset.getTableCount()];
	}
	
	public Component getPanel() {
		return panel;
	}

	public void scrollToElement(int row) {
		DepthTreeNode node = elementIndex.getNode(currentType, row);
		treeTable.getTree().scrollPathToVisible(new TreePath(node.getPath()));
	}
	
	/**
	 * Sets the element type to show, i.e the table.
	 */
	public void selectLevel(int type) {
		levelIndex = type;
		currentType = dataSet.getTableDescription(type);
		
		if(levelModels[levelIndex] == null)
			levelModels[levelIndex] = new TreeTableModel(dataSet, elementIndex, levelIndex);
		treeTable.init(levelModels[levelIndex]);
		UiUtils.applyRowHeight(treeTable);
		treeTable.getColumnModel().getColumn(1).setMaxWidth(40);
		treeTable.getTree().setCellRenderer(new ElementTreeCellRenderer());
		treeTable.getTree().setRootVisible(false);
		// A new listener is added on every selectLevel call. If treeTable.init keeps the same
		// tree, listeners pile up, and the syncing flag keeps the extra ones from running during
		// sync.
		treeTable.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				if(syncing)
					return;
				DepthTreeNode node = (DepthTreeNode) treeTable.getTree()
						.getLastSelectedPathComponent();
				if(node == null)
					return;
				selectNode(node);
			}
		});
		selectElementIndex(0);
	}

	/**
	 * Sets the currently selected element.
	 */
	public void selectElementIndex(int row) {
		syncing = true;
		DepthTreeNode node = elementIndex.getNode(currentType, row);
		// The tree selection is set only when the node changes, but host.refresh runs every time.
		if(currentNode != node) {
			currentNode = node;
			treeTable.getTree().setSelectionPath(new TreePath(node.getPath()));
		}
		if(node.getRowIndex() >= 0)
			currentRow = node.getRowIndex();
		// let the host view show the new element
		host.refresh();
		// Reset unconditionally, so a nested call from selectNode also clears syncing before
		// selectNode resets it again.
		syncing = false;
	}
	
	/**
	 * Returns the index of the most recently selected element.
	 */
	public int getCurrentRow() {
		return currentRow;
	}

	/**
	 * Brings the element associated with the tree node to view.
	 */
	private void selectNode(DepthTreeNode node) {
		syncing = true;
		int depth = node.getRowIndex();
		// Nodes with a non-negative depth are selected through selectElementIndex, using that
		// depth as the row. Other nodes are only selected and scrolled to in the tree, without
		// refreshing the host.
		if(depth >= 0) {
			selectElementIndex(depth);
		} else if(currentNode != node) {
			// node without an element: only select it in the tree
			TreePath path = new TreePath(node.getPath());
			treeTable.getTree().setSelectionPath(path);
			treeTable.getTree().scrollPathToVisible(path);
			currentNode = node;
		}
		syncing = false;
	}

	/**
	 * Builds the layout.
	 */
	private void buildUi() {

		treeTable = new TreeTablePanel();
		ImageIcon up = ImageUtil.getIcon("up.gif");
		ImageIcon previous = ImageUtil.getIcon("prev.gif");
		ImageIcon next = ImageUtil.getIcon("next.gif");
		panel.setLayout(layout);
		upButton.setToolTipText("Move up");
		upButton.setIcon(up);
		nextButton.setToolTipText("Show next element");
		nextButton.setIcon(next);
		previousButton.setToolTipText("Show preceding element");
		previousButton.setIcon(previous);
		upButton.setMargin(new Insets(0, 0, 0, 0));
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectParent();
			}
		});
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectNext();
			}
		});
		previousButton.setMargin(new Insets(0, 0, 0, 0));
		previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectPrevious();
			}
		});
		buttonPanel.add(previousButton, null);
		buttonPanel.add(upButton, null);
		buttonPanel.add(nextButton, null);
		panel.add(buttonPanel, BorderLayout.NORTH);
		treeScroll.getViewport().add(treeTable, null);
		panel.add(treeScroll, BorderLayout.CENTER);
	}

	void selectPrevious() {
		if(currentNode != null) {
			DepthTreeNode previous = (DepthTreeNode) currentNode.getPreviousNode();
			if(previous != null)
				selectNode(previous);
		}
		
	}

	void selectParent() {
		if(currentNode != null) {
			DepthTreeNode parent = (DepthTreeNode) currentNode.getParent();
			if(parent != null)
				selectNode(parent);
		}
	}

	void selectNext() {
		if(currentNode != null) {
			DepthTreeNode next = (DepthTreeNode) currentNode.getNextNode();
			if(next != null)
				selectNode(next);
		}
	}
}
