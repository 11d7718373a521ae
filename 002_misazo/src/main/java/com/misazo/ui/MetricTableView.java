package com.misazo.ui;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import com.misazo.engine.AnalysisResult;
import com.misazo.engine.Calculation;
import com.misazo.engine.ColumnSource;
import com.misazo.config.AppSettings;

/**
 * View that shows metric values in a table. 
 */
class MetricTableView extends MetricView {

    MetricTableView() {
        // The value true is handed to MetricView; its meaning is defined there.
        super(true);
    }
    
    String getTitle() {
        return "Metric Data Tables";
    }
    
    String getDescription() {
        return "Show tables with all metric data.";
    }
    
    public String getHelpPage() {
        return "TableView.html";
    }

    ImageIcon getIcon() {
        return ResourceIcons.getIcon(ResourceIcons.tableIcon);
    }

    void populate(Calculation calculation) {
        calculation.buildTables();
    }

    boolean isVisibleByDefault() {
        // Views are visible unless the stored setting for this title is something other than 1; 1
        // is also the default when nothing is stored.
        return AppSettings.getInstance().getViewStateInt(getTitle(), 1) == 1;
    }

    protected ColumnSource getTableModel(AnalysisResult result) {
        return result.getColumnSource();
    }

    /**
     * The name equals the title, so the visibility setting and the name share one key.
     */
    protected String getName() {
        return getTitle();
    }
    
    protected boolean isPopupSupported() {
        return true;
    }

    protected GridView.CellListener createCellListener() {
        return new GridView.CellListener() {
            public void onCellClick(int x, int y, int clickCount) {}
            public void showContextMenu(
                    int rowIndex, int colIndex, int modelColIndex,
                    int x, int y) {
                JPopupMenu menu = new JPopupMenu();
                // The cell item is added only when a data cell was clicked; a negative colIndex
                // means a header cell, which gets only item 2.
                if (colIndex >= 0) addMenuItem(
                    menu, 1, 
                    columnModel.getRowObject(rowIndex),
                    columnModel.getCellObject(rowIndex, colIndex));
                addMenuItem(
                    menu, 2, 
                    columnModel.getRowObject(rowIndex),
                    columnModel.getColumnObject(rowIndex, modelColIndex));
                // The menu is anchored on whichever table was clicked, so x and y are interpreted
                // in that table's coordinates.
                menu.show(colIndex >= 0? gridView.cellTable : gridView.headerTable, x, y);
            }
        };
    }

}
