/*
 * Shows a tree inside a table: an InnerTree is the renderer for ValueType columns and paints the
 * whole tree, shifted so each cell shows one row. init must be called before use; it builds the
 * tree, wraps the tree model as the table model and shares one selection model between tree and
 * table. Row heights are mirrored in both directions. Mouse events in the tree column go to the
 * tree through an editor that never starts editing.
 */
package com.misazo.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class TreeTablePanel extends JTable
{
	private static final long serialVersionUID = 1L;

	protected InnerTree tree;


	public void init (TreeTableModel treeTableMdl)
	{
		// The tree must exist before the adapter is built and before any setRowHeight call, which
		// mirrors the height into it.
		tree = new InnerTree (treeTableMdl);
		setRowSelectionAllowed (false);
		TreeTableModelAdapter tableMdl =
			new TreeTableModelAdapter (treeTableMdl, tree);
		super.setModel (tableMdl);		
		SyncSelectionModel selectionMdl = new SyncSelectionModel ();
		tree.setSelectionModel (selectionMdl);
		// The table reuses the tree selection model's internal list model, so both views read and
		// write one selection.
		this.setSelectionModel (selectionMdl.getListSelectionModel ());
		setDefaultRenderer (ValueType.class, tree);
		setDefaultEditor (ValueType.class, new TreeCellEditor ());
		setShowGrid (false);
		setIntercellSpacing (new Dimension (0, 0));
		// A tree row height below 1 means variable heights; the table then uses 18, which the
		// setRowHeight override also gives to the tree.
		if (tree.getRowHeight () < 1)
			setRowHeight (18);
	}

	public void updateUI ()
	{
		super.updateUI ();
		// tree is null when updateUI runs before init; the table then takes the tree's colors and
		// font.
		if (tree != null)
			tree.updateUI ();
		LookAndFeel.installColorsAndFont (this, "Tree.background",
			"Tree.foreground", "Tree.font");
	}
	
	public int getEditingRow()
	{
		// Reports no editing row while the editing column holds ValueType, because the tree there
		// renders the cell itself.
		return getColumnClass(editingColumn) == ValueType.class? -1 : editingRow;
	  }
	
	public void setRowHeight (int rowHeight)
    {
		super.setRowHeight (rowHeight);
		// Mirrors the height into the tree only when it differs, so the tree's matching override
		// stops after one round trip.
		if (tree != null && tree.getRowHeight() != rowHeight)
		{
			tree.setRowHeight (getRowHeight ());
		}
	}

	
	/** Get the tree of the TreeTable. */
	public JTree getTree()
	{
		return tree;
	}

	
	class SyncSelectionModel extends DefaultTreeSelectionModel
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Guards against re-entry: resetRowSelection updates the list model, which fires the
		 * listener that calls syncSelection.
		 */
		protected boolean updating;

		public SyncSelectionModel()
		{
			setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
			getListSelectionModel().setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
			getListSelectionModel().addListSelectionListener (createSelectionListener ());
		}

		ListSelectionModel getListSelectionModel()
		{
			return this.listSelectionModel;
		}

		public void resetRowSelection()
		{
			if (!updating)
			{
				updating = true;
				try
				{
					super.resetRowSelection();
				} 
		   		finally
				{
					updating = false;
				}
			}
		}

		/** Creates a listener that keeps in sync the selection of tree and table. */
		protected ListSelectionListener createSelectionListener()
		{
			return new SelectionSyncListener();
		}
	
		/**
		 * Maps the selection changes from the list back to the tree to keep it in sync.
		 */
		protected void syncSelection ()
		{
			if (!updating)
			{
				updating = true;
				try
				{
					ListSelectionModel listSelectModel = getListSelectionModel ();
					int start = listSelectModel.getMinSelectionIndex ();
					int end = listSelectModel.getMaxSelectionIndex ();
					// Rebuilds the tree selection from the selected list rows; a row with no tree
					// path is skipped.
					clearSelection();
					if (start != -1 && end != -1)
					{
						for (int i = start; i <= end; i++)
						{
							if (listSelectModel.isSelectedIndex (i))
							{
								TreePath p = tree.getPathForRow (i);
								if (p != null)
									addSelectionPath (p);
							}
						}
					}
				} 
		   		finally
				{
					updating = false;
				}
			}
		}

		class SelectionSyncListener implements ListSelectionListener
		{
			public void valueChanged (ListSelectionEvent event)
			{
				syncSelection();
			}
		}
	}

	/**
	 * An editor which actually just forwards the mouse event to the tree that renders
	 * the corresponding cell.
	 */
	public class TreeCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = 1L;
		
		public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column)
		{
			return tree;
		}

		public Object getCellEditorValue()
		{
			return null;
		}

		public boolean isCellEditable (EventObject eventObject)
		{
			if (eventObject instanceof MouseEvent)
			{
				// Scans from the last column down and uses the first ValueType column found; x is
				// shifted by that column's left edge, and y is kept because the tree spans the
				// full table height.
				for (int i = getColumnCount () - 1; i >= 0; i--)
				{
					if (getColumnClass (i) == ValueType.class)
					{
						MouseEvent me = (MouseEvent) eventObject;
						// Get a MouseEvent with adapted coords on the tree (the event of the table
						// has coords only in the table).
						MouseEvent newME = new MouseEvent (tree, me.getID (),
							me.getWhen (), me.getModifiersEx (), me.getX()-getCellRect (0,
								i, true).x, me.getY(), me.getClickCount (), me.isPopupTrigger ());
						tree.dispatchEvent (newME);
						// Returns false after forwarding so the table never starts an edit; the
						// tree alone handles the click.
						return false;
					}
				}
				return false;
			}
			return false;
		}
	}

	
	/**
	 * A component that displays a JTree and a Table Cell Renderer that uses the tree
	 * to draw the cell text.
	 */
	public class InnerTree extends JTree implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;
		
		/** The table row currently being rendered. */
		protected int row;
		
		/** Constructor. */
		public InnerTree (TreeModel treeModel)
		{
			super (treeModel);
		}

		public void updateUI()
		{
			super.updateUI();
			TreeCellRenderer tcr = getCellRenderer();
			if (tcr instanceof DefaultTreeCellRenderer)
			{
				DefaultTreeCellRenderer dtcr = ((DefaultTreeCellRenderer) tcr);
				// Uses the table's selection colors so selected tree rows match the other table
				// cells.
				dtcr.setTextSelectionColor (UIManager.getColor ("Table.selectionForeground"));
				dtcr.setBackgroundSelectionColor (UIManager.getColor ("Table.selectionBackground"));
			}
		}

		public void setRowHeight(int rowHeight)
		{
			// Zero or negative heights are ignored, so the tree keeps a fixed row height matching
			// the table's.
			if (rowHeight > 0 )
			{
				super.setRowHeight (rowHeight);
				if (TreeTablePanel.this.getRowHeight() != rowHeight)
					TreeTablePanel.this.setRowHeight (getRowHeight ());
			}
		}

		public void setBounds (int x, int y, int w, int h)
		{
			// Pins the tree at y 0 with the table's full height, so every row is laid out and
			// paint only needs to shift.
			super.setBounds (x, 0, w, TreeTablePanel.this.getHeight ());
		}

		public void paint (Graphics g)
		{
			// Shifts by the rendered row, so row 3 at height 18 moves the tree up 54 pixels and
			// row 3 lands in the cell.
			g.translate (0, -row*getRowHeight());
			super.paint (g);
		}

		public Component getTableCellRendererComponent (JTable table,
			Object value, boolean isSelected, boolean hasFocus, int r, int column)
		{
			if (isSelected)
				setBackground(table.getSelectionBackground());
			else
				setBackground(table.getBackground());
			// Remembers the row for the next paint call, which uses it to choose the offset.
			row = r;
			return this;
		}
	}
}
