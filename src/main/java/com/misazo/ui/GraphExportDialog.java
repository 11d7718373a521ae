/*
 * Shows a modal dialog that collects graph-export options and then starts the export. The options
 * are which graph type, which graphs (the current one, all for one element type, or all), which
 * HTML pages to write, the image format, the size in pixels and the target file. The constructor
 * copies values from a DiagramSettings object into the controls, and storeSettings writes them
 * back; close and saveGraphs call it only after validateInput accepts the width and height.
 * setData must be called before open, because open and updateDescription read the catalog.
 * saveGraphs passes the settings, catalog, palette and selected elements to a GraphExporter run
 * through GraphExportThread, and ExportCallback reports the outcome back to the dialog and its
 * ErrorSink.
 */
package com.misazo.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import com.misazo.config.AppSettings;
import com.misazo.config.DiagramSettings;
import com.misazo.graphs.ErrorEntry;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.ExportPalette;
import com.misazo.graphs.GraphExporter;
import com.misazo.graphs.ReportModel;

/**
 * Controls are kept in fields so that loadSettings, storeSettings, browse and the listeners can
 * read them after buildUi creates them.
 */
class GraphExportDialog extends JDialog {

  private static final long serialVersionUID = -7124459439350589637L;

  private JComboBox<String> graphTypeCombo;
  private JRadioButton currentGraphRadio;

  private JRadioButton allGraphsRadio;
  private JRadioButton allGraphsForRadio;
  private JLabel elementTypeLabel;

  private JCheckBox eachElementTypeCheck;
  private JCheckBox eachGraphCheck;
  private JCheckBox allGraphsCheck;
  private JCheckBox framesCheck;

  private JRadioButton svgRadio;
  private JRadioButton pngRadio;
  private JRadioButton jpegRadio;

  private JTextField widthField;
  private JTextField heightField;

  private JTextField fileField;
  private JLabel selectionLabel;
  private JButton saveGraphsButton;

  private GraphFileChooser fileChooser;
  private FileFilter svgFilter;
  private FileFilter pngFilter;
  private FileFilter jpegFilter;

  /**
   * Receives the status lines written by ExportCallback, for example "Wrote graphs.".
   */
  private ErrorSink statusListener;
  /**
   * Options being edited, built from the application's diagram settings. They reach AppSettings
   * only through setDiagramSettings in close and saveGraphs, and the same object is handed to the
   * export thread.
   */
  private DiagramSettings exportSettings;

  /**
   * Table, row and column indices of the graph shown when the dialog was opened, stored in
   * the settings when an export starts.
   */
  private int tableIndex;
  private int rowIndex;
  private int columnIndex;

  private ReportModel catalog;
  private ExportPalette exportModel;

  /**
   * Passed unchanged to the export thread; it can be null, as it is when the histogram view opens
   * the dialog.
   */
  private boolean[] selectedElements;

  /**
   * Parent for the overwrite confirmation and the error dialog raised during export.
   */
  Frame owner;

