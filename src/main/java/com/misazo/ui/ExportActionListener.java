package com.misazo.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards the action to the view host.
 */
class ExportActionListener implements ActionListener
{
    String action;
    ViewHost handler;
    String type;
    String name;

    ExportActionListener(String action, ViewHost handler, String type, String name)
    {
        this.action = action;
        this.handler = handler;
        this.type = type;
        this.name = name;
    }

    /**
     * Uses the action's name as the action string.
     */
    ExportActionListener(ElementSearchOption action, ViewHost handler, String type, String name)
    {
        this(action.getName(),handler,type,name);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Forwards the values fixed at construction, in the order action, type, name.
        handler.runAction(action,type,name);
    }
}
