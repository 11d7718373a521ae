/*
 * Shows a kiviat diagram of one model element's metric values next to a table that counts how many
 * of that element's metrics fall into each percentile bucket. refreshWithResults takes in a new
 * calculation result: it sizes bucketCounts, visibleFlags and colors to the percentile count,
 * fills the element type combo and selects the first element. Type changes, search actions and
 * navigator moves all end in selectElement or refresh. refresh recounts the buckets and passes the
 * row and the shared visibleFlags array to the diagram. The percentile table lists percentiles in
 * reverse, so table row r stands for percentile index length-1-r. refresh, the table model and
 * saveGraph read state that only refreshWithResults sets, so it must run first.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import com.misazo.config.AppSettings;
import com.misazo.config.DecimalFormatter;
import com.misazo.graphs.ExportPalette;
import com.misazo.graphs.KiviatDiagram;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ReportModel;
import com.misazo.graphs.ResultSet;

/**
 * View for kiviat diagrams.
 */
class KiviatPanel extends View implements Refreshable {
	JPanel mainPanel;
	JTable percentileTable;
	JTextArea descriptionArea;
	JLabel headerLabel;
	StatisticsPanel statsPanel;
	ElementTreePanel elementNavigator;
	KiviatDiagram kiviatDiagram;
	GraphExportDialog graphExporter;

	JComboBox<String> elementTypeBox;		// selects the element type to show
	JButton saveButton;				// save image of kiviat diagram to a file
	JPanel savePanel;

	JSplitPane mainSplit, leftSplit;

	ReportModel dataSet;
	ExportPalette percentileData;
	DecimalFormatter decimalFormat = new DecimalFormatter("###.###");

	/**
	 * Table index currently shown; -1 means none, so the next selectElement call always switches
	 * table and refreshes.
	 */
	int selectedType = -1;
	int[] bucketCounts;					// for each percentile bucket: number of metrics in the bucket
	boolean[] visibleFlags;				// for each palette level, whether it is drawn in a kiviat diagram
	/**
	 * One color per percentile level, indexed like visibleFlags; the renderer reads it in reversed
	 * row order.
	 */
	Color[] colors;

	/**
	 * A single model instance, reused for every loaded result; it reads the outer arrays directly,
	 * so it needs no reloading.
	 */
	PercentileTableModel tableModel = new PercentileTableModel();
	/**
	 * Order matches the model's column indexes: CHECK_COLUMN (2) and COLOR_COLUMN (3) index into
	 * this array.
	 */
	static final String[] columnNames = {"Prctl.", "Count", "Draw", "Color"};
	static final String[] columnDescriptions = {
			"The percentile.",
			"The number of metrics for which the measurement values exceed the percentile.",
			"Toggle percentiles to draw in the kiviat diagram.",
			"Color of the percentile in the graph"};

	@Override
	public String getManualPage() {
		return "BrowseEl.html";
	}

	@Override
	String getName() {
		return "Kiviat diagrams";
	}

	@Override
	String getTooltip() {
		return "Show kiviat diagrams for model elements.";
	}

	@Override
	ImageIcon getIcon() {
		return ImageUtil.getIcon("kiviat.gif");
	}

	@Override
	JPanel createMainPanel() {
		return mainPanel;
	}

	@Override
	JPanel createSidePanel() {
		return savePanel;
	}

	@Override
	void prepareSettings(ResultSet settings) {
		settings.requestMetrics();
	}

	@Override
	boolean isShown() {
		// The view counts as shown only when the stored state for its name equals 1.
		return AppSettings.getInstance().getViewStateInt(getName(), 1) == 1;
	}

	@Override
	ElementSearchOption[] getActions() {
		ElementSearchOption[] opts = new ElementSearchOption[1];
		// The only search action this view offers: looking up an element by type and name.
		opts[0] = new ElementSearch();
		return opts;
	}

	KiviatPanel() {
		buildUi();
	}

