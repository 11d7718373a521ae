package com.misazo.ui;

import javax.swing.JPopupMenu;

import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ResultSet;
import com.misazo.graphs.ReportModel;

/**
 * A Metric view for displaying descriptive statistics.
 */
class StatisticsTableView extends BaseView
{
  StatisticsTableView()
  {
    super(false);
    saveButton.setIcon(ImageUtil.getIcon(ImageUtil.SAVE_DS_ICON));    
  }
  
  String getName()
  {
    return "Descriptive Statistics";
  }
  
  String getManualPage()
  {
    return "DStatsView.html";
  }
  
  void prepareSettings(ResultSet settings)
  {
    settings.requestMetrics();
  }
  
  protected ReportModel extractTable(CalculationRunner result)
  {
    return result.getDescriptiveStatistics().getTableModel();
  }

  protected String getElementLabel()
  {
    return "Descriptive Statistics";
  }
  
  protected TableView.ClickListener createPopupListener()
  {
    return new TableView.ClickListener()
    {
      // Clicks do nothing in this view. Only the popup responds.
      public void onRowClicked(int tableIndex, int column, int row)
      {
      }  

      public void onPopup(int tableIndex, int column, int row,
        int x, int y)
      {
        JPopupMenu menu = new JPopupMenu();
        // A negative row still shows a menu, but an empty one.
        if (row >= 0)
        {
          // tableIndex is also passed for the column key lookup.
          addMenuItems(menu, 1, dataTable.getTableDescription(tableIndex), 
             dataTable.getRowName(tableIndex, row));
        }
        // A negative column places the menu on the row label view.
        menu.show((column >= 0) ? table.metricTable : table.nameTable, x, y);
      }  
    };
  }
}
