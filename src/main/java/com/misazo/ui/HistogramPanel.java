/*
 * Shows how the values of one metric are distributed for one element type, as a histogram or a
 * cumulative graph, next to the metric's description and statistics. refreshWithResults loads the
 * catalog and statistics, fills the element type combo and selects the first type and metric. Type
 * and metric changes pass through selectElementAndMetric, populateMetrics and onMetricChanged,
 * sharing selectedType and selectedMetric. The updatingMetrics flag stops the metric combo's
 * listener from acting while populateMetrics rebuilds the list. exportGraphs opens a reused
 * GraphExportDialog for the graph on screen, and DistributionLinker lets search actions jump to a
 * metric by name.
 */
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

class HistogramPanel extends View {

  JPanel mainPanel;
  JComboBox<String> metricCombo;
  JButton viewButton;
  JButton saveButton;
  JRadioButton cumulativeButton;
  JTextArea descriptionArea;
  StatisticsPanel detailPanel;

  // right panel
  TreeRenderer histogramView;

  JComboBox<String> elementTypeCombo;
  JPanel buttonPanel;
  JSplitPane rightSplit;
  JSplitPane leftSplit;

  GraphExportDialog graphExporter;

  ReportModel metricCatalog;
  ExportPalette statistics;

  /**
   * Index of the element type shown; -1 means nothing is selected yet, and refreshWithResults resets
   * it to -1 so the next selection always repopulates the metric list.
   */
  int selectedType = -1;
  /**
   * Index in metricCombo of the metric on display, or -1. onMetricChanged compares against it to
   * skip redrawing the same metric.
   */
  int selectedMetric = -1;

  /**
   * True only while populateMetrics rebuilds metricCombo, so the action events fired by
   * removeAllItems, addItem and setSelectedIndex are ignored.
   */
  boolean updatingMetrics = false;


  HistogramPanel() {
    initComponents();
  }

  @Override
  String getName() {
    return "Histograms";
  }

  @Override
  public String getManualPage() {
    return "BrowseMet.html";
  }

  @Override
  String getTooltip() {
    return "Show histograms with metric distributions.";
  }

  @Override
  ImageIcon getIcon() {
    return ImageUtil.getIcon("histogram.gif");
  }

  @Override
  JPanel createMainPanel() {
    return mainPanel;
  }

  @Override
  boolean isShown() {
    // The view is shown when its stored state under the name "Histograms" is 1, and 1 is the
    // default when nothing is stored.
    return AppSettings.getInstance().getViewStateInt(getName(), 1) == 1;
  }

  @Override
  JPanel createSidePanel() {
    return buttonPanel;
  }

  @Override
  ElementSearchOption[] getActions() {
    return new ElementSearchOption[]{new DistributionLinker()};
  }

  @Override
  void prepareSettings(ResultSet settings) {
    // Asks the calculation to produce metrics, which this view's catalog and statistics depend on.
    settings.requestMetrics();
  }

