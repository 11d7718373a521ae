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

import com.misazo.output.ColumnSource;
import com.misazo.output.ElementNode;
import com.misazo.output.ModelSource;

/**
 * Panel that displays model elements in a tree structure.
 */
class ElementTreePanel
{
    JScrollPane scrollPane = new JScrollPane();
    TreeTable tree;
    JPanel panel = new JPanel();
    JPanel buttonPanel = new JPanel();
    BorderLayout layout = new BorderLayout();
    JButton previousButton = new JButton();
    JButton upButton = new JButton();
    JButton nextButton = new JButton();
    ImageIcon upIcon = ImageUtil.getIcon(ImageUtil.UP_ICON);
    ImageIcon previousIcon = ImageUtil.getIcon(ImageUtil.PREV_ICON);
    ImageIcon nextIcon = ImageUtil.getIcon(ImageUtil.NEXT_ICON);

    ModelSource elements;
    ColumnSource metrics;
    ElementNode selectedNode;
    /**
     * Element index of the last selected element. It is kept when a node without an element is
     * selected.
     */
    int selectedIndex;
    String currentType;
    int typeIndex;
    // true if the tree selection is under program control, to prevent loops
    boolean updating = false;
    /** The view that re-calculates itself whenever another node is selected. */
    Refreshable owner;
    /** One tree per element type */
    TreeColumnModel[] trees;

    /**
     * If buildUI fails, the exception is only printed and the panel may be incomplete.
     */
    public ElementTreePanel(Refreshable owner)
    {
        this.owner = owner;
        try
        {
            buildUI();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setData(ModelSource elements, ColumnSource metrics)
    {
        this.elements = elements;
        this.metrics = metrics;
        // Cached tree models are discarded with every new data set and rebuilt on demand in
        // selectType.
        trees = new TreeColumnModel[metrics.getTypeCount()];
    }

    public Component getComponent()
    {
        return panel;
    }

    public void scrollToElement(int index)
    {
        // index is an element index within currentType.
        ElementNode node = elements.getNode(currentType,index);
        tree.getTree().scrollPathToVisible(
        		new TreePath(node.getPath()));
    }

    public void selectType(int index)
    {
        typeIndex = index;
        currentType = metrics.getTypeName(typeIndex);
        // Builds one tree model per type, on first use, and reuses it afterwards.
        if (trees[typeIndex] == null)
        {
        	trees[typeIndex] = new TreeColumnModel(metrics,elements,typeIndex);
        }
        tree.setTreeModel(trees[typeIndex]);
        SwingHelper.applyTableRowHeight(tree);
        tree.getColumnModel().getColumn(1).setMaxWidth(40);
        tree.getTree().setCellRenderer(new ElementCellRenderer());

        tree.getTree().setRootVisible(false);
        tree.getTree().addTreeSelectionListener(
            new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e)
                {
                    // Ignores selection events caused by this class's own setSelectionPath calls.
                    if (updating) return;
                    ElementNode node = (ElementNode)tree.getTree().getLastSelectedPathComponent();
                    if (node == null) return;
                    selectNode(node);
                }
            });
        // Selecting a type always shows its first element.
        selectElement(0);
    }

    public void selectElement(int index)
    {
        // Set before setSelectionPath so that the selection listener does not re-enter.
        updating = true;
        ElementNode selected = elements.getNode(currentType,index);
        if (selectedNode != selected)
        {
        	selectedNode = selected;
        	tree.getTree().setSelectionPath(
					new TreePath(selectedNode.getPath()));
		}
		// A node without an element (negative index) leaves selectedIndex unchanged.
		if (selectedNode.getElementIndex() >= 0)
		{
			selectedIndex = selectedNode.getElementIndex();
		}
        // The owner recalculates on every call, even when the node is unchanged.
        owner.refresh();
        updating = false;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }



    private void selectNode(ElementNode node)
    {
        updating = true;
        int index = node.getElementIndex();
        // Element nodes go through selectElement and refresh the owner. Other nodes only move the
        // tree selection.
        if (index >= 0)
        {
            selectElement(index);
        }
        else
        {
            if (selectedNode != node)
            {
                TreePath path = new TreePath(node.getPath());
                tree.getTree().setSelectionPath(path);
                tree.getTree().scrollPathToVisible(path);
                selectedNode = node;
            }
        }
        updating = false;
    }

    private void buildUI() throws Exception
    {
        tree = new TreeTable();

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
                selectParent();
            }
        });
        nextButton.setMargin(new Insets(0,0,0,0));
        nextButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectNext();
            }
        });
        previousButton.setMargin(new Insets(0,0,0,0));
        previousButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectPrevious();
            }
        });
        buttonPanel.add(previousButton,null);
        buttonPanel.add(upButton,null);
        buttonPanel.add(nextButton,null);
        scrollPane.getViewport().add(tree, null);
        panel.add(scrollPane, BorderLayout.CENTER);
    }



    void selectPrevious()
    {
        if (selectedNode != null)
        {
            ElementNode prev = (ElementNode)selectedNode.getPreviousNode();
            if (prev != null) selectNode(prev);
        }
    }

    void selectParent()
    {
        if (selectedNode != null)
        {
            ElementNode par = (ElementNode)selectedNode.getParent();
            if (par != null) selectNode(par);
        }
    }

    void selectNext()
    {
        if (selectedNode != null)
        {
            ElementNode next = (ElementNode)selectedNode.getNextNode();
            if (next != null) selectNode(next);
        }
    }
}
