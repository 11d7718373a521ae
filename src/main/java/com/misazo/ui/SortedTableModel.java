package com.misazo.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.misazo.graphs.ReportModel;

/**
 * A SortedTableModel creates a virtual table with rows sorted
 * by the content of one or two columns. Values are accessed
 * from a single table of a ReportModel.
 */
class SortedTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 4717954363568247889L;

	/** index of data table to display */
	private int tableIndex;
	/** saved column widths */
	private int[] savedWidths;
	/** array with virtual table rows determining actual (sorted) data table row to show */
	private int[] sortedRows;
	/** temporary row index array used by merge sort */
	private int[] tmpRows;
	/** report data */
	ReportModel data;
	/** primary sort column or -2 if unsorted (-1 for sorting by row name) */
	private int primarySort = UNSORTED;
	/** secondary sort column or -2 if unsorted */
	private int secondarySort = UNSORTED;
	/** descending sort order */
	private boolean descending = false;
	/** notified object for changes */
	SingleColumnTableModel listener;

	/**
	 * Create a sorted table model based on a ReportModel.
	 * @param tableIndex index of table to be sorted, 0...n.
	 * @param dataModel complete report data
	 * @param listener receives notification of table data changes
	 */
	public SortedTableModel(int tableIndex, ReportModel dataModel, SingleColumnTableModel listener)
	{
		this.tableIndex = tableIndex;
		this.data = dataModel;
		this.listener = listener;
		// Both arrays are sized from the row count at construction. tmpRows is the merge sort work
		// space and must match sortedRows in length.
		sortedRows = new int[dataModel.getRowCount(tableIndex)];
		tmpRows = new int[dataModel.getRowCount(tableIndex)];
		initRows();
	}

	/**
	 * Get current sorting column, {@code -2} if unsorted, {@code -1} for sort by row names.
	 * @param level 0 for primary, 1 for secondary column
	 * @return current sorting column
	 */
	public int getSortColumn(int level)
	{
		return level == 0 ? primarySort : secondarySort;
	}
	
    /**
     * Set the primary or secondary sorting column.
     * @param level 0 for primary, 1 for secondary column
     * @param column column or {@code -2} (unsorted) or {@code -1} (sort on row names)
     */
    public void setSortColumn(int level, int column)
    {
        if (level == 0)
        {
            if (primarySort != column)
            {
                primarySort = column;
                // Setting -2 restores the original row order. Any other value re-sorts.
                if (primarySort != UNSORTED)
                    sortRows();
                else
                {
                    initRows();
                    fireChanged();
                }
            }
        } else if (secondarySort != column)
        {
            secondarySort = column;
            // A new secondary column takes effect right away only if a primary sort is active.
            // Otherwise it is applied with the next primary sort.
            if (primarySort != UNSORTED)
                sortRows();
        }
    }

    /**
     * Fill sorted row array with initial (unsorted) row indices.
     */
    private void initRows()
    {
    	for (int idx = data.getRowCount(tableIndex)-1; idx >= 0; idx--)
			sortedRows[idx] = idx;
	}

	/**
     * Notify data change listeners of change in table data.
     */
    private void fireChanged()
    {
    	fireTableDataChanged();
	    listener.fireTableDataChanged();
	}

	public boolean isDescending() 
    {
        return descending;
    }

    public void setDescending(boolean d) 
    {
        descending = d;
        // The rows are not re-sorted here. toOriginalRow reads sortedRows backwards instead.
        if (primarySort != UNSORTED)
            fireChanged();
    }    

    /**
     * Get row name from sorted ReportModel table.
     * @param row row index
     * @return row name
     */
    public String getRowName(int row)
    {
        return data.getRowName(tableIndex, toOriginalRow(row));
    }

    /**
     * Adjust new JTable column widths to old values.
     * @param table
     */
    public void restoreColumnWidths(JTable table)
    {
        TableColumnModel colModel = table.getColumnModel();
        // savedWidths is sized by the first save. The table must not have more columns now than it
        // had then.
        if (colModel == null || savedWidths == null)
            return;
        int i = colModel.getColumnCount();
        for (int j = 0; j < i; j++) 
            colModel.getColumn(j).setPreferredWidth(savedWidths[j]);            
    }

    /**
	 * Adjust all JTable column's  widths to hold their content.
	 * @param table table whose content and columns are used to compute the widths
	 */
    public void fitColumnsToContent(JTable table)
    {
        Component comp = null;
        Font font = table.getFont();
        int cellSpace = 2;
        // Columns are capped at 13 times the font size, for example 156 pixels at size 12. The
        // last column is exempt from the cap.
        int maxw = font.getSize() * 13;
        TableColumnModel colModel = table.getColumnModel();
        if (colModel == null)
            return;
        int ncols = colModel.getColumnCount();
        if (ncols <= 0)
            return;
        for (int i = 0; i < ncols; i++)
        {
            TableColumn col = colModel.getColumn(i);
            // compute preferred column width by header label size
            comp = table.getTableHeader().getDefaultRenderer()
                    .getTableCellRendererComponent(table, 
                    		getColumnName(i), false, false, -1, i);
            // A header gets 8 pixels of padding (2 × 2 + 4). A cell gets 2.
            int w = comp.getPreferredSize().width + cellSpace * 2 + 4;
            // compute preferred column width by content size
            for (int row = 0; row < getRowCount(); row++)
            {
                comp = table.getDefaultRenderer(getColumnClass(i))
                		.getTableCellRendererComponent(table, getValueAt(row, i), 
                            false, false, row, i);
                int w2 = comp.getPreferredSize().width + cellSpace;
                w = Math.max(w, w2);
            }
            // only let under-sized last column be expanded to full table width
            if (i < ncols - 1 && w > maxw)
                w = maxw;
            col.setPreferredWidth(w);
        }
    }

    /**
     * Remember current widths of JTable columns.
     * @param table
     */
    public void saveColumnWidths(JTable table)
    {
        TableColumnModel colModel = table.getColumnModel();
        if (colModel == null)
            return;
        int i = colModel.getColumnCount();
        if (i <= 0)
            return;
        // The array is allocated only on the first save and reused after that.
        if (savedWidths == null)
            savedWidths = new int[i];
        for (int j = 0; j < i; j++)
            savedWidths[j] = colModel.getColumn(j).getPreferredWidth();
    }

	@Override
	public int getColumnCount()
	{
		return data.getColumnCount(tableIndex);
	}

	@Override
	public int getRowCount()
	{
		return data.getRowCount(tableIndex);
	}
	
	@Override
	public String getColumnName(int i)
	{
		return data.getColumnName(tableIndex, i);
	}
	
	@Override
	public Object getValueAt(int row, int column)
	{
		return data.getValue(tableIndex, toOriginalRow(row), column);
	}

	/**
     * Translate an index in this virtual table to an index in the unsorted
     * original table.
     * @param row index in virtual table
     * @return index in original table
     */
    int toOriginalRow(int row)
    {
    	// Descending order applies only while sorted; the unsorted order is never reversed. With 5
    	// rows, row 0 maps to sortedRows[4].
    	if (primarySort == UNSORTED || !descending)
    		return sortedRows[row];
        return sortedRows[sortedRows.length - 1 - row];
    }

    /**
     * Compare two values in original data table on one column.
     * @param row1
     * @param row2
     * @param column column index or -1 for row names comparison
     * @return 1 if row1 cell's value is smaller than row2 cell, -1 if larger, 0 if equal
     */
    private int compareCells(int row1, int row2, int column)
    {
        Object value1 = null;
        Object value2 = null;
        if (column == -1)
        {
            value1 = data.getRowName(tableIndex, row1);
            value2 = data.getRowName(tableIndex, row2);
        }
        else {
            value1 = data.getValue(tableIndex, row1, column);
            value2 = data.getValue(tableIndex, row2, column);
        }
        // A null counts as the smallest value. Because the sign is inverted and mergeSort takes
        // from the second half on a positive result, sortedRows runs from largest to smallest,
        // with nulls at the end.
        if (value1 == null)
            return value2 == null ? 0 : 1;
        if (value2 == null)
            return -1;
        if (value1 instanceof Number && value2 instanceof Number)
        {
            // Values are compared as float. Large longs can become equal, for example 16777217 and
            // 16777216.
            float f1 = ((Number) value1).floatValue();
            float f2 = ((Number) value2).floatValue();
            if (f1 < f2)
                return 1;
            if (f1 == f2)
                return 0;
            else
                return -1;
        }
        // A mix of numbers and text is compared as strings, so "10" sorts relative to "9" by
        // characters, not by value.
        int comp = value1.toString().compareTo(value2.toString());
        if (comp == 0)
            return 0;
        else if (comp < 0)
            return 1;
        else
            return -1;
    }

    /**
     * Compare two rows (sorted by primary sorting criterion).
     * If primary sort is equal, consider secondary sorting criterion, if defined.
     * @param row1 index in original table
     * @param row2 index in original table
     * @return 1 if row1 cell is smaller than row2 cell, -1 if larger, 0 if equal
     */
    private int compareRows(int row1, int row2)
    {
        int result = compareCells(row1, row2, primarySort);
        // A secondary column of -1 means row names; -2 means none.
        if (result == 0 && secondarySort >= -1)
            result = compareCells(row1, row2, secondarySort);
        return result;
    }
    
    /**
     * Sort the rows using the merge sort algorithm (stable).
     */
    private void sortRows()
    {
		// Both arrays must start with the same order, because mergeSort swaps their roles at each
		// level. Ties keep the previous order.
		for (int i = sortedRows.length - 1; i >= 0; i--)
			tmpRows[i] = sortedRows[i];
    	mergeSort(tmpRows, sortedRows, 0, sortedRows.length);
    	fireTableDataChanged();
   	    listener.fireTableDataChanged();
    }
    
    /**
     * Recursive merge sort algorithm (stable).
     * @param source index field being sorted
     * @param destination index field holding the result
     * @param low start index (inclusive)
     * @param high end index (exclusive)
     */
    private void mergeSort(int[] source, int[] destination, int low, int high)
    {
        // Ranges with fewer than two elements are already sorted.
        int size = high - low;
        if (size < 2)
            return;

        // Sort both halves into the source array, using the destination
        // array as work space.
        int mid = (low + high) >>> 1;
        // The roles are swapped, so each half ends up sorted in source, ready to be merged into
        // destination.
        mergeSort(destination, source, low, mid);
        mergeSort(destination, source, mid, high);

        int destLow = low;
        int destHigh = high;
        int destMid = mid;
        int sourceLow = destLow; // read position in the source array 1st half
        int sourceHigh = destMid; // read position in the source array 2nd half

        // If both halves are already in order, copy them unchanged.
        if (size >= 4 && compareRows(source[destMid - 1], source[destMid]) <= 0)
        {
            for (int i = destLow; i < destHigh; i++)
                destination[i] = source[i];
        } else
        {
            // Merge the two halves; when one half runs out of elements,
            // the rest is taken from the other half.
            for (int i = destLow; i < destHigh; i++)
            {
            	// On a tie, the element comes from the first half, which keeps the sort stable.
            	if (sourceHigh < destHigh && (sourceLow >= destMid
            			|| compareRows(source[sourceLow], source[sourceHigh]) > 0))
                    destination[i] = source[sourceHigh++];
                else
                    destination[i] = source[sourceLow++];
            }
        }
    }

	// sort column codes for the unsorted state and the row label column
	private static final int UNSORTED = -2;
	/**
	 * ROW_LABELS is a column code that sorts by row label. Any code >= ROW_LABELS is an active
	 * sort column.
	 */
	private static final int ROW_LABELS = -1;
	
	private int metricIndex;

	private int[] rowOrder;
	private int[] sortBuffer;
	private int sortColumn = UNSORTED;
	private int secondarySortColumn = UNSORTED;

	public int getSortKey(int sortKey) {
		if (sortKey == 0) {
			return sortColumn;
		} else {
			return secondarySortColumn;
		}
	}
	
	/**
	 * Set sorting columns.
	 * 
	 * @param sortKey 0 for primary column, any other number for 
	 * 		secondary sort column 
	 */
	public void setSortColumns(int sortKey, int columnIndex) {
		if (sortKey == 0) {
			if (sortColumn != columnIndex) {
				sortColumn = columnIndex;
				// Switching the primary column to UNSORTED restores data order and notifies
				// listeners.
				if (sortColumn != UNSORTED) {
					sortRows();
				} else {
					initRowOrder();
					fireChanged();
				}
			}
		} else {
			if (secondarySortColumn != columnIndex) {
				secondarySortColumn = columnIndex;
				// A secondary column change re-sorts only while a primary column is active.
				if (sortColumn != UNSORTED) {
					sortRows();
				}
			}
		} 
	}
	
	/**
	 * Initialize rows to not-sorted state.
	 */
	private void initRowOrder() {
		int i = data.getRowCount(metricIndex);
		while (i > 0) {
			i--;
			rowOrder[i] = i;
		}
	}

	/**
	 * Return marker text for row. 
	 */
	public String getRowLabel(int row) {
		return data.getRowName(metricIndex, toDataRow(row));
	}

    // internal methods
    
    /**
     * Convert row index in the table to row index in the data.
     */
    int toDataRow(int i) {
    	// rowOrder holds larger numbers and later strings first. With "descending" set, it is read
    	// from the end, which also reverses the order of ties.
    	if ((sortColumn != UNSORTED) && descending) {
    		return rowOrder[rowOrder.length - 1 - i];
    	} else {
    		return rowOrder[i];
    	}
    }
}
