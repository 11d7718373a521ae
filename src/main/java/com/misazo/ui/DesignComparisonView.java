/*
 * Shows how the metrics of the current design differ from those of a second design chosen by file
 * path. When a calculation of the current design finishes, refreshWithResults keeps its metric
 * values and statistics and calls compare. compare records the chosen path in the settings and
 * history, calculates the second design on a background thread, and then, on the event thread,
 * builds a MappingFiles with the relative setting and the element mappings from the settings. On
 * success, showDeltas lists the delta tables in the element type box and hands the deltas to the
 * table; on failure, the collected errors or the comparison's message are shown.
 * StatusCellRenderer colours rows by the added or deleted status it reads from the same deltas.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.misazo.config.AppSettings;
import com.misazo.graphs.ErrorEntry;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.ExportPalette;
import com.misazo.graphs.MappingFiles;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ReportModel;
import com.misazo.graphs.ResultSet;

/**
 * Design comparison view: the metric deltas between the current design and a
 * second design, per element type. Elements only in the second design are
 * shown as added, elements only in the current design as deleted; element
 * mappings pair elements whose names changed.
 */
class DesignComparisonView extends View
{
    JPanel panel = new JPanel(new BorderLayout());
    JPanel buttonPanel = new JPanel();
    FileComboPanel designChooser = new FileComboPanel("Compare with ", 'W', "Design to compare",
        "Second design (XMI file) to compare with the current one", 300);
    JCheckBox relativeBox = new JCheckBox("Relative deltas");
    JButton compareButton = new JButton("Compare");
    JButton mappingButton = new JButton("Mappings...");
    JButton saveButton = new JButton(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
    JComboBox<String> elementTypeBox = new JComboBox<String>();
    TableView table;

    /** The metric values and statistics of the current design. */
    ReportModel firstDesign;
    /**
     * Set together with firstDesign in refreshWithResults; both are captured by compare and passed
     * as the first side of the comparison.
     */
    ExportPalette firstStats;
    /** The deltas shown, null before the first comparison. */
    MappingFiles deltas;
    /**
     * Set while showDeltas refills the element type box, because removeAllItems and addItem fire
     * action events; without the flag, each refill step would call table.selectMetric before the
     * table has its new source.
     */
    boolean updating = false;

    DesignComparisonView()
    {
        buildUi();
    }

    String getName()
    {
        return "Design Comparison";
    }

    String getTooltip()
    {
        return "Compare the metrics of the design with a second design.";
    }

    String getManualPage()
    {
        return ManualHelper.compViewPage;
    }

    JPanel createMainPanel()
    {
        return panel;
    }

    JPanel createSidePanel()
    {
        return buttonPanel;
    }

    void prepareSettings(ResultSet settings)
    {
        settings.requestMetrics();
    }

    /**
     * After each calculation of the current design, the comparison is rerun with the path still
     * chosen, so the deltas follow the new results; compare does nothing if no path is chosen.
     */
    public void refreshWithResults(CalculationRunner result)
    {
        firstDesign = result.getMetricComputer();
        firstStats = result.getDescriptiveStatistics();
        compareButton.setEnabled(true);
        compare();
    }

    /**
     * The compare button is enabled only once a first design has been stored, whatever the
     * argument; the save button is not touched here.
     */
    public void setEnabled(boolean enabled)
    {
        compareButton.setEnabled(enabled && firstDesign != null);
        mappingButton.setEnabled(enabled);
    }

    private void buildUi()
    {
        designChooser.setItems(AppSettings.getInstance().getCompareDesign(),
            AppSettings.getInstance().getRecentCompareFiles());
        relativeBox.setToolTipText("Show the deltas in percent of the current design's values");
        compareButton.setToolTipText("Compare the current design with the second design");
        // Stays disabled until refreshWithResults supplies a first design to compare against.
        compareButton.setEnabled(false);
        compareButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                compare();
            }
        });
        mappingButton.setToolTipText("Edit the element mappings between the designs");
        mappingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new ElementMappingDialog(UiUtils.getParentFrame(panel), errorSink).showDialog();
            }
        });
        saveButton.setMargin(ImageUtil.BUTTON_INSETS);
        saveButton.setToolTipText("Save Design Deltas");
        // Enabled by showDeltas, so exportView is never reached before deltas exists.
        saveButton.setEnabled(false);
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportView("Design Deltas", deltas, false);
            }
        });
        buttonPanel.add(saveButton);
        elementTypeBox.setToolTipText("Select element type to display");
        elementTypeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The selected index is -1 while the box is empty; otherwise it is both the table
                // index for selectMetric and the type index that StatusCellRenderer passes to
                // getStatus.
                int index = elementTypeBox.getSelectedIndex();
                if (!updating && index >= 0) table.selectMetric(index, 0);
            }
        });
        UiUtils.setScaledWidth(elementTypeBox, 150);

        JPanel comparePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        comparePanel.add(designChooser);
        comparePanel.add(relativeBox);
        comparePanel.add(compareButton);
        comparePanel.add(mappingButton);
        JPanel typePanel = new JPanel();
        typePanel.add(new JLabel("Select element type "));
        typePanel.add(elementTypeBox);
        ComboNavigator.install(elementTypeBox, typePanel, "element type");
        JPanel typeRow = new JPanel(new BorderLayout());
        typeRow.add(typePanel, BorderLayout.WEST);
        typeRow.add(buttonPanel, BorderLayout.EAST);
        JPanel sortPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The table places its sort controls in sortPanel, which sits below the type row in the
        // north box.
        table = new TableView(new StatusCellRenderer(), new StatusCellRenderer(), sortPanel);
        Box north = Box.createVerticalBox();
        north.add(comparePanel);
        north.add(typeRow);
        north.add(sortPanel);
        panel.add(north, BorderLayout.NORTH);
        panel.add(table, BorderLayout.CENTER);
    }

    /**
     * Calculates the metrics of the second design on a thread of its own and
     * compares them with those of the current design.
     */
    void compare()
    {
        final String second = designChooser.getSelectedPath();
        // Returns before touching the settings, so an empty choice or a missing first design
        // leaves the history unchanged.
        if (firstDesign == null || second == null || second.length() == 0) return;
        AppSettings settings = AppSettings.getInstance();
        designChooser.addToHistory(second);
        settings.setCompareDesign(second);
        settings.setRecentCompareFiles(designChooser.getHistory());
        final boolean relative = relativeBox.isSelected();
        // Copies the fields into finals, so the comparison uses the first design as it was when
        // compare was called, even if refreshWithResults replaces it during the run.
        final ReportModel first = firstDesign;
        final ExportPalette firstPalette = firstStats;
        // The second design is calculated with the application settings, but with the chosen file
        // as source and metrics requested, as prepareSettings does for the current design.
        final ResultSet secondSettings = new ResultSet(settings);
        secondSettings.setSourceFile(second);
        secondSettings.requestMetrics();
        final CompareSink sink = new CompareSink();
        // Buttons stay disabled during the run; the event-thread code re-enables them whether the
        // calculation succeeds or fails.
        setEnabled(false);
        new Thread() {
            public void run() {
                // The calculation runs on this new thread, so the user interface keeps responding;
                // the sink forwards its progress and gathers its errors.
                final CalculationRunner secondModel = new CalculationRunner(sink, AppSettings.getInstance());
                final boolean ok = secondModel.runCalculation(secondSettings);
                // Swing components are only touched on the event thread, so the result is handed
                // over there before any dialog or table update.
                UiUtils.runOnEventThread(new Runnable() {
                    public void run() {
                        setEnabled(true);
                        if (!ok) {
                            ErrorDialogs.show(UiUtils.getParentFrame(panel), sink.errors);
                            return;
                        }
                        MappingFiles result = new MappingFiles();
                        result.setPercentDeltas(relative);
                        // The first and second mappings from the settings pair elements whose
                        // names differ between the designs.
                        result.setMetricMappings(AppSettings.getInstance().getFirstMappings(),
                            AppSettings.getInstance().getSecondMappings());
                        // A false result means the designs could not be compared; the earlier
                        // deltas then stay on display.
                        if (!result.compare(first, firstPalette,
                                secondModel.getMetricComputer(), secondModel.getDescriptiveStatistics())) {
                            JOptionPane.showMessageDialog(UiUtils.getParentFrame(panel),
                                result.getErrorMessage(), "Designs cannot be compared",
                                JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        showDeltas(result);
                    }
                });
            }
        }.start();
    }

    private void showDeltas(MappingFiles result)
    {
        // deltas is only replaced after a successful comparison; the renderer and the save button
        // read this field.
        deltas = result;
        updating = true;
        elementTypeBox.removeAllItems();
        for (int i = 0; i < deltas.getTableCount(); i++) {
            elementTypeBox.addItem(deltas.getTableName(i));
        }
        updating = false;
        table.setSource(deltas);
        // With no tables, the table still gets the new source, but nothing is selected.
        if (deltas.getTableCount() > 0) table.selectMetric(0, 0);
        saveButton.setEnabled(true);
        // Reports completion in the status line with a percentage of 0.
        errorSink.reportStatus("Compared with " + designChooser.getSelectedPath(), 0);
    }

    /**
     * Passes the progress of the second design's calculation on to the status
     * line and keeps its errors.
     */
    class CompareSink extends ErrorSink
    {
        /**
         * A new sink is created for each compare call, so this list only holds the errors of one
         * run.
         */
        List<ErrorEntry> errors = new ArrayList<ErrorEntry>();

        public void printMessage(String message, int percent)
        {
            errorSink.printMessage(message, percent);
        }

        public void printErrors(List<ErrorEntry> list)
        {
            errors.addAll(list);
        }
    }

    /**
     * Shows added elements in the added colour and deleted elements in the
     * deleted colour of the settings.
     */
    class StatusCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public Component getTableCellRendererComponent(JTable t, Object value,
            boolean selected, boolean focus, int row, int column)
        {
            super.getTableCellRendererComponent(t, value, selected, focus, row, column);
            // The same renderer component is reused for every cell, so its colour is reset first;
            // otherwise an added or deleted colour would carry over to the next row.
            setForeground(t.getForeground());
            int type = elementTypeBox.getSelectedIndex();
            Object model = t.getModel();
            // A single-column view is unwrapped to its source, so the row mapping below uses the
            // sorted model.
            if (model instanceof SingleColumnTableModel) model = ((SingleColumnTableModel) model).source;
            if (deltas != null && type >= 0 && model instanceof SortedTableModel) {
                // toOriginalRow maps a displayed row to its row in the delta table, because
                // getStatus uses delta order; for example, if sorting shows original row 5 first,
                // row 0 gets the status of row 5.
                int status = deltas.getStatus(type, ((SortedTableModel) model).toOriginalRow(row));
                if (status == MappingFiles.STATUS_ADDED) {
                    setForeground(AppSettings.getInstance().getAddColor());
                } else if (status == MappingFiles.STATUS_DELETED) {
                    setForeground(AppSettings.getInstance().getDelColor());
                }
            }
            return this;
        }
    }
}
