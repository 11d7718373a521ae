/*
 * Table-based BaseView that lists all metric values. It names itself, its tooltip, manual page and
 * icon, asks the ResultSet for metrics, and takes its ReportModel from the CalculationRunner's
 * metric computer. Right-clicks open a popup built from the clicked table, column and row.
 */
package com.misazo.ui;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ReportModel;
import com.misazo.graphs.ResultSet;
import com.misazo.config.AppSettings;

/**
 * View that shows metric values in a table. 
 */
class MetricTableView extends BaseView {

    MetricTableView() {
        // The value true is handed to BaseView; its meaning is defined there.
        super(true);
    }
    
    String getName() {
        return "Metric Data Tables";
    }
    
    String getTooltip() {
        return "Show tables with all metric data.";
    }
    
    String getManualPage() {
        return "TableView.html";
    }

    ImageIcon getIcon() {
        return ImageUtil.getIcon(ImageUtil.TABLE_ICON);
    }

    void prepareSettings(ResultSet settings) {
        settings.requestMetrics();
    }

    boolean isShown() {
        // The stored view state defaults to 1, so the view is shown until some other value is
        // saved under its name.
        return AppSettings.getInstance().getViewStateInt(getName(), 1) == 1;
    }

    protected ReportModel extractTable(CalculationRunner result) {
        return result.getMetricComputer();
    }

    protected String getElementLabel() {
        return getName();
    }
    
    protected boolean shouldSaveAll() {
        return true;
    }

    protected TableView.ClickListener createPopupListener() {
        return new TableView.ClickListener() {
            // Plain row clicks do nothing in this view; only popups react.
            public void onRowClicked(int tableIndex, int colIndex, int rowIndex) {}
            public void onPopup(
                    int tableIndex, int colIndex, int rowIndex,
                    int x, int y) {
                JPopupMenu menu = new JPopupMenu();
                // Column entries (kind 1) are added only when a metric column was hit. Row entries
                // (kind 2) are always added, so clicks in the name area still get a menu.
                if (colIndex >= 0) addMenuItems(
                    menu, 1, 
                    dataTable.getTableDescription(tableIndex),
                    dataTable.getColumnName(tableIndex, colIndex));
                addMenuItems(
                    menu, 2, 
                    dataTable.getTableDescription(tableIndex),
                    dataTable.getRowName(tableIndex, rowIndex));
                // The popup opens on the metric table when the column index is valid, otherwise on
                // the name table, so x and y fit the component that was clicked.
                menu.show(colIndex >= 0? table.metricTable : table.nameTable, x, y);
            }
        };
    }

}
