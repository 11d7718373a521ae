package com.misazo.ui;

/** 
 * A tree table model that wraps a {@link com.misazo.graphs.ReportModel}. 
 * The root tree node is taken from the element trees for the displayed table.
 */
class TreeTableModel extends ColumnModelBase {

	/** The report data */
	com.misazo.graphs.ReportModel data;
	
	/** The index of the table to display */
	int index;

	TreeTableModel(com.misazo.graphs.ReportModel data, com.misazo.graphs.ElementTreeCache elementTrees,
			int tableIndex) {
		// The root comes from the element tree of the table's description, so the tree shape is
		// fixed when the model is built.
		super(elementTrees.getRoot(data.getTableDescription(tableIndex)));
		this.data=data;
		index=tableIndex;
	}

	@Override
	public int getChildCount(Object node) {
		return ((com.misazo.graphs.DepthTreeNode)node).getChildCount();
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((com.misazo.graphs.DepthTreeNode)parent).getChildAt(index);
	}

	@Override
	public int getColumnCount() {
		// Column 0 holds the tree node itself; report columns follow, shifted by one.
		return 1+data.getColumnCount(index);
	}

	@Override
	public String getColumnName(int column) {
		if(column==0)
			return "Name";
		else
			return data.getColumnName(index,column-1);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// ValueType in column 0 marks where the tree renderer goes.
		if(column==0)
			return ValueType.class;
		else
			return Object.class;
	}

	@Override
	public Object getValueAt(Object node, int column) {
		if(column==0)
			return node;
		// Owner nodes (such as the packages above the elements) have no row: their cells are empty.
		else if(((com.misazo.graphs.DepthTreeNode)node).getRowIndex()<0)
			return "";
		else
			return data.getValue(index,((com.misazo.graphs.DepthTreeNode)node).getRowIndex(),
					column-1);
	}
}
