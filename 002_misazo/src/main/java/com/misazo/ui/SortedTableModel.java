package com.misazo.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.misazo.output.ColumnSource;

/**
 * Sorting table model for one table of a column source. Displays the
 * rows of the data in a permuted order. Considers one secondary sort
 * column for rows with identical values in the first column.
 *  
 * Sort algorithm: merge sort.
 */
class SortedTableModel extends AbstractTableModel {
	
	// sort column codes for the unsorted state and the row label column
	private static final int UNSORTED = -2;
	/**
	 * ROW_LABELS is a column code that sorts by row label. Any code >= ROW_LABELS is an active
	 * sort column.
	 */
	private static final int ROW_LABELS = -1;
	
	private int metricIndex;
	private int[] savedWidths;
	private int[] rowOrder;
	private int[] sortBuffer;
	private int sortColumn = UNSORTED;
	private int secondarySortColumn = UNSORTED;
	private boolean descending = false;
	ColumnSource data;
	TableUpdateListener listener;
	
	public SortedTableModel(int index, ColumnSource source, TableUpdateListener l) {
		this.metricIndex = index;
		this.data = source;
		this.listener = l;
		// Both arrays are sized once, so the source's row count for this index must not change.
		rowOrder = new int[source.getRowCount(metricIndex)];
		sortBuffer = new int[source.getRowCount(metricIndex)];
		initRowOrder();
	}
	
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
	 * Notify TableModelListeners about changes in row order.
	 */
	private void fireChanged() {
		fireTableDataChanged();
		listener.fireTableDataChanged();
	}
	
	/**
	 * Get sort order.
	 */
	public boolean isDescending() {
		return descending;
	}
	
	/**
	 * Set new sort order.
	 */
	public void setDescending(boolean order) {
		descending = order;
		
		// for unsorted tables, nothing changes, so don't update
		if (sortColumn != UNSORTED) {
			fireChanged();
		}
	}
	
	/**
	 * Return marker text for row. 
	 */
	public String getRowLabel(int row) {
		return data.getRowLabel(metricIndex, toDataRow(row));
	}
	
	public void fitColumnsToContent(JTable table) {
		TableCellRenderer renderer = null;
		// The width cap is 13 times the font size, e.g. 156 pixels for a 12-point font. Header
		// text gets 8 pixels of padding, cells get 2.
		int maxWidth = table.getFont().getSize() * 13;
		int width;
		
		TableColumnModel cm = table.getColumnModel();
		if (cm != null) {
		    int n = cm.getColumnCount();
		    if (n > 0) {
			    for (int col = 0; col < n; col++) {
			    	TableColumn tc = cm.getColumn(col);

					// start with width of column header text
			        renderer = table.getTableHeader().getDefaultRenderer();
			        Component comp = renderer.getTableCellRendererComponent(
			        		table, getColumnName(col), false, false, -1, col);
			        width = comp.getPreferredSize().width + 8;
					
				    // find the maximum width needed to fit the values in the column
			        for (int row = 0; row < getRowCount(); row++) {
			    		renderer = table.getDefaultRenderer(getColumnClass(col));
	                 	comp = renderer.getTableCellRendererComponent(
	                    		table, getValueAt(row, col), false, false, row, col);
			    		width = Math.max(width, comp.getPreferredSize().width + 2);
					}
					
			        // limit all but the last column to 13 characters width
			        if ((col < (n - 1)) && (width > maxWidth)) {
			    		width = maxWidth;
			    	}
					tc.setPreferredWidth(width);
				}
			}
		}
	}
	
	/**
	 * Save preferred column widths from UI table.
	 */
	public void saveColumnWidths(JTable table) {
		int i, n;
		
		TableColumnModel cm = table.getColumnModel();
		if (cm != null) {
		    n = cm.getColumnCount();
		    if (n > 0) {
	    		// The array is sized at the first save. Restoring expects the table to have no
	    		// more columns than it had then.
	    		if (savedWidths == null) {
		    		savedWidths = new int[n];
		    	}
		    	for (i = 0; i < n; i++) {
					savedWidths[i] = cm.getColumn(i).getPreferredWidth();
		    	}
			}
		}
	}
	
