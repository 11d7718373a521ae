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
    String target;
    String fileType;

    ExportActionListener(String action, ViewHost handler, String target, String fileType)
    {
        this.action = action;
        this.handler = handler;
        this.target = target;
        this.fileType = fileType;
    }

    /**
     * Uses the action's name as the action string.
     */
    ExportActionListener(ElementSearchOption action, ViewHost handler, String target, String fileType)
    {
        this(action.getName(),handler,target,fileType);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Forwards the values fixed at construction, in the order action, target, fileType.
        handler.exportGraph(action,target,fileType);
    }
}
