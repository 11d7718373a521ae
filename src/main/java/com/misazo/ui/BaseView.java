package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.misazo.config.DecimalFormatter;
import com.misazo.graphs.ExportPalette;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ReportModel;

/**
 * Base class for result views.
 * Handles UI and behavior that is common to quality model, metrics table
 * and correspondence tables.
 */
abstract class BaseView extends View {

	/** UI element: main panel */
	JPanel panel = new JPanel();

	/** Save button for export. */
	JButton saveButton;

	/** Metrics result table, can sort by category. */
	TableView table;

	/** Source data for the view. */
	ReportModel dataTable;

	/** Statistics results for the metrics view. */
	ExportPalette statistics;

	/**
	 * TRUE while the list of element types is built.
	 * Used to ignore notifications from type combo box while updating.
	 */
	boolean updating = false;

	/** The button panel contains save button and other elements. */
	JPanel buttonPanel;

	/** Combobox with list of element types. */
	JComboBox<String> elementTypeCombo;

	/** List of percentiles for highlighting. */
	JComboBox<String> percentileCombo;

	/** Whether to show the percentile selector. */
	boolean showPercentiles = true;

	/** Whether percentile highlighting is on. */
	boolean highlighting = false;

	/** Whether percentile threshold is for low quality values. */
	boolean lowPercentile = false;

	/** Whether percentile threshold was specified in stddevs */
	boolean stddevMode = false;

	/** Selected percentile or stddev index */
	int thresholdIndex;


	/**
	 * The flag must be set before buildUi runs. buildUi also calls getElementLabel and
	 * createPopupListener from this constructor, so overrides run before subclass fields are
	 * initialized.
	 */
	BaseView(boolean showPercentiles) {
		this.showPercentiles = showPercentiles;

		buildUi();
	}

	@Override
	JPanel createMainPanel() {
		return panel;
	}

	@Override
	JPanel createSidePanel() {
		return buttonPanel;
	}

	@Override
	public void refreshWithResults(CalculationRunner model) {
		// Repopulating the comboboxes fires action events; this flag makes both change handlers
		// ignore them.
		updating = true;

		// copy data sources from model
		this.dataTable = extractTable(model);
		this.statistics = model.getDescriptiveStatistics();

		// initialize percentile combobox
		if (showPercentiles) {
			if (percentileCombo.getItemCount() > 0) {
				percentileCombo.removeAllItems();
			}

			// add option to disable highlighting
			percentileCombo.addItem("nothing");

			// Add all percentiles to combobox
			DecimalFormatter format = new DecimalFormatter("###.###");

			// Percentiles are listed from the highest index down, so combobox entry k (1 to count)
			// maps to percentile index count - k. With 3 percentiles, entry 1 is index 2 and entry
			// 3 is index 0.
			for (int i = statistics.getPercentileCount() - 1; i >= 0; --i) {
				percentileCombo.addItem(format.format(statistics.getPercentileValue(i)) + "th Percentile");
			}

			// Add standard deviations to combobox
			percentileCombo.addItem("ex mean+stddev");
			// The stddev entries follow the percentiles: entry count+1 means 1 stddev, and entry
			// count+9 means 9 stddevs.
			for (int i = 2; i < 10; ++i) {
				percentileCombo.addItem("ex mean+" + i + "*stddev");
			}
		}

		// After repopulating, "nothing" is the selected item, so highlighting starts off.
		highlighting = false;

		// remove old element categories
		if (elementTypeCombo.getItemCount() > 0) {
			elementTypeCombo.removeAllItems();
		}

		// add the element types of the data table to the combobox
		for (int i = 0; i < dataTable.getTableCount(); i++) {
			this.elementTypeCombo.addItem(dataTable.getTableName(i));
		}

		// Done updating
		updating = false;

		// create tables
		table.setSource(dataTable);

		// always select the first result as default
		table.selectMetric(0, 0);

		saveButton.setEnabled(true);
	}

	/**
	 * Supplies the report data this view shows and exports.
	 */
	protected abstract ReportModel extractTable(CalculationRunner model);

