package com.misazo.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import com.misazo.config.AppSettings;
import com.misazo.graphs.ReportModel;

/** The generic table display for sorted multi-metric tables. The split pane 
 * shows the row names in a separate table on the left and the metric values 
 * on the right; both tables share their row selection. Optionally, sort 
 * controls are placed in a panel of the host window.
 * The models of the metric tables are instances of {@link SortedTableModel}.
 */
public class TableView extends JSplitPane {
	private static final long serialVersionUID = 2897669857193473563L;
	
	/** Represents no sort column.
	 * @see #getSortValue */
	public static final int SORT_NONE = -2;
	
	//no active selection
	static final int NO_SELECTION = -1;
	
	//scroll panes for the name table (left) and the metric table (right)
	JScrollPane leftScroll = new JScrollPane();
	JScrollPane rightScroll = new JScrollPane();
	//the metric table and the name table
	JTable metricTable = new JTable();
	JTable nameTable = new JTable();
	
	//cell renderers for the metric table and the name table
	DefaultTableCellRenderer primaryRenderer;
	DefaultTableCellRenderer secondaryRenderer;
	
	//the table data source
	ReportModel source;
	
	//the data models for the metric tables
	SortedTableModel[] models;
	
	//the row header models for the name tables
	SingleColumnTableModel[] headerModels;
	
	//sort order controls
	SortControls sortControls;

	//active metric index; -1 if none
	int selectedIndex = NO_SELECTION;
	//true if table data has been set
	boolean hasData = false;
	
	/**
	 * Each table gets its own handler so clicks can be told apart; clicks in the name table report
	 * column -1.
	 */
	public void addListener(ClickListener listener) {
		//install listener
		metricTable.addMouseListener(new ColumnMouseHandler(metricTable, listener));
		nameTable.addMouseListener(new ColumnMouseHandler(nameTable, listener));
	}

	/** Creates the main detail table panel and its cell renderers,
	 * and if given the sort controls in the host frame.
	 * @param metricRenderer optional custom renderer to use for the metric table
	 * @param nameRenderer optional custom renderer to use for the name table
	 * @param sortPane the panel to populate with the sorting controls, or null for none
	 */
	public TableView(DefaultTableCellRenderer metricRenderer, 
			DefaultTableCellRenderer nameRenderer, JPanel sortPane) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		//populate split pane
		setLeftComponent(leftScroll);
		setRightComponent(rightScroll);
		
		//save custom renderers
		primaryRenderer = new HighlightCellRenderer(
				metricRenderer == null ? new PlainCellRenderer() : metricRenderer);
		// Both renderers are always wrapped in a highlight renderer, falling back to a plain one
		// when no custom renderer is given, so neither field is null after construction.
		secondaryRenderer = new HighlightCellRenderer(
				nameRenderer == null ? new PlainCellRenderer() : nameRenderer);
		
		//set tool-tipped table header for the metric table, force no autoresize,
		//only single row can be selected, link row selection between tables
		TooltipTableHeader header = new TooltipTableHeader(metricTable.getColumnModel());
		metricTable.setTableHeader(header);
		
		//initialize UI of metric table
		metricTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		metricTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		UiUtils.applyRowHeight(metricTable);
		
		//initialize UI of name table
		nameTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		nameTable.setAutoscrolls(false);
		nameTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Sharing the selection model keeps the selected row identical in both tables.
		nameTable.setSelectionModel(metricTable.getSelectionModel());
		UiUtils.applyRowHeight(nameTable);
		
		//install sorting support
		installSorting(metricTable);
		installSorting(nameTable);
		
