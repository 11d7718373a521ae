package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import com.misazo.config.AppSettings;
import com.misazo.graphs.ExportPalette;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ReportModel;
import com.misazo.graphs.ResultSet;
import com.misazo.graphs.TreeRenderer;

/**
 * View for displaying metric distributions.
 * 
 */
class MetricDistributionView extends View {

	/** Main UI panel */
	JPanel mainPanel;

	/**
	 * Lists the metrics of the selected element type; the item index equals the metric index in
	 * metricModel.
	 */
	JComboBox metricBox;

	/** Button to show full metric definition */
	JButton definitionButton;

	/** Button to save the histogram graph */
	JButton saveButton;

	/** Button to toggle display of cumulative metric distribution */
	JRadioButton cumulativeRadio;

	/** TextArea to show current metric description */
	JTextArea descriptionArea;

	/** Panel for displaying the metric value for all elements */
	StatisticsPanel statsPanel;

	/** Panel for displaying the metric distribution */
	TreeRenderer distributionChart;

	/** Element type selection box */
	JComboBox elementTypeBox;

	/** Panel with controls for saving results */
	JPanel savePanel;

	/**
	 * Panel splitter between the description side and the histogram.
	 */
	JSplitPane horizontalSplit;
	
	/**
	 * Panel splitter between the metric description and the graph panel.
	 */
	JSplitPane verticalSplit;
	
	/**
	 * Object that handles the actual "save as image" task.
	 */
	GraphExportDialog graphSaver;
	
    /** Model listing the (filtered) elements with their metrics */
    ReportModel metricModel;
    /**
     * Statistics passed to both graphs and to the exporter.
     */
    ExportPalette stats;

	/** Currently selected element type index (-1 == none) */
	int selectedType = -1;
	
	/** Currently selected metric index (-1 == none) */
	int selectedMetric = -1;
	
    /** flag to indicate that JComboBox is being updated programmatically */
    boolean updating = false;
    
	/**
	 * Every component and panel is created here, so createMainPanel and createSidePanel return
	 * ready panels.
	 */
	MetricDistributionView() {
		buildUi();
	}

	//
	// View methods
	//
	
    String getName() {
    	// isShown reads the view state under this name, so changing the text changes the key of
    	// the stored setting.
    	return "Histograms";
    }
    
	String getManualPage() {
		// Same file name as ManualHelper.browseMetricsPage.
		return "BrowseMet.html";
	}

	String getTooltip() {
		return "Show histograms with metric distributions.";
	}

	ImageIcon getIcon() {
		return ImageUtil.getIcon(ImageUtil.HISTOGRAM_ICON);
	}
	
	JPanel createMainPanel() {
		return mainPanel;
	}

	boolean isShown() {
		// The tab is shown by default only when the stored view state for this tab's name is 1.
		return AppSettings.getInstance().getViewStateInt(getName(), 1) == 1;
	}

	JPanel createSidePanel() {
		return savePanel;
	}


	@Override
	void prepareSettings(ResultSet settings) {
		settings.requestMetrics();
	}

	@Override
	ElementSearchOption[] getActions() {
		ElementSearchOption[] modes = {
				new DistributionAction()
		};
		return modes;
	}

	//
	// Implementation
	//
	