	/**
	 * Restore column widths from saved state.
	 */
	public void restoreColumnWidths(JTable table) {
		int i, n;
		
		TableColumnModel cm = table.getColumnModel();
		if ((cm != null) && (savedWidths != null)) {
		    n = cm.getColumnCount();
			for (i = 0; i < n; i++) {
				TableColumn tc = cm.getColumn(i);
				tc.setPreferredWidth(savedWidths[i]);
			}
		}
	}
	
	// TableModel implementation methods
	
    public int getColumnCount() {
		return data.getColumnCount(metricIndex);
    }
    
    public int getRowCount() {
        return data.getRowCount(metricIndex);
    }
    
    public String getColumnName(int columnIndex) {
		return data.getColumnName(metricIndex, columnIndex);
    }
    
    public Object getValueAt(int row, int column) {
		return data.getValue(metricIndex, toDataRow(row), column);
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
	
	private int compareCells(int row0, int row1, int column) {
		Object o0 = null;
		Object o1 = null;
		if (column == ROW_LABELS) {
			o0 = data.getRowLabel(metricIndex, row0);
			o1 = data.getRowLabel(metricIndex, row1);
		} else {
			o0 = data.getValue(metricIndex, row0, column);
			o1 = data.getValue(metricIndex, row1, column);
		}
		
		// Nulls sort after all non-null values.
		if (o0 == null) {
			return (o1 == null) ? 0 : 1;
		} else if (o1 == null) {
			return  -1;
		} else if ((o0 instanceof Number) && (o1 instanceof Number)) {
			// Values are compared as floats, so only Number pairs compare numerically. Mixed pairs
			// fall through to toString comparison.
			float value0 = ((Number)o0).floatValue();
			float value1 = ((Number)o1).floatValue();
			if (value0 < value1) {
				// larger values first
				return 1;
			} else if (value0 == value1) {
				// identical
				return 0;
			} else {
				return -1;
			}
		} else {
			int n = o0.toString().compareTo(o1.toString());
			if (n == 0) {
				// identical names
				return 0;
			} else if (n < 0) {
				return 1;
			} else {
				return -1;
			}
		}		
	}
	
	/**
	 * Compare two rows based on selected sort columns.
	 */	
	private int compareRows(int row0, int row1) {
		int result = compareCells(row0, row1, sortColumn);
		// A secondary column of UNSORTED (-2) is skipped.
		if ((result == 0) && (secondarySortColumn >= ROW_LABELS)) {
			result = compareCells(row0, row1, secondarySortColumn);
		}
		return result;
	}
	
	/**
	 * Sort rows based on current sort order.
	 */
	private void sortRows() {
		// mergeSort alternates between the two arrays, so both must start with the same content.
		// Sorting from the current order keeps earlier order among ties, since equal rows are
		// taken from the left half first.
		int i = rowOrder.length - 1;
		while (i >= 0) {
			sortBuffer[i] = rowOrder[i];
			i--;
		}
		mergeSort(sortBuffer, rowOrder, 0, rowOrder.length);
		fireTableDataChanged();
		listener.fireTableDataChanged();
	}

	private void mergeSort(int[] src, int[] dest, int low, int high) {
		int length = high - low;
		
		// nothing to sort for fewer than two elements
		if (length < 2) {
		    return;
		}
	
		// Recursively sort halves of dest into src
		int mid = (low + high) >>> 1;
		mergeSort(dest, src, low, mid);
		mergeSort(dest, src, mid, high);
	
		// If list is already sorted, nothing left to do. This is an
		// optimization that results in faster sorts for nearly ordered lists.
		if ((length < 4) || (compareRows(src[mid-1], src[mid]) > 0)) {
			// Merge sorted halves (now in src) into dest
			int p = low, q = mid;
			int i = low;
			while (i < high) {
			    if (q >= high || (p < mid && compareRows(src[p], src[q]) <= 0)) {
					dest[i] = src[p++];
			    } else {
					dest[i] = src[q++];
			    }
			    i++;
			}
		} else {
			int i = low;
			while (i < high) {
				dest[i] = src[i];
				i++;
		   	}
		}
	}
}
