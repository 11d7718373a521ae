/*
 * Draws list items the way the default renderer does, and gives each item a tooltip showing its
 * own text.
 */
package com.misazo.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List item renderer that adds a tooltip to the item.
 */
class TooltipListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -5925134367430445564L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The superclass sets this renderer's text, colors and border for the cell, then returns
        // itself.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        
        // This runs for every cell, so each item gets its own tooltip.
        this.setToolTipText(value.toString());
        return this;
    }

}
