package com.misazo.ui;

import java.util.List;

/**
 * Hosts the views and also receives dropped files as a FileDropListener.
 */
interface ViewHost extends FileDropTarget.FileDropListener
{
    public void exportGraph(String type, String displayName, String filename);

    public boolean isExportable(String typeName, String graphType, String outputType);
    
    /**
     * Get the actions for the given mode.
     */
    public List<DefinitionMode> createActions(int mode,TabBase calling);

    public void attachView(TabBase view);

    public void setBusy(boolean isBusy);
}