	protected abstract String getElementLabel();

	/**
	 * The value is passed as the last argument to exportView; the default is false.
	 */
	protected boolean shouldSaveAll() {
		return false;
	}

	protected abstract TableView.ClickListener createPopupListener();

	/**
	 * Set up the user interface.
	 */
	private void buildUi() {
		panel.setLayout(new BorderLayout());

		Box top = Box.createVerticalBox();

		JPanel samePanel = new JPanel(new BorderLayout());

		buttonPanel = new JPanel();

		// add button to export all metrics
		saveButton = new JButton(ImageUtil.getIcon("save.gif"));
		saveButton.setMargin(ImageUtil.BUTTON_INSETS);
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener () {
			public void actionPerformed( java.awt.event.ActionEvent e ) {
				exportView(getElementLabel(), dataTable, shouldSaveAll());
			}
		});
		saveButton.setToolTipText("Save " + getElementLabel());
		buttonPanel.add(saveButton);

		JPanel northNav = new JPanel();

		// Create combobox on top to pick the visible element category
		this.elementTypeCombo = new JComboBox<>();
		elementTypeCombo.setToolTipText("Select element type to display");
		elementTypeCombo.addActionListener(new ActionListener () {
			public void actionPerformed( java.awt.event.ActionEvent e ) {
				onElementTypeChanged();
			}
	  	});

		UiUtils.setScaledWidth(elementTypeCombo, 150);

		// panel to hold combo box and percentile box
		northNav.add(new JLabel("Select element type "));
		northNav.add(this.elementTypeCombo, null);
		ComboNavigator.install(elementTypeCombo, northNav, "element type");
		samePanel.add(northNav, BorderLayout.WEST);
		samePanel.add(buttonPanel, BorderLayout.EAST);

		top.add(samePanel);


		// panel placed above the table, handed to the table view
		JPanel northTable = new JPanel(new FlowLayout(FlowLayout.LEFT));

		// create Renderer for table elements
		HighlightRenderer renderer = new HighlightRenderer();

		// create results left and right table with scrollbars
		table = new TableView(renderer, null, northTable);

		// add context menu to show model elements
		TableView.ClickListener listener = createPopupListener();
		// A null listener means the table has no context menu.
		if (listener != null) {
			table.addListener(listener);
		}

		// add combo box to enable quality highlighting
		this.percentileCombo = new JComboBox<>();
		percentileCombo.addActionListener(new ActionListener () {
			public void actionPerformed( java.awt.event.ActionEvent e ) {
				onPercentileChanged();
			}
		});
		// The combobox is always created but only shown and filled when showPercentiles is true.
		UiUtils.setScaledWidth(percentileCombo, 130);
		percentileCombo.setToolTipText("Percentiles to highlight in the table");

		// select percentile for highlighting
		if (showPercentiles) {
			northTable.add(UiUtils.spacer());
			northTable.add(new JLabel("Highlight"), null);
			northTable.add(percentileCombo, null);
		}

		// stack the header panels vertically above the table
		top.add(northTable);

