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

import com.misazo.output.AnalysisResult;
import com.misazo.output.ColumnSource;
import com.misazo.output.ReportWriter;
import com.misazo.config.DecimalFormatter;

/**
 * Base class of views that feature a metric view.
 */
abstract class MetricView extends TabBase {

	/** Main UI panel */
	JPanel panel = new JPanel();
	
	/** Button to save the table contents. */
	JButton saveButton;
    
    /** Table to show matching elements and metric values */
	GridView table;
    
    /** Data model shown in the table */
    ColumnSource model;
    /**
     * Statistics of the current result, used to fill the percentile list and to compute the
     * highlight thresholds.
     */
    ReportWriter stats;
    
	/** Flag to indicate that UI components are being updated programmatically */
    boolean updating = false;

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
	
	/** Whether or not to offer highlighting by percentile */
	boolean showPercentiles = true;
	
	/** Whether or not to highlight table cells */
	boolean highlighting = false;
	
	/** Whether or not to highlight values below threshold */
	boolean useBelowThreshold = false;
	
	/** Flag to use stddev instead of percentile for highlighting */
	boolean useStddevMode = false;
	
	/** Percentile (or stddev) factor used for highlighting */
	int stddevFactor;

	/**
	 * buildUi runs inside this constructor and calls getSaveLabel and createHighlighter. Subclass
	 * overrides therefore run before the subclass's own fields are initialized.
	 */
	MetricView(boolean showPercentiles) {
		this.showPercentiles = showPercentiles;
		buildUi();
	}
	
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
	public void showResult(AnalysisResult res) {
		// Refilling the combo boxes fires action events; this flag makes the listeners ignore them
		// until the new model is in place.
		updating = true;

		model = createModel(res);
		stats = res.getStatistics();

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
				percentileBox.addItem(fmt.format(stats.getPercentile(percIndex)) + "th Percentile");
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
		for (int i = 0; i < model.getElementTypeCount(); i++) {
			elementTypeBox.addItem(model.getElementTypeLabel(i));
		}

		// Pass the table the new data model
		updating = false;
		// Element type 0 matches the first item, which the combo box selects automatically when it
		// is filled.
		table.setDataModel(model);
		table.showTable(0, 0);
		
		// Saving is enabled only once a model exists, since the save action uses the current
		// model.
		saveButton.setEnabled(true);
	}

	/**
	 * Provide a label for the table that is displayed when saving it.
	 */
	protected abstract String getSaveLabel();

	/**
	 * Create the data model for the grid view.
	 */
	protected abstract ColumnSource createModel(AnalysisResult res);

	/**
	 * Option passed on when saving the table.
	 */
	protected boolean isSaveAllowed() {
		return false;
	}
	
	/**
	 * Provides a custom cell highlighter for the table (or null).
	 */
	protected abstract GridView.CellListener createHighlighter();
	
	// Implementation
	
	private void buildUi() {
		// Main panel with the element type selection and the table
		panel.setLayout(new BorderLayout());
		
		Box typeBoxPanel = Box.createVerticalBox();
		JPanel northPanel = new JPanel(new BorderLayout());
		
		/* Panel with the save button */
		savePanel = new JPanel();
		saveButton = new JButton(ResourceIcons.getIcon(ResourceIcons.saveIcon));
		saveButton.setMargin(ResourceIcons.buttonMargin);
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	saveTable(getSaveLabel(), model, isSaveAllowed());
		    }
		});
		saveButton.setToolTipText("Save " + getSaveLabel());
		savePanel.add(saveButton);

		/* Panel for the element type selection box. */
        JPanel elementTypePanel = new JPanel();
		elementTypeBox = new JComboBox();
		elementTypeBox.setToolTipText("Select element type to display");
		elementTypeBox.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	onElementTypeChanged();
		    }
		});
		SwingHelper.setPreferredWidth(elementTypeBox, 150);
        elementTypePanel.add(new JLabel("Select element type "));
        elementTypePanel.add(elementTypeBox, null);
		new ComboNavigator(elementTypeBox, elementTypePanel, "element type");

		northPanel.add(elementTypePanel, BorderLayout.WEST);
		northPanel.add(savePanel, BorderLayout.EAST);
		typeBoxPanel.add(northPanel);
		
		// Table for displaying the metric values.
        JPanel tableNorthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		table = new GridView(new HighlightCellRenderer(), null, tableNorthPanel);
		GridView.CellListener highlighter = createHighlighter();
		if (highlighter != null) {
			table.setCellListener(highlighter);
		}
        
		percentileBox = new JComboBox();
		percentileBox.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	onPercentileChanged();
		    }
		});
		SwingHelper.setPreferredWidth(percentileBox, 130);
		percentileBox.setToolTipText("Percentiles to highlight in the table");
		
		if (this.showPercentiles) {
			tableNorthPanel.add(SwingHelper.createSpacer());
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
	void onElementTypeChanged() {
		// Ignore events fired while showResult refills the box.
		if (updating) return;
		
		int elemIndex = elementTypeBox.getSelectedIndex();
		if (elemIndex >= 0) {
			table.showTable(elemIndex, 0);
		}
	}

	/**
	 * Called when a new percentile value was selected for highlighting.
	 */
	void onPercentileChanged() {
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
					stats.getPercentile(stddevFactor) < 50.0F;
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
			    if (highlighting && stats.getMinimum(elemIndex, modelCol) < stats.getMaximum(elemIndex, modelCol)) {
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
			    			if (val <= stats.getPercentileValue(elemIndex, modelCol, stddevFactor)) {
			    				highlight = true;
			    			}
			    		} else {
			    			if (val >= stats.getPercentileValue(elemIndex, modelCol, stddevFactor)) {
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