	/**
	 * Left side is a vertical split with the element navigator above and tabs for percentiles and
	 * statistics below. The right side holds the kiviat diagram. A top row carries the type combo
	 * and the save button.
	 */
	private void buildUi() {

		mainPanel = new JPanel(new BorderLayout());

		percentileTable = new JTable();
		percentileTable.setRowSelectionAllowed(false);
		UiUtils.applyRowHeight(percentileTable);
		// The check column is toggled by this mouse listener, because the table model reports no
		// cell as editable.
		addCheckColumnListener(percentileTable);

		leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		JTabbedPane tabforLowerLeft = new JTabbedPane();
		descriptionArea = new JTextArea();
		descriptionArea.setFont(percentileTable.getFont());
		descriptionArea.setToolTipText("Description of selected metric");
		descriptionArea.setEditable(false);
		descriptionArea.setLineWrap(true);
		descriptionArea.setTabSize(2);
		descriptionArea.setWrapStyleWord(true);
		JScrollPane descriptionScroll = new JScrollPane(descriptionArea);
		descriptionScroll.setPreferredSize(new Dimension(190,60));

		JPanel descpanel = new JPanel(new BorderLayout());

		JPanel descStats = new JPanel(new BorderLayout());
		headerLabel = new JLabel(" ");
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		descStats.add(headerLabel, BorderLayout.NORTH);
		descStats.add(descriptionScroll, BorderLayout.SOUTH);
		descpanel.add(descStats, BorderLayout.NORTH);

		statsPanel = new StatisticsPanel();
		descpanel.add(statsPanel.getComponent(), BorderLayout.CENTER);

		JScrollPane percentileTableScroll = new JScrollPane();
		percentileTableScroll.getViewport().add(percentileTable, null);

		tabforLowerLeft.addTab("Percentiles", percentileTableScroll);

		tabforLowerLeft.addTab("Desc. Stats.", descpanel);

		// add this tabpane to the view
		leftSplit.setBottomComponent(tabforLowerLeft);

		elementNavigator = new ElementTreePanel(this);
		leftSplit.setTopComponent(elementNavigator.getComponent());

		mainSplit = new JSplitPane();
		// Divider positions come from the stored settings, which the resize listener below writes
		// back.
		UiUtils.setDividerLocation(mainSplit, AppSettings.getInstance().getElementVerticalSplit(), 240);
		UiUtils.setDividerLocation(leftSplit, AppSettings.getInstance().getElementHorizontalSplit(), 280);
		kiviatDiagram = new KiviatDiagram();
		kiviatDiagram.addListener(new DiagramListener());
		mainSplit.setRightComponent(kiviatDiagram);
		mainSplit.setLeftComponent(leftSplit);
		mainPanel.add(mainSplit, BorderLayout.CENTER);

		// Dragging either divider resizes the navigator component, so both divider locations are
		// saved on every resize.
		elementNavigator.getComponent().addComponentListener(new ComponentAdapter() {
			// store the divider locations of both split panes in the settings
			public void componentResized(ComponentEvent e) {
				AppSettings.getInstance().setElementVerticalSplit(mainSplit.getDividerLocation());
				AppSettings.getInstance().setElementHorizontalSplit(leftSplit.getDividerLocation());
			}
		});

		// top part of screen: pull-down list for selecting element type
		// _and_ save button for saving a graph image to a file.

		JPanel typeSelectPanel = new JPanel();
		elementTypeBox = new JComboBox<String>();
		elementTypeBox.setToolTipText("Select element type for which to display metric values");
		elementTypeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onElementTypeChanged();
			}
		});
		UiUtils.setScaledWidth(elementTypeBox, 150);
		typeSelectPanel.add(new JLabel("Select element type "));
		typeSelectPanel.add(elementTypeBox);
		ComboNavigator.install(elementTypeBox, typeSelectPanel, "element type");

		savePanel = new JPanel();
		saveButton = new JButton(ImageUtil.getIcon("save.gif"));
		saveButton.setMargin(ImageUtil.BUTTON_INSETS);
		saveButton.setToolTipText("Save the shown graph to a file.");
		// Stays disabled until refreshWithResults has loaded data, since saveGraph needs dataSet
		// and percentileData.
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveGraph();
			}
		});
		savePanel.add(saveButton);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(typeSelectPanel, BorderLayout.WEST);
		topPanel.add(savePanel, BorderLayout.EAST);
		mainPanel.add(topPanel, BorderLayout.NORTH);
	}

	/**
	 * The table switches and refreshes only when tableIndex differs from selectedType. The row
	 * moves only when rowIndex is non-negative and differs from the navigator's current row, so -1
	 * keeps the current element. columnIndex is shown every time. Example: after a load,
	 * selectedType is -1, so selectElement(0, 0, 0) selects table 0 and refreshes even when table
	 * 0 was shown before.
	 */
	public void selectElement(int tableIndex, int rowIndex, int columnIndex) {
		if(selectedType != tableIndex) {
			selectedType = tableIndex;
			elementNavigator.selectTable(selectedType);
			refresh();
		}
		if(rowIndex >= 0) {
			if(elementNavigator.getCurrentRow() != rowIndex) {
				elementNavigator.selectElement(rowIndex);
				refresh();
			}
		}
		showMetric(columnIndex);
	}

	@Override
	public void refreshWithResults(CalculationRunner dat) {
		dataSet = dat.getMetricComputer();
		percentileData = dat.getDescriptiveStatistics();

		elementNavigator.setData(dat.getElementTrees(), dataSet);
		// Both arrays get one slot per percentile level; the table's row count is
		// bucketCounts.length.
		bucketCounts = new int[percentileData.getPercentileCount()];
		visibleFlags = new boolean[percentileData.getPercentileCount()];
		// Only the highest percentile starts out drawn: with 4 levels the flags are {false, false,
		// false, true}, which is the top row of the table.
		for(int i = 0; i<visibleFlags.length; i++)
			visibleFlags[i] = i == visibleFlags.length -1;
		// Setting a model makes the JTable rebuild its columns, so the editor and renderer below
		// must be set again after each load.
		percentileTable.setModel(tableModel);
		colors = KiviatDiagram.createColors(visibleFlags.length);

		TableColumnModel cols = percentileTable.getColumnModel();
		cols.getColumn(PercentileTableModel.CHECK_COLUMN).setCellEditor(
				new DefaultCellEditor(new JCheckBox()));
		cols.getColumn(PercentileTableModel.COLOR_COLUMN).setCellRenderer(new PercentileCellRenderer());

		// Reset so that selectElement(0, 0, 0) below treats table 0 as a new table even if it was
		// shown before.
		selectedType = -1;
		if(elementTypeBox.getItemCount() > 0)
			elementTypeBox.removeAllItems();
		for(int i = 0; i<dataSet.getTableCount(); i++)
			elementTypeBox.addItem(dataSet.getTableName(i));
		selectElement(0, 0, 0);
		saveButton.setEnabled(true);
	}

	/**
	 * A negative index clears the header and description; the statistics panel keeps its last
	 * content.
	 */
	public void showMetric(int columnIndex) {
		if(columnIndex >= 0) {
			headerLabel.setText(dataSet.getColumnName(selectedType, columnIndex));
			statsPanel.setData(percentileData, selectedType, columnIndex);
			descriptionArea.setText(dataSet.getColumnDescription(selectedType, columnIndex));
		} else {
			headerLabel.setText("");
			descriptionArea.setText("");
		}
	}

	@Override
	public void refresh() {
		int row = elementNavigator.getCurrentRow();
		if(row < 0) return;
		Arrays.fill(bucketCounts, 0);
		for(int i = 0; i<dataSet.getColumnCount(selectedType); i++)
			if(percentileData.getMin(selectedType, i) < percentileData.getMax(selectedType, i)) {
				// only count metrics whose values are not all the same
				Object el = dataSet.getValue(selectedType, row, i);
				if(el instanceof Number) {
					float value = ((Number)el).floatValue();
					int b = 0;
					for(; b<bucketCounts.length; b++)
						if(value <= percentileData.getPercentile(selectedType, i, b)) {
							// value is smaller or equal than upper bound for bucket b
							bucketCounts[b]++;
							break;
						}
					if(b == bucketCounts.length)
						// value is above the highest percentile. Increase the
						// counter for the highest bucket.
						bucketCounts[b-1]++;
				}
			}
		// Redraw the counts before the navigator and diagram are updated for the same row.
		tableModel.fireTableDataChanged();
		elementNavigator.revealElement(row);
		kiviatDiagram.setData(percentileData, dataSet, selectedType, row, visibleFlags);
	}

	/**
	 * The export dialog is created on first use and reused afterwards. Its data is refreshed on
	 * every call, and it opens only when both a type and an element row are selected.
	 */
	void saveGraph() {
		if(graphExporter == null) {
			graphExporter = new GraphExportDialog(UiUtils.getParentFrame(mainPanel), errorSink);
		}
		graphExporter.setData(dataSet, percentileData);
		graphExporter.selectCurrentGraph();

		int tblIndex = elementTypeBox.getSelectedIndex();
		int elIndex = elementNavigator.getCurrentRow();
		if(tblIndex >= 0 && elIndex >= 0) {
			UiUtils.centerOver(graphExporter, mainPanel);
			graphExporter.open(2, tblIndex, elIndex, 0, visibleFlags);
		}
	}

	/**
	 * Index -1 (no selection, as when the combo is emptied) is ignored. Any real type change
	 * starts at row 0 and metric 0.
	 */
	void onElementTypeChanged() {
		int index = elementTypeBox.getSelectedIndex();
		if(index >= 0)
			selectElement(index,0,0);
	}

	void addCheckColumnListener(JTable table) {
		table.addMouseListener(new CheckColumnListener(table));
	}

	/**
	 * Renders the color bar in the percentile table.
	 */
	class PercentileCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -2477026737515088221L;

		public Component getTableCellRendererComponent(JTable table, Object obj,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, obj,
					isSelected, hasFocus, row, column);
			// Reversed like the model: with 4 levels, row 0 is painted with colors[3].
			comp.setBackground(colors[bucketCounts.length -1 -row]);
			return comp;
		}
	}

	/**
	 * The table with percentiles and metric counts.
	 */
	class PercentileTableModel extends AbstractTableModel {
		private static final long serialVersionUID = -7995934137402526470L;
		static final int CHECK_COLUMN = 2;
		static final int COLOR_COLUMN = 3;

		public int getColumnCount() {return columnNames.length;}
		/**
		 * One row per percentile level, highest first.
		 */
		public int getRowCount() {return bucketCounts.length;}
		public String getColumnName(int col) {return columnNames[col];}
		/**
		 * Columns other than the check column report String, the class of the header strings, so
		 * they render as plain text; the check column renders as a check box.
		 */
		public Class<?> getColumnClass(int col) {
			if(col == CHECK_COLUMN)
				return Boolean.class;
			else
				return columnNames[0].getClass();
		}

		/**
		 * Goes through setValueAt so a toggle updates the table cell and the diagram the same way.
		 */
		public void toggleRow(int row) {
			setValueAt(visibleFlags[bucketCounts.length -1 -row]?Boolean.FALSE:Boolean.TRUE,
					row,CHECK_COLUMN);
		}

		/**
		 * Writes to any other column are ignored. Because isCellEditable keeps
		 * AbstractTableModel's default of false, this is reached through toggleRow rather than
		 * through cell editing.
		 */
		public void setValueAt(Object value, int row, int column) {
			if(column == CHECK_COLUMN) {
				visibleFlags[bucketCounts.length -1 -row] = ((Boolean)value).booleanValue();
				fireTableCellUpdated(row, column);
				kiviatDiagram.setVisibleFlags(visibleFlags);
			}
		}

		/**
		 * Maps the table row to the percentile index, e.g. with 3 levels row 0 is percentile 2.
		 * Column 0 shows the formatted percentile value followed by "th: ". The color column
		 * returns null and is painted by PercentileCellRenderer.
		 */
		public Object getValueAt(int row, int column) {
			int percentile = bucketCounts.length -1 -row;
			if(column == 0) {
				return decimalFormat.format(percentileData.getPercentileValue(percentile)) + "th: ";
			} else if(column == 1) {
				return Integer.toString(bucketCounts[percentile]);
			} else if(column == CHECK_COLUMN) {
				return visibleFlags[percentile]?Boolean.TRUE:Boolean.FALSE;
			} else return null;
		}
	}

	/**
	 * Handler for the SelectionEvents of KiviatDiagram.
	 */
	class DiagramListener implements KiviatDiagram.SelectionListener {
		/**
		 * Shows the name, description and statistics of the metric chosen in the diagram.
		 */
		public void onMetricSelected(int index, int x, int y) {
			showMetric(index);
		}

		/**
		 * The popup offers actions for the current table description and the chosen metric's name,
		 * and opens at the diagram's x/y position.
		 */
		public void showPopup(int index, int x, int y) {
			JPopupMenu popup = new JPopupMenu();
			addMenuItems(popup, 1,
					dataSet.getTableDescription(selectedType),
					dataSet.getColumnName(selectedType, index));
			popup.show(kiviatDiagram, x, y);
		}
	}

	/**
	 * Listens for mouse releases on the table, and toggles the selected
	 * percentile row in the kiviat diagram when the check box column is clicked.
	 */
	class CheckColumnListener extends MouseAdapter {
		JTable table;
		CheckColumnListener(JTable table) {
			this.table = table;
		}

		/**
		 * The x position gives a view column, which is converted to a model index so that
		 * reordered columns still find the check column. The row comes from the table's current
		 * selection.
		 */
		public void mouseReleased(MouseEvent e) {
			// toggles the selected percentile row when the check box column is clicked.
			int column = table.getColumnModel().getColumnIndexAtX(e.getX());
			int modelIndex = table.convertColumnIndexToModel(column);
			if(modelIndex == PercentileTableModel.CHECK_COLUMN) {
				int row = table.getSelectedRow();
				tableModel.toggleRow(row);
			}
		}
	}

	/**
	 * Finds an element by table description and row name, either only checking that it exists
	 * (canShow) or also bringing it into view (show).
	 */
	class ElementSearch implements ElementSearchOption {
		@Override
		public String getName() {
			return "Kiviat Diagram";
		}

		@Override
		public int getKind() {
			return 2;
		}

		@Override
		public String getDescription(String entity) {
			return "Show Kiviat diagram for element " + entity;
		}

		@Override
		public boolean show(String type, String entity) {
			return lookup(type, entity, false);
		}

		@Override
		public boolean canShow(String type, String entity) {
			return lookup(type, entity, true);
		}

		/**
		 * With probe true, this only reports whether the element exists; no dialog is shown and the
		 * combo selection stays. Only the first matching table is searched.
		 */
		private boolean lookup(String type, String entity, boolean probe) {
			// verify that a kiviat diagram for the entity exists
			for(int t = 0; t < dataSet.getTableCount(); t++) {
				// Matches on the table description, not on the table name listed in the combo.
				if(dataSet.getTableDescription(t).equals(type)) {
					// select table
					if(!probe)
						elementTypeBox.setSelectedIndex(t);
					// Linear scan of row names; the first equal name wins.
					for(int i = 0; i < dataSet.getRowCount(t); i++) {
						if(dataSet.getRowName(t, i).equals(entity)) {
							if(!probe)
								selectElement(t, i, 0);
							return true;
						}
					}
					break;
				}
			}
			// The message appears in non-probe mode whenever no element was found, including when
			// no table description matches the type.
			if(!probe)
				JOptionPane.showMessageDialog(
						UiUtils.getParentFrame(kiviatDiagram),
						"Kiviat diagram not available for element " + entity,
						"Diagram not available",
						JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
	}

}
