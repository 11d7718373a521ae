/*
 * Shows a kiviat diagram for one model element, picked through an element-type combo box and a
 * tree navigator, next to a table that counts how many of the element's metrics fall into each
 * percentile band. refreshWithResults must run first: it takes the report model and descriptive
 * statistics from a calculation run, sizes the counts, selected and colors arrays by the
 * percentile count, refills the combo box and shows the first element. showElement then switches
 * type or element and calls refresh, which recounts the bands and hands the data to the diagram.
 * The selected array is shared by the table model, the diagram and the export dialog, so a toggled
 * draw flag reaches all of them. Table rows list percentiles in reverse order, highest first.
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
 * View that shows kiviat diagrams for model elements.
 */
class KiviatDiagramView extends View implements Refreshable
{
    JPanel mainPanel;
    JTable percentileTable;
    JTextArea descriptionArea;
    JLabel statusLabel;
    StatisticsPanel statsPanel;
    TreeNavigator elementNavigator;
    KiviatDiagram diagramView;
    GraphExportDialog exporter;
    JComboBox elementTypeBox;
    JButton saveButton;
    JPanel buttonPanel;
    JSplitPane outerSplit;
    JSplitPane innerSplit;

    /**
     * Null until refreshWithResults runs, so refresh, showDescription and the search action need a
     * calculation first.
     */
    ReportModel metricData;
    /**
     * Supplies the per-metric min, max and percentile values that refresh compares element values
     * against.
     */
    ExportPalette measurements;
    DecimalFormatter percentFormat = new DecimalFormatter("###.###");
    /**
     * Index of the element type currently shown; -1 means none, which makes the next showElement
     * take its type-change branch.
     */
    int selectedType = -1;
    /**
     * One count per percentile in ascending percentile order, reallocated on each
     * refreshWithResults; the table shows it reversed.
     */
    int[] counts;
    /**
     * Draw flag per percentile, indexed like counts; the same array object goes to the diagram and
     * the export dialog.
     */
    boolean[] selected;
    /**
     * One color per percentile, indexed like counts, created to match selected.length.
     */
    Color[] colors;

    /**
     * One model instance reused across refreshes; its row count follows counts.length.
     */
    PercentileTableModel tableModel = new PercentileTableModel();
    /**
     * Order must match getValueAt, where index 0 is the percentile, 1 the count, and CHECK_COLUMN
     * and COLOR_COLUMN the last two.
     */
    static final String [] COLUMN_NAMES = new String [] {"Prctl.", "Count", "Draw", "Color"};
    static final String [] COLUMN_TOOLTIPS = new String [] {
        "The percentile.",
        "The number of metrics for which the measurement values exceed the percentile.",
        "Toggle percentiles to draw in the kiviat diagram.",
        "Color of the percentile in the graph"
    };


    /**
     * Builds all components eagerly; the table gets its model and columns only in
     * refreshWithResults.
     */
    KiviatDiagramView()
    {
        buildUI();
    }

    /**
     * Also the key under which isShown reads the stored view state.
     */
    @Override
    String getName()
    {
        return "Kiviat diagrams";
    }

    @Override
    String getManualPage()
    {
        return "BrowseEl.html";
    }

    @Override
    String getTooltip()
    {
        return "Show kiviat diagrams for model elements.";
    }

    @Override
    ImageIcon getIcon()
    {
        return ImageUtil.getIcon(ImageUtil.KIVIAT_ICON);
    }

    @Override
    JPanel createMainPanel()
    {
        return mainPanel;
    }

    @Override
    JPanel createSidePanel()
    {
        return buttonPanel;
    }

    /**
     * Requests metric calculation, whose results refreshWithResults reads back.
     */
    @Override
    void prepareSettings(ResultSet settings)
    {
        settings.requestMetrics();
    }

    @Override
    boolean isShown()
    {
        // A stored state of 1 means visible; the default of 1 shows the view when nothing is
        // stored.
        return AppSettings.getInstance().getViewStateInt(getName(),1) == 1;
    }

