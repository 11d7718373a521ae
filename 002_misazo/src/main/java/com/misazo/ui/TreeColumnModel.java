package com.misazo.ui;

import com.misazo.graphs.DepthTreeNode;
import com.misazo.graphs.ElementTreeCache;
import com.misazo.graphs.ReportModel;

class TreeColumnModel extends ColumnModelBase {
	
	/** Column source. */
	ReportModel source;
	/** Category index. */
	int column;
	
	/**
	 * Key is category name, columns are element name followed by column headers.
	 */
	TreeColumnModel(ReportModel source, ElementTreeCache data, int category) {
		// The tree root is the model root for this category's key, so rows are that category's
		// element nodes.
		super(data.getRoot(source.getTableDescription(category)));
		this.source = source;
		this.column = category;
	}
	
	@Override
	public int getChildCount(Object parent) {
		return ((DepthTreeNode)parent).getChildCount();
	}
	
	@Override
	public Object getChild(Object parent, int childIndex) {
		return ((DepthTreeNode)parent).getChildAt(childIndex);
	}
	

	@Override
	public int getColumnCount() {
		// Column 0 is the element name itself; the rest map one-to-one onto the source's columns
		// for this category.
		return 1 + source.getColumnCount(column);
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnIndex == 0? "Name": source.getColumnName(column, columnIndex - 1);
	}
	
	@Override
	public Class getColumnClass(int columnIndex) {
		return columnIndex == 0? ValueType.class: Object.class;
	}

	@Override
	public Object getValueAt(Object row, int columnIndex) {
		if (columnIndex == 0) {
			return row;
		} else {
			// Data columns are shifted by one, so table column 3 reads source column 2 of the
			// row's element index.
			return source.getValue(column, 
					((DepthTreeNode)row).getRowIndex(), 
					columnIndex - 1);			
		}
	}

}
