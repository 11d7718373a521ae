package com.misazo.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Table model for the single name column shown next to a metric table.
 */
class SingleColumnTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 77635625632567324L;

	//the model whose row names this model lists
	SortedTableModel source;

	//the column width to save or restore
	int savedWidth;
	//the splitter position to save or restore
	int savedDividerLocation;

	//column header value
	String columnName;

	/**
	 * Must be called before the model is queried, since every count and value is read from source.
	 */
	void bind(SortedTableModel table, String caption) {
		source = table;
		columnName = caption;
	}

	/**
	 * The name column exists only while the source table has columns, so an empty source shows no
	 * column at all.
	 */
	@Override
	public int getColumnCount() {
		//one column if source is valid
		return source.getColumnCount() > 0 ? 1 : 0;
	}

	@Override
	public int getRowCount() {
		return source.getRowCount();
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return columnName;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		//delegate to source table
		return source.getRowName(rowIndex);
	}
	
	/** Resizes the width of the only table column so its elements 
	 * are fully displayed.
	 * @param parent the parent of the target table column
	 * @return the new width, or -1 if there is no column
	 */
	public int autoFitColumn(JTable parent) {
		//if no columns
		if (getColumnCount() == 0)
			return -1;
		
		Component rend = null;
		//column to resize
		TableColumn tci = parent.getColumnModel().getColumn(0);
		
		//scan data for wide values
		for (int row = 0; row < getRowCount(); row++) {
			//render item
			rend = parent.getDefaultRenderer(getColumnClass(0)).getTableCellRendererComponent(
					parent, source.getRowName(row), false, false, row, 0);
			// The width starts from savedWidth, so the fitted column is never narrower than a
			// width saved or fitted earlier. The content gets a gutter of 5 pixels.
			savedWidth = Math.max(savedWidth, rend.getPreferredSize().width + 5);
		}
		
		//set column width
		tci.setPreferredWidth(savedWidth);
		
		return savedWidth;
	}
	
	/** Saves the column width and the splitter position.
	 * @param parent the parent of the column
	 * @param dividerLocation the splitter position
	 */
	public void saveColumnState(JTable parent, int dividerLocation) {
		//save column states
		savedWidth = parent.getColumnModel().getColumn(0).getPreferredWidth();
		savedDividerLocation = dividerLocation;
	}

	/** Restores the column width.
	 * @param parent the parent of the column
	 * @return the splitter position
	 */
	public int restoreColumnState(JTable parent) {
		//restore saved column widths
		parent.getColumnModel().getColumn(0).setPreferredWidth(savedWidth);
		// The splitter position is returned for the caller to apply; only the column width is
		// restored here.
		return savedDividerLocation;
	}
}
