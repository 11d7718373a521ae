package com.misazo.ui;

import java.util.List;

/**
 * Hosts the views and also receives dropped files as a FileDropListener.
 */
interface ViewHost extends FileDropTarget.FileDropListener
{
    /**
     * Runs the action of the given name on the target.
     */
    public void exportGraph(String type, String displayName, String filename);

    /**
     * Tells whether the action of the given name can be run on the target.
     */
    public boolean isExportable(String typeName, String graphType, String outputType);
    
    /**
     * Get the actions for the given mode.
     */
    public List<ElementSearchOption> createActions(int mode,View calling);

    /**
     * Runs the calculation for the given view.
     */
    public void attachView(View view);

    public void setBusy(boolean isBusy);
}
