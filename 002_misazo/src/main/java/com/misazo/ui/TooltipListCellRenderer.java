package com.misazo.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** 
 * This class renders a label in a list box which sets the full name as 
 * tool tip of the cell.
 */
class TooltipListCellRenderer extends DefaultListCellRenderer
{
  public Component getListCellRendererComponent(JList list, Object value,
    int index, boolean isSelected, boolean cellHasFocus)
  {
    super.getListCellRendererComponent(list, value, index, 
      isSelected, cellHasFocus);    
    // value must not be null. The full text as tooltip lets truncated cells be read.
    this.setToolTipText(value.toString());
    // One label instance is reused for every cell, so the tooltip is reset on each call.
    return this;
  }
}