  public GraphExportDialog(Frame owner, ErrorSink statusListener) {
    super(owner);
    this.owner = owner;
    this.statusListener = statusListener;
    // The stored diagram settings are wrapped in a new DiagramSettings, and that object is what
    // the dialog edits.
    this.exportSettings = new DiagramSettings(AppSettings.getInstance().getDiagramSettings());
    // Without this mask processWindowEvent would not receive the close-button event, so close()
    // would not run when the window is closed.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // Any exception from building the controls or loading the settings is printed to standard
    // error rather than passed to the caller.
    try {
      buildUi();
      pack();
      // Must follow buildUi because it writes into the controls created there. Selecting the combo
      // fires updateDescription, which does nothing yet because no catalog is set.
      loadSettings();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Must be called before open. open reads catalog at once, and saveGraphs passes both objects to
   * the export thread.
   */
  public void setData(ReportModel catalog, ExportPalette model) {
    this.catalog = catalog;
    this.exportModel = model;
  }

  /**
   * type is an index into DiagramSettings.GRAPH_TYPES. The three indices identify the graph on
   * screen and are stored in the settings only when Save Graphs is pressed.
   */
  void open(
      int type,
      int tableIndex,
      int rowIndex,
      int columnIndex,
      boolean[] selectedElements) {
    // Changing the selection fires the combo listener, which refreshes the label with the old
    // indices because the new ones are stored only below.
    graphTypeCombo.setSelectedIndex(type);
    exportSettings.setGraphType(type);

    this.tableIndex = tableIndex;
    this.rowIndex = rowIndex;
    this.columnIndex = columnIndex;
    this.selectedElements = selectedElements;
    // Refreshes again now that tableIndex, rowIndex and columnIndex hold the values for this call.
    updateDescription();

    elementTypeLabel.setText(catalog.getTableName(tableIndex));
    elementTypeLabel.setToolTipText(elementTypeLabel.getText());

    // The dialog is modal, so this call does not return until close or saveGraphs hides the
    // dialog.
    setVisible(true);
  }

  /**
   * Callers run this before open, because open blocks while the modal dialog is shown.
   */
  void selectCurrentGraph() {
    currentGraphRadio.setSelected(true);
  }

  private void buildUi() {

    getContentPane().setLayout(new BorderLayout());

    JLabel graphTypeLabel = new JLabel("Graph type to export:");
    graphTypeLabel.setDisplayedMnemonic('T');

    allGraphsRadio = new JRadioButton("all graphs");
    allGraphsRadio.setToolTipText("Export all graphs for all element types.");
    allGraphsRadio.setMnemonic('A');
    JPanel allGraphsPanel = new JPanel(new BorderLayout());
    allGraphsPanel.add(allGraphsRadio, BorderLayout.WEST);

    allGraphsForRadio = new JRadioButton("all graphs for:");
    allGraphsForRadio.setToolTipText("Export all graphs for the element type currently shown.");
    allGraphsForRadio.setMargin(new Insets(2, 2, 2, 2));
    allGraphsForRadio.setMnemonic('G');
    elementTypeLabel = new JLabel();
    JPanel allGraphsForPanel = new JPanel(new BorderLayout());
    allGraphsForPanel.add(allGraphsForRadio, BorderLayout.WEST);
    allGraphsForPanel.add(elementTypeLabel, BorderLayout.CENTER);

    currentGraphRadio = new JRadioButton("current graph:");
    currentGraphRadio.setToolTipText(
        "Export only the graph for the metric or element currently shown.");

    currentGraphRadio.setMnemonic('C');
    JPanel currentGraphPanel = new JPanel(new BorderLayout());
    currentGraphPanel.add(currentGraphRadio, BorderLayout.WEST);

    svgRadio = new JRadioButton("SVG");
    svgRadio.setToolTipText("Export graph as SVG (Scalable Vector Graphic)");
    svgRadio.setMnemonic('V');
    pngRadio = new JRadioButton("PNG");
    pngRadio.setToolTipText("Export graph as PNG (Portable Network Grapic)");
    pngRadio.setMnemonic('P');
    jpegRadio = new JRadioButton("JPEG");
    jpegRadio.setToolTipText("Export graph as JPEG Image");
    jpegRadio.setMnemonic('J');

    eachGraphCheck = new JCheckBox("each individual graph");
    eachGraphCheck.setToolTipText("Create an HTML page for each individual graph.");
    eachGraphCheck.setMnemonic('I');

    eachElementTypeCheck = new JCheckBox("each element type");
    eachElementTypeCheck.setToolTipText(
        "Create an HTML page with all graphs for one element type (e.g., all class metric graphs).");
    eachElementTypeCheck.setMnemonic('E');

    allGraphsCheck = new JCheckBox("all graphs");
    allGraphsCheck.setToolTipText(
        "Create an HTML page with all graphs for all element types.");
    allGraphsCheck.setMnemonic('L');
    framesCheck = new JCheckBox("using frames");
    framesCheck.setToolTipText("Check to use HTML frames for pages with more than one graph.");
    framesCheck.setMnemonic('U');

    selectionLabel = new JLabel("haberdasheringding");
    selectionLabel.setRequestFocusEnabled(true);
    selectionLabel.setToolTipText("");

    JLabel widthLabel = new JLabel("width:");
    // The width label's preferred width plus 10 pixels is used for both labels and both text
    // fields, so the two size rows line up.
    int labelWidth = widthLabel.getPreferredSize().width + 10;
    UiUtils.setPreferredWidth(widthLabel, labelWidth);
    widthLabel.setDisplayedMnemonic('W');

    JLabel heightLabel = new JLabel("height:");
    UiUtils.setPreferredWidth(heightLabel, labelWidth);
    heightLabel.setDisplayedMnemonic('H');

    widthField = new JTextField();
    widthField.setToolTipText("Width of graph, in pixels.");
    UiUtils.setPreferredWidth(widthField, labelWidth);

    heightField = new JTextField();
    heightField.setToolTipText("Height of graph, in pixels.");
    UiUtils.setPreferredWidth(heightField, labelWidth);
    widthLabel.setLabelFor(widthField);
    heightLabel.setLabelFor(heightField);

    // Changing the graph type only changes the selection label: kiviat graphs name a row, the
    // other types name a column.
    graphTypeCombo = new JComboBox<>(DiagramSettings.GRAPH_TYPES);
    graphTypeLabel.setLabelFor(graphTypeCombo);
    graphTypeCombo.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent action) {
            updateDescription();
          }
        });

