/*
 * Shows the relation matrices of the analysis output as a split view: a one-column table of row
 * labels on the left and the matrix grid, with rotated column headers, on the right. Both tables
 * share one selection model, and a listener on the matrix pane's vertical scroll bar is given both
 * scroll panes, so that a row's label and its cells go together. selectedMatrix is shared state
 * read by both table models, the header renderer and the header tooltip.
 * MatrixTableModel.selectMatrix changes it, then rebuilds the columns and refreshes the row
 * labels. Zoom buttons in the scroll pane corner change headerHeight and columnWidth, which the
 * renderers and column setup read.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import com.misazo.graphs.MatrixGraphSource;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ResultSet;

public class RelationMatrixView extends View
{
    // Layout variables.
    JPanel      contentPanel = new JPanel(new BorderLayout());
    /**
     * Holds the save button; it is placed at the right of the top bar and also returned as the
     * side panel.
     */
    JPanel      savePanel;
    JTable      matrixTable;
    JTable      rowLabelTable;
    JScrollPane matrixScroll;
    JScrollPane rowLabelScroll;
    JButton     saveButton;
    JButton     showDefinitionButton;
    JComboBox   matrixSelector;

    // Table data.
    MatrixGraphSource matrices;
    /**
     * The row label model below wraps this model and takes its row count and labels from it, so it
     * must be created after this one.
     */
    MatrixTableModel matrixModel = new MatrixTableModel();
    RowLabelTableModel rowLabelModel = new RowLabelTableModel(matrixModel);
    /**
     * Index into matrices of the matrix on display; 0 after a refresh.
     */
    private int selectedMatrix;

    // Appearance variables.
    private int headerHeight = 120;
    /**
     * Used as both the label column's preferred width and the width of its From/To header; the
     * scroll pane is set 5 px wider.
     */
    private int rowLabelWidth = 170;
    /**
     * Starts at the matrix row height plus 2 (set in buildUi), and the zoom buttons change it in
     * steps of 2.
     */
    private int columnWidth;
    /**
     * With Swing's downward y axis, a positive 90 degree rotation makes text drawn along x run
     * from top to bottom on screen.
     */
    static final AffineTransform rotate90 =
                    AffineTransform.getRotateInstance(Math.toRadians(90.0));

    RelationMatrixView()
    {
        super();
        buildUi();
    }

    @Override
    public void refreshWithResults(CalculationRunner analysisOutput)
    {
        // Both viewports are emptied and the tables get empty models before the new source is
        // taken, so the old models are not asked about the new source with a stale index.
        matrixScroll.getViewport().removeAll();
        rowLabelScroll.getViewport().removeAll();
        matrixTable.setModel(new DefaultTableModel());
        rowLabelTable.setModel(new DefaultTableModel());
        matrices = analysisOutput.getRelationMatrices();
        // The new source may hold fewer matrices, so the models read its first one from the start.
        selectedMatrix = 0;
        if (matrixSelector.getItemCount() > 0)
            matrixSelector.removeAllItems();

        // Check if the analysis returned relation matrixes.
        boolean hasMatrixes = (matrices.getTableCount() > 0);
        saveButton.setEnabled(hasMatrixes);
        showDefinitionButton.setEnabled(hasMatrixes);
        // With no matrices a message label takes the matrix viewport; the tables stay out of their
        // viewports and the buttons stay disabled.
        if (!hasMatrixes)
        {
            matrixScroll.getViewport().add(new JLabel("There are no relation matrices for the current data set."));
        }
        else
        {
            matrixTable.setModel(matrixModel);
            rowLabelTable.setModel(rowLabelModel);
            // Setting a model recreates the table's columns and drops earlier widths, so the label
            // column width is set again here.
            rowLabelTable.getColumnModel().getColumn(0).setPreferredWidth(rowLabelWidth);
            // The first addItem to the empty combo box selects that entry and fires its action
            // listener. selectMatrix(0) is still called explicitly below, after all names are
            // added.
            for (int i = 0; i < matrices.getTableCount(); i++)
                matrixSelector.addItem(matrices.getTableName(i));
            // Puts the tables back into the viewports emptied at the start of this method.
            rowLabelScroll.getViewport().add(rowLabelTable);
            matrixScroll.getViewport().add(matrixTable);
            
            matrixModel.selectMatrix(0);
        }
    }

    @Override
    public JPanel createSidePanel()
    {
        return savePanel;
    }
    
    @Override
    public JPanel createMainPanel()
    {
        return contentPanel;
    }
 
    @Override
    public void prepareSettings(ResultSet settings)
    {
        settings.requestMatrices();
    }

    @Override
    public String getName()
    {
        return "Relation Matrices";
    }
    
    @Override
    public String getManualPage()
    {
        return "RelMat.html";
    }

    /**
     * Build the GUI layout.
     */
    private void buildUi()
    {
        matrixTable = new JTable();
        // Header cells are drawn by RotatedCellRenderer and cannot be resized by dragging.
        RotatedTableHeader rth = new RotatedTableHeader(matrixTable.getColumnModel());
        matrixTable.setTableHeader(rth);
        // With auto-resize off, columns keep columnWidth and a horizontal scroll bar appears, so
        // they are not squeezed into the viewport.
        matrixTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        rowLabelTable = new JTable();
        FromToTableHeader fth = new FromToTableHeader(rowLabelTable.getColumnModel());
        rowLabelTable.setTableHeader(fth);
        rowLabelTable.setAutoscrolls(false);
        rowLabelTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Make row label table selection follow the matrix selection.
        matrixTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rowLabelTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sharing one selection model makes a row selected in either table selected in both.
        rowLabelTable.setSelectionModel(matrixTable.getSelectionModel());

        // Automatically set row heights for the tables.
        UiUtils.applyRowHeight(matrixTable);
        UiUtils.applyRowHeight(rowLabelTable);
        // Taken after applyRowHeight so that the first column width follows the final row height.
        this.columnWidth = matrixTable.getRowHeight() + 2;

        rowLabelScroll = new JScrollPane();
        // Both panes always show a horizontal bar, so their viewports have the same height. The
        // label pane has no vertical bar of its own.
        rowLabelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        rowLabelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        UiUtils.setPreferredWidth(rowLabelScroll, rowLabelWidth + 5);

        matrixScroll = new JScrollPane();
        matrixScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        matrixScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Because the matrix pane always shows its vertical bar and has a column header, this
        // upper right corner next to the header has room for the zoom buttons.
        matrixScroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, new HeaderZoomPanel());

        matrixSelector = new JComboBox<>();
        UiUtils.setPreferredWidth(matrixSelector, 220);
        matrixSelector.setToolTipText("Select relation matrix");
        matrixSelector.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                RelationMatrixView.this.onMatrixSelected();
            }});

        JLabel matrixSelectorLabel = new JLabel("Select matrix:");
        matrixSelectorLabel.setDisplayedMnemonic('m');
        matrixSelectorLabel.setLabelFor(matrixSelector);

        showDefinitionButton = new JButton("Show full definition");
        showDefinitionButton.setMnemonic('f');
        showDefinitionButton.setToolTipText(
                "Show the measurement catalog with the full definition of the matrix.");
        showDefinitionButton.setEnabled(false);
        showDefinitionButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // This local value hides the field of the same name and reads the combo's current
                // index.
                int selectedMatrix = matrixSelector.getSelectedIndex();
                if (selectedMatrix >= 0)
                {
                    controller.runAction("Matrix Definition", "",
                            matrices.getTableName(selectedMatrix));
                }
            }
        });

        saveButton = new JButton();
        saveButton.setToolTipText("Save relation matrices");
        saveButton.setIcon(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
        saveButton.setEnabled(false);
        saveButton.setMargin(ImageUtil.BUTTON_INSETS);
        saveButton.setMnemonic(KeyEvent.VK_S);
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                RelationMatrixView.this.exportView("Relation Matrices", matrices, false);
            }
        });
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(matrixSelectorLabel, null);
        buttonPanel.add(matrixSelector, null);
        ComboNavigator.install(matrixSelector, buttonPanel, "relation matrix");
        buttonPanel.add(UiUtils.spacer());
        buttonPanel.add(showDefinitionButton);
        
        savePanel = new JPanel();
        savePanel.add(saveButton);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(savePanel, BorderLayout.EAST);
        topPanel.add(buttonPanel, BorderLayout.WEST);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                rowLabelScroll, matrixScroll);
        // A thin 3 px divider between the label table and the matrix.
        splitPane.setDividerSize(3);

        // The tables start inside their viewports; refreshWithResults removes them and adds them
        // back.
        matrixScroll.getViewport().add(matrixTable, null);
        rowLabelScroll.getViewport().add(rowLabelTable, null);

        contentPanel.add(topPanel, BorderLayout.NORTH);
        contentPanel.add(splitPane, BorderLayout.CENTER);
        
        // Attached to the matrix pane's vertical scroll bar and given both scroll panes.
        JScrollBar mainScrollBar = matrixScroll.getVerticalScrollBar();
        mainScrollBar.addAdjustmentListener(new ScrollSyncListener(matrixScroll, rowLabelScroll));
    }

    protected void onMatrixSelected()
    {
        int pos = matrixSelector.getSelectedIndex();
        // Index is -1 while the combo box is being emptied or filled in refreshWithResults.
        if (pos >= 0 && pos < matrices.getTableCount())
            matrixModel.selectMatrix(pos);
    }
    
    /**
     * Change the size of the header cells in both tables.
     * @param increment number of pixels to add/subtract from the header.
     */
    private void adjustHeaderHeight(int increment)
    {
        // A change is applied only while the result stays above 36. From the default 120, steps of
        // -16 give 104, 88, 72, 56 and 40, and the next step (24) is refused. Both headers are
        // redone so the From/To header stays as tall as the rotated one.
        if (headerHeight + increment > 36)
        {
            headerHeight += increment;
            rowLabelTable.getTableHeader().resizeAndRepaint();
            matrixTable.getTableHeader().resizeAndRepaint();
        }
    }
    
    /**
     * Change the width of all columns.
     * @param increment number of pixels to add/subtract from each column.
     */
    private void adjustColumnWidth(int increment)
    {
        // A change is applied only while the result stays above 12. With a row height of 16 the
        // width starts at 18 and can shrink to 16 and 14, but not to 12. Auto-resize is off, so
        // the preferred width becomes the shown width of every column.
        if (columnWidth + increment > 12)
        {
            columnWidth += increment;
            TableColumnModel model = matrixTable.getColumnModel();
            for (int i = 0; i < model.getColumnCount(); i++)
                model.getColumn(i).setPreferredWidth(columnWidth);
        }
    }

    /**
     * A table header for the row labels in the main table.
     */
    class FromToTableHeader extends JTableHeader
    {
        FromToTableHeader(TableColumnModel model)
        {
            // Every cell of the label table's header uses the From/To renderer. A failure while
            // setting it only prints a message.
            super(model);
            try
            {
                this.setDefaultRenderer(new FromToCellRenderer());
            }
            catch (Exception ex)
            {
                System.err.println("Error constructing relation matrix table.");
            }
        }
    }

    /**
     * A table header with rotated text used for the table columns.
     */
    class RotatedTableHeader extends JTableHeader
    {
        RotatedTableHeader(TableColumnModel model)
        {
            super(model);
            setResizingAllowed(false);
            try
            {
                this.setDefaultRenderer(new RotatedCellRenderer());
            }
            catch (Exception ex)
            {
                System.err.println("Error constructing relation matrix table.");
            }
        }

        @Override
        public String getToolTipText(MouseEvent e)
        {
            // columnAtPoint gives -1 outside any column, and the conversion keeps -1. That value,
            // or a column beyond the matrix, gives no tooltip; otherwise the tooltip is the full
            // column name from the selected matrix.
            int pos = columnAtPoint(e.getPoint());
            int col = this.getTable().convertColumnIndexToModel(pos);
            if (col >= 0 && col < matrices.getColumnCount(selectedMatrix))
                return matrices.getColumnName(selectedMatrix, col);
            return null;
        }
    }

    /**
     * A renderer for the column headers.
     */
    class RotatedCellRenderer implements TableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                       boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The cell value is ignored: the name is looked up by model column in the selected
            // matrix, and column 0 is used when no table is given.
            int modelColumn = 0;
            if (table != null)
                modelColumn = table.convertColumnIndexToModel(column);
            String text = matrices.getColumnName(selectedMatrix, modelColumn);
            RotatedLabelPanel panel = new RotatedLabelPanel(text);
            // The preferred height of this panel sets the header height, so a change to
            // headerHeight takes effect the next time the header is laid out.
            panel.setPreferredSize(new Dimension(columnWidth, headerHeight));
            return panel;
        }
    }

    /**
     * A renderer for the "From:" "To:" labels in the row label table header.
     */
    class FromToCellRenderer implements TableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                       boolean isSelected, boolean hasFocus, int row, int column)
        {
            FromToLabelPanel panel = new FromToLabelPanel();
            // Given the same height as the rotated header, so both headers have the same height
            // and the rows start at the same y position.
            panel.setPreferredSize(new Dimension(rowLabelWidth, headerHeight));
            panel.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return panel;
        }
    }

    /**
     * A panel used to display the rotated text in the column header.
     */
    static class RotatedLabelPanel extends JPanel
    {
        String text;
        Color  lightColor;
        Color  darkColor;
        
        public RotatedLabelPanel(String text)
        {
            // Null names are drawn as empty text.
            if (text == null)
                this.text = "";
            else
                this.text = text;
            // Bevel colours taken from the panel background: light for the top and left edges,
            // dark for the right and bottom.
            lightColor = getBackground().brighter().brighter();
            darkColor = getBackground().darker().darker();
        }
        
        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            
            FontMetrics fm = g2.getFontMetrics();
            Dimension size = this.getSize();
            int textWidth = fm.stringWidth(text);
            
            AffineTransform saveTransform = g2.getTransform();
            // After rotation, rotated x runs down the panel and rotated y points left, so the
            // panel fills x 0 to height and y from -width to 0.
            g2.transform(rotate90);
            // The text ends 3 px above the bottom edge, so names line up at the bottom of the
            // header. The baseline centres the text across the column: with width 18, font height
            // 16 and descent 4, the baseline is -(18-16)/2-4 = -5, so the glyphs span about -17 to
            // -1, centred on -9.
            g2.drawString(text, size.height - textWidth - 3,
                    -(size.width - fm.getHeight()) / 2 - fm.getDescent());
            // In screen terms these lines are the top and left edges.
            g.setColor(lightColor);
            g2.drawLine(0, 0, 0, -size.width);
            g2.drawLine(0, 0, size.height, 0);
            // These lines are the right and bottom edges, drawn one pixel inside the panel.
            g.setColor(darkColor);
            g2.drawLine(0, -size.width + 1, size.height, -size.width + 1);
            g2.drawLine(size.height - 1, 0, size.height - 1, -size.width + 1);
            // Restores the saved transform so later painting on this Graphics is not rotated.
            g2.setTransform(saveTransform);
        }
    }
    
    /**
     * A panel with the text "From:" in the bottom left corner and the text "To:"
     * in the top right corner. Separated by a diagonal line.
     */
    static class FromToLabelPanel extends JPanel
    {
        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Dimension size = getSize();
            
            // Baselines are set from the font descent and ascent, so both words stay 3 px inside
            // the bottom-left and top-right corners.
            g.drawString("From:", 3, size.height -  g.getFontMetrics().getDescent() - 3);
            String label = "To:";
            int stringWidth = g.getFontMetrics().stringWidth(label);
            g.drawString(label, size.width - stringWidth - 3, g.getFontMetrics().getAscent() + 3);
            g.drawLine(0, 0, size.width, size.height);
        }
    }
    
    /**
     * A table model for the row labels of the main table. The row labels follow
     * the current matrix selection.
     */
    static class RowLabelTableModel extends AbstractTableModel
    {
        /**
         * Row count and labels both come from this model; refresh must be called whenever the
         * matrix on display changes, which selectMatrix does.
         */
        MatrixTableModel matrixModel;
        
        public RowLabelTableModel(MatrixTableModel matrixModel)
        {
            this.matrixModel = matrixModel;
        }
        
        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public int getRowCount()
        {
            return matrixModel.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            // There is only one column, so col is ignored.
            return matrixModel.getRowLabel(row);
        }
        
        public void refresh()
        {
            fireTableDataChanged();
        }
    }

    
    /**
     * A table model used to fill the contents of the (main) matrix table.
     */
    class MatrixTableModel extends AbstractTableModel
    {
        public MatrixTableModel()
        {
            // Sets the outer view's selectedMatrix.
            selectedMatrix = 0;
        }

        public void selectMatrix(int pos)
        {
            // The index must change before the structure event, because the table then rebuilds
            // its columns by reading getColumnCount and getColumnName for this matrix.
            selectedMatrix = pos;
            fireTableStructureChanged();
            rowLabelModel.refresh();
            // Rebuilt columns get default widths, so columnWidth is applied to each of them again.
            TableColumnModel model = matrixTable.getColumnModel();
            for (int i = 0; i < model.getColumnCount(); i++)
                model.getColumn(i).setPreferredWidth(columnWidth);
        }
        
        public String getRowLabel(int row)
        {
            return matrices.getRowName(selectedMatrix, row);
        }

        @Override
        public int getColumnCount()
        {
            return matrices.getColumnCount(selectedMatrix);
        }

        @Override
        public int getRowCount()
        {
            return matrices.getRowCount(selectedMatrix);
        }

        @Override
        public String getColumnName(int col)
        {
            // Gives the default header value of each column; RotatedCellRenderer looks up the name
            // itself.
            return matrices.getColumnName(selectedMatrix, col);
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            Object value = matrices.getValue(selectedMatrix, row, col);
            // Cells whose text is exactly "0" are shown empty so nonzero relations stand out;
            // "0.0" would still be shown.
            // The matrices give no value (null) for elements that do not relate.
            if (value == null || value.toString().equals("0"))
                return "";
            return value;
        }
    }  // class MatrixTableModel
    
    
    /**
     * The zoom buttons in the top right corner.
     */
    class HeaderZoomPanel extends JPanel
    {
        JButton growHeaderButton = new JButton();
        JButton shrinkHeaderButton = new JButton();
        JButton growColumnButton = new JButton();
        JButton shrinkColumnButton = new JButton();
        
        /**
         * Stacks the four buttons vertically in the scroll pane corner: header height changes by
         * 16 px per click and column width by 2 px, within the limits checked in
         * adjustHeaderHeight and adjustColumnWidth.
         */
        public HeaderZoomPanel()
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            
            growHeaderButton.setIcon(ImageUtil.getIcon(ImageUtil.PLUS_ICON));
            growHeaderButton.setMargin(new Insets(0, 0, 0, 0));
            growHeaderButton.setToolTipText("Increase header size");
            growHeaderButton.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    RelationMatrixView.this.adjustHeaderHeight(16);
                }
            });

            shrinkHeaderButton.setIcon(ImageUtil.getIcon(ImageUtil.MINUS_ICON));
            shrinkHeaderButton.setMargin(new Insets(0, 0, 0, 0));
            shrinkHeaderButton.setToolTipText("Shrink header size");
            shrinkHeaderButton.addActionListener(new java.awt.event.ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    RelationMatrixView.this.adjustHeaderHeight(-16);
                }
            });
            
            growColumnButton.setIcon(ImageUtil.getIcon(ImageUtil.WIDER_ICON));
            growColumnButton.setMargin(new Insets(0, 0, 0, 0));
            growColumnButton.setToolTipText("Increase column width");
            growColumnButton.addActionListener(new java.awt.event.ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    RelationMatrixView.this.adjustColumnWidth(2);
                }
            });
            
            shrinkColumnButton.setIcon(ImageUtil.getIcon(ImageUtil.NARROW_ICON));
            shrinkColumnButton.setMargin(new Insets(0, 0, 0, 0));
            shrinkColumnButton.setToolTipText("Shrink column width");
            shrinkColumnButton.addActionListener(new java.awt.event.ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    RelationMatrixView.this.adjustColumnWidth(-2);
                }
            });

            add(shrinkHeaderButton, null);
            add(growHeaderButton, null);
            add(shrinkColumnButton, null);
            add(growColumnButton, null);
        }
    } // class HeaderZoomPanel
}
