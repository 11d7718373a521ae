package com.misazo.ui;

import javax.swing.JPopupMenu;

import com.misazo.graphs.Model2;
import com.misazo.graphs.ResultSet;
import com.misazo.output.ColumnSource;

/**
 * A Metric view for displaying descriptive statistics.
 */
class MetricsViewSeven extends MetricView
{
  MetricsViewSeven()
  {
    super(false);
    saveButton.setIcon(ImageUtil.getIcon(ImageUtil.SAVE_DS_ICON));    
  }
  
  String getName()
  {
    return "Descriptive Statistics";
  }
  
  String getTitle()
  {
    return "DStatsView.html";
  }
  
  void refreshWithLeft(ResultSet calc)
  {
    calc.calculateDescriptiveStatistics();
  }
  
  protected ColumnSource createModel(Model2 result)
  {
    return result.getDescriptiveStatistics().getColumnSource();
  }

  protected String getSaveLabel()
  {
    return "Descriptive Statistics";
  }
  
  protected TableView.ClickListener createHighlighter()
  {
    return new TableView.ClickListener()
    {
      // Clicks do nothing in this view. Only the popup responds.
      public void onSort(int rowIndex, int activeRegion, int columnIndex)
      {
      }  

      public void onPopup(int rowIndex, int activeRegion, int columnIndex,
        int x, int y)
      {
        JPopupMenu menu = new JPopupMenu();
        // A negative columnIndex still shows a menu, but an empty one.
        if (columnIndex >= 0)
        {
          // rowIndex is also passed for the column key lookup.
          addMenuItems(menu, 1, model.getRowKey(rowIndex), 
             model.getColumnKey(rowIndex, columnIndex));
        }
        // A negative activeRegion places the menu on the row label view.
        menu.show((activeRegion >= 0) ? table.leftTable : table.rightTable, x, y);
      }  
    };
  }
}