	private void buildUi() {
		mainPanel = new JPanel(new BorderLayout());
		
		metricBox = new JComboBox();
		metricBox.setToolTipText("Select metric to display");
		// addItem and setSelectedIndex also fire this listener; onMetricChanged ignores those
		// calls while updating is set.
		metricBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onMetricChanged();
			}
		});

		JPanel histogramPanel = new JPanel();
		histogramPanel.setLayout(new BorderLayout());
		histogramPanel.setBorder(BorderFactory.createLoweredBevelBorder());

		JPanel optionPanel = new JPanel();
		optionPanel.setBorder(BorderFactory.createEtchedBorder());

		JRadioButton histogramRadio = new JRadioButton();
		histogramRadio.setText("Show histogram");
		histogramRadio.setMnemonic('h');
		histogramRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both radio buttons share this handler; the button group keeps cumulativeRadio's
				// state consistent with the choice.
				distributionChart.setCumulative(cumulativeRadio.isSelected());
			}
		});
		// setSelected fires no action event, so the listener above does not run before
		// distributionChart exists.
		histogramRadio.setSelected(true);

		cumulativeRadio = new JRadioButton();
		cumulativeRadio.setText("Show cumulative distribution");
		cumulativeRadio.setMnemonic('c');
		cumulativeRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				distributionChart.setCumulative(cumulativeRadio.isSelected());
			}
		});

		ButtonGroup bg = new ButtonGroup();
		bg.add(histogramRadio);
		bg.add(cumulativeRadio);

		JPanel boxPanel = new JPanel();
		ComboNavigator.install(metricBox, boxPanel, "metric");
		
		definitionButton = new JButton("Show full definition");
		definitionButton.setMnemonic('f');
		definitionButton.setToolTipText(
				"Show the measurement catalog with the full definition of the metric.");
		definitionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Both indices are -1 until refreshWithResults has been called.
				if (selectedMetric >= 0 && selectedType >= 0) {
					controller.runAction("Metric Definition",
							metricModel.getTableDescription(selectedType),
							metricModel.getColumnName(selectedType, selectedMetric));
				}
			}
		});
		// Enabled in refreshWithResults, once metricModel is set; the listener above reads it.
		definitionButton.setEnabled(false);

		// statsPanel is created first because the description area takes its font from
		// statsPanel's table.
		statsPanel = new StatisticsPanel();
		distributionChart = new TreeRenderer();
		descriptionArea = new JTextArea();
		descriptionArea.setFont(statsPanel.table.getFont());
		descriptionArea.setToolTipText("Description of selected metric");
		descriptionArea.setEditable(false);
		descriptionArea.setLineWrap(true);
		descriptionArea.setTabSize(2);
		descriptionArea.setWrapStyleWord(true);
		
		JPanel descriptionPanel = new JPanel();
		descriptionPanel.setLayout(new BorderLayout());
		Box box = new Box(BoxLayout.Y_AXIS);
		box.add(boxPanel, null);
		box.add(metricBox, null);
		JScrollPane scroll = new JScrollPane();
		box.add(scroll, null);
		descriptionPanel.add(box, BorderLayout.NORTH);
		descriptionPanel.add(scroll, BorderLayout.CENTER);
		descriptionPanel.add(definitionButton, BorderLayout.SOUTH);

		scroll.getViewport().add(descriptionArea, null);
		histogramPanel.add(optionPanel, BorderLayout.SOUTH);
		histogramPanel.add(distributionChart, BorderLayout.CENTER);

		optionPanel.add(histogramRadio);
		optionPanel.add(cumulativeRadio);

		horizontalSplit = new JSplitPane();
		// horizontalSplit is restored from the "vertical" setting and verticalSplit from the
		// "horizontal" one; the resize listener below writes them back in the same pairing.
		horizontalSplit.setDividerLocation(AppSettings.getInstance().getMetricVerticalSplit());
		verticalSplit =  new JSplitPane();
		verticalSplit.setDividerLocation(AppSettings.getInstance().getMetricHorizontalSplit());
		verticalSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
		verticalSplit.setTopComponent(descriptionPanel);
		verticalSplit.setBottomComponent(statsPanel.getComponent());
		horizontalSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		horizontalSplit.setLeftComponent(verticalSplit);
		horizontalSplit.setRightComponent(histogramPanel);

		mainPanel.add(horizontalSplit, BorderLayout.CENTER);

		// Divider positions are restored from the settings above and saved back whenever the
		// description panel is resized.
		descriptionPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				AppSettings.getInstance().setMetricVerticalSplit(horizontalSplit.getDividerLocation());
				AppSettings.getInstance().setMetricHorizontalSplit(verticalSplit.getDividerLocation());
			}
		});

		/* Panel with element type select and the "save as graphics" button */
        JPanel elementTypePanel = new JPanel();
		elementTypeBox = new JComboBox();
		elementTypeBox.setToolTipText("Select element type for which to display metric values");
		elementTypeBox.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	onElementTypeChanged();
		    }
		});
		UiUtils.setPreferredWidth(elementTypeBox, 150);
        elementTypePanel.add(new JLabel("Select element type "));
        elementTypePanel.add(elementTypeBox, null);
		ComboNavigator.install(elementTypeBox, elementTypePanel, "element type");

		savePanel = new JPanel();
		saveButton = new JButton(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
		saveButton.setMargin(ImageUtil.BUTTON_INSETS);
		saveButton.setToolTipText("Save the shown graph to a file.");
		// Enabled in refreshWithResults, when there are results to export.
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	saveGraph();
		    }
		});
		savePanel.add(saveButton);
		
        JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(elementTypePanel, BorderLayout.WEST);
		northPanel.add(savePanel, BorderLayout.EAST);

		mainPanel.add(northPanel, BorderLayout.NORTH);
	}
	
	/**
	 * Programmatically show the metric distribution of a specific
	 * element.
	 * @param elemIndex The element type index.
	 * @param metricIndex The index of the metric to select, or -1.
	 */
	public void selectElement(int elemIndex, int metricIndex) {
		// Resetting selectedMetric keeps onMetricChanged from treating the first metric of the new
		// type as a re-selection.
		if (selectedType != elemIndex) {
			selectedType = elemIndex;
			selectedMetric = -1;
			populateMetrics(elemIndex, metricIndex);
		} else if (metricIndex >= 0 && selectedMetric != metricIndex) {
    		// With updating false, this already runs onMetricChanged through the listener; the
    		// explicit call then finds the selection unchanged and returns.
    		metricBox.setSelectedIndex(metricIndex);
    		onMetricChanged();			
		}
	}

	/**
	 * Analyze the collection of elements in a design model.
	 * @param res Provides the metric table and its statistics.
	 */
	public void refreshWithResults(CalculationRunner res) {
    	// The reset forces the refill below to rebuild the metric list, even if type 0 was shown
    	// before.
    	selectedType = -1;
    	selectedMetric = -1;

    	// The model and the statistics are replaced together, so all index lookups below refer to
    	// the same results.
    	metricModel = res.getMetricComputer();
    	stats = res.getDescriptiveStatistics();
		definitionButton.setEnabled(true);
		saveButton.setEnabled(true);
	
		// These updates are not guarded by a flag. The first addItem selects item 0 and, via
		// onElementTypeChanged, already shows type 0; the later call then finds it selected.
		if (elementTypeBox.getItemCount() > 0) {
			// Clearing fires the listener with no selection; onElementTypeChanged ignores index
			// -1.
			elementTypeBox.removeAllItems();
		}
		// Item i in elementTypeBox is table i in metricModel, which the selection handlers rely
		// on.
		for (int i = 0; i < metricModel.getTableCount(); i++) {
			elementTypeBox.addItem(metricModel.getTableName(i));
		}
	    selectElement(0, 0);
	}

	/**
	 * Fill the metric combo box with metrics for all elements of a type.
	 * @param elemIndex the index (in the metrics table) of the element type
	 * @param metricIndex If >= 0, the metric to select after the update. Otherwise,
	 *   the first metric is selected.
	 */
	private void populateMetrics(int elemIndex, int metricIndex) {
		// Suppresses onMetricChanged for each added item; it is called once explicitly at the end.
		updating = true;
		
		if (metricBox.getItemCount() > 0) {
			metricBox.removeAllItems();
		}
		// Item j in metricBox is column j of this element type.
		for (int j = 0; j < metricModel.getColumnCount(elemIndex); j++) {
			metricBox.addItem(metricModel.getColumnName(elemIndex, j));
		}
		// The element type must have at least one metric and metricIndex must be in range,
		// otherwise setSelectedIndex throws.
		metricBox.setSelectedIndex(metricIndex < 0 ? 0 : metricIndex);
		// Cleared before the explicit call, which would otherwise return at once.
		updating = false;
		onMetricChanged();
	}

	/**
	 * Called when a new metric was selected from the combo box.
	 */
	private void onMetricChanged() {
	    if (updating) return;
		
	    int selection = metricBox.getSelectedIndex();
	    // The index is -1 while the box is empty.
	    if (selection < 0) return;
	
	    // Programmatic re-selection - do nothing
	    if (selection == selectedMetric) return;
	    
	    selectedMetric = selection;
	
	    // Update the description and the graphs
	    descriptionArea.setText(metricModel.getColumnDescription(selectedType, selection));
	    // Both panels get the same statistics and indices; selectedMetric equals selection at this
	    // point.
	    statsPanel.setData(stats, selectedType, selectedMetric);
	    distributionChart.setData(stats, selectedType, selection);
	}

	/**
	 * Called when a new element type was selected.
	 */
	void onElementTypeChanged() {
		int elemIndex = elementTypeBox.getSelectedIndex();
		if (elemIndex >= 0) {
			// A change of type always starts at its first metric.
			selectElement(elemIndex, 0);
		}
	}

	/**
	 * Show dialog to export currently shown graphs to an image
	 * file.
	 */
	void saveGraph() {
		// The exporter is created once and reused; its data is refreshed on every save.
		if (graphSaver == null) {
			graphSaver = new GraphExportDialog(
					UiUtils.getParentFrame(mainPanel),
					errorSink);
		}
		// Set on every save, so a reused dialog always exports the current results.
		graphSaver.setData(metricModel, stats);
		graphSaver.selectCurrentGraph();
		
		int elemIndex = elementTypeBox.getSelectedIndex();
		if (elemIndex >= 0) {
			int graphIndex = 0;
			// Graph index 0 is the histogram and 1 the cumulative distribution, matching the radio
			// buttons.
			if (cumulativeRadio.isSelected()) {
				graphIndex = 1;
			}
			UiUtils.centerOver(graphSaver, mainPanel);
			graphSaver.open(graphIndex, elemIndex, 0, selectedMetric, null);
		}
	}
	
	// Implementation of metric view modes

	class DistributionAction implements ElementSearchOption {

		public String getName() {
			return "Metric Distribution";
		}

		public int getKind() {
			return 1;
		}
		
		public String getDescription(String metricName) {
			return "Show distribution of metric " + metricName;
		}
		
		public boolean show(String elementName, String metricName) {
			return locate(elementName, metricName, false);
		}

		public boolean canShow(String elementName, String metricName) {
			return locate(elementName, metricName, true);
		}
		
		/**
		 * Only the first element type with a matching name is searched. Unless testOnly is set, a
		 * match changes elementTypeBox's selection, which fires onElementTypeChanged.
		 */
		private boolean locate(String elementName, String metricName, boolean testOnly) {
			for (int i = 0; i < metricModel.getTableCount(); i++) {
				if (metricModel.getTableDescription(i).equals(elementName)) {		    	
					if (!testOnly) elementTypeBox.setSelectedIndex(i);
					for (int j = 0; j < metricModel.getColumnCount(i); j++) {
						if (metricModel.getColumnName(i, j).equals(metricName)) {
							if (!testOnly) {
								// The type is already selected above, so this takes the same-type
								// branch and only applies metric j.
								selectElement(i, j);
							}
							return true;
						}
					}
					// A matching type without the metric ends the search and falls through to the
					// message.
					break;
				}
			}
			// The message is shown only on a real request, never on a test.
			if (!testOnly) {
				JOptionPane.showMessageDialog(UiUtils.getParentFrame(distributionChart),
						"Distribution graph not available for element " + metricName,
						"Diagram not available",
						JOptionPane.INFORMATION_MESSAGE);
			}
			return false;
		}
	}
}