		//scroll the selected row into view, keeping the horizontal position
		metricTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int row = metricTable.getSelectedRow();
				if (row >= 0) {
					Rectangle r = metricTable.getCellRect(row, 0, false);
					// The rectangle keeps the current horizontal view position and is one pixel
					// wide, so only vertical scrolling happens.
					r.x = rightScroll.getViewport().getViewPosition().x;
					r.width = 1;
					metricTable.scrollRectToVisible(r);
				}
			}
		});
		
		setDividerSize(3);
		
		//initialize scroll panes
		leftScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The left pane never shows its own vertical bar; its vertical position follows the right
		// pane through the scroll sync listener.
		leftScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		leftScroll.setPreferredSize(new Dimension(180, 320));
		
		// Both panes always show a horizontal bar so their viewports have the same height and rows
		// line up.
		rightScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The metric table is shown in the right pane and the name table in the left one.
		rightScroll.getViewport().add(metricTable, null);
		leftScroll.getViewport().add(nameTable, null);
		
		//link scrollbars
		rightScroll.getVerticalScrollBar().addAdjustmentListener(
				new ScrollSyncListener(rightScroll, leftScroll));
		
		//initialize sort controls, if present
		if (sortPane != null) 
			sortControls = new SortControls(sortPane);
	}

	/** Initializes the data source for the view, resets all data models.
	 * @param groups the data source to set
	 * @return the active metric, which is reset to none
	 */
	public int setSource(ReportModel groups) {
		source = groups;
		
		//set flag
		hasData = true;
		
		//initialize collection; create data model array
		int count = source.getTableCount();
		// Per-metric models are created lazily in selectMetric; resetting the index makes the next
		// selectMetric call install them.
		selectedIndex = NO_SELECTION; 
		models = new SortedTableModel[count];
		headerModels = new SingleColumnTableModel[count];
		
		//restore the metric table in the right scroll pane
		rightScroll.getViewport().removeAll();
		rightScroll.getViewport().add(metricTable);

		return selectedIndex;
	}
	
	/** Selects the given metric index if necessary, and then selects 
	 * the given row. Valid only if the data source has been set 
	 * through the {@link #setSource} method.
	 * @param metric the metric to show
	 * @param groupRow row to select, or a negative value to leave the selection
	 * @return the new active metric
	 */
	public int selectMetric(int metric, int groupRow) {
		//set details for metric type; no need to 
		//init when reselecting current
		if (selectedIndex != metric) {
			//save column widths and splitter position of the old metric
			if (selectedIndex >= 0 && models[selectedIndex] != null) {
				// The state of the metric being left is saved so it can be restored when that
				// metric is shown again.
				models[selectedIndex].saveColumnWidths(metricTable);
				headerModels[selectedIndex].saveColumnState(nameTable, getDividerLocation());
			}
			//select new metric
			selectedIndex = metric;
			// Models are built on first display of a metric and reused afterwards, keeping sort
			// settings and sizes per metric.
			if (models[metric] == null) {
				//new models for tables
				headerModels[metric] = new SingleColumnTableModel();
				//install sorted table model
				models[metric] = new SortedTableModel(metric, source, headerModels[metric]);
				//bind to metric name table
				headerModels[metric].bind(models[metric], getDefaultColumnName());
				
				//set models for both tables
				metricTable.setModel(models[metric]);
				nameTable.setModel(headerModels[metric]);
				//disable header reordering in name table
				nameTable.getTableHeader().setReorderingAllowed(false);
				
				//optionally resize columns
				if (AppSettings.getInstance().isResizeCols()) {
					boolean ok = true;
					//attempt to adjust column sizes
					try {
						models[metric].fitColumnsToContent(metricTable);
					} catch (Exception | Error e) {
						ok = false;
					}
					// Any exception or error while fitting turns the option off for good; the
					// metric is then rebuilt from scratch, and the recursion ends because the
					// option is now false.
					if (!ok) {
						//failed; turn off option
						System.out.println("Auto-size tables not supported, switching off this feature.");
						AppSettings.getInstance().setResizeCols(false);
						//reset active table
						models[metric] = null;
						selectedIndex = NO_SELECTION;
						selectMetric(metric, groupRow);
					}
				}
				//set suitable width of the name column
				int width = headerModels[metric].autoFitColumn(nameTable);
				if (width >= 0) {
					//limit to at most half of window width
					int avail = UiUtils.getParentFrame(this).getWidth() / 2;
					width = width > avail ? avail : width;
					//set to width plus gutter
					setDividerLocation(width + 5);
				}
			} 
			//metric models exist, update views; no need to resize columns, done at init
			else {
				metricTable.setModel(models[metric]);
				nameTable.setModel(headerModels[metric]);
				//re-set saved column and panel sizes
				models[metric].restoreColumnWidths(metricTable);
				int width = headerModels[metric].restoreColumnState(nameTable);
				setDividerLocation(width);
			}	
			
			//customize cell renderer, if set
			if (primaryRenderer != null) {
				// Renderers are set again after every model switch because setModel rebuilds the
				// table columns.
				TableColumnModel colmod = metricTable.getColumnModel();
				for (int i = 0, cnt = colmod.getColumnCount(); i < cnt; i++)
					colmod.getColumn(i).setCellRenderer(primaryRenderer);
			}
			if (secondaryRenderer != null) {
				TableColumnModel colmod = nameTable.getColumnModel();
				if (colmod.getColumnCount() > 0)
					colmod.getColumn(0).setCellRenderer(secondaryRenderer);
			}
			
			//update sort controls, if present
			if (sortControls != null) {
				// Combos are refilled with the new metric's columns before their selection is
				// synced to its sort settings.
				sortControls.refreshCombos();
				//sync to selected sort modes
				sortControls.syncCombo(0);
				sortControls.syncCombo(1);
				//sync direction icon
				sortControls.updateToggleIcon();
			}
		}
		
		//select corresponding row, if set
		if (groupRow >= 0) {
			// The view row i whose toOriginalRow value equals groupRow is selected; the selection is
			// left unchanged if no row matches.
			SortedTableModel tabModel = models[selectedIndex]; 
			//search for model row in current metric
			for (int i = 0; i < tabModel.getRowCount(); i++) {
				if (tabModel.toOriginalRow(i) == groupRow) {
					//select row if found
					metricTable.getSelectionModel().setSelectionInterval(i, i);
					//stop search
					break;
				}
			}
		}

		return selectedIndex;
	}

	/** Shows a label with the given text instead of the metric table. Disables 
	 * the sorting functions. Switches to metric index zero as side effect.
	 * @param text the text to show
	 */
	public void showMessage(String text) {
		//create empty data source, set it
		setSource(new EmptyMetricSource());
		// The empty source has one table, so metric index 0 is valid; hasData is cleared last
		// because setSource sets it.
		selectMetric(0, NO_SELECTION);
		//add message label
		rightScroll.getViewport().removeAll();
		rightScroll.getViewport().add(new JLabel(text), null);
		//disable mouse handling
		hasData = false;
	}
	
	/**
	 * @return a column header name for the first column
	 */
	public String getDefaultColumnName() {
		return "Name";
	}
	
	/** Gets the column index used for sorting.
	 * @param metric the metric in its table
	 * @param index the sort dimension, 0 for primary and 1 for secondary
	 * @return the sort column number, or {@link #SORT_NONE} if non-set; 
	 * if -1, then sort by the first column (name)
	 */
	public int getSortValue(int metric, int index) {
		// These accessors require the metric's model to exist, that is, the metric was shown
		// through selectMetric since the last setSource.
		return models[metric].getSortColumn(index);
	}
	
	/** Sets the column index used for sorting.
	 * @param metric the metric in its table
	 * @param index the sort dimension, 0 for primary and 1 for secondary
	 * @param col the sort column number to use, or {@link #SORT_NONE}; 
	 * if -1, then sort by the first column (name)
	 */
	public void setSortValue(int metric, int index, int col) {
		models[metric].setSortColumn(index, col);		
	}
	
	/**
	 * @param metric the metric to query
	 * @return the sort order flag for the table; false for ascending
	 */
	public boolean isDescending(int metric) {
		return models[metric].isDescending();
	}
	
	/** Sets the sort order flag for the table.
	 * @param metric the metric to adjust
	 * @param descend the sort order flag to set; false for ascending
	 */
	public void setDescending(int metric, boolean descend) {
		models[metric].setDescending(descend);
	}
	
	/** Maps a given table row to a row of the original, unsorted table.
	 * @param metric the metric in which to query
	 * @param modelRow a row in the table
	 * @return the original row
	 */
	public int getRowAt(int metric, int modelRow) {
		return models[metric].toOriginalRow(modelRow);
	}

	/**
	 * Informs the view that its column data has been changed.
	 * Call this after a model datum has been changed. 
	 */
	public void refresh() {
		// Requires a selected metric; selectedIndex must not be NO_SELECTION.
		models[selectedIndex].fireTableDataChanged();		
	}
	
	//install base sort behaviour
	void installSorting(JTable target) {
		HeaderClickListener hcl = new HeaderClickListener();
		hcl.table = target;
		target.getTableHeader().addMouseListener(hcl);
	}
	
	/**
	 * Empty data source used while a message is shown instead of a table.
	 */
	static class EmptyMetricSource implements ReportModel {
		public int getTableCount() {
			// A single table with no rows or columns lets selectMetric(0, ...) build its models.
			return 1;
		}

		public String getTableName(int index) {
			return "";
		}

		public int getRowCount(int index) {
			return 0;
		}

		public int getColumnCount(int index) {
			return 0;
		}

		public Object getValue(int metric, int group, int column) {
			return "";
		}

		public String getRowName(int table, int row) {
			return "";
		}

		public String getColumnName(int table, int column) {
			return "";
		}

		public String getColumnDescription(int table, int column) {
			return "";
		}

		public String getTableDescription(int table) {
			return "";
		}

		public String getTitle() {
			return "";
		}
	}

	/**
	 * Sort order controls: direction toggle and sort column combos.
	 */
	class SortControls {
		//table sort order direction toggle
		JButton toggleButton;
		//table primary sort column combo
		JComboBox<String> primaryCombo;
		//table secondary sort column combo
		JComboBox<String> secondaryCombo;
		//combo refresh in progress
		boolean updating = false;
		
		//initializes user interface for item sorting order tools: 
		//sort dimension combos and direction buttons
		SortControls(JPanel sc) {
			toggleButton = new JButton();
			toggleButton.setToolTipText("Toggle ascending/descending sort");
			toggleButton.setIcon(ImageUtil.getIcon("down.gif"));
			toggleButton.setMargin(new Insets(0, 0, 0, 0));
			toggleButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onToggleDirection();
				}
			});

			primaryCombo = new JComboBox<>();
			primaryCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onPrimaryChanged();
				}
			});

			secondaryCombo = new JComboBox<>();
			secondaryCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onSecondaryChanged();
				}
			});

			//fixed dimensions
			UiUtils.setScaledWidth(primaryCombo, 130);
			primaryCombo.setToolTipText("Primary sort column");
			UiUtils.setScaledWidth(secondaryCombo, 130);
			secondaryCombo.setToolTipText("Secondary sort column");

			sc.add(new JLabel("Sort"));
			sc.add(toggleButton, null);
			sc.add(new JLabel("by"), null);
			sc.add(primaryCombo, null);
			sc.add(new JLabel("and"), null);
			sc.add(secondaryCombo, null);
		}
		
		void onPrimaryChanged() {
			// Combo index 0 is "No sort" and 1 the name column, so subtracting 2 gives -2
			// (SORT_NONE), -1 for the name, or the column index. Changes made while refreshing are
			// ignored.
			if (!updating && primaryCombo.getSelectedIndex() >= 0)
				setSortValue(selectedIndex, 0, primaryCombo.getSelectedIndex() - 2);
		}
		
		void onSecondaryChanged() {
			if (!updating && secondaryCombo.getSelectedIndex() >= 0)
				setSortValue(selectedIndex, 1, secondaryCombo.getSelectedIndex() - 2);
		}
		
		void onToggleDirection() {
			if (selectedIndex >= 0) {
				// descending holds the negated current flag and is passed as the new descending flag, so
				// each press flips the direction.
				boolean descending = !isDescending(selectedIndex);
				setDescending(selectedIndex, descending);
				updateToggleIcon();
			}
		}
		
		//synchronizes the combo with the sort column of the table
		void syncCombo(int dimension) {
			JComboBox<String> bx = dimension == 0 ? primaryCombo : secondaryCombo;
			// Inverse of the mapping in onPrimaryChanged: column 3 gives index 3 - (-2) = 5.
			bx.setSelectedIndex(getSortValue(selectedIndex, dimension) - SORT_NONE);
		}
		
		//adjust toggle direction button icon
		void updateToggleIcon() {
			if (isDescending(selectedIndex))
				toggleButton.setIcon(ImageUtil.getIcon("up.gif"));
			else
				toggleButton.setIcon(ImageUtil.getIcon("down.gif"));
		}

		//refreshes the contents of the sort order combo boxes with 
		//the column names of the current table
		void refreshCombos() {
			// Refilling fires action events; the flag stops them from resetting the sort columns.
			updating = true;
			fillCombo(primaryCombo);
			fillCombo(secondaryCombo);
			updating = false;
		}
		
		//fill combo with the table columns
		private void fillCombo(JComboBox<String> cx) {
			if (cx.getItemCount() > 0)
				cx.removeAllItems();
			
			// Item order must match the index mapping: No sort, the name column, then the table's
			// columns in order.
			cx.addItem("No sort");
			cx.addItem(getDefaultColumnName());
			for (int i = 0; i < source.getColumnCount(selectedIndex); i++)
				cx.addItem(source.getColumnName(selectedIndex, i));
		}
	}
	
	/**
	 * A renderer which just displays the value in the table's font.
	 */
	private static class PlainCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1490761199589817206L;
		
		public PlainCellRenderer() {
		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			//choose font
			setFont(table.getFont());
			//set cell value
			setValue(value);
			return this;
		}
	}
	
	/**
	 * Cell renderer that draws a border around the cells of the selected row 
	 * and the focused cell.
	 */
	private class HighlightCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 8553081952324284648L;
		//table cell renderer to use
		TableCellRenderer delegate;
		//borders to use on the focused cell and on selected rows
		Border focusBorder, selBorder;
		
		HighlightCellRenderer(TableCellRenderer renderer) {
			delegate = renderer;
			Color c1 = metricTable.getSelectionBackground();
			selBorder = BorderFactory.createLineBorder(c1);
			Color c2 = c1.brighter();
			// brighter() returns the same color for colors that cannot get lighter, such as white;
			// darker is used then so the focus border still differs.
			if (c1.equals(c2))
				c2 = c1.darker();
			focusBorder = BorderFactory.createLineBorder(c2);
		}

		/**
		 * The delegate must return a DefaultTableCellRenderer, since its border is replaced here.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			//get component from delegate
			DefaultTableCellRenderer component = (DefaultTableCellRenderer) 
					delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			//fix-up border
			if (hasFocus)
				component.setBorder(focusBorder);
			else {
				int selected = metricTable.getSelectedRow();
				// Falls back to the name table's selection when the metric table reports none.
				if (selected == NO_SELECTION)
					selected = nameTable.getSelectedRow();
				if (row == selected) {
					component.setBorder(selBorder);
				} else {
					component.setBorder(noFocusBorder);
				}
			}
			
			return component;
		}
	
	}
	
	/** The mouse event handler for the data tables, forwarding clicks 
	 * and popup events to the listener set up through the 
	 * {@link #addListener} method.
	 */
	class ColumnMouseHandler extends MouseAdapter {
		//the table on which the events occur
		JTable table;
		//the registered mouse click listener
		ClickListener listener;
		
		public ColumnMouseHandler(JTable component, ClickListener l) {
			table = component;
			listener = l;
		}

		/**
		 * Popup triggers are checked on both press and release because platforms differ on which
		 * event carries them.
		 */
		public void mouseReleased(MouseEvent e) {
			//do nothing if no tables yet
			if (!hasData)
				return;

			//check for popup
			if (e.isPopupTrigger())
				showPopup(e);
		}
	
		public void mousePressed(MouseEvent e) {
			//do nothing if no tables yet
			if (!hasData)
				return;

			//check for popup
			if (e.isPopupTrigger())
				showPopup(e);
			else {
				//column -1 for the name table
				int col = table == nameTable ? -1 : modelColumnAt(e);
				//forward single clicks to the listener
				if (e.getClickCount() == 1) {
					int row = modelRowAt(e);
					if (row >= 0)
						listener.onRowClicked(selectedIndex, col, row);
				}
			}
		}
		
		//show popup menu
		private void showPopup(MouseEvent e) {
			//exclude other events
			if (!e.isPopupTrigger())
				return;

			int col = table == nameTable ? -1 : modelColumnAt(e);
			listener.onPopup(selectedIndex, col, modelRowAt(e), e.getX(), e.getY());
		}
		
		private int modelColumnAt(MouseEvent e) {
			TableColumnModel tcm = table.getColumnModel();
			int tcol = tcm.getColumnIndexAtX(e.getX());
			return table.convertColumnIndexToModel(tcol);
		}
		
		private int modelRowAt(MouseEvent e) {
			// Assumes a uniform row height: y = 47 with 16 pixel rows gives view row 2, which is
			// then mapped through the sort order.
			return models[selectedIndex].toOriginalRow(e.getY() / table.getRowHeight());
		}		
	}

	/**
	 * Mouse handler invoked when a table header is clicked, for the 
	 * sorting feature.
	 */
	class HeaderClickListener extends MouseAdapter {
		JTable table;
		
		public void mouseClicked(MouseEvent e) {
			TableColumnModel tcm = table.getColumnModel();
			int tcol = tcm.getColumnIndexAtX(e.getX());
			int mcol = table.convertColumnIndexToModel(tcol);
			// Clicking the primary column again switches ascending to descending and then to no
			// sort; a click on another column keeps the current direction.
			if (e.getClickCount() == 1 && mcol != -1) {
				//name table sorts by the name column
				int col = table == nameTable ? -1 : mcol;
				
				//update sort sequence
				if (models[selectedIndex].getSortColumn(0) == col) {
					if (!models[selectedIndex].isDescending())
						models[selectedIndex].setDescending(true);
					else {
						//third click switches sorting off
						col = SORT_NONE;
						models[selectedIndex].setDescending(false);
					}
				}
				//set new primary sort
				models[selectedIndex].setSortColumn(0, col);
				//sync sort controls, if present
				if (sortControls != null) {
					sortControls.syncCombo(0);
					sortControls.syncCombo(1);
					sortControls.updateToggleIcon();
				}
			}
		}
	}

	/** The table header used by the metric table that 
	 * supports tooltip texts for columns.
	 */
	class TooltipTableHeader extends JTableHeader {
		private static final long serialVersionUID = 4575274578705371489L;
		
		TooltipTableHeader(TableColumnModel model) {
			super(model);
		}
		
		public String getToolTipText(MouseEvent e) {
			//get viewed header column
			int tableCol = columnAtPoint(e.getPoint());
			//get model column
			int col = getTable().convertColumnIndexToModel(tableCol);
			
			// A position past the last column gives -1 here, which like any out-of-range index
			// yields no tooltip.
			if (col < 0 || col >= source.getColumnCount(selectedIndex))
				return null;
			//get column header tip
			return source.getColumnDescription(selectedIndex, col);
		}
	}

	/** Interface called when one of the tables is clicked.
	 */
	interface ClickListener {
		/** Called when a popup for the table is requested.
		 * @param metric the selected metric
		 * @param mcol the clicked column, or -1 for the name table
		 * @param mrow the original row of the click
		 * @param x the x coordinate of the mouse event
		 * @param y the y coordinate of the mouse event
		 */
		void onPopup(int metric, int mcol, int mrow, int x, int y);
		
		/** Called when a table row is clicked once.
		 * @param metric the selected metric
		 * @param col the clicked column, or -1 for the name table
		 * @param row the original row of the click
		 */
		void onRowClicked(int metric, int col, int row);
	}
}