		// add components to the main panel
		panel.add(top, BorderLayout.NORTH);
		panel.add(table, BorderLayout.CENTER);
	}

	/** Respond to a selection of an element type in the combobox. */
	void onElementTypeChanged() {
		if (updating) {
			return;
		}

		int index = elementTypeCombo.getSelectedIndex();
		// An empty combobox gives -1; in that case no table is selected.
		if (index >= 0) {
			table.selectMetric(index, 0);
		}
	}

	/** Respond to selection change in the highlight combobox. */
	void onPercentileChanged() {
		if (updating) {
			return;
		}

		int index = this.percentileCombo.getSelectedIndex();

		// Index 0 is "nothing" and -1 is no selection; both turn highlighting off.
		highlighting = (index > 0);
		if (highlighting) {
			if (index <= this.statistics.getPercentileCount()) {
				// percentile threshold selected -> find out if low or high
				stddevMode = false;
				// This reverses the order used in refreshWithResults. With 3 percentiles, entry 1
				// gives index 2.
				thresholdIndex = this.statistics.getPercentileCount() - index;
				// A percentile below 50 marks low values (<=); 50 and above marks high values
				// (>=).
				lowPercentile = this.statistics.getPercentileValue(thresholdIndex) < 50;
			}
			else {
				// standard deviation selected -> find out how many
				stddevMode = true;
				// For example, with 3 percentiles entry 4 gives 1 stddev and entry 12 gives 9
				// stddevs.
				thresholdIndex = index - this.statistics.getPercentileCount();
			}
		}

		// The table is refreshed even when highlighting was just turned off, so old highlights are
		// cleared.
		if (index >= 0) {
			table.refresh();
		}
	}

	/**
	 * Renderer that highlights cells that have a specific percentile, if desired.
	 */
	class HighlightRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 3813514590125942039L;

		DecimalFormatter decimalFormat = new DecimalFormatter("##.########");


		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			// Configure the component with the specified value
			this.setFont(table.getFont());

			boolean highlight = false;

			if (value instanceof Number) {
				int type = elementTypeCombo.getSelectedIndex();
				// Statistics are indexed by model column, so the view column must be converted in
				// case the columns were reordered.
				int col = table.convertColumnIndexToModel(column);
				// A column whose min equals its max has no spread. Skipping it keeps every cell
				// from matching a >= or <= percentile test.
				if (BaseView.this.highlighting && statistics.getMin(type, col) < statistics.getMax(type, col)) {
					float v = ((Number)value).floatValue();

					if (stddevMode) {
						// highlight element if quality value is X stddevs away from mean
						highlight = Math.abs(statistics.getMean(type, col) - v) >
								BaseView.this.thresholdIndex *
								statistics.getStdDev(type, col);
					}
					else {
						// highlight if value is higher or lower than percentile value
						if (lowPercentile) {
							// Low thresholds include values equal to the percentile.
							highlight = (v <= statistics.getPercentile(type, col, thresholdIndex));
						}
						else {
							highlight = (v >= statistics.getPercentile(type, col, thresholdIndex));
						}
					}
				}

				if (value instanceof Float) {
					// Floats are shown with up to 8 decimals; other numbers are shown unchanged.
					this.setValue(decimalFormat.format(((Float)value).floatValue()));
				}
				else {
					this.setValue(value);
				}
			}
			else {
				this.setValue(value);
			}

			// Highlight the cell if quality index is outside range
			if (highlight) {
				// One renderer instance is reused for all cells, so both colors must be set on
				// every call, not only when highlighting.
				super.setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			}
			else { // Ordinary value
				super.setForeground(table.getForeground());
				super.setBackground(table.getBackground());
			}

			return this;
		}
	}

    /** Data model shown in the table */
    ReportModel model;
    /**
     * Statistics of the current result, used to fill the percentile list and to compute the
     * highlight thresholds.
     */
    ExportPalette stats;

	/** Panel with controls for saving the results */
	JPanel savePanel = null;

	/**
	 * The selected index also serves as the element type index for the statistics when cells are
	 * rendered.
	 */
	JComboBox elementTypeBox;
	/**
	 * Item layout: 0 is "nothing", then the percentiles from the last index down to the first,
	 * then mean+k*stddev for k = 1..9.
	 */
	JComboBox percentileBox;

	/** Whether or not to highlight values below threshold */
	boolean useBelowThreshold = false;
	
	/** Flag to use stddev instead of percentile for highlighting */
	boolean useStddevMode = false;
	
	/** Percentile (or stddev) factor used for highlighting */
	int stddevFactor;

	/**
	 * Get the UI to display the result.
	 * @return The panel containing the result display/interaction UI.
	 */
	JPanel getMainPanel() {
    	return panel;
	}

	/**
	 * Get the panel with controls for saving the results.
	 * @return The panel containing the save controls. 
	 */
	JPanel getSavePanel() {
		return savePanel;
	}

	/**
	 * Analyze the collection of elements in a design model.
	 * @param res Provides the results of a prior model use/metric analysis.
	 */
	public void showResult(CalculationRunner res) {
		// Refilling the combo boxes fires action events; this flag makes the listeners ignore them
		// until the new model is in place.
		updating = true;

		model = extractTable(res);
		stats = res.getDescriptiveStatistics();

		if (this.showPercentiles) {
			// Initialize the "percentile" combo box with values
			if (percentileBox.getItemCount() > 0) {
				percentileBox.removeAllItems();
			}
			
			// Example with 3 percentiles p0..p2: index 0 "nothing", 1 p2, 2 p1, 3 p0, 4
			// mean+stddev, 5..12 mean+2..9*stddev.
			percentileBox.addItem("nothing");
			DecimalFormatter fmt = new DecimalFormatter("###.###");
			for (int percIndex = stats.getPercentileCount() - 1; percIndex >= 0;
					percIndex--) {
				percentileBox.addItem(fmt.format(stats.getPercentileValue(percIndex)) + "th Percentile");
			}
			percentileBox.addItem("ex mean+stddev");
			for (int i = 2; i < 10; i++) {
				percentileBox.addItem("ex mean+" + i + "*stddev");
			}
		}
		
		// The refilled percentile box starts at "nothing", so highlighting is switched off to
		// match.
		highlighting = false;
		
		if (elementTypeBox.getItemCount() > 0) {
			elementTypeBox.removeAllItems();
		}
		for (int i = 0; i < model.getTableCount(); i++) {
			elementTypeBox.addItem(model.getTableName(i));
		}

		// Pass the table the new data model
		updating = false;
		// Element type 0 matches the first item, which the combo box selects automatically when it
		// is filled.
		table.setSource(model);
		table.selectMetric(0, 0);
		
		// Saving is enabled only once a model exists, since the save action uses the current
		// model.
		saveButton.setEnabled(true);
	}

	// Implementation
	
	private void buildMetricUi() {
		// Main panel with the element type selection and the table
		panel.setLayout(new BorderLayout());
		
		Box typeBoxPanel = Box.createVerticalBox();
		JPanel northPanel = new JPanel(new BorderLayout());
		
		/* Panel with the save button */
		savePanel = new JPanel();
		saveButton = new JButton(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
		saveButton.setMargin(ImageUtil.BUTTON_INSETS);
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	exportView(getElementLabel(), model, shouldSaveAll());
		    }
		});
		saveButton.setToolTipText("Save " + getElementLabel());
		savePanel.add(saveButton);

		/* Panel for the element type selection box. */
        JPanel elementTypePanel = new JPanel();
		elementTypeBox = new JComboBox();
		elementTypeBox.setToolTipText("Select element type to display");
		elementTypeBox.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	onElementTypeBoxChanged();
		    }
		});
		UiUtils.setPreferredWidth(elementTypeBox, 150);
        elementTypePanel.add(new JLabel("Select element type "));
        elementTypePanel.add(elementTypeBox, null);
		ComboNavigator.install(elementTypeBox, elementTypePanel, "element type");

		northPanel.add(elementTypePanel, BorderLayout.WEST);
		northPanel.add(savePanel, BorderLayout.EAST);
		typeBoxPanel.add(northPanel);
		
		// Table for displaying the metric values.
        JPanel tableNorthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		table = new TableView(new HighlightCellRenderer(), null, tableNorthPanel);
		TableView.ClickListener popupListener = createPopupListener();
		if (popupListener != null) {
			table.addListener(popupListener);
		}
        
		percentileBox = new JComboBox();
		percentileBox.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	onPercentileBoxChanged();
		    }
		});
		UiUtils.setPreferredWidth(percentileBox, 130);
		percentileBox.setToolTipText("Percentiles to highlight in the table");
		
		if (this.showPercentiles) {
			tableNorthPanel.add(UiUtils.spacer());
			tableNorthPanel.add(new JLabel("Highlight"), null);
			tableNorthPanel.add(percentileBox, null);
		}

		typeBoxPanel.add(tableNorthPanel);

		panel.add(typeBoxPanel, BorderLayout.NORTH);
		panel.add(table, BorderLayout.CENTER);
	}

	/**
	 * Called when a new element type was selected.
	 */
	void onElementTypeBoxChanged() {
		// Ignore events fired while showResult refills the box.
		if (updating) return;
		
		int elemIndex = elementTypeBox.getSelectedIndex();
		if (elemIndex >= 0) {
			table.selectMetric(elemIndex, 0);
		}
	}

	/**
	 * Called when a new percentile value was selected for highlighting.
	 */
	void onPercentileBoxChanged() {
		if (updating) return;
		
		// Determine whether or not highlighting is to be shown,
		// whether it is below-threshold, and which percentile
		// or stddev factor is to be used.
		//
		int percIndex = percentileBox.getSelectedIndex();
		// Index 0 ("nothing") and -1 (empty box) both turn highlighting off.
		highlighting = percIndex > 0;
		if (this.highlighting) {
			// With n percentiles, indices 1..n map to percentile index n-idx, e.g. n=3: 1→2, 2→1,
			// 3→0. Index n+1 gives stddev factor 1.
			if (percIndex <= stats.getPercentileCount()) {
				useStddevMode = false;
				stddevFactor = stats.getPercentileCount() - percIndex;
				// Percentiles below 50 highlight the low tail (values at or below the threshold);
				// all others highlight values at or above it.
				useBelowThreshold =
					stats.getPercentileValue(stddevFactor) < 50.0F;
			} else {
				useStddevMode = true;
				stddevFactor = percIndex - stats.getPercentileCount();
			}
		}
		
		// Refresh table
		if (percIndex >= 0) {
			table.refresh();
		}
	}

	
	/**
	 * Class for rendering single cells in the metric table. Provides
	 * highlighting and number formatting.
	 */
	class HighlightCellRenderer extends DefaultTableCellRenderer {

		/**
		 * The renderer component is reused for every cell, so value and colors are set on every
		 * call.
		 */
		DecimalFormatter formatter = new DecimalFormatter("##.########");

		public Component getTableCellRendererComponent(JTable table,
		        Object value, boolean isSelected, boolean hasFocus, int row,
		        int column) {
			
			super.setFont(table.getFont());
			boolean highlight = false;
			if (value instanceof Number) {
			    int elemIndex = elementTypeBox.getSelectedIndex();
			    // Statistics are indexed by model column, which differs from the view column once
			    // the user reorders columns.
			    int modelCol = table.convertColumnIndexToModel(column);
			    
			    // See whether or not we highlight the cell, based on the
			    // percentile/stddev settings.
			    //
			    if (highlighting && stats.getMin(elemIndex, modelCol) < stats.getMax(elemIndex, modelCol)) {
			    	float val = ((Number) value).floatValue();
			    	if (useStddevMode) {
				        // Both tails are highlighted. With mean 10, stddev 2 and factor 2, values
				        // below 6 or above 14 are marked.
				        if (Math.abs(stats.getMean(elemIndex, modelCol) - val) >
				        		stddevFactor*stats.getStdDev(elemIndex, modelCol)) {
				        	highlight = true;
				        }
			    	} else {
			    		if (useBelowThreshold) {
			    			if (val <= stats.getPercentile(elemIndex, modelCol, stddevFactor)) {
			    				highlight = true;
			    			}
			    		} else {
			    			if (val >= stats.getPercentile(elemIndex, modelCol, stddevFactor)) {
			    				highlight = true;
			    			}
			    		}
			    	}
			    }

			    // Format float values with up to eight decimal places
			    if (value instanceof Float) {
				    setValue(formatter.format(((Float) value).floatValue()));
			    } else {
				    setValue(value);
			    }
			} else {
			    setValue(value);
			}
			
			if (highlight) {
				super.setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				super.setForeground(table.getForeground());
				super.setBackground(table.getBackground());
			}
			return this;
		}
	}
}