  private void initComponents() {
    mainPanel = new JPanel(new BorderLayout());
    metricCombo = new JComboBox<>();
    metricCombo.setToolTipText("Select metric to display");
    metricCombo.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent event) {
            onMetricChanged();
          }
        });

    JPanel graphPanel = new JPanel();
    graphPanel.setLayout(new BorderLayout());
    graphPanel.setBorder(BorderFactory.createLoweredBevelBorder());

    JPanel radioPanel = new JPanel();
    radioPanel.setBorder(BorderFactory.createEtchedBorder());

    JRadioButton histogramButton = new JRadioButton();
    histogramButton.setText("Show histogram");
    histogramButton.setMnemonic('h');
    histogramButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent event) {
            // Both radio listeners pass the cumulative button's state, so choosing this button
            // sets cumulative to false.
            histogramView.setCumulative(cumulativeButton.isSelected());
          }
        });
    histogramButton.setSelected(true);

    cumulativeButton = new JRadioButton();
    cumulativeButton.setText("Show cumulative distribution");
    cumulativeButton.setMnemonic('c');
    cumulativeButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent event) {
            histogramView.setCumulative(cumulativeButton.isSelected());
          }
        });
    ButtonGroup radioGroup = new ButtonGroup();
    radioGroup.add(histogramButton);
    radioGroup.add(cumulativeButton);

    JPanel navigatorBar = new JPanel();
    ComboNavigator.install(metricCombo, navigatorBar, "metric");

    viewButton = new JButton("Show full definition");
    viewButton.setMnemonic('f');
    viewButton.setToolTipText(
        "Show the measurement catalog with the full definition of the metric.");
    viewButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent event) {
            // Nothing is shown until both an element type and a metric are selected.
            if (selectedMetric < 0 || selectedType < 0) {
              return;
            }
            controller.runAction(
                "Metric Definition",
                metricCatalog.getTableDescription(selectedType),
                metricCatalog.getColumnName(selectedType, selectedMetric));
          }
        });
    viewButton.setEnabled(false);

    detailPanel = new StatisticsPanel();
    histogramView = new TreeRenderer();
    descriptionArea = new JTextArea();
    // Uses the statistics table's font so the description text matches the panel below it.
    descriptionArea.setFont(detailPanel.table.getFont());
    descriptionArea.setToolTipText("Description of selected metric");
    descriptionArea.setEditable(false);
    descriptionArea.setLineWrap(true);
    descriptionArea.setTabSize(2);
    descriptionArea.setWrapStyleWord(true);

    JPanel topLeftPanel = new JPanel();
    topLeftPanel.setLayout(new BorderLayout());
    Box leftTopPane = new Box(BoxLayout.Y_AXIS);
    leftTopPane.add(navigatorBar, null);
    leftTopPane.add(metricCombo, null);
    JScrollPane descScrollPane = new JScrollPane();
    leftTopPane.add(descScrollPane, null);

    topLeftPanel.add(leftTopPane, BorderLayout.NORTH);
    topLeftPanel.add(descScrollPane, BorderLayout.CENTER);
    topLeftPanel.add(viewButton, BorderLayout.SOUTH);

    descScrollPane.getViewport().add(descriptionArea, null);

    graphPanel.add(radioPanel, BorderLayout.SOUTH);
    graphPanel.add(histogramView, BorderLayout.CENTER);
    radioPanel.add(histogramButton);
    radioPanel.add(cumulativeButton);

    rightSplit = new JSplitPane();
    // Divider positions come from AppSettings here and are written back by the resize listener
    // below.
    UiUtils.setDividerLocation(rightSplit, AppSettings.getInstance().getMetricVerticalSplit(), 240);

    leftSplit = new JSplitPane();
    UiUtils.setDividerLocation(
        leftSplit, AppSettings.getInstance().getMetricHorizontalSplit(), 200);
    leftSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    leftSplit.setTopComponent(topLeftPanel);
    leftSplit.setBottomComponent(detailPanel.getComponent());

    rightSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    rightSplit.setLeftComponent(leftSplit);
    rightSplit.setRightComponent(graphPanel);
    mainPanel.add(rightSplit, BorderLayout.CENTER);

    topLeftPanel.addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent event) {
            // Fires when the top-left panel is resized, for example when a divider is dragged, and
            // saves both divider locations.
            AppSettings.getInstance().setMetricVerticalSplit(rightSplit.getDividerLocation());
            AppSettings.getInstance()
                .setMetricHorizontalSplit(leftSplit.getDividerLocation());
          }
        });

    JPanel leftPanel = new JPanel();
    elementTypeCombo = new JComboBox<>();
    elementTypeCombo.setToolTipText(
        "Select element type for which to display metric values");
    elementTypeCombo.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent event) {
            onElementTypeChanged();
          }
        });
    UiUtils.setScaledWidth(elementTypeCombo, 150);
    leftPanel.add(new JLabel("Select element type "));
    leftPanel.add(elementTypeCombo, null);
    ComboNavigator.install(elementTypeCombo, leftPanel, "element type");

    buttonPanel = new JPanel();
    saveButton = new JButton(ImageUtil.getIcon("save.gif"));
    saveButton.setMargin(ImageUtil.BUTTON_INSETS);
    saveButton.setToolTipText("Save the shown graph to a file.");
    saveButton.setEnabled(false);
    saveButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            exportGraphs();
          }
        });

    buttonPanel.add(saveButton);

    JPanel toolPanel = new JPanel(new BorderLayout());
    toolPanel.add(leftPanel, BorderLayout.WEST);
    toolPanel.add(buttonPanel, BorderLayout.EAST);
    mainPanel.add(toolPanel, BorderLayout.NORTH);
  }

  
  /**
   * A new type resets the metric and rebuilds the metric list. For the same type, a column of 0 or
   * more that differs from the shown metric is selected; a negative column or the current metric
   * changes nothing.
   */
  public void selectElementAndMetric(int type, int column) {

    if (selectedType != type) {
      selectedType = type;
      selectedMetric = -1;
      populateMetrics(type, column);
    } else {
      if (column >= 0 && selectedMetric != column) {
        // The explicit call covers a selection change the listener did not report. If the listener
        // already handled it, selectedMetric equals the index and the call returns at once.
        metricCombo.setSelectedIndex(column);
        onMetricChanged();
      }
    }
  }

  @Override
  public void refreshWithResults(CalculationRunner model) {
    // Both indices are reset so that the new catalog is treated as a new selection.
    this.selectedType = -1;
    this.selectedMetric = -1;
    this.metricCatalog = model.getMetricComputer();
    this.statistics = model.getDescriptiveStatistics();
    viewButton.setEnabled(true);
    saveButton.setEnabled(true);
    if (elementTypeCombo.getItemCount() > 0) {
      elementTypeCombo.removeAllItems();
    }
    for (int i = 0; i < metricCatalog.getTableCount(); i++) {
      elementTypeCombo.addItem(metricCatalog.getTableName(i));
    }
    // Because selectedType was just set to -1, this always goes through populateMetrics. It
    // assumes the catalog has at least one table.
    selectElementAndMetric(0, 0);
  }

  /**
   * Rebuilds metricCombo with the column names of the given type, then shows the chosen metric.
   * updatingMetrics stays set until the list is complete and the selection made.
   */
  private void populateMetrics(int type, int column) {

    updatingMetrics = true;
    if (metricCombo.getItemCount() > 0) {
      metricCombo.removeAllItems();
    }
    for (int i = 0; i < metricCatalog.getColumnCount(type); i++) {
      metricCombo.addItem(metricCatalog.getColumnName(type, i));
    }
    // A negative column falls back to the first metric. An element type with no metrics selects
    // nothing.
    if (metricCombo.getItemCount() > 0) metricCombo.setSelectedIndex(column < 0 ? 0 : column);
    updatingMetrics = false;
    // Called directly because the combo events raised during the rebuild were suppressed.
    onMetricChanged();
  }

  /**
   * Returns without work during a rebuild, when no metric is selected, or when the selection is
   * the metric already shown. Otherwise the description, statistics panel and histogram all switch
   * to the new index.
   */
  private void onMetricChanged() {
    if (updatingMetrics) {
      return;
    }
    int selectedIndex = metricCombo.getSelectedIndex();
    if (selectedIndex < 0) {
      return;
    }
    if (selectedIndex == selectedMetric) {
      return;
    }
    selectedMetric = selectedIndex;
    descriptionArea.setText(metricCatalog.getColumnDescription(selectedType, selectedIndex));
    detailPanel.setData(statistics, selectedType, selectedMetric);
    histogramView.setData(statistics, selectedType, selectedIndex);
  }

  void onElementTypeChanged() {
    int type = elementTypeCombo.getSelectedIndex();
    if (type >= 0) {
      // A type chosen in the combo always starts with its first metric.
      selectElementAndMetric(type, 0);
    }
  }

  void exportGraphs() {

    // The dialog is created once and reused, so the options set in it carry over between exports.
    if (graphExporter == null) {
      graphExporter = new GraphExportDialog(UiUtils.getParentFrame(mainPanel), errorSink);
    }
    graphExporter.setData(metricCatalog, statistics);
    // Must run before open, because open shows the modal dialog and blocks.
    graphExporter.selectCurrentGraph();

    int elementType = elementTypeCombo.getSelectedIndex();
    // With no element type selected, no dialog is shown.
    if (elementType >= 0) {
      // Graph type 0 is passed for the histogram and 1 when the cumulative button is selected. The
      // row index is 0 and no selected elements are passed.
      int type = 0;
      if (cumulativeButton.isSelected()) {
        type = 1;
      }
      UiUtils.centerOver(graphExporter, mainPanel);
      graphExporter.open(type, elementType, 0, selectedMetric, null);
    }
  }

  /**
   * Search action that opens this view at a metric named by element type description and metric
   * name.
   */
  class DistributionLinker implements ElementSearchOption {

    @Override
    public String getName() {
      return "Metric Distribution";
    }

    @Override
    public int getKind() {
      return 1;
    }

    @Override
    public String getDescription(String metric) {
      return "Show distribution of metric " + metric;
    }

    @Override
    public boolean show(String element, String metric) {
      return showDistribution(element, metric, false);
    }

    @Override
    public boolean canShow(String element, String metric) {
      return showDistribution(element, metric, true);
    }

    /**
     * Looks for the element type by its table description and the metric by its column name. When
     * checkOnly is true it only reports whether a match exists; otherwise it shows the match or a
     * message dialog. Unless only checking, the element type combo is changed as soon as the type
     * matches, even if the metric is not found.
     */
    private boolean showDistribution(String element, String metric, boolean checkOnly) {

      for (int elementType = 0; elementType < metricCatalog.getTableCount(); elementType++) {
        if (metricCatalog.getTableDescription(elementType).equals(element)) {
          // Through the combo's action listener this can already switch to the type's first metric
          // before the loop below finds the named one.
          if (!checkOnly) elementTypeCombo.setSelectedIndex(elementType);
          for (int metricNo = 0;
              metricNo < metricCatalog.getColumnCount(elementType);
              metricNo++) {
            if (metricCatalog.getColumnName(elementType, metricNo).equals(metric)) {
              if (!checkOnly) {
                selectElementAndMetric(elementType, metricNo);
              }
              return true;
            }
          }
          // Only the first type whose description matches is searched. If the metric is not found
          // there, the loop stops and the not-found path below runs.
          break;
        }
      }
      // A plain availability check stays silent; a real request that finds no match tells the user
      // with a message box.
      if (!checkOnly) {
        JOptionPane.showMessageDialog(
            UiUtils.getParentFrame(histogramView),
            "Distribution graph not available for element " + metric,
            "Diagram not available",
            JOptionPane.INFORMATION_MESSAGE);
      }
      return false;
    }
  }
}