    JButton closeButton = new JButton("Close");
    closeButton.setMnemonic('O');
    closeButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent action) {
            close();
          }
        });
    JButton helpButton = new JButton("Help");
    helpButton.setMnemonic('H');
    helpButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent action) {
            showHelp();
          }
        });
    // WHEN_IN_FOCUSED_WINDOW makes F1 open the manual page from any control in the dialog, not
    // only when the Help button has focus.
    helpButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "HELP");
    helpButton.getActionMap().put("HELP", new AbstractAction() {

		private static final long serialVersionUID = -2059484989227027700L;

		@Override
		public void actionPerformed(ActionEvent arg0) {
			showHelp();
		}
    });
    
    saveGraphsButton = new JButton("Save Graphs");
    saveGraphsButton.setMnemonic('S');
    saveGraphsButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent action) {
            saveGraphs();
          }
        });

    // Being modal is what makes open block until the dialog is hidden.
    setModal(true);
    setTitle("Export graphs");

    fileField = new JTextField();
    JLabel fileLabel = new JLabel("Save to file:");
    fileLabel.setRequestFocusEnabled(true);
    fileLabel.setDisplayedMnemonic('F');
    fileLabel.setLabelFor(fileField);
    JButton browseButton = new JButton("Browse");
    browseButton.setMnemonic('B');
    browseButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent action) {
            browse();
          }
        });

    Box box = new Box(BoxLayout.Y_AXIS);
    Box formatBox = new Box(BoxLayout.Y_AXIS);
    Box pageBox = new Box(BoxLayout.Y_AXIS);
    Box buttonBox = new Box(BoxLayout.Y_AXIS);

    // Light and shadow colours shared by the etched titled borders of the four option groups.
    Color foreground = new Color(255, 255, 228);
    Color background = new Color(155, 155, 112);
    box.setBorder(
        new TitledBorder(
            BorderFactory.createEtchedBorder(foreground, background), "Graphs to export:"));

    pageBox.setBorder(
        new TitledBorder(
            BorderFactory.createEtchedBorder(foreground, background),
            "Create one HTML page for"));

    formatBox.setBorder(
        new TitledBorder(
            BorderFactory.createEtchedBorder(foreground, background), "Format:"));

    buttonBox.setBorder(BorderFactory.createEtchedBorder());

    FlowLayout widthLayout = new FlowLayout(FlowLayout.LEFT);
    widthLayout.setHgap(5);
    JPanel widthPanel = new JPanel(widthLayout);
    widthPanel.add(widthLabel, null);
    widthPanel.add(widthField, null);
    JPanel heightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    heightPanel.add(heightLabel, null);
    heightPanel.add(heightField, null);
    Box sizeBox = new Box(BoxLayout.Y_AXIS);
    sizeBox.setBorder(
        new TitledBorder(
            BorderFactory.createEtchedBorder(foreground, background), "Size:"));
    sizeBox.add(widthPanel, null);
    sizeBox.add(heightPanel, null);

    JPanel fileRow = new JPanel(new BorderLayout(5, 5));

    JPanel topPanel = new JPanel(new BorderLayout(5, 5));
    topPanel.setBorder(null);
    topPanel.add(graphTypeLabel, BorderLayout.WEST);
    topPanel.add(graphTypeCombo, BorderLayout.CENTER);
    getContentPane().add(topPanel, BorderLayout.NORTH);

    box.add(currentGraphPanel, null);
    box.add(allGraphsForPanel, null);

    box.add(allGraphsPanel, null);

    // A 2×2 grid, filled row by row: the graph selection and HTML page options on top, the format
    // and size below.
    JPanel centerPanel = new JPanel(new GridLayout(2, 2));
    centerPanel.add(box, null);
    centerPanel.add(pageBox, null);
    centerPanel.add(formatBox, null);
    centerPanel.add(sizeBox, null);

    getContentPane().add(centerPanel, BorderLayout.CENTER);

    formatBox.add(svgRadio, null);
    formatBox.add(pngRadio, null);
    formatBox.add(jpegRadio, null);

    pageBox.add(eachGraphCheck, null);
    pageBox.add(eachElementTypeCheck, null);
    pageBox.add(allGraphsCheck, null);
    pageBox.add(framesCheck, null);

    fileRow.setBorder(null);
    fileRow.add(fileLabel, BorderLayout.WEST);
    fileRow.add(fileField, BorderLayout.CENTER);
    fileRow.add(browseButton, BorderLayout.EAST);
    buttonBox.add(fileRow, null);

    JPanel bottomPanel = new JPanel();
    bottomPanel.add(saveGraphsButton);
    bottomPanel.add(helpButton);
    bottomPanel.add(closeButton);
    buttonBox.add(bottomPanel);
    getContentPane().add(buttonBox, BorderLayout.SOUTH);

    // Each group allows only one selected button: one scope for the graphs to export and one image
    // format.
    ButtonGroup graphGroup = new ButtonGroup();
    graphGroup.add(currentGraphRadio);
    graphGroup.add(allGraphsForRadio);
    graphGroup.add(allGraphsRadio);
    ButtonGroup formatGroup = new ButtonGroup();
    formatGroup.add(svgRadio);
    formatGroup.add(pngRadio);
    formatGroup.add(jpegRadio);

    currentGraphPanel.add(selectionLabel, BorderLayout.CENTER);

    // Kept in fields because browse compares the chooser's chosen filter against these exact
    // objects to set the format radio.
    svgFilter = new SvgFileType();
    pngFilter = new FileExtensionFilter("PNG images", ".png");
    jpegFilter = new JpegFileType();
  }

  @Override
  protected void processWindowEvent(WindowEvent evt) {
    // close() runs before the default window handling in the superclass.
    if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
      close();
    }
    super.processWindowEvent(evt);
  }

  /**
   * Invalid width or height leaves the dialog open. Otherwise the options are stored in
   * AppSettings even though nothing is exported.
   */
  void close() {
    if (!validateInput()) {
      return;
    }
    storeSettings(exportSettings);
    AppSettings.getInstance().setDiagramSettings(exportSettings);
    setVisible(false);
  }

  void saveGraphs() {

    if (!validateInput()) {
      return;
    }

    // Re-enabled only by ExportCallback, in finish or printErrors, so a second export cannot be
    // started while one is reported as running.
    saveGraphsButton.setEnabled(false);

    storeSettings(exportSettings);
    AppSettings.getInstance().setDiagramSettings(exportSettings);
    // The indices saved by open tell the exporter which graph is the current one; setDimension
    // receives the column index.
    exportSettings.setTable(tableIndex);
    exportSettings.setRow(rowIndex);
    exportSettings.setDimension(columnIndex);

    GraphExporter exporter =
        new GraphExporter(
            new ExportCallback(), AppSettings.getInstance(), new OverwriteConfirm(owner));
    // The export runs through start(), and the dialog is hidden as soon as start returns.
    new GraphExportThread(
            exporter,
            exportSettings,
            catalog,
            exportModel,
            selectedElements)
        .start();

    setVisible(false);
  }

  void browse() {
    // The chooser and its three filters are created once and reused for later calls.
    if (fileChooser == null) {
      fileChooser = new GraphFileChooser();
      fileChooser.addChoosableFileFilter(svgFilter);
      fileChooser.addChoosableFileFilter(pngFilter);
      fileChooser.addChoosableFileFilter(jpegFilter);
      fileChooser.setApproveButtonText("OK");
    }
    // Preselects the filter matching the format radio, with JPEG as the fallback when neither SVG
    // nor PNG is selected.
    if (svgRadio.isSelected()) {
      fileChooser.setFileFilter(svgFilter);
    } else if (pngRadio.isSelected()) {
      fileChooser.setFileFilter(pngFilter);
    } else {
      fileChooser.setFileFilter(jpegFilter);
    }

    // When the user approves, the format radio follows the filter they picked, so picking the PNG
    // filter switches the format to PNG. On cancel nothing changes.
    if (fileChooser.chooseSaveFile("Choose file name to save graphs", fileField)) {
      if (fileChooser.getFileFilter() == svgFilter) {
        svgRadio.setSelected(true);
      }
      if (fileChooser.getFileFilter() == pngFilter) {
        pngRadio.setSelected(true);
      }
      if (fileChooser.getFileFilter() == jpegFilter) {
        jpegRadio.setSelected(true);
      }
    }
  }

  void showHelp() {
    new ManualHelper().showManualPage("ExGraphs.html", this);
  }

  private void updateDescription() {
    // Does nothing until setData has supplied a catalog, which is the case when loadSettings runs
    // in the constructor.
    if (catalog != null) {
      // The kiviat graph type labels the selection with a row name from rowIndex; the other types
      // use a column name from columnIndex.
      if (graphTypeCombo.getSelectedIndex() == DiagramSettings.CHART_KIVIAT) {
        selectionLabel.setText(catalog.getRowName(tableIndex, rowIndex));
      } else {
        selectionLabel.setText(catalog.getColumnName(tableIndex, columnIndex));
      }
      selectionLabel.setToolTipText(selectionLabel.getText());
    }
  }

  /**
   * Export scope 0 selects the current graph, 1 all graphs for the element type and 2 all graphs.
   * A stored scope or format outside these values leaves its group with no selection.
   */
  private void loadSettings() {
    graphTypeCombo.setSelectedIndex(exportSettings.getGraphType());
    currentGraphRadio.setSelected(exportSettings.getExportScope() == 0);
    allGraphsForRadio.setSelected(exportSettings.getExportScope() == 1);
    allGraphsRadio.setSelected(exportSettings.getExportScope() == 2);
    eachGraphCheck.setSelected(exportSettings.isWriteHtmlPage());
    eachElementTypeCheck.setSelected(exportSettings.isWriteGroupPage());
    allGraphsCheck.setSelected(exportSettings.isWriteIndexPage());
    framesCheck.setSelected(exportSettings.isUseFrames());
    svgRadio.setSelected(exportSettings.getImageFormat() == DiagramSettings.FORMAT_SVG);
    pngRadio.setSelected(exportSettings.getImageFormat() == DiagramSettings.FORMAT_PNG);
    jpegRadio.setSelected(exportSettings.getImageFormat() == DiagramSettings.FORMAT_JPEG);
    widthField.setText(Integer.toString(exportSettings.getWidth()));
    heightField.setText(Integer.toString(exportSettings.getHeight()));
    fileField.setText(exportSettings.getFileName());
  }

  /**
   * Reverses loadSettings. Scope falls back to 2 and format to JPEG when neither earlier radio is
   * selected.
   */
  private void storeSettings(DiagramSettings settings) {

    settings.setGraphType(graphTypeCombo.getSelectedIndex());

    // all graphs, current element type or diagram.
    if (currentGraphRadio.isSelected()) {
      settings.setExportScope(0);
    } else if (allGraphsForRadio.isSelected()) {
      settings.setExportScope(1);
    } else {
      settings.setExportScope(2);
    }

    settings.setWriteHtmlPage(eachGraphCheck.isSelected());
    settings.setWriteGroupPage(eachElementTypeCheck.isSelected());
    settings.setWriteIndexPage(allGraphsCheck.isSelected());
    settings.setUseFrames(framesCheck.isSelected());

    if (svgRadio.isSelected()) {
      settings.setImageFormat(DiagramSettings.FORMAT_SVG);
    } else if (pngRadio.isSelected()) {
      settings.setImageFormat(DiagramSettings.FORMAT_PNG);
    } else {
      settings.setImageFormat(DiagramSettings.FORMAT_JPEG);
    }

    // parseInt throws NumberFormatException on non-numeric text, so both callers run validateInput
    // first.
    settings.setSize(Integer.parseInt(widthField.getText()), Integer.parseInt(heightField.getText()));

    exportSettings.setFileName(fileField.getText());
  }

  /**
   * Width is checked first; if it fails, height is not checked, so at most one error message
   * appears.
   */
  private boolean validateInput() {
    if (!validateField(widthField, "width")) {
      return false;
    }
    return validateField(heightField, "height");
  }

  /**
   * Non-integer text, including values too large for an int such as "99999999999", shows an error,
   * moves focus back to the field and returns false. A number below 25, such as "10" or "-5", is
   * replaced with "25" and accepted.
   */
  private boolean validateField(JTextField field, String kind) {
    String msg = null;
    try {
      int i = Integer.parseInt(field.getText());
      if (i < 25) {
        field.setText("25");
      }
    } catch (NumberFormatException exc) {
      msg = "Please specify a valid integer for graph " + kind + ".";
    }
    if (msg != null) {
      JOptionPane.showMessageDialog(
          GraphExportDialog.this,
          msg,
          "Invalid graph " + kind,
          JOptionPane.ERROR_MESSAGE);
      field.requestFocus();
      return false;
    }
    return true;
  }

  /**
   * Reports the end of an export to the status sink and restores the dialog's controls.
   */
  class ExportCallback extends ErrorSink {
    @Override
    public void finish() {
      // Scope 0 means one graph, so "Wrote graph."; any other scope gives "Wrote graphs.".
      if (exportSettings.getExportScope() == 0) {
        statusListener.showStatus("Wrote graph.", 0);
      } else {
        statusListener.showStatus("Wrote graphs.", 0);
      }
      saveGraphsButton.setEnabled(true);
    }

    @Override
    public void printMessage(String message, int type) {
      statusListener.showStatus(message, type);
    }

    /**
     * After listing the errors it shows the modal dialog again, so the user can change the options
     * and retry with the save button enabled.
     */
    @Override
    public void printErrors(List<ErrorEntry> errors) {
      ErrorDialogs.show(owner, errors);
      saveGraphsButton.setEnabled(true);
      setVisible(true);
    }
  }
}