    @Override
    ElementSearchOption[] getActions()
    {
        // Offers one search action, which finds an element by type description and name.
        return new ElementSearchOption[] { new KiviatDiagramAction() };
    }


    /**
     * Lays out the navigator above the percentile and statistics tabs in the left of a horizontal
     * split, the diagram on the right, and a strip on top with the type combo box and the save
     * button.
     */
    private void buildUI()
    {
        mainPanel = new JPanel(new BorderLayout());

        percentileTable = new JTable();
        percentileTable.setRowSelectionAllowed(false);
        UiUtils.applyRowHeight(percentileTable);
        // The toggler registers itself as a mouse listener, so no reference is kept.
        new CheckColumnToggler(percentileTable);

        innerSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        JTabbedPane tabs = new JTabbedPane();

        descriptionArea = new JTextArea();
        descriptionArea.setFont(percentileTable.getFont());
        descriptionArea.setToolTipText("Description of selected metric");
        descriptionArea.setEditable(false);
        descriptionArea.setLineWrap(true);
        descriptionArea.setTabSize(2);
        descriptionArea.setWrapStyleWord(true);
        JScrollPane descrScroller = new JScrollPane(descriptionArea);
        descrScroller.setPreferredSize(new Dimension(190, 60));

        JPanel statsLayout = new JPanel(new BorderLayout());
        JPanel descrLayout = new JPanel(new BorderLayout());
        statusLabel = new JLabel(" ");
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        descrLayout.add(statusLabel, BorderLayout.NORTH);
        descrLayout.add(descrScroller, BorderLayout.SOUTH);
        statsLayout.add(descrLayout, BorderLayout.NORTH);
        statsPanel = new StatisticsPanel();
        statsLayout.add(statsPanel.getComponent(), BorderLayout.CENTER);

        JScrollPane tabScroller = new JScrollPane();
        tabScroller.getViewport().add(percentileTable, null);

        tabs.addTab("Percentiles", tabScroller);
        tabs.addTab("Desc. Stats.", statsLayout);
        innerSplit.setBottomComponent(tabs);

        elementNavigator = new TreeNavigator(this);
        innerSplit.setTopComponent(elementNavigator.getComponent());
        outerSplit = new JSplitPane();

        // Divider positions come from the settings here and are written back by the resize
        // listener below.
        outerSplit.setDividerLocation(
                AppSettings.getInstance().getElementVerticalSplit());
        innerSplit.setDividerLocation(
                AppSettings.getInstance().getElementHorizontalSplit());

        diagramView = new KiviatDiagram();
        diagramView.addListener(new DiagramListener());
        outerSplit.setRightComponent(diagramView);
        outerSplit.setLeftComponent(innerSplit);

        mainPanel.add(outerSplit, BorderLayout.CENTER);

        // remember divider locations when the split panes move
        elementNavigator.getComponent().addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                // Moving a divider resizes the navigator, so both divider positions are saved on
                // each such resize.
                AppSettings.getInstance().setElementVerticalSplit(
                        outerSplit.getDividerLocation());
                AppSettings.getInstance().setElementHorizontalSplit(
                        innerSplit.getDividerLocation());
            }
        });

        // general drawing options
        JPanel optionPanel = new JPanel();

        elementTypeBox = new JComboBox();
        elementTypeBox.setToolTipText("Select element type for which to display metric values");
        elementTypeBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Also fires when refreshWithResults adds the first item and when findAndShow sets the
                // selection.
                onElementTypeChanged();
            }
        });
        UiUtils.setPreferredWidth(elementTypeBox,150);
        optionPanel.add(new JLabel("Select element type "));
        optionPanel.add(elementTypeBox);
        ComboNavigator.install(elementTypeBox,optionPanel,"element type");

        // dialog buttons
        buttonPanel = new JPanel();
        saveButton = new JButton(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
        saveButton.setMargin(ImageUtil.BUTTON_INSETS);
        saveButton.setToolTipText("Save the shown graph to a file.");
        // Stays disabled until refreshWithResults has supplied data to export.
        saveButton.setEnabled(false);
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveGraph();
            }
        });
        buttonPanel.add(saveButton);

        JPanel combined = new JPanel(new BorderLayout());
        combined.add(optionPanel, BorderLayout.WEST);
        combined.add(buttonPanel, BorderLayout.EAST);
        mainPanel.add(combined, BorderLayout.NORTH);
    }

    /**
     * type is the element type index. A negative element keeps the current element, and a
     * negative column clears the description. refresh may run twice when both the type and the
     * element change.
     */
    public void showElement(int type, int element, int column)
    {
        if (selectedType != type)
        {
            selectedType = type;
            elementNavigator.setCategory(selectedType);
            refresh();
        }
        if (element >= 0 && elementNavigator.getCurrentIndex() != element)
        {
            elementNavigator.selectIndex(element);
            refresh();
        }
        showDescription(column);
    }

    @Override
    public void refreshWithResults(CalculationRunner model)
    {
        metricData  = model.getMetricComputer();
        measurements = model.getDescriptiveStatistics();
        elementNavigator.setData(model.getElementTrees(), metricData);
        // New arrays replace the old ones, so the percentile count may differ between
        // calculations.
        counts = new int[measurements.getPercentileCount()];
        selected = new boolean[measurements.getPercentileCount()];
        // by default, draw only the last percentile
        for (int k = 0; k < selected.length; k++) selected[k] = (k == selected.length - 1);
        // Setting the model makes the table rebuild its columns, so the editor and renderer below
        // must be set after this call or they would be lost.
        percentileTable.setModel(tableModel);
        colors = KiviatDiagram.createColors(selected.length);
        TableColumnModel colModel = percentileTable.getColumnModel();
        colModel.getColumn(PercentileTableModel.CHECK_COLUMN).setCellEditor(
                new DefaultCellEditor(new JCheckBox()));
        colModel.getColumn(PercentileTableModel.COLOR_COLUMN).setCellRenderer(
                new KiviatCellRenderer());
        // Forces the showElement call below to load the first type even if type 0 was shown
        // before.
        selectedType = -1;
        // initialize the combo box
        if (elementTypeBox.getItemCount() > 0) elementTypeBox.removeAllItems();
        // Combo index equals table index, which onElementTypeChanged and saveGraph rely on.
        for (int type = 0; type < metricData.getTableCount(); type++)
        {
            elementTypeBox.addItem(metricData.getTableName(type));
        }

        // The first added item may already have shown type 0 through the combo listener; this call
        // then only refreshes the description of column 0.
        showElement(0, 0, 0);
        saveButton.setEnabled(true);
    }

    public void showDescription(int column)
    {
        // A negative column clears the label and text; the statistics panel is only updated for a
        // real column.
        if (column >= 0)
        {
            statusLabel.setText(metricData.getColumnName(selectedType,column));
            statsPanel.setData(measurements,selectedType,column);
            descriptionArea.setText(metricData.getColumnDescription(selectedType,column));
        }
        else
        {
            statusLabel.setText("");
            descriptionArea.setText("");
        }
    }

    /**
     * Recounts the percentiles for the current element and updates the diagram.
     */
    @Override
    public void refresh()
    {
        // A negative index means no element is selected, so counts and diagram stay as they are.
        int currentNode = elementNavigator.getCurrentIndex();
        if (currentNode < 0) return;
        // count the number of metrics exceeding the percentile
        Arrays.fill(counts,0);
        // ignore constant metrics
        for (int j = 0; j < metricData.getColumnCount(selectedType); j++)
        {
            // A metric whose min equals its max across all elements is constant and adds to no
            // count.
            if (measurements.getMin(selectedType,j) <
                    measurements.getMax(selectedType,j))
            {
                Object value = metricData.getValue(selectedType, currentNode, j);
                // Non-numeric values are skipped and counted nowhere.
                if (value instanceof Number)
                {
                    float number = ((Number)value).floatValue();
                    // find the first percentile not below the value
                    int p;
                    // Each value lands in the first percentile it does not exceed; with percentile
                    // values 10, 20 and 30, a value of 15 raises counts[1] and a value of 35 falls
                    // through to the last slot.
                    for (p=0; p < counts.length; p++)
                    {
                        if (number <= measurements.getPercentile(selectedType,j,p))
                        {
                            counts[p]++;
                            break;
                        }
                    }
                    if (p == counts.length)
                    {
                        // above the maximal percentile
                        counts[p-1]++;
                    }
                }
            }
        }
        // Updates the count column, whose values changed in place.
        tableModel.fireTableDataChanged();
        elementNavigator.scrollToNode(currentNode);
        // Passes the selected array itself, so later flag changes reach the diagram through
        // setVisibleFlags.
        diagramView.setData(measurements,metricData,selectedType,currentNode,selected);
    }

    void saveGraph()
    {
        // Created once on first save and reused afterwards.
        if (exporter == null)
        {
            exporter = new GraphExportDialog(UiUtils.getParentFrame(mainPanel),
                    errorSink);
        }
        // Data is set again on every save because refreshWithResults may have replaced it.
        exporter.setData(metricData,measurements);
        exporter.selectCurrentGraph();

        // Combo index is the type index, as both come from the same table order.
        int currentType = elementTypeBox.getSelectedIndex();
        int currentElement = elementNavigator.getCurrentIndex();
        // With no type or element chosen, the dialog is prepared but not opened.
        if (currentType >= 0 && currentElement >= 0)
        {
            UiUtils.centerOver(exporter, mainPanel);
            // Passes the shared draw flags so the export uses the same percentiles as the screen.
            exporter.open(2,currentType,currentElement,
                    0,selected);
        }
    }

    void onElementTypeChanged()
    {
        // -1 while the combo box is empty, as during removeAllItems, in which case nothing is
        // shown.
        int selected = elementTypeBox.getSelectedIndex();
        if (selected >= 0) showElement(selected,0,0);
    }

    /**
     * Colors each cell of its column by the percentile of its row; the model returns null there,
     * so only the color shows.
     */
    class KiviatCellRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            Component comp = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
            // Rows are reversed: with four percentiles, row 0 takes colors[3], the highest.
            comp.setBackground(colors[counts.length-1-row]);
            return comp;
        }
    }


    /**
     * Model for the table with the metric percentiles and their assignment to colors.
     */
    class PercentileTableModel extends AbstractTableModel
    {
        // stable identifier for columns
        static final int CHECK_COLUMN = 2;
        /**
         * Column indices are model indices, so they hold even if the user reorders the view's
         * columns.
         */
        static final int COLOR_COLUMN = 3;

        public int getColumnCount()
        {
            return COLUMN_NAMES.length;
        }

        public int getRowCount()
        {
            // Valid only once counts is allocated, which happens before the model is installed.
            return counts.length;
        }

        public String getColumnName(int col)
        {
            return COLUMN_NAMES[col];
        }

        public Class getColumnClass(int col)
        {
            if (col == CHECK_COLUMN) return Boolean.class;
            // All other columns hold strings.
            return COLUMN_NAMES[0].getClass();
        }

        /**
         * Writes the negated flag through setValueAt, so the diagram update has a single path.
         */
        public void toggleRow(int row)
        {
            setValueAt(selected[counts.length-1-row] ? Boolean.FALSE : Boolean.TRUE,row,CHECK_COLUMN);
        }

        public void setValueAt(Object value,
                int row,
                int col)
        {
            if (col == CHECK_COLUMN)
            {
                // AbstractTableModel reports cells as not editable by default, so this normally
                // runs from toggleRow; other columns are ignored.
                selected[counts.length-1-row] = ((Boolean) value).booleanValue();
                fireTableCellUpdated(row,col);
                // update diagram
                diagramView.setVisibleFlags(selected);
            }
        }

        public Object getValueAt(int rowIndex,
                int colIndex)
        {
            // inverse ordering of percentiles
            int row = counts.length-1-rowIndex;
            // The percentile column shows the formatted percentile value followed by "th: ".
            if (colIndex == 0) return percentFormat.format(measurements.getPercentileValue(row)) + "th: ";
            else if (colIndex == 1) return Integer.toString(counts[row]);
            else if (colIndex == CHECK_COLUMN) return (selected[row])?Boolean.TRUE:Boolean.FALSE;
            // the color column is empty
            return null;
        }
    }

    class DiagramListener implements KiviatDiagram.SelectionListener
    {
        /**
         * Shows the name, description and statistics of the clicked metric.
         */
        public void onMetricSelected(int index,
                int x,
                int y)
        {
            // The clicked index is used as the metric column index of the selected type.
            showDescription(index);
        }

        /**
         * Builds a menu of kind 1 actions for the current type's table description and the clicked
         * metric's column name, shown at the click point in diagram coordinates.
         */
        public void showPopup(int index, int x, int y)
        {
            JPopupMenu popup = new JPopupMenu();
            addMenuItems(popup, 1, metricData.getTableDescription(selectedType), metricData.getColumnName(selectedType,index));
            popup.show(diagramView,x,y);
        }
    }

    /**
     * Toggles the draw flag of the selected percentile when the check column
     * is clicked.
     */
    class CheckColumnToggler extends MouseAdapter
    {
        JTable table;

        public CheckColumnToggler(JTable table)
        {
            this.table = table;
            table.addMouseListener(this);
        }

        public void mouseReleased(MouseEvent e)
        {
            TableColumnModel cmodel = table.getColumnModel();
            // The column under the pointer is mapped to its model index so the check works
            // whatever the column order.
            int column = cmodel.getColumnIndexAtX(e.getX());
            column = table.convertColumnIndexToModel(column);
            if (column == PercentileTableModel.CHECK_COLUMN)
            {
                int row = table.getSelectedRow();
                tableModel.toggleRow(row);
            }
        }
    }

    /**
     * Action to show the kiviat diagram of a model element.
     */
    class KiviatDiagramAction implements ElementSearchOption
    {
        /**
         * This name also serves as the action string passed to the view host for this action.
         */
        public String getName()
        {
            return "Kiviat Diagram";
        }

        public int getKind()
        {
            return 2;
        }

        public String getDescription(String elementName)
        {
            return "Show Kiviat diagram for element " + elementName;
        }

        public boolean show(String type, String name)
        {
            // Shares the search with canShow, which only reports whether the element exists.
            return findAndShow(type,name,false);
        }

        public boolean canShow(String type, String name)
        {
            return findAndShow(type,name,true);
        }

        /**
         * Search for the element in the metric data, and unless only checking,
         * show the element.
         *
         * @param type type name of the element
         * @param name name of the element
         * @param checkOnly only check whether the element is available
         */
        private boolean findAndShow(String type, String name, boolean checkOnly)
        {
            // search for element in the model
            for (int md = 0; md < metricData.getTableCount(); md++)
            {
                // Types are matched by table description, not by the name shown in the combo box.
                if (metricData.getTableDescription(md).equals(type))
                {
                    // select this type in the combo box
                    if (!checkOnly) elementTypeBox.setSelectedIndex(md);

                    for (int ind = 0; ind < metricData.getRowCount(md); ind++)
                    {
                        // Selecting the combo entry above has already shown element 0 of this
                        // type; the match then switches to the found element.
                        if (metricData.getRowName(md, ind).equals(name))
                        {
                            if (!checkOnly)
                            {
                                // show the element
                                showElement(md, ind, 0);
                            }
                            return true;
                        }
                    }
                    // Only the first type with a matching description is searched; a missing name
                    // there ends the search.
                    break;
                }
            }
            // The message only appears when showing, so canShow stays silent.
            if (!checkOnly)
            {
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(diagramView),
                        "Kiviat diagram not available for element "+name,
                        "Diagram not available",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            return false;
        }
    }
}
